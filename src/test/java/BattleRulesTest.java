import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/** The battle rules: damage and hit chance, the capture chance, the rewards and the 修为 cap, the error paths. */
public class BattleRulesTest extends BattleDriver {

	@After
	public void unpaid() {
		run(() -> {
			for (int i = 0; i < GameCanvas.saveBuffer.length; i++)
				GameCanvas.saveBuffer[i] = 0;
		});
	}

	/** The damage hero 0's skill would do to enemy 0, as the game prepares it. */
	static int damage(final int skill) {
		final int[] d = new int[1];
		run(() -> {
			ui().setSkill(skill);
			ui().targetSlot = 0;
			ui().selectTargets(ui().category);
			ui().prepareTargets(hero(0));
			d[0] = enemy(0).active ? enemy(0).damages[0] : -1;
		});
		return d[0];
	}

	@Test
	public void damageAndHitChance() {
		newGame();
		battle(0, 0);
		run(() -> {
			Hero h = hero(0), e = enemy(0);
			h.atk = 100;
			h.atkBonus = 0;
			h.mag = 50;
			h.magBonus = 0;
			h.critChance = 0; // no critical
			e.evasion = 0; // no evasion
			e.def = 40;
			e.physResist = 20; // physical defence %
			e.spd = 20;
			e.magResist = 10; // magic defence %
		});
		Assert.assertEquals("physical: (100 - 40/2) x 100 % x 80 %", 64, damage(0));
		Assert.assertEquals("magic 剑气: (50 - 20/2) x 120 % x 90 %", 43, damage(4));
		run(() -> hero(0).critChance = 100);
		Assert.assertEquals("critical x 170 %", 108, damage(0));
		Assert.assertEquals("no critical for magic", 43, damage(4));
		run(() -> enemy(0).evasion = 100);
		Assert.assertEquals("always evaded", -1, damage(0));
		Assert.assertEquals("magic is never evaded", 43, damage(4));
		run(() -> enemy(0).evasion = 50);
		int hits = 0, misses = 0;
		for (int i = 0; i < 200 && (hits == 0 || misses == 0); i++)
			if (damage(0) < 0)
				misses++;
			else
				hits++;
		Assert.assertTrue("a 50 % evasion roll both hits and misses", hits > 0 && misses > 0);
		Assert.assertNull(enemy(1).damages);
		damage(91); // 天雷: all enemies
		Assert.assertNotNull("the group skill reaches enemy 1 too", enemy(1).damages);
	}

	/** Casts skill 60 (摄魂) on enemy 0 and returns the message's first line. */
	static String capture() {
		waitCommand();
		command(1);
		press(FIRE);
		press(FIRE);
		waitUntil("the capture's message", () -> GameCanvas.paused);
		String[] m = GameCanvas.messageLines;
		waitUntil("the message closes", () -> !GameCanvas.paused);
		waitUntil("the turn's end", () -> ui().mode != 5);
		return m.length == 1 ? m[0] : m[0] + m[1];
	}

	static void captureBattle() {
		battle(0);
		run(() -> enemy(0).status[4] = new short[] { 99, 0 }); // stunned: only the capture acts
	}

	@Test
	public void captureChance() {
		newGame();
		run(() -> GameWorld.addSkill(hero(0), 60)); // 摄魂
		captureBattle();
		run(() -> BattleScreen.canEscape = false); // a battle that forbids fleeing: a boss
		Assert.assertEquals("这个敌人太强大免疫摄魂！", capture());
		run(() -> {
			BattleScreen.canEscape = true;
			enemy(0).hp = enemy(0).maxHp / 2;
		});
		Assert.assertEquals("HP >= 50 %", "这个敌人生命太多摄魂失败！", capture());
		// HP just under 50 %: a chance of 100 - 49 = 51 %; both outcomes come up
		boolean failed = false, caught = false;
		for (int i = 0; i < 30 && !(failed && caught); i++) {
			if (GameCanvas.currentState != 18) {
				waitState(7);
				captureBattle();
			}
			run(() -> enemy(0).hp = enemy(0).maxHp / 2 - 1);
			if (capture().equals("摄魂失败！"))
				failed = true;
			else {
				caught = true;
				waitUntil("victory", () -> ui().mode == 11);
				while (GameCanvas.currentState == 18)
					press(FIRE);
			}
		}
		Assert.assertTrue(failed && caught);
	}

