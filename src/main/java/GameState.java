import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Game state: resources, stored values, flags, the screen and the keys.
public final class GameState {
  // The game's folder in the jar, and the name of its record store.
  public static final String gameId = "game";
  // Height of the touch bar.
  public static final int UTILITY_BELT_HEIGHT = 30;

  public static boolean needsRedraw = true;
  // Set while a timed wait runs; keys are dropped then.
  public static boolean inputLocked = false;
  public static boolean endGame = false;
  // Sound on.
  public static boolean curSoundMode = true;
  public static int modalIndex = -1;
  // Above -3 while loading, -3 once the game runs.
  public static int gamePhase = 0;
  public static boolean paused = false;

  // Touch controls.
  public static boolean printTouch = false;
  public static InputHandler touch;
  public static int lastTouchX;
  public static int lastTouchY;
  public static int lastTouchKey = -108;

  // Stored values: key to {value, type}.
  public static Hashtable values = new Hashtable();

  public static int minFreeMemory = 100000;
  private static Random random = new Random();

  // The resource "/" + path, read whole, so that it can be rewound; IOException when missing.
  public static InputStream openResource(String path) throws IOException {
    InputStream in = GameState.class.getResourceAsStream("/" + path);
    if (in == null) {
      throw new IOException("missing resource " + path);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    in.close();
    return new ByteArrayInputStream(out.toByteArray());
  }

  // Reads on until the four bytes of type have been read, so the chunk's data comes next.
  public static void expectChunk(DataInputStream in, String type) throws IOException {
    for (int matched = 0; matched < 4;) {
      int b = in.readUnsignedByte();
      matched = b == type.charAt(matched) ? matched + 1 : (b == type.charAt(0) ? 1 : 0);
    }
  }

  // The PNG of a sprite: list names it, or element t of a list names it.
  public static String imagePath(Object list, int t) {
    Object name = list instanceof Object[] ? ((Object[]) list)[t] : list;
    return gameId + "/gfx/png/" + name + ".png";
  }

  // Where the point (ox, oy) of a w x h image lands once drawn with transform index a: the flips
  // first, then quarter turns counter-clockwise, as DirectGraphics draws it.
  private static int[] transformed(int w, int h, int ox, int oy, int a) {
    int m = GameCanvas.TRANSFORMS[a];
    if ((m & DirectGraphics.FLIP_HORIZONTAL) != 0) {
      ox = w - 1 - ox;
    }
    if ((m & DirectGraphics.FLIP_VERTICAL) != 0) {
      oy = h - 1 - oy;
    }
    for (int r = m & 0x1FFF; r > 0; r -= 90) {
      int t = ox;
      ox = oy;
      oy = w - 1 - t;
      t = w;
      w = h;
      h = t;
    }
    return new int[] {ox, oy};
  }

  // Left edge at which the image drawn with transform a puts its origin on x.
  public static int alignX(int x, int w, int h, int offsetX, int offsetY, int a) {
    return x - transformed(w, h, offsetX, offsetY, a)[0];
  }

  // Top edge at which the image drawn with transform a puts its origin on y.
  public static int alignY(int y, int w, int h, int offsetX, int offsetY, int a) {
    return y - transformed(w, h, offsetX, offsetY, a)[1];
  }

  public static int reserveFor(int min, int bytes) {
    return min + bytes;
  }

  public static long freeMemory() {
    return Runtime.getRuntime().freeMemory();
  }

  public static void write(String key, String value, String type) {
    values.put(key, new String[] {value, type});
  }

  public static String readValue(String key) {
    String[] v = (String[]) values.get(key);
    return v == null ? null : v[0];
  }

  public static String readType(String key) {
    String[] v = (String[]) values.get(key);
    return v == null ? null : v[1];
  }

  public static void remove(String key) {
    values.remove(key);
  }

  // Opcode 9: the stored value, null when unset.
  public static Object getVariable(String name) {
    return readValue(name);
  }

  public static int clampAdd(int v, int max) {
    return Math.min(v, max);
  }

  public static int clampSub(int v, int min) {
    return Math.max(v, min);
  }

  public static int randomInt(int n) {
    return random.nextInt(n);
  }

  public static boolean toBoolean(Object o) {
    return ScriptRunner.toInt(o) != 0;
  }

  // true writes every stored value to the record store named gameId; false deletes it.
  public static void saveGame(boolean keep) {
    try {
      RecordStore.deleteRecordStore(gameId);
    } catch (Exception e) {
    }
    if (!keep) {
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(values.size());
      for (Enumeration e = values.keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        out.writeUTF(key);
        out.writeUTF(readValue(key));
        out.writeUTF(readType(key));
      }
      RecordStore store = RecordStore.openRecordStore(gameId, true);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Reads a saved game back, if there is one.
  public static void loadGame() {
    try {
      RecordStore store = RecordStore.openRecordStore(gameId, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      for (int n = in.readUnsignedShort(); n > 0; n--) {
        write(in.readUTF(), in.readUTF(), in.readUTF());
      }
    } catch (Exception e) {
    }
  }

  // Hiding pauses the loop and the game clock; showing goes on from elapsedAtHide.
  public static void setPaused(boolean hide) {
    paused = hide;
    if (!hide && ScriptFunctions.elapsedAtHide != -1L) {
      ScriptFunctions.startTime = System.currentTimeMillis() - ScriptFunctions.elapsedAtHide;
      ScriptFunctions.elapsedAtHide = -1L;
    }
  }

  // The int in a key code string; 0 for null or no number.
  public static int parseKey(Object o) {
    try {
      return Integer.parseInt(((String) o).trim());
    } catch (Exception e) {
      return 0;
    }
  }

  // Draws the current menu: its icon on the top centre, its title wrapped to the width, then its
  // labels with the selected one highlighted. The touch bar goes into touchBuffer.
  public static void paintScreen(Graphics g) {
    int width = GameCanvas.screenBuffer.getWidth();
    g.setColor(0x000000);
    g.fillRect(0, 0, width, GameCanvas.screenBuffer.getHeight());
    Menu menu = ScriptEntry.currentMenu;
    if (menu != null) {
      Font font = g.getFont();
      int y = 2;
      if (menu.icon != null && menu.icon.image != null) {
        menu.icon.draw(g, width / 2, y, 0);
        y += menu.icon.height + 4;
      }
      if (menu.titleChanged) {
        menu.lines = wrap(menu.title, font, width - 8);
        menu.titleChanged = false;
      }
      g.setColor(0xffffff);
      for (int i = 0; i < menu.lines.length; i++) {
        g.drawString(menu.lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
        y += font.getHeight();
      }
      y += 4;
      for (int i = 0; i < menu.labels.size(); i++) {
        if (i == menu.selectedIndex) {
          g.setColor(0x3060c0);
          g.fillRect(0, y, width, font.getHeight());
        }
        g.setColor(0xffffff);
        g.drawString((String) menu.labels.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
        y += font.getHeight();
      }
    }
    if (printTouch) {
      touch.paint(GameCanvas.touchBuffer.getGraphics());
    }
  }

  // Splits text into lines no wider than width, at spaces.
  private static String[] wrap(String text, Font font, int width) {
    Vector lines = new Vector();
    String line = "";
    for (int start = 0; start < text.length();) {
      int end = text.indexOf(' ', start);
      if (end < 0) {
        end = text.length();
      }
      String word = text.substring(start, end);
      if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
        lines.addElement(line);
        line = word;
      } else {
        line = line.length() > 0 ? line + " " + word : word;
      }
      start = end + 1;
    }
    lines.addElement(line);
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  // Pressed keys, translated: with a menu shown, up and down move the selection and fire, the left
  // soft key or an option's digit chooses; with none shown, any key resumes the paused script.
  public static synchronized void dispatchKey(int key, boolean pressed) {
    if (!pressed || key == 0) {
      return;
    }
    Menu menu = ScriptEntry.currentMenu;
    if (menu == null) {
      ScriptEntry.resumePaused();
    } else if (key == -1) {
      menu.selectPrevious();
    } else if (key == -2) {
      menu.selectNext();
    } else if (key == -5 || key == -6 || (key >= '1' && key <= '9' && key - '1' < menu.getItemCount())) {
      if (key >= '1') {
        menu.selectedIndex = key - '1';
      }
      ScriptEntry.lastValue = menu.getSelectedItem();
      Menu.pop();
      ScriptEntry.currentMenu = Menu.peek();
      ScriptEntry.resumePaused();
    }
    needsRedraw = true;
  }
}
