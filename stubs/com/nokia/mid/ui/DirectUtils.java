// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): a DirectGraphics over a MIDP
// Graphics that draws the manipulated image with Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
  // MIDP transforms by clockwise quarter turns, without and with a mirror first.
  private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
      Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
      Sprite.TRANS_MIRROR_ROT270};

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      // The flips come first, then the counter-clockwise rotation. A vertical flip is a mirror
      // turned by 180 degrees.
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int turns = ((flipV ? 2 : 0) + 4 - (manipulation & 0x1FFF) / 90) % 4;
        int t = TRANSFORMS[(flipH != flipV ? 4 : 0) + turns];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
      }
    };
  }
}
