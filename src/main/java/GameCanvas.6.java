import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 主要用于显示游戏界面和与游戏逻辑的交互
public final class GameCanvas extends Canvas {

    protected static final byte ACT_CLOSE = 57;
    static int counter = 0;

    public static int frame = 0;

    static GameWorld game;

    Controller cache = new Controller(); // 用于管理声音播放相关逻辑的对象
    byte itemCursor2;

    String statusText;

    static String headerText;
    static String[] lines;
    static char[] charBuffer; // 与 lines 一一对应，记录每个字符的颜色代码

    static int flagSet;
    static int pageEnd;

    static int savedPageStart;
    static int headIndex;
    static int align;
    static boolean isSaved;

    static byte cellSize = 15; // 过场动画中格子的像素尺寸

    static byte cursorX;

    static int pageCount;

    int linesPerPage = 9;
    int scrollOffset = 0;
    boolean scrollUp;
    boolean downHeld;
    private byte currentPage;

    String[] optionLabels = new String[] {
            "音量"
    };

    static byte cooldown;

    public static int fontHeight = GameCanvas.FONT.getHeight();
    static byte bonus = 0;

    public static void drawWrappedText(String str, int x, int y, int color, int anchor, int opacity, int charsPerLine,
            int fontType) {
        int start = 0;
        int row = 0;
        int len = str.length();

        int end;
        // The do-while draws at least one row, so an empty string still draws once. charsPerLine
        // must be positive, or end never advances. For example, 25 characters at 10 per line give
        // rows at y, y+22 and y+44.
        do {
            end = Math.min(start + charsPerLine, len);
            Painter.drawString((byte) 4, str.substring(start, end), x, y + row * 22, fontType, color,
                    anchor, opacity);
            start = end;
            ++row;
        } while (end < len);
    }

    static void drawSoftKeys(int baseX, int baseY, int opacity) {
        Painter.drawImage(16, baseX, baseY - 66, 20,
                (byte) 0, opacity);
        Painter.drawImage(16, baseX + 120, baseY - 66, 20,
                (byte) 1, opacity);
    }

    public static int getNormalColor(char type) {
        switch (type) {
            case 'A':
                return 7208956;
            case 'B':
                return 16711680;
            // Unknown codes fall back to the 'A' colour.
            default:
                return 7208956;
        }
    }

    public static int getLineColor(char type) {
        switch (type) {
            case 'A':
                return 0;
            case 'B':
                return 16711680;
            default:
                return 0;
        }
    }

