import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    protected static final Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static final int STATE_SOUND_PROMPT = -4;
    protected static final byte STATE_GAME = 7;
    protected static final byte STATE_ENDING = 17;
    protected static final byte STATE_SOUL_PAGE = 21;
    protected static final byte STATE_BATTLE_EVENT = 37;
    protected static final byte STATE_HERO_INFO = 45;
    protected static final byte STATE_TRAIN_SKILL = 52;
    protected static final byte STATE_REFINE = 57;
    static byte currentState = -2;
    static int counter = 0;
    public static int frame = 0;
    static Game game;
    CanvasData canvasData = new CanvasData();
    byte[][] buttonFrames = {{0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13}, {0, 13, 26, 13}, {26, 13, 26, 13},
            {52, 13, 26, 13}, {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}};
    byte[] tableData;
    byte[][] shopItems;
    static byte[][] sparkFrames = {{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5},
            {30, 0, 6, 5}, {36, 0, 6, 5}, {42, 0, 6, 5}};
    static short[][] sparks = new short[15][7];
    static int sparkTimer = 0;
    static byte bgmTrack = 0;
    String statusText;
    static int listIndex;
    static String caption;
    static String[] helpLines;
    static int optionCount;
    static int pageCount;
    int linesPerPage = 9;
    static boolean isLocked;
    public static boolean paused;
    boolean isMenuOpen = false;
    static byte pageIndex;
    static byte slotCount = 2;
    /**
     * Every per-slot array is sized by slotCount. saveTimes holds month, day, hour and minute for
     * each slot.
     */
    static byte[][] saveTimes = new byte[slotCount][4];
    static byte[][] saveItems = new byte[slotCount][];
    static byte[][] musicData = new byte[slotCount][];
    byte dialogSelection;
    public static final int PROGRESS_MAX = 8;
    static byte cooldown;
    static byte bonus = 0;

    // 功能：绘制角色技能面板（图标、名称、选中框与分页描述）
    void drawItemPanel(Hero hero, int x, int y, int layer, boolean isDetail) {
        drawPortrait(x + 6, y + 44, hero, layer);
        // Reset before the null check so a hero with no skills reports zero entries instead of the
        // previous hero's count.
        caseCount = 0;
        if (hero.skillIds == null) {
            canLearnLong = false;
            return;
        }
        // Reads the skill under itemCursor2 before anything is drawn, so the cursor must already
        // be below skillIds.length.
        canLearnLong = ! isFree(game.skills[hero.skillIds[itemCursor2]]);
        caseCount = (byte) hero.skillIds.length;
        // Skills are shown four per page, and this is the first index of the page holding the
        // cursor. A cursor of 5 shows rows 4 to 7.
        int startIndex = (itemCursor2 / 4) * 4;
        for (int i = startIndex; i < Math.min(hero.skillIds.length, startIndex + 4); i++) {
            int baseY = y + 29 + (i - startIndex) * 22;
            
            // 绘制技能图标
            Painter.draw(275, x + 61, baseY, game.skills[hero.skillIds[i]].iconIndex * 16, 0, 16, 16, 20, (byte) 0, layer);
            
            // 绘制技能名称
            Painter.draw((byte) 4, game.skills[hero.skillIds[i]].name, x + 82, y + 37 + fontHeight / 2 + (i - startIndex) * 22, 36,
                   itemCursor2 == i ? 15062383 : 7679249, layer);
            
            // 绘制等级或元素图标
            if (bonus > 0 && 
                game.skills[hero.skillIds[i]].requiredLevel != 0 && 
                hero.level >= game.skills[hero.skillIds[i]].requiredLevel &&
                ! game.hasPending) {
                // Drawn only while bonus is positive, for skills with a nonzero required level
                // that the hero has reached, and when no pending action is set.
                drawElementIcon(x + 142, y + 45 + (i - startIndex) * 22, layer);
            }
        }
        
        // 绘制滚动条
        if (hero.skillIds.length > 1) {
            drawLineDivider(x + 163, y + 30, itemCursor2, hero.skillIds.length, layer);
        }
        
        // 绘制选中框
        drawCornerFrame(x + 58, y + 26 + (22 * (itemCursor2 % 4)), 100, 22, layer, true);
        
        // 绘制描述文本
        String[] sSplitText = splitText(game.skills[hero.skillIds[itemCursor2]].description, 8);
        // linesPerPage is a shared instance field, and every screen that pages text sets its own
        // value. Here the description is shown three lines of 8 characters per page.
        linesPerPage = 3;
        // Integer division truncates toward zero, so an empty description gives (0 - 1) / 3 + 1 =
        // 1 page, never 0, and the modulo below never divides by zero. A seven-line description
        // gives 3 pages.
        pageCount = (sSplitText.length - 1) / linesPerPage + 1;
        
        if (pageIndex >= pageCount || pageIndex < 0) {
            // Wraps a page index that is one step out of range. With 3 pages, -1 becomes 2 and 3
            // becomes 0.
            pageIndex = (byte)((pageIndex + pageCount) % pageCount);
        }
        
        int descY = pageIndex * linesPerPage;
        for (int i = 0; i < linesPerPage && descY + i < sSplitText.length; i++) {
            Painter.draw((byte) 4, sSplitText[descY + i], x + 12, y + 135 + fontHeight / 2 + i * 19, 36, 0, layer);
        }
        
        // 绘制翻页提示
        if (pageCount > 1) {
            drawButtonIcon(1, x + 161, y + 186, layer);
        }
    }

    // 功能：绘制技能面板的背景框与列表底板
    void drawDetailPanel(Hero hero, int x, int y, int layer) {
        drawFramedPanel(x, y, 176, 204, 17470, 15062383, layer);
        drawHeaderIcons(y + 3, 3, layer);
        drawFramedBox(x + 4, y + 24, 168, 94, 15062383, layer, false);
        drawFramedBox(x + 4, y + 120, 168, 69, 15062383, layer, false);
        drawCorners(x + 9, y + 124, layer);
        
        // 绘制物品区域背景
        for (int i = 0; i < 4; i++) {
            Painter.draw(277, x + 60, y + 28 + i * 22, 20, (byte) 0, layer);
            // The highlighted row follows the cursor only when the hero has skills.
            Painter.draw((byte) 0, x + 80, y + 27 + i * 22, 76, 20, 4, 4, true, 20,
                   hero.skillIds != null && 
                   itemCursor2 % 4 == i ? 17470 : 12825423, layer);
        }
        
        drawArrows(0, 1, true);
    }

    void applyLevelUp(Hero hero, Skill skill) {
        // The gain is added to power, and actionPending is cleared so the pending action is not
        // applied twice.
        hero.power += game.calcDamage(skill.effectValues[0], hero.grade, 0);
        actionPending = false;
    }

    // 功能：将字符串按固定字符数切分为多行
    public static String[] splitText(String text, int width) {
        // This is ceil(length / width). For example, 17 characters at width 8 give 3 lines of 8, 8
        // and 1 characters, and an empty string gives an empty array. The count is held in a byte,
        // so callers keep text within 127 lines.
        byte lineCount = (byte)(text.length() / width + (text.length() % width == 0 ? 0 : 1));
        String[] DataArray = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            DataArray[i] = text.substring(i * width, Math.min(i * width + width, text.length()));
        }
        return DataArray;
    }

    public void fillBackground(Graphics g, int color) {
        g.setColor(color);
        // The screen is treated as a fixed 240x320 area throughout this class.
        g.fillRect(0, 0, 240, 320);
    }

    // 功能：渲染存档选择界面
    public void drawSaveSlots(int x, int y, int layer) {
        int posX = 32, posY = 58;
        drawPanel();
        
        // 绘制存档选择框
        drawFramedPanel(x + posX, y + posY, 176, 204, 17470, 15062383, layer);
        
        // 绘制存档内容
        for (int i = 0; i < slotCount; i++) {
            drawFramedBox(x + posX + 4, y + posY + 5 + i * 98, 168, 96, 15062383, layer, false);
            
            // A slot counts as filled when its day byte, the second of month/day/hour/minute, is
            // nonzero.
            if (saveTimes[i][1] != 0) {
                // 绘制英雄和等级
                for (int j = 0; j < saveItems[i].length; j++) {
                    drawPortrait(x + posX + 8 + j * 54, y + posY + 10 + i * 98, 
                                game.heroes[saveItems[i][j]], layer);
                    Painter.draw(272, x + posX + 10 + j * 54, y + posY + 62 + i * 98, 
                               0, 52, 39, 13, 20, (byte) 0, layer);
                    Painter.draw(musicData[i][j], 285, x + posX + 47 + j * 54, y + posY + 74 + i * 98, 8, 10, 1, 1, layer);
                }
                
                // 绘制存档信息
                Painter.draw((byte) 4, saveTimes[i][0] + "月" + saveTimes[i][1] + "日" + saveTimes[i][2] + "时" + saveTimes[i][3] + "分", x + posX + 12, y + posY + 98 + i * 98, 36,
                        6216 + 8438, 16760832, layer);
            } else {
                Painter.draw((byte) 4, "存档" + i + "： 空", x + posX + 12, y + posY + 32 + i * 98, 36,
                        6216 + 8438, 16760832, layer);
            }
        }
        
        // 绘制选中框
        drawCornerFrame(x + posX + 4, y + posY + 5 + 98 * lastDirection, 168, 96, layer, true);
        
        // 保存中弹窗
        if (busy) {
            // Drawn one layer higher so the popup covers the slot it is saving.
            drawSavingPrompt(x, y, layer + 1);
        }
        
        drawArrows(0, 1, false);
    }

    // 功能：渲染保存中弹窗，保存完成后提示成功
    void drawSavingPrompt(int x, int y, int layer) {
        int posX = 70, posY = 140;
        
        // 绘制弹窗背景
        drawFramedBox(x + posX, y + posY, 100, 40, 15062383, layer, false);
        
        // 绘制标题
        Painter.draw((byte) 4, "保存中", x + posX + 50, y + posY + 14, 36 - 3, 0, layer);
        
        // 绘制进度条
        Painter.draw((byte) 1, x + posX + 10, y + posY + 40 - 6, 80 * dialogSelection / 8, 3, true, 20, 0x00ff0000, layer);
        Painter.draw((byte) 1, x + posX + 10, y + posY + 40 - 6, 80, 3, false, 20, 0, layer);
        
        // 保存完成
        if (saveSlot((int) lastDirection)) {
            dialogSelection = 0;
            busy = false;
            showMessage(new String[] { "保存成功！" });
        }
    }

    // 渲染致谢页面，持续一段时间后切换状态
    private void drawCredits() {
        Controller.setCameraPos(0, 0);
        
        drawPanel();
        
        // 绘制致谢文本
        String[] credits = { "辛苦了", "感谢使用！", "敬请期待下一部！" };
        for (int i = 0; i < credits.length; i++) {
            Painter.draw((byte) 4, credits[i], 120, 130 + i * 20, 33, 0xffffff, 20);
        }
        // After 30 frames the credits switch to the ending state.
        if (++counter >= 30) {
            setState((byte) 17);
        }
    }

    static void drawSlideBanner(int x, int y) {
        int posX = 110, posY = 80;
        int bannerWidth = Painter.loadImage(171).getWidth();
        int bannerHeight = Painter.loadImage(171).getHeight();
        // bannerX only decreases here. Once the banner has fully passed x 110, every later call
        // returns without drawing.
        if (--bannerX <= posX - bannerWidth) return;
        // The banner shows through a window from x+110 to x+190. At bannerX 150, 40 pixels are
        // shown from source column 0. At bannerX 100, it is drawn at x+110 from source column 10,
        // 80 pixels wide.
        Painter.draw(171, x + (bannerX >= posX ? bannerX : posX), y,
                    Math.min(bannerWidth, bannerX >= posX ? 0 : posX - bannerX),
                    0,
                    190 - bannerX >= posY ? posY: 190 - bannerX,
                    bannerHeight, 20, (byte) 0, 4800);
    }
    
    static int bannerX = 210;

    // 生成、移动并绘制火花粒子，计时结束后重新生成
    public static void drawSparks(int x, int y) {
        // On a timer of 0 all sparks respawn at (x, y), and nothing is drawn on that frame.
        if (sparkTimer == 0) {
            for (int i = 0; i < sparks.length; i++) {
                sparks[i][0] = (short) x;
                sparks[i][1] = (short) y;
                sparks[i][2] = (short) game.randomInt(7);
                sparks[i][3] = (short) (1 + game.randomInt(5));
                sparks[i][4] = (short) (120 - game.randomInt(240));
                sparks[i][5] = (short) (2 - game.randomInt(5));
                // The vertical spread narrows as the horizontal speed grows, so sparks fan out in
                // a rough diamond. With a speed of 100, the span is 21, half is 10, and the result
                // is 10 minus a random amount up to the span.
                int half = (120 - Math.abs(sparks[i][4]) + 1) / 2;
                sparks[i][6] = (short) (half - game.randomInt(120 - Math.abs(sparks[i][4]) + 1));
            }
        } else if (sparkTimer < 5) {
            for (int i = 0; i < sparks.length; i++) {
                sparks[i][0] += sparks[i][4] / 4;
                // The square keeps the sign of field 6, so the burst moves up or down by the same
                // curve. A value of -8 moves the spark 4 pixels up.
                sparks[i][1] += sparks[i][6] * sparks[i][6] * (sparks[i][6] > 0 ? 1 : -1) / 16;
            }
        } else {
            for (int i = 0; i < sparks.length; i++) {
                // After the burst, each spark drifts right by its own bias plus 6 with jitter, and
                // falls at its own speed from field 3.
                int drift = sparks[i][5] + (1 - game.randomInt(3)) + 6;
                sparks[i][0] += drift + game.randomInt(4);
                sparks[i][1] += sparks[i][3];
            }
        }
        if (sparkTimer > 0) {
            for (int i = 0; i < sparks.length; i++) {
                Painter.draw(170, sparks[i][0], sparks[i][1], sparkFrames[sparks[i][2]], 20, (byte) 0, 11);
                // Frames cycle through indices 0 to 6, the same range the spawn step picks from.
                if (++sparks[i][2] >= sparkFrames.length - 1) {
                    sparks[i][2] = 0;
                }
            }
        }
        // The limit is rolled again on every call, so the burst lifetime varies between 80 and 160
        // frames.
        if (++sparkTimer > game.randomRange(80, 160)) {
            sparkTimer = 0;
        }
    }

    // 功能：渲染加载与开场过渡画面
    private void drawTransition(Graphics g, int t) {
        switch (t) {
            case - 2 :
                fillBackground(g,0);
                if (++counter < 20) {
                    g.drawImage(Painter.loadImage(261), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // After 20 frames the logo screen advances as if KEY_NUM0 were pressed.
                    keyPressed(KEY_NUM0);
                }
                break;
            case - 1 :
                if (++counter < 30) {
                    fillBackground(g,0);
                    g.drawImage(Painter.loadImage(24), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    keyPressed(KEY_NUM0);
                }
                break;
            // 加载过渡
            case -5 :
                // The heavy loads run only on the frames where counter is 1 and then 2. Game data
                // loads before the save slots are read, and if counter enters at 0, the loading
                // text is drawn once before the blocking work.
                if (counter == 1) {
                    game.drawSprite();
                    game.loadFighters();
                    game.loadEquips();
                    game.loadItemsData();
                    game.loadSkills();
                    game.loadTasks();
                    game.initHeroes();
                }
                if (counter == 2) {
                    initSaveStore();
                    loadSlot(0, false);
                    loadSlot(1, false);
                    readSmsDb();
                    Painter.loadImage(170);
                }
                if (++counter < 15) {
                    fillBackground(g,0);
                    Painter.draw((byte) 4, "加载中", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 10);
                } else {
                    // Advancing goes through the same key handler as a real key press.
                    keyPressed(KEY_NUM0);
                }
                break;
            case -3 :
                fillBackground(g,0xffffff);
                break;
            default :
               break;
        }
    }
    boolean actionPending;
    byte itemCursor2;
    byte caseCount;
    boolean canLearnLong;
    byte lastDirection;
    boolean busy;

    // 功能：主渲染函数，根据当前状态绘制不同界面
    protected void paint(Graphics g) {
        // cooldown and bgmTrack count down once per painted frame, so their values are frame
        // counts.
        if (cooldown > 0) cooldown--;
        g.setFont(font);
        frame++;
        if (bgmTrack > 0) bgmTrack--;
        // A paused message is issued before the state's own drawing.
        if (paused) {
            drawMessage();
        }
        EffectRenderer.drawEffects(g);
        game.tickReturn();
        switch (currentState) {
            case -2: case -1: case -3: case -5:
                drawTransition(g, currentState);
                break;
            case -4 :
                drawSoundPrompt(g);
                break;
            case 1 :
                fillBackground(g,0);
                drawSelectScreen(g);
                break;
            case 2 :
                fillBackground(g,0);
                drawTurnControls(g);
                break;
            case 3 :
                drawMainMenu(Controller.cameraX, Controller.cameraY);
                break;
            case 4 :
                showExitScreen(Controller.cameraX, Controller.cameraY);
                break;
            case 5 :
                drawCharList(Controller.cameraX, Controller.cameraY, 1);
                break;
            case 6 :
                drawTaskList(Controller.cameraX, Controller.cameraY);
                break;
            case 7 :
                game.updateFrame();
                game.render(g);
                if (isMenuOpen) {
                    // Opening the menu during play only takes effect on the next frame, in the
                    // pause state, which clears the flag again.
                    currentState = 9;
                }
                break;
            case 8 :
                fillBackground(g,0);
                drawGameOver(Controller.cameraX, Controller.cameraY);
                break;
            case 9 :
                fillBackground(g,0);
                // Blinks red on every third frame.
                g.setColor(frame % 3 == 0 ? 16711680 : 16777215);
                g.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按任意键返回", 120, 180, Graphics.TOP | Graphics.HCENTER);
                isMenuOpen = false;
                break;
            case 10 :
                game.updateScene();
                game.render(g);
                drawList(Controller.cameraX, Controller.cameraY, 5000);
                break;
            case 11 : case 41 :
                drawSaveSlots(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 12 :
                game.render(g);
                game.updateAllNpcs();
                drawWipe(g);
                break;
            case 13 :
                drawIntro(g);
                break;
            case 14 :
                processTurn(g);
                game.render(g);
                break;
            case 15 :
                fillBackground(g,0);
                drawCredits();
                break;
            case 16 :
                fillBackground(g,0);
                drawReturnToMenu(Controller.cameraX, Controller.cameraY);
                break;
            case 17 :
                fillBackground(g,0);
                drawEnding(Controller.cameraX, Controller.cameraY);
                break;
            case 18 :
                game.battleUi.update();
                game.battleUi.draw();
                break;
            case 19 :
                game.render(g);
                drawLoading();
                break;
            case 20 :
                game.battleUi.draw();
                drawList(Controller.cameraX, Controller.cameraY, 5000);
                break;
            case 21 :
                // This and the other hero screens index through partyOrder[selectedMember], so the
                // selection must point at a valid party slot.
                drawSoulPage(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                break;
            case 22 :
                drawCardGrid(Controller.cameraX, Controller.cameraY, 1, 2);
                break;
            case 23 :
                drawCharPanel(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 1);
                break;
            case 24 :
                drawOptionMenu(Controller.cameraX, Controller.cameraY, 4800);
                break;
            case 25 :
                drawCharacterDetail(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                break;
            case 26 :
                drawStatusPage(Controller.cameraX, Controller.cameraY);
                break;
            case 27 :
                drawConfirmDialog(Controller.cameraX, Controller.cameraY, 2);
                break;
            case 28 :
                drawCardGrid(Controller.cameraX, Controller.cameraY, 1, 2);
                drawBuyPanel(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 29 :
                drawSoulPage(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                break;
            case 30 :
                drawSoulPage(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                showSpiritMenu(Controller.cameraX, Controller.cameraY);
                break;
            case 31 :
                drawSpiritScreen(Controller.cameraX, Controller.cameraY, 1);
                break;
            case 32 :
                drawCardGrid(Controller.cameraX, Controller.cameraY, 7, 2);
                break;
            case 33 :
                drawCardGrid(Controller.cameraX, Controller.cameraY, 7, 2);
                drawSellPage(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 34 :
                drawShopPage(Controller.cameraX, Controller.cameraY, shopItems, 10);
                break;
            case 35 :
                drawCardList(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 37 :
                game.battleUi.update();
                game.battleUi.draw();
                hideTransition();
                break;
            case 38 :
                showWaitScreen();
                break;
            case 39 :
                drawItemPage(Controller.cameraX, Controller.cameraY);
                break;
            case 40 :
                if (game.hasPending) {
                    game.battleUi.draw();
                } else {
                    game.render(g);
                }
                drawMessage();
                break;
            case 42 :
                game.updateFrame();
                game.render(g);
                updateStage();
                break;
            case 43 :
                updateEvent();
                break;
            case 45 :
                fillBackground(g,0);
                drawHeroInfo(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 1);
                break;
            case 46 :
                fillBackground(g,0);
                drawHeroEquip(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]], 10);
                break;
            case 47 :
                fillBackground(g,0);
                showSpiritDetail(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]], 10);
                break;
            case 48 :
                fillBackground(g,0);
                showUpgradeMessage(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 1);
                break;
            case 49 :
                drawCharacterDetail(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                onUpgradeClick(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 10);
                break;
            case 50 :
                drawSoulPage(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                drawSkillSlots(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 10);
                break;
            case 51 :
                drawSoulPage(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                attachSoul(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]], 10);
                break;
            case 52 :
                drawCharPanel(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 1);
                trainSkill(game.heroes[game.partyOrder[game.selectedMember]], Controller.cameraX, Controller.cameraY, 10);
                break;
            case 53 :
                fillBackground(g,0);
                showSoulConfirm(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]], 10);
                break;
            case 54 :
                drawSoulPage(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]]);
                drawSoulDetail(Controller.cameraX, Controller.cameraY, game.heroes[game.partyOrder[game.selectedMember]], 10);
                break;
            case 55 :
                fillBackground(g,0);
                drawRefinePage(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 56 :
                fillBackground(g,0);
                drawRecipePage(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 57 :
                fillBackground(g,0);
                drawRefinePage(Controller.cameraX, Controller.cameraY, 10);
                refine(Controller.cameraX, Controller.cameraY, 10);
                break;
            case 65 :
                drawHelpPage(Controller.cameraX, Controller.cameraY);
                break;
            case 98 :
                drawSkipScreen(Controller.cameraX, Controller.cameraY);
                break;
            case 99 :
                drawDetailPage(Controller.cameraX, Controller.cameraY);
                break;
            case 115 :
                paintPage(g, Controller.cameraX, Controller.cameraY);
                break;
            default :
                break;
        }
        // Kept last so that every draw issued by the state handling above is included in this
        // frame.
        flushDrawQueue(g);
    }

    // 功能：回合处理，满足条件时选择行动，否则回到游戏状态
    private void processTurn(Graphics g) {
        if (game.checkPowerLimit()) {
            selectItem(1);
        } else {
            setState((byte)7);
            // Starts a 3-frame countdown that paint decrements.
            bgmTrack = 3;
        }
        game.bubbleIndex = 0;
        game.bubbleActive = true;
    }

    private void drawGameOver(int x, int y) {
        drawPanel();
        
        // 绘制主内容框
        int posX = 80, posY = 148;
        drawFramedBox(x + posX, y + posY, 80, 24, 15062383, 1, false);
        Painter.draw((byte) 4, "游戏失败", x + 120, y + posY + 12, 33, 0, 2);
        Painter.draw((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, frame % 3 == 0 ? 0xffffff : 12301493, 2);
    }

    // 功能：绘制过场/加载界面，步骤完成后设置镜头位置
    private void drawSelectScreen(Graphics g) {
        if (game.runStep()) {
            if (isLocked && game.pendingId == 0) {
                game.showText(storyText);
                isLocked = false;
                game.stepIndex = 0;
            } else {
                setState((byte)12);
            }
            // The camera is centred on the player with an 8-pixel offset, then clamped to the
            // scroll limits.
            Controller.cameraX = game.screen.clampScrollX(game.npcs[game.playerIndex].posX + 1 * 8);
            Controller.cameraY = game.screen.clampScrollY(game.npcs[game.playerIndex].posY - 1 * 8);
        } else {
            Controller.setCameraPos(0, 0);
            if (game.stepIndex != 1) {
                String[] text = splitText(statusText, 11);
                for (int i = 0; i < text.length; i++) {
                    Painter.draw((byte) 4, text[i], 120, 30 + i * 20, 33, 0xfff8a9, 3);
                }
            } else {
                // The last five tips can be picked only when bonus is positive and widens the
                // range.
                statusText = tipsText[game.randomInt(tipsText.length - 5 + bonus)];
            }
            Painter.draw(24, 32, 230, 36, (byte) 0, 3);
            Painter.draw(173, (240 - 120) / 2, 250, 0, 0, 120, 30, 20, (byte) 0, 3);
            // The bar is 76 pixels at step 40. Step 20 draws 38 pixels.
            Painter.draw(173, 82, 260, 22, 30, game.stepIndex * 76 / 40, 10, 20, (byte) 0, 3);
        }
    }
    // 功能：绘制选项菜单，显示可选选项列表与底部说明
    public void drawOptionMenu(int x, int y, int layer) {
        // The box is about seven characters wide and one font height per line, with 2 pixels of
        // padding on each side. It is centred on the 240x320 screen.
        int w = 7 * fontHeight + 4, h = helpLines.length * fontHeight + 4;
        int posX = (240 - w) / 2, posY = (320 - h) / 2;
        
        // 绘制菜单背景
        drawFramedBox(x + posX, y + posY, w, h, 15062383, layer, false);
        
        // 绘制选中高亮
        Painter.draw((byte) 1, x + posX + 2, y + posY + 2 + listIndex * fontHeight, w - 4, fontHeight, true, 20, 0x024a4f, layer);
        
        for (int i = 0; i < helpLines.length; i++) {
            Painter.draw((byte) 4, helpLines[i], x + posX + w / 2, y + posY + 2 + fontHeight / 2 + i * fontHeight, 33, i == listIndex ? 0xffc000 : 0, layer);
        }
        
        // 绘制帮助文本
        if (! caption.equals("null")) {
            drawSoftKeys(x, y + 320, layer);
            drawWrappedText(caption, x + 10, y + 320 - 18 * 3 + fontHeight / 2, 0x2f2b00, 0xffff90, layer, 10, 36);
        }
    }
}
