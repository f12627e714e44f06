/*
 * Drives the game running in MicroEmulator through Emulator's key presses and taps, and checks the
 * hall menu, the touch bar, the save, the sound player, the game clock and the sprite cache. The
 * game starts once for the class, and each test begins again from the start script, so tests read
 * and poke shared static fields rather than their own instances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The running game in MicroEmulator, headless.
public class GameTest {
  @BeforeClass
  public static void startGame() throws Exception {
    // Emulator.start is guarded, so later classes in the same JVM reuse the running game.
    Emulator.start();
  }

  @Before
  public void newGame() {
    // Clears stored values, menu history, the shown menu and any paused runner, then reruns the
    // start script, so each test begins at the hall with item 0 selected.
    Emulator.newGame();
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // getRGB gives ARGB; the mask drops alpha so expected colours are plain RGB.
    return rgb[0] & 0xffffff;
  }

  @Test
  public void startShowsTheHall() {
    assertEquals(Emulator.FLOOR + Emulator.HALL + "0", Emulator.shown());
  }

  @Test
  public void paintShowsTheTouchBarTheImageAndTheWrappedTitle() throws Exception {
    // The loop's own repaint of the new game goes first.
    Thread.sleep(200);
    // On a 176 wide canvas each bar button is 35 apart and 30 wide, so the fire button starts at
    // 72 and x 87 is its middle; y 15 is the middle of the 30 pixel bar.
    Image screen = Image.createImage(176, 220);
    GameMIDlet.canvas.paint(screen.getGraphics());
    // The fire icon in the bar, then the hall's origin pixel on the top centre below the bar.
    assertEquals(0x808080, pixel(screen, 87, 15));
    // x 88 is half of 176, where paintScreen centres the icon, and y is its top margin of 2 below
    // the bar.
    assertEquals(0xff0000, pixel(screen, 88, GameState.UTILITY_BELT_HEIGHT + 2));
    String[] lines = ScriptEntry.currentMenu.lines;
    assertTrue(lines.length > 1);
    // The title is wrapped to the width minus 8, and wrap breaks only at single spaces, so its
    // lines joined with spaces give back the full text.
    assertEquals(Emulator.FLOOR, lines[0] + " " + lines[1] + (lines.length > 2 ? " " + lines[2] : ""));
  }

  @Test
  public void arrowsMoveTheSelectionAndWrap() {
    Emulator.press(-2);
    assertEquals(Emulator.FLOOR + Emulator.HALL + "1", Emulator.shown());
    // From 1, two steps up pass 0 and wrap to the last of the three items, index 2.
    Emulator.press(-1);
    Emulator.press(-1);
    assertEquals(Emulator.FLOOR + Emulator.HALL + "2", Emulator.shown());
  }

  @Test
  public void keysAreTranslated() {
    // 't' acts as a move up, wrapping 0 to 2; the next three keys together bring it back to 0, and
    // '9' as a digit is out of range for three items.
    Emulator.press('t');
    assertEquals(Emulator.FLOOR + Emulator.HALL + "2", Emulator.shown());
    Emulator.press('b');
    Emulator.press('x');
    Emulator.press('9');
    assertEquals(Emulator.FLOOR + Emulator.HALL + "0", Emulator.shown());
    // -6 chooses the selected "Take the key", so the title turns to the held text while the
    // selection stays at 0.
    Emulator.press(-6);
    assertEquals(Emulator.HOLD + Emulator.HALL + "0", Emulator.shown());
    Emulator.press('g');
    assertEquals(Emulator.HOLD + Emulator.HALL + "0", Emulator.shown());
  }

  @Test
  public void doorWithoutTheKeyIsLocked() {
    // '8' and '5' are the touch bar's down and fire keys, so they select and choose "Open the
    // door", which without the key shows the locked menu; '1' then chooses its only option.
    Emulator.press('8');
    Emulator.press('5');
    assertEquals("The door is locked. [Back] @0", Emulator.shown());
    Emulator.press('1');
    assertEquals(Emulator.FLOOR + Emulator.HALL + "0", Emulator.shown());
  }

  @Test
  public void takingTheKeySavesIt() {
    Emulator.press(-5);
    assertEquals(Emulator.HOLD + Emulator.HALL + "0", Emulator.shown());
    assertEquals(1, ScriptEntry.getCounter("key"));
    // Reloading from the record store after clearing shows the take was saved, not only held in
    // memory.
    GameState.values.clear();
    GameState.loadGame();
    assertEquals(Emulator.HOLD, ScriptEntry.getText("hall"));
  }

  @Test
  public void touchBarButtonsMoveAndChoose() {
    // Buttons cover x from i*35+2 for 30 pixels and y 2 to 26, so x 34 lies in a gap, x 175 past
    // the last button and y 100 below the bar; none moves the selection.
    Emulator.tap(34, 15);
    Emulator.tap(175, 15);
    Emulator.tap(100, 100);
    assertEquals(Emulator.FLOOR + Emulator.HALL + "0", Emulator.shown());
    // x 122 hits the fourth button, down; x 87 then hits the third, fire.
    Emulator.tap(3 * 35 + 17, 15);
    assertEquals(Emulator.FLOOR + Emulator.HALL + "1", Emulator.shown());
    Emulator.tap(2 * 35 + 17, 15);
    assertEquals("The door is locked. [Back] @0", Emulator.shown());
  }

  @Test
  public void loopSoundStopsOnHideAndRestartsOnShow() {
    assertEquals(Player.STARTED, GameCanvas.midiPlayer.getState());
    assertEquals("ls", GameCanvas.loopSoundName);
    GameMIDlet.canvas.hideNotify();
    assertNull(GameCanvas.midiPlayer);
    GameMIDlet.canvas.showNotify();
    assertEquals(Player.STARTED, GameCanvas.midiPlayer.getState());
    assertEquals(-1, GameCanvas.loopSoundCount);
  }

  @Test
  public void loopSoundOffSwallowsOneRequestAndTheShotRewinds() {
    // Stopping first makes sure a null player comes from the swallowed request, not from an
    // earlier sound.
    GameCanvas.stopSound();
    Settings.loopSoundOff = true;
    GameCanvas.playSound("ls", -1);
    assertNull(GameCanvas.midiPlayer);
    assertFalse(Settings.loopSoundOff);
    // A second shot rewinds the same one-shot sound; it is not the loop, so no loop name is kept.
    GameCanvas.playSound("sh_shot", 1);
    GameCanvas.playSound("sh_shot", 1);
    assertEquals(Player.STARTED, GameCanvas.midiPlayer.getState());
    assertNull(GameCanvas.loopSoundName);
  }

  @Test
  public void clockStandsStillWhileHidden() throws Exception {
    // The clock reads 5.5 s at the hide and 1.2 s pass hidden, so after showing it must read 5,
    // not the 6 that 6.7 s would give; opcode 22 does not use the runner, so null is passed.
    ScriptFunctions.startTime = System.currentTimeMillis() - 5500;
    GameMIDlet.canvas.hideNotify();
    Thread.sleep(1200);
    GameMIDlet.canvas.showNotify();
    assertEquals(new Integer(5), ScriptFunctions.callFunction(null, 22, new Object[0]));
  }

  @Test
  public void spriteOriginLandsOnThePointUnderEveryTransform() {
    Sprite hall = Sprite.load("hall", 0);
    assertEquals("48x32 at 24,0", hall.width + "x" + hall.height + " at " + hall.offsetX + "," + hall.offsetY);
    // For each of the 8 transforms, the red origin pixel must land exactly on (50, 50); a 100 x
    // 100 target holds the 48 x 32 image in any turn.
    for (int a = 0; a < 8; a++) {
      Image image = Image.createImage(100, 100);
      hall.draw(image.getGraphics(), 50, 50, a);
      assertEquals("transform " + a, 0xff0000, pixel(image, 50, 50));
    }
  }

  @Test
  public void pngWithoutOriginChunkGivesNoImage() {
    // fire.png has no origin chunk, so loadPng gives null, yet Sprite.load still returns a Sprite,
    // with a null image.
    assertNull(Sprite.loadPng(GameState.gameId + "/gfx/png/fire.png", "fire"));
    Sprite fire = Sprite.load("fire", 0);
    assertNotNull(fire);
    assertNull(fire.image);
  }

  @Test
  public void loadedSpriteMovesToTheFrontOfTheCache() {
    // Loading fire after hall puts fire first; loading hall again must return the cached instance
    // and move it back to index 0.
    Sprite hall = Sprite.load("hall", 0);
    Sprite.load("fire", 0);
    assertSame(hall, Sprite.load("hall", 0));
    assertSame(hall, Sprite.cache.elementAt(0));
  }
}