    // '#' 后面的一个字符是颜色代码，作用于其后的所有字符
    public static void parseLines(String s) {
        // Each '#' and the code character after it are left out of the output. For example,
        // "ab#Bcd" gives 4 entries a, b, c, d coloured A, A, B, B. A '#' must not end the string,
        // and the code after a '#' must not itself be '#'.
        int len = s.length();
        int count = len;

        for (int i = 0; i < len; ++i) {
            if (s.charAt(i) == '#') {
                count -= 2;
            }
        }

        lines = new String[count];
        charBuffer = new char[count];
        int index = 0;
        char color = 'A';

        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch == '#') {
                ++i;
                color = s.charAt(i);
            } else {
                // Every entry holds a single character, and drawList places them one fontHeight
                // apart.
                lines[index] = new StringBuffer().append(ch).append("").toString();
                charBuffer[index] = color;
                ++index;
            }
        }

    }

    public static void openList(int index, int align, String title, String content, boolean id) {
        // An index of 0 becomes -1, which drawList reads as no portrait.
        headIndex = index - 1;
        GameCanvas.align = align;
        GameCanvas.flagSet = 0;
        GameCanvas.pageEnd = 0;
        GameCanvas.headerText = title;
        // This compares with the text "null", not a null reference. A title of "null" gets no
        // colon and no header is drawn.
        if (!(GameCanvas.headerText).equals("null")) {
            GameCanvas.headerText = new StringBuffer().append(GameCanvas.headerText).append("：")
                    .toString();
        }

        GameCanvas.savedPageStart = GameCanvas.flagSet;
        GameCanvas.parseLines(content);
        GameCanvas.setState((byte) (id ? 20 : 10));
    }

    public static void drawList(int x, int y, int opacity) {
        int len = GameCanvas.lines.length;

        // isSaved is a one-shot advance request, cleared here. If every character is already out,
        // the list closes. If the current 20-character page is still revealing, the rest of it
        // appears at once. Otherwise the next page starts where this one ended.
        if (GameCanvas.isSaved) {
            GameCanvas.isSaved = false;
            if (GameCanvas.pageEnd >= len) {
                GameCanvas.returnToMenu();
                return;
            }

            if (GameCanvas.pageEnd < GameCanvas.flagSet + 20) {
                GameCanvas.pageEnd = Math.min(GameCanvas.flagSet + 20, len);
            } else {
                GameCanvas.flagSet = GameCanvas.pageEnd;
            }
        }

        drawSoftKeys(x, y + 320, opacity);

        int textX = x + 6;
        int textY = y + 320 - 34 + GameCanvas.fontHeight / 2;
        if (!GameCanvas.headerText.equals("null")) {
            Painter.drawString((byte) 4, GameCanvas.headerText, textX, textY - 20, 36,
                    3091200, 16777104, opacity + 1);
        }

        if (GameCanvas.headIndex != -1) {
            short head = GameWorld.findEffectIndex(new StringBuffer().append("head").append(GameCanvas.headIndex).toString());
            int offsetX = GameCanvas.align == 0 ? 2 : 238 - Painter.getImage(head).getWidth();
            Painter.drawImage(head, x + offsetX, y + 320 - 67, 36,
                    GameCanvas.align == 0 ? (byte) 0 : (byte) 1, opacity);
        }

        // flagSet is the first character of the page and pageEnd is the end of what is revealed so
        // far. A row holds 10 characters and rows are 20 px apart, so a page is two rows. With 45
        // characters, pages start at 0, 20 and 40, and the last page holds 5.
        int start = GameCanvas.flagSet;
        int row = 0;

        int end;
        do {
            end = Math.min(start + 10, GameCanvas.pageEnd);

            for (int i = start; i < end; ++i) {
                if (GameCanvas.charBuffer[i] != 'A') {
                    Painter.drawString((byte) 4, GameCanvas.lines[i],
                            textX + (i - start) * GameCanvas.fontHeight, textY + 20 * row, 36, 0,
                            getNormalColor(GameCanvas.charBuffer[i]), opacity);
                } else {
                    Painter.drawString((byte) 4, GameCanvas.lines[i],
                            textX + (i - start) * GameCanvas.fontHeight, textY + 20 * row, 36,
                            getNormalColor('A'), opacity);
                }
            }

            start = end;
            ++row;
        } while (end < GameCanvas.pageEnd);

        // One more character is revealed per frame until the page or the text ends.
        if (GameCanvas.pageEnd < Math.min(GameCanvas.flagSet + 20, len)) {
            ++GameCanvas.pageEnd;
        }

    }

    public static void returnToMenu() {
        GameWorld.clearNpcFlags();
        GameCanvas.setState((byte) 7);
    }

    private void drawIntro(Graphics gfx2D) {
        // For counter 0 to 8, a square of side 2*counter grows from the centre of each 15 px cell.
        // 22 rows and 17 columns cover 320 by 240, and at side 16 the squares overlap and hide the
        // screen. The next frame fills the whole screen and picks the next state.
        if (counter <= 8) {
            for (int row = 0; row < 320 / cellSize + 1; ++row) {
                for (int col = 0; col < 240 / cellSize + 1; ++col) {
                    Painter.drawShape((byte) 1, WorldMap.cameraX + col * cellSize + cellSize / 2
                            - counter, WorldMap.cameraY + row * cellSize + cellSize / 2 - counter,
                            counter * 2, counter * 2, true, 20, 0, 9999);
                }
            }
        } else {
            Painter.drawShape((byte) 1, WorldMap.cameraX, WorldMap.cameraY, 240, 320,
                    true, 20, 0, 9999);
            if (GameWorld.started) {
                GameCanvas.setState((byte) 15);
            } else if (GameWorld.hasPending) {
                if (BattleScreen.hideLevels) {
                    GameWorld.syncHeroStats();
                    GameCanvas.setState((byte) 38);
                } else if (game.battleUi.checkPartyDead()) {
                    GameCanvas.setState((byte) 8);
                } else {
                    GameCanvas.setState((byte) 38);
                }
            } else {
                GameCanvas.setState((byte) 1);
            }
        }

        counter++;
    }

    private void drawLoading() {
        if (counter == 1) {
            game.setShake(2, 16777215);
        }

        // Frame 6 only draws the wait text. Frame 7 draws it again and then runs updateScene, so
        // the text is already on screen before the scene update.
        if (counter >= 6) {
            WorldMap.setCameraPos(0, 0);
            game.drawSkillBar(0, 9999);
            Painter.drawString((byte) 4, "请稍候", WorldMap.cameraX + 240 / 2, WorldMap.cameraY + 320 - 30,
                    33, 16777215, 9999);
            Painter.drawString((byte) 4, "0号键开启自动战斗", WorldMap.cameraX + 240 / 2,
                    WorldMap.cameraY + 50, 33, 16777215, 9999);
            if (counter == 7) {
                game.updateScene();
                GameCanvas.setState((byte) 37);
            }
        }
        counter++;
    }

    private void restartGame() {
        game.updateHeroes();
        System.gc();
        GameWorld.hasPending = false;
        WorldMap.cameraX = GameWorld.screen
                .clampScrollX(GameWorld.npcs[GameWorld.playerIndex].x + 8);
        WorldMap.cameraY = GameWorld.screen
                .clampScrollY(GameWorld.npcs[GameWorld.playerIndex].y - 8);
        if (GameWorld.needRefresh) {
            cache.play(WorldMap.bgmId, -1);
        }

        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            // Heroes at 0 hp or below come back with 1 hp.
            if (GameWorld.heroes[i].hp <= 0) {
                GameWorld.heroes[i].hp = 1;
            }
        }

        GameWorld.resetNpc0();
        GameWorld.guideActive = false;
        GameWorld.needRefresh = false;
        GameCanvas.setState((byte) 12);
    }

    private void updateTransition() {
        if (animateWipe()) {
            GameCanvas.setState((byte) 18);
            game.battleUi.setMode((byte) 0);
        }
    }

    static boolean animateWipe() {
        // With cellSize 15 there are 17 strips. The wipe runs while cursorX is at most 17 + 15/3 =
        // 22, so it draws 23 frames, and the next call resets cursorX and returns true. Both wipe
        // callers share cursorX, so this reset lets the next wipe start from the left.
        byte columns = (byte) (240 / cellSize + 1);
        int delta = 3;
        if (cursorX <= columns + cellSize / delta) {
            for (int col = 0; col < columns; ++col) {
                // A strip starts shrinking once cursorX reaches its column. It begins 12 px wide,
                // then moves 3 px right and loses 3 px per frame, so it is gone 4 frames later.
                if (cursorX >= col) {
                    Painter.drawShape((byte) 1, WorldMap.cameraX + delta * (cursorX - col) + col * cellSize,
                            WorldMap.cameraY, Math.max(0, 12 - (cursorX - col) * delta),
                            320, true, 20, 0, 9999);
                } else {
                    Painter.drawShape((byte) 1, WorldMap.cameraX + col * cellSize,
                            WorldMap.cameraY, cellSize, 320, true, 20,
                            0, 9999);
                }
            }
            ++cursorX;
            return false;
        } else {
            cursorX = 0;
            GameWorld.showBubble = false;
            return true;
        }
    }

    private void drawWipe(Graphics g) {
        if (animateWipe()) {
            GameCanvas.setState((byte) 14);
            game.stepIndex = 0;
        }
    }

    private void drawAboutPage(int baseX, int baseY) {
        drawPanel();
        drawFramedPanel(baseX, baseY, 240, 320, 17470,
                15062383, 0);
        int w = 100;
        drawFramedBox(baseX + 240 / 2 - w / 2, baseY + 10, w, 32, 15062383, 1,
                false);
        drawFramedBox(baseX + 8, baseY + 50, 240 - 16, 320 - 66, 15062383, 1,
                false);
        this.linesPerPage = 11;
        // pageCount is the entry count divided by lines per page, rounded up: 23 entries at 11 per
        // page give 3. An empty array still gives 1, because -1/11 is 0.
        pageCount = (publisherInfo.length - 1) / linesPerPage + 1;
        // Here counter is the page index, and it wraps by one step either way. With 3 pages, -1
        // becomes 2 and 3 becomes 0.
        if (counter >= pageCount || counter < 0) {
            counter = (counter + pageCount) % pageCount;
        }

        int itemIdx = counter * linesPerPage;

        Painter.drawString((byte) 4, "游戏关于", baseX + 240 / 2, baseY + 10 + 16,
                33, 0, 1);

        for (int row = 0; row < linesPerPage && itemIdx + row < publisherInfo.length; ++row) {
            Painter.drawString((byte) 4, publisherInfo[itemIdx + row],
                    baseX + 240 / 2, 50 + 22 + row * 19 + WorldMap.cameraY, 33, 0, 1);
        }

        // The page arrows flash white one frame in three and red otherwise.
        int arrowColor = frame % 3 == 0 ? 16777215 : 16711680;
        if (counter != 0) {
            // Anchors 40 and 36 match Graphics BOTTOM|RIGHT and BOTTOM|LEFT, so "<<" ends just
            // left of centre and ">>" starts just right of it.
            Painter.drawString((byte) 4, "<<", WorldMap.cameraX + 240 / 2 - 2 - 2,
                    WorldMap.cameraY + 320 - 2 - 2, 40, arrowColor, 9100);
        }
        if (counter != pageCount - 1) {
            Painter.drawString((byte) 4, ">>", WorldMap.cameraX + 240 / 2 + 2 + 2,
                    WorldMap.cameraY + 320 - 2 - 2, 36, arrowColor, 9100);
        }
        this.drawArrows(-1, 1, false);
    }

    public void drawArrows(int leftSprite, int rightSprite, boolean upSide) {
        // These are three 23x11 regions stacked in image 266. A sprite index picks one, and -1
        // draws nothing.
        byte[][] frames = new byte[][] { { (byte) 0, (byte) 0, (byte) 23, (byte) 11 },
                { (byte) 0, (byte) 11, (byte) 23, (byte) 11 },
                { (byte) 0, (byte) 22, (byte) 23, (byte) 11 }
        };
        // Row 0 places the arrows at the bottom corners; row 1, used when upSide is set, places
        // them higher and further in.
        int[][] positions = new int[][] { { 1, 320 - 1, 240 - 24, 320 - 1 }, { 34, 320 - 60, 240 - 57, 320 - 60 } };
        if (leftSprite != -1) {
            Painter.drawRegion(266, WorldMap.cameraX + positions[upSide ? 1 : 0][0],
                    WorldMap.cameraY + positions[upSide ? 1 : 0][1], frames[leftSprite], 36, (byte) 0, 9999);
        }

        if (rightSprite != -1) {
            Painter.drawRegion(266, WorldMap.cameraX + positions[upSide ? 1 : 0][2],
                    WorldMap.cameraY + positions[upSide ? 1 : 0][3], frames[rightSprite], 36, (byte) 0, 9999);
        }
    }

    public void drawPagedList(int x, int y, String[] entries, int linesPerPage, int opacity, int fontType) {
        pageCount = (entries.length - 1) / linesPerPage + 1;
        if (counter >= pageCount || counter < 0) {
            counter = (counter + pageCount) % pageCount;
        }
        int start = counter * linesPerPage;

        for (int i = 0; i < linesPerPage && start + i < entries.length; ++i) {
            Painter.drawString((byte) 4, entries[start + i], x, y + i * 19,
                    36, opacity, fontType);
        }
        int arrowColor = frame % 3 == 0 ? 16777215 : 16711680;
        if (counter != 0) {
            Painter.drawString((byte) 4, "<<", WorldMap.cameraX + 240 / 2 - 4,
                    WorldMap.cameraY + 320 - 4, 40, arrowColor,
                    fontType);
        }
        if (counter != pageCount - 1) {
            Painter.drawString((byte) 4, ">>", WorldMap.cameraX + 240 / 2 + 4,
                    WorldMap.cameraY + 320 - 4, 36, arrowColor,
                    fontType);
        }
    }

    public void drawCharList(int baseX, int baseY, int opacity) {
        drawPanel();
        // The total shown in "n / total" is bonus + 2.
        this.currentPage = (byte) (bonus + 2);
        this.linesPerPage = 11;
        // Here pageCount counts lines, and counter is the first visible line rather than a page.
        pageCount = helpPages[this.scrollOffset].length;

        if (counter >= pageCount || counter < 0) {
            counter = (counter + pageCount) % pageCount;
        }

        int start = counter;
        Painter.drawString((byte) 4, sectionTitles[this.scrollOffset],
                baseX + 240 / 2, baseY + 30, 33, 3368703,
                opacity);

        for (int row = 0; row < this.linesPerPage && start + row < helpPages[this.scrollOffset].length; ++row) {
            Painter.drawString((byte) 4, helpPages[this.scrollOffset][start + row],
                    baseX + 20, 50 + 22 + row * 19 + baseY,
                    36, 15062383, opacity);
        }

        // 内容超过一页时绘制滚动条
        if (pageCount > this.linesPerPage) {
            // The thumb moves over 140 + fontHeight px as counter goes from 0 to its limit. The
            // divisor is positive because this branch runs only with more than 11 lines. For 21
            // lines and a fontHeight of 16, counter 10 puts the thumb 156 px below its top
            // position.
            Painter.drawShape((byte) 1, baseX + 240 - 25,
                    50 + 22 + baseY - fontHeight, 5, 190 + fontHeight,
                    true, 20, 3355443, opacity);
            Painter.drawShape((byte) 1, baseX + 240 - 25,
                    50 + 22 + baseY - fontHeight + 50 + counter
                            * (190 - 50 + fontHeight) / (pageCount - this.linesPerPage),
                    5, 50, true, 36, 14213104, opacity);
        }

        String pageInfo = new StringBuffer().append("< ").append((this.scrollOffset + 1))
                .append(" / ").append(this.currentPage).append(" >")
                .toString();
        Painter.drawString((byte) 4, pageInfo, baseX + 240 / 2, baseY + 320 - 15,
                33, 16777215, opacity);
        // Held keys scroll one line per frame, kept between 0 and pageCount - 11.
        if (this.scrollUp && counter > 0) {
            --counter;
        }

        if (this.downHeld && counter < pageCount - this.linesPerPage) {
            ++counter;
        }
        this.drawArrows(-1, 1, false);
    }

    private void drawSoundSettings(int baseX, int baseY) {
        drawPanel();
        drawFramedPanel(baseX, baseY, 240, 320, 17470,
                15062383, 0);
        int w = 100;
        drawFramedBox(baseX + 240 / 2 - w / 2, baseY + 10, w, 32, 15062383, 1,
                false);
        drawFramedBox(baseX + 8, baseY + 50, 240 - 16, 320 - 66, 15062383, 1,
                false);
        Painter.drawString((byte) 4, "声音设置", baseX + 240 / 2, baseY + 10 + 16,
                33, 0, 1);

        for (int row = 0; row < this.optionLabels.length; ++row) {
            Painter.drawString((byte) 4, this.optionLabels[row], baseX + 20,
                    baseY + 4 + 120 + fontHeight / 2 + row * 30, 36, 0, 1);
        }

        // Volume 0 shows as off; any other value shows as a percentage.
        String vol = Controller.volume == 0 ? "关闭" : new StringBuffer().append(Controller.volume).append("%").toString();
        Painter.drawString((byte) 4, vol, baseX + 240 / 2 + 30, baseY + 4 + 120,
                33, 0, 1);

        this.drawArrow(baseX + 240 / 2 + 30 - 35, baseY + 4 + 120 + counter * 30, 3, 1);
        this.drawArrow(baseX + 240 / 2 + 30 + 35, baseY + 4 + 120 + counter * 30, 1, 1);

        this.drawArrows(-1, 1, false);
    }
}
