import javax.microedition.lcdui.Graphics;

// On-screen key button, drawn either as a plain bar or as a key icon.
public final class KeyButton {
  public int x, y, width, height;
  public int key;

  public KeyButton(int x, int y, int width, int height, int key) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.key = key;
  }

  // Whether the point lies inside the button bounds (edges included).
  public final boolean contains(int x2, int y2) {
    // Both edges count, so x=10 and width=20 hit on 10..30, which is 21 pixels.
    return x2 >= x && x2 <= x + width && y2 >= y
        && y2 <= y + height;
  }

  // Draw the button, highlighted when pressed; in icon mode the icon for the
  // given key code is drawn, shifted up by yPos.
  public final void paint(Graphics buffer, boolean lastAction, boolean specialGfx, int key, int yPos) {
    // Regular mode: regular button design and pressing.

    if (!specialGfx) {
      // Use red for pressed button.
      if (lastAction) {
        buffer.setColor(0xff0000);
      } else {
        buffer.setColor(0x0);
      }

      buffer.fillRect(x, y, width, height);
      buffer.setColor(0xffffff);
      // The top highlight line spans width+1 pixels, from x to x+width.
      buffer.drawLine(x, y, x + width, y);

      return;
    }

    // Icon mode.

    buffer.setColor(0x0);
    // Only icon mode shifts by yPos; the plain bar ignores it.
    buffer.fillRect(x, y - yPos, width, height);
    buffer.setColor(0xff0000);

    // These match the MIDP Canvas codes KEY_NUM5, KEY_NUM4, KEY_NUM6, KEY_NUM2 and KEY_NUM8. The
    // key parameter shadows the field, so the argument chooses the icon. Other codes draw only the
    // background.
    final byte FIRE = 53;
    final byte LEFT = 52;
    final byte RIGHT = 54;
    final byte UP = 50;
    final byte DOWN = 56;

    final int constantWidth = 5;
    // With the 5-pixel inset on each side, width 40 gives inner width 30 from x+5, so the icon
    // centre is x+20.
    final int x2 = x + constantWidth;
    final int width2 = width - (constantWidth << 1);

    final int constantHeight = 5;
    final int y2 = y + constantHeight - yPos;
    final int height2 = height - (constantHeight << 1);

    // Draw the key's icon centred in the inset area.

    switch (key) {
    case FIRE:
      if (lastAction) {
        buffer.drawImage(InputHandler.firePressedImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      } else {
        buffer.drawImage(InputHandler.fireImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      }
      break;

    case LEFT:
      if (lastAction) {
        buffer.drawImage(InputHandler.leftPressedImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      } else {
        buffer.drawImage(InputHandler.leftImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      }
      break;

    case RIGHT:
      if (lastAction) {
        buffer.drawImage(InputHandler.rightPressedImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      } else {
        buffer.drawImage(InputHandler.rightImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      }
      break;

    case UP:
      if (lastAction) {
        buffer.drawImage(InputHandler.upPressedImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      } else {
        buffer.drawImage(InputHandler.upImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      }
      break;

    case DOWN:
      if (lastAction) {
        buffer.drawImage(InputHandler.downPressedImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      } else {
        buffer.drawImage(InputHandler.downImage, x2 + (width2 >> 1), y2 + (height2 >> 1), buffer.VCENTER | buffer.HCENTER);
      }
      break;
    }
  }
}
