import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screens here lay out against a 240x320 area offset by the camera or by x and y. The static
 * counter and frame drive timers, cursors and animation.
 */
public final class GameCanvas extends Canvas {

    // height of the default font
    public static int fontHeight = GameCanvas.DEFAULT_FONT.getHeight();
    protected static final byte MODE_ID_2 = 2;
    protected static final byte MODE_ID_17 = 17;
    protected static final byte MODE_ID_37 = 37;
    protected static final byte ACT_CLOSE = 57;
    /**
     * counter is shared by several screens as a timer or cursor, and no method here resets it.
     */
    static int counter = 0;
    public static int frame = 0;
    static GameWorld game;
    Controller cache = new Controller();
    public static String playerName;
    String[] mainMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    byte menuCursorPos;
    byte[] activeSlots = new byte[]{0, 1, 2, 3, 4, 5};
    byte[] slotOrderA = new byte[]{3, 4, 5};
    byte[] slotOrderB = new byte[]{6, 7, 8};
    byte[][] iconRects = new byte[][]{
        {0, 0, 26, 13},
        {26, 0, 26, 13},
        {52, 0, 26, 13},
        {0, 13, 26, 13},
        {26, 13, 26, 13},
        {52, 13, 26, 13},
        {0, 26, 26, 13},
        {26, 26, 26, 13},
        {52, 26, 26, 13}
    };
    String[] buttonLabels;
    byte equipCursor;
    byte equipCount;
    byte[] dataBytes;
    byte buyCount;
    byte dialogSelection;
    public static final int FRAME_CYCLE = 8;
    static byte bonus = 0;

    public void drawPanel() {
        Renderer.draw((byte) 1, WorldMap.cameraX, WorldMap.cameraY, 240, 320, true, 20, 0x000000, 0);
    }

    public static void drawSkipScreen(int x, int y) {
        // draws a black background
        Renderer.draw((byte) 1, x, y, 240, 320, true, 20, 0x000000, 0);
        // draws the black bars at the top and bottom of the screen
        Renderer.draw((byte) 1, x, y, 240, 30, true, 20, 0x000000, 10);
        Renderer.draw((byte) 1, x, y + 320 - 30, 240, 30, true, 20, 0x000000, 10);
        // calculates how far the text scrolls before the screen ends
        int divisor = ((splitText(playerName, 11).length * 19) + 320 + 20) / 2;
        // displays the closing text
        for (int i = 0; i < splitText(playerName, 11).length; i++) {
            Renderer.draw((byte) 4, splitText(playerName, 11)[i], WorldMap.cameraX + 120, WorldMap.cameraY + 320 + 20 + (19 * i) - (counter * 2), 33, 0xfff8a9, 2);
        }

        counter++;
        // ends automatic scrolling
        if (counter >= divisor) {
            setState((byte) 7);
        }
        // draws the skip label
        Renderer.draw((byte) 4, "跳过", x + 12, y + 320 - 10 + (fontHeight / 2), 36, 0xFFFFFF, 20);
    }

    private void drawSoundPrompt(Graphics graphics) {
        fillBackground(graphics, 0x000000);
        String[] text = new String[]{"要打开声音吗？"};
        Renderer.draw((byte) 4, text[0], WorldMap.cameraX + 120, WorldMap.cameraY + 160, 33, 0xffffff, 50);
        drawArrows(0, 2, false);
    }

    private void drawSpinner() {
        int dataIndex = frame % 8;
        // The first frame is held for five ticks, then frames 1 to 3 follow, one tick each. Each
        // frame is 19 px tall, so frame 13 maps to index 5 and reads source y 19.
        byte[] dataA = new byte[]{0, 0, 0, 0, 0, 1, 2, 3};
        int numA = dataA[dataIndex];
        numA *= 19;
        Renderer.draw(271, 184, 319, 0, numA, 55, 19, 36, (byte) 0, 10);
    }

    public void drawProgressBar(int x, int y, int barWidthOffset, int barHeight, int bar) {
        // The fill and its outline use the same rectangle, with the outline drawn second so it
        // stays on top.
        Renderer.draw((byte) 1, x, y + barHeight / 2, barWidthOffset, barHeight, true, 36, 0x4C1400, bar);
        Renderer.draw((byte) 1, x, y + barHeight / 2, barWidthOffset, barHeight, false, 36, 0x000000, bar);
    }

