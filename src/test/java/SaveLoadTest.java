/*
 * Saves through the menus and checks the result in two ways: in the raw records of the "sg_jlqy"
 * record store, and by continuing from the title and comparing restored fields.
 * saveFormatRoundTrip does the same without menus. It sets many saved fields, runs saveSlot step
 * by step, turns the world into text, resets, loads slot 0 and compares the text. saveToSlot0 and
 * record are the shared helpers; each test starts from a fresh game or the title.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

/** Save, continue, the empty slot and the save format's round trip. */
public class SaveLoadTest extends GameDriver {

	@Test
	public void save() {
		newGame();
		saveToSlot0();
		// Record ids start at 1, so record 1 is slot 0: byte 1 holds the day and byte 4 the party
		// size.
		byte[] record = record(1);
		Assert.assertTrue("the day of the save", record[1] != 0);
		Assert.assertEquals(1, record[4]); // party of one
		// the slot list shows the date and the party
		Assert.assertEquals(record[1], GameCanvas.saveTimes[0][1]);
		Assert.assertArrayEquals(new byte[] { 0 }, GameCanvas.saveParties[0]);
		// Slot 1's record keeps its empty length of 5 bytes.
		Assert.assertEquals(5, record(2).length); // slot 1 untouched
	}

	@Test
	public void continueFilledSlot() {
		newGame();
		run(new Runnable() {
			public void run() {
				GameWorld.gold = 777;
				GameWorld.bag[0] = new byte[] { 3, 1, 19 };
				SceneLoader.flagBuffer[60] = 5;
				GameCanvas.taskIndex = 2;
				GameWorld.partyIndices = new byte[] { 0, 1 };
			}
		});
		walk(RIGHT, 2);
		// The tile is taken before saving so the continued game can be compared against it.
		final int[] at = tile();
		saveToSlot0();
		toTitle();
		// the world changes (what a new game does)
		run(new Runnable() {
			public void run() {
				// Resetting and clearing pendingId and taskIndex imitates a new game, so the
				// continue must bring these values back from the record.
				GameCanvas.game.resetState();
				GameWorld.pendingId = 0;
				GameCanvas.taskIndex = 0;
			}
		});
		// Counter 0 puts the title cursor on its first row, which opens the slot list (state 41).
		Assert.assertEquals(0, GameCanvas.counter);
		press(FIRE);
		Assert.assertEquals(41, GameCanvas.currentState);
		press(FIRE);
		Assert.assertEquals(1, GameCanvas.currentState);
		waitState(7);
		// Loading slot 0 restores scene 118, which is shown as map 1.
		Assert.assertEquals(118, GameWorld.pendingId);
		Assert.assertEquals(1, GameWorld.mapView.mapId);
		Assert.assertArrayEquals(at, tile());
		Assert.assertEquals(777, GameWorld.gold);
		Assert.assertArrayEquals(new byte[] { 3, 1, 19 }, GameWorld.bag[0]);
		Assert.assertEquals(5, SceneLoader.flagBuffer[60]);
		Assert.assertEquals(2, GameCanvas.taskIndex);
		Assert.assertArrayEquals(new byte[] { 0, 1 }, GameWorld.partyIndices);
	}

	@Test
	public void emptySlotSaysNoRecord() {
		toTitle();
		press(FIRE);
		press(DOWN);
		// One DOWN moves the cursor to slot 1, whose record is empty.
		Assert.assertEquals(1, GameCanvas.instance.saveCursor);
		press(FIRE);
		Assert.assertEquals(41, GameCanvas.currentState);
		Assert.assertTrue(GameCanvas.paused);
		Assert.assertEquals("没有记录", GameCanvas.messageLines[0]);
		waitUntil("the message closes", new Condition() {
			public boolean holds() {
				return !GameCanvas.paused;
			}
		});
	}