	@Test
	public void victoryRewardsAndThePowerCap() {
		newGame();
		Assert.assertFalse(GameCanvas.game.checkPowerLimit());
		run(() -> hero(0).exp = 200000 - 1);
		Assert.assertFalse(GameCanvas.game.checkPowerLimit());
		run(() -> hero(0).exp = 200000);
		Assert.assertTrue("200,000 修为 is the cap", GameCanvas.game.checkPowerLimit());
		run(() -> GameCanvas.saveBuffer[1] = 1); // the cap bought (test code only)
		Assert.assertFalse(GameCanvas.game.checkPowerLimit());
		run(() -> GameCanvas.saveBuffer[1] = 0);
		// bought multipliers: x3 修为 (saveBuffer[4]), x2 gold (saveBuffer[3])
		run(() -> {
			hero(0).exp = 0;
			GameCanvas.saveBuffer[4] = 1;
			GameCanvas.saveBuffer[3] = 1;
		});
		battle(0);
		int gold = GameWorld.gold;
		final int goldGain = enemy(0).goldReward * 2, expGain = enemy(0).exp * 3;
		win();
		Assert.assertEquals("获得修为" + expGain + "点", ui().messageLines[1]);
		Assert.assertEquals(gold + goldGain, GameWorld.gold);
		Assert.assertEquals(expGain, hero(0).exp);
		finish();
		// at the cap a victory gives nothing
		run(() -> hero(0).exp = 200000);
		battle(0);
		gold = GameWorld.gold;
		win();
		Assert.assertEquals("您遇到修炼瓶颈", ui().messageLines[0]);
		Assert.assertEquals(gold, GameWorld.gold);
		Assert.assertEquals(200000, hero(0).exp);
		finish();
	}

	static void win() {
		run(() -> {
			enemy(0).hp = 1;
			enemy(0).evasion = 0;
		});
		command(0);
		press(FIRE);
		waitUntil("the rewards", () -> ui().mode == 11 && ui().messageLines != null);
	}

	static void finish() {
		while (GameCanvas.currentState == 18)
			press(FIRE);
		waitState(7);
	}

	/** Categories 7 (two enemies) and 4 (all enemies) set on the shipped skills, restored after. */
	static void skillCategories(final int attack, final int poison) {
		run(() -> {
			GameWorld.skills[0].category = GameWorld.skills[1].category = (byte) attack;
			GameWorld.skills[12].category = (byte) poison;
		});
	}

	@Test
	public void twoTargetAndGroupSkills() {
		newGame();
		run(() -> {
			GameWorld.addSkill(hero(0), 12); // 毒刃
			GameWorld.skills[12].chance = 100;
		});
		skillCategories(7, 4);
		battle(0, 0);
		run(() -> {
			hero(0).hp = hero(0).maxHp = 5000;
			hero(0).maxStat = 150; // raised past a byte, as a kind-14 soul raises it
			hero(0).rage = 130;
			for (int i = 0; i < 2; i++) {
				enemy(i).hp = enemy(i).maxHp = 5000;
				enemy(i).evasion = 0;
			}
		});
		command(0);
		press(FIRE); // enemy 0, and enemy 1 as the partner
		waitUntil("both hit", () -> enemy(0).hp < 5000 && enemy(1).hp < 5000);
		Assert.assertEquals("5 guard a target, past 127", 140, hero(0).rage);
		waitCommand(); // the enemies' two-target attacks on the one hero
		run(() -> enemy(0).evasion = 100); // it evades
		command(1);
		press(FIRE);
		press(FIRE);
		waitUntil("enemy 1 poisoned", () -> enemy(1).status[2][0] > 0);
		Assert.assertEquals("enemy 0 missed", 0, enemy(0).status[2][0]);
		skillCategories(3, 3);
	}

	@Test
	public void battleErrorPaths() {
		guardBattle(); // setBattle true,true: no fleeing
		run(() -> {
			GameWorld.addSkill(hero(0), 4); // 剑气: 10 神
			GameWorld.addSkill(hero(0), 12); // 毒刃: 10 气
			enemy(0).status[4] = new short[] { 99, 0 }; // 妖狼 stunned: it never hits
		});
		command(4);
		waitMessage("不能逃跑！");
		Assert.assertEquals(2, ui().mode);
		run(() -> {
			hero(0).mp = 9;
			hero(0).rage = 9;
		});
		command(1);
		press(FIRE);
		waitMessage("神不足！");
		press(DOWN);
		press(FIRE);
		waitMessage("气不足！");
		Assert.assertEquals("still in the list", 10, ui().mode);
		press(RSK);
		run(() -> {
			BattleScreen.canEscape = true;
			hero(0).escapeChance = 0; // the escape roll always fails
		});
		command(4);
		waitMessage("逃跑失败！");
		waitCommand();
		Assert.assertEquals(18, GameCanvas.currentState);
		Assert.assertTrue(GameWorld.hasPending);
	}
}