    private void drawMainHud(Graphics graphics) {
        GameCanvas.updateParticles(WorldMap.cameraX - 60, WorldMap.cameraY + 50);
        WorldMap.setCameraPos(0, 0);
        Renderer.draw(190, WorldMap.cameraX, WorldMap.cameraY, 20, (byte) 0, 0);
        int numA = 175;
        int cameraA = 90;
        int cameraB = 298;
        int dataIndex = counter;
        byte[] dataA = new byte[]{0, 1, 2, 3, 4, 5};
        // counter indexes a 6-entry table, so it must stay within 0..5 or this throws
        // ArrayIndexOutOfBoundsException. Each frame is 12 px tall, so index 3 reads from source y
        // 36.
        int numB = dataA[dataIndex];
        numB *= 12;
        Renderer.draw(numA, cameraA, cameraB, 0, numB, 64, 12, 36, (byte) 0, 10);
        drawArrow(92 - 9, 298 - 6, 3, 9);
        drawArrow(166 - 9, 298 - 6, 1, 9);
    }

    private void showExitScreen(int x, int y) {
        drawPanel();
        int cameraA = 140;
        int cameraB = 24;
        int posX = 50;
        int posY = 148;
        drawFramedBox(x + posX, y + posY, cameraA, cameraB, 0xe5d56f, 1, false);

        Renderer.draw((byte) 4, "正在退出游戏", x + posX + cameraA / 2, y + posY + cameraB / 2, 33, 0x000000, 2);
        counter++;
        // The app exits once counter passes 10. From 0 that happens on the 11th call.
        if (counter > 10) {
            GameMIDlet.exitApp();
        }
    }

    private void clearState() {
    }

    private void drawMenu(int x, int y, String[] values, int cursor, int layer) {
        // The item count is held in a byte, so more than 127 items would wrap.
        byte length = (byte) values.length;
        int rowHeight = 20;
        int menuWidth = 96;
        int menuItemHeight = 16;
        // The rows' total height is rounded down to a multiple of 16, then 16 is added. For 5
        // items, 100/16=6, so the height is 96+16=112 and the menu top is (320-112)/2=104.
        int menuHeight = (length * rowHeight / menuItemHeight) * menuItemHeight + menuItemHeight;
        int menuCursorOffsetX = 3;
        int menuCursorOffsetY = 10;
        short divisor = (short) ((320 - menuHeight) / 2);
        short numA = (short) ((240 - menuWidth) / 2);
        drawFramedBox(x + numA, y + divisor, menuWidth, menuHeight, 0xe5d56f, layer, false);
        Renderer.draw((byte) 1, x + numA + menuCursorOffsetX, y + divisor + ((menuHeight - (length * rowHeight)) / 2) + menuCursorOffsetY + (cursor * rowHeight) + menuCursorOffsetY,
                menuWidth - (menuCursorOffsetX * 2), rowHeight, true, 36, 0xc3b34f, layer);
        for (int i = 0; i < values.length; i++) {
            Renderer.draw((byte) 4, values[i], x + numA + 48, y + divisor + ((menuHeight - (length * rowHeight)) / 2) + menuCursorOffsetY + (i * rowHeight), 33,
                    (cursor == i) ? 0x000000 : 0x752d11, layer);
        }
    }

    /** Renders main menu. */
    private void drawMainMenu2(int offset, int width) {
        drawPanel();
        // counter is used here as the highlighted item index.
        drawMenu(offset, width, mainMenuItems, counter, 3);
        int rowHeight = 20;
        int menuItemHeight = 16;
        int menuHeight = ((byte) mainMenuItems.length * rowHeight / menuItemHeight) * menuItemHeight + menuItemHeight;
        short divisor = (short) ((320 - menuHeight) / 2);
        drawArrows(0, 1, false);
    }

    public void drawTitleBar(String label) {
        drawFramedBox(WorldMap.cameraX + 36, WorldMap.cameraY + 5, 168, 30, 0xe5d56f, 9999, false);
        Renderer.draw((byte) 4, label, WorldMap.cameraX + 120, WorldMap.cameraY + 17, 33, 0x000000, 9999);
    }

