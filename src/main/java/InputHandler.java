import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The touch bar: five KeyButtons across the top of the canvas, left, up, fire, down and right.
public final class InputHandler {
  public static Image fireImage, firePressedImage, leftImage, leftPressedImage, rightImage, rightPressedImage;
  public static Image upImage, upPressedImage, downImage, downPressedImage;
  // Whether the pointer is down on the bar.
  public static boolean pressed = false;

  public KeyButton[] buttons;
  // Icons when all ten images loaded, plain bars otherwise.
  public boolean iconMode;

  public InputHandler(int width) {
    int[] keys = {'4', '2', '5', '8', '6'};
    int w = width / keys.length;
    buttons = new KeyButton[keys.length];
    // A gap of a few pixels is left between the buttons and around them.
    for (int i = 0; i < keys.length; i++) {
      buttons[i] = new KeyButton(i * w + 2, 2, w - 5, GameState.UTILITY_BELT_HEIGHT - 5, keys[i]);
    }
    try {
      fireImage = icon("fire");
      firePressedImage = icon("fire_pressed");
      leftImage = icon("left");
      leftPressedImage = icon("left_pressed");
      rightImage = icon("right");
      rightPressedImage = icon("right_pressed");
      upImage = icon("up");
      upPressedImage = icon("up_pressed");
      downImage = icon("down");
      downPressedImage = icon("down_pressed");
      iconMode = true;
    } catch (Exception e) {
      iconMode = false;
    }
  }

  private static Image icon(String name) throws Exception {
    return Image.createImage(GameState.openResource(GameState.imagePath(name, 0)));
  }

  // The key of the button at (x, y), or -108 where there is none.
  public final int keyAt(int x, int y) {
    for (int i = 0; i < buttons.length; i++) {
      if (buttons[i].contains(x, y)) {
        return buttons[i].key;
      }
    }
    return -108;
  }

  public static void pointerDown() {
    pressed = true;
    GameState.needsRedraw = true;
  }

  public static void pointerUp() {
    pressed = false;
    GameState.needsRedraw = true;
  }

  // Draws the bar; the last touched button shows pressed while the pointer is down.
  public final void paint(Graphics g) {
    g.setColor(0x202020);
    g.fillRect(0, 0, GameCanvas.touchBuffer.getWidth(), GameState.UTILITY_BELT_HEIGHT);
    for (int i = 0; i < buttons.length; i++) {
      KeyButton b = buttons[i];
      b.paint(g, pressed && b.key == GameState.lastTouchKey, iconMode, b.key, 0);
    }
  }
}
