import java.util.Hashtable;
import java.util.Vector;

// Script functions that ScriptRunner hands on: menus, stored values, inventory and the game clock.
public final class ScriptFunctions {
  // Key code strings by name, read by GameCanvas.initKeyCodes: the Nokia clear and end keys.
  public static Hashtable keyNames = new Hashtable();
  static {
    keyNames.put("KEY_CLEAR", "-8");
    keyNames.put("KEY_END", "-11");
  }

  // The game clock: the time the game started, and its reading while hidden (-1 while shown).
  public static long startTime;
  public static long elapsedAtHide = -1L;
  public static boolean suppressRedraw = false;

  // Opens the menu of the named entry: its title is the label, or the entry's text, its icon the
  // entry's image, and its items the entries that slot 2 lists, each labelled with its own text.
  public static void openMenu(String name, String label, boolean flag) {
    Menu menu = new Menu();
    menu.items = new Vector();
    menu.labels = new Vector();
    menu.setTitle(label != null ? label : ScriptEntry.getText(name));
    // Only an entry with an image slot gets an icon; a sprite without a source must not be cached.
    if (((ScriptEntry) ScriptEntry.scripts.get(name)).hasOffset(4)) {
      menu.icon = ScriptEntry.loadImage(name);
    }
    Object[] options = (Object[]) ScriptEntry.lookupStored(name, 2, null, null);
    for (int i = 0; i < options.length; i++) {
      menu.addItem(options[i], ScriptEntry.getText((String) options[i]));
    }
    Menu.stack.addElement(menu);
    ScriptEntry.currentMenu = menu;
    GameState.needsRedraw = true;
  }

  public static Object callFunction(ScriptRunner runner, int opcode, Object[] args) {
    switch (opcode) {
    case 10:
      // Set a stored value.
      ScriptEntry.store((String) args[0], args[1]);
      break;
    case 21:
      // Add to an inventory counter, by 1 unless given.
      String name = (String) args[0];
      int n = args.length > 1 ? ScriptRunner.toInt(args[1]) : 1;
      ScriptEntry.putCounter(name, ScriptEntry.getCounter(name) + n);
      break;
    case 22:
      // The game clock in seconds; it stands still while the game is hidden.
      long elapsed = elapsedAtHide != -1L ? elapsedAtHide : System.currentTimeMillis() - startTime;
      return new Integer((int) (elapsed / 1000));
    default:
      break;
    }
    return null;
  }
}
