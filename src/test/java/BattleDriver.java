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
	 * lines and started as its setBattle does; returns at the first command menu.
	 */
	static void battle(final boolean noEscape, final boolean hideLevels, final int... enemyIds) {
		run(() -> {
			for (int id : enemyIds) {
				GameWorld.addItemData(id, 1);
				GameWorld.addItemName(id == 0 ? "山猫" : "野狼");
			}
			GameWorld.loadItems(noEscape, hideLevels);
		});
		waitState(18);
		waitCommand();
	}

	/** Waits for the player's command menu (mode 2). */
	static void waitCommand() {
		waitUntil("the command menu", () -> GameCanvas.currentState == 18 && ui().mode == 2
				&& !GameCanvas.paused);
	}

	/** Waits until the message box shows the line, then until it has closed. */
	static void waitMessage(final String line) {
		waitUntil("the message " + line, () -> GameCanvas.eventNames != null
				&& GameCanvas.paused && GameCanvas.eventNames[0].equals(line));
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
