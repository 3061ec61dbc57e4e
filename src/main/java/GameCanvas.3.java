import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {

    public static int fontHeight;

    static {
        fontHeight = font.getHeight();
    }
    protected static final byte ACT_CONFIRM = 21;
    protected static final byte ACT_CANCEL = 25;
    protected static final byte ACT_REFRESH = 52;
    protected static final byte ACT_CLOSE = 57;
    static byte currentState;
    static byte emptyCode;

    static {
        // -2 is the starting value for both the current state and the state used when a shop slot
        // is empty.
        currentState = (byte) -2;
        emptyCode = (byte) -2;
    }
    public static int frame = 0;
    static GameWorld game;
    byte[] slotOrderA = {3, 4, 5};
    byte[] slotOrderB = {6, 7, 8};
    /**
     * Each row is {x, y, width, height} of a 26 x 13 cell in a three-column sheet.
     */
    byte[][] iconRects = {
        {0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13},
        {0, 13, 26, 13}, {26, 13, 26, 13}, {52, 13, 26, 13},
        {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}
    };
    byte equipCount;
    byte cursor;
    private byte formulaIndex;
    byte[] dataBytes;
    byte[][] recipeList;
    byte[][] filteredItems;
    byte[] colorTable;
    byte itemCursor;
    /**
     * Percentage applied to item prices; 100 leaves prices unchanged.
     */
    static int levelScale = 100;
    byte[][] animationTable;
    byte buyCount;
    int gridCols = 6;
    int gridRows = 4;
    boolean actionPending;
    String statusText;
    static int headIndex;
    byte dialogSelection;
    public static final int ITEM_OFFSET = 8;
    static byte bonus = 0;

    /**
     * Cost per equipment level for levels 0 to 9. Any other level returns 0.
     */
    public int getLevelCost(int level) {
        switch (level) {
            case 0:
                return 50;
            case 1:
                return 350;
            case 2:
                return 1000;
            case 3:
                return 2900;
            case 4:
                return 7500;
            case 5:
                return 12800;
            case 6:
                return 23000;
            case 7:
                return 45000;
            case 8:
                return 67000;
            case 9:
                return 99000;
            default:
                return 0;
        }
    }

    private void attachSoul(int x, int y, Hero hero, int layer) {
        if (tickDialog(x, y, "附魂中", layer)) {
            // Each equipment row is {equip id, level, soul item id}, and soul id 0 means none. The
            // soul is written into the equipment before its bag row is reduced.
            hero.equipment[equipCount][2] = recipeList[cursor][2];
            GameWorld.reduceBag(dataBytes[cursor], 1, (byte) 21, true);
            hero.refreshStats();
            // The bag has changed, so the soul list and its slot indices are rebuilt, and the
            // cursor returns to 0 because the list may be shorter or null.
            filterSouls();
            cursor = 0;
            showMessage(new String[]{"附魂成功！", "装备属性得到加强！"});
            setState((byte) 21);
        }
    }

    private void showSoulConfirm(int x, int y, Hero hero, int layer) {
        byte equipId = hero.equipment[equipCount][0];
        byte soulId = hero.equipment[equipCount][2];
        String equipName = GameWorld.equips[equipId].name;
        String soulName = GameWorld.items[soulId].name;
        drawMessageBox(x, y, new String[]{"夺取" + equipName + "上的附魂", "生成一个" + soulName, "需要夺魂珠×1"}, null, layer);
    }

    /**
     * This only passes when the selected equipment carries a soul and the bag holds a spirit bead;
     * otherwise it shows the reason and returns false.
     */
    private boolean canAttachSoul() {
        if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].equipment[equipCount][2] == 0) {
            showMessage(new String[]{"装备上没有附魂"});
            return false;
        } else if (findSpiritSlot() == -1) {
            showMessage(new String[]{"缺少夺魂珠"});
            return false;
        } else {
            return true;
        }
    }

    private void stealSoul(int x, int y, Hero hero, int layer) {
        if (tickDialog(x, y, "夺魂中", layer)) {
            int slot = findSpiritSlot();
            GameWorld.reduceBag(slot, 1, (byte) 21, false);
            GameWorld.addToBag(new byte[]{1, 1, hero.equipment[equipCount][2]}, GameWorld.bag);
            // The message reads the soul id before the next line clears it, so these two steps
            // must stay in this order.
            showMessage(new String[]{"得到" + GameWorld.items[hero.equipment[equipCount][2]].name + "X1"});
            hero.equipment[equipCount][2] = 0;
            hero.refreshStats();
            setState((byte) 21);
        }
    }

    private void showAttachPreview(int x, int y, Hero hero, int layer) {
        byte equipId = hero.equipment[equipCount][0];
        byte level = hero.equipment[equipCount][1];
        String equipName = GameWorld.equips[equipId].name;
        String soulName = GameWorld.items[recipeList[cursor][2]].name;
        drawMessageBox(x, y, new String[]{"为【" + equipName + "】", "附魂：" + soulName, "" + GameWorld.describeEquipEffect(recipeList[cursor][2]), "会覆盖装备已有魂"}, new int[]{16775337, 16775337, 16775337, 16711680}, layer);
    }

    private void drawSoulPage(int x, int y, Hero hero) {
        drawPanel();
        int offsetX = 32;
        int offsetY = 58;
        drawFramedPanel(x + offsetX, y + offsetY, 176, 204, 17470, 15062383, 0);
        drawFramedBox(x + offsetX + 4, y + offsetY + 24, 168, 70, 15062383, 1, false);
        drawFramedBox(x + offsetX + 4, y + offsetY + 96, 168, 92, 15062383, 1, false);
        drawCorners(x + offsetX + 9, y + offsetY + 122, 1);
        drawHeaderIcons(y + offsetY + 3, 2, 2);
        drawPortrait(x + offsetX + 9, y + offsetY + 36, hero, 1);

        for (int slot = 0; slot < hero.equipment.length; ++slot) {
            byte equipId = hero.equipment[slot][0];
            byte level = hero.equipment[slot][1];
            byte soulId = hero.equipment[slot][2];
            String equipName = GameWorld.equips[equipId].name;
            // Level-0 gear of these kinds is shown under a fixed name
            if (level == 0) {
                switch (equipId) {
                    case 0:
                        equipName = "青锋剑";
                        break;
                    case 3:
                        equipName = "牛皮铠";
                        break;
                    case 6:
                        equipName = "硬革靴";
                        break;
                    default:
                        break;
                }
            }

            Painter.drawRegion(64, x + offsetX + 66, y + offsetY + 28 + slot * 22, slot * 18, 0, 18, 18, 20, (byte) 0, 1);
            Painter.drawRoundRect((byte) 0, x + offsetX + 86, y + offsetY + 28 + slot * 22, 82, 18, 4, 4, true, 20, equipCount == slot ? 17470 : 12825423, 1);
            Painter.drawText((byte) 4, equipName, x + offsetX + 88, y + offsetY + 37 + fontHeight / 2 + slot * 22, 36, equipCount == slot ? 15062383 : 7679249, 1);
            // The upgrade marker needs bonus above 1, enough experience for the slot's level cost,
            // and a spirit stone for that level. Levels outside 0 to 9 cost 0, so the experience
            // test always passes for them.
            if (bonus > 1 && hero.experience >= getLevelCost(level) && findSpiritStoneSlot(level) != -1) {
                drawElementIcon(x + offsetX + 152, y + offsetY + 45 + slot * 22, 2);
            }
        }

        if (currentState == 21 || currentState == 30 || currentState == 50 || currentState == 51) {
            drawItemDetail(x + offsetX + 9, y + offsetY + 122, hero.equipment[equipCount], 1);
            if (GameWorld.partyIndices.length > 1) {
                drawArrow(x + offsetX + 7, y + offsetY + 60, 3, 1);
                drawArrow(x + offsetX + 62, y + offsetY + 60, 1, 1);
            }
        }

        for (int slot = 0; slot < 6; ++slot) {
            Painter.drawImage(278, x + offsetX + 24 + slot * 22, y + offsetY + 100, 20, (byte) 0, 1);
        }

        drawCornerFrame(x + offsetX + 65, y + offsetY + 27 + equipCount * 22, 104, 20, 2, currentState == 21);
        int perPage = 6;
        if (currentState == 29) {
            if (recipeList == null) {
                drawCornerFrame(x + offsetX + 24 + cursor % perPage * 22, y + offsetY + 100, 18, 18, 2, true);
                Painter.drawText((byte) 4, "没有合适的魂", x + offsetX + 9 + 3, y + offsetY + 122 + 11 + fontHeight / 2, 36, 7679249, 1);
                return;
            }

            // Souls are paged six at a time. Cursor 8 gives page start 8 / 6 * 6 = 6, so entries 6
            // to 11 are shown, clipped to the list length, and the frame sits in column 8 % 6 = 2.
            for (int index = cursor / perPage * perPage; index < Math.min(recipeList.length, cursor / perPage * perPage + perPage); ++index) {
                byte icon = GameWorld.items[recipeList[index][2]].iconIndex;
                Painter.drawRegion(169, x + offsetX + 25 + (index - cursor / perPage * perPage) * 22, y + offsetY + 101, icon * 16, 0, 16, 16, 20, (byte) 0, 1);
            }

            drawSkillPanel(x + offsetX + 9, y + offsetY + 122, recipeList[cursor], 1);
            drawCornerFrame(x + offsetX + 24 + cursor % perPage * 22, y + offsetY + 100, 18, 18, 2, true);
            if (cursor / perPage * perPage != 0) {
                drawArrow(x + offsetX + 14, y + offsetY + 109, 3, 1);
            }

            if (recipeList.length > cursor / perPage * perPage + perPage) {
                drawArrow(x + offsetX + 162, y + offsetY + 109, 1, 1);
            }
        }

        drawArrows(0, 1, true);
    }

    private void drawArrow(int x, int y, int direction, int layer) {
        // Directions 3 and 1 are horizontal arrows, the rest vertical; they bob with the frame counter
        if (direction != 3 && direction != 1) {
            Painter.drawRegion(264, x - 5, y + 5 + (frame % 4 < 2 ? (direction == 0 ? -1 : 1) : 0), 10, 0, 11, 11, 36, direction == 0 ? (byte) 0 : (byte) 2, layer);
        } else {
            Painter.drawRegion(174, x - 5 + (frame % 4 < 2 ? (direction == 3 ? -1 : 1) : 0), y + 5, 13, 1, 10, 11, 36, direction == 3 ? (byte) 0 : (byte) 1, layer);
        }

    }

    private void drawRefinePage(int x, int y, int layer) {
        int offsetX = 32;
        int offsetY = 58;
        drawFramedPanel(x + offsetX, y + offsetY, 176, 204, 17470, 15062383, layer);
        drawHeaderIcons(y + offsetY + 3, 6, layer);
        drawFramedBox(x + offsetX + 43, y + offsetY + 24, 90, 168, 15062383, layer, false);
        Painter.drawRect((byte) 1, x + offsetX + 88 - 39, y + offsetY + 28 + 16 * formulaIndex, 82, 17, true, 20, 17470, layer);

        // An entry whose flag is 0 draws the sprite row at 10 * 14 instead of its own row i * 14.
        for (int i = 0; i < GameWorld.flags.length; ++i) {
            Painter.drawRegion(172, x + offsetX + 88 - 19, y + offsetY + 30 + 16 * i, 0, (GameWorld.flags[i] == 0 ? 10 : i) * 14, 38, 14, 20, (byte) 0, layer);
        }

        drawCornerFrame(x + offsetX + 88 - 40, y + offsetY + 29 + 16 * formulaIndex, 80, 15, layer, true);
        drawArrows(0, 1, true);
    }

    private void drawRecipeInfo(int x, int y, int layer) {
        drawMessageBox(x, y, buildRecipeText(), null, layer);
    }

    private void refine(int x, int y, int layer) {
        if (tickDialog(x, y, "炼化中", layer)) {
            // A recipe is {result, material, count, material, count, ...}
            for (int i = 1; i < EffectData.recipes[formulaIndex].length; i += 2) {
                for (int slot = 0; slot < GameWorld.bag.length; ++slot) {
                    if (GameWorld.bag[slot][2] == EffectData.recipes[formulaIndex][i]) {
                        GameWorld.reduceBag(slot, EffectData.recipes[formulaIndex][i + 1], (byte) 21, false);
                    }
                }
            }

            GameWorld.addToBag(new byte[]{1, 1, EffectData.recipes[formulaIndex][0]}, GameWorld.bag);
            showMessage(new String[]{"炼化成功！", "得到" + GameWorld.items[EffectData.recipes[formulaIndex][0]].name + "X1"});
            setState((byte) 55);
        }
    }

    private String[] buildRecipeText() {
        byte resultId = EffectData.recipes[formulaIndex][0];
        String resultName = GameWorld.items[resultId].name;
        // A recipe of length 5 has (5 - 1) / 2 = 2 materials, giving 5 lines: title, effect,
        // header and one line per material.
        int materialCount = (EffectData.recipes[formulaIndex].length - 1) / 2;
        String[] lines = new String[3 + materialCount];
        lines[0] = "炼化" + resultName;
        lines[1] = GameWorld.describeEquipEffect(resultId);
        lines[2] = "需要：";
        int line = 3;

        // The index i moves by 2 per material while line moves by 1, so each material name is
        // paired with the count that follows it.
        for (int i = 1; i < materialCount * 2; ++line) {
            lines[line] = GameWorld.items[EffectData.recipes[formulaIndex][i]].name + "X" + EffectData.recipes[formulaIndex][i + 1];
            i += 2;
        }

        return lines;
    }

    private boolean hasRecipeMaterials() {
        for (int i = 1; i < EffectData.recipes[formulaIndex].length; i += 2) {
            if (!hasItem(EffectData.recipes[formulaIndex][i], EffectData.recipes[formulaIndex][i + 1])) {
                showMessage(new String[]{"缺少" + GameWorld.items[EffectData.recipes[formulaIndex][i]].name});
                return false;
            }
        }

        return true;
    }

    /**
     * A single slot must hold at least count items; counts split across slots are not added
     * together.
     */
    private boolean hasItem(int itemId, int count) {
        for (int slot = 0; slot < GameWorld.bag.length; ++slot) {
            if (GameWorld.bag[slot][2] == itemId && GameWorld.bag[slot][0] >= count) {
                return true;
            }
        }

        return false;
    }

    /**
     * recipeList collects bag rows with a nonzero count, state 1, category 2 and an effect type
     * other than 13. dataBytes records each row's bag slot at the same index. Both start from
     * null, so no match leaves both null, which drawSoulPage checks.
     */
    public void filterSouls() {
        recipeList = null;
        dataBytes = null;

        for (int slot = 0; slot < GameWorld.bag.length; ++slot) {
            if (GameWorld.bag[slot][0] != 0 && GameWorld.bag[slot][1] == 1 && GameWorld.items[GameWorld.bag[slot][2]].category == 2 && GameWorld.items[GameWorld.bag[slot][2]].effectType != 13) {
                byte[][] souls = recipeList;
                recipeList = GameWorld.appendRow(souls, GameWorld.bag[slot]);
                dataBytes = GameWorld.appendByte(dataBytes, (byte) slot);
            }
        }

    }

    /**
     * filteredItems packs the matching bag rows from index 0, and colorTable[i] holds the bag slot
     * of filteredItems[i], with -1 for unused entries. Both are filled in the same order so the
     * indices line up. A null bag leaves both null.
     */
    void rebuildFilter() {
        filteredItems = null;
        colorTable = null;
        if (GameWorld.bag == null) {
            return;
        }

        filteredItems = new byte[GameWorld.bagCapacity][3];
        colorTable = new byte[GameWorld.bagCapacity];

        for (int i = 0; i < colorTable.length; ++i) {
            colorTable[i] = -1;
        }

        for (int slot = 0; slot < GameWorld.bagCapacity; ++slot) {
            if (GameWorld.bag[slot][0] != 0 && GameWorld.bag[slot][1] == 1 && (GameWorld.items[GameWorld.bag[slot][2]].kind == 2 || GameWorld.items[GameWorld.bag[slot][2]].kind == 3)) {
                for (int i = 0; i < filteredItems.length; ++i) {
                    if (filteredItems[i][0] == 0) {
                        filteredItems[i][0] = GameWorld.bag[slot][0];
                        filteredItems[i][1] = GameWorld.bag[slot][1];
                        filteredItems[i][2] = GameWorld.bag[slot][2];
                        break;
                    }
                }

                for (int i = 0; i < colorTable.length; ++i) {
                    if (colorTable[i] == -1) {
                        colorTable[i] = (byte) slot;
                        break;
                    }
                }
            }
        }

    }

    void drawItemPage(int x, int y, byte[][] slots, int layer) {
        drawPanel();
        drawFramedPanel(x, y, 176, 204, 17470, 15062383, layer);
        drawFramedBox(x + 4, y + 24, 168, 92, 15062383, layer, false);
        drawFramedBox(x + 4, y + 118, 168, 72, 15062383, layer, false);
        drawCorners(x + 9, y + 123, layer);
        if (GameWorld.bagCapacity > 24) {
        }

        drawItemGrid(x + 24, y + 28, slots, layer);
        if (slots != null) {
            drawSkillPanel(x + 9, y + 123, slots[itemCursor], layer);
        }

        // The frame row uses the same two-page mapping as drawItemGrid. Cursor 30 gives column 30
        // % 6 = 0 and row (30 - 24) / 6 = 1.
        drawCornerFrame(
                x + 24 + itemCursor % gridCols * 22,
                y + 28 + ((itemCursor < gridCols * gridRows) ? itemCursor / gridCols :
                ((itemCursor - gridCols * gridRows) / gridCols)) * 22,
                18, 18, layer, true
        );
        drawLineDivider(x + 160, y + 30, itemCursor / gridCols, 8, layer);
        drawGoldBar(x + 56, y + 202, layer);
        drawArrows(0, 1, true);
    }

    void drawInventory(int x, int y, int tab, int layer) {
        int offsetX = 32;
        int offsetY = 58;
        drawItemPage(x + offsetX, y + offsetY, GameWorld.bag, layer);
        drawHeaderIcons(y + offsetY + 3, tab, layer);
    }

    void drawGoldBar(int x, int y, int layer) {
        Painter.drawImage(177, x, y, 36, (byte) 0, layer);
        Painter.drawNumber(GameWorld.gold, 285, x + 16, y - 1, 8, 10, 0, 3, layer);
    }

    private void drawSellPage(int x, int y, int layer) {
        byte count = GameWorld.bag[itemCursor][0];
        byte state = GameWorld.bag[itemCursor][1];
        byte itemId = GameWorld.bag[itemCursor][2];
        // levelScale is a percentage of list price with integer division. A price of 35 at
        // levelScale 50 gives 17.
        int unitPrice = GameWorld.items[itemId].price * levelScale / 100;
        StringBuffer buffer = new StringBuffer();
        String label = buffer.append(GameWorld.items[itemId].name).append("×").append(count).toString();
        int boxX = 48;
        int boxY = 128;
        drawFramedBox(x + boxX, y + boxY, 144, 64, 15062383, layer, false);
        Painter.drawText((byte) 4, "以" + unitPrice * count + "两出售", x + 120, y + boxY + 12, 33, 0, layer);
        Painter.drawText((byte) 4, label, x + 120, y + boxY + 32, 33, 7679249, layer);
        drawToggle(x, y + boxY + 43, 10, 0, layer);
        // The whole stack is sold at once. actionPending is cleared so the sale runs on only one
        // frame even though this method is called every frame.
        if (actionPending) {
            // Selling always earns at least one coin
            showMessage(new String[]{"获得" + Math.max(1, unitPrice * count) + "两"});
            GameWorld.gold += Math.max(1, unitPrice * count);
            GameWorld.reduceBag(itemCursor, count, (byte) 32, true);
            actionPending = false;
        }

    }

    public void drawShopPage(int x, int y, byte[][] slots, int layer) {
        int offsetX = 32;
        int offsetY = 58;
        drawItemPage(x + offsetX, y + offsetY, slots, layer);
        drawHeaderIcons(y + offsetY + 3, 7, layer);
    }

    /**
     * Rows past itemIds stay {0, 0, 0} and count as empty. itemIds must not be longer than
     * bagCapacity.
     */
    public void setShopItems(byte[] itemIds) {
        animationTable = new byte[GameWorld.bagCapacity][3];

        for (int i = 0; i < itemIds.length; ++i) {
            animationTable[i][0] = 1;
            animationTable[i][1] = 1;
            animationTable[i][2] = itemIds[i];
        }

    }

    public void drawBuyPanel(int x, int y, int layer) {
        byte count = animationTable[itemCursor][0];
        byte state = animationTable[itemCursor][1];
        byte itemId = animationTable[itemCursor][2];
        // An empty shop slot leaves this panel by switching to emptyCode.
        if (count == 0) {
            setState(emptyCode);
        } else {
            int unitPrice = GameWorld.items[itemId].price * levelScale / 100;
            String itemName = GameWorld.items[itemId].name;
            int boxX = 48;
            int boxY = 128;
            drawFramedBox(x + boxX, y + boxY, 144, 64, 15062383, layer, false);
            Painter.drawText((byte) 4, "以" + unitPrice * buyCount + "两购买", x + 120, y + boxY + 12, 33, 0, layer);
            Painter.drawNumber(buyCount, 285, x + 120 - 35, y + boxY + 37, 8, 10, 0, 1, layer);
            drawArrow(x + 120 - 20, y + boxY + 32 - 5, 0, layer);
            drawArrow(x + 120 - 20, y + boxY + 32 + 5, 2, layer);
            Painter.drawText((byte) 4, itemName, x + 120 + 5, y + boxY + 32 + fontHeight / 2, 36, 7679249, layer);
            drawToggle(x, y + boxY + 43, 10, 0, layer);
            if (actionPending) {
                if (count == 0) {
                    setState((byte) 34);
                    actionPending = false;
                    return;
                }

                // A free bag row is checked before money, so a full bag never costs gold. Gold is
                // taken before the item is added.
                if (game.hasFreeRow(GameWorld.bag)) {
                    if (GameWorld.gold >= unitPrice * buyCount) {
                        // The total is unitPrice * buyCount. A unit price of 20 with buyCount 3
                        // costs 60.
                        GameWorld.gold -= unitPrice * buyCount;
                        byte[] entry = {buyCount, 1, itemId};
                        GameWorld.addToBag(entry, GameWorld.bag);
                        showMessage(new String[]{"买入 " + itemName + "×" + buyCount});
                        if (GameWorld.hasPending) {
                            game.battleUi.switchState((byte) 12);
                        } else {
                            setState((byte) 34);
                        }
                    } else {
                        showMessage(new String[]{"钱不够了"});
                        selectItem(9);
                    }
                } else {
                    showMessage(new String[]{"包裹已经满了"});
                }

                actionPending = false;
            }
        }
    }

    private void drawItemGrid(int x, int y, byte[][] slots, int layer) {
        drawSlotGrid(x, y, layer);
        if (slots == null) {
            return;
        }

        // The grid shows one page of gridCols * gridRows slots; the page follows the cursor
        for (int i = 0; i < slots.length; ++i) {
            byte count = slots[i][0];
            byte state = slots[i][1];
            byte itemId = slots[i][2];
            byte icon = 0;
            if (count != 0) {
                icon = GameWorld.items[itemId].iconIndex;
                // Paging covers two pages of gridCols * gridRows slots. With 6 x 4 the first page
                // holds slots 0 to 23; once the cursor reaches 24, only slots from 24 on are
                // drawn, shifted back by 24, so slot 30 lands at column 0, row 1.
                if (itemCursor < gridCols * gridRows) {
                    if (i < gridCols * gridRows) {
                        Painter.drawRegion(169, x + 1 + i % gridCols * 22, y + 1 + i / gridCols * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                        if (count != 1) {
                            Painter.drawNumber(count, 287, x + 11 + i % gridCols * 22, y + 17 + i / gridCols * 22, 6, 7, 1, 1, layer);
                        }
                    }
                } else if (i >= gridCols * gridRows) {
                    Painter.drawRegion(169, x + 1 + (i - gridCols * gridRows) % gridCols * 22, y + 1 + (i - gridCols * gridRows) / gridCols * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                    if (count != 1) {
                        Painter.drawNumber(count, 287, x + 11 + (i - gridCols * gridRows) % gridCols * 22, y + 17 + (i - gridCols * gridRows) / gridCols * 22, 6, 7, 1, 1, layer);
                    }
                }
            }
        }

    }

    private void drawSlotGrid(int x, int y, int layer) {
        for (int col = 0; col < gridCols; ++col) {
            for (int row = 0; row < gridRows; ++row) {
                Painter.drawImage(278, x + col * 22, y + row * 22, 20, (byte) 0, layer);
            }
        }

    }

    private void drawCorners(int x, int y, int layer) {
        Painter.drawRoundRect((byte) 0, x, y, 158, 62, 4, 4, true, 20, 12825423, layer);
        Painter.drawRoundRect((byte) 0, x, y, 158, 62, 4, 4, false, 20, 8615979, layer);
    }

}
