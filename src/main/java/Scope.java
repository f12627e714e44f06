// Size and origin of a sprite, as Sprite.applyTo copies them.
public final class Scope {
  public int width;
  public int height;
  public int offsetX;
  public int offsetY;
}