    void drawCharacterCard(Hero actor, int x, int y, int layer, int alpha) {
        Renderer.draw(13, 5 + x, 5 + y, actor.face * 39, 0, 39, 21, 20, (byte) 0, alpha);
        // The strip steps 0,1,2,1 every 4 frames, and each cell is 25 px wide. The animation only
        // runs for the slot that battleUi reports as active.
        byte[] arr = new byte[]{0, 1, 2, 1};
        Renderer.draw(14, x, y + 2, (game.battleUi.isActiveSlot(layer) ? arr[frame % arr.length] : 0) * 25,
                0, 25, 27, 20, (byte) 0, alpha);
        Renderer.draw(14, x + 24, y + 2, (game.battleUi.isActiveSlot(layer) ? arr[frame % arr.length] : 0) * 25,
                0, 25, 27, 20, (byte) 1, alpha);
        drawStatBlock(actor, x + 4, y + 30, alpha);
    }

    void drawStatBlock(Hero actor, int x, int y, int layer) {
        for (int i = 0; i < 3; i++) {
            Renderer.draw(15, x, y + 7 + i * 11, 0, i * 4, 41, 4, 20, (byte) 0, layer);
            Renderer.draw(20, x + 17, y + 0 + i * 11, 50, 0, 7, 7, 20, (byte) 0, layer);
        }
        Renderer.draw(actor.hp, 20, x + 11, y + 7, 5, 7, 0, 1, layer);
        Renderer.draw(actor.maxHp, 20, x + 25, y + 7, 5, 7, 0, 3, layer);
        Renderer.draw(actor.mp, 20, x + 11, y + 18, 5, 7, 0, 1, layer);
        Renderer.draw(actor.maxMp, 20, x + 25, y + 18, 5, 7, 0, 3, layer);
        Renderer.draw(actor.exp, 20, x + 11, y + 29, 5, 7, 0, 1, layer);
        Renderer.draw(actor.maxExp, 20, x + 25, y + 29, 5, 7, 0, 3, layer);
        // Bars are scaled to 39 px. For example, hp 30 of 120 gives 9 px. A zero maximum throws
        // ArithmeticException, and a value above the maximum draws wider than 39 px.
        Renderer.draw(15, x + 1, y + 8, 0, 12, actor.hp * 39 / actor.maxHp, 2, 20, (byte) 0, layer);
        Renderer.draw(15, x + 1, y + 19, 0, 14, actor.mp * 39 / actor.maxMp, 2, 20, (byte) 0, layer);
        Renderer.draw(15, x + 1, y + 30, 0, 16, actor.exp * 39 / actor.maxExp, 2, 20, (byte) 0, layer);
    }

    private void drawSpiritScreen(int x, int y, int layer) {
        drawPanel();
        int paddingX = 32;
        int paddingY = 58;
        drawFramedPanel(x + paddingX, y + paddingY, 176, 204, 0x443e, 0xe5d56f, layer);
        for (int i = 0; i < GameWorld.partyIndices.length; i++) {
            drawSlotCard(x + paddingX + 3, y + paddingY + 3 + i * 60, GameWorld.heroes[GameWorld.partyIndices[i]], layer);
        }
        // Each menu entry is 15 px, so six entries need 6*15+6=96 px and seven need 111.
        drawFramedBox(x + paddingX + 135, y + paddingY + 3, 38, (bonus > 3) ? 111 : 96, 0xe5d56f, layer, false);
        if (bonus > 3) {
            // Above bonus 3, entry 6 is inserted before entry 5.
            activeSlots = new byte[]{0, 1, 2, 3, 4, 6, 5};
        } else {
            activeSlots = new byte[]{0, 1, 2, 3, 4, 5};
        }
        // availability markers beside the first, third and fourth menu entries
        for (int i = 0; i < GameWorld.partyIndices.length; i++) {
            if (game.isReady(GameWorld.heroes[GameWorld.partyIndices[i]])) {
                // The sheet is a 3x3 grid of 26x13 cells. Each row is one 3-frame animation, and
                // slotOrderA and slotOrderB select the second and third rows.
                Renderer.draw(276, x + paddingX + 141, y + paddingY + 7, iconRects[frame % 3], 20, (byte) 0, 2);
            }
            if (game.canLearn(GameWorld.heroes[GameWorld.partyIndices[i]])) {
                Renderer.draw(276, x + paddingX + 141, y + paddingY + 7 + 30, iconRects[slotOrderA[frame % 3]], 20, (byte) 0, 2);
            }
            if (game.canUseSkill(GameWorld.heroes[GameWorld.partyIndices[i]])) {
                Renderer.draw(276, x + paddingX + 141, y + paddingY + 7 + 45, iconRects[slotOrderB[frame % 3]], 20, (byte) 0, 2);
            }
        }
        for (int i = 0; i < activeSlots.length; i++) {
            Renderer.draw(274, x + paddingX + 141, y + paddingY + 7 + 15 * i, 0, activeSlots[i] * 13, 26, 13, 20, (byte) 0, 1);
        }
        // The cursor frame follows the same 15 px entry pitch as the icons.
        drawCornerFrame(x + paddingX + 136, y + paddingY + 6 + 15 * menuCursorPos, 36, 15, 1, true);
        drawGoldBar(x + paddingX + 56, y + paddingY + 202, layer);
        drawArrows(0, 1, true);
    }

