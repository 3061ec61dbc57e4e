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
		// Frames every 10 ms instead of 40: the game counts frames, not time.
		GameMIDlet.frameDelay = 10;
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

	/** Presses a key, holds it for a frame, releases it and lets a frame pass. */
	static void press(final int key) {
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.keyPressed(key);
			}
		});
		frames(1);
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.keyReleased(key);
			}
		});
		frames(1);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Runs code on the emulator's event thread, as the game's own events run. */
	static void run(final Runnable r) {
		onEventThread(new Condition() {
			public boolean holds() {
				r.run();
				return true;
			}
		});
	}

	/**
	 * From wherever the game is to the title menu: through the start-up screens the first time
	 * (sound on), else through state 17, the return to the main menu.
	 */
	static void toTitle() {
		if (GameCanvas.currentState == -2)
			press(FIRE);
		if (GameCanvas.currentState == -4)
			press(LSK);
		if (GameCanvas.currentState != -5 && GameCanvas.currentState != 2)
			run(new Runnable() {
				public void run() {
					GameCanvas.setState((byte) 17);
				}
			});
		// keys wait until a message left open by the last screen has gone
		waitUntil("the title", () -> GameCanvas.currentState == 2 && !GameCanvas.paused);
	}

	/** A new game from the title, past the greeting, to the map of scene 118. */
	static void newGame() {
		toTitle();
		press(RIGHT);
		press(FIRE);
		waitState(10);
		while (GameCanvas.currentState != 7)
			press(FIRE);
	}

	/** New game, through the gate (13,10): the story crawl of scene 0's first visit, skipped. */
	static void toScene0() {
		newGame();
		walk(RIGHT, 6);
		walk(UP, 5);
		waitState(39);
		press(LSK);
		waitState(7);
	}

	/**
	 * Facing the elder on scene 118: his talk (the gifts, the first time), then his choice n (0
	 * 切磋, 1 买东西, 2 卖东西, 3 存档, 4 离开).
	 */
	static void elderChoice(int n) {
		press(FIRE);
		for (int i = 0; i < 300 && GameCanvas.currentState != 24; i++)
			press(FIRE);
		press(DOWN, n);
		press(FIRE);
	}

	/**
	 * Runs the script lines on the current scene as one more commonEvent (condition null, id 299)
	 * and waits for its closing complete.
	 */
	static void script(final String... lines) {
		run(() -> {
			EventScript e = new EventScript();
			e.parseLine("type commonEvent");
			e.parseLine("id 299");
			e.parseLine("condition null");
			for (int i = 0; i < lines.length; i++)
				e.parseLine((i + 1) + ". " + lines[i]);
			e.parseLine((lines.length + 1) + ". complete 1");
			e.parseScript();
			SceneLoader.flagBuffer[299] = 0;
			EventScript[] events = new EventScript[SceneLoader.commonEvents.length + 1];
			System.arraycopy(SceneLoader.commonEvents, 0, events, 0, events.length - 1);
			events[events.length - 1] = e;
			SceneLoader.commonEvents = events;
		});
		waitUntil("the script's end", () -> SceneLoader.flagBuffer[299] == 1);
	}

	/** From the map: the character menu, then row n of it (the menu keeps its last row). */
	static void menu(int row) {
		press(LSK);
		waitState(31);
		while (GameCanvas.instance.menuCursorPos != row)
			press(DOWN);
		press(FIRE);
	}

	static Npc player() {
		return GameWorld.npcs[GameWorld.playerIndex];
	}

	/** The player's tile {column, row}. */
	static int[] tile() {
		return new int[] { player().posX / 16, player().posY / 16 - 1 };
	}

	/** Walks n tiles with an arrow key, one tap a tile, each tap waiting for the step. */
	static void walk(int key, int n) {
		for (int i = 0; i < n; i++) {
			final int[] from = tile();
			press(key);
			waitUntil("a step", new Condition() {
				public boolean holds() {
					return tile()[0] != from[0] || tile()[1] != from[1];
				}
			});
			frames(4);
		}
	}

	/** Map → character menu (LSK) → its last row → the system menu (state 3). */
	static void openSystemMenu() {
		press(LSK);
		waitState(31);
		while (GameCanvas.instance.menuCursorPos != GameCanvas.instance.activeSlots.length - 1)
			press(DOWN);
		press(FIRE);
		Assert.assertEquals(3, GameCanvas.currentState);
	}

	/** The music player (Controller's private one), to read whether the track plays. */
	static javax.microedition.media.Player music() {
		try {
			java.lang.reflect.Field f = Controller.class.getDeclaredField("player");
			f.setAccessible(true);
			return (javax.microedition.media.Player) f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Polls off the event thread (there is none after the MIDlet exits), failing after 20 s. */
	static void waitOff(String what, Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out waiting until " + what);
			sleep(5);
		}
	}

	/** The MIDlet has exited (GameMIDlet.exitApp clears the instance). */
	static void waitExit() {
		waitOff("the exit", new Condition() {
			public boolean holds() {
				return GameMIDlet.instance == null;
			}
		});
	}

	/**
	 * Catches the URL the MIDlet asks the phone to open (headless MicroEmulator logs it), and in
	 * [1] whether the MIDlet still ran when it asked.
	 */
	static String[] catchPlatformRequest() {
		final String[] url = new String[2];
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (text.indexOf("http") >= 0) {
					url[0] = text.substring(text.indexOf("http"));
					url[1] = GameMIDlet.instance != null ? "running" : "exited";
				}
			}
		});
		return url;
	}

	/** The texts in Painter's draw queue, by slot (its private array). */
	static String[] queuedTexts() {
		try {
			java.lang.reflect.Field f = Painter.class.getDeclaredField("texts");
			f.setAccessible(true);
			return (String[]) f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether a text containing s is drawn in the next frame (read from Painter's queue). */
	static boolean shown(final String s) {
		final String[] texts = queuedTexts();
		run(() -> java.util.Arrays.fill(texts, null));
		frames(2);
		return onEventThread(() -> {
			for (String t : texts)
				if (t != null && t.indexOf(s) >= 0)
					return true;
			return false;
		});
	}

	/** Presses a key and returns the message it opened (its lines joined), after it closes. */
	static String said(int key) {
		run(() -> GameCanvas.messageLines = null);
		press(key);
		String[] m = GameCanvas.messageLines;
		waitUntil("the message closes", () -> !GameCanvas.paused);
		return m == null ? null : String.join("", m);
	}

	/**
	 * Runs the check on the emulator's event thread, between two paints; what it throws is thrown
	 * here.
	 */
	static boolean onEventThread(final Condition c) {
		final boolean[] result = new boolean[2];
		final Throwable[] thrown = new Throwable[1];
		Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					result[0] = c.holds();
				} catch (RuntimeException | Error e) {
					thrown[0] = e;
				}
				result[1] = true;
			}
		});
		while (!result[1])
			sleep(1);
		if (thrown[0] instanceof Error)
			throw (Error) thrown[0];
		if (thrown[0] != null)
			throw (RuntimeException) thrown[0];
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
