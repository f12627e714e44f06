// Game settings.
public final class Settings {
  // When set, the next request for the "ls" loop is swallowed (GameCanvas.playSound).
  public static boolean loopSoundOff = false;
}
