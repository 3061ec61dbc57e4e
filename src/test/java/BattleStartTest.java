import org.junit.Assert;
import org.junit.Test;

/** A battle starts from a wandering monster's contact and from the elder's script. */
public class BattleStartTest extends BattleDriver {

	@Test
	public void mapMonsterContactStartsBattle() {
		newGame();
		walk(LEFT, 4);
		walk(UP, 9); // tile (3,6), under the monster at (3,5): it chases and touches
		waitState(19);
		Assert.assertEquals("battle music", 4, Controller.currentId);
		Assert.assertTrue(BattleScreen.canEscape);
		waitState(37);
		waitState(18);
		waitUntil("the intro title", () -> drawn("战斗即将开始！"));
		int n = BattleScreen.enemyUnits.length;
		Assert.assertTrue("1 or 2 enemies for one hero", n >= 1 && n <= 2);
		Assert.assertTrue(GameWorld.hasPending);
		waitCommand();
	}

	@Test
	public void elderScriptStartsBattle() {
		newGame();
		walk(UP, 5);
		elderChoice(0); // 切磋
		waitState(19);
		waitState(18);
		Assert.assertEquals(1, BattleScreen.enemyUnits.length);
		Assert.assertEquals("山猫", enemy(0).name);
		Assert.assertEquals(1, enemy(0).level);
		Assert.assertTrue("setBattle false: fleeing allowed", BattleScreen.canEscape);
		Assert.assertFalse(BattleScreen.hideLevels);
		waitCommand();
	}
}
