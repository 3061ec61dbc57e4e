/*
 * Drives the character menu's screens with real key presses on a running game and checks the
 * states they reach and what they change in the hero, the bag and the flags. Each test starts a
 * fresh game, may seed the bag through newGame(rows), and sets gates such as functionMax or
 * flags[0] on the event thread before it opens a screen. The helpers chain together: menu picks a
 * row, equipPage settles on the weapon slot, and equipAction opens the action menu (state 30) and
 * picks 注灵, 附魂 or 夺魂. Costs are checked twice: as the text drawn on the confirm screen, and as the
 * 修为 taken afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The character menu (LSK on the map) and its screens; the level-up and 注灵 costs. */
public class CharacterMenuTest extends GameDriver {

	/**
	 * Always the first hero slot; statusAndLevelUp moves the leader back to hero 0 before it acts,
	 * so this stays the hero under test.
	 */
	static Hero hero() {
		return GameWorld.heroes[0];
	}

	/** From the map: the equipment page at the weapon (the page keeps its last slot). */
	static void equipPage() {
		// Row 2 of the character menu is the equipment page, state 21.
		menu(2);
		waitState(21);
		// Slots wrap in a cycle of three (see equipmentPage), so this loop reaches slot 0 from any
		// slot.
		while (GameCanvas.instance.equipSlot != 0)
			press(DOWN);
	}

	/** A new game whose bag holds the given rows {count, 1, item id}. */
	static void newGame(final byte[]... rows) {
		// Rows are written after the new game has reset the bag, in order from bag[0]; slots past
		// the given rows keep what the reset left.
		GameDriver.newGame();
		run(() -> {
			for (int i = 0; i < rows.length; i++)
				GameWorld.bag[i] = rows[i];
		});
	}

	static byte[] row(int count, int id) {
		// The middle byte is always 1 here; the tests read only [0] as the count and [2] as the
		// item id.
		return new byte[] { (byte) count, 1, (byte) id };
	}

	/** The equipment page's action menu, row n (0 注灵, 1 附魂, 2 夺魂). */
	static void equipAction(int n) {
		// FIRE goes to an open message first, and a success message from the last round of a cost
		// loop may still be showing.
		waitUntil("the message closes", () -> !GameCanvas.paused);
		press(FIRE);
		waitState(30);
		// The action menu's length follows functionMax: at 2 it has two rows, so 夺魂 at row 2 needs
		// at least 3.
		press(DOWN, n);
		press(FIRE);
	}

	@Test
	public void characterMenu() {
		newGame();
		// the menu keeps its last row, maybe from an earlier test
		run(() -> GameCanvas.instance.menuCursorPos = 0);
		// LSK opens the menu in state 31 and sets 43 as the state to return to.
		press(LSK);
		waitState(31);
		assertEquals(43, GameCanvas.backState);
		// Six rows that wrap: UP from row 0 lands on 5, and DOWN from 5 lands on 0.
		press(UP);
		assertEquals(5, GameCanvas.instance.menuCursorPos);
		press(DOWN);
		assertEquals(0, GameCanvas.instance.menuCursorPos);
		// Row 4 is state 65, the screen that STAR opens on the map; each RSK then goes back one
		// level, to the menu and then to the map (state 7).
		press(DOWN, 4);
		press(FIRE);
		waitState(65);
		press(RSK);
		waitState(31);
		press(RSK);
		waitState(7);
	}

	@Test
	public void statusAndLevelUp() {
		newGame();
		run(() -> {
			// Two members, so that LEFT and RIGHT can move partyLeader; 11 修为 is one short of the
			// level-1 cost of 12.
			GameWorld.partyIndices = new byte[] { 0, 1 };
			hero().exp = 11;
			hero().hp = 10;
		});
		menu(0);
		waitState(25);
		// With two members the choice wraps: RIGHT from 1 returns to 0 and LEFT from 0 goes to 1;
		// the last LEFT brings the leader back to hero 0.
		press(RIGHT);
		assertEquals(1, GameWorld.partyLeader);
		press(RIGHT);
		assertEquals(0, GameWorld.partyLeader);
		press(LEFT);
		assertEquals(1, GameWorld.partyLeader);
		press(LEFT);
		press(FIRE);
		assertEquals("11 修为 do not cover 12", 25, GameCanvas.currentState);
		run(() -> hero().exp = 200);
		press(FIRE);
		assertEquals(45, GameCanvas.currentState);
		press(RSK);
		assertEquals(25, GameCanvas.currentState);
		// The first FIRE opens confirm 45 and the second accepts; state 49 runs the level-up and
		// then returns to 25.
		press(FIRE);
		press(FIRE);
		assertEquals(49, GameCanvas.currentState);
		waitState(25);
		assertEquals(2, hero().level);
		// 200 − 12 = 188, so only the level-1 cost is spent; the level-up also refills hp and mp
		// and teaches skill 4, 剑气.
		assertEquals(188, hero().exp);
		assertEquals(hero().maxHp, hero().hp);
		assertEquals(hero().maxMp, hero().mp);
		assertTrue(GameWorld.hasSkill(hero(), 4));
		assertTrue(String.join("", GameCanvas.messageLines).endsWith("学会剑气"));
	}

