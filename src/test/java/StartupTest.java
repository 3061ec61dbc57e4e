import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet's start as the phone shows it, logo, sound prompt (sound on), data loading,
 * then the title menu. The start happens once per JVM, so it is watched once, before the tests.
 */
public class StartupTest extends GameDriver {

	static int firstState, logoFrames, stateAfterSoundKey, trackAfterSoundKey;
	static boolean canvasShown;

	@BeforeClass
	public static void start() {
		firstState = GameCanvas.currentState;
		final int startFrame = GameCanvas.frame;
		waitState(-4);
		logoFrames = GameCanvas.frame - startFrame;
		canvasShown = onEventThread(new Condition() {
			public boolean holds() {
				return Display.getDisplay(GameMIDlet.instance).getCurrent() == GameCanvas.instance;
			}
		});
		// A phone that has played before: slot 0 holds a save header (15 March 10:30, party {0},
		// class 0), slot 1 is empty and the purchase buffer has the double 修为 bought.
		run(new Runnable() {
			public void run() {
				try {
					RecordStore rs = RecordStore.openRecordStore("sg_jlqy", true);
					byte[] header = { 3, 15, 10, 30, 1, 0, 0 };
					byte[] empty = new byte[5];
					byte[] bought = new byte[20];
					bought[2] = 1;
					rs.addRecord(header, 0, header.length);
					rs.addRecord(empty, 0, empty.length);
					rs.addRecord(bought, 0, bought.length);
					rs.closeRecordStore();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		press(LSK);
		stateAfterSoundKey = GameCanvas.currentState;
		trackAfterSoundKey = Controller.currentId;
		waitState(2);
	}

	@Test
	public void logo() {
		Assert.assertTrue("the canvas is the current screen", canvasShown);
		Assert.assertEquals(GameCanvas.screenHeight, GameCanvas.instance.getHeight()); // full screen
		Assert.assertEquals(-2, firstState);
		// Without a key the logo stays 20 frames, then the sound prompt comes.
		Assert.assertTrue("logo frames " + logoFrames, logoFrames >= 18 && logoFrames <= 25);
	}

	@Test
	public void soundOn() {
		Assert.assertEquals(-5, stateAfterSoundKey);
		Assert.assertEquals(0, trackAfterSoundKey);
		Assert.assertEquals(60, Controller.volume);
		Assert.assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void loading() {
		Assert.assertEquals(60, GameWorld.items.length);
		Assert.assertEquals("草药", GameWorld.items[1].name);
		Assert.assertEquals("逃跑", GameWorld.skills[94].skillName);
		Assert.assertEquals("铁剑", GameWorld.equips[0].name);
		Assert.assertEquals(2, EffectData.enemyData.length);
		Assert.assertEquals("村长托付，#B去北面山路看看#A", EffectData.storyLines[1]);
		Assert.assertEquals(402, GameWorld.heroes[0].maxHp);
		// the save headers for the slot list, and the purchase buffer
		Assert.assertArrayEquals(new byte[] { 3, 15, 10, 30 }, GameCanvas.saveTimes[0]);
		Assert.assertArrayEquals(new byte[] { 0 }, GameCanvas.saveParties[0]);
		Assert.assertEquals(0, GameCanvas.saveTimes[1][1]);
		Assert.assertEquals(1, GameCanvas.saveBuffer[2]);
	}

	@Test
	public void titleMenu() {
		toTitle();
		press(LEFT);
		Assert.assertEquals(5, GameCanvas.counter);
		press(RIGHT);
		Assert.assertEquals(0, GameCanvas.counter);
		int[] opens = { 41, 1, 4, 5, 6 };
		for (int row = 0; row < opens.length; row++) {
			press(RIGHT, row);
			Assert.assertEquals(row, GameCanvas.counter);
			press(FIRE);
			Assert.assertEquals("row " + row, opens[row], GameCanvas.currentState);
			if (row == 1) {
				waitState(10);
				toTitle();
			} else {
				press(RSK);
				Assert.assertEquals(2, GameCanvas.currentState);
			}
		}
		press(RSK);
		Assert.assertEquals(115, GameCanvas.currentState);
		press(RSK);
		Assert.assertEquals(2, GameCanvas.currentState);
	}
}