    void drawSlotCard(int x, int y, Hero actor, int layer) {
        drawFramedBox(x, y, 40 * 3 + 10, 58, 0xe5d56f, layer, false);
        drawPortrait(x + 3, y + 10 - 6, actor, layer);
        Renderer.draw(272, x + 3 + 59, y + 10 - 6, 0, 52, 39, 13, 20, (byte) 0, layer);
        Renderer.draw(actor.element, 285, x + 3 + 59 + 36, y - 3 + 18, 8, 10, 1, 1, layer);
        drawStatBlock(actor, x + 60 + 3 - 3, y + 18 + 3, layer);
        Renderer.draw(267, x + 115, y + 4, 0, 0, 9, 50, 20, (byte) 0, layer);
        // The spirit gauge is 46 px tall and fills from the bottom, so the source y and the height
        // both come from the same fill value. For example, spirit 30 of 60 gives a fill of 23,
        // drawn from source y 23 with height 23. Math.min caps any spirit above the maximum at a
        // full gauge, and a maxSpirit of 0 throws ArithmeticException.
        Renderer.draw(267, x + 117, y + 52, 9, 46 - Math.min(actor.spirit, actor.maxSpirit) * 46 / actor.maxSpirit, 5, Math.min(actor.spirit, actor.maxSpirit) * 46 / actor.maxSpirit, 36, (byte) 0, layer);
    }

    void drawFramedPanel(int x, int y, int width, int height, int color1, int color2, int layer) {
        Renderer.draw((byte) 1, x, y, width, height, true, 20, color1, layer);
        Renderer.draw((byte) 1, x, y, width, height, false, 20, color2, layer);
    }

    void drawHeaderIcons(int x, int selectedIndex, int layer) {
        int screenCenter = WorldMap.cameraX + 120;
        Renderer.draw(279, screenCenter - 84, x, 20, (byte) 0, layer);
        Renderer.draw(279, screenCenter - 0, x, 20, (byte) 1, layer);
        Renderer.draw(274, screenCenter - 20, x + 3, 0, selectedIndex * 13, 13, 13, 20, (byte) 0, layer);
        Renderer.draw(274, 7 + screenCenter - 0, x + 3, 13, selectedIndex * 13, 13, 13, 20, (byte) 0, layer);
    }

    private void drawMiniIcon(int x, int y, int stateId, int amount, int color, int layer) {
        Renderer.draw(283, x, y, stateId * 14, 0, 14, 13 - 1, 20, (byte) 0, layer);
        Renderer.draw(282, x + 17, y - 1, stateId * 13, 0, 13, 13, 20, (byte) 0, layer);
        Renderer.draw(color, 286, x + amount, y + 10, 5, 8, 1, 1, layer);
    }

    private void drawLevelBar(int x, int y, int id, int offset, int barWidth, int layer) {
        Renderer.draw(270, x + 0, y + 1, 0, 0, 84, 11, 20, (byte) 0, layer);
        // The fill is scaled to 80 px. For example, 45 of 90 gives 40 px. The fill is not clamped,
        // and a barWidth of 0 throws ArithmeticException.
        Renderer.draw(270, x + 0 + 2, y + 3, 0, 11 + id * 7, offset * 80 / barWidth, 7, 20, (byte) 0, layer);
        Renderer.draw(287, x + 42 - 3, y + 3, 60, 0, 6, 7, 20, (byte) 0, layer);
        Renderer.draw(offset, 287, x + 32, y + 10, 6, 7, 0, 1, layer);
        Renderer.draw(barWidth, 287, x + 46, y + 10, 6, 7, 0, 3, layer);
    }

