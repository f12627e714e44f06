import org.microemu.app.Headless;

// Starts the game once per test JVM, in-process and headless, and drives it as a player would.
public final class Emulator {
  public static final String FLOOR = "A rusty key lies on the floor. A door leads out.";
  public static final String HOLD = "You hold a rusty key. A door leads out.";
  public static final String HALL = " [Take the key, Open the door, Quit] @";
  private static boolean started = false;

  public static synchronized void start() throws Exception {
    if (!started) {
      started = true;
      Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
    }
  }

  // A new game from the start script, with no stored values.
  public static void newGame() {
    synchronized (GameState.class) {
      GameState.values.clear();
      Menu.clearHistory();
      ScriptEntry.currentMenu = null;
      ScriptRunner.pausedRunner = null;
      ScriptEntry.lookupStored("start", 0, null, null);
    }
  }

  public static void press(int keycode) {
    GameMIDlet.canvas.keyPressed(keycode);
    GameMIDlet.canvas.keyReleased(keycode);
  }

  public static void tap(int x, int y) {
    GameMIDlet.canvas.pointerPressed(x, y);
    GameMIDlet.canvas.pointerReleased(x, y);
  }

  // The menu shown: title, labels and selected index; null when none.
  public static String shown() {
    Menu menu = ScriptEntry.currentMenu;
    return menu == null ? null : menu.title + " " + menu.labels + " @" + menu.selectedIndex;
  }
}
