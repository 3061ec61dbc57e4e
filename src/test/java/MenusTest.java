import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus around play: the start with sound off (the logo skipped by a key), help, about,
 * settings, pause, the system menu and the return to the title, the ending.
 */
public class MenusTest extends BattleDriver {

	static int logoCounterAtKey, stateAfterLogoKey, stateAfterSoundKey;

	static {
		// Slow frames while the logo shows, so the key surely comes before its 20 frames run out.
		GameMIDlet.frameDelay = 1000;
	}

	@BeforeClass
	public static void start() {
		run(new Runnable() {
			public void run() {
				logoCounterAtKey = GameCanvas.counter;
				GameCanvas.instance.keyPressed(FIRE);
				GameCanvas.instance.keyReleased(FIRE);
				stateAfterLogoKey = GameCanvas.currentState;
				GameMIDlet.frameDelay = 10;
			}
		});
		press(RSK);
		stateAfterSoundKey = GameCanvas.currentState;
		waitState(2);
	}

	@Test
	public void logoSkippedByKey() {
		Assert.assertTrue(logoCounterAtKey < 20);
		Assert.assertEquals(-4, stateAfterLogoKey);
	}

	@Test
	public void soundOff() {
		Assert.assertEquals(-5, stateAfterSoundKey);
		Assert.assertEquals(0, Controller.currentId);
		Assert.assertEquals(0, Controller.volume);
	}

	@Test
	public void help() {
		toTitle();
		// functionMax (script setFunctionMax) unlocks the sections: functionMax + 2 of the six.
		run(new Runnable() {
			public void run() {
				GameCanvas.functionMax = 0;
			}
		});
		press(RIGHT, 3);
		press(FIRE);
		Assert.assertEquals(5, GameCanvas.currentState);
		press(RIGHT, 3);
		Assert.assertEquals(1, GameCanvas.instance.helpPage);
		// 【操作介绍】 has 18 lines, 11 on screen: DOWN held scrolls to line 7 and stops.
		hold(DOWN, 15);
		Assert.assertEquals(7, GameCanvas.counter);
		press(UP);
		Assert.assertTrue(GameCanvas.counter < 7);
		press(LEFT);
		Assert.assertEquals(0, GameCanvas.instance.helpPage);
		press(RSK);
		Assert.assertEquals(2, GameCanvas.currentState);
		run(new Runnable() {
			public void run() {
				GameCanvas.functionMax = 4;
			}
		});
		press(RIGHT, 3);
		press(FIRE);
		press(RIGHT, 9);
		Assert.assertEquals(5, GameCanvas.instance.helpPage);
		press(RSK);
		Assert.assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void about() {
		toTitle();
		press(RIGHT, 4);
		press(FIRE);
		Assert.assertEquals(6, GameCanvas.currentState);
		// The nine publisher lines fit one page of eleven: the page stays.
		press(RIGHT);
		Assert.assertEquals(1, GameCanvas.pageCount);
		Assert.assertEquals(0, GameCanvas.counter);
		press(RSK);
		Assert.assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void settings() {
		toTitle();
		press(RIGHT, 2);
		press(FIRE);
		Assert.assertEquals(4, GameCanvas.currentState);
		// (MicroEmulator's MIDI volume control does nothing, so only the game's volume is read.)
		int start = Controller.volume;
		press(RIGHT);
		Assert.assertEquals(Math.min(100, start + 20), Controller.volume);
		press(RIGHT, 6);
		Assert.assertEquals(100, Controller.volume);
		press(LEFT);
		Assert.assertEquals(80, Controller.volume);
		press(LEFT, 6);
		Assert.assertEquals(0, Controller.volume);
		press(RSK);
		Assert.assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void pauseResume() {
		newGame();
		press(LSK); // a call comes while the character menu is open
		waitState(31);
		Assert.assertEquals(Player.STARTED, music().getState());
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.hideNotify();
			}
		});
		Assert.assertTrue(music().getState() != Player.STARTED);
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.showNotify();
			}
		});
		Assert.assertEquals(9, GameCanvas.currentState);
		frames(3);
		Assert.assertEquals(9, GameCanvas.currentState);
		press(FIRE);
		Assert.assertEquals(31, GameCanvas.currentState);
		Assert.assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void systemMenu() {
		newGame();
		openSystemMenu();
		int[] opens = { 7, 11, 5, 4 };
		for (int row = 1; row < 4; row++) {
			press(DOWN, row);
			press(FIRE);
			Assert.assertEquals("row " + row, opens[row], GameCanvas.currentState);
			press(RSK);
			Assert.assertEquals(3, GameCanvas.currentState);
		}
		press(FIRE);
		Assert.assertEquals(7, GameCanvas.currentState);
		openSystemMenu();
		Assert.assertEquals(1, Controller.currentId);
		press(RSK);
		Assert.assertEquals(31, GameCanvas.currentState);
		press(FIRE);
		Assert.assertEquals(3, GameCanvas.currentState);
		press(UP);
		press(FIRE);
		Assert.assertEquals(17, GameCanvas.currentState);
		waitState(2);
		Assert.assertEquals(0, Controller.currentId);
	}

	@Test
	public void ending() {
		teamBattle(() -> {});
		press(NUM0); // auto-battle: the three win
		while (GameCanvas.currentState != 10)
			press(FIRE); // the result screens, then the guard's thanks
		while (GameCanvas.currentState != 7)
			press(FIRE);
		Assert.assertEquals("task 2: report to the elder", 2, GameCanvas.taskIndex);
		walk(DOWN, 8); // scene 0's exit (7,18) to scene 118's (12,10)
		waitUntil("scene 118", () -> GameWorld.mapView.mapId == 1 && GameCanvas.currentState == 7);
		frames(5);
		walk(LEFT, 5);
		press(UP);
		press(FIRE);
		waitState(10);
		while (GameCanvas.currentState == 10)
			press(FIRE);
		waitState(15);
		waitState(17);
		waitState(2);
		Assert.assertEquals(0, Controller.currentId);
	}

	/** Holds a key down for n frames, then lets it go. */
	static void hold(final int key, int n) {
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.keyPressed(key);
			}
		});
		frames(n);
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.keyReleased(key);
			}
		});
		frames(1);
	}
}