    private void drawStatIcon(int x, int y, int id, int offset, int barWidth, int layer) {
        Renderer.draw(283, x, y, id * 14, 0, 14, 13 - 1, 20, (byte) 0, layer);
        Renderer.draw(282, x + 17, y - 1, id * 13, 0, 13, 13, 20, (byte) 0, layer);
        drawLevelBar(x + 42, y + 1, id, offset, barWidth, layer);
    }

    private void drawPortrait(int x, int y, Hero actor, int layer) {
        Renderer.draw(268, x, y, 20, (byte) 0, layer);
        Renderer.draw(13, x + 6, y + 6, actor.face * 39, 0, 39, 31, 20, (byte) 0, layer);
        Renderer.draw(272, 6 + x + 1, y + 31 - 1, 0, actor.face * 13, 37, 13, 20, (byte) 0, layer);
    }

    private void drawCharacterDetail(int x, int y, Hero actor) {
        int paddingX = 32;
        int paddingY = 58;
        int width = 176;
        int height = 204;
        drawPanel();
        drawFramedPanel(x + paddingX, y + paddingY, width, height, 0x443e, 0xe5d56f, 0);
        drawFramedBox(x + paddingX + 4, y + paddingY + 24, 168, 76, 0xe5d56f, 1, false);
        drawFramedBox(x + paddingX + 4, y + paddingY + 101, 168, 88, 0xe5d56f, 1, true);
        drawHeaderIcons(y + paddingY + 3, 0, 2);
        drawPortrait(x + paddingX + 15, y + paddingY + 38, actor, 1);
        Renderer.draw(272, x + paddingX + 97, y + paddingY + 27, 0, 52, 39, 13, 20, (byte) 0, 1);
        Renderer.draw(actor.element, 285, x + paddingX + 136, y + paddingY + 40, 8, 10, 1, 1, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 43, 4, 60, actor.attack, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 57, 5, 60, actor.defense, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 71, 6, 60, actor.speed, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 85, 7, 60, actor.luck, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 106, 0, actor.spirit, actor.maxSpirit, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 122, 1, actor.hp, actor.maxHp, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 138, 2, actor.mp, actor.maxMp, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 154, 3, actor.exp, actor.maxExp, 1);

        if (actor.spirit >= actor.maxSpirit) {
            // Once spirit reaches its maximum, this label blinks. It uses source y 0 on every
            // third frame and 13 otherwise.
            Renderer.draw(269, x + paddingX + 88 - 20, y + paddingY + 184, 0, (frame % 3) == 0 ? 0 : 13, 64, 13, 36, (byte) 0, 1);
        }
        // Switch arrows appear only when the party has more than one member.
        if (GameWorld.partyIndices.length > 1) {
            drawArrow(x + paddingX + 9, y + paddingY + 74, 3, 1);
            drawArrow(x + paddingX + 70, y + paddingY + 74, 1, 1);
        }
        drawArrows(-1, 1, true);
    }

    private void drawButtonIcon(int offset, int x, int y, int color) {
        // Frames 3 to 5 of every 6 read source x 0, and frames 0 to 2 read x 12.
        Renderer.draw(189, x - 6, y, (frame % 6) > 2 ? 0 : 0 + 12, offset * 13, 12, 13, 36, (byte) 0, color);
    }

    private void drawElementIcon(int x, int y, int layer) {
        Renderer.draw(280, x, y, (frame % 4) * 17, 0, 17, 15, 36, (byte) 0, layer);
    }

    private void showSpiritMenu(int x, int y) {
        // Above bonus 2 there are four choices, otherwise two. equipCursor must stay below the
        // current label count.
        if (bonus > 2) {
            buttonLabels = new String[]{"注灵", "附魂", "夺魂", "取消"};
        } else {
            buttonLabels = new String[]{"注灵", "取消"};
        }
        drawMenu(x, y, buttonLabels, equipCursor, 10);
    }