	@Test
	public void bagUseAndDiscard() {
		// Rows 0 to 3 hold 3 herbs (id 1), a skill book (6), a stat pill (53) and 2 junk items
		// (15).
		newGame(row(3, 1), row(1, 6), row(1, 53), row(2, 15));
		run(() -> hero().hp = 100);
		menu(1);
		waitState(22);
		// The grid is six wide: RIGHT from 0 gives 1, and DOWN adds 6 to make 7; LEFT and UP undo
		// both moves.
		press(RIGHT);
		press(DOWN);
		assertEquals(7, GameCanvas.instance.itemCursor);
		press(LEFT);
		press(UP);
		assertEquals(0, GameCanvas.instance.itemCursor);
		// the herb: 20 % of 402 + 30, halved on the map
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(28, GameCanvas.currentState);
		press(FIRE);
		assertEquals(155, hero().hp);
		assertEquals(2, GameWorld.bag[0][0]);
		press(RSK);
		// the skill book teaches 回春术 (skill 9)
		press(RIGHT);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("杨天赐学会回春术", said(FIRE));
		assertTrue(GameWorld.hasSkill(hero(), 9));
		assertEquals(22, GameCanvas.currentState);
		// the stat pill, now in row 1: +10 精上限
		int maxHp = hero().maxHp;
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("杨天赐增加10点精上限", said(FIRE));
		assertEquals(maxHp + 10, hero().maxHp);
		// discard the junk, now in row 1
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// The discard asks for confirmation in state 27; RIGHT then FIRE confirms, which clears
		// the whole junk row of 2 and leaves the herbs at 2.
		assertEquals(27, GameCanvas.currentState);
		assertTrue(shown("确定丢弃"));
		press(RIGHT);
		press(FIRE);
		assertEquals(22, GameCanvas.currentState);
		assertEquals(0, GameWorld.bag[1][0]);
		assertEquals(2, GameWorld.bag[0][0]);
	}

	@Test
	public void equipmentPage() {
		newGame();
		run(() -> GameWorld.partyIndices = new byte[] { 0, 1 });
		equipPage();
		// Three slots that wrap: three DOWNs from slot 0 return to 0, and UP from 0 gives 2.
		press(DOWN, 3);
		assertEquals(0, GameCanvas.instance.equipSlot);
		press(UP);
		assertEquals(2, GameCanvas.instance.equipSlot);
		press(RIGHT);
		assertEquals(1, GameWorld.partyLeader);
		press(LEFT);
		press(FIRE);
		assertEquals("no action menu while functionMax is 0", 21, GameCanvas.currentState);
		// At functionMax 2 the action menu opens, and its two button labels are read only after a
		// frame has drawn them.
		run(() -> GameCanvas.functionMax = 2);
		press(FIRE);
		assertEquals(30, GameCanvas.currentState);
		frames(1);
		assertEquals(2, GameCanvas.instance.buttonLabels.length);
		press(RSK);
		press(RSK);
		waitState(31);
	}

	@Test
	public void spiritInjection() {
		// One 1级灵石 (id 33) pays for rank 0 to 1; 60 修为 covers the cost of 50 shown on confirm
		// screen 46.
		newGame(row(1, 33));
		run(() -> {
			GameCanvas.functionMax = 2;
			hero().exp = 60;
		});
		equipPage();
		equipAction(0);
		assertEquals(46, GameCanvas.currentState);
		assertTrue(shown("修为50"));
		assertTrue(shown("1级灵石×1"));
		int atk = hero().atk;
		press(FIRE);
		// State 50 plays the injection, then the page returns to 21 with rank 1 in
		// equipSlots[0][1], 60 − 50 = 10 修为 left, the stone used up and atk raised.
		waitState(50);
		waitState(21);
		assertEquals("注灵成功！装备属性得到加强！", String.join("", GameCanvas.messageLines));
		assertEquals(1, hero().equipSlots[0][1]);
		assertEquals(10, hero().exp);
		assertEquals(0, GameWorld.bag[0][0]);
		assertTrue(hero().atk > atk);
	}

