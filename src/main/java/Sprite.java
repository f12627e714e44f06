import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image resource with size and origin metadata, plus sprite caches.
public final class Sprite {
  // Identification data used for equality.
  public int resourceId;
  public Object source;
  public int variant;

  // Image instance.
  public Image image;

  // Graphics transformation data.
  public int width;
  public int height;
  public int offsetX;
  public int offsetY;

  // Loaded sprites, most recently used first.
  public static Vector cache = new Vector();
  // Sprites loaded through named scripts.
  public static Vector recent = new Vector();

  private Sprite(int s, Object list, int t) {
    resourceId = s;
    source = list;
    variant = t;
  }

  // Draw at anchor point (i, j) with transform index a; 0 means untransformed.
  public final void draw(Graphics g, int i, int j, int a) {
    if (image == null)
      return;

    int x = GameState.alignX(i, width, height, offsetX, offsetY, a);
    int y = GameState.alignY(j, width, height, offsetX, offsetY, a);

    // Use regular rendering when no transform is requested.
    if (a == 0) {
      // Plot in the top left corner (TOP|LEFT).
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      // Transformed drawing goes through the Nokia DirectGraphics API.
      GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
      // a must be a valid index into TRANSFORMS.
      GameCanvas.directGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, GameCanvas.TRANSFORMS[a]);
    }
  }

  public final void drawRaw(Graphics g, int x, int y, int a) {
    // Here a holds MIDP anchor flags, not a transform index.
    g.drawImage(image, x, y, a);
  }

  /**
   * Vector.indexOf and contains rely on this. A new probe with equal fields finds the cached
   * sprite. source must not be null on the compared sprite.
   */
  public final boolean equals(Object o) {
    if (o == null)
      return false;

    if (!(o instanceof Sprite))
      return false;

    Sprite img2 = (Sprite) o;
    if (img2.resourceId == resourceId && img2.source.equals(source) && img2.variant == variant) {
      return true;
    }

    return false;
  }

  // Copy the sprite's size and origin onto a scope.
  public static void applyTo(Scope l, Object list, int t) {
    // load never returns null. If the header was not read, the size and origin copied here are 0.
    Sprite img = load(list, t);
    l.width = img.width;
    l.height = img.height;
    l.offsetX = img.offsetX;
    l.offsetY = img.offsetY;
  }

  /**
   * Unlike load, this does not use the cache and gives null on any error.
   */
  public static Sprite loadPng(String shardFile, String resource) {
    Sprite img = new Sprite(1, resource, 0);
    DataInputStream definedSpritesIn = null;
    try {
      // Find the header chunk.
      definedSpritesIn = new DataInputStream(GameState.openResource(shardFile));
      GameState.expectChunk(definedSpritesIn, "IHDR");

      // Read image dimensions.
      img.width = definedSpritesIn.readInt();
      img.height = definedSpritesIn.readInt();

      // Read image origin point.
      GameState.expectChunk(definedSpritesIn, "oFFs");
      img.offsetX = definedSpritesIn.readInt();
      img.offsetY = definedSpritesIn.readInt();

      // The resource is opened again so the image decoder reads from the start.
      definedSpritesIn.close();
      definedSpritesIn = new DataInputStream(GameState.openResource(shardFile));
      img.image = Image.createImage(definedSpritesIn);
      definedSpritesIn.close();
      return img;
    } catch (Exception exc) {
      if (definedSpritesIn != null) {
        try {
          definedSpritesIn.close();
        } catch (Exception e) {
        }
      }
      return null;
    }
  }

  // Return the cached sprite or load it, and move it to the front of the cache.
  public static Sprite load(Object list, int t) {
    Sprite img = new Sprite(1, list, t);
    int index;

    // A cached match replaces the probe and is removed here; it is put back at the front below.
    if ((index = cache.indexOf(img)) > -1) {
      img = (Sprite) cache.elementAt(index);
      cache.removeElement(img);
    }

    // A cached sprite whose image is still null tries loading again.
    if (img.image == null) {
      DataInputStream definedSpritesIn = null;
      try {
        String rId = GameState.imagePath(list, t);

        // Find the header chunk.
        definedSpritesIn = new DataInputStream(GameState.openResource(rId));
        GameState.expectChunk(definedSpritesIn, "IHDR");

        // Read image dimensions.
        img.width = definedSpritesIn.readInt();
        img.height = definedSpritesIn.readInt();

        // Read image origin point.
        GameState.expectChunk(definedSpritesIn, "oFFs");
        img.offsetX = definedSpritesIn.readInt();
        img.offsetY = definedSpritesIn.readInt();

        try {
          definedSpritesIn.close();
          // Close errors are ignored.
        } catch (Exception exc) {
        }

        // Re-open sprite container file in order to get a fresh seek position
        // for the PNG data.
        definedSpritesIn = new DataInputStream(GameState.openResource(rId));

        // Do some clearance when memory reserve for image allocation fall below
        // threshold.
        int reserve = GameState.reserveFor(GameState.minFreeMemory, img.width * img.height << 2);

        // Eviction takes from the tail, the least recently used end. The sprite being loaded was
        // removed, so it cannot evict itself.
        while (GameState.freeMemory() < reserve && !cache.isEmpty()) {
          cache.removeElement(cache.lastElement());
        }

        img.image = Image.createImage(definedSpritesIn);
        definedSpritesIn.close();
      } catch (Exception exc) {
        // Method has a no-fail policy; only the open stream is closed.
        if (definedSpritesIn != null) {
          try {
            definedSpritesIn.close();
          } catch (Exception e) {
          }
        }
      }
    }

    // Put latest changed or already referenced item on the front of the list.
    cache.insertElementAt(img, 0);
    return img;
  }
}
