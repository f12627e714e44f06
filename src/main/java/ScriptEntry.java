import java.io.DataInputStream;
import java.util.Hashtable;

// A compiled script: a default value, per-slot entry offsets and its bytecode,
// plus static helpers for stored game values.
public final class ScriptEntry {
  // The game's scripts by name.
  public static Hashtable scripts = new Hashtable();
  // Default value read from the script header.
  private Object value;

  private String strings[];
  public int offsets[];

  public byte[] code;

  private static final int VALUE_STRING = 1;
  private static final int VALUE_INT = 2;
  private static final int RES_IMAGE = 4;

  private static final int SLOT_MAX = 56;

  public ScriptEntry(DataInputStream in, String strings[]) {
    try {
      this.strings = strings;
      // The first byte tags the default value: 1 means a 1-based string index and 2 means an
      // unsigned short. Any other tag leaves the value null.
      switch (in.readUnsignedByte()) {
      case VALUE_STRING:
        value = getString(in.readUnsignedByte());
        break;

      case VALUE_INT:
        value = new Integer(in.readUnsignedShort());
        break;

      default:
        break;
      }

      // 57 entries cover slots 0..SLOT_MAX. -1 marks an empty slot.
      offsets = new int[SLOT_MAX + 1];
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

  public final boolean dispatch(int opcode) {
    boolean done = false;
    // Slot 0 is never scanned. The scan stops at the first slot whose runner's seekValue returns
    // true.
    for (int j = 1; !done && j <= SLOT_MAX; j++) {
      if (offsets[j] != -1) {
        ScriptRunner runner = new ScriptRunner(this, offsets[j], null);
        done = runner.seekValue(opcode);
      }
    }
    return done;
  }

  public final boolean hasOffset(int slot) {
    return offsets[slot] != -1;
  }

  // Run the script at the slot, or return fallback when that slot is empty.
  public final Object lookup(int slot, Object fallback, Scope scope) {
    return resolve(slot, fallback, scope, false);
  }

  // Run the script at the slot, or return fallback when that slot is empty.
  public final Object resolve(int slot, Object fallback, Scope scope, boolean reverse) {
    if (!hasOffset(slot))
      return fallback;

    ScriptRunner runner = new ScriptRunner(this, offsets[slot], scope);
    return runner.run(fallback);
  }

  // Run the slot of the named script; null when no script has that name.
  public static Object lookupStored(String name, int slot, Object fallback, Scope scope) {
    ScriptEntry entry = (ScriptEntry) scripts.get(name);

    if (entry == null) {
      return null;
    } else {
      return entry.resolve(slot, fallback, scope, false);
    }
  }

  // Store a string or integer value in the game state; a zero integer removes
  // the key. Does nothing for null.
  public static void store(String key, Object value) {
    if (value != null) {
      // Values other than String or Integer are ignored.
      if (value instanceof String) {
        GameState.write(key, (String) value, "S");
      } else if (value instanceof Integer) {
        if (((Integer) value).intValue() == 0) {
          GameState.remove(key);
        } else {
          GameState.write(key, value.toString(), "I");
        }
      }
    }
  }

  private static Object load(String key) {
    String value = GameState.readValue(key);
    if (value == null)
      return null;

    String type = GameState.readType(key);
    // The first character of the type tag decides the result. Any other tag, such as the 'V' that
    // putCounter writes, gives null.
    if (type.charAt(0) == 'S') {
      return value;
    } else if (type.charAt(0) == 'I') {
      return new Integer(Integer.parseInt(value));
    }
    return null;
  }

  public static int getInt(String key) {
    Object obj = load(key);
    if (obj == null) {
      return 0;
    } else if (obj instanceof Integer) {
      return ((Integer) obj).intValue();
    } else if (obj instanceof String) {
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

  public static void putCounter(String name, int count) {
    // Counters live under an "inv-" prefix. For example, putCounter("gold", 3) writes "3" under
    // "inv-gold".
    GameState.write("inv-" + name, Integer.toString(count), "V");
  }

  public static void removeCounter(String name) {
    GameState.remove("inv-" + name);
  }

  public static int getCounter(String name) {
    String count = GameState.readValue("inv-" + name);

    if (count != null) {
      return ScriptRunner.toInt(count);
    }

    return 0;
  }

  public static Sprite loadImage(String name) {
    // name must name a loaded script, since the lookup result is used without a null check.
    ScriptEntry entry = (ScriptEntry) scripts.get(name);
    Object value = entry.lookup(RES_IMAGE, null, null);

    // When slot 4 is empty, the header default value is used.
    if (value == null)
      value = entry.value;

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

  public static long blockStart;

  // End time of the current block, or 0 when not blocked.
  public static long blockEnd = 0;

  // True while the block time has not passed; once it expires, the paused
  // runner is resumed.
  public static boolean isBlocked() {
    if (blockEnd > 0) {
      if (System.currentTimeMillis() < blockEnd) {
        return true;
      } else {
        // blockEnd is reset before resuming, so the resumed runner can start a new block.
        blockEnd = 0;
        resumePaused();
      }
    }
    return false;
  }

  public static Menu currentMenu = null;
  public static Object lastValue = null;
  public static String lastError = null;

  // Resume the paused runner, if any.
  public static void resumePaused() {
    if (ScriptRunner.pausedRunner != null)
      ScriptRunner.pausedRunner.execute();
  }

  // Drop the paused runner.
  public static void dropPaused() {
    if (ScriptRunner.pausedRunner != null)
      ScriptRunner.pausedRunner = null;
  }
}
