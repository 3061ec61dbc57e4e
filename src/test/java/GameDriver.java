import javax.microedition.lcdui.Display;

import org.junit.Assert;

/**
 * Starts the real GameMIDlet once per test run in MicroEmulator's headless mode, inside this JVM
 * and on the system class loader, so the tests see the game's own classes and statics. Keys go in
 * on the emulator's event thread, as the phone delivers them; frames come from the MIDlet's own
 * repaint thread.
 */
public abstract class GameDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7,
			NUM0 = 48, NUM7 = 55, STAR = 42;

	static {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice",
				"240", "320", "--propertiesjad", "src/main/jad/GameMIDlet.jad", "--appclassloader",
				"system", "GameMIDlet" });
		waitUntil("the canvas paints", new Condition() {
			public boolean holds() {
				return GameCanvas.frame > 0;
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	/** Polls until the condition holds, failing after 20 seconds. */
	static void waitUntil(String what, Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!onEventThread(c)) {
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out waiting until " + what + " (state "
						+ GameCanvas.currentState + ")");
			sleep(5);
		}
	}

	static void waitState(final int state) {
		waitUntil("state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.currentState == state;
			}
		});
	}

	/** Lets n frames pass. */
	static void frames(int n) {
		final int until = GameCanvas.frame + n;
		waitUntil(n + " frames", new Condition() {
			public boolean holds() {
				return GameCanvas.frame >= until;
			}
		});
	}

	/** Presses and releases a key, then lets two frames pass. */
	static void press(final int key) {
		onEventThread(new Condition() {
			public boolean holds() {
				GameCanvas.instance.keyPressed(key);
				GameCanvas.instance.keyReleased(key);
				return true;
			}
		});
		frames(2);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Runs the check on the emulator's event thread, between two paints. */
	static boolean onEventThread(final Condition c) {
		final boolean[] result = new boolean[2];
		Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				result[0] = c.holds();
				result[1] = true;
			}
		});
		while (!result[1])
			sleep(1);
		return result[0];
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
