import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    public static int fontHeight = GameCanvas.FONT.getHeight();
    protected static final byte NUM_KEY_9 = 57;
    static byte currentState = -2;
    static int counter = 0;
    public static int frame = 0;
    static GameState game;
    Controller controller = new Controller();
    /**
     * Nine {x, y, width, height} cells forming a 3x3 grid of 26x13 cells that covers 78x39.
     */
    byte[][] cellRects = {{0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13}, {0, 13, 26, 13}, {26, 13, 26, 13},
            {52, 13, 26, 13}, {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}};
    byte cursor;
    boolean busy;
    String caption;
    static int pageCount;
    boolean rightPressed;
    boolean firePressed;
    static boolean keyHeld;
    boolean upPressed = false;
    boolean downPressed = false;
    public static boolean leftPressed = false;
    int animX;
    int animY;
    public static byte messageStep;
    public static String[] eventNames;
    public static boolean paused;
    byte battleResult;
    int scrollPos = 0;
    static byte pageIndex;
    static short dropRate;
    static String[] itemLabels;
    static char[] itemKeys;
    static RecordStore recordStore;
    static byte[][] saveTimes = new byte[GameCanvas.slotCount][4];
    static byte[][] saveItems = new byte[GameCanvas.slotCount][];
    static byte[][] musicData = new byte[GameCanvas.slotCount][];
    Calendar calendar;
    byte dialogSelection;
    static byte[] smsBuffer = new byte[20];
    static byte difficulty = 2;
    static byte bonus = 0;

    /**
     * Releasing any key clears every direction and fire flag, not just the released key's. Only
     * state 7 forwards the release.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        switch (currentState) {
            case 7:
                game.onKeyReleased(keyCode);
                break;
            default:
                break;
        }
    }

    private void drawReturnToMenu(int x, int y) {
        drawPanel();
        int panelX = 50;
        int panelY = 148;
        drawFramedBox(x + panelX, y + panelY, 140, 24, 15062383, 1, false);
        Painter.drawText((byte) 4, "正在返回主界面", x + panelX + 70, y + panelY + 12, 33, 0, 2);

        if (counter == 1) {
            Painter.resetPalette(new int[0]);
        }
        // The palette resets on step 1. Once counter passes 10, the menu state is entered.
        if (++counter > 10) {
            setState((byte) 2);
            controller.keyPress(0, -1);
        }
    }

    public static void showMessage(String[] text) {
        // While a message is showing, new ones are dropped, not queued.
        if (paused) {
            return;
        }
        messageStep = 0;
        eventNames = text;
        paused = true;
    }

    /**
     * Replaces any current message and switches to state 40, which holds the box in place at step
     * 4.
     */
    public static void startMessage(String[] text) {
        messageStep = 0;
        eventNames = text;
        setState((byte) 40);
    }

    void updateStage() {
        game.npcs[game.playerIndex].x = true;

        // The wipe plays while counter is non-negative. The player is placed at animX, animY on
        // step 1, after the wipe has started.
        if (counter >= 0 && animateWipe()) {
            setState((byte) 7);
        }

        if (counter == 1) {
            game.screen.resetScript();
            game.setPending(animX, animY, 0, true);
            game.applyPendingPosition();
            // Camera positions are clamped to the scroll bounds, offset 8 px from the player.
            game.screen.cameraX = game.screen.clampScrollX(game.npcs[game.playerIndex].posX + 8);
            game.screen.cameraY = game.screen.clampScrollY(game.npcs[game.playerIndex].posY - 8);
        }
        counter++;
    }

    public void drawMessage() {
        // horizontal slide offsets for each animation step
        int[] dx = { 120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240 };
        int panelWidth = 240;
        if (eventNames == null) {
            return;
        }
        int lines = eventNames.length;
        int height = lines * 20 + 4;
        // Height is 20 px per line plus 4, centered on cameraY + 160. For example, 2 lines give 44
        // px with the top at cameraY + 138. The step is clamped to 15, the last table entry.
        drawFramedBox(WorldMap.cameraX + dx[Math.min(messageStep, 15)], WorldMap.cameraY + 160 - height / 2, panelWidth, height, 15062383, 9999, false);
        for (int i = 0; i < lines; i++) {
            Painter.drawText((byte) 4, eventNames[i], WorldMap.cameraX + 120 + dx[Math.min(messageStep, 15)], WorldMap.cameraY + 160 - height / 2 + 12 + i * 20, 33, 0, 9999);
        }
        if (currentState == 40) {
            // In state 40 the step halts at 4, where the box sits still at offset 0. It only moves
            // past 4 when messageStep is changed elsewhere, and then the slide-out runs.
            if (messageStep < 4 || messageStep > 4) {
                messageStep++;
            }
        } else {
            messageStep++;
        }
        // At step 15 the message closes and unpauses. In state 40, play resumes in state 18 when a
        // pending position exists, otherwise in state 7.
        if (messageStep >= 15) {
            messageStep = 0;
            paused = false;
            if (currentState == 40) {
                setState(game.hasPending ? (byte) 18 : (byte) 7);
            }
        }
    }

    private void flushDrawQueue(Graphics g) {
        sortDrawQueue();
        for (int i = 0; i < Painter.queueCount; i++) {
            Painter.drawQueued(g, Painter.drawQueue[i]);
        }
        // Resetting the count makes the next frame start with an empty queue.
        Painter.queueCount = 0;
    }

    /**
     * Insertion sort by depthKeys, ascending, so larger keys are drawn over smaller ones. The
     * strict < keeps equal keys in enqueue order. For example, keys 5, 3, 5 become 3, 5, 5 with
     * the two 5s in their original order.
     */
    private void sortDrawQueue() {
        for (int i = 1; i < Painter.queueCount; i++) {
            if (Painter.depthKeys[Painter.drawQueue[i]] < Painter.depthKeys[Painter.drawQueue[i - 1]]) {
                int value = Painter.drawQueue[i];
                int j = i - 1;
                do {
                    Painter.drawQueue[j + 1] = Painter.drawQueue[j];
                } while (--j >= 0 && Painter.depthKeys[value] < Painter.depthKeys[Painter.drawQueue[j]]);
                Painter.drawQueue[j + 1] = value;
            }
        }
    }

    public void showNotify() {
        // On return from hidden, any positive state other than 9 and 99 is stored in battleResult
        // and replaced by state 9. States 0 and below are left alone, and state 99 instead resumes
        // the controller.
        if (currentState > 0 && currentState != 9 && currentState != 99) {
            battleResult = currentState;
            currentState = 9;
        }
        if (currentState == 99) {
            Controller.resume();
        }
        repaint();
    }

    public void hideNotify() {
        Controller.pause();
        repaint();
    }

    void drawScrollingText(int x, int y, int width, int interval, String text) {
        int nextScroll = scrollText(x, y, width, interval, text, scrollPos);
        scrollPos = nextScroll;
    }

    /**
     * Shows a window of width characters, 18 px apart, that moves one character every interval
     * frames, so interval must be nonzero. scroll runs from 0 to length + width - 1, so text
     * enters at the right and leaves at the left. For example, with length 3 and width 5, scroll
     * goes 0..7 and wraps, and at scroll 3 chars 0..2 sit in cells 2..4.
     */
    static int scrollText(int x, int y, int width, int interval, String text, int scroll) {
        int length = text.length();
        // Wraps a stored position that is out of range for the current text, such as after
        // switching to a shorter string.
        if (scroll >= length + width) {
            scroll = 0;
        }
        char[] ch = new char[length];
        char[] chars = text.toCharArray();
        for (int i = scroll - width; i < scroll; i++) {
            if (i >= 0 && i < length) {
                Painter.drawText((byte) 4, new String(new char[] { chars[i] }), x + (i - scroll + width) * 18, y + fontHeight / 2, 36, 16777215, 9550);
            }
        }
        if (frame % interval == 0) {
            scroll++;
            if (scroll >= length + width) {
                scroll = 0;
            }
        }
        return scroll;
    }

    public void drawFramedBox(int x, int y, int width, int height, int fillColor, int layer, boolean showLabel) {
        // The fill is drawn first, then the outer border, then an inner border inset 2 px, so both
        // borders end up on top of the fill.
        Painter.drawBox((byte) 1, x, y, width, height, true, 20, 15062383, layer);
        Painter.drawBox((byte) 1, x, y, width, height, false, 20, 8086284, layer);
        Painter.drawBox((byte) 1, x + 2, y + 2, width - 4, height - 4, false, 20, 16774288, layer);
    }

    // replaces <int name> and <str name> tags with their evaluated values
    private String parseMarkup(String raw) {
        StringBuffer output = new StringBuffer();
        boolean outside = true;
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // Text after an unclosed '<' is dropped. Tags other than int and str produce no
            // output.
            if (ch == '<') {
                outside = false;
            } else if (ch == '>') {
                outside = true;
                String[] parts = EventScript.split(tag.toString(), " ");
                if (parts[0].equals("int")) {
                    output.append(EventScript.evalInt(parts[1]));
                } else if (parts[0].equals("str")) {
                    output.append(EventScript.mapString(parts[1]));
                }
                tag = new StringBuffer();
            } else if (outside) {
                output.append(ch);
            } else {
                tag.append(ch);
            }
        }
        return output.toString();
    }

    // '#' followed by a character switches the color key of the following characters
    public static void setItems(String text) {
        int size = text.length();
        int count = size;
        // Each '#' removes itself and its color character from the count. So a color character
        // must not itself be '#', and the text must not end with '#'.
        for (int i = 0; i < size; i++) {
            if (text.charAt(i) == '#') {
                count -= 2;
            }
        }
        itemLabels = new String[count];
        itemKeys = new char[count];
        int index = 0;
        char color = 'A';
        for (int i = 0; i < size; i++) {
            char ch = text.charAt(i);
            if (ch == '#') {
                i++;
                color = text.charAt(i);
            } else {
                // Each label holds exactly one character.
                itemLabels[index] = new StringBuffer().append(ch).append("").toString();
                itemKeys[index] = color;
                index++;
            }
        }
    }

    void drawItemPage(int x, int y) {
        String[] pieces = splitText(Hero.descriptions[dropRate], 10);
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            body.append(pieces[i]);
        }
        setItems(parseMarkup(body.toString()));

        drawPanel();
        int left = 32;
        int top = 58;
        drawFramedPanel(x + left, y + top, 176, 204, 17470, 15062383, 0);
        drawHeaderIcons(y + top + 3, 4, 2);
        drawFramedBox(x + left + 4, y + top + 24, 168, 164, 15062383, 1, false);

        int columns = 7;
        int rows = 7;
        // 49 cells per page, rounded up: 49 characters give 1 page, 50 give 2.
        pageCount = itemLabels.length % (columns * rows) == 0 ? itemLabels.length / (columns * rows) : itemLabels.length / (columns * rows) + 1;
        int startIdx = pageIndex * columns * rows;
        for (int idx = startIdx; idx < (pageIndex + 1) * columns * rows && idx < itemLabels.length; idx++) {
            // Cells are fontHeight square. idx % rows gives the column, which works because rows
            // equals columns.
            int cellX = x + left + 15 + idx % rows * fontHeight;
            int cellY = y + top + 45 + (idx - startIdx) / rows * fontHeight;
            Painter.drawText((byte) 4, itemLabels[idx], cellX, cellY, 36, getLineColor(itemKeys[idx]), 1);
        }
        if (pageIndex != 0) {
            drawArrow(x + left + 78, y + top + 178, 3, 1);
        }
        if (pageIndex != pageCount - 1) {
            drawArrow(x + left + 98, y + top + 178, 1, 1);
        }
        drawArrows(-1, 1, true);
    }

    public void deleteSaveStore() {
        try {
            RecordStore.deleteRecordStore("sg_jlqy");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private static void openSaveStore() {
        try {
            recordStore = RecordStore.openRecordStore("sg_jlqy", true);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private static void closeSaveStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * On an empty store, this adds two zeroed 4-byte placeholders and then smsBuffer. The order
     * matters: the SMS buffer must be the third record added so it gets ID 3.
     */
    public void initSaveStore() {
        openSaveStore();
        try {
            if (recordStore.getNumRecords() < 1) {
                byte[] timestamp = new byte[] { 0, 0, 0, 0 };
                recordStore.addRecord(timestamp, 0, timestamp.length);
                recordStore.addRecord(timestamp, 0, timestamp.length);
                recordStore.addRecord(smsBuffer, 0, smsBuffer.length);
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    public void readSmsDb() {
        openSaveStore();
        try {
            // Record 3 holds the SMS buffer. read fills at most 20 bytes, and a shorter record
            // leaves the rest of smsBuffer unchanged. If the record ID is invalid, the current
            // buffer is appended instead.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
            input.read(smsBuffer);
            input.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(smsBuffer, 0, smsBuffer.length);
            } catch (RecordStoreException ex) {
                System.out.println("readSmsDB addRecord error!");
            }
        } catch (Exception ignored) {
        } finally {
            closeSaveStore();
        }
    }

    public static void writeSmsDb() {
        openSaveStore();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.write(smsBuffer);
            byte[] payload = bytes.toByteArray();
            recordStore.setRecord(3, payload, 0, payload.length);
            bytes.close();
            output.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(smsBuffer, 0, smsBuffer.length);
            } catch (RecordStoreException ex) {
                System.out.println("writeSmsDB addRecord error!");
            }
        } catch (Exception e) {
        } finally {
            closeSaveStore();
        }
    }

    void recordSaveTime(int slot) {
        // Calendar fields 2, 5, 11 and 12 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH
        // counts from 0, hence the +1. Each value fits in a byte (month 1..12, minute 0..59).
        saveTimes[slot][0] = (byte) (calendar.get(2) + 1);
        saveTimes[slot][1] = (byte) calendar.get(5);
        saveTimes[slot][2] = (byte) calendar.get(11);
        saveTimes[slot][3] = (byte) calendar.get(12);
        // This keeps a reference to game.partyIndices, not a copy. loadSlot allocates a new party
        // array rather than filling the old one, so this header entry is not overwritten by a
        // load.
        saveItems[slot] = game.partyIndices;
        musicData[slot] = new byte[game.partyIndices.length];
        for (int i = 0; i < game.partyIndices.length; i++) {
            musicData[slot][i] = game.heroes[game.partyIndices[i]].classId;
        }
    }

    /**
     * Runs one step per call, driven by dialogSelection. Step 2 takes the player's tile, layer and
     * kind as the pending position and stamps the slot, step 3 opens the store, step 4 writes the
     * record, and any other step just advances. It returns true only once dialogSelection reaches
     * 8, so the caller keeps calling until then. A write failure resets the sequence to 0 and
     * clears busy.
     */
    public boolean saveSlot(int slot) {
        calendar = Calendar.getInstance();
        switch (dialogSelection) {
            case 2:
                game.setPending(game.npcs[game.playerIndex].getTileX(), game.npcs[game.playerIndex].getTileY(), game.npcs[game.playerIndex].layer, game.npcs[game.playerIndex].kind);
                recordSaveTime(slot);
                break;
            case 3:
                openSaveStore();
                break;
            case 4:
                try {
                    // The byte order here must match loadSlot exactly. The first part (4 time
                    // bytes, party count, party indices, one class ID per member) is the header
                    // that loadSlot reads even without applyState.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    for (int i = 0; i < saveTimes[slot].length; i++) {
                        output.writeByte(saveTimes[slot][i]);
                    }
                    // Lengths are written as one byte and read back through readByte, so a party
                    // longer than 127 would read back negative and fail the allocation.
                    output.writeByte(saveItems[slot].length);
                    for (int i = 0; i < saveItems[slot].length; i++) {
                        output.writeByte(saveItems[slot][i]);
                    }
                    for (int i = 0; i < musicData[slot].length; i++) {
                        output.writeByte(musicData[slot][i]);
                    }
                    for (int i = 0; i < 300; i++) {
                        output.writeByte(SceneLoader.flagBuffer[i]);
                    }
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 3; j++) {
                            output.writeShort(SceneLoader.slotTable[i][j]);
                        }
                    }
                    output.writeByte(bonus);
                    output.writeShort(game.pendingX);
                    output.writeShort(game.pendingY);
                    output.writeShort(game.pendingLayer);
                    output.writeBoolean(game.pendingFlag);
                    output.writeByte(game.playerIndex);
                    output.writeByte(difficulty);
                    output.writeByte(game.pendingId);
                    output.writeShort(dropRate);
                    output.writeShort(WorldMap.effectX);
                    output.writeShort(WorldMap.effectY);
                    output.writeByte(WorldMap.effectMapId);
                    output.writeInt(game.gold);
                    for (int i = 0; i < game.bag.length; i++) {
                        for (int j = 0; j < game.bag[i].length; j++) {
                            output.writeByte(game.bag[i][j]);
                        }
                    }
                    for (int i = 0; i < game.flags.length; i++) {
                        output.writeByte(game.flags[i]);
                    }
                    // The party is written a second time. The header copy serves slot listings,
                    // and this copy restores game.partyIndices.
                    output.writeByte(game.partyIndices.length);
                    for (int i = 0; i < game.partyIndices.length; i++) {
                        output.writeByte(game.partyIndices[i]);
                    }
                    for (int i = 0; i < Hero.effectData.length; i++) {
                        for (int j = 0; j < Hero.effectData[i].length; j++) {
                            output.writeShort(Hero.effectData[i][j]);
                        }
                    }
                    for (int heroIndex = 0; heroIndex < 3; heroIndex++) {
                        output.writeByte(game.heroes[heroIndex].classId);
                        output.writeShort(game.heroes[heroIndex].hp);
                        output.writeShort(game.heroes[heroIndex].mp);
                        output.writeByte(game.heroes[heroIndex].status);
                        output.writeInt(game.heroes[heroIndex].exp);
                        for (int i = 0; i < game.heroes[heroIndex].skillIds.length; i++) {
                            for (int j = 0; j < game.heroes[heroIndex].skillIds[i].length; j++) {
                                output.writeByte(game.heroes[heroIndex].skillIds[i][j]);
                            }
                        }
                        // A null equipIds is written as count 0. On load, a zero count reads no
                        // bytes and leaves the hero's current equipIds as it is.
                        output.writeByte(game.heroes[heroIndex].equipIds == null ? 0 : game.heroes[heroIndex].equipIds.length);
                        if (game.heroes[heroIndex].equipIds != null) {
                            for (int i = 0; i < game.heroes[heroIndex].equipIds.length; i++) {
                                output.writeByte(game.heroes[heroIndex].equipIds[i]);
                            }
                        }
                    }
                    byte[] payload = bytes.toByteArray();
                    bytes.close();
                    output.close();
                    try {
                        // Slot n lives in record n + 1, since RMS record IDs start at 1, and
                        // record 3 holds the SMS buffer. If setRecord fails, the payload is
                        // appended instead and takes the store's next free ID.
                        recordStore.setRecord(slot + 1, payload, 0, payload.length);
                    } catch (Exception ex) {
                        recordStore.addRecord(payload, 0, payload.length);
                    }
                    recordStore.closeRecordStore();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    dialogSelection = (byte) 0;
                    busy = false;
                    showMessage(new String[] { "保存出错！" });
                    return false;
                }
            case 8:
                return true;
        }
        dialogSelection = (byte) (dialogSelection + 1);
        return false;
    }

    public boolean loadSlot(int slot, boolean applyState) {
        openSaveStore();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream input = new DataInputStream(bytes);
            for (int i = 0; i < saveTimes[slot].length; i++) {
                saveTimes[slot][i] = input.readByte();
            }
            byte count = input.readByte();
            saveItems[slot] = new byte[count];
            musicData[slot] = new byte[count];
            for (int i = 0; i < saveItems[slot].length; i++) {
                saveItems[slot][i] = input.readByte();
            }
            for (int i = 0; i < musicData[slot].length; i++) {
                musicData[slot][i] = input.readByte();
            }
            if (applyState) {
                // A stamped save never has day of month 0, so a zero day marks a slot that was
                // never saved. The game is reset and false is returned.
                if (saveTimes[slot][1] == 0) {
                    game.resetState();
                    bytes.close();
                    input.close();
                    recordStore.closeRecordStore();
                    return false;
                }
                SceneLoader.flagBuffer = new byte[300];
                for (int i = 0; i < 300; i++) {
                    SceneLoader.flagBuffer[i] = input.readByte();
                }
                SceneLoader.slotTable = new short[10][3];
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 3; j++) {
                        SceneLoader.slotTable[i][j] = input.readShort();
                    }
                }
                bonus = input.readByte();
                game.pendingX = input.readShort();
                game.pendingY = input.readShort();
                game.pendingLayer = input.readShort();
                game.pendingFlag = input.readBoolean();
                game.playerIndex = input.readByte();
                difficulty = input.readByte();
                game.pendingId = input.readByte();
                dropRate = input.readShort();
                WorldMap.effectX = input.readShort();
                WorldMap.effectY = input.readShort();
                WorldMap.effectMapId = input.readByte();
                game.gold = input.readInt();
                for (int i = 0; i < game.bag.length; i++) {
                    for (int j = 0; j < game.bag[i].length; j++) {
                        game.bag[i][j] = input.readByte();
                    }
                }
                for (int i = 0; i < game.flags.length; i++) {
                    game.flags[i] = input.readByte();
                }
                game.partyIndices = new byte[input.readByte()];
                for (int i = 0; i < game.partyIndices.length; i++) {
                    game.partyIndices[i] = input.readByte();
                }
                for (int i = 0; i < Hero.effectData.length; i++) {
                    for (int j = 0; j < Hero.effectData[i].length; j++) {
                        Hero.effectData[i][j] = input.readShort();
                    }
                }
                // Always three heroes, whatever the party size. This must match the writer's loop.
                for (int heroIndex = 0; heroIndex < 3; heroIndex++) {
                    game.heroes[heroIndex].classId = input.readByte();
                    game.heroes[heroIndex].hp = input.readShort();
                    game.heroes[heroIndex].mp = input.readShort();
                    game.heroes[heroIndex].status = input.readByte();
                    game.heroes[heroIndex].exp = input.readInt();
                    for (int i = 0; i < game.heroes[heroIndex].skillIds.length; i++) {
                        for (int j = 0; j < game.heroes[heroIndex].skillIds[i].length; j++) {
                            game.heroes[heroIndex].skillIds[i][j] = input.readByte();
                        }
                    }
                    byte equipCount = input.readByte();
                    if (equipCount != 0) {
                        game.heroes[heroIndex].equipIds = new byte[equipCount];
                        for (int i = 0; i < game.heroes[heroIndex].equipIds.length; i++) {
                            game.heroes[heroIndex].equipIds[i] = input.readByte();
                        }
                    }
                }
            }
            bytes.close();
            input.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void drawLabeledPanel(int x, int y, int width, int height, int layer, boolean highlight, String label) {
        drawFramedBox(x, y, width, height, 15062383, layer, false);
        Painter.drawText((byte) 4, label, x + width / 2 + 1, y + height / 2, 33, highlight ? 999858 : 0, layer);
    }
}