	@Test
	public void attachAndStealSoul() {
		// Two 虎魂 (id 19) and one 夺魂珠 (id 32); functionMax 3 makes the third action, 夺魂, reachable.
		newGame(row(2, 19), row(1, 32));
		run(() -> GameCanvas.functionMax = 3);
		equipPage();
		equipAction(1);
		assertEquals(29, GameCanvas.currentState);
		assertEquals("夺魂珠 is no soul to attach", 1, GameCanvas.instance.soulList.length);
		press(FIRE);
		assertEquals(47, GameCanvas.currentState);
		// Confirm 47, then state 51 puts 虎魂 into equipSlots[0][2] and takes one of the two from
		// the bag.
		press(FIRE);
		waitState(51);
		waitState(21);
		assertEquals(19, hero().equipSlots[0][2]);
		assertEquals(1, GameWorld.bag[0][0]);
		// 夺魂 (states 53, then 54) returns the 虎魂 to its bag row, making 2 again, and uses up the
		// 夺魂珠.
		equipAction(2);
		assertEquals(53, GameCanvas.currentState);
		press(FIRE);
		waitState(54);
		waitState(21);
		assertEquals(0, hero().equipSlots[0][2]);
		assertEquals(2, GameWorld.bag[0][0]);
		assertEquals(19, GameWorld.bag[0][2]);
		assertEquals("夺魂珠 is used", 0, GameWorld.bag[1][0]);
	}

	@Test
	public void skillTraining() {
		newGame();
		run(() -> {
			// Skill 4 sits in skillIds[0]; training raises the id itself, from 4 to 5, for 30 修为,
			// which leaves 70 of the 100.
			GameWorld.addSkill(hero(), 4);
			hero().exp = 100;
			GameCanvas.functionMax = 1;
		});
		menu(3);
		waitState(23);
		press(FIRE);
		assertEquals(48, GameCanvas.currentState);
		assertTrue(shown("30点"));
		press(FIRE);
		waitState(52);
		waitState(23);
		assertEquals("修炼成功！剑气等级上升！", String.join("", GameCanvas.messageLines));
		assertEquals(5, hero().skillIds[0]);
		assertEquals(70, hero().exp);
		// With id 8 the skill counts as fully trained, so the next FIRE only reports that and
		// stays on the list (23).
		run(() -> hero().skillIds[0] = 8);
		waitUntil("the message closes", () -> !GameCanvas.paused);
		assertEquals("该技能已经修炼满了", said(FIRE));
		assertEquals(23, GameCanvas.currentState);
	}

	@Test
	public void refining() {
		newGame(row(1, 19));
		// flags[0] = 1 lets the 虎魄 recipe run; without it, as in errorPaths, the recipe is
		// refused.
		run(() -> {
			GameCanvas.functionMax = 4;
			GameWorld.flags[0] = 1;
		});
		menu(5);
		waitState(55);
		// Menu row 5 is the refining list (55); with only one 虎魂, FIRE opens confirm 56, and
		// confirming reports the shortage.
		press(FIRE);
		assertEquals(56, GameCanvas.currentState);
		assertEquals("缺少虎魂", said(FIRE));
		run(() -> GameWorld.bag[0][0] = 2);
		press(FIRE);
		waitState(57);
		waitState(55);
		assertEquals("炼化成功！得到虎魄X1", String.join("", GameCanvas.messageLines));
		// Two 虎魂 make one 虎魄 (id 24), and the emptied 虎魂 row 0 now holds it at a count of 1.
		assertEquals(24, GameWorld.bag[0][2]);
		assertEquals(1, GameWorld.bag[0][0]);
		assertEquals(0, GameWorld.bag[1][0]);
		// 虎魂 in two slots: the two are taken from the first, once
		run(() -> {
			GameWorld.bag[1] = row(3, 19);
			GameWorld.bag[2] = row(3, 19);
		});
		press(FIRE); // the message closes
		waitUntil("the message closes", () -> !GameCanvas.paused);
		// Two FIREs open the confirm and accept it: the new 虎魄 stacks on row 0 (1 + 1 = 2), row 1
		// drops from 3 to 1, and row 2 keeps 3.
		press(FIRE, 2);
		waitState(57);
		waitState(55);
		assertEquals(2, GameWorld.bag[0][0]);
		assertEquals(1, GameWorld.bag[1][0]);
		assertEquals(3, GameWorld.bag[2][0]);
	}

