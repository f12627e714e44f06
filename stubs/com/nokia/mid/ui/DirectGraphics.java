// Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): drawing a flipped or rotated image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  // Manipulation flags; 90, 180 and 270 rotate counter-clockwise.
  int FLIP_HORIZONTAL = 0x2000;
  int FLIP_VERTICAL = 0x4000;

  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
