/** Battle helpers for the battle tests: a battle started as a script starts one, its units, its texts. */
public abstract class BattleDriver extends GameDriver {

	static BattleScreen ui() {
		return GameCanvas.game.battleUi;
	}

	static Hero hero(int i) {
		return GameWorld.heroes[i];
	}

	static Hero enemy(int i) {
		return BattleScreen.enemyUnits[i];
	}

	/**
	 * From the map, a battle against the given enemies at level 1, queued as the script's initEmy
	 * lines and started as its setBattle false,false does; returns at the first command menu.
	 */
	static void battle(final int... enemyIds) {
		run(() -> {
			for (int id : enemyIds) {
				GameWorld.addEnemy(id, 1);
				GameWorld.addEnemyName(id == 0 ? "山猫" : "野狼");
			}
			GameWorld.startBattle(false, false);
		});
		waitState(18);
		waitCommand();
	}

	/**
	 * Scene 0's guard, met as a user meets him: his talk starts the story's must-lose battle
	 * against 妖狼 (setBattle true,true); returns at its first command menu.
	 */
	static void guardBattle() {
		toScene0();
		walk(UP, 7);
		press(FIRE);
		waitState(10);
		while (GameCanvas.currentState != 18)
			press(FIRE);
		waitCommand();
	}

	/**
	 * The guard's battle lost; the script goes on: 段红绫 and 白伊然 join, and before its next battle
	 * (setBattle true,false) starts the code given runs; returns at that battle's first command menu.
	 */
	static void teamBattle(Runnable before) {
		guardBattle();
		heroFalls();
		waitState(10);
		run(before);
		while (GameCanvas.currentState != 18)
			press(FIRE);
		waitCommand();
	}

	/** The hero at 1 HP and sure to be hit; the enemy too strong to fall in one blow. */
	static void heroFalls() {
		run(() -> {
			hero(0).hp = 1;
			hero(0).evasion = 0;
			enemy(0).hp = enemy(0).maxHp = 5000;
		});
		command(0);
		press(FIRE);
	}

	/** Waits for the player's command menu (mode 2). */
	static void waitCommand() {
		waitUntil("the command menu", () -> GameCanvas.currentState == 18 && ui().mode == 2
				&& !GameCanvas.paused);
	}

	/** Waits until the message box shows the line, then until it has closed. */
	static void waitMessage(final String line) {
		waitUntil("the message " + line, () -> GameCanvas.messageLines != null
				&& GameCanvas.paused && GameCanvas.messageLines[0].equals(line));
		waitUntil("the message closes", () -> !GameCanvas.paused);
	}

	/** Whether the text was queued for drawing (in the last frame or one not yet overwritten). */
	static boolean drawn(String text) {
		for (String s : queuedTexts())
			if (text.equals(s))
				return true;
		return false;
	}

	/** Presses the command bar's entry n (0 attack, 1 skill, 2 item, 3 shop, 4 flee). */
	static void command(int n) {
		while (BattleScreen.menuCursor != n)
			press(RIGHT);
		press(FIRE);
	}

	/** In the paid offer (state 99): pages to the end and buys; the SMS stand-in answers unpaid. */
	static void buyUnpaid() {
		while (GameCanvas.pageIndex < GameCanvas.pageCount - 1)
			press(RIGHT);
		press(LSK);
	}
}
