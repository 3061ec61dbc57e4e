import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

/**
 * The mall and the SMS purchase page. The stand-in SmsSender answers unpaid, so every
 * purchase rolls back and the paid gates stay closed.
 */
public class MallTest extends GameDriver {

	@Test
	public void mall() {
		newGame();
		press(RSK);
		Assert.assertEquals(98, GameCanvas.currentState);
		// two rows (difficulty 2): the next 修为 tier, the next gold tier
		press(DOWN);
		Assert.assertEquals(1, GameCanvas.counter);
		press(DOWN);
		Assert.assertEquals(0, GameCanvas.counter);
		int[] offers = { 2, 3, 8 };
		for (int row = 0; row < 3; row++) {
			if (row == 2) { // the elder's gifts (script shopMax 3) show the 驭剑飞行 row
				press(RSK);
				walk(UP, 5);
				elderChoice(4);
				waitState(7);
				press(RSK);
			}
			press(DOWN, row);
			press(FIRE);
			Assert.assertEquals(99, GameCanvas.currentState);
			Assert.assertEquals(offers[row], GameCanvas.menuIndex);
			press(RSK); // 放弃
			Assert.assertEquals(98, GameCanvas.currentState);
		}
		// once double 修为 is owned, the row offers triple
		try {
			run(new Runnable() {
				public void run() {
					GameCanvas.saveBuffer[2] = 1;
				}
			});
			frames(2);
			Assert.assertEquals(4, GameCanvas.instance.optionIds[0]);
		} finally {
			run(new Runnable() {
				public void run() {
					GameCanvas.saveBuffer[2] = 0;
				}
			});
		}
		press(RSK);
		Assert.assertEquals(7, GameCanvas.currentState);
	}

	@Test
	public void purchaseUnpaidKeepsStoryGateClosed() {
		toScene0();
		toGate();
		waitState(99);
		Assert.assertEquals(0, GameCanvas.menuIndex);
		buy();
		waitState(7);
		Assert.assertFalse(SmsSender.success);
		Assert.assertEquals(0, GameCanvas.saveBuffer[0]);
		Assert.assertEquals(0, purchaseRecord()[0]);
		// the story does not go on: the gate offers the purchase again
		walk(DOWN, 1);
		walk(UP, 1);
		waitState(99);
		press(RSK);
		Assert.assertEquals(7, GameCanvas.currentState);
	}

	@Test
	public void levelCapStaysClosedAfterGivingUp() {
		newGame();
		run(new Runnable() {
			public void run() {
				GameWorld.heroes[0].exp = 200000;
				GameCanvas.setState((byte) 14); // the check after a scene entry
			}
		});
		waitState(99);
		Assert.assertEquals(1, GameCanvas.menuIndex);
		press(RSK); // 放弃
		Assert.assertEquals(7, GameCanvas.currentState);
		Assert.assertEquals(0, GameCanvas.saveBuffer[1]);
		Assert.assertTrue(GameCanvas.game.checkPowerLimit());
	}

	@Test
	public void paidStoryGateOpensAndOutlivesNewGame() {
		try {
			SmsSender.success = true; // test code alone marks this purchase paid
			toScene0();
			toGate();
			waitState(99);
			buy();
			waitState(7);
			Assert.assertEquals(1, GameCanvas.saveBuffer[0]);
			Assert.assertEquals(1, purchaseRecord()[0]);
			walk(DOWN, 1);
			walk(UP, 1);
			waitState(10); // the gate open: the story goes on
			SmsSender.success = false;
			toScene0(); // a new game
			toGate();
			waitState(10); // no offer: the purchase outlives it
		} finally {
			SmsSender.success = false;
			run(new Runnable() {
				public void run() {
					GameCanvas.saveBuffer[0] = 0;
					GameCanvas.writeSmsDb();
				}
			});
		}
	}

	/** From scene 0's arrival to the road past the guard (row 1), where the story gate stands. */
	static void toGate() {
		walk(RIGHT, 1);
		walk(UP, 16);
	}

	/** On the purchase page: LSK buys only on the last page; page there and buy. */
	static void buy() {
		frames(2);
		Assert.assertTrue(GameCanvas.pageCount > 1);
		press(LSK);
		Assert.assertFalse(GameCanvas.instance.endReached);
		while (GameCanvas.pageIndex < GameCanvas.pageCount - 1)
			press(RIGHT);
		press(LSK);
		Assert.assertTrue(GameCanvas.instance.endReached); // "请稍候", then the answer
	}

	static byte[] purchaseRecord() {
		final byte[][] r = new byte[1][];
		run(new Runnable() {
			public void run() {
				try {
					RecordStore rs = RecordStore.openRecordStore("sg_jlqy", false);
					r[0] = rs.getRecord(3);
					rs.closeRecordStore();
				} catch (Exception e) {
					throw new RuntimeException(e.toString());
				}
			}
		});
		return r[0];
	}
}