    /** Shows the requirements and result of a spirit upgrade (注灵). */
    private void showSpiritDetail(int x, int y, Hero actor, int color) {
        byte equipState = actor.spiritSlots[equipCount][0];
        byte slotLevel = actor.spiritSlots[equipCount][1];
        int cost = getLevelCost(slotLevel);
        String equipName = GameWorld.equips[equipState].name;
        String[] lines;
        lines = new String[]{
            "注灵【" + equipName + "】需",
            "修为" + cost,
            (slotLevel + 1) + "级灵石×1",
            "【" + equipName + "】提升为",
            "",
            "注灵后附魂消失"
        };
        int lineCount = lines.length;
        int dialogWidth = 168;
        int lineHeight = 20;
        // This layout mirrors drawMessageBox, whose width is 168, line height 20 and padding 3.
        // For six lines the height is 7*20+6=146, so dialogX=36 and dialogY=(320-146)/2=87.
        int dialogHeight = (lineCount + 1) * lineHeight + 3 * 2;
        int dialogX = (240 - dialogWidth) / 2;
        int dialogY = (320 - dialogHeight) / 2;
        drawMessageBox(x, y, lines, new int[]{16775337, 16775337, 16775337, 16775337, 16775337, 0xff0000}, color);
        // box behind the upgraded stat values
        Renderer.draw((byte) 0, x + dialogX + (4 + 1), y + dialogY + 3 + 80, dialogWidth - (4 + 1) * 2, lineHeight, 4, 4, true,
                20, 0xc3b34f, color);
        Renderer.draw((byte) 0, x + dialogX + (4 + 1), y + dialogY + 3 + 80, dialogWidth - (4 + 1) * 2, lineHeight, 4, 4, false,
                20, 0x83782b, color);
        // Stats are previewed at slotLevel + 1, the level after the upgrade. Any category other
        // than 0, 1 or 2 shows no values.
        switch (GameWorld.equips[equipState].category) {
            case 0:
                drawMiniIcon(x + dialogX + 10 + 3, y + dialogY + 7 + 80, 4, 50, GameWorld.calcPower(GameWorld.equips[equipState].baseAtk,
                        GameWorld.equips[equipState].growAtk, slotLevel + 1), color);
                drawMiniIcon(x + dialogX + 10 + 3 + 80, y + dialogY + 7 + 80, 6, 50, GameWorld.calcPower(GameWorld.equips[equipState].baseDef,
                        GameWorld.equips[equipState].growDef, slotLevel + 1), color);
                break;
            case 1:
                drawMiniIcon(x + dialogX + 10 + 3, y + dialogY + 7 + 80, 5, 50, GameWorld.calcPower(GameWorld.equips[equipState].baseHp,
                        GameWorld.equips[equipState].growHp, slotLevel + 1), color);
                drawMiniIcon(x + dialogX + 10 + 3 + 80, y + dialogY + 7 + 80, 7, 50, GameWorld.calcPower(GameWorld.equips[equipState].baseMp,
                        GameWorld.equips[equipState].growMp, slotLevel + 1), color);
                break;
            case 2:
                drawMiniIcon(x + dialogX + 10 + 3, y + dialogY + 7 + 80, 1, 50, GameWorld.calcPower(GameWorld.equips[equipState].baseSpd,
                        GameWorld.equips[equipState].growSpd, slotLevel + 1), color);
                drawMiniIcon(x + dialogX + 10 + 3 + 80, y + dialogY + 7 + 80, 2, 50, GameWorld.calcPower(GameWorld.equips[equipState].baseLuck,
                        GameWorld.equips[equipState].growLuck, slotLevel + 1), color);
                break;
            default:
                break;
        }
    }

    /** Executes spirit upgrade animation and processes costs. */
    private void applySpiritUpgrade(Hero actor, int x, int y, int layer) {
        // The level and cost are read before the level is incremented below. This keeps the stone
        // lookup and the cultivation deduction at the pre-upgrade level.
        byte slotLevel = actor.spiritSlots[equipCount][1];
        int cost = getLevelCost(slotLevel);
        if (tickDialog(x, y, "注灵中", layer)) {
            // The stone slot is passed on without a -1 check, so a matching stone must already
            // exist in the bag.
            GameWorld.setPending(findSpiritStoneSlot(slotLevel), 1, (byte) 21, false);
            actor.spirit -= cost;
            // The level is raised only after the stone and cost for the old level are settled. The
            // third field of the slot is then cleared and stats are recomputed from the new
            // values.
            actor.spiritSlots[equipCount][1]++;
            actor.spiritSlots[equipCount][2] = 0;
            actor.refreshStats();
            showMessage(new String[]{"注灵成功！", "装备属性得到加强！"});
            setState((byte) 21);
        }
    }