	/** Level-up costs: the status screen shows and spends expNeeded(level). */
	@Test
	public void levelUpCosts() {
		newGame();
		menu(0);
		waitState(25);
		// Pairs of {level, cost}: level 2 costs 34, for example, so 100000 becomes 99966 and the
		// level becomes 3.
		int[][] costs = { { 2, 34 }, { 3, 72 }, { 15, 2220 }, { 24, 6940 } };
		for (final int[] c : costs) {
			run(() -> {
				// recalcStats runs after the level is forced so that the derived stats follow it;
				// the large 修为 keeps every cost affordable.
				hero().level = (byte) c[0];
				hero().recalcStats();
				hero().exp = 100000;
			});
			press(FIRE);
			assertTrue("level " + c[0], shown("修为" + c[1] + "点"));
			press(FIRE);
			waitState(25);
			assertEquals(c[0] + 1, hero().level);
			assertEquals(100000 - c[1], hero().exp);
			// Each round leaves a level-up message open, and waiting for it lets the next FIRE
			// reach the status screen.
			waitUntil("the message closes", () -> !GameCanvas.paused);
		}
	}

	/** 注灵 costs by rank, shown and spent, and the top rank. */
	@Test
	public void spiritInjectionCosts() {
		newGame();
		run(() -> GameCanvas.functionMax = 2);
		equipPage();
		// Pairs of {rank, cost}: rank r needs stone id 33 + r, shown as the (r+1)级 stone; rank 4,
		// for example, costs 7500 and a 5级灵石 (id 37).
		int[][] costs = { { 1, 350 }, { 4, 7500 }, { 9, 99000 } };
		for (final int[] c : costs) {
			run(() -> {
				hero().equipSlots[0][1] = (byte) c[0];
				hero().exp = 100000;
				GameWorld.bag[0] = row(1, 33 + c[0]);
			});
			equipAction(0);
			assertTrue("rank " + c[0], shown("修为" + c[1]));
			assertTrue(shown((c[0] + 1) + "级灵石×1"));
			press(FIRE);
			waitState(21);
			assertEquals(c[0] + 1, hero().equipSlots[0][1]);
			assertEquals(100000 - c[1], hero().exp);
			assertEquals(0, GameWorld.bag[0][0]);
			waitUntil("the message closes", () -> !GameCanvas.paused);
		}
		// The weapon is now at rank 10: opening the action menu and choosing 注灵 only reports the
		// top rank.
		press(FIRE);
		assertEquals("装备已升至顶级！", said(FIRE));
	}

	/** The menu's error paths: too little 修为, no stone, an unknown recipe. */
	@Test
	public void errorPaths() {
		// Rank 2 costs 1000, so 999 is one short; the only stone is id 34, a 2级灵石, while rank 2
		// needs a 3级 one.
		newGame(row(1, 34));
		run(() -> {
			GameCanvas.functionMax = 4;
			hero().equipSlots[0][1] = 2;
			hero().exp = 999;
		});
		equipPage();
		equipAction(0);
		assertEquals("角色修为不够！", said(FIRE));
		// At 1000 the 修为 check passes, so the same confirm screen 46 reaches the stone check;
		// neither failure changes the rank or the 修为.
		run(() -> hero().exp = 1000);
		assertEquals("缺少3级灵石！", said(FIRE));
		assertEquals(46, GameCanvas.currentState);
		assertEquals(2, hero().equipSlots[0][1]);
		assertEquals(1000, hero().exp);
		// Three RSKs leave the confirm screen, the page and the menu, and return to the map.
		press(RSK);
		press(RSK);
		press(RSK);
		waitState(7);
		// flags[0] is still 0 here, so the refining list refuses its recipe.
		menu(5);
		waitState(55);
		assertEquals("尚未学会这个配方", said(FIRE));
		assertEquals(55, GameCanvas.currentState);
	}
}
