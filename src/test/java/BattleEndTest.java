import org.junit.Assert;
import org.junit.Test;

/** J17 victory, must-lose and defeat; J18 soul capture; the status ailments' turns. */
public class BattleEndTest extends BattleDriver {

	/** Makes the enemy's next physical hit certain and the hero's one hit kill it. */
	static void lastBlow(final int enemyHp) {
		run(() -> {
			enemy(0).hp = enemyHp;
			enemy(0).hunger = 0;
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
		newGame();
		run(() -> {
			GameWorld.partyIndices = new byte[] { 0, 1 };
			hero(0).mood = 100;
			hero(0).exp = hero(0).expToNext - 1;
			hero(1).hp = 0; // knocked out
		});
		battle(false, false, 0);
		final int gold = GameWorld.gold, exp0 = hero(0).exp, exp1 = hero(1).exp;
		final int cost = hero(0).expToNext;
		final int goldGain = enemy(0).speed, expGain = enemy(0).exp; // multipliers x1 (unpaid)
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
		Assert.assertTrue(GameWorld.hasCase(hero(0), 4));
		press(FIRE);
		waitState(12);
		Assert.assertEquals(38, GameCanvas.backState);
		waitState(7);
		Assert.assertEquals(1, BattleScreen.outcome);
		Assert.assertEquals("KO heroes back at 1 HP", 1, hero(1).hp);
	}

	/** The hero at 1 HP and sure to be hit; the enemy too strong to fall in one blow. */
	static void heroFalls() {
		run(() -> {
			hero(0).hp = 1;
			hero(0).hunger = 0;
			enemy(0).hp = enemy(0).maxHp = 5000;
		});
		command(0);
		press(FIRE);
	}

	@Test
	public void mustLoseBattleHealsAndGoesOn() {
		newGame();
		battle(false, true, 0);
		command(0);
		waitUntil("the hidden level", () -> drawn("山猫 ??级"));
		press(RSK);
		heroFalls();
		waitUntil("defeat", () -> ui().mode == 11);
		waitUntil("the title", () -> drawn("战斗失败！"));
		Assert.assertNotEquals("no revive offer", 99, GameCanvas.currentState);
		waitState(7);
		Assert.assertEquals(0, BattleScreen.outcome);
		Assert.assertEquals("full heal", hero(0).maxHp, hero(0).hp);
	}

	@Test
	public void defeatEndsTheGame() {
		newGame();
		battle(false, false, 0);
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
		run(() -> {
			GameWorld.skills[60].kind = 5; // no shipped skill captures: make one
			GameWorld.addCase(hero(0), 60);
		});
		battle(false, false, 0);
		run(() -> enemy(0).hp = 1); // chance 100 - 0 %
		command(1);
		press(FIRE);
		press(FIRE);
		waitUntil("a soul in the bag", () -> GameWorld.bag[0][0] == 1);
		Assert.assertTrue(GameWorld.bag[0][2] >= 19 && GameWorld.bag[0][2] <= 23);
		Assert.assertEquals("得到" + GameWorld.items[GameWorld.bag[0][2]].name + "×1",
				GameCanvas.eventNames[0]);
		Assert.assertEquals(0, enemy(0).hp);
		waitUntil("victory", () -> ui().mode == 11);
	}

	@Test
	public void poisonAndStunTurns() {
		newGame();
		battle(false, false, 0);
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
