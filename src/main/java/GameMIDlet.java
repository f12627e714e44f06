import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game on the first startApp, then runs its loop.
public final class GameMIDlet extends MIDlet implements Runnable {
  public static GameCanvas canvas;

  protected void startApp() {
    if (canvas != null) {
      return;
    }
    canvas = new GameCanvas();
    try {
      loadScripts();
    } catch (Exception e) {
      e.printStackTrace();
    }
    GameState.loadGame();
    GameCanvas.initKeyCodes();
    GameState.touch = new InputHandler(canvas.getWidth());
    GameState.printTouch = canvas.hasPointerEvents();
    ScriptFunctions.startTime = System.currentTimeMillis();
    GameState.gamePhase = -3;
    Display.getDisplay(this).setCurrent(canvas);
    synchronized (GameState.class) {
      ScriptEntry.lookupStored("start", 0, null, null);
    }
    new Thread(this).start();
  }

  // scripts.bin: the string pool (u16 count, UTF strings), then u16 entries, each a UTF name and
  // the bytes that ScriptEntry reads.
  private static void loadScripts() throws Exception {
    DataInputStream in = new DataInputStream(GameState.openResource(GameState.gameId + "/scripts.bin"));
    String[] pool = new String[in.readUnsignedShort()];
    for (int i = 0; i < pool.length; i++) {
      pool[i] = in.readUTF();
    }
    for (int n = in.readUnsignedShort(); n > 0; n--) {
      String name = in.readUTF();
      ScriptEntry.scripts.put(name, new ScriptEntry(in, pool));
    }
    in.close();
  }

  // The loop: resumes a runner whose wait is over (keys stay locked while one runs), repaints
  // when needed, and ends the MIDlet at the end of the game. Keys share its lock.
  public void run() {
    while (!GameState.endGame) {
      synchronized (GameState.class) {
        if (!GameState.paused) {
          GameState.inputLocked = ScriptEntry.isBlocked() || ScriptEntry.blockEnd > 0;
          if (GameState.needsRedraw) {
            GameState.needsRedraw = false;
            canvas.repaint();
          }
        }
      }
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {
      }
    }
    GameCanvas.stopSound();
    notifyDestroyed();
  }

  protected void pauseApp() {
    GameCanvas.stopSound();
  }

  protected void destroyApp(boolean unconditional) {
    GameCanvas.stopSound();
  }
}
