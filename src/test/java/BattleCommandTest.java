/*
 * Each test starts a new game, opens a battle through BattleDriver.battle, fixes the random rolls
 * by setting unit fields inside run, then presses keys and waits on the game's state. The UI modes
 * checked are 2 command menu, 4 target selection, 7 item grid, 10 skill list, 11 result, 12 shop
 * grid and 13 buy panel. Static game fields such as flagBuffer outlive a test, so a test that sets
 * one clears it again.
 */
import org.junit.Assert;
import org.junit.Test;

/** The battle command menu (attack, skills, items, shop, flee, 驭兽术) and auto-battle. */
public class BattleCommandTest extends BattleDriver {

	@Test
	public void attackHitsTheChosenTarget() {
		newGame();
		// Two enemies of id 0, so the target cursor has two entries to move between.
		battle(0, 0);
		run(() -> {
			enemy(0).evasion = 0; // no evasion: the hit lands
			enemy(1).evasion = 0;
			enemy(1).counterChance = 100; // it always strikes back
		});
		// Read before the attack so that an unchanged hp0 shows only the chosen target took the
		// hit.
		final int hp0 = enemy(0).hp, hp1 = enemy(1).hp;
		command(0);
		Assert.assertEquals("target selection", 4, ui().mode);
		Assert.assertEquals(0, BattleScreen.menuCursor);
		press(DOWN);
		Assert.assertEquals(1, BattleScreen.menuCursor);
		press(UP);
		Assert.assertEquals(0, BattleScreen.menuCursor);
		press(DOWN);
		press(FIRE);
		waitUntil("the hit", () -> enemy(1).hp < hp1);
		Assert.assertEquals(hp0, enemy(0).hp);
		// With counterChance 100 the counter always comes, so this wait cannot hang on a lost
		// roll.
		waitUntil("the counter", () -> enemy(1).acting);
		waitCommand();
	}

	@Test
	public void healSkillOnAnAlly() {
		newGame();
		run(() -> {
			GameWorld.partyIndices = new byte[] { 0, 1 };
			hero(0).agility = 100; // hero 0 acts first
			GameWorld.addSkill(hero(0), 4);
			GameWorld.addSkill(hero(0), 9); // 回春术: heal one ally 30 %
		});
		battle(0);
		Assert.assertEquals("the fastest acts first", 0, ui().selectedIndex);
		run(() -> hero(1).hp = 50);
		// Taken after hp is set to 50; with maxHp 200, heal is 60 and the wait below looks for hp
		// 110.
		final int mp = hero(0).mp, heal = hero(1).maxHp * 30 / 100;
		command(1);
		Assert.assertEquals("the skill list", 10, ui().mode);
		Assert.assertEquals(2, GameCanvas.instance.skillCount);
		// Skill 4 is first in the list, so one DOWN reaches skill 9.
		press(DOWN);
		Assert.assertEquals(9, hero(0).skillIds[GameCanvas.instance.skillCursor]);
		press(FIRE);
		Assert.assertEquals("target selection", 4, ui().mode);
		press(DOWN); // the ally
		Assert.assertEquals(1, BattleScreen.menuCursor);
		press(FIRE);
		waitUntil("the heal", () -> hero(1).hp == 50 + heal);
		Assert.assertEquals("8 神 spent", mp - 8, hero(0).mp);
		waitCommand();
	}

	@Test
	public void itemRestoresHpAndMp() {
		newGame();
		// Row layout is {count, ?, item id}; after one use the count at index 0 drops from 2 to 1.
		run(() -> GameWorld.addToBag(new byte[] { 2, 1, 7 }, GameWorld.bag)); // 2 x 药丸1
		battle(0);
		run(() -> {
			hero(0).hp = 100;
			hero(0).mp = 10;
		});
		command(2);
		Assert.assertEquals("the item grid", 7, ui().mode);
		Assert.assertEquals(7, GameCanvas.instance.filteredItems[0][2]);
		press(FIRE);
		Assert.assertEquals("target selection", 4, ui().mode);
		press(FIRE);
		waitUntil("MP restored", () -> hero(0).mp > 10);
		// Each restore is 12 % of the maximum: maxHp 300 gives 36, so hp goes from 100 to 136.
		Assert.assertEquals(100 + hero(0).maxHp * 12 / 100, hero(0).hp);
		Assert.assertEquals(10 + hero(0).maxMp * 12 / 100, hero(0).mp);
		Assert.assertEquals("one consumed", 1, GameWorld.bag[0][0]);
		waitCommand();
	}

