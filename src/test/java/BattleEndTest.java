import org.junit.Assert;
import org.junit.Test;

/** Victory, must-lose and defeat; soul capture; the status ailments' turns. */
public class BattleEndTest extends BattleDriver {

	/** Makes the enemy's next physical hit certain and the hero's one hit kill it. */
	static void lastBlow(final int enemyHp) {
		run(() -> {
			enemy(0).hp = enemyHp;
			enemy(0).evasion = 0;
		});
		command(0);
		press(FIRE);
	}

	/** Waits until the result screen shows the message and takes a key. */
	static void result(final String first) {
		waitUntil(first, () -> ui().messageLines != null && ui().messageLines[0].equals(first)
				&& BattleScreen.phaseStep >= 3);
	}

	@Test
	public void victoryRewardsLevelUpAndReturn() {
		teamBattle(() -> {
			hero(0).agility = 100;
			hero(0).exp = hero(0).expToNext - 1;
			hero(1).hp = 0; // knocked out
		});
		Assert.assertArrayEquals("setTeam 0,1,2", new byte[] { 0, 1, 2 }, GameWorld.partyIndices);
		Assert.assertFalse("setBattle true: no fleeing", BattleScreen.canEscape);
		final int gold = GameWorld.gold, exp0 = hero(0).exp, exp1 = hero(1).exp;
		final int cost = hero(0).expToNext;
		final int goldGain = enemy(0).goldReward, expGain = enemy(0).exp; // multipliers x1 (unpaid)
		final String name = hero(0).name;
		lastBlow(1);
		waitUntil("victory", () -> ui().mode == 11);
		result("战斗胜利");
		Assert.assertEquals(gold + goldGain, GameWorld.gold);
		Assert.assertEquals(exp0 + expGain, hero(0).exp);
		Assert.assertEquals("only the living gain 修为", exp1, hero(1).exp);
		press(FIRE);
		result(name + "升到2级");
		Assert.assertEquals(2, hero(0).level);
		Assert.assertEquals("修为 less the level's cost", exp0 + expGain - cost, hero(0).exp);
		Assert.assertEquals("full heal", hero(0).maxHp, hero(0).hp);
		press(FIRE);
		result(name + "学会剑气");
		Assert.assertTrue(GameWorld.hasSkill(hero(0), 4));
		press(FIRE);
		waitState(12);
		Assert.assertEquals(38, GameCanvas.backState);
		waitState(10); // the guard's thanks: the script goes on
		Assert.assertEquals(1, BattleScreen.outcome);
		Assert.assertEquals("KO heroes back at 1 HP", 1, hero(1).hp);
	}

	@Test
	public void mustLoseBattleHealsAndGoesOn() {
		guardBattle(); // setBattle true,true
		command(0);
		waitUntil("the hidden level", () -> drawn("妖狼 ??级"));
		press(RSK);
		heroFalls();
		waitUntil("defeat", () -> ui().mode == 11);
		waitUntil("the title", () -> drawn("战斗失败！"));
		Assert.assertNotEquals("no revive offer", 99, GameCanvas.currentState);
		waitState(10); // the script goes on: the guard speaks
		Assert.assertEquals(0, BattleScreen.outcome);
		Assert.assertEquals("full heal", hero(0).maxHp, hero(0).hp);
		Assert.assertEquals("isWin false: the else branch", "守卫：", GameCanvas.headerText);
	}

	@Test
	public void defeatEndsTheGame() {
		newGame();
		battle(0);
		final int gold = GameWorld.gold;
		heroFalls();
		waitState(99); // the paid revive offer
		Assert.assertEquals(10, GameCanvas.menuIndex);
		buyUnpaid();
		waitState(8);
		Assert.assertEquals("not revived", 0, hero(0).hp);
		Assert.assertEquals(gold, GameWorld.gold);
		press(FIRE);
		Assert.assertEquals(17, GameCanvas.currentState);
		waitState(2);
	}

	@Test
	public void soulCaptureAddsASoul() {
		newGame();
		walk(UP, 5);
		elderChoice(1); // after the gifts (500 两), the shop
		waitState(34);
		press(RIGHT, 8);
		press(FIRE);
		press(FIRE); // one 摄魂秘籍, 200 两
		waitUntil("the message closes", () -> !GameCanvas.paused);
		press(RSK);
		waitState(7);
		menu(1); // the bag: the book is the fifth row, after the four gifts
		waitState(22);
		press(RIGHT, 4);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		Assert.assertEquals("杨天赐学会摄魂", said(FIRE));
		press(RSK);
		press(RSK);
		waitState(7);
		elderChoice(0); // 切磋
		waitState(18);
		waitCommand();
		final int souls = souls();
		run(() -> enemy(0).hp = 1); // chance 100 - 0 %
		command(1);
		press(FIRE);
		press(FIRE);
		waitUntil("a soul in the bag", () -> souls() == souls + 1);
		Assert.assertTrue(GameCanvas.messageLines[0].matches("得到.魂×1"));
		Assert.assertEquals(0, enemy(0).hp);
		waitUntil("victory", () -> ui().mode == 11);
	}

	/** The souls (items 19..23) in the bag. */
	static int souls() {
		int n = 0;
		for (byte[] row : GameWorld.bag)
			if (row[2] >= 19 && row[2] <= 23)
				n += row[0];
		return n;
	}

	@Test
	public void poisonAndStunTurns() {
		newGame();
		battle(0);
		final int tick = hero(0).maxHp * 5 / 100;
		run(() -> {
			hero(0).status[2] = new short[] { 3, 5 }; // poison: 3 turns, 5 % a turn
			hero(0).status[4] = new short[] { 1, 0 }; // stun: 1 turn
			enemy(0).status[4] = new short[] { 50, 0 }; // the enemy stunned: it never hits
			enemy(0).hp = enemy(0).maxHp = 5000;
		});
		final int hp = hero(0).hp;
		command(0);
		press(FIRE);
		waitUntil("the first tick", () -> hero(0).status[2][0] == 2);
		Assert.assertEquals(hp - tick, hero(0).hp);
		waitUntil("the stun turn", () -> drawn(hero(0).name + "昏迷中"));
		waitCommand(); // the stunned turn passed without a command
		Assert.assertEquals(0, hero(0).status[4][0]);
		Assert.assertEquals(1, hero(0).status[2][0]);
		Assert.assertEquals(hp - 2 * tick, hero(0).hp);
		Assert.assertEquals("two enemy turns skipped", 48, enemy(0).status[4][0]);
	}
}