    /** Draws a progress dialog. Returns true when finished. */
    private boolean tickDialog(int x, int y, String label, int layer) {
        int dialogWidth = 140;
        int dialogHeight = 46;
        int padding = 3;
        int dialogX = (240 - dialogWidth) / 2;
        int dialogY = (320 - dialogHeight) / 2;
        // Progress advances 2 per call and finishes at 80, which is 40 calls when counter starts
        // at 0. The static counter is shared with other screens, so the bar continues from
        // whatever value it already holds.
        counter += 2;
        if (counter >= 80) {
            // On the finishing call nothing is drawn.
            return true;
        }
        drawFramedPanel(x + dialogX, y + dialogY, dialogWidth, dialogHeight, 0x443e, 0xe5d56f, layer);

        Renderer.draw((byte) 4, label, x + 120, y + dialogY + padding + 10, 33, 0x000000, 0x33FF33, layer);
        // Background bar
        Renderer.draw(270, x + dialogX + dialogWidth / 2 - 42, y + dialogY + padding + 10 + 20 + 5, 0, 0, 84, 11, 36, (byte) 0, layer);
        // Progress fill
        Renderer.draw(270, x + dialogX + dialogWidth / 2 - 40, y + dialogY + padding + 10 + 20 + 3, 0, 11,
                Math.min(80, counter * 80 / 80), 7, 36, (byte) 0, layer);
        return false;
    }

    /** Draws a message box with one line per entry, in the given colours or the default one. */
    private void drawMessageBox(int x, int y, String[] messages, int[] colors5, int layer) {
        int lineHeight = 20;
        int padding = 3;
        int dialogWidth = 168;
        int lineCount = messages.length;
        int dialogHeight = (lineCount + 1) * lineHeight + padding * 2;
        int dialogX = (240 - dialogWidth) / 2;
        int dialogY = (320 - dialogHeight) / 2;
        drawFramedPanel(x + dialogX, y + dialogY, dialogWidth, dialogHeight, 0x443e, 0xe5d56f, layer);
        for (int i = 0; i < lineCount; i++) {
            Renderer.draw((byte) 4, messages[i], x + 120, y + dialogY + padding + 10 + i * lineHeight, 33,
                    colors5 == null ? 0xfff8a9 : colors5[i], layer);
        }
        drawButtonPair(x + dialogX, y + dialogY, dialogWidth, dialogHeight, 0, 2, layer);
    }

    /** Returns true if the hero has enough cultivation and the needed spirit stone. */
    private boolean canAffordSpirit(Hero actor) {
        byte equipState = actor.spiritSlots[equipCount][0];
        byte slotLevel = actor.spiritSlots[equipCount][1];
        int cost = getLevelCost(slotLevel);
        // Cultivation is checked before the stone, and only the first failing check is reported.
        if (actor.spirit < cost) {
            showMessage(new String[]{"角色修为不够！"});
            return false;
        }
        if (findSpiritStoneSlot(slotLevel) == -1) {
            showMessage(new String[]{"缺少" + (slotLevel + 1) + "级灵石！"});
            return false;
        }
        return true;
    }

    public int findSpiritStoneSlot(int slotLevel) {
        for (int i = 0; i < GameWorld.bag.length; i++) {
            // A non-zero field 0 marks an occupied bag slot, and field 2 is the item id.
            byte itemState = GameWorld.bag[i][2 - 2];
            byte itemId = GameWorld.bag[i][3 - 1];
            if (itemState != 0) {
                // A slot at level n needs a kind-3 item whose spiritId is n. The message calls
                // this a level n+1 stone. The first match wins, and -1 means none was found.
                if (GameWorld.items[itemId].kind == 3 && GameWorld.items[itemId].spiritId == slotLevel) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int findSpiritSlot() {
        for (int i = 0; i < GameWorld.bag.length; i++) {
            byte equipCat = GameWorld.bag[i][2 - 2];
            byte itemId = GameWorld.bag[i][3 - 1];
            if (equipCat != 0) {
                // The first occupied slot holding a kind-2 item with icon 13 is returned, or -1 if
                // there is none.
                if (GameWorld.items[itemId].kind == 2 && GameWorld.items[itemId].icon == 13) {
                    return i;
                }
            }
        }
        return -1;
    }
}