	@Test
	public void battleShopSellsAt150Percent() {
		newGame();
		run(() -> GameWorld.gold = 100);
		battle(0);
		command(3);
		Assert.assertEquals("the shop grid", 12, ui().mode);
		// At 150 % the price 10 becomes 15, which takes gold from 100 to 85.
		Assert.assertEquals(150, GameCanvas.priceScale);
		press(FIRE); // 止血草, price 10
		Assert.assertEquals("the buy panel", 13, ui().mode);
		press(FIRE);
		waitMessage("买入 止血草×1");
		Assert.assertEquals(85, GameWorld.gold);
		Assert.assertEquals(0, GameWorld.bag[0][2]);
		Assert.assertEquals(1, GameWorld.bag[0][0]);
		Assert.assertEquals(12, ui().mode);
		press(RSK);
		Assert.assertEquals("back to the command menu", 2, ui().mode);
		Assert.assertEquals("prices back to normal", 100, GameCanvas.priceScale);
	}

	@Test
	public void fleeReturnsToTheMap() {
		newGame();
		battle(0);
		run(() -> hero(0).escapeChance = 100); // the escape roll always succeeds
		command(4);
		waitState(7);
		Assert.assertFalse(GameWorld.hasPending);
		Assert.assertTrue("not won: the enemy lives", enemy(0).hp > 0);
	}

	@Test
	public void beastTamingIsHiddenAndStaysUnpaid() {
		newGame();
		battle(0);
		// LEFT from entry 0 wraps to entry 4 while flag 35 is unset; with it set, LEFT reaches
		// entry 5.
		press(LEFT);
		Assert.assertEquals(4, BattleScreen.menuCursor);
		press(RIGHT);
		Assert.assertEquals("no entry 5 without its flag", 0, BattleScreen.menuCursor);
		run(() -> SceneLoader.flagBuffer[35] = 1);
		final int gold = GameWorld.gold, hp = enemy(0).hp;
		press(LEFT);
		Assert.assertEquals(5, BattleScreen.menuCursor);
		press(FIRE);
		Assert.assertEquals("the paid offer", 99, GameCanvas.currentState);
		Assert.assertEquals(11, GameCanvas.menuIndex);
		// Declining the paid offer returns to battle with no gold spent and the enemy untouched.
		buyUnpaid();
		waitState(18);
		Assert.assertEquals(gold, GameWorld.gold);
		Assert.assertEquals(hp, enemy(0).hp);
		run(() -> SceneLoader.flagBuffer[35] = 0);
	}

	@Test
	public void autoBattleToggles() {
		newGame();
		battle(0);
		final int hp = enemy(0).hp;
		press(NUM0);
		Assert.assertTrue(BattleScreen.autoBattle);
		waitUntil("自动 shown", () -> drawn("自动"));
		waitUntil("an attack without a key", () -> enemy(0).hp < hp);
		waitUntil("the turn plays", () -> ui().mode != 2);
		press(NUM0);
		Assert.assertFalse(BattleScreen.autoBattle);
		waitCommand();
		// Thirty frames still in mode 2 show that no attack starts once auto-battle is off.
		frames(30);
		Assert.assertEquals("waits for a command again", 2, ui().mode);
		press(NUM0);
		// With auto-battle back on, the battle plays to its result with no further key presses.
		waitUntil("the battle won by itself", () -> ui().mode == 11);
	}
}
