import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public static final int RAW_KEY_DOWN = -2;
    public static final int RAW_KEY_RIGHT = -4;
    protected static final byte CODE_SIX = 6;
    protected static final byte CODE_SEVEN = 7;
    protected static final byte CODE_TWENTY_ONE = 21;
    protected static final byte CODE_TWENTY_FOUR = 24;
    protected static final byte CODE_TWENTY_EIGHT = 28;
    protected static final byte CODE_NUM4 = 52;
    protected static final byte CODE_NUM9 = 57;
    static int counter = 0;
    public static int frame = 0;

    static GameWorld game;

    byte gold, buyCount = 0;
    byte itemCursor2;
    byte lastDirection = 0;

    static String[] helpLines;
    static int flagSet, pageCount;
    int linesPerPage = 9, scrollOffset = 0;
    static byte pageIndex;

    static int menuIndex = 0;
    static byte[] saveBuffer = new byte[20];

    public static final int MENU_OPTION_5 = 5;

    static byte difficulty = 2;
    int[] optionIds;
    boolean endReached;

    static byte cooldown;

    String[] bookTitles = { "神女天魔剑", "魔仙剑缘-桃花劫", "风流武状元苏乞儿", "口袋西游-伏魔录" };
    byte mapIndex;
    short[] chapterIcons = { 179, 180, 181, 182 };

    /**
     * Draws the shop list. Each of the first two rows offers only the next unbought tier: slot 2,
     * then 4, then 6 for the first row, and 3, 5, 7 for the second.
     */
    public void drawMainMenu(int i, int j) {
        Painter.drawBox((byte) 1, WorldMap.cameraX, WorldMap.cameraY, 240, 320, true, 20, 0, 0);
        optionIds = new int[] {
                saveBuffer[2] == 0 ? 2 : saveBuffer[4] == 0 ? 4 : 6,
                saveBuffer[3] == 0 ? 3 : saveBuffer[5] == 0 ? 5 : 7,
                8
        };
        drawPanel();
        endReached = false;
        String[] labels = {
                saveBuffer[2] == 0 ? "双倍修为" : (saveBuffer[4] == 0 ? "三倍修为" : "四倍修为"),
                saveBuffer[3] == 0 ? "双倍金钱" : (saveBuffer[5] == 0 ? "三倍金钱" : "四倍金钱"),
                "驭剑飞行"
        };
        // Only the first `difficulty` rows are drawn; at the default of 2 the third row stays
        // hidden.
        for (int j1 = 0; j1 < difficulty; j1++) {
            // The "已开通" suffix is added once the top tier of that row (slot 6, 7 or 8) is bought.
            String label = labels[j1] +
                    ((j1 == 0 && saveBuffer[6] == 1) || (j1 == 1 && saveBuffer[7] == 1)
                            || (j1 == 2 && saveBuffer[8] == 1) ? "已开通" : "");
            drawLabeledPanel(i + 120 - 80, j + 50 + j1 * 22, 160, 20, 11, counter == j1, label);
        }

        drawCornerFrame(i + 120 - 80, j + 50 + counter * 22, 160, 20, 1, true);
        Painter.drawText((byte) 4, "商   城", 120 + i, j + 10, 33, 0xfddf80, 1);
        drawSoftKeys("查看", "取消");
    }

    /**
     * Only unbought slots open the detail page; menuIndex then indexes both the purchase texts and
     * the apply and rollback switches, so it must stay within 0..11.
     */
    public static void selectItem(int i) {
        if (saveBuffer[i] == 0) {
            menuIndex = i;
            int start = 0;
            setState((byte) 99);
        }
    }

    /**
     * Slots 0 to 8 set their flag in saveBuffer and can be bought once. Slots 9 to 11 set no flag
     * and can be bought again.
     */
    public void applyPurchase() {
        switch (menuIndex) {
            case 0:
                saveBuffer[menuIndex] = 1;
                setState((byte) 7);
                break;
            case 1:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "等级上限开放" });
                cooldown = 17;
                setState((byte) 7);
                break;
            case 2:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "两倍修为状态开启" });
                BattleScreen.attackMultiplier = 2;
                setState((byte) 98);
                break;
            case 3:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "两倍金钱状态开启" });
                BattleScreen.goldMultiplier = 2;
                setState((byte) 98);
                break;
            case 4:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "三倍修为状态开启" });
                BattleScreen.attackMultiplier = 3;
                setState((byte) 98);
                break;
            case 5:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "三倍金钱状态开启" });
                BattleScreen.goldMultiplier = 3;
                setState((byte) 98);
                break;
            case 6:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "四倍修为状态开启" });
                BattleScreen.attackMultiplier = 4;
                setState((byte) 98);
                break;
            case 7:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "四倍金钱状态开启" });
                BattleScreen.goldMultiplier = 4;
                setState((byte) 98);
                break;
            case 8:
                saveBuffer[menuIndex] = 1;
                showMessage(new String[] { "您获得一个新功能", "[驭剑飞行]", "7号键开启/取消" });
                setState((byte) 98);
                break;
            case 9:
                game.gold += 30000;
                showMessage(new String[] { "获得30000两", "请尽快保存游戏" });
                if (GameWorld.hasPending) {
                    setState((byte) 18);
                    game.battleUi.setMode((byte) 12);
                } else {
                    setState((byte) 34);
                }
                break;
            case 10:
                for (int i = 0; i < game.battleUi.playerUnits.length; i++) {
                    game.battleUi.playerUnits[i].tier = game.battleUi.playerUnits[i].maxTier;
                    game.battleUi.playerUnits[i].curLevel = game.battleUi.playerUnits[i].maxLevel;
                    game.battleUi.playerUnits[i].curStat = game.battleUi.playerUnits[i].maxStat;
                    game.battleUi.playerUnits[i].resetStatus((byte) 0);
                    game.battleUi.playerUnits[i].statusGrid = new short[8][2];
                }
                for (int i = 0; i < game.battleUi.enemyUnits.length; i++) {
                    if (game.battleUi.enemyUnits[i].tier > 1) {
                        game.battleUi.enemyUnits[i].tier = 1;
                    }
                }
                // This case returns early, so writeSmsDb is called here; every path through the
                // switch writes once.
                game.gold += 10000;
                setState((byte) 18);
                writeSmsDb();
                return;
            case 11:
                game.gold += 8000;
                showMessage(new String[] { "获得8000两" });
                setState((byte) 18);
                game.battleUi.setSkill(91);
                game.battleUi.selectTargets(game.battleUi.category);
                game.battleUi.prepareTargets(game.battleUi.playerUnits[game.battleUi.selectedIndex]);
                game.battleUi.setMode((byte) 5);
                game.battleUi.index = 0;
                break;
        }
        writeSmsDb();
    }

    /**
     * Returns to the screen the purchase came from. Nothing in saveBuffer or the game state is
     * changed.
     */
    public void rollbackPurchase() {
        switch (menuIndex) {
            case 0:
                setState((byte) 7);
                return;
            case 1:
                setState((byte) 7);
                return;
            case 10:
                setState((byte) 13);
                return;
            case 9:
                if (GameWorld.hasPending) {
                    setState((byte) 18);
                    game.battleUi.setMode((byte) 12);
                } else {
                    setState((byte) 34);
                }
                return;
            case 11:
                setState((byte) 18);
                return;
            default:
                setState((byte) 98);
                return;
        }
    }

    public void drawDetailPage(int i, int j) {
        drawPanel();
        // Pay content list
        String[] payContents = new String[] {
                "事态紧急，爷爷竟被无耻之极的大师兄所抓，岂能不尽快营救？天赐今后的命运又将怎样？ 仅需2元开通全部游戏剧情，尽情享受曲折离奇梦幻般传奇故事。重新开始游戏，此功能无需再付费，信息费2元/条（合计2元），不含通信费，是否发送？",
                "您的修为总量已经到达20万上限！一次花费2元永久冲破全员修为上限,更多精彩剧情等你加入！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "只需2元开启两倍修为，体验两倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "钱不太够用？只需2元开启两倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "只需2元开启三倍修为，体验三倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "钱不太够用？只需2元开启三倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "只需2元开启四倍修为，体验四倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "钱不太够用？只需2元开启四倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "驭剑超速飞行，避开恼人敌人，跑剧情的利器只需要2元。发送一条短信，信息费2元/条（不含通信费）。是否发送?",
                "一文钱难倒英雄汉？花费2元快速为自己充入3万两白花花的银子，让你想买什么就买什么。发送一条短信，信息费2元/条（不含通信费）。是否发送？",
                "胜败乃兵家常事，大侠无需重新来过，花2元钱，以精气神全满之势重返战斗。当前的敌人会变的非常弱，再赠送您8000两汤药费。发送一条短信，信息费2元/条（不含通信费）。是否发送？",
                "施展【驭兽术】秒杀当前所有敌人！只需2元便可驾驭神兽，另送8000两银子，推荐在BOSS战中使用。发送一条短信，信息费2元/条（不含通信费）。是否发送？",
        };

        linesPerPage = 9;
        // Wraps the text at 11 per line and pages it 9 lines at a time. For example, 20 lines give
        // (20 - 1) / 9 + 1 = 3 pages. An empty array still gives 1 page, so the modulo below never
        // divides by zero.
        String[] lines = splitText(payContents[menuIndex], 11);
        pageCount = (lines.length - 1) / linesPerPage + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            // Wraps a one-step overrun at either end. With 3 pages, -1 becomes 2 and 3 becomes 0.
            pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
        }
        int start = pageIndex * linesPerPage;
        for (int j1 = 0; j1 < linesPerPage && start + j1 < lines.length; j1++) {
            Painter.drawText((byte) 4, lines[start + j1], i + 120, j + 30 + j1 * 19, 17, 0xfff8a9, 10);
        }
        if (pageIndex != 0) {
            Painter.drawText((byte) 4, "<<", i + 120 - 1, j + 320 - 2, 40, frame % 3 == 0 ? 0xffffff : 0xff0000, 10);
        }
        if (pageIndex != pageCount - 1) {
            Painter.drawText((byte) 4, ">>", i + 120 + 1, j + 320 - 2, 36, frame % 3 == 0 ? 0xffffff : 0xff0000,
                    10);
        }

        // While sending, counter is reused as a frame count, though it is the menu cursor
        // elsewhere. At 5 the send starts. At 6 it waits for SmsSender.done. Until 20 "请稍候" is
        // shown, then the result is shown until 40.
        if (endReached) {
            Painter.drawBox((byte) 1, i + 120 - 60, j + 160 - 10, 124, 28, true, 20, 0, 1150);
            Painter.drawBox((byte) 1, i + 120 - 60 + 1, j + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
            Painter.drawBox((byte) 1, i + 120 - 60 + 2, j + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
            if (counter == 5) {
                new SmsSender().send(menuIndex);
                counter++;
            } else {
                if (counter == 6) {
                    if (SmsSender.done) counter++;
                } else {
                    counter++;
                }
            }
            if (counter < 20) {
                Painter.drawText((byte) 4, "请稍候", i + 120, j + 160 - 10 + 2, 17, 16777215, 1200);
            } else {
                Painter.drawText((byte) 4, SmsSender.success ? "发送成功" : "发送失败", i + 120,
                        j + 160 - 10 + 2, 17, 16777215, 1200);
            }
            // The outcome is applied only after the result has been on screen, and endReached is
            // cleared first so this runs once.
            if (counter >= 40) {
                endReached = false;
                if (SmsSender.success) applyPurchase();
                else rollbackPurchase();
            }
        } else {
            // The buy key appears only on the last page, so the whole text has to be paged through
            // before buying.
            if (pageIndex == pageCount - 1) {
                Painter.drawText((byte) 4, "购买", WorldMap.cameraX + 2, WorldMap.cameraY + 320 - 2, 36, 0xfff8a9,
                        500);
            }
            Painter.drawText((byte) 4, "放弃", WorldMap.cameraX + 240 - 2, WorldMap.cameraY + 320 - 2, 40, 0xfff8a9,
                    500);
        }
    }

    /**
     * A null label leaves that soft key blank.
     */
    public void drawSoftKeys(String left, String right) {
        if (left != null) {
            Painter.drawText((byte) 4, left, WorldMap.cameraX + 2, WorldMap.cameraY + 320 - 2, 36, 0xfff8a9, 500);
        }
        if (right != null) {
            Painter.drawText((byte) 4, right, WorldMap.cameraX + 240 - 2, WorldMap.cameraY + 320 - 2, 40, 0xfff8a9,
                    500);
        }
    }

    public void paintPage(Graphics g, int x, int y) {
        fillBackground(g, 0);
        Painter.drawImage(chapterIcons[counter], x + 32, y + 30, 20, (byte) 0, 1);
        Painter.drawText((byte) 4, bookTitles[counter], x + 120, y + 90, 0x10 | 1, 0xffffff, 1);
        String[] lines = splitText(introTexts[counter], 10);
        for (int j = 0; j < lines.length; j++) {
            Painter.drawText((byte) 4, lines[j], x + 120, y + 110 + j * 20, 0x10 | 1, 0xffffff,
                    1);
        }
        Painter.drawText((byte) 4, "免费下载(不含通信费)", x + 120, y + 150, 0x10 | 1, 0xffffff,
                1);
        int gap = 10;
        // Centres the icon row. With 4 titles: 29*4 + 10*4 - 1 = 155, and (240 - 155) / 2 = 42.
        int startX = (240 - (29 * bookTitles.length + gap * bookTitles.length - 1)) / 2;
        for (int k = 0; k < bookTitles.length; k++) {
            // The selected icon is cut from source row 0 and the others from row 29.
            Painter.drawImage(186, x + startX + k * (gap + 29), y + 210, k * 29, counter == k ? 0 : 29, 29, 29, 20,
                    (byte) 0, 1);
        }
        Painter.drawImage(185, x + 67, y + 255, 20, (byte) 0, 1);
        // The bar grows 2 pixels per frame, up to 100 pixels at mapIndex 50.
        Painter.drawBox((byte) 1, x + 70, y + 258, mapIndex * 2, 3, true, 20, 0xff0000, 1);
        Painter.drawImage(183, x + 3 + (frame % 4 < 2 ? 0 : -1), y + 220, 20, (byte) 0, 1);
        Painter.drawImage(183, x + 240 - 18 + (frame % 4 < 2 ? 0 : 1), y + 220, 20, (byte) 1, 1);
        // After 51 frames the page moves to the next title and wraps after the last; mapIndex
        // never passes 51, so the byte cannot overflow.
        if (++mapIndex > 50) {
            mapIndex = 0;
            counter = counter == bookTitles.length - 1 ? 0 : counter + 1;
        }
        drawSoftKeys("免费下载", "返回菜单");
    }
}