	@Test
	public void saveFormatRoundTrip() {
		newGame();
		toTitle();
		// Three snapshots: just after the save, after the reset, and after the load.
		final String[] seen = new String[3];
		run(new Runnable() {
			public void run() {
				GameCanvas c = GameCanvas.instance;
				GameWorld.gold = 4321;
				GameWorld.bag[5] = new byte[] { 2, 1, 33 };
				GameWorld.flags[3] = 1;
				GameWorld.partyIndices = new byte[] { 0, 2 };
				SceneLoader.flagBuffer[299] = 9;
				SceneLoader.slotTable[9][2] = 1234;
				GameCanvas.functionMax = 3;
				GameCanvas.difficulty = 3;
				GameCanvas.taskIndex = 2;
				WorldMap.effectX = 100;
				WorldMap.effectY = 200;
				WorldMap.effectMapId = 1;
				EffectData.heroBaseStats[1][0] = 300;
				Hero h = GameWorld.heroes[2];
				h.hp = 99;
				h.mp = 33;
				h.level = 7;
				h.exp = 123456;
				h.equipSlots[1][1] = 4;
				h.skillIds = new byte[] { 38, 41, 4 };
				c.saveStep = 0;
				// Each saveSlot call does one step, tracked by saveStep, and returns true once
				// finished; the 20-call bound keeps the event thread from spinning forever.
				for (int i = 0; i < 20 && !c.saveSlot(0); i++)
					;
				c.saveStep = 0; // as the save screen does after the last step
				seen[0] = world();
				// the world changes: a new game's reset, and what it leaves alone
				GameCanvas.game.resetState();
				GameWorld.pendingVisible = false;
				GameWorld.playerIndex = 1;
				GameWorld.pendingId = 0;
				GameCanvas.taskIndex = 0;
				h.classId = 9;
				h.hp = h.mp = h.level = 1;
				h.exp = 0;
				h.equipSlots[1][1] = 0;
				h.skillIds = new byte[] { 38 };
				seen[1] = world();
				c.loadSlot(0, true);
				seen[2] = world();
			}
		});
		// The snapshots differ before the load, so their match after it is a real test.
		Assert.assertFalse(seen[0].equals(seen[1]));
		Assert.assertEquals(seen[0], seen[2]);
	}

	/** Every part of the world the save holds, as text. */
	static String world() {
		// Only the fields appended here are compared; a saved field left out of this text goes
		// unchecked.
		StringBuffer b = new StringBuffer();
		b.append(java.util.Arrays.toString(SceneLoader.flagBuffer));
		b.append(java.util.Arrays.deepToString(SceneLoader.slotTable));
		b.append(" " + GameCanvas.functionMax + " " + GameWorld.pendingX + " " + GameWorld.pendingY + " "
				+ GameWorld.pendingFacing + " " + GameWorld.pendingVisible + " " + GameWorld.playerIndex + " "
				+ GameCanvas.difficulty + " " + GameWorld.pendingId + " " + GameCanvas.taskIndex + " "
				+ WorldMap.effectX + " " + WorldMap.effectY + " " + WorldMap.effectMapId + " "
				+ GameWorld.gold);
		b.append(java.util.Arrays.deepToString(GameWorld.bag));
		b.append(java.util.Arrays.toString(GameWorld.flags));
		b.append(java.util.Arrays.toString(GameWorld.partyIndices));
		b.append(java.util.Arrays.deepToString(EffectData.heroBaseStats));
		// Only the first three heroes are compared.
		for (int i = 0; i < 3; i++) {
			Hero h = GameWorld.heroes[i];
			b.append(" " + h.classId + " " + h.hp + " " + h.mp + " " + h.level + " " + h.exp);
			b.append(java.util.Arrays.deepToString(h.equipSlots));
			b.append(java.util.Arrays.toString(h.skillIds));
		}
		return b.toString();
	}

	/** Map → character menu → system menu → save → slot 0, "保存中" → "保存成功！" → back to the map. */
	static void saveToSlot0() {
		openSystemMenu();
		press(DOWN);
		press(FIRE);
		Assert.assertEquals(11, GameCanvas.currentState);
		Assert.assertEquals(0, GameCanvas.instance.saveCursor);
		// A one-element array, so the Runnable can hand its reading back.
		final boolean[] saving = new boolean[1];
		run(new Runnable() {
			public void run() {
				GameCanvas.instance.keyPressed(FIRE);
				// busy is read between press and release, on the event thread, while the save has
				// just begun.
				saving[0] = GameCanvas.instance.busy; // "保存中" shows while busy
				GameCanvas.instance.keyReleased(FIRE);
			}
		});
		Assert.assertTrue(saving[0]);
		waitUntil("保存成功！", new Condition() {
			public boolean holds() {
				return !GameCanvas.instance.busy && GameCanvas.messageLines != null
						&& "保存成功！".equals(GameCanvas.messageLines[0]);
			}
		});
		waitUntil("the message closes", new Condition() {
			public boolean holds() {
				return !GameCanvas.paused;
			}
		});
		// Three RSK presses back out of the save list, the system menu and the character menu to
		// the map.
		press(RSK);
		press(RSK);
		press(RSK);
		waitState(7);
	}

	static byte[] record(final int id) {
		final byte[][] r = new byte[1][];
		run(new Runnable() {
			public void run() {
				try {
					// With false the store is not created; a missing store throws, and the
					// exception is wrapped so the failure reaches the test.
					RecordStore rs = RecordStore.openRecordStore("sg_jlqy", false);
					r[0] = rs.getRecord(id);
					rs.closeRecordStore();
				} catch (Exception e) {
					throw new RuntimeException(e.toString());
				}
			}
		});
		return r[0];
	}
}
