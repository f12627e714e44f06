import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Leaving the hall with the key ends the game, so it has a JVM of its own.
public class GameEndTest {
  @Test
  public void openingTheDoorWithTheKeyWaitsThenEndsTheGame() throws Exception {
    Emulator.start();
    Emulator.press(-5);
    Emulator.press(-2);
    long opened = System.currentTimeMillis();
    Emulator.press(-5);
    assertEquals(null, GameCanvas.loopSoundName);
    // Keys do nothing during the wait.
    Emulator.press(-5);
    assertTrue(GameState.inputLocked);
    assertNull(Emulator.shown());
    while (Emulator.shown() == null && System.currentTimeMillis() - opened < 3000) {
      Thread.sleep(20);
    }
    assertTrue(System.currentTimeMillis() - opened >= 1000);
    assertEquals("The door opens. You are out! [The end] @0", Emulator.shown());
    Thread.sleep(100);
    assertTrue(!GameState.inputLocked);
    Emulator.press(-5);
    assertTrue(GameState.endGame);
    // The loop stops the sound and ends the MIDlet; the save is gone, so the key lies on the floor again.
    Thread.sleep(200);
    assertNull(GameCanvas.midiPlayer);
    assertNull(RecordStore.listRecordStores());
    GameState.values.clear();
    GameState.loadGame();
    assertEquals(Emulator.FLOOR, ScriptEntry.getText("hall"));
  }
}
