import java.util.Vector;

// Scrolling menu state, with a static stack of open menus.
public final class Menu {
  public boolean enabled = true;

  public int columns;
  public int rows;

  public String title;
  public String[] lines = null;
  public boolean titleChanged = true;
  public String[][] table = null;
  public boolean itemsChanged = true;

  public Vector items;
  public Vector labels;

  public int selectedIndex;
  public int topIndex = 0;
  public int originX;
  public int originY;
  public int lastIndex = -1;
  public boolean loaded = false;

  public static Vector stack = new Vector();
  public Sprite icon;
  public String leftHint = null;
  public String rightHint = null;
  public int focusIndex = -1;

  public int pageSize;
  public boolean hasMore;
  public int scrollStep;
  public boolean flipped;

  public int cursorX;
  public int cursorY;
  public int width;
  public int height;
  public int marginTop;
  public int marginLeft;
  public int itemWidth;
  public int itemHeight;
  public int spacing;
  public int maxVisible;
  public int minVisible;

  public Vector pendingAdds;
  public Vector pendingRemoves;
  public int counter;
  public boolean redraw = true;
  public int scrollOffset;
  public boolean reverse;
  public int anchorIndex = -1;
  public int markIndex = -1;
  public boolean active = false;

  // Append an entry to the menu together with a label string.
  public final void addItem(Object o, String s) {
    // items and labels are not created here, so both must be assigned before the first add. They
    // stay parallel: the label at index n belongs to the item at index n.
    items.addElement(o);
    labels.addElement(s);
    itemsChanged = true;
    redraw = true;
  }

  // Wraps an int in an Integer and appends it as an entry.
  public final void addNumberedItem(int i, String s) {
    addItem(new Integer(i), s);
  }

  // Number of options.
  public final int getItemCount() {
    return items.size();
  }

  // Move selection forward; wraps to the top at end of list.
  public final void selectNext() {
    // With no items, selectNext sets the index to 0, while selectPrevious sets it to -1. In either
    // case getSelectedItem then throws. Example with 3 items: index 2 steps to 3 and wraps to 0.
    if (++selectedIndex >= getItemCount()) {
      selectedIndex = 0;
      // On wrap, a negative scroll offset snaps to 0. Otherwise the offset is left as it was.
      scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
    }
    redraw = true;
  }

  // Move selection backward; wraps to the bottom at top of list.
  public final void selectPrevious() {
    if (--selectedIndex < 0) {
      selectedIndex = getItemCount() - 1;
    }
    // The offset steps one unit toward zero and never goes past it.
    scrollOffset += scrollOffset < 0 ? 1 : 0;
    redraw = true;
  }

  public final void scrollUp() {
    scrollOffset += scrollOffset < 0 ? 1 : 0;
    reverse = true;
    redraw = true;
  }

  public final void scrollDown() {
    // The offset moves only once scrollUp has set reverse; before that, scrollDown only marks a
    // redraw.
    scrollOffset -= reverse ? 1 : 0;
    redraw = true;
  }

  // Set menu origin on-screen.
  public final void setOrigin(int atX, int atY) {
    originX = atX;
    originY = atY;
  }

  // Set or change the menu title.
  public final void setTitle(String s) {
    title = s;
    titleChanged = true;
    redraw = true;
  }

  // Get the value associated with the currently selected option.
  public final Object getSelectedItem() {
    // Vector.elementAt throws for an index outside 0..size-1.
    return items.elementAt(selectedIndex);
  }

  // Pop the top Menu entry from the stack.
  public static void pop() {
    if (hasEntries()) {
      stack.removeElement(peek());
      if (hasEntries()) {
        peek();
      }
    }
  }

  // Drop all Menu history.
  public static void clearHistory() {
    // The Vector is replaced rather than emptied, so a reference to the old stack keeps its
    // entries.
    stack = new Vector();
  }

  // Access the active Menu (top of history stack), or null when empty.
  public static Menu peek() {
    if (stack.size() == 0) {
      return null;
    }
    return (Menu) stack.lastElement();
  }

  // Any Menu entries stacked?
  public static boolean hasEntries() {
    if (stack.size() > 0) {
      return true;
    }
    return false;
  }

  // Set new menu hints, or pass null to clear the currently active hints.
  public final void setHints(String left, String right) {
    leftHint = left;
    rightHint = right;
  }
}
