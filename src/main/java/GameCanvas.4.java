import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
	public static int fontHeight = GameCanvas.font.getHeight();

	protected static final byte MODE_ID_17 = 17;

	protected static final byte ACT_CONFIRM = 21;

	protected static final byte ACT_REFRESH = 52;

	protected static final byte ACT_CLOSE = 57;
	static byte idleState = -2;
	public static int frame = 0;
	static Game game;
	byte itemCursor;
	static int levelScale = 100;
	int gridCols = 6;
	byte attrIndex;
	byte confirmMax;
	byte confirmChoice;
	byte bagCursor;
	boolean actionPending;
	byte skillCursor;
	boolean canLearnLong;
	static int pageCount;
	int linesPerPage = 9;
	static byte pageIndex;

	private void drawItemDetail(int x, int y, byte[] data, int depth) {
		if (data == null) {
			return;
		}
		byte itemId = data[0];
		byte tier = data[1];
		byte effectIndex = data[2];
		String text = "";
		String itemName = Game.equips[itemId].name;
		// base-tier equipment shows a fixed name
		if (tier == 0) {
			switch (itemId) {
			case 0:
				itemName = "\u9752\u950b\u5251";
				break;
			case 3:
				itemName = "牛皮铠";
				break;
			case 6:
				itemName = "\u786c\u9769\u9774";
				break;
			default:
				break;
			}
		}
		Renderer.drawText((byte) 4, itemName, x + 3, y + 11 + fontHeight / 2, 36, 7679249, depth);
		Renderer.drawImage(272, x + 102, y + 4, 13, 52, 13, 13, 20, (byte) 0, depth);
		// The tier is shown one-based, so tier 0 displays as 1.
		Renderer.drawIcon(tier + 1, 285, x + 85, y + 16, 8, 10, 0, 1, depth);
		Game game1 = game;
		// Slot types outside 0 to 2 draw only the name and tier, with no stats or effect.
		switch (Game.equips[itemId].slotType) {
		case 0:
			drawMiniIcon(x + 3, y + 25, 4, 50, Game.calcPower(Game.equips[itemId].statA, Game.equips[itemId].statB, tier),
					depth);
			drawMiniIcon(x + 83, y + 25, 6, 50, Game.calcPower(Game.equips[itemId].statC, Game.equips[itemId].statD, tier),
					depth);
			Renderer.drawText((byte) 4, Game.describeEquipEffect(effectIndex), x + 3, y + 51 + fontHeight / 2, 36, 999858,
					depth);
			break;
		case 1:
			drawMiniIcon(x + 3, y + 25, 5, 50, Game.calcPower(Game.equips[itemId].statE, Game.equips[itemId].statF, tier),
					depth);
			drawMiniIcon(x + 83, y + 25, 7, 50, Game.calcPower(Game.equips[itemId].statG, Game.equips[itemId].statH, tier),
					depth);
			Renderer.drawText((byte) 4, Game.describeEquipEffect(effectIndex), x + 3, y + 51 + fontHeight / 2, 36, 999858,
					depth);
			break;
		case 2:
			drawMiniIcon(x + 3, y + 25, 1, 50, Game.calcPower(Game.equips[itemId].statI, Game.equips[itemId].statJ, tier), depth);
			drawMiniIcon(x + 83, y + 25, 2, 50, Game.calcPower(Game.equips[itemId].statK, Game.equips[itemId].statL, tier),
					depth);
			Renderer.drawText((byte) 4, Game.describeEquipEffect(effectIndex), x + 3, y + 51 + fontHeight / 2, 36, 999858,
					depth);
			break;
		}
	}

	private void drawSkillPanel(int x, int y, byte[] data, int depth) {
		if (data == null) {
			return;
		}
		byte itemId = data[2];
		// A zero first byte draws nothing.
		if (data[0] == 0) {
			return;
		}
		Game game1 = game;
		String title = Game.items[itemId].name;
		Game game2 = game;
		// The price is scaled by levelScale as a percentage with truncation. For example, price 30
		// at levelScale 150 gives 45.
		int rate = Game.items[itemId].price * levelScale / 100;
		int wrapWidth = 8;
		Game game3 = game;
		String[] lines = splitText(Game.items[itemId].description, wrapWidth);
		// This overwrites the shared field, which starts at 9, so later readers see 2.
		linesPerPage = 2;
		// This is ceiling division. Five lines at two per page give 4/2+1 = 3 pages. An empty
		// array gives -1/2+1 = 1, because Java division truncates toward zero.
		pageCount = (lines.length - 1) / linesPerPage + 1;
		// wrap the page index into range
		if (pageIndex >= pageCount || pageIndex < 0) {
			// The wrap works only for indexes from -pageCount up to 2*pageCount-1. With pageCount
			// 3, -1 becomes 2 and 3 becomes 0.
			pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
		}
		int firstLine = pageIndex * linesPerPage;
		for (int row = 0; row < linesPerPage && firstLine + row < lines.length; row++) {
			Renderer.drawText((byte) 4, lines[firstLine + row], x + 3, y + 31 + fontHeight / 2 + row * 19, 36, 0, depth);
		}
		if (pageCount > 1) {
			// The page indicator appears only when there is more than one page.
			drawButtonIcon(1, x + 152, y + 62, depth);
		}
		Renderer.drawBadge(178, x + 100, y + 16, 36, (byte) 0, depth);
		Renderer.drawIcon(rate, 287, x + 114, y + 16, 6, 7, 1, 3, depth);
		Renderer.drawText((byte) 4, title, x + 3, y + 11 + fontHeight / 2, 36, 7679249, depth);
	}

	void drawCornerFrame(int x, int y, int w, int h, int depth, boolean flag) {
		byte[] steps = { 0, 0, 1, 1, 2, 2, 1, 1 };
		if (!flag) {
			steps = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 };
		}
		// With flag set, the corners cycle through the 8-step sequence on frame. Without it they
		// stay on sprite column 1. The last argument mirrors the one corner sprite for each
		// corner.
		Renderer.drawImage(273, x - 2, y - 2, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 0, depth);
		Renderer.drawImage(273, x + w - 6, y - 2, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 1, depth);
		Renderer.drawImage(273, x - 2, y + h - 6, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 2, depth);
		Renderer.drawImage(273, x + w - 6, y + h - 6, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 3, depth);
	}

	private void drawFrame(int x, int y, int depth) {
		Renderer.drawBox((byte) 1, x, y, 30, 18, true, 20, 0, depth);
		Renderer.drawBox((byte) 1, x + 1, y + 1, 28, 16, true, 20, 11631129, depth);
		Renderer.drawBox((byte) 1, x + 2, y + 2, 26, 14, true, 20, 12825423, depth);
	}

	private void drawSlotGrid(int x, int y, int count, int depth) {
		for (int i = 0; i < count; i++) {
			drawFrame(x, y + i * 18, depth);
		}
		Renderer.drawImage(281, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, depth + 1);
		// The last row always takes the label at sprite y 22. The middle row of three takes y 11.
		if (count == 2) {
			Renderer.drawImage(281, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, depth + 1);
		} else if (count == 3) {
			Renderer.drawImage(281, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, depth + 1);
			Renderer.drawImage(281, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, depth + 1);
		}
		// The highlight follows attrIndex, using the same 18-px spacing as the frames.
		Renderer.drawBox((byte) 1, x + 2, y + attrIndex * 18 + 2, 26, 14, true, 20, 62971, depth);
	}

	void refreshSlots(int x, int y) {
		Game game1 = game;
		byte statusA = Game.bag[itemCursor][0];
		Game game2 = game;
		byte statusB = Game.bag[itemCursor][1];
		Game game3 = game;
		byte statusC = Game.bag[itemCursor][2];
		// A zero first byte in the bag row means there is nothing to act on, so return to
		// idleState.
		if (statusA == 0) {
			setState(idleState);
			return;
		}
		int top = 32;
		int left = 58;
		int count = getLevelCount(statusB, statusC);
		// confirmMax is the highest selectable row index, which is always 1 or 2.
		confirmMax = (byte) (count - 1);
		// Columns 0 to 3 of the 6-wide grid open the popup 45 px to the right of the cell. Columns
		// 4 and 5 open it 9 px to the left.
		int dx = itemCursor % gridCols < 4 ? 45 : -9;
		// Each extra 18-px row raises the grid by 9 px: 61, 52 and 43 for 1, 2 and 3 rows.
		int dy = count == 1 ? 61 : count == 2 ? 52 : 43;
		drawSlotGrid(x + top + dx + itemCursor % gridCols * 22, y + left + dy, count, 10);
	}

	/**
	 * kind 0 always gives 2 rows. Otherwise subType 1 or 3 gives 3 rows and any other subType
	 * gives 2.
	 */
	int getLevelCount(byte kind, byte itemIdx) {
		if (kind == 0) {
			return 2;
		}
		Game game1 = game;
		if (Game.items[itemIdx].subType != 1) {
			Game game2 = game;
			if (Game.items[itemIdx].subType != 3) {
				return 2;
			}
		}
		return 3;
	}

	void confirmSelection() {
		byte statusA = Game.bag[itemCursor][0];
		byte statusB = Game.bag[itemCursor][1];
		Game game1 = game;
		byte statusC = Game.bag[itemCursor][2];
		Game game2 = game;
		byte cursor = itemCursor;
		Game game3 = game;
		// The row is removed before the state changes.
		Game.removeRow(cursor, Game.bag);
		setState((byte) 22);
	}

	private void drawConfirmDialog(int x, int y, int depth) {
		int boxX = 70;
		int boxY = 128;
		drawFramedBox(x + boxX, y + boxY, 100, 64, 15062383, depth, false);
		Game game1 = game;
		byte statusA = Game.bag[itemCursor][0];
		Game game2 = game;
		byte statusB = Game.bag[itemCursor][1];
		Game game3 = game;
		byte itemIdx = Game.bag[itemCursor][2];
		StringBuffer append = new StringBuffer();
		Game game4 = game;
		String label = append.append(Game.items[itemIdx].name).append("X").append(statusA).toString();
		Renderer.drawText((byte) 4, "确定丢弃", x + boxX + 50, y + boxY + 12, 33, 0, depth);
		Renderer.drawText((byte) 4, label, x + boxX + 50, y + boxY + 32, 33, 7679249, depth);
		drawToggle(x, y + boxY + 43, 10, 1, depth);
	}

	private void onUpgradeClick(Hero hero, int x, int y, int depth) {
		if (showProgress(x, y, "升级中", depth)) {
			applyLevelUp(hero);
		}
	}

	private void showUpgradeMessage(Hero hero, int x, int y, int depth) {
		drawMessageBox(x, y, new String[] {
				new StringBuffer().append(hero.name).append("升到").append(hero.level + 1).append("级需要").toString(),
				new StringBuffer().append("修为").append(hero.upgradeCost).append("点").toString() }, null, depth);
	}

	private void applyLevelUp(Hero hero) {
		// At max level nothing is deducted and the level is untouched. Control passes to
		// selectItem(1) instead.
		if (hero.level < Hero.maxLevel) {
			hero.points -= hero.upgradeCost;
			hero.level++;
			hero.level = (byte) Math.min(hero.level, Hero.maxLevel);
			// A result of -1 means no skill is gained at this level. pickJob is called twice, so
			// it must return the same value both times.
			if (game.pickJob(hero) != -1) {
				byte jobIndex = game.pickJob(hero);
				Game.addCase(hero, jobIndex);
				showMessage(new String[] {
						new StringBuffer().append(hero.name).append("提升到").append(hero.level).append("级").toString(),
						new StringBuffer().append(hero.name).append("学会").append(Game.skills[jobIndex].name).toString() });
				for (int i = 0; i < hero.skillLevels.length; i++) {
					System.out.println(new StringBuffer().append(i).append(" : ").append(hero.skillLevels[i]).toString());
				}
			} else {
				showMessage(new String[] {
						new StringBuffer().append(hero.name).append("提升到").append(hero.level).append("级").toString() });
			}
			// Recalculate before refilling, so hp and mp are filled to the new maxima rather than
			// the old ones.
			hero.recalculate();
			hero.hp = hero.maxHp;
			hero.mp = hero.maxMp;
			setState((byte) 25);
		} else {
			selectItem(1);
		}
	}

	private void drawToggle(int x, int y, int w, int kind, int depth) {
		// With w 10, the offset is 85, so the two 30-px frames sit at x+85 and x+125.
		int offset = (180 - w) / 2;
		for (int i = 0; i < 2; i++) {
			drawFrame(x + offset + i * (w + 30), y, depth);
		}
		Renderer.drawBox((byte) 1, x + offset + 2 + confirmChoice * (w + 30), y + 2, 26, 14, true, 20, 62971, depth);
		// kind 0 swaps which of the two labels goes on each button.
		Renderer.drawImage(281, x + offset + 3, y + 3, 0, kind == 0 ? 33 : 0, 23, 11, 20, (byte) 0, depth);
		Renderer.drawImage(281, x + offset + 3 + (w + 30), y + 3, 0, kind == 0 ? 0 : 33, 23, 11, 20, (byte) 0, depth);
	}

	private void onCardChanged() {
		Game game1 = game;
		Item[] items1 = Game.items;
		Game game2 = game;
		// Only kinds 0, 1 and 5 open the party-target state. Other kinds do nothing here.
		switch (items1[Game.bag[itemCursor][2]].kind) {
		case 0:
		case 1:
		case 5:
			setState((byte) 28);
			// Reset the target cursor and the pending flag so a choice left over from the last use
			// is not applied.
			bagCursor = 0;
			actionPending = false;
			break;
		}
	}

	private void drawCardList(int x, int y, int depth) {
		Game game1 = game;
		Item[] items1 = Game.items;
		Game game2 = game;
		byte cardType = items1[Game.bag[itemCursor][2]].cardType;
		drawCardsList(x, y, cardType, depth);
		// applyEffect clears actionPending, so the effect runs on only one draw pass per
		// confirmation.
		if (actionPending) {
			// 1: selected party member only, 2: whole party
			if (cardType == 1) {
				applyEffect(Game.heroes[Game.partyIndices[bagCursor]], Game.items[Game.bag[itemCursor][2]]);
			} else if (cardType == 2) {
				for (int i = 0; i < Game.partyIndices.length; i++) {
					applyEffect(Game.heroes[Game.partyIndices[i]], Game.items[Game.bag[itemCursor][2]]);
				}
				return;
			}
		}
	}

	private void drawCardsList(int x, int y, int mode, int depth) {
		int left = 45;
		// The 40-px rows are stacked around the middle of a 320-px height. Three members give top
		// 100.
		int top = (320 - Game.partyIndices.length * 40) / 2;
		for (int i = 0; i < Game.partyIndices.length; i++) {
			drawFramedBox(x + left, y + top + i * 40, 150, 40, 15062383, depth, false);
			Renderer.drawImage(272, x + left + 7, y + top + 6 + i * 40, 0, Game.heroes[Game.partyIndices[i]].id * 13, 37, 13, 20,
					(byte) 0, depth);
			Renderer.drawImage(272, x + left + 4, y + top + 22 + i * 40, 0, 52, 37, 13, 20, (byte) 0, depth);
			Renderer.drawIcon(Game.heroes[Game.partyIndices[i]].level, 285, x + left + 39, y + top + 34 + i * 40, 8, 10, 1, 1,
					depth);
			drawLevelBar(x + left + 55, y + top + 4 + i * 40, 1, Game.heroes[Game.partyIndices[i]].hp,
					Game.heroes[Game.partyIndices[i]].maxHp, depth);
			drawLevelBar(x + left + 55, y + top + 15 + i * 40, 2, Game.heroes[Game.partyIndices[i]].mp,
					Game.heroes[Game.partyIndices[i]].maxMp, depth);
			drawLevelBar(x + left + 55, y + top + 26 + i * 40, 3, Game.heroes[Game.partyIndices[i]].sp,
					Game.heroes[Game.partyIndices[i]].maxSp, depth);
		}
		if (mode == 1) {
			drawCornerFrame(x + left, y + top + bagCursor * 40, 150, 40, depth, true);
		} else if (mode == 2) {
			for (int i = 0; i < Game.partyIndices.length; i++) {
				drawCornerFrame(x + left, y + top + i * 40, 150, 40, depth, true);
			}
		}
		if (actionPending && mode != 1 && mode == 2) {
			for (int i = 0; i < Game.partyIndices.length; i++) {
			}
			return;
		}
	}

	public void applyEffect(Hero hero, Item item) {
		switch (item.kind) {
		case 0:
			// restore hp / mp
			hero.hp += game.calcDamage(item.power, hero.maxHp, item.amount) / 2;
			hero.mp += game.calcDamage(item.powerB, hero.maxMp, item.powerC) / 2;
			game.applyEffect(item.effectKind, hero);
			Game game1 = game;
			Game.setPending(itemCursor, 1, (byte) 22, true);
			break;
		case 1:
			// skill book
			Game game2 = game;
			// setPending is reached only when the skill is new. An already-known book just shows a
			// message.
			if (!Game.hasCase(hero, item.amount)) {
				Game game3 = game;
				Game.addCase(hero, item.amount);
				String[] lines = new String[1];
				StringBuffer buffer = new StringBuffer().append(hero.name).append("学会");
				Game game4 = game;
				lines[0] = buffer.append(Game.skills[item.amount].name).toString();
				showMessage(lines);
				Game game5 = game;
				Game.setPending(itemCursor, 1, (byte) 22, true);
			} else {
				String[] lines = new String[1];
				StringBuffer buffer = new StringBuffer().append(hero.name).append("已学会");
				Game game6 = game;
				lines[0] = buffer.append(Game.skills[item.amount].name).toString();
				showMessage(lines);
			}
			break;
		case 5:
			// permanent stat bonus
			switch (item.statKind) {
			case 53:
				HeroStats.stats[hero.id][0] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点精上限").toString() });
				break;
			case 54:
				HeroStats.stats[hero.id][1] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点神上限").toString() });
				break;
			case 55:
				HeroStats.stats[hero.id][2] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点武").toString() });
				break;
			case 56:
				HeroStats.stats[hero.id][3] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点防").toString() });
				break;
			case 57:
				HeroStats.stats[hero.id][4] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点仙").toString() });
				break;
			case 58:
				HeroStats.stats[hero.id][5] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点抗").toString() });
				break;
			}
			Game game7 = game;
			Game.setPending(itemCursor, 1, (byte) 22, true);
			// Recalculate after the permanent bonus, so derived stats include it.
			hero.recalculate();
			break;
		}
		// The clamp runs after every branch, so restores cannot push hp, mp or sp above their
		// maxima. There is no lower bound here.
		hero.hp = Math.min(hero.hp, hero.maxHp);
		hero.mp = (short) Math.min(hero.mp, hero.maxMp);
		hero.sp = (short) (byte) Math.min(hero.sp, hero.maxSp);
		actionPending = false;
	}

	private void drawLineDivider(int x, int y, int index, int count, int depth) {
		// count must be at least 2, or this divides by zero. With count 4 the step is 22, so index
		// 3 would land at 66. The last index is therefore pinned to 68, which puts the 12-px
		// marker flush with the bottom of the 80-px track.
		int step = 68 / (count - 1);
		int offset = 0;
		int len;
		if (index == count - 1) {
			len = 68;
		} else {
			len = step * index;
		}
		Renderer.drawBox((byte) 1, x, y, 3, 80, true, 20, 17470, depth);
		Renderer.drawBox((byte) 1, x, y + len, 3, 12, true, 20, 65484, depth);
	}

	private void drawButtonPair(int x, int y, int w, int h, int leftIcon, int rightIcon, int depth) {
		Renderer.drawImage(266, x + 3, y + h - 5, 0, leftIcon * 11, 23, 11, 36, (byte) 0, depth);
		Renderer.drawImage(266, x + w - 23 - 3, y + h - 5, 0, rightIcon * 11, 23, 11, 36, (byte) 0, depth);
	}

	private void trainSkill(Hero hero, int x, int y, int depth) {
		// Cost and name are read before skillLevels is incremented. The deduction and the message
		// therefore use the current level's entry.
		int cost = Game.skills[hero.skillLevels[skillCursor]].cost;
		String name = Game.skills[hero.skillLevels[skillCursor]].name;
		if (showProgress(x, y, "修炼中", depth)) {
			showMessage(new String[] { "修炼成功！",
					new StringBuffer().append(name).append("等级上升！").toString() });
			hero.points -= cost;
			hero.skillLevels[skillCursor]++;
			hero.recalculate();
			setState((byte) 23);
		}
	}

	private void showTrainInfo(Hero hero, int x, int y, int depth) {
		int cost = Game.skills[hero.skillLevels[skillCursor]].cost;
		String name = Game.skills[hero.skillLevels[skillCursor]].name;
		// This reads the next level's entry, so skills must have an entry at
		// skillLevels[skillCursor] + 1.
		String[] lines = splitText(Game.skills[hero.skillLevels[skillCursor] + 1].description, 9);
		int length = lines.length;
		String[] all = new String[length + 3];
		all[0] = new StringBuffer().append("修炼【").append(name).append("】").toString();
		for (int i = 0; i < lines.length; i++) {
			all[i + 1] = lines[i];
		}
		all[length + 1] = "需要修为";
		all[length + 2] = new StringBuffer().append(cost).append("点").toString();
		int[] colors = new int[all.length];
		for (int i = 0; i < colors.length; i++) {
			// The title and the two cost lines share one colour. The wrapped description lines in
			// between use another.
			if (i == 0 || i == colors.length - 1 || i == colors.length - 2) {
				colors[i] = 16775337;
			} else {
				colors[i] = 16711680;
			}
		}
		drawMessageBox(x, y, all, colors, depth);
	}

	private boolean canAffordTrain() {
		Hero hero = Game.heroes[Game.partyIndices[Game.partyLeader]];
		if (hero.points >= Game.skills[hero.skillLevels[skillCursor]].cost) {
			return true;
		}
		showMessage(new String[] { "角色修为不够" });
		return false;
	}

	private boolean isFree(Skill skill) {
		return skill.cost == 0;
	}

	void drawHeroPanel(Hero hero, int x, int y, int depth) {
		drawPanel();
		int left = 32;
		int top = 58;
		drawCharacterCard(hero, x + left, y + top, depth);
		drawCharacterDetail(hero, x + left, y + top, depth, false);
		Game game1 = game;
		// The switch arrows appear only when the party has more than one member.
		if (Game.partyIndices.length > 1) {
			drawArrow(x + left + 5, y + top + 71, 3, depth);
			drawArrow(x + left + 58, y + top + 71, 1, depth);
		}
	}
}
