import java.io.DataInputStream;
import java.util.Hashtable;

// A compiled script: a default value, per-slot entry offsets and its bytecode,
// plus static helpers for stored game values.
public final class ScriptEntry {
  // Cache of named scripts.
  public static Hashtable cache = new Hashtable();
  // Default value read from the script header.
  private Object value;

  private String strings[];
  public int offsets[];

  public byte[] code;

  private static final int VM_SCRIPT_ID = 1;
  private static final int VM_SCRIPT_INT = 2;
  private static final int RES_IMAGE = 4;

  private static final int SLOT_MAX = 56;

  public ScriptEntry(DataInputStream in, String strings[]) {
    try {
      this.strings = strings;
      // The first byte tags the default value: 1 means a 1-based string index and 2 means an
      // unsigned short. Any other tag leaves the value null.
      switch (in.readUnsignedByte()) {
      case VM_SCRIPT_ID:
        value = getString(in.readUnsignedByte());
        break;

      case VM_SCRIPT_INT:
        value = new Integer((int) in.readUnsignedShort());
        break;

      default:
        break;
      }

      // 57 entries cover slots 0..SLOT_MAX. -1 marks an empty slot.
      offsets = new int[57];
      for (int i = 0; i < offsets.length; i++)
        offsets[i] = -1;

      int count = in.readUnsignedByte();
      for (int i = 0; i < count; i++) {
        // The slot byte may be 0..255, but only 0..56 fit the array. A larger slot throws and ends
        // reading here.
        int slot = in.readUnsignedByte();
        int index = in.readUnsignedShort();
        offsets[slot] = index;
      }

      // The bytecode length is an unsigned short, so it is at most 65535 bytes.
      code = new byte[in.readUnsignedShort()];
      in.readFully(code);
    } catch (Exception e) {
      // Errors are printed and swallowed. Fields read before the failure keep their values, and
      // code stays null if it was not reached.
      e.printStackTrace();
    }
  }

  // Strings are indexed from 1.
  public final String getString(int index) {
    return strings[index - 1];
  }

  public final boolean dispatch(int i) {
    boolean done = false;
    // Slot 0 is never scanned. The scan stops at the first slot whose runner's seekValue returns
    // true.
    for (int j = 1; !done && j <= SLOT_MAX; j++) {
      if (offsets[j] != -1) {
        ScriptRunner runner = new ScriptRunner(this, offsets[j], null);
        done = runner.seekValue(i);
      }
    }
    return done;
  }

  public final boolean hasOffset(int j) {
    return offsets[j] != -1;
  }

  // Run the script at slot i, or return j when that slot is empty.
  public final Object lookup(int i, Object j, Scope k) {
    return resolve(i, j, k, false);
  }

  // Run the script at slot i, or return j when that slot is empty.
  public final Object resolve(int i, Object j, Scope k, boolean reverse) {
    if (!hasOffset(i))
      return j;

    ScriptRunner runner = new ScriptRunner(this, offsets[i], k);
    return runner.run(j);
  }

  // Run slot i of the named script; null when no script has that name.
  public static Object lookupStored(String s, int i, Object j, Scope k) {
    ScriptEntry valueChain = (ScriptEntry) cache.get(s);

    if (valueChain == null) {
      return null;
    } else {
      return valueChain.resolve(i, j, k, false);
    }
  }

  // Store a string or integer value in the game state; a zero integer removes
  // the key. Does nothing for null.
  public static void store(String s, Object j) {
    if (j != null) {
      // Values other than String or Integer are ignored.
      if (j instanceof java.lang.String) {
        GameState.write(s, (String) j, GameState.typeTag('S'));
      } else if (j instanceof java.lang.Integer) {
        if (((Integer) j).intValue() == 0) {
          GameState.remove(s);
        } else {
          GameState.write(s, j.toString(), new String(GameState.typeTag('I')));
        }
      }
    }
  }

  private static Object load(String s) {
    String s2 = GameState.readValue(s);
    if (s2 == null)
      return null;

    String s3 = GameState.readType(s);
    // The first character of the type tag decides the result. Any other tag, such as the 'V' that
    // putInt writes, gives null.
    if (s3.charAt(0) == 'S') {
      return s2;
    } else if (s3.charAt(0) == 'I') {
      return new Integer(Integer.parseInt(s2));
    }
    return null;
  }

  public static int getInt(String i) {
    Object obj = load(i);
    if (obj == null) {
      return 0;
    } else if (obj instanceof java.lang.Integer) {
      return ((Integer) obj).intValue();
    } else if (obj instanceof java.lang.String) {
      // A stored string that is not numeric counts as 1: "42" gives 42, "abc" gives 1.
      int intret = 0;
      try {
        intret = Integer.parseInt((String) obj);
      } catch (Exception e1) {
        intret = 1;
      }

      return intret;
    }

    return 1;
  }

  public static void putInt(String i, int intval) {
    // Counters live under an "inv-" prefix. For example, putInt("gold", 3) writes "3" under
    // "inv-gold".
    String key = new StringBuffer().append("inv-").append(i).toString();
    String val = Integer.toString(intval);
    GameState.write(key, val, GameState.typeTag('V'));
  }

  public static void removeInt(String i) {
    String key = new StringBuffer().append("inv-").append(i).toString();
    GameState.remove(key);
  }

  public static int getInvokeInt(String key) {
    String ret = GameState.readValue(new StringBuffer().append("inv-").append(key).toString());

    if (ret != null) {
      return ScriptRunner.toInt((Object) ret);
    }

    return 0;
  }

  public static Sprite loadImage(String s) {
    // s must name a cached script, since the lookup result is used without a null check.
    ScriptEntry valueChain = (ScriptEntry) cache.get(s);
    Object value = valueChain.lookup(RES_IMAGE, null, (Scope) null);

    // When slot 4 is empty, the header default value is used.
    if (value == null)
      value = valueChain.value;

    Sprite image = Sprite.load(value, 0);
    // Sprite.equals compares id, source and variant, so recent holds each such sprite once.
    if (image != null && !Sprite.recent.contains(image)) {
      Sprite.recent.addElement(image);
    }
    return image;
  }

  public static String getText(String key) {
    // Gives "?" when slot 1 is empty, and null when no script has that name.
    return (String) lookupStored(key, 1, "?", null);
  }

  public static long timestamp;

  // End time of the current block, or 0 when not blocked.
  public static long mute_time = 0;

  // True while the block time has not passed; once it expires, the paused
  // runner is resumed.
  public static boolean isBlocked() {
    if (mute_time > 0) {
      if (System.currentTimeMillis() < mute_time) {
        return true;
      } else {
        // mute_time is reset before resuming, so the resumed runner can start a new block.
        mute_time = 0;
        flushCache();
      }
    }
    return false;
  }

  public static Menu currentMenu = null;
  public static Object lastValue = null;
  public static String lastError = null;

  // Resume the paused runner, if any.
  public static void flushCache() {
    if (ScriptRunner.pausedRunner != null)
      ScriptRunner.pausedRunner.execute();
  }

  // Drop the paused runner.
  public static void clearCache() {
    if (ScriptRunner.pausedRunner != null)
      ScriptRunner.pausedRunner = null;
  }
}
