import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The elder's shop (script buyItem 1,2,3,4,5,6,33,32,59 after setPricePro 100, and sellItem). */
public class MapShopTest extends GameDriver {

	/**
	 * A new game with the elder's gifts already taken, the given gold and bag rows {count, 1, id};
	 * then the elder's choice n (1 buy, 2 sell).
	 */
	static void shop(final int gold, int choice, final byte[]... rows) {
		newGame();
		run(() -> {
			SceneLoader.flagBuffer[1] = 1;
			GameCanvas.priceScale = 100; // a new game keeps the last scale; sellItem sets none
			GameWorld.gold = gold;
			for (int i = 0; i < rows.length; i++)
				GameWorld.bag[i] = rows[i];
		});
		walk(UP, 5);
		elderChoice(choice);
		waitState(choice == 1 ? 34 : 32);
	}

	static byte[] row(int count, int id) {
		return new byte[] { (byte) count, 1, (byte) id };
	}

	@Test
	public void buy() {
		shop(500, 1);
		press(RIGHT);
		press(FIRE);
		assertEquals(35, GameCanvas.currentState);
		assertEquals(1, GameCanvas.instance.buyCount);
		press(DOWN);
		assertEquals(9, GameCanvas.instance.buyCount);
		press(UP);
		assertEquals(1, GameCanvas.instance.buyCount);
		press(UP, 2);
		assertTrue(shown("以120两购买"));
		assertEquals("买入 灵芝×3", said(FIRE));
		assertEquals(34, GameCanvas.currentState);
		assertEquals(380, GameWorld.gold);
		assertEquals("3,1,2", GameWorld.bag[0][0] + "," + GameWorld.bag[0][1] + "," + GameWorld.bag[0][2]);
		press(RSK);
		waitState(7);
	}

	@Test
	public void sell() {
		shop(0, 2, row(3, 1), row(2, 19));
		press(FIRE);
		assertEquals(33, GameCanvas.currentState);
		assertTrue(shown("以60两出售"));
		assertEquals("获得60两", said(FIRE));
		assertEquals(32, GameCanvas.currentState);
		assertEquals(60, GameWorld.gold);
		assertEquals(19, GameWorld.bag[0][2]);
		assertEquals(0, GameWorld.bag[1][0]);
		press(RSK);
		waitState(7);
	}

	/** Prices are price × priceScale / 100 a unit; setPricePro sets the scale, selling uses it too. */
	@Test
	public void pricesWithScale() {
		shop(1000, 1, row(1, 4), row(2, 15));
		assertEquals(100, GameCanvas.priceScale);
		press(RIGHT, 3);
		press(FIRE);
		assertTrue(shown("以15两购买"));
		said(FIRE);
		assertEquals(985, GameWorld.gold);
		// the scale the battle shop leaves behind
		run(() -> GameCanvas.priceScale = 150);
		press(FIRE);
		press(UP, 2);
		assertTrue(shown("以66两购买"));
		said(FIRE);
		assertEquals(919, GameWorld.gold);
		assertEquals(5, GameWorld.bag[0][0]);
		press(RSK);
		waitState(7);
		frames(10);
		press(FIRE);
		waitState(24);
		press(DOWN, 2);
		press(FIRE);
		waitState(32);
		press(FIRE);
		assertTrue(shown("以110两出售"));
		said(FIRE);
		assertEquals(1029, GameWorld.gold);
		// 杂物 at 5 × 10 / 100 = 0 a unit still sells for 1
		run(() -> GameCanvas.priceScale = 10);
		press(FIRE);
		assertEquals("获得1两", said(FIRE));
		assertEquals(1030, GameWorld.gold);
	}

	/** A stack holds 99 and runs over into a new row; a full bag (48 rows) takes nothing. */
	@Test
	public void bagStackingAndFull() {
		shop(1000, 1, row(95, 1));
		press(FIRE);
		press(UP, 8);
		said(FIRE);
		assertEquals("99,5", GameWorld.bag[0][0] + "," + GameWorld.bag[1][0]);
		assertEquals(1, GameWorld.bag[1][2]);
		assertEquals(820, GameWorld.gold);
		run(() -> {
			for (int i = 2; i < 48; i++)
				GameWorld.bag[i] = row(1, 15);
		});
		press(FIRE);
		assertEquals("包裹已经满了", said(FIRE));
		assertEquals(820, GameWorld.gold);
		assertEquals(5, GameWorld.bag[1][0]);
	}

	/** Too little gold: "钱不够了", the money offer (99), back to the shop with nothing spent. */
	@Test
	public void notEnoughMoney() {
		shop(19, 1);
		press(FIRE);
		assertEquals("钱不够了", said(FIRE));
		assertEquals(99, GameCanvas.currentState);
		assertEquals(9, GameCanvas.menuIndex);
		press(RSK);
		assertEquals(34, GameCanvas.currentState);
		assertEquals(19, GameWorld.gold);
		assertEquals(0, GameWorld.bag[0][0]);
	}
}
