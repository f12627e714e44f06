import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Main canvas: renders the game into an offscreen image and draws it, shifted below the touch bar when touch controls are shown.
// Forwards pointer events as key events, plays MIDI sounds and maps device key codes to game keys.

public final class GameCanvas extends FullCanvas {

	public static Image screenBuffer;
	public static Image touchBuffer;
	public static Image offscreenBuffer = null;
	public static DirectGraphics directGraphics;
	// DirectGraphics flip flags combined with rotation angles
	public static final int[] TRANSFORMS = {0, DirectGraphics.FLIP_HORIZONTAL, 270, DirectGraphics.FLIP_VERTICAL + 270, 180,
			DirectGraphics.FLIP_HORIZONTAL + 180, 90, DirectGraphics.FLIP_VERTICAL + 90};
	public static Player midiPlayer;
	public static String loopSoundName;
	public static int loopSoundCount;
	public static InputStream shotStream;
	public static int softKeyLeft;
	public static int softKeyRight;
	public static int endKey;
	public static int fireKey;
	public static int upKey;
	public static int downKey;
	public static int leftKey;
	public static int rightKey;
	public static int clearKey;

	/**
	 * The screen buffer matches the canvas, and the touch buffer is the canvas width by
	 * UTILITY_BELT_HEIGHT. If the offscreen image cannot be created, offscreenBuffer stays null.
	 */
	public GameCanvas() {
		screenBuffer = Image.createImage(getWidth(), getHeight());
		touchBuffer = Image.createImage(getWidth(), GameState.UTILITY_BELT_HEIGHT);
		try {
			offscreenBuffer = Image.createImage(getWidth(), getHeight());
			offscreenBuffer.getGraphics();
		} catch (Exception e) {
		}
	}

	public final void pointerPressed(int x, int y) {
		InputHandler.pointerDown();
		GameState.lastTouchX = x;
		GameState.lastTouchY = y;
		GameState.lastTouchKey = GameState.touch.keyAt(x, y);
		// A keyAt result of -108 is never forwarded as a key press.
		if (GameState.lastTouchKey != -108) {
			keyPressed(GameState.lastTouchKey);
		}
	}

	public final void pointerReleased(int x, int y) {
		InputHandler.pointerUp();
		GameState.lastTouchX = x;
		GameState.lastTouchY = y;
		if (GameState.lastTouchKey != -108) {
			keyReleased(GameState.lastTouchKey);
		}
		// If the pointer is released over a different key, lastTouchKey moves to that key and it
		// also gets a release event, though it was never pressed.
		if (GameState.touch.keyAt(x, y) != GameState.lastTouchKey) {
			GameState.lastTouchKey = GameState.touch.keyAt(x, y);
			if (GameState.lastTouchKey != -108) {
				keyReleased(GameState.lastTouchKey);
			}
		}
	}

	public final void paint(Graphics g) {
		// The game is repainted into screenBuffer on every paint. Anchor 20 is TOP | LEFT. With
		// touch controls shown, the game image moves down by UTILITY_BELT_HEIGHT and the touch bar is drawn
		// at the top.
		Graphics screen = screenBuffer.getGraphics();
		GameState.paintScreen(screen);
		if (GameState.printTouch) {
			g.drawImage(screenBuffer, 0, GameState.UTILITY_BELT_HEIGHT, 20);
			g.drawImage(touchBuffer, 0, 0, 20);
		} else {
			g.drawImage(screenBuffer, 0, 0, 20);
		}
	}

	public final void hideNotify() {
		GameState.setPaused(true);
		stopSound();
		// Only the first hide after elapsedAtHide is set to -1 records the time, so later hides
		// keep that first value.
		if (ScriptFunctions.elapsedAtHide == -1L) {
			ScriptFunctions.elapsedAtHide = System.currentTimeMillis() - ScriptFunctions.startTime;
		}
	}

	public final void showNotify() {
		GameState.setPaused(false);
		resumeLoopSound();
	}

	public final void keyPressed(int keycode) {
		// Keys are dropped while a modal is open, input is locked or gamePhase is above -3. Only
		// accepted keys are translated.
		if (GameState.modalIndex != -1 || GameState.inputLocked || GameState.gamePhase > -3) {
			return;
		}
		keycode = translateKey(keycode);
		GameState.dispatchKey(keycode, true);
	}

	public final void keyReleased(int keycode) {
		if (GameState.modalIndex != -1 || GameState.inputLocked || GameState.gamePhase > -3) {
			return;
		}
		keycode = translateKey(keycode);
		GameState.dispatchKey(keycode, false);
	}

	// MIDI playback. A loop count of -1 is remembered so the loop can be resumed after hide/show.
	public static void playSound(String patch, int loops) {
		// With loopSoundOff set, one request for "ls" is swallowed and clears the flag, so the
		// next request plays.
		if (Settings.loopSoundOff && patch.equals("ls")) {
			Settings.loopSoundOff = false;
			return;
		}
		if (!GameState.curSoundMode) {
			return;
		}
		InputStream stream = null;
		try {
			// The remembered loop is forgotten first, so any sound that does not loop forever
			// replaces it and resumeLoopSound will not restart it.
			loopSoundName = null;
			loopSoundCount = 0;
			stopSound();
			if (patch.equals("sh_shot")) {
				// The "sh_shot" stream is opened once and rewound with reset() on each play.
				if (shotStream == null) {
					shotStream = GameState.openResource(GameState.gameId + "/sfx/mid/" + patch + ".mid");
				}
				shotStream.reset();
				stream = new DataInputStream(shotStream);
			} else {
				stream = GameState.openResource(GameState.gameId + "/sfx/mid/" + patch + ".mid");
			}
			midiPlayer = Manager.createPlayer(stream, "audio/midi");
			midiPlayer.setLoopCount(loops);
			// Failures in prefetch, realize or start are ignored, so the loop state below is still
			// recorded.
			try {
				midiPlayer.prefetch();
				midiPlayer.realize();
			} catch (Exception e) {
			}
			try {
				midiPlayer.start();
			} catch (Exception e) {
			}
			if (loops == -1) {
				loopSoundName = patch;
				loopSoundCount = -1;
			}
			stream.close();
		} catch (Exception e) {
			// The stream is closed here too when the player could not be made.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	public static void resumeLoopSound() {
		if (GameState.curSoundMode && loopSoundCount == -1) {
			playSound(loopSoundName, loopSoundCount);
		}
	}

	public static void stopSound() {
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
				midiPlayer.close();
			} catch (Exception e) {
			}
			midiPlayer = null;
		}
	}

	public static void initKeyCodes() {
		upKey = -1;
		downKey = -2;
		leftKey = -3;
		rightKey = -4;
		fireKey = -5;
		softKeyRight = -7;
		softKeyLeft = -6;
		clearKey = GameState.parseKey(ScriptFunctions.keyNames.get("KEY_CLEAR"));
		endKey = GameState.parseKey(ScriptFunctions.keyNames.get("KEY_END"));
	}

	// Maps a device key code to a game key: directions and fire to -1..-5, soft keys to -6/-7, digits, '*' and '#' unchanged, anything else to 0.
	private int translateKey(int keycode) {
		// Key code 0 returns before any getGameAction call, which rejects invalid key codes.
		if (keycode == -10) {
			return 0;
		}
		if (keycode == 0) {
			return 0;
		}
		if (keycode == softKeyLeft) {
			return -6;
		}
		if (keycode == softKeyRight) {
			return -7;
		}
		// Order matters here. Fire is tested before the directions, and '2', '4', '5', '6', '8'
		// and their letter keys map to game keys before the digit pass-through, so those digits
		// never come back unchanged.
		if (keycode == fireKey || getGameAction(keycode) == FIRE || keycode == '5' || keycode == 'g' || keycode == 'G') {
			return -5;
		}
		if (keycode == upKey || getGameAction(keycode) == UP || keycode == '2' || keycode == 't' || keycode == 'T') {
			return -1;
		}
		if (keycode == downKey || getGameAction(keycode) == DOWN || keycode == '8' || keycode == 'b' || keycode == 'B') {
			return -2;
		}
		if (keycode == leftKey || getGameAction(keycode) == LEFT || keycode == '4' || keycode == 'f' || keycode == 'F') {
			return -3;
		}
		if (keycode == rightKey || getGameAction(keycode) == RIGHT || keycode == '6' || keycode == 'h' || keycode == 'H') {
			return -4;
		}
		// End and clear are tested after the directions, so a code that matches both counts as a
		// direction.
		if (keycode == endKey) {
			return 0;
		}
		if (keycode == clearKey) {
			return 0;
		}
		if ((keycode >= '0' && keycode <= '9') || keycode == '*' || keycode == '#')
			return keycode;
		return 0;
	}

}
