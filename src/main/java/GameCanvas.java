/*
 * Implements the game's full-screen canvas as a state machine. currentState picks, once per paint,
 * which screen is drawn and how keyPressed reacts, and setState is the usual way to switch between
 * states. Screens queue sprites and text through Painter, and flushDrawQueue sorts that queue by
 * Painter.depthKeys and draws it at the end of paint. Shared statics such as counter, frame and
 * pageIndex drive cursors, timers and animation; setState clears counter and pageIndex on each
 * switch. Party, bag and hero data live in GameWorld and are read and changed by the menu, shop,
 * equipment, skill and refine screens. Both save slots and a 20-byte purchase buffer are kept in
 * one RecordStore: records 1 and 2 hold the slots and record 3 holds the buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens here lay out against a 240x320 area offset by the camera or by x and y. The static
 * counter and frame drive timers, cursors and animation.
 */
// 主要用于显示游戏界面和与游戏逻辑的交互
public final class GameCanvas extends Canvas {
	public static byte pendingCommand = 0;

	/**
	 * Most layout code below uses the literals 240 and 320 directly, and centring math such as
	 * (240 - w) / 2 assumes this size; these constants name the same area.
	 */
	public static final int screenWidth = 240, screenHeight = 320;

	/**
	 * Three system fonts. paint sets the small one on the Graphics every frame, and fontHeight is
	 * taken from it once, when the class loads.
	 */
	protected static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL),
			fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM),
			fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);

	/**
	 * Besides being the line height, this value is the horizontal cell width for per-character
	 * text in drawList and drawTaskLog, and the row height in drawOptionMenu.
	 */
	public static int fontHeight = font.getHeight();

	/**
	 * Raw key codes as keyPressed receives them. The directional and soft keys are negative device
	 * codes and are compared directly, not through getGameAction.
	 */
	public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3,
			KEY_RIGHT = -4, KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7,
			KEY_FIRE = -5, KEY_BACK = -11;

	/**
	 * These equal the character codes of '0' to '9', '*' and '#', which are the codes keyPressed
	 * gets from the keypad.
	 */
	public static final byte KEY_NUM0 = 48, KEY_NUM1 = 49, KEY_NUM2 = 50,
			KEY_NUM3 = 51, KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54,
			KEY_NUM7 = 55, KEY_NUM8 = 56, KEY_NUM9 = 57, KEY_STAR = 42,
			KEY_POUND = 35;

	/**
	 * Each DIR_ value equals the matching KEY_ direction. The other ids equal their own numbers,
	 * but paint and keyPressed switch on the plain numeric literals, so these names are only
	 * aliases.
	 */
	protected static final byte DIR_LEFT = -3, DIR_DOWN = -2, DIR_UP = -1,
			DIR_RIGHT = -4, ACTION_FIRE = -5, MODE_IDLE = 0, MODE_MENU = 1,
			MODE_ID_2 = 2, MODE_ID_3 = 3, MODE_ID_4 = 4, MODE_ID_5 = 5,
			MODE_ID_6 = 6, MODE_ID_7 = 7, MODE_ID_8 = 8, MODE_ID_9 = 9,
			MODE_ID_10 = 10, MODE_ID_11 = 11, MODE_ID_12 = 12,
			MODE_ID_13 = 13, MODE_ID_14 = 14, MODE_ID_15 = 15, MODE_ID_16 = 16,
			MODE_ID_17 = 17, MODE_ID_18 = 18, MODE_ID_19 = 19, MODE_ID_20 = 20,
			ACT_CONFIRM = 21, MODE_ID_22 = 22, MODE_ID_23 = 23, MODE_ID_24 = 24,
			ACT_CANCEL = 25, MODE_ID_26 = 26, MODE_ID_27 = 27, MODE_ID_28 = 28,
			MODE_ID_29 = 29, MODE_ID_30 = 30, MODE_ID_31 = 31, MODE_ID_32 = 32,
			MODE_ID_33 = 33, MODE_ID_34 = 34, MODE_ID_35 = 35, MODE_ID_37 = 37,
			MODE_ID_38 = 38, MODE_ID_NEG50 = -50, MODE_ID_39 = 39,
			MODE_ID_40 = 40, MODE_ID_41 = 41, CMD_S = 42, MODE_ID_43 = 43,
			MODE_ID_45 = 45, MODE_ID_46 = 46, MODE_ID_47 = 47, MODE_ID_48 = 48,
			MODE_ID_49 = 49, MODE_ID_50 = 50, MODE_ID_51 = 51, ACT_REFRESH = 52,
			MODE_ID_53 = 53, MODE_ID_54 = 54, MODE_ID_55 = 55, MODE_ID_56 = 56,
			ACT_CLOSE = 57;

	/**
	 * Both start at DIR_DOWN (-2). Apart from the initial value, backState is only written by
	 * setState.
	 */
	static byte currentState = DIR_DOWN, backState = DIR_DOWN;

	/**
	 * Shared by whichever screen is active. It serves as a menu row (title 0..5, system menu 0..4,
	 * store rows), as a page or first visible line (about, help, more games), or as a frame timer
	 * (wait, credits, exit, crawl, purchase send). setState resets it to 0 on every switch, so
	 * each screen starts on its first row or first frame.
	 */
	static int counter = 0, pauseCounter = 0;

	/**
	 * Incremented once at the top of every paint and not reset anywhere in this class. Animations
	 * use frame % n, such as the 4-step arrow bob or the 3-step blink.
	 */
	public static int frame = 0;

	/**
	 * The single GameWorld, created in the constructor. It is static so the static helpers, such
	 * as drawSparks, can use its random generator.
	 */
	static GameWorld game;

	/**
	 * Set in the constructor to the canvas being built.
	 */
	static GameCanvas instance;

	/**
	 * Music player used for the title theme, for volume changes and for resuming after the pause
	 * screen.
	 */
	Controller music = new Controller();

	int scrollX = 0, scrollY = 0;

	/**
	 * Target of the wait screen in state 43. showWaitScreen passes it to setState two frames after
	 * entry.
	 */
	byte nextState;

	public static String crawlText;

	/**
	 * Rows of the in-game system menu (state 3). keyPressed case 3 maps them by index: row 0 goes
	 * to the world, 1 to the save slots, 2 to help, 3 to sound settings and 4 to the
	 * return-to-title screen. The order must stay in step with that switch.
	 */
	String[] mainMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355" };

	/**
	 * Drawn row of the character menu (state 31), wrapping over activeSlots.length. keyPressed
	 * maps the row position to a screen, not the icon drawn on that row.
	 */
	byte menuCursorPos;

	/**
	 * Sprite rows drawn down the character menu. drawCharacterMenu rebuilds this every frame, with
	 * six entries normally and seven above functionMax 3, and its length also bounds
	 * menuCursorPos.
	 */
	byte[] activeSlots = { 0, 1, 2, 3, 4, 5 };

	/**
	 * Index lists into iconRects, three frames each, so frame % 3 animates a marker. The marker on
	 * row 0 uses iconRects 0..2 directly instead.
	 */
	byte[] slotOrderA = { 3, 4, 5 }, slotOrderB = { 6, 7, 8 };

	/**
	 * Nine {x, y, width, height} source rectangles of sprite 276, laid out as a 3 by 3 grid of 26
	 * by 13 cells.
	 */
	byte[][] iconRects = { { 0, 0, 26, 13 }, { 26, 0, 26, 13 },
			{ 52, 0, 26, 13 }, { 0, 13, 26, 13 }, { 26, 13, 26, 13 },
			{ 52, 13, 26, 13 }, { 0, 26, 26, 13 }, { 26, 26, 26, 13 },
			{ 52, 26, 26, 13 } };

	/**
	 * Set by showSpiritMenu every frame. keyPressed case 30 reads its length to know whether the
	 * soul actions exist and to clamp equipCursor.
	 */
	String[] buttonLabels;

	/**
	 * equipCursor is the spirit menu row, equipSlot is the selected equipment slot 0..2, and
	 * cursor is the position in soulList on the soul picker.
	 */
	byte equipCursor, equipSlot, cursor;

	/**
	 * Selected recipe. It indexes both EffectData.recipes and GameWorld.flags, and keyPressed
	 * wraps it over the length of flags.
	 */
	private byte formulaIndex;

	/**
	 * Parallel to soulList: soulSlots[i] is the bag slot that soulList[i] was copied from, so
	 * attachSoul can take the item out of the right bag row.
	 */
	byte[] soulSlots;

	/**
	 * Rows in both arrays use the bag layout {count, state, itemId}.
	 */
	byte[][] soulList, filteredItems;

	byte[] filteredSlots;

	/**
	 * Index of the highlighted grid slot on the inventory, sell and shop screens. keyPressed keeps
	 * it within 0..bagCapacity-1.
	 */
	byte itemCursor, selectedPage;

	/**
	 * Percentage applied to list prices on the shop, sell and item info screens, using integer
	 * division; 100 means list price.
	 */
	static int priceScale = 100;

	/**
	 * Shop stock in the bag row layout, built by setShopItems with bagCapacity rows. Rows past the
	 * stock stay all zero.
	 */
	byte[][] shopItems;

	/**
	 * Quantity on the buy panel, 1..9, wrapping in both directions.
	 */
	byte buyCount;

	/**
	 * One grid page is gridCols by gridRows slots, 6 by 4 = 24, drawn on a 22-pixel pitch. Item
	 * indices from 24 upward are shown on a second page.
	 */
	int gridCols = 6, gridRows = 4;

	/**
	 * Highlighted row of the item action popup, 0..confirmMax, wrapping.
	 */
	byte actionRow;

	/**
	 * confirmMax is the last valid action row and is recomputed by drawItemActions every frame.
	 * confirmChoice is 0 or 1 on the two-button prompts. memberCursor picks the target party
	 * member.
	 */
	byte confirmMax, confirmChoice, memberCursor;

	/**
	 * Set by the confirm key on the sell, buy and target screens. The next paint of that screen
	 * performs the action and clears the flag, so these actions always run inside paint rather
	 * than in keyPressed.
	 */
	boolean actionPending;

	/**
	 * skillCount mirrors the number of skills the shown hero has. drawSkillList refreshes it and
	 * sets it to 0 when the hero has no skills.
	 */
	byte skillCursor, skillCount;

	/**
	 * True when the highlighted skill has a nonzero training cost. drawSkillList sets it and the
	 * state 23 confirm key reads it.
	 */
	boolean canLearnLong;

	/**
	 * Selected save slot, 0 or 1.
	 */
	byte saveCursor;

	/**
	 * True from the save confirm until saveSlot finishes or fails. While it is set, drawSaveSlots
	 * runs the saving prompt every frame and the slot screen ignores the back and cursor keys.
	 */
	boolean busy;

	/**
	 * Left edge of the sliding banner. Each drawSlideBanner call moves it one pixel left, and
	 * nothing in this class resets it.
	 */
	static int bannerX = 210;

	/**
	 * Eight 6 by 5 source rectangles of the spark sprite.
	 */
	static byte[][] sparkFrames = { { 0, 0, 6, 5 }, { 6, 0, 6, 5 },
			{ 12, 0, 6, 5 }, { 18, 0, 6, 5 }, { 24, 0, 6, 5 }, { 30, 0, 6, 5 },
			{ 36, 0, 6, 5 }, { 42, 0, 6, 5 } };

	/**
	 * Fifteen sparks with seven fields each: x, y, animation frame, fall speed, horizontal spread,
	 * drift and vertical burst.
	 */
	static short[][] sparks = new short[15][7];

	/**
	 * Calls since the current spark burst started; 0 means a new burst is spawned on the next
	 * call.
	 */
	static int sparkTimer = 0;

	/**
	 * Number of frames during which keyPressed ignores every key; paint counts it down by one per
	 * frame.
	 */
	static byte keyDelay = 0;

	byte fadeLevel = 0;

	/**
	 * Loading-screen tips. drawSceneLoading picks one at random and wraps it into 11-character
	 * lines.
	 */
	String[] tipsText = {
			"\u5b9a\u65f6\u4fdd\u5b58\u6e38\u620f\u662f\u4e2a\u5f88\u597d\u7684\u4e60\u60ef",
			"\u6218\u6597\u4e2d\u5df1\u65b9\u884c\u52a8\u65f6\u6309\u6570\u5b570\u53f7\u952e\u53ef\u4ee5\u81ea\u52a8\u6218\u6597\uff0c\u518d\u6b21\u6309\u4e0b\u53d6\u6d88",
			"\u5f53\u4f60\u5fd8\u4e86\u8981\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u6309\u4e0b\u952e\u76d8*\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4efb\u52a1",
			"\u8d2d\u4e70\u5546\u57ce\u4e2d\u7684\u529f\u80fd\u53ef\u4ee5\u5e2e\u60a8\u66f4\u597d\u7684\u9a70\u9a8b\u6e38\u620f",
			"\u5b9d\u7bb1\u91cc\u9762\u7684\u9053\u5177\u6709\u52a9\u4e8e\u4f60\u7684\u5192\u9669\uff0c\u5c3d\u91cf\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u5b9d\u7bb1",
			"\u6218\u6597\u4e2d\u4e5f\u53ef\u4ee5\u4e70\u6062\u590d\u9053\u5177\uff0c\u4f46\u662f\u4ef7\u683c\u8981\u6bd4\u5e73\u65f6\u8d35\u70b9",
			"\u5230\u8fbe\u4e00\u5b9a\u7b49\u7ea7\u540e\u89d2\u8272\u4f1a\u5b66\u4f1a\u65b0\u7684\u62db\u5f0f\uff0c\u523030\u7ea7\u65f6\u6bcf\u4f4d\u4e3b\u89d2\u4f1a\u9886\u609f\u5230\u6700\u7ec8\u62db\u5f0f",
			"\u4e2d\u6bd2\u540e\u8981\u53ca\u65f6\u89e3\u9664\u6389\uff0c\u6240\u6709\u7684BOSS\u90fd\u514d\u75ab\u6bd2",
			"\u6218\u6597\u4e2d\u53d1\u73b0\u654c\u4eba\u7684\u7b49\u7ea7\u662f\uff1f\uff1f\u65f6\uff0c\u90a3\u662f\u5267\u60c5\u5b89\u6392\u7684\u5fc5\u8f93\u6218\u6597\uff0c\u522b\u6d6a\u8d39\u836f\u4e86",
			"\u6253\u602a\u83b7\u5f97\u7684\u4fee\u4e3a\u7528\u5904\u5e7f\u6cdb\uff0c\u8981\u5408\u7406\u7684\u5206\u914d\u4fee\u4e3a\u7684\u7528\u5904",
			"\u4fee\u70bc\u6280\u80fd\u53ef\u4ee5\u63d0\u5347\u6280\u80fd\u5a01\u529b\uff0c\u4f46\u662f\u6280\u80fd\u6d88\u8017\u4e5f\u4f1a\u53d8\u5927",
			"\u6ce8\u7075\u9700\u8981\u548c\u88c5\u5907\u540c\u7b49\u7ea7\u7684\u7075\u77f3\uff0c\u7075\u77f3\u53ef\u4ee5\u901a\u8fc7\u5f00\u5b9d\u7bb1\uff0c\u8dd1\u5267\u60c5\u548c\u5546\u5e97\u8d2d\u4e70\u83b7\u5f97",
			"\u602a\u7269\u7684\u8840\u8d8a\u4f4e\uff0c\u6444\u9b42\u6280\u80fd\u7684\u6210\u529f\u7387\u8d8a\u5927\uff0c\u5bf9BOSS\u4f7f\u7528\u6444\u9b42\u6280\u80fd\u662f\u65e0\u6548\u7684",
			"\u70bc\u5316\u914d\u65b9\u6563\u843d\u5728\u4e16\u754c\u7684\u5404\u4e2a\u89d2\u843d\u4e2d", };

	/**
	 * Tip shown on the loading screen. It is chosen when stepIndex is 1 and drawn on the other
	 * steps.
	 */
	String currentTip;

	/**
	 * Opening story passed to game.showText when the first scene of a new game finishes loading.
	 */
	String storyText = "\u5343\u5e74\u524d\uff0c\u4e5d\u5e7d\u9b54\u795e\u7f57\u5239\u624b\u6301\u9b54\u5251\u51b7\u6708\uff0c\u4e3a\u5c06\u9b54\u754c\u5f15\u5165\u4eba\u4e16\uff0c\u4e0e\u4eba\u7687\u4f0f\u7fb2\u5927\u6218\u4e8e\u6df7\u6c8c\u4e4b\u4e2d\uff0c\u5929\u5730\u4e4b\u95f4\u4e00\u7247\u660f\u6697\u3002\u4f46\u6700\u7ec8\uff0c\u4f0f\u7fb2\u5728\u5973\u5a32\u7684\u5e2e\u52a9\u4e0b\uff0c\u6218\u80dc\u4e86\u7f57\u5239\uff0c\u5e76\u5c06\u5176\u8eaf\u4f53\u5c01\u5370\u4e8e\u4e5d\u5e7d\u4e4b\u4e2d\uff0c\u800c\u9b54\u5251\u51b7\u6708\u4e5f\u957f\u7720\u4e8e\u4eba\u4e16\u3002";

	static byte soundVolume;

	/**
	 * Speaker label of the dialog list. openList appends a full-width colon unless the title is
	 * the literal string "null", and drawList hides the label in that case.
	 */
	static String headerText;

	static boolean isPaused = false;

	/**
	 * Highlighted row of the option menu; the cancel key sets it to -1.
	 */
	static int listIndex;

	/**
	 * Help text under the option menu. The literal string "null" hides both the text and the
	 * soft-key frame.
	 */
	static String caption;

	/**
	 * Rows of the option menu in state 24; the box height is derived from their count.
	 */
	static String[] choiceLines;

	/**
	 * Lets the right soft key cancel the option menu. When false, only confirm closes it.
	 */
	static boolean isAnimating;

	public static final int MAX_SLOTS = 7;

	/**
	 * One-character strings produced by parseLines, drawn one per cell by drawList.
	 */
	static String[] listChars;

	/**
	 * Colour code for the entry of listChars at the same index; 'A' is the default.
	 */
	static char[] listColors;

	final static byte VISIBLE_ROWS = 10, PAGE_COUNT = 2;

	/**
	 * Index of the first character on the dialog page now shown.
	 */
	static int pageStart;

	/**
	 * pageCount is shared by every paged screen and recomputed by each draw before use. pageEnd is
	 * how far the dialog has been revealed, headIndex is the portrait number or -1 for none, and
	 * align 0 puts the portrait on the left while any other value puts it on the right.
	 */
	static int pageCount, pageEnd, savedPageStart, headIndex, align;

	/**
	 * Set by the fire or 5 key in the dialog states and consumed by the next drawList call.
	 */
	static boolean advanceRequested;

	/**
	 * cellSize is the cell size used by the intro and wipe transitions. wipeColumn is the wipe's
	 * frame count; both wipe users share it, and animateWipe resets it when a wipe finishes.
	 */
	static byte cellSize = 15, wipeColumn;

	// publisher and contact lines
	private static final String[] aboutLines = {
			"\u793a\u4f8b\u79d1\u6280\u4e2d\u56fd\u5730\u533a",
			"\u72ec\u5bb6\u53d1\u884c\u793a\u4f8b\u79d1\u6280",
			"\u662f\u793a\u4f8b\u96c6\u56e2\u65d7\u4e0b\u77e5\u540d",
			"\u624b\u673a\u6e38\u620f\u53d1\u884c\u5546",
			"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u793a\u4f8b\u7f51",
			"\u7f51\u5740\uff1agames.example",
			"\u5ba2\u670d\u7535\u8bdd\uff1a4000000000",
			"\u90ae\u7bb1\uff1asupport@", "games.example" };

	/**
	 * Rows per page, overwritten by each screen before use: 2 for item info, 3 for skill
	 * descriptions, 9 on the purchase page and 11 on the about and help pages.
	 */
	int linesPerPage = 9;

	/**
	 * Help topic index into helpTitles and helpPages.
	 */
	int helpPage = 0;

	/**
	 * While up is held, drawHelp moves the view one line per frame; keyReleased clears the flag.
	 */
	boolean scrollUp;
	/**
	 * Down-key counterpart of scrollUp.
	 */
	boolean downHeld;

	/**
	 * One title per help topic, parallel to helpPages.
	 */
	String[] helpTitles = { "\u3010\u6545\u4e8b\u80cc\u666f\u3011",
			"\u3010\u64cd\u4f5c\u4ecb\u7ecd\u3011", "\u3010\u4fee\u70bc\u3011",
			"\u3010\u6ce8\u7075\u3011", "\u3010\u9644\u9b42\u3011",
			"\u3010\u70bc\u5316\u3011" };

	/**
	 * One array of lines per topic. drawHelp scrolls a topic line by line rather than page by
	 * page.
	 */
	private static final String[][] helpPages = {
			{ "     \u5343\u5e74\u524d\uff0c\u4e5d\u5e7d\u9b54\u795e\u7f57",
					"\u5239\u624b\u6301\u9b54\u5251\u51b7\u6708\uff0c\u4e3a\u5c06\u9b54\u754c",
					"\u5f15\u5165\u4eba\u4e16\uff0c\u4e0e\u4eba\u7687\u4f0f\u7fb2\u5927\u6218",
					"\u4e8e\u6df7\u6c8c\u4e4b\u4e2d\uff0c\u5929\u5730\u4e4b\u95f4\u4e00\u7247",
					"\u660f\u6697\u3002\u4f46\u6700\u7ec8\uff0c\u4f0f\u7fb2\u5728\u5973\u5a32",
					"\u7684\u5e2e\u52a9\u4e0b\uff0c\u6218\u80dc\u4e86\u7f57\u5239\uff0c\u5e76",
					"\u5c06\u5176\u8eaf\u4f53\u5c01\u5370\u4e8e\u4e5d\u5e7d\u4e4b\u4e2d\uff0c",
					"\u800c\u9b54\u5251\u51b7\u6708\u4e5f\u957f\u7720\u4e8e\u4eba\u4e16\u3002" },
			{ "\u65b9\u5411\u4e0a\u952e\uff08\u6570\u5b572\u952e\uff09\uff1a",
					"-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u4e0a\u79fb",
					"\u65b9\u5411\u4e0b\u952e\uff08\u6570\u5b578\u952e\uff09\uff1a",
					"-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u4e0b\u79fb",
					"\u65b9\u5411\u5de6\u952e\uff08\u6570\u5b574\u952e\uff09\uff1a",
					"-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u5de6\u79fb",
					"\u65b9\u5411\u53f3\u952e\uff08\u6570\u5b576\u952e\uff09\uff1a",
					"-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u53f3\u79fb",
					"\u786e\u5b9a\u952e\uff08\u6570\u5b575\u952e\uff09\uff1a",
					"-\u89d2\u8272\u5bf9\u8bdd\u6216\u786e\u5b9a\u9009\u62e9", "\u5de6\u8f6f\u952e\uff1a",
					"-\u89d2\u8272\u5c5e\u6027\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a",
					"-\u8fd4\u56de\u6216\u53d6\u6d88\u9009\u62e9", "*\u952e\uff1a", "-\u4efb\u52a1\u5feb\u6377\u952e",
					"\u6218\u6597\u4e2d0\u53f7\u952e\uff1a", "-\u81ea\u52a8\u6218\u6597\u5feb\u6377\u952e" },
			{ "     \u89d2\u8272\u53ef\u4ee5\u7528\u81ea\u8eab\u7684",
					"\u4fee\u4e3a\u5728\u3010\u62db\u5f0f\u3011\u754c\u9762\u4fee",
					"\u70bc\u6280\u80fd\u7b49\u7ea7\uff0c\u6280\u80fd\u4fee\u70bc",
					"\u540e\u5a01\u529b\u5f97\u5230\u52a0\u5f3a\uff0c\u4f46\u662f",
					"\u6d88\u8017\u4e5f\u4f1a\u63d0\u9ad8\u3002" },
			{ "     \u89d2\u8272\u53ef\u4ee5\u7528\u81ea\u8eab\u7684",
					"\u4fee\u4e3a\u5728\u3010\u88c5\u5907\u3011\u754c\u9762\u7ed9",
					"\u88c5\u5907\u6ce8\u7075\uff0c\u6ce8\u7075\u4e4b\u540e\u88c5",
					"\u5907\u7b49\u7ea7\u63d0\u5347\uff0c\u5c5e\u6027\u5927\u5e45",
					"\u5ea6\u63d0\u9ad8\uff0c\u6bcf\u4ef6\u88c5\u5907\u603b\u5171", "\u53ef\u4ee5\u6ce8\u707510\u6b21\u3002",
					"     \u6ce8\u7075\u65f6\u9700\u8981\u6d88\u8017\u89d2",
					"\u8272\u5927\u91cf\u7684\u4fee\u4e3a\uff0c\u88c5\u5907\u7b49",
					"\u7ea7\u8d8a\u9ad8\uff0c\u9700\u8981\u7684\u4fee\u4e3a\u5c31",
					"\u8d8a\u591a\uff0c\u628a\u63e1\u6ce8\u7075\u7684\u65f6\u673a",
					"\u662f\u6700\u4e3a\u5173\u952e\u7684\u3002", "     \u6bcf\u6b21\u6ce8\u7075\u90fd\u9700\u8981\u6d88",
					"\u8017\u4e00\u5757\u548c\u88c5\u5907\u540c\u7b49\u7ea7\u7684",
					"\u7075\u77f3\u3002\u7075\u77f3\u53ef\u4ee5\u901a\u8fc7\u5f00",
					"\u5b9d\u7bb1\u548c\u5728\u5546\u5e97\u8d2d\u4e70\u83b7\u5f97\u3002" },
			{ "     \u89d2\u8272\u5b66\u4f1a\u3010\u6444\u9b42\u3011",
					"\u6280\u80fd\u540e\uff0c\u53ef\u4ee5\u5728\u91ce\u5916\u6218",
					"\u6597\u65f6\u4f7f\u7528\u8be5\u6280\u80fd\u6444\u53d6\u602a",
					"\u7269\u9b42\u9b44\uff0c\u602a\u7269\u7684\u751f\u547d\u8d8a",
					"\u5c11\uff0c\u6444\u9b42\u7684\u6210\u529f\u7387\u8d8a\u9ad8\u3002",
					"     \u602a\u7269\u9b42\u9b44\u53ef\u4ee5\u5728",
					"\u3010\u88c5\u5907\u3011\u754c\u9762\u7ed9\u88c5\u5907\u9644",
					"\u9b42\uff0c\u9644\u9b42\u540e\u7684\u88c5\u5907\u5c5e\u6027",
					"\u5f97\u5230\u52a0\u5f3a\u3002\u9b42\u9b44\u53ef\u4ee5\u901a",
					"\u8fc7\u3010\u6444\u9b42\u3011\uff0c\u3010\u70bc\u5316\u3011",
					"\u548c\u5546\u5e97\u8d2d\u4e70\u83b7\u5f97\u3002" },
			{ "     \u3010\u70bc\u5316\u3011\u754c\u9762\u53ef\u4ee5",
					"\u70bc\u5316\u66f4\u5f3a\u5927\u7684\u9b42\u9b44\uff0c\u968f",
					"\u7740\u6e38\u620f\u8fdb\u7a0b\u7684\u63a8\u8fdb\uff0c\u5b8c",
					"\u6210\u4e00\u4e9b\u4e8b\u4ef6\u6216\u8005\u4efb\u52a1\uff0c",
					"\u4f1a\u83b7\u5f97\u65b0\u7684\u70bc\u5316\u914d\u65b9\u3002" } };

	/**
	 * Number of reachable help topics, functionMax + 2, set each time drawHelp runs.
	 */
	private byte helpPageCount;

	/**
	 * Labels of the sound settings rows, drawn 30 pixels apart; keyPressed handles row 0 only.
	 */
	String[] optionLabels = new String[] {
		"音量"
	};

	/**
	 * Set by every accepted key press and cleared by every key release.
	 */
	static boolean fireHeld;

	boolean upPressed = false;
	boolean downPressed = false;

	/**
	 * True while fire, 5 or the left soft key is held. setState and keyReleased clear it.
	 */
	public static boolean anyKeyHeld = false;

	/**
	 * Set when a new game starts, so the story text shows once when the first scene finishes
	 * loading.
	 */
	static boolean introPending;

	/**
	 * Player position passed to setPending during the state 42 stage change.
	 */
	int animX, animY;

	/**
	 * Step of the message slide, 0..15; drawMessage explains the steps.
	 */
	public static byte messageStep;

	/**
	 * Lines of the current popup message; null means there is nothing to draw.
	 */
	public static String[] messageLines;

	final static byte MAX_BAG = 15;

	/**
	 * True while a showMessage popup is up. paint draws the popup over the current screen, and
	 * keyPressed ignores keys until it finishes.
	 */
	public static boolean paused;

	/**
	 * Checked only in state 7. When set, the next paint switches straight to the pause screen, and
	 * the pause screen clears it.
	 */
	boolean isMenuOpen = false;

	/**
	 * State to return to after the pause screen, saved by showNotify.
	 */
	byte resumeState;

	/**
	 * Scroll position kept between drawScrollingText calls.
	 */
	int scrollPos = 0;

	protected static final byte CODE_A = 65;

	/**
	 * Text page on the item, skill, task log and purchase screens; setState resets it to 0.
	 */
	static byte pageIndex;

	/**
	 * Index into EffectData.storyLines for the task log; it is saved with the game.
	 */
	static short taskIndex;

	/**
	 * Like listChars, but for the task log.
	 */
	static String[] taskChars;

	static char[] taskColors;

	/**
	 * Opened and closed around each save or load operation instead of being held open.
	 */
	static RecordStore recordStore;

	/**
	 * Number of save slots; the arrays below are sized from it when the class loads.
	 */
	static byte slotCount = 2;

	/**
	 * Per slot: month, day, hour and minute of the save. A day of 0 marks an empty slot, both on
	 * the slot screen and in loadSlot.
	 */
	static byte[][] saveTimes = new byte[slotCount][4];

	/**
	 * Party hero indices per slot, read from the record header for the slot screen.
	 */
	static byte[][] saveParties = new byte[slotCount][];

	/**
	 * classId of each party member per slot, parallel to saveParties and shown beside each
	 * portrait.
	 */
	static byte[][] saveClasses = new byte[slotCount][];

	/**
	 * Taken fresh on every saveSlot call, so the stamp reflects the time of the save.
	 */
	Calendar calendar;

	/**
	 * Progress of the one-step-per-frame save in saveSlot, 0..8.
	 */
	byte saveStep;

	/**
	 * Purchase index 0..11 on the detail page. It selects the saveBuffer flag, the text shown and
	 * what applyPurchase grants.
	 */
	static int menuIndex = 0;

	/**
	 * Persistent purchase flags indexed by purchase number, where 1 means bought. The buffer is
	 * stored as record 3 of the save store, and selectItem opens a purchase only while its flag is
	 * 0.
	 */
	static byte[] saveBuffer = new byte[20];

	public static final int MENU_OPTION_0 = 0, MENU_OPTION_1 = 1,
			MENU_OPTION_2 = 2, MENU_OPTION_3 = 3, MENU_OPTION_4 = 4,
			MENU_OPTION_5 = 5, MENU_OPTION_6 = 6, MENU_OPTION_7 = 7,
			ITEM_OFFSET = 8, MENU_OPTION_9 = 9, MENU_OPTION_10 = 10,
			MENU_OPTION_11 = 11;

	protected static final byte CMD_C = 99, CMD_B = 98;

	/**
	 * Number of entries shown in the store (state 98); the store cursor wraps at this count. It is
	 * also saved with the game and gates a message in the world key handler.
	 */
	static byte difficulty = 2;

	/**
	 * Purchase index for each store row, rebuilt by drawMainMenu every frame.
	 */
	int[] optionIds;

	/**
	 * Set when the buy key is pressed on the last page of the purchase detail; it starts the send
	 * sequence in drawDetailPage.
	 */
	boolean endReached;

	/**
	 * Number of frames during which keys are ignored. Some purchases set it, and paint counts it
	 * down.
	 */
	static byte cooldown;

	protected static final byte STATE_MORE_GAMES = 115;

	/**
	 * Four entries in each list, parallel with chapterIcons; on the more-games page, counter
	 * indexes all three.
	 */
	String[] bookTitles = { "\u795e\u5973\u5929\u9b54\u5251", "\u9b54\u4ed9\u5251\u7f18-\u6843\u82b1\u52ab",
			"\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f", "\u53e3\u888b\u897f\u6e38-\u4f0f\u9b54\u5f55" },
			introTexts = {
					"\u68a6\u4e2d\u60c5\u4eba,\u4ece\u5929\u800c\u964d\u7684\u5c0f\u5a18\u5b50\u5c06\u5982\u4f55\u9009\u62e9",
					"\u5728\u534e\u4e3d\u7684\u6e38\u620f\u4e2d\u9886\u7565\u90a3\u611f\u4eba\u81f3\u6df1\u7684\u6545\u4e8b",
					"\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f",
					"09\u7206\u7b11\u539f\u521b\u6e38\u620f\u5f3a\u52bf\u767b\u9646\uff0c\u8ba9\u5bd2\u51ac\u6b22\u4e50\u5e38\u5728" };

	/**
	 * Frames the current title has been shown on the more-games page.
	 */
	byte titleTimer;

	short[] chapterIcons = { 179, 180, 181, 182 };

	/**
	 * Feature unlock level, saved with the game. Above 0 it enables skill training, above 1 spirit
	 * upgrades, above 2 the soul actions and above 3 the refine menu; it also sets the number of
	 * help topics.
	 */
	static byte functionMax = 0;

	/**
	 * Full-screen mode gives the whole 240 by 320 area to the layout. instance is set before the
	 * GameWorld is created.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		game = new GameWorld();
	}

	/**
	 * Shows a mask with a centred wait label while state 43 is active. The label is queued on the
	 * first frame, with counter 0, so it is already on screen before Painter.prepareResources runs
	 * on the next frame.
	 */
	void showWaitScreen() {
		game.drawMask(0, 0);
		Painter.drawText((byte) 4, "请稍候", WorldMap.cameraX + 120, WorldMap.cameraY
				+ 160, 33, 0xFFFFFF, 1);
		if (counter == 1) {
			Painter.prepareResources(new int[0]);
		}
		// Two calls after entry, the canvas switches to the state stored in nextState. setState sets
		// counter back to 0, so the next wait screen starts its count again.
		if (++counter >= 2) {
			setState(nextState);
		}
	}

	/**
	 * Every state change should go through here. The previous state is saved in backState, and
	 * counter and pageIndex are cleared so the new state starts fresh. anyKeyHeld is dropped so a
	 * key held during the switch is not read by the new state. Passing the current state again
	 * overwrites backState with that same value.
	 */
	public static void setState(byte state) {
		counter = 0;
		backState = currentState;
		currentState = state;
		anyKeyHeld = false;
		pageIndex = 0;
	}

    /**
     * Fills the whole view with opaque black at layer 0, beneath everything else the screen
     * queues.
     */
    public void drawPanel() {
        Painter.draw((byte) 1, WorldMap.cameraX, WorldMap.cameraY, 240, 320, true, 20, 0x000000, 0);
    }

    /**
     * Scrolls crawlText up over black with bars at the top and bottom, then switches to state 7.
     * While the crawl runs, keyPressed case 39 lets the player nudge counter up or down, and the
     * left soft key skips it.
     */
    public static void drawStoryCrawl(int x, int y) {
        // draws a black background
        Painter.draw((byte) 1, x, y, 240, 320, true, 20, 0x000000, 0);
        // draws the black bars at the top and bottom of the screen
        Painter.draw((byte) 1, x, y, 240, 30, true, 20, 0x000000, 10);
        Painter.draw((byte) 1, x, y + 320 - 30, 240, 30, true, 20, 0x000000, 10);
        // calculates how far the text scrolls before the screen ends
        int scrollEnd = ((splitText(crawlText, 11).length * 19) + 320 + 20) / 2;
        // displays the closing text
        for (int i = 0; i < splitText(crawlText, 11).length; i++) {
            // Line i starts 20 pixels below the bottom edge and rises 2 pixels per frame. Example:
            // with 10 lines, scrollEnd is (190 + 340) / 2 = 265, the frame on which the last line
            // has risen 530 pixels and left the top.
            Painter.draw((byte) 4, splitText(crawlText, 11)[i], WorldMap.cameraX + 120, WorldMap.cameraY + 320 + 20 + (19 * i) - (counter * 2), 33, 0xfff8a9, 2);
        }

        counter++;
        // ends automatic scrolling
        if (counter >= scrollEnd) {
            setState((byte) 7);
        }
        // draws the skip label
        Painter.draw((byte) 4, "跳过", x + 12, y + 320 - 10 + (fontHeight / 2), 36, 0xFFFFFF, 20);
    }

    /**
     * Asks whether to turn sound on; keyPressed case -4 handles the answer.
     */
    private void drawSoundPrompt(Graphics graphics) {
        fillBackground(graphics, 0x000000);
        String[] text = new String[]{"要打开声音吗？"};
        Painter.draw((byte) 4, text[0], WorldMap.cameraX + 120, WorldMap.cameraY + 160, 33, 0xffffff, 50);
        // The left and right soft-key labels use rows 0 and 2 of the label strip.
        drawArrows(0, 2, false);
    }

    /**
     * Loops an 8-frame cycle: row 0 for five frames, then rows 1, 2 and 3, each 19 pixels tall in
     * the source. Example: frame 13 gives step 5, row 1 and source y 19.
     */
    private void drawSpinner() {
        int step = frame % 8;
        byte[] frames = new byte[]{0, 0, 0, 0, 0, 1, 2, 3};
        int sourceY = frames[step];
        sourceY *= 19;
        Painter.draw(271, 184, 319, 0, sourceY, 55, 19, 36, (byte) 0, 10);
    }

    /**
     * The anchor is bottom-left at y + barHeight / 2, so the bar is centred vertically on y. The
     * fill is drawn first and the black outline over it, on the same layer.
     */
    public void drawProgressBar(int x, int y, int barWidth, int barHeight, int layer) {
        Painter.draw((byte) 1, x, y + barHeight / 2, barWidth, barHeight, true, 36, 0x4C1400, layer);
        Painter.draw((byte) 1, x, y + barHeight / 2, barWidth, barHeight, false, 36, 0x000000, layer);
    }

    /**
     * Title screen (state 2). counter selects one of six 12-pixel rows of the menu strip, so it
     * must stay within 0..5, which the left and right handlers ensure by wrapping. The sparks are
     * placed from the camera before the camera is reset to 0, 0.
     */
    private void drawTitleMenu(Graphics graphics) {
        GameCanvas.drawSparks(WorldMap.cameraX - 60, WorldMap.cameraY + 50);
        WorldMap.setCameraPos(0, 0);
        Painter.draw(190, WorldMap.cameraX, WorldMap.cameraY, 20, (byte) 0, 0);
        int image = 175;
        int menuX = 90;
        int menuY = 298;
        int row = counter;
        byte[] frames = new byte[]{0, 1, 2, 3, 4, 5};
        int sourceY = frames[row];
        sourceY *= 12;
        Painter.draw(image, menuX, menuY, 0, sourceY, 64, 12, 36, (byte) 0, 10);
        // The arrows sit on either side of the 64-pixel label drawn at x 90.
        drawArrow(92 - 9, 298 - 6, 3, 9);
        drawArrow(166 - 9, 298 - 6, 1, 9);
    }

    /**
     * Shows the exit notice and calls GameMIDlet.exitApp once counter passes 10, which keeps the
     * notice on screen for 11 frames.
     */
    private void showExitScreen(int x, int y) {
        drawPanel();
        int boxWidth = 140;
        int boxHeight = 24;
        int posX = 50;
        int posY = 148;
        drawFramedBox(x + posX, y + posY, boxWidth, boxHeight, 0xe5d56f, 1, false);

        Painter.draw((byte) 4, "正在退出游戏", x + posX + boxWidth / 2, y + posY + boxHeight / 2, 33, 0x000000, 2);
        counter++;
        if (counter > 10) {
            GameMIDlet.exitApp();
        }
    }

    private void clearState() {
    }

    /**
     * Centred box menu. Rows are 20 pixels tall, and the box height is rounded down to 16-pixel
     * steps plus one step. Example with five items: 5 * 20 / 16 = 6, so the height is 6 * 16 + 16
     * = 112, the top is (320 - 112) / 2 = 104 and the left is (240 - 96) / 2 = 72.
     */
    private void drawMenu(int x, int y, String[] values, int cursor, int layer) {
        byte length = (byte) values.length;
        int rowHeight = 20;
        int menuWidth = 96;
        int menuItemHeight = 16;
        int menuHeight = (length * rowHeight / menuItemHeight) * menuItemHeight + menuItemHeight;
        int menuCursorOffsetX = 3;
        int menuCursorOffsetY = 10;
        short menuTop = (short) ((320 - menuHeight) / 2);
        short menuLeft = (short) ((240 - menuWidth) / 2);
        drawFramedBox(x + menuLeft, y + menuTop, menuWidth, menuHeight, 0xe5d56f, layer, false);
        // The highlight uses the same row origin as the text plus an extra 10 pixels, so with its
        // bottom-left anchor it covers the 20-pixel row of the selected text.
        Painter.draw((byte) 1, x + menuLeft + menuCursorOffsetX, y + menuTop + ((menuHeight - (length * rowHeight)) / 2) + menuCursorOffsetY + (cursor * rowHeight) + menuCursorOffsetY,
                menuWidth - (menuCursorOffsetX * 2), rowHeight, true, 36, 0xc3b34f, layer);
        for (int i = 0; i < values.length; i++) {
            // Text rows start at the box top plus half the spare height plus 10. With five items,
            // row 0 is at 104 + 6 + 10 = 120.
            Painter.draw((byte) 4, values[i], x + menuLeft + 48, y + menuTop + ((menuHeight - (length * rowHeight)) / 2) + menuCursorOffsetY + (i * rowHeight), 33,
                    (cursor == i) ? 0x000000 : 0x752d11, layer);
        }
    }

    /** Renders main menu. */
    private void drawSystemMenu(int x, int y) {
        drawPanel();
        // counter is the highlighted row; keyPressed case 3 keeps it within 0..4.
        drawMenu(x, y, mainMenuItems, counter, 3);
        int rowHeight = 20;
        int menuItemHeight = 16;
        int menuHeight = ((byte) mainMenuItems.length * rowHeight / menuItemHeight) * menuItemHeight + menuItemHeight;
        short menuTop = (short) ((320 - menuHeight) / 2);
        drawArrows(0, 1, false);
    }

    /**
     * Framed title strip across the top of the view at layer 9999, above the usual panel layers.
     */
    public void drawTitleBar(String label) {
        drawFramedBox(WorldMap.cameraX + 36, WorldMap.cameraY + 5, 168, 30, 0xe5d56f, 9999, false);
        Painter.draw((byte) 4, label, WorldMap.cameraX + 120, WorldMap.cameraY + 17, 33, 0x000000, 9999);
    }

    /**
     * While the slot is selected in battle, the frame cycles through 0, 1, 2, 1 as frame advances;
     * otherwise frame 0 is shown. The second copy is drawn 24 pixels to the right with transform
     * 1.
     */
    void drawCharacterCard(Hero actor, int x, int y, int slot, int layer) {
        Painter.draw(13, 5 + x, 5 + y, actor.type * 39, 0, 39, 21, 20, (byte) 0, layer);
        byte[] arr = new byte[]{0, 1, 2, 1};
        Painter.draw(14, x, y + 2, (game.battleUi.isSelected(slot) ? arr[frame % arr.length] : 0) * 25,
                0, 25, 27, 20, (byte) 0, layer);
        Painter.draw(14, x + 24, y + 2, (game.battleUi.isSelected(slot) ? arr[frame % arr.length] : 0) * 25,
                0, 25, 27, 20, (byte) 1, layer);
        drawStatBlock(actor, x + 4, y + 30, layer);
    }

    /**
     * Three rows 11 pixels apart for hp, mp and rage, each with its current and maximum values and
     * a 39-pixel bar. Example: hp 30 of 120 gives a bar 30 * 39 / 120 = 9 pixels wide.
     */
    void drawStatBlock(Hero actor, int x, int y, int layer) {
        for (int i = 0; i < 3; i++) {
            Painter.draw(15, x, y + 7 + i * 11, 0, i * 4, 41, 4, 20, (byte) 0, layer);
            Painter.draw(20, x + 17, y + 0 + i * 11, 50, 0, 7, 7, 20, (byte) 0, layer);
        }
        Painter.draw(actor.hp, 20, x + 11, y + 7, 5, 7, 0, 1, layer);
        Painter.draw(actor.maxHp, 20, x + 25, y + 7, 5, 7, 0, 3, layer);
        Painter.draw(actor.mp, 20, x + 11, y + 18, 5, 7, 0, 1, layer);
        Painter.draw(actor.maxMp, 20, x + 25, y + 18, 5, 7, 0, 3, layer);
        Painter.draw(actor.rage, 20, x + 11, y + 29, 5, 7, 0, 1, layer);
        Painter.draw(actor.maxStat, 20, x + 25, y + 29, 5, 7, 0, 3, layer);
        Painter.draw(15, x + 1, y + 8, 0, 12, actor.hp * 39 / actor.maxHp, 2, 20, (byte) 0, layer);
        Painter.draw(15, x + 1, y + 19, 0, 14, actor.mp * 39 / actor.maxMp, 2, 20, (byte) 0, layer);
        Painter.draw(15, x + 1, y + 30, 0, 16, actor.rage * 39 / actor.maxStat, 2, 20, (byte) 0, layer);
    }

    /**
     * Character menu (state 31): party cards on the left and a column of function icons on the
     * right. Icons are 15 pixels apart, and keyPressed case 31 acts on menuCursorPos by row
     * position.
     */
    private void drawCharacterMenu(int x, int y, int layer) {
        drawPanel();
        int paddingX = 32;
        int paddingY = 58;
        drawFramedPanel(x + paddingX, y + paddingY, 176, 204, 0x443e, 0xe5d56f, layer);
        for (int i = 0; i < GameWorld.partyIndices.length; i++) {
            // Cards are 60 pixels apart, one per party member, in party order.
            drawSlotCard(x + paddingX + 3, y + paddingY + 3 + i * 60, GameWorld.heroes[GameWorld.partyIndices[i]], layer);
        }
        // The icon box holds seven rows (7 * 15 + 6 = 111 pixels) above functionMax 3, and six
        // rows (96 pixels) otherwise.
        drawFramedBox(x + paddingX + 135, y + paddingY + 3, 38, (functionMax > 3) ? 111 : 96, 0xe5d56f, layer, false);
        if (functionMax > 3) {
            // Above functionMax 3, entry 6 is inserted before entry 5.
            activeSlots = new byte[]{0, 1, 2, 3, 4, 6, 5};
        } else {
            activeSlots = new byte[]{0, 1, 2, 3, 4, 5};
        }
        // availability markers beside the first, third and fourth menu entries
        for (int i = 0; i < GameWorld.partyIndices.length; i++) {
            // The markers are drawn once per qualifying member at the same spot, so several
            // qualifying members overlap into one marker.
            if (game.isReady(GameWorld.heroes[GameWorld.partyIndices[i]])) {
                Painter.draw(276, x + paddingX + 141, y + paddingY + 7, iconRects[frame % 3], 20, (byte) 0, 2);
            }
            if (game.canLearn(GameWorld.heroes[GameWorld.partyIndices[i]])) {
                Painter.draw(276, x + paddingX + 141, y + paddingY + 7 + 30, iconRects[slotOrderA[frame % 3]], 20, (byte) 0, 2);
            }
            if (game.canUseSkill(GameWorld.heroes[GameWorld.partyIndices[i]])) {
                Painter.draw(276, x + paddingX + 141, y + paddingY + 7 + 45, iconRects[slotOrderB[frame % 3]], 20, (byte) 0, 2);
            }
        }
        // Row i shows icon activeSlots[i]. With seven rows, row 5 shows icon 6 and leads to the
        // refine screen, and row 6 shows icon 5 and leads to the system menu. With six rows, row 5
        // shows icon 5, and keyPressed sends it to the system menu because functionMax is at most
        // 3.
        for (int i = 0; i < activeSlots.length; i++) {
            Painter.draw(274, x + paddingX + 141, y + paddingY + 7 + 15 * i, 0, activeSlots[i] * 13, 26, 13, 20, (byte) 0, 1);
        }
        drawCornerFrame(x + paddingX + 136, y + paddingY + 6 + 15 * menuCursorPos, 36, 15, 1, true);
        drawGoldBar(x + paddingX + 56, y + paddingY + 202, layer);
        drawArrows(0, 1, true);
    }

    /**
     * Party card: portrait, level, stat block and a vertical experience gauge on the right.
     */
    void drawSlotCard(int x, int y, Hero actor, int layer) {
        drawFramedBox(x, y, 40 * 3 + 10, 58, 0xe5d56f, layer, false);
        drawPortrait(x + 3, y + 10 - 6, actor, layer);
        Painter.draw(272, x + 3 + 59, y + 10 - 6, 0, 52, 39, 13, 20, (byte) 0, layer);
        Painter.draw(actor.level, 285, x + 3 + 59 + 36, y - 3 + 18, 8, 10, 1, 1, layer);
        drawStatBlock(actor, x + 60 + 3 - 3, y + 18 + 3, layer);
        Painter.draw(267, x + 115, y + 4, 0, 0, 9, 50, 20, (byte) 0, layer);
        // The gauge fills upward from the bottom. Its height and source offset come from exp
        // capped at expToNext and scaled to 46 pixels. Example: exp 30 of 60 gives a 23-pixel
        // fill.
        Painter.draw(267, x + 117, y + 52, 9, 46 - Math.min(actor.exp, actor.expToNext) * 46 / actor.expToNext, 5, Math.min(actor.exp, actor.expToNext) * 46 / actor.expToNext, 36, (byte) 0, layer);
    }

    /**
     * Filled rectangle in color1 with an outline in color2, both on the same layer.
     */
    void drawFramedPanel(int x, int y, int width, int height, int color1, int color2, int layer) {
        Painter.draw((byte) 1, x, y, width, height, true, 20, color1, layer);
        Painter.draw((byte) 1, x, y, width, height, false, 20, color2, layer);
    }

    /**
     * Tab header centred on the view. The frame image is drawn twice, the second copy with
     * transform 1, and the tab icon is drawn as two 13-pixel halves taken from row selectedIndex
     * of sprite 274.
     */
    void drawHeaderIcons(int y, int selectedIndex, int layer) {
        int screenCenter = WorldMap.cameraX + 120;
        Painter.draw(279, screenCenter - 84, y, 20, (byte) 0, layer);
        Painter.draw(279, screenCenter - 0, y, 20, (byte) 1, layer);
        Painter.draw(274, screenCenter - 20, y + 3, 0, selectedIndex * 13, 13, 13, 20, (byte) 0, layer);
        Painter.draw(274, 7 + screenCenter - 0, y + 3, 13, selectedIndex * 13, 13, 13, 20, (byte) 0, layer);
    }

    /**
     * stat picks a 14-pixel column of the icon strip and a 13-pixel column of the label strip;
     * value is printed valueX pixels to the right.
     */
    private void drawMiniIcon(int x, int y, int stat, int valueX, int value, int layer) {
        Painter.draw(283, x, y, stat * 14, 0, 14, 13 - 1, 20, (byte) 0, layer);
        Painter.draw(282, x + 17, y - 1, stat * 13, 0, 13, 13, 20, (byte) 0, layer);
        Painter.draw(value, 286, x + valueX, y + 10, 5, 8, 1, 1, layer);
    }

    /**
     * Bar plus the value and the maximum; bar picks which 7-pixel fill row of sprite 270 is used.
     */
    private void drawLevelBar(int x, int y, int bar, int value, int max, int layer) {
        Painter.draw(270, x + 0, y + 1, 0, 0, 84, 11, 20, (byte) 0, layer);
        // The fill is scaled to 80 px. For example, 45 of 90 gives 40 px. The fill is clamped to full,
        // and a max of 0 throws ArithmeticException.
        Painter.draw(270, x + 0 + 2, y + 3, 0, 11 + bar * 7, Math.min(value, max) * 80 / max, 7, 20, (byte) 0, layer);
        Painter.draw(287, x + 42 - 3, y + 3, 60, 0, 6, 7, 20, (byte) 0, layer);
        Painter.draw(value, 287, x + 32, y + 10, 6, 7, 0, 1, layer);
        Painter.draw(max, 287, x + 46, y + 10, 6, 7, 0, 3, layer);
    }

    /**
     * Stat icon and label, followed by the level bar 42 pixels to the right using the same bar
     * row.
     */
    private void drawStatIcon(int x, int y, int bar, int value, int max, int layer) {
        Painter.draw(283, x, y, bar * 14, 0, 14, 13 - 1, 20, (byte) 0, layer);
        Painter.draw(282, x + 17, y - 1, bar * 13, 0, 13, 13, 20, (byte) 0, layer);
        drawLevelBar(x + 42, y + 1, bar, value, max, layer);
    }

    /**
     * Frame, face and name plate. actor.type picks a 39-pixel face column and a 13-pixel name row.
     */
    private void drawPortrait(int x, int y, Hero actor, int layer) {
        Painter.draw(268, x, y, 20, (byte) 0, layer);
        Painter.draw(13, x + 6, y + 6, actor.type * 39, 0, 39, 31, 20, (byte) 0, layer);
        Painter.draw(272, 6 + x + 1, y + 31 - 1, 0, actor.type * 13, 37, 13, 20, (byte) 0, layer);
    }

    /**
     * Character detail (states 25 and 49): portrait, level, four mini stats, and bars for
     * experience, hp, mp and rage.
     */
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
        Painter.draw(272, x + paddingX + 97, y + paddingY + 27, 0, 52, 39, 13, 20, (byte) 0, 1);
        Painter.draw(actor.level, 285, x + paddingX + 136, y + paddingY + 40, 8, 10, 1, 1, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 43, 4, 60, actor.atk, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 57, 5, 60, actor.def, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 71, 6, 60, actor.mag, 1);
        drawMiniIcon(x + paddingX + 80, y + paddingY + 85, 7, 60, actor.spd, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 106, 0, actor.exp, actor.expToNext, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 122, 1, actor.hp, actor.maxHp, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 138, 2, actor.mp, actor.maxMp, 1);
        drawStatIcon(x + paddingX + 16, y + paddingY + 154, 3, actor.rage, actor.maxStat, 1);

        // Once exp reaches expToNext, the level-up hint blinks: source row 0 on every third frame
        // and row 13 otherwise. keyPressed case 25 accepts confirm only under the same condition.
        if (actor.exp >= actor.expToNext) {
            Painter.draw(269, x + paddingX + 88 - 20, y + paddingY + 184, 0, (frame % 3) == 0 ? 0 : 13, 64, 13, 36, (byte) 0, 1);
        }
        // The arrows are shown only when there is another member to switch to with left and right.
        if (GameWorld.partyIndices.length > 1) {
            drawArrow(x + paddingX + 9, y + paddingY + 74, 3, 1);
            drawArrow(x + paddingX + 70, y + paddingY + 74, 1, 1);
        }
        drawArrows(-1, 1, true);
    }

    /**
     * Blinks between the columns at 12 and 0: column 12 for three frames, then column 0 for three.
     * row picks a 13-pixel row.
     */
    private void drawButtonIcon(int row, int x, int y, int layer) {
        Painter.draw(189, x - 6, y, (frame % 6) > 2 ? 0 : 0 + 12, row * 13, 12, 13, 36, (byte) 0, layer);
    }

    /**
     * Four-frame, 17-pixel-wide animation stepped by frame % 4.
     */
    private void drawReadyMarker(int x, int y, int layer) {
        Painter.draw(280, x, y, (frame % 4) * 17, 0, 17, 15, 36, (byte) 0, layer);
    }

    private void showSpiritMenu(int x, int y) {
        // Above functionMax 2 there are four choices, otherwise two. equipCursor must stay below the
        // current label count.
        if (functionMax > 2) {
            buttonLabels = new String[]{"注灵", "附魂", "夺魂", "取消"};
        } else {
            buttonLabels = new String[]{"注灵", "取消"};
        }
        // Layer 10 keeps the menu above the equipment page that state 30 draws first.
        drawMenu(x, y, buttonLabels, equipCursor, 10);
    }

    /** Shows the requirements and result of a spirit upgrade (注灵). */
    private void showSpiritDetail(int x, int y, Hero actor, int layer) {
        byte equipId = actor.equipSlots[equipSlot][0];
        byte slotLevel = actor.equipSlots[equipSlot][1];
        // The cost and the stone level depend on the current level, while the preview below shows
        // stats at slotLevel + 1.
        int cost = getLevelCost(slotLevel);
        String equipName = GameWorld.equips[equipId].name;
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
        // Computed the same way as in drawMessageBox, so the box drawn at +80 below falls on the
        // empty fifth line. Example: six lines give a height of 7 * 20 + 6 = 146 and a top of (320
        // - 146) / 2 = 87.
        int dialogHeight = (lineCount + 1) * lineHeight + 3 * 2;
        int dialogX = (240 - dialogWidth) / 2;
        int dialogY = (320 - dialogHeight) / 2;
        // The last line is drawn in red (0xFF0000); the others use the default message colour
        // 0xFFF8A9.
        drawMessageBox(x, y, lines, new int[]{16775337, 16775337, 16775337, 16775337, 16775337, 0xff0000}, layer);
        // box behind the upgraded stat values
        Painter.draw((byte) 0, x + dialogX + (4 + 1), y + dialogY + 3 + 80, dialogWidth - (4 + 1) * 2, lineHeight, 4, 4, true,
                20, 0xc3b34f, layer);
        Painter.draw((byte) 0, x + dialogX + (4 + 1), y + dialogY + 3 + 80, dialogWidth - (4 + 1) * 2, lineHeight, 4, 4, false,
                20, 0x83782b, layer);
        // The preview stats depend on the equipment slot kind: kind 0 shows attack and magic, 1
        // defence and speed, 2 hp and mp, each computed by calcPower at slotLevel + 1.
        switch (GameWorld.equips[equipId].slot) {
            case 0:
                drawMiniIcon(x + dialogX + 10 + 3, y + dialogY + 7 + 80, 4, 50, GameWorld.calcPower(GameWorld.equips[equipId].atkBase,
                        GameWorld.equips[equipId].atkPerRank, slotLevel + 1), layer);
                drawMiniIcon(x + dialogX + 10 + 3 + 80, y + dialogY + 7 + 80, 6, 50, GameWorld.calcPower(GameWorld.equips[equipId].magBase,
                        GameWorld.equips[equipId].magPerRank, slotLevel + 1), layer);
                break;
            case 1:
                drawMiniIcon(x + dialogX + 10 + 3, y + dialogY + 7 + 80, 5, 50, GameWorld.calcPower(GameWorld.equips[equipId].defBase,
                        GameWorld.equips[equipId].defPerRank, slotLevel + 1), layer);
                drawMiniIcon(x + dialogX + 10 + 3 + 80, y + dialogY + 7 + 80, 7, 50, GameWorld.calcPower(GameWorld.equips[equipId].spdBase,
                        GameWorld.equips[equipId].spdPerRank, slotLevel + 1), layer);
                break;
            case 2:
                drawMiniIcon(x + dialogX + 10 + 3, y + dialogY + 7 + 80, 1, 50, GameWorld.calcPower(GameWorld.equips[equipId].hpBase,
                        GameWorld.equips[equipId].hpPerRank, slotLevel + 1), layer);
                drawMiniIcon(x + dialogX + 10 + 3 + 80, y + dialogY + 7 + 80, 2, 50, GameWorld.calcPower(GameWorld.equips[equipId].mpBase,
                        GameWorld.equips[equipId].mpPerRank, slotLevel + 1), layer);
                break;
            default:
                break;
        }
    }

    /** Executes spirit upgrade animation and processes costs. */
    private void applySpiritUpgrade(Hero actor, int x, int y, int layer) {
        byte slotLevel = actor.equipSlots[equipSlot][1];
        int cost = getLevelCost(slotLevel);
        // Runs once the progress dialog finishes. canAffordSpirit checked affordability before
        // state 50 was entered, and this method does not check again.
        if (tickDialog(x, y, "注灵中", layer)) {
            // The stone is looked up with the old level, before the increment, which matches the
            // stone canAffordSpirit asked for.
            GameWorld.reduceBag(findSpiritStoneSlot(slotLevel), 1, (byte) 21, false);
            actor.exp -= cost;
            actor.equipSlots[equipSlot][1]++;
            // Clearing the soul id removes any attached soul, as the last line of the detail
            // screen warns.
            actor.equipSlots[equipSlot][2] = 0;
            actor.recalcStats();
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
        // counter rises by 2 per frame, so the dialog finishes on the 40th call. That call returns
        // before drawing, so the last frame shows no dialog.
        counter += 2;
        if (counter >= 80) {
            return true;
        }
        drawFramedPanel(x + dialogX, y + dialogY, dialogWidth, dialogHeight, 0x443e, 0xe5d56f, layer);

        Painter.draw((byte) 4, label, x + 120, y + dialogY + padding + 10, 33, 0x000000, 0x33FF33, layer);
        // Background bar
        Painter.draw(270, x + dialogX + dialogWidth / 2 - 42, y + dialogY + padding + 10 + 20 + 5, 0, 0, 84, 11, 36, (byte) 0, layer);
        // Progress fill
        Painter.draw(270, x + dialogX + dialogWidth / 2 - 40, y + dialogY + padding + 10 + 20 + 3, 0, 11,
                Math.min(80, counter * 80 / 80), 7, 36, (byte) 0, layer);
        return false;
    }

    /** Draws a message box with one line per entry, in the given colours or the default one. */
    private void drawMessageBox(int x, int y, String[] messages, int[] colors, int layer) {
        int lineHeight = 20;
        int padding = 3;
        int dialogWidth = 168;
        int lineCount = messages.length;
        // The height is one line more than the number of messages, plus padding, which leaves room
        // for the button labels. Example: three lines give 4 * 20 + 6 = 86 pixels, placed at (320
        // - 86) / 2 = 117.
        int dialogHeight = (lineCount + 1) * lineHeight + padding * 2;
        int dialogX = (240 - dialogWidth) / 2;
        int dialogY = (320 - dialogHeight) / 2;
        drawFramedPanel(x + dialogX, y + dialogY, dialogWidth, dialogHeight, 0x443e, 0xe5d56f, layer);
        for (int i = 0; i < lineCount; i++) {
            Painter.draw((byte) 4, messages[i], x + 120, y + dialogY + padding + 10 + i * lineHeight, 33,
                    colors == null ? 0xfff8a9 : colors[i], layer);
        }
        // The button labels are label rows 0 and 2, drawn in the bottom corners.
        drawButtonPair(x + dialogX, y + dialogY, dialogWidth, dialogHeight, 0, 2, layer);
    }

    /** Returns true if the hero has enough cultivation and the needed spirit stone. */
    private boolean canAffordSpirit(Hero actor) {
        byte equipId = actor.equipSlots[equipSlot][0];
        byte slotLevel = actor.equipSlots[equipSlot][1];
        int cost = getLevelCost(slotLevel);
        // Each failed check shows its own message, and the first failing check decides.
        if (actor.exp < cost) {
            showMessage(new String[]{"角色修为不够！"});
            return false;
        }
        // The stone for slotLevel is found by an item amount equal to slotLevel, while the message
        // calls it level slotLevel + 1.
        if (findSpiritStoneSlot(slotLevel) == -1) {
            showMessage(new String[]{"缺少" + (slotLevel + 1) + "级灵石！"});
            return false;
        }
        return true;
    }

    /**
     * Returns the first bag slot that has a nonzero count and holds a kind 3 item whose amount
     * equals slotLevel, or -1 if there is none. Bag rows are {count, state, itemId}, which is what
     * the indices 2 - 2 and 3 - 1 read.
     */
    public int findSpiritStoneSlot(int slotLevel) {
        for (int i = 0; i < GameWorld.bag.length; i++) {
            byte count = GameWorld.bag[i][2 - 2];
            byte itemId = GameWorld.bag[i][3 - 1];
            if (count != 0) {
                if (GameWorld.items[itemId].kind == 3 && GameWorld.items[itemId].amount == slotLevel) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first nonempty slot holding a kind 2 item with effectType 13, or -1. filterSouls
     * excludes exactly this item type, so it never appears in the list of souls to attach.
     */
    private int findSpiritSlot() {
        for (int i = 0; i < GameWorld.bag.length; i++) {
            byte count = GameWorld.bag[i][2 - 2];
            byte itemId = GameWorld.bag[i][3 - 1];
            if (count != 0) {
                if (GameWorld.items[itemId].kind == 2 && GameWorld.items[itemId].effectType == 13) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Cultivation cost of upgrading from each level 0..9; any other level costs 0. keyPressed case
     * 30 stops upgrades at level 10.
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

    /**
     * Runs when the progress dialog finishes. It copies the picked soul's item id into the slot's
     * soul field, removes one of that item from its bag slot, and rebuilds soulList because the
     * counts have changed.
     */
    private void attachSoul(int x, int y, Hero hero, int layer) {
        if (tickDialog(x, y, "附魂中", layer)) {
            hero.equipSlots[equipSlot][2] = soulList[cursor][2];
            // soulSlots[cursor] is used because the soulList rows are copies and do not record
            // their bag position.
            GameWorld.reduceBag(soulSlots[cursor], 1, (byte) 21, true);
            hero.recalcStats();
            filterSouls();
            cursor = 0;
            showMessage(new String[]{"附魂成功！", "装备属性得到加强！"});
            setState((byte) 21);
        }
    }

    /**
     * Reads the soul on the selected slot; canStealSoul made sure it is nonzero before state 53
     * was entered.
     */
    private void showSoulConfirm(int x, int y, Hero hero, int layer) {
        byte equipId = hero.equipSlots[equipSlot][0];
        byte soulId = hero.equipSlots[equipSlot][2];
        String equipName = GameWorld.equips[equipId].name;
        String soulName = GameWorld.items[soulId].name;
        drawMessageBox(x, y, new String[]{"夺取" + equipName + "上的附魂", "生成一个" + soulName, "需要夺魂珠×1"}, null, layer);
    }

    /**
     * Checks the party leader's selected slot: it must carry a soul, and the bag must hold the
     * item that findSpiritSlot looks for.
     */
    private boolean canStealSoul() {
        if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].equipSlots[equipSlot][2] == 0) {
            showMessage(new String[]{"装备上没有附魂"});
            return false;
        } else if (findSpiritSlot() == -1) {
            showMessage(new String[]{"缺少夺魂珠"});
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order matters here. The soul id is added to the bag and named in the message before the slot
     * is cleared, because both steps read it from the slot.
     */
    private void stealSoul(int x, int y, Hero hero, int layer) {
        if (tickDialog(x, y, "夺魂中", layer)) {
            int slot = findSpiritSlot();
            GameWorld.reduceBag(slot, 1, (byte) 21, false);
            // Adds one item in state 1, the {count, state, itemId} row shape used elsewhere.
            GameWorld.addToBag(new byte[]{1, 1, hero.equipSlots[equipSlot][2]}, GameWorld.bag);
            showMessage(new String[]{"得到" + GameWorld.items[hero.equipSlots[equipSlot][2]].name + "X1"});
            hero.equipSlots[equipSlot][2] = 0;
            hero.recalcStats();
            setState((byte) 21);
        }
    }

    /**
     * Previews attaching the soul under cursor to the selected slot; the last line is drawn in
     * red.
     */
    private void showAttachPreview(int x, int y, Hero hero, int layer) {
        byte equipId = hero.equipSlots[equipSlot][0];
        byte level = hero.equipSlots[equipSlot][1];
        String equipName = GameWorld.equips[equipId].name;
        String soulName = GameWorld.items[soulList[cursor][2]].name;
        drawMessageBox(x, y, new String[]{"为【" + equipName + "】", "附魂：" + soulName, "" + GameWorld.describeEquipEffect(soulList[cursor][2]), "会覆盖装备已有魂"}, new int[]{16775337, 16775337, 16775337, 16711680}, layer);
    }

    /**
     * Equipment page (states 21, 29, 30, 50, 51 and 54): three slot rows 22 pixels apart, a detail
     * area or soul picker below them, and a corner frame on the selected slot.
     */
    private void drawEquipPage(int x, int y, Hero hero) {
        drawPanel();
        int offsetX = 32;
        int offsetY = 58;
        drawFramedPanel(x + offsetX, y + offsetY, 176, 204, 17470, 15062383, 0);
        drawFramedBox(x + offsetX + 4, y + offsetY + 24, 168, 70, 15062383, 1, false);
        drawFramedBox(x + offsetX + 4, y + offsetY + 96, 168, 92, 15062383, 1, false);
        drawInfoBox(x + offsetX + 9, y + offsetY + 122, 1);
        drawHeaderIcons(y + offsetY + 3, 2, 2);
        drawPortrait(x + offsetX + 9, y + offsetY + 36, hero, 1);

        for (int slot = 0; slot < hero.equipSlots.length; ++slot) {
            byte equipId = hero.equipSlots[slot][0];
            byte level = hero.equipSlots[slot][1];
            byte soulId = hero.equipSlots[slot][2];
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

            // Slot icons are 18-pixel columns of sprite 64, indexed by slot.
            Painter.drawRegion(64, x + offsetX + 66, y + offsetY + 28 + slot * 22, slot * 18, 0, 18, 18, 20, (byte) 0, 1);
            Painter.drawRoundRect((byte) 0, x + offsetX + 86, y + offsetY + 28 + slot * 22, 82, 18, 4, 4, true, 20, equipSlot == slot ? 17470 : 12825423, 1);
            Painter.drawText((byte) 4, equipName, x + offsetX + 88, y + offsetY + 37 + fontHeight / 2 + slot * 22, 36, equipSlot == slot ? 15062383 : 7679249, 1);
            // The upgrade marker needs functionMax above 1, enough experience for the slot's level cost,
            // and a spirit stone for that level. Levels outside 0 to 9 cost 0, so the experience
            // test always passes for them.
            if (functionMax > 1 && hero.exp >= getLevelCost(level) && findSpiritStoneSlot(level) != -1) {
                drawReadyMarker(x + offsetX + 152, y + offsetY + 45 + slot * 22, 2);
            }
        }

        // These states show the selected slot's details; state 29 shows the soul picker in the
        // same place instead.
        if (currentState == 21 || currentState == 30 || currentState == 50 || currentState == 51) {
            drawEquipDetail(x + offsetX + 9, y + offsetY + 122, hero.equipSlots[equipSlot], 1);
            if (GameWorld.partyIndices.length > 1) {
                drawArrow(x + offsetX + 7, y + offsetY + 60, 3, 1);
                drawArrow(x + offsetX + 62, y + offsetY + 60, 1, 1);
            }
        }

        // Six empty boxes for the current page of the soul picker, 22 pixels apart.
        for (int slot = 0; slot < 6; ++slot) {
            Painter.drawImage(278, x + offsetX + 24 + slot * 22, y + offsetY + 100, 20, (byte) 0, 1);
        }

        // The frame animates only in state 21, the state in which the slot can be moved.
        drawCornerFrame(x + offsetX + 65, y + offsetY + 27 + equipSlot * 22, 104, 20, 2, currentState == 21);
        int perPage = 6;
        if (currentState == 29) {
            if (soulList == null) {
                drawCornerFrame(x + offsetX + 24 + cursor % perPage * 22, y + offsetY + 100, 18, 18, 2, true);
                Painter.drawText((byte) 4, "没有合适的魂", x + offsetX + 9 + 3, y + offsetY + 122 + 11 + fontHeight / 2, 36, 7679249, 1);
                return;
            }

            // Shows the page of six souls that contains cursor. Example: cursor 8 gives a page
            // start of 6, so entries 6..11 are drawn and the frame sits on box 8 % 6 = 2.
            for (int index = cursor / perPage * perPage; index < Math.min(soulList.length, cursor / perPage * perPage + perPage); ++index) {
                byte icon = GameWorld.items[soulList[index][2]].iconIndex;
                Painter.drawRegion(169, x + offsetX + 25 + (index - cursor / perPage * perPage) * 22, y + offsetY + 101, icon * 16, 0, 16, 16, 20, (byte) 0, 1);
            }

            drawItemInfo(x + offsetX + 9, y + offsetY + 122, soulList[cursor], 1);
            drawCornerFrame(x + offsetX + 24 + cursor % perPage * 22, y + offsetY + 100, 18, 18, 2, true);
            // A left arrow appears when this is not the first page, and a right arrow when entries
            // remain past this page.
            if (cursor / perPage * perPage != 0) {
                drawArrow(x + offsetX + 14, y + offsetY + 109, 3, 1);
            }

            if (soulList.length > cursor / perPage * perPage + perPage) {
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

    /**
     * Recipe list: one 16-pixel row per flag, with the highlight and frame on formulaIndex.
     */
    private void drawRefinePage(int x, int y, int layer) {
        int offsetX = 32;
        int offsetY = 58;
        drawFramedPanel(x + offsetX, y + offsetY, 176, 204, 17470, 15062383, layer);
        drawHeaderIcons(y + offsetY + 3, 6, layer);
        drawFramedBox(x + offsetX + 43, y + offsetY + 24, 90, 168, 15062383, layer, false);
        Painter.drawRect((byte) 1, x + offsetX + 88 - 39, y + offsetY + 28 + 16 * formulaIndex, 82, 17, true, 20, 17470, layer);

        for (int i = 0; i < GameWorld.flags.length; ++i) {
            // A recipe whose flag is 0 shows label row 10 of sprite 172 instead of its own row i.
            Painter.drawRegion(172, x + offsetX + 88 - 19, y + offsetY + 30 + 16 * i, 0, (GameWorld.flags[i] == 0 ? 10 : i) * 14, 38, 14, 20, (byte) 0, layer);
        }

        drawCornerFrame(x + offsetX + 88 - 40, y + offsetY + 29 + 16 * formulaIndex, 80, 15, layer, true);
        drawArrows(0, 1, true);
    }

    private void drawRecipeInfo(int x, int y, int layer) {
        drawMessageBox(x, y, buildRecipeText(), null, layer);
    }

    private void refine(int x, int y, int layer) {
        // Runs when the dialog finishes. hasRecipeMaterials was checked before state 57 was
        // entered. Materials are removed first, then one result item is added.
        if (tickDialog(x, y, "炼化中", layer)) {
            // A recipe is {result, material, count, material, count, ...}
            for (int i = 1; i < EffectData.recipes[formulaIndex].length; i += 2) {
                for (int slot = 0; slot < GameWorld.bag.length; ++slot) {
                    // Taken from one slot that holds the count, the slot hasItem found.
                    if (GameWorld.bag[slot][2] == EffectData.recipes[formulaIndex][i] && GameWorld.bag[slot][0] >= EffectData.recipes[formulaIndex][i + 1]) {
                        GameWorld.reduceBag(slot, EffectData.recipes[formulaIndex][i + 1], (byte) 21, false);
                        break;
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
        int materialCount = (EffectData.recipes[formulaIndex].length - 1) / 2;
        String[] lines = new String[3 + materialCount];
        lines[0] = "炼化" + resultName;
        lines[1] = GameWorld.describeEquipEffect(resultId);
        lines[2] = "需要：";
        int line = 3;

        for (int i = 1; i < materialCount * 2; ++line) {
            lines[line] = GameWorld.items[EffectData.recipes[formulaIndex][i]].name + "X" + EffectData.recipes[formulaIndex][i + 1];
            i += 2;
        }

        return lines;
    }

    /**
     * Stops at the first missing material and names it in a message.
     */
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
     * True when a single slot holds the item with at least count; amounts spread over several
     * slots are not added together.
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
     * soulList collects bag rows with a nonzero count, state 1, category 2 and an effect type
     * other than 13. soulSlots records each row's bag slot at the same index. Both start from
     * null, so no match leaves both null, which drawEquipPage checks.
     */
    public void filterSouls() {
        soulList = null;
        soulSlots = null;

        for (int slot = 0; slot < GameWorld.bag.length; ++slot) {
            if (GameWorld.bag[slot][0] != 0 && GameWorld.bag[slot][1] == 1 && GameWorld.items[GameWorld.bag[slot][2]].kind == 2 && GameWorld.items[GameWorld.bag[slot][2]].effectType != 13) {
                byte[][] souls = soulList;
                soulList = GameWorld.appendRow(souls, GameWorld.bag[slot]);
                soulSlots = GameWorld.appendByte(soulSlots, (byte) slot);
            }
        }

    }

    /**
     * filteredItems packs the matching bag rows from index 0, and filteredSlots[i] holds the bag slot
     * of filteredItems[i], with -1 for unused entries. Both are filled in the same order so the
     * indices line up. A null bag leaves both null.
     */
    void rebuildFilter() {
        filteredItems = null;
        filteredSlots = null;
        if (GameWorld.bag == null) {
            return;
        }

        filteredItems = new byte[GameWorld.bagCapacity][3];
        filteredSlots = new byte[GameWorld.bagCapacity];

        for (int i = 0; i < filteredSlots.length; ++i) {
            filteredSlots[i] = -1;
        }

        for (int slot = 0; slot < GameWorld.bagCapacity; ++slot) {
            if (GameWorld.bag[slot][0] != 0 && GameWorld.bag[slot][1] == 1 && (GameWorld.items[GameWorld.bag[slot][2]].useType == 2 || GameWorld.items[GameWorld.bag[slot][2]].useType == 3)) {
                for (int i = 0; i < filteredItems.length; ++i) {
                    if (filteredItems[i][0] == 0) {
                        filteredItems[i][0] = GameWorld.bag[slot][0];
                        filteredItems[i][1] = GameWorld.bag[slot][1];
                        filteredItems[i][2] = GameWorld.bag[slot][2];
                        break;
                    }
                }

                for (int i = 0; i < filteredSlots.length; ++i) {
                    if (filteredSlots[i] == -1) {
                        filteredSlots[i] = (byte) slot;
                        break;
                    }
                }
            }
        }

    }

    /**
     * Shared grid page for the inventory and the shop. x and y are the panel's top-left corner,
     * and slots may be null to draw only the empty grid.
     */
    void drawItemPage(int x, int y, byte[][] slots, int layer) {
        drawPanel();
        drawFramedPanel(x, y, 176, 204, 17470, 15062383, layer);
        drawFramedBox(x + 4, y + 24, 168, 92, 15062383, layer, false);
        drawFramedBox(x + 4, y + 118, 168, 72, 15062383, layer, false);
        drawInfoBox(x + 9, y + 123, layer);
        if (GameWorld.bagCapacity > 24) {
        }

        drawItemGrid(x + 24, y + 28, slots, layer);
        if (slots != null) {
            // The info panel shows the row under itemCursor, so the cursor must be within
            // slots.length.
            drawItemInfo(x + 9, y + 123, slots[itemCursor], layer);
        }

        // The frame uses column itemCursor % 6 and the row within its page. Example: itemCursor 27
        // gives column 3 and row (27 - 24) / 6 = 0 on the second page.
        drawCornerFrame(
                x + 24 + itemCursor % gridCols * 22,
                y + 28 + ((itemCursor < gridCols * gridRows) ? itemCursor / gridCols :
                ((itemCursor - gridCols * gridRows) / gridCols)) * 22,
                18, 18, layer, true
        );
        // The thumb position uses the absolute row itemCursor / 6 on a scale of 8 rows.
        drawScrollBar(x + 160, y + 30, itemCursor / gridCols, 8, layer);
        drawGoldBar(x + 56, y + 202, layer);
        drawArrows(0, 1, true);
    }

    /**
     * tab picks the header icon: 1 for the bag and 7 for the sell grid.
     */
    void drawInventory(int x, int y, int tab, int layer) {
        int offsetX = 32;
        int offsetY = 58;
        drawItemPage(x + offsetX, y + offsetY, GameWorld.bag, layer);
        drawHeaderIcons(y + offsetY + 3, tab, layer);
    }

    /**
     * Gold amount drawn beside a coin icon.
     */
    void drawGoldBar(int x, int y, int layer) {
        Painter.drawImage(177, x, y, 36, (byte) 0, layer);
        Painter.drawNumber(GameWorld.gold, 285, x + 16, y - 1, 8, 10, 0, 3, layer);
    }

    /**
     * Sell popup (state 33) for the whole stack under itemCursor. The sale itself runs here, on
     * the first paint after confirm has set actionPending.
     */
    private void drawSellPage(int x, int y, int layer) {
        byte count = GameWorld.bag[itemCursor][0];
        byte state = GameWorld.bag[itemCursor][1];
        byte itemId = GameWorld.bag[itemCursor][2];
        // priceScale is a percentage of list price with integer division. A price of 35 at
        // priceScale 50 gives 17.
        int unitPrice = GameWorld.items[itemId].price * priceScale / 100;
        StringBuffer buffer = new StringBuffer();
        String label = buffer.append(GameWorld.items[itemId].name).append("×").append(count).toString();
        int boxX = 48;
        int boxY = 128;
        drawFramedBox(x + boxX, y + boxY, 144, 64, 15062383, layer, false);
        Painter.drawText((byte) 4, "以" + unitPrice * count + "两出售", x + 120, y + boxY + 12, 33, 0, layer);
        Painter.drawText((byte) 4, label, x + 120, y + boxY + 32, 33, 7679249, layer);
        drawToggle(x, y + boxY + 43, 10, 0, layer);
        if (actionPending) {
            // Selling always earns at least one coin
            showMessage(new String[]{"获得" + Math.max(1, unitPrice * count) + "两"});
            GameWorld.gold += Math.max(1, unitPrice * count);
            // The whole stack is removed, and 32, the sell grid state, is passed to reduceBag.
            GameWorld.reduceBag(itemCursor, count, (byte) 32, true);
            actionPending = false;
        }

    }

    /**
     * Shop grid (states 34 and 35) over shopItems, with the shop tab icon.
     */
    public void drawShopPage(int x, int y, byte[][] slots, int layer) {
        int offsetX = 32;
        int offsetY = 58;
        drawItemPage(x + offsetX, y + offsetY, slots, layer);
        drawHeaderIcons(y + offsetY + 3, 7, layer);
    }

    /**
     * Puts each item id in its own row with count 1 and state 1, so the grid shows one icon per
     * item. itemIds must not be longer than bagCapacity.
     */
    public void setShopItems(byte[] itemIds) {
        shopItems = new byte[GameWorld.bagCapacity][3];

        for (int i = 0; i < itemIds.length; ++i) {
            shopItems[i][0] = 1;
            shopItems[i][1] = 1;
            shopItems[i][2] = itemIds[i];
        }

    }

    /**
     * Buy popup (state 35). A row with count 0 has no stock, so the panel leaves at once.
     */
    public void drawBuyPanel(int x, int y, int layer) {
        byte count = shopItems[itemCursor][0];
        byte state = shopItems[itemCursor][1];
        byte itemId = shopItems[itemCursor][2];
        // An empty shop slot leaves this panel by switching to backState.
        if (count == 0) {
            setState(backState);
        } else {
            int unitPrice = GameWorld.items[itemId].price * priceScale / 100;
            String itemName = GameWorld.items[itemId].name;
            int boxX = 48;
            int boxY = 128;
            drawFramedBox(x + boxX, y + boxY, 144, 64, 15062383, layer, false);
            // The total is unitPrice * buyCount. Example: price 40 at priceScale 100 with buyCount
            // 3 costs 120.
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

                // A free bag row is checked before gold. Either failure shows a message and keeps
                // the popup open.
                if (game.hasFreeRow(GameWorld.bag)) {
                    if (GameWorld.gold >= unitPrice * buyCount) {
                        GameWorld.gold -= unitPrice * buyCount;
                        byte[] entry = {buyCount, 1, itemId};
                        GameWorld.addToBag(entry, GameWorld.bag);
                        showMessage(new String[]{"买入 " + itemName + "×" + buyCount});
                        // In battle, a purchase returns to the battle UI in mode 12; otherwise it
                        // returns to the shop grid.
                        if (GameWorld.hasPending) {
                            game.battleUi.setMode((byte) 12);
                        } else {
                            setState((byte) 34);
                        }
                    } else {
                        showMessage(new String[]{"钱不够了"});
                        // When gold is short, selectItem offers purchase 9, which applyPurchase
                        // turns into added gold.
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
                // While itemCursor is on the first page, slots 0..23 are drawn; otherwise slots
                // from 24 upward are drawn, shifted up by 24. A count other than 1 is printed
                // under the icon.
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

    /**
     * Empty slot boxes on the 22-pixel pitch.
     */
    private void drawSlotGrid(int x, int y, int layer) {
        for (int col = 0; col < gridCols; ++col) {
            for (int row = 0; row < gridRows; ++row) {
                Painter.drawImage(278, x + col * 22, y + row * 22, 20, (byte) 0, layer);
            }
        }

    }

    /**
     * Rounded info box, filled first and then outlined.
     */
    private void drawInfoBox(int x, int y, int layer) {
        Painter.drawRoundRect((byte) 0, x, y, 158, 62, 4, 4, true, 20, 12825423, layer);
        Painter.drawRoundRect((byte) 0, x, y, 158, 62, 4, 4, false, 20, 8615979, layer);
    }


	/**
	 * Details of one equipment slot {equipId, level, soulId}: the name, the level shown as level +
	 * 1, two stats for its slot kind at the current level, and the soul's effect text.
	 */
	private void drawEquipDetail(int x, int y, byte[] data, int depth) {
		if (data == null) {
			return;
		}
		byte itemId = data[0];
		byte tier = data[1];
		byte effectIndex = data[2];
		String text = "";
		String itemName = GameWorld.equips[itemId].name;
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
		Painter.drawText((byte) 4, itemName, x + 3, y + 11 + fontHeight / 2, 36, 7679249, depth);
		Painter.drawImage(272, x + 102, y + 4, 13, 52, 13, 13, 20, (byte) 0, depth);
		// The displayed level is one more than the stored level, so a stored 0 shows as 1.
		Painter.drawIcon(tier + 1, 285, x + 85, y + 16, 8, 10, 0, 1, depth);
		switch (GameWorld.equips[itemId].slot) {
		case 0:
			drawMiniIcon(x + 3, y + 25, 4, 50, GameWorld.calcPower(GameWorld.equips[itemId].atkBase, GameWorld.equips[itemId].atkPerRank, tier),
					depth);
			drawMiniIcon(x + 83, y + 25, 6, 50, GameWorld.calcPower(GameWorld.equips[itemId].magBase, GameWorld.equips[itemId].magPerRank, tier),
					depth);
			Painter.drawText((byte) 4, GameWorld.describeEquipEffect(effectIndex), x + 3, y + 51 + fontHeight / 2, 36, 999858,
					depth);
			break;
		case 1:
			drawMiniIcon(x + 3, y + 25, 5, 50, GameWorld.calcPower(GameWorld.equips[itemId].defBase, GameWorld.equips[itemId].defPerRank, tier),
					depth);
			drawMiniIcon(x + 83, y + 25, 7, 50, GameWorld.calcPower(GameWorld.equips[itemId].spdBase, GameWorld.equips[itemId].spdPerRank, tier),
					depth);
			Painter.drawText((byte) 4, GameWorld.describeEquipEffect(effectIndex), x + 3, y + 51 + fontHeight / 2, 36, 999858,
					depth);
			break;
		case 2:
			drawMiniIcon(x + 3, y + 25, 1, 50, GameWorld.calcPower(GameWorld.equips[itemId].hpBase, GameWorld.equips[itemId].hpPerRank, tier), depth);
			drawMiniIcon(x + 83, y + 25, 2, 50, GameWorld.calcPower(GameWorld.equips[itemId].mpBase, GameWorld.equips[itemId].mpPerRank, tier),
					depth);
			Painter.drawText((byte) 4, GameWorld.describeEquipEffect(effectIndex), x + 3, y + 51 + fontHeight / 2, 36, 999858,
					depth);
			break;
		}
	}

	/**
	 * Item name, scaled price, and the description wrapped at 8 characters with two lines per
	 * page. Example: 20 characters give 3 lines and (3 - 1) / 2 + 1 = 2 pages.
	 */
	private void drawItemInfo(int x, int y, byte[] data, int depth) {
		if (data == null) {
			return;
		}
		byte itemId = data[2];
		if (data[0] == 0) {
			return;
		}
		String title = GameWorld.items[itemId].name;
		// The price is scaled by priceScale as a percentage with truncation. For example, price 30
		// at priceScale 150 gives 45.
		int rate = GameWorld.items[itemId].price * priceScale / 100;
		int wrapWidth = 8;
		String[] lines = splitText(GameWorld.items[itemId].description, wrapWidth);
		linesPerPage = 2;
		pageCount = (lines.length - 1) / linesPerPage + 1;
		// wrap the page index into range
		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
		}
		int firstLine = pageIndex * linesPerPage;
		for (int row = 0; row < linesPerPage && firstLine + row < lines.length; row++) {
			Painter.drawText((byte) 4, lines[firstLine + row], x + 3, y + 31 + fontHeight / 2 + row * 19, 36, 0, depth);
		}
		if (pageCount > 1) {
			drawButtonIcon(1, x + 152, y + 62, depth);
		}
		Painter.drawBadge(178, x + 100, y + 16, 36, (byte) 0, depth);
		Painter.drawIcon(rate, 287, x + 114, y + 16, 6, 7, 1, 3, depth);
		Painter.drawText((byte) 4, title, x + 3, y + 11 + fontHeight / 2, 36, 7679249, depth);
	}

	/**
	 * Draws four 8 by 8 corner pieces, with transforms 0 to 3, around a w by h rectangle. With
	 * flag set, the pieces animate through steps 0, 0, 1, 1, 2, 2, 1, 1; otherwise they stay on
	 * step 1.
	 */
	void drawCornerFrame(int x, int y, int w, int h, int depth, boolean flag) {
		byte[] steps = { 0, 0, 1, 1, 2, 2, 1, 1 };
		if (!flag) {
			steps = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 };
		}
		Painter.drawImage(273, x - 2, y - 2, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 0, depth);
		Painter.drawImage(273, x + w - 6, y - 2, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 1, depth);
		Painter.drawImage(273, x - 2, y + h - 6, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 2, depth);
		Painter.drawImage(273, x + w - 6, y + h - 6, steps[frame % steps.length] * 8, 0, 8, 8, 20, (byte) 3, depth);
	}

	/**
	 * 30 by 18 button: a black box with two inset fills.
	 */
	private void drawButtonFrame(int x, int y, int depth) {
		Painter.drawBox((byte) 1, x, y, 30, 18, true, 20, 0, depth);
		Painter.drawBox((byte) 1, x + 1, y + 1, 28, 16, true, 20, 11631129, depth);
		Painter.drawBox((byte) 1, x + 2, y + 2, 26, 14, true, 20, 12825423, depth);
	}

	/**
	 * Buttons stacked 18 pixels apart, with their labels one layer above. Labels come from
	 * 11-pixel rows of sprite 281: one button shows row 0, two buttons show rows 0 and 22, and
	 * three show rows 0, 11 and 22.
	 */
	private void drawActionRows(int x, int y, int count, int depth) {
		for (int i = 0; i < count; i++) {
			drawButtonFrame(x, y + i * 18, depth);
		}
		Painter.drawImage(281, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, depth + 1);
		if (count == 2) {
			Painter.drawImage(281, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, depth + 1);
		} else if (count == 3) {
			Painter.drawImage(281, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, depth + 1);
			Painter.drawImage(281, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, depth + 1);
		}
		// The highlight follows actionRow, using the same 18-px spacing as the frames.
		Painter.drawBox((byte) 1, x + 2, y + actionRow * 18 + 2, 26, 14, true, 20, 62971, depth);
	}

	/**
	 * Item action popup (state 26) beside the slot under itemCursor. confirmMax is refreshed here
	 * every frame from the item's action count.
	 */
	void drawItemActions(int x, int y) {
		byte amount = GameWorld.bag[itemCursor][0];
		byte state = GameWorld.bag[itemCursor][1];
		byte itemId = GameWorld.bag[itemCursor][2];
		// A zero first byte in the bag row means there is nothing to act on, so return to
		// backState.
		if (amount == 0) {
			setState(backState);
			return;
		}
		int left = 32;
		int top = 58;
		int count = getActionCount(state, itemId);
		confirmMax = (byte) (count - 1);
		// Slots in columns 0..3 put the popup to the right and columns 4 and 5 to the left. dy
		// centres the stack on the slot: 61, 52 or 43 for one, two or three buttons.
		int dx = itemCursor % gridCols < 4 ? 45 : -9;
		int dy = count == 1 ? 61 : count == 2 ? 52 : 43;
		drawActionRows(x + left + dx + itemCursor % gridCols * 22, y + top + dy, count, 10);
	}

	/**
	 * kind is the state byte of the bag row. State 0 gives two actions; otherwise items with
	 * useType 1 or 3 get three and all others two.
	 */
	int getActionCount(byte kind, byte itemIdx) {
		if (kind == 0) {
			return 2;
		}
		if (GameWorld.items[itemIdx].useType != 1) {
			if (GameWorld.items[itemIdx].useType != 3) {
				return 2;
			}
		}
		return 3;
	}

	/**
	 * Removes the whole row, whatever its count, and returns to the inventory.
	 */
	void discardItem() {
		byte count = GameWorld.bag[itemCursor][0];
		byte state = GameWorld.bag[itemCursor][1];
		byte itemId = GameWorld.bag[itemCursor][2];
		byte cursor = itemCursor;
		GameWorld.removeRow(cursor, GameWorld.bag);
		setState((byte) 22);
	}

	/**
	 * Discard prompt (state 27); drawToggle with kind 1 swaps the two button labels.
	 */
	private void drawConfirmDialog(int x, int y, int depth) {
		int boxX = 70;
		int boxY = 128;
		drawFramedBox(x + boxX, y + boxY, 100, 64, 15062383, depth, false);
		byte count = GameWorld.bag[itemCursor][0];
		byte state = GameWorld.bag[itemCursor][1];
		byte itemIdx = GameWorld.bag[itemCursor][2];
		StringBuffer append = new StringBuffer();
		String label = append.append(GameWorld.items[itemIdx].name).append("X").append(count).toString();
		Painter.drawText((byte) 4, "确定丢弃", x + boxX + 50, y + boxY + 12, 33, 0, depth);
		Painter.drawText((byte) 4, label, x + boxX + 50, y + boxY + 32, 33, 7679249, depth);
		drawToggle(x, y + boxY + 43, 10, 1, depth);
	}

	/**
	 * Runs the level-up once the progress dialog finishes.
	 */
	private void onUpgradeClick(Hero hero, int x, int y, int depth) {
		if (tickDialog(x, y, "升级中", depth)) {
			applyLevelUp(hero);
		}
	}

	/**
	 * Level-up prompt showing the next level and the cultivation it needs.
	 */
	private void showUpgradeMessage(Hero hero, int x, int y, int depth) {
		drawMessageBox(x, y, new String[] {
				new StringBuffer().append(hero.name).append("升到").append(hero.level + 1).append("级需要").toString(),
				new StringBuffer().append("修为").append(hero.expToNext).append("点").toString() }, null, depth);
	}

	/**
	 * At Hero.maxLevel no level is gained, and purchase 1 is offered through selectItem instead.
	 */
	private void applyLevelUp(Hero hero) {
		if (hero.level < Hero.maxLevel) {
			hero.exp -= hero.expToNext;
			hero.level++;
			hero.level = (byte) Math.min(hero.level, Hero.maxLevel);
			// A result of -1 means no skill is gained at this level. pickNewSkill is called twice, so
			// it must return the same value both times.
			if (game.pickNewSkill(hero) != -1) {
				byte jobIndex = game.pickNewSkill(hero);
				GameWorld.addSkill(hero, jobIndex);
				showMessage(new String[] {
						new StringBuffer().append(hero.name).append("提升到").append(hero.level).append("级").toString(),
						new StringBuffer().append(hero.name).append("学会").append(GameWorld.skills[jobIndex].skillName).toString() });
				for (int i = 0; i < hero.skillIds.length; i++) {
					System.out.println(new StringBuffer().append(i).append(" : ").append(hero.skillIds[i]).toString());
				}
			} else {
				showMessage(new String[] {
						new StringBuffer().append(hero.name).append("提升到").append(hero.level).append("级").toString() });
			}
			// Stats are recalculated before hp and mp are refilled, so the refill uses the new
			// maximums.
			hero.recalcStats();
			hero.hp = hero.maxHp;
			hero.mp = hero.maxMp;
			setState((byte) 25);
		} else {
			selectItem(1);
		}
	}

	/**
	 * Two buttons w + 30 pixels apart, centred over 180 pixels. Example: w 10 gives an offset of
	 * 85 and a spacing of 40. The highlight follows confirmChoice. kind 0 puts label row 33 on the
	 * left and row 0 on the right, and kind 1 reverses them.
	 */
	private void drawToggle(int x, int y, int w, int kind, int depth) {
		int offset = (180 - w) / 2;
		for (int i = 0; i < 2; i++) {
			drawButtonFrame(x + offset + i * (w + 30), y, depth);
		}
		Painter.drawBox((byte) 1, x + offset + 2 + confirmChoice * (w + 30), y + 2, 26, 14, true, 20, 62971, depth);
		Painter.drawImage(281, x + offset + 3, y + 3, 0, kind == 0 ? 33 : 0, 23, 11, 20, (byte) 0, depth);
		Painter.drawImage(281, x + offset + 3 + (w + 30), y + 3, 0, kind == 0 ? 0 : 33, 23, 11, 20, (byte) 0, depth);
	}

	/**
	 * Item kinds 0, 1 and 5 open the target list with the cursor on the first member; other kinds
	 * leave the popup as it is.
	 */
	private void openTargetList() {
		Item[] items1 = GameWorld.items;
		switch (items1[GameWorld.bag[itemCursor][2]].kind) {
		case 0:
		case 1:
		case 5:
			setState((byte) 28);
			memberCursor = 0;
			actionPending = false;
			break;
		}
	}

	/**
	 * Target list (state 28). The effect runs here, on the first paint after confirm: targetKind 1
	 * applies it to the member under memberCursor and 2 to each member in turn.
	 */
	private void drawTargetList(int x, int y, int depth) {
		Item[] items1 = GameWorld.items;
		byte targetKind = items1[GameWorld.bag[itemCursor][2]].targetKind;
		drawPartyTargets(x, y, targetKind, depth);
		if (actionPending) {
			// 1: selected party member only, 2: whole party
			if (targetKind == 1) {
				applyEffect(GameWorld.heroes[GameWorld.partyIndices[memberCursor]], GameWorld.items[GameWorld.bag[itemCursor][2]]);
			} else if (targetKind == 2) {
				// applyEffect runs once per member, and each run does its own bag reduction.
				for (int i = 0; i < GameWorld.partyIndices.length; i++) {
					applyEffect(GameWorld.heroes[GameWorld.partyIndices[i]], GameWorld.items[GameWorld.bag[itemCursor][2]]);
				}
				return;
			}
		}
	}

	/**
	 * One 40-pixel row per member, centred vertically. Example: three members give a top of (320 -
	 * 120) / 2 = 100. mode 1 frames the row under memberCursor, and mode 2 frames every row.
	 */
	private void drawPartyTargets(int x, int y, int mode, int depth) {
		int left = 45;
		int top = (320 - GameWorld.partyIndices.length * 40) / 2;
		for (int i = 0; i < GameWorld.partyIndices.length; i++) {
			drawFramedBox(x + left, y + top + i * 40, 150, 40, 15062383, depth, false);
			Painter.drawImage(272, x + left + 7, y + top + 6 + i * 40, 0, GameWorld.heroes[GameWorld.partyIndices[i]].type * 13, 37, 13, 20,
					(byte) 0, depth);
			Painter.drawImage(272, x + left + 4, y + top + 22 + i * 40, 0, 52, 37, 13, 20, (byte) 0, depth);
			Painter.drawIcon(GameWorld.heroes[GameWorld.partyIndices[i]].level, 285, x + left + 39, y + top + 34 + i * 40, 8, 10, 1, 1,
					depth);
			drawLevelBar(x + left + 55, y + top + 4 + i * 40, 1, GameWorld.heroes[GameWorld.partyIndices[i]].hp,
					GameWorld.heroes[GameWorld.partyIndices[i]].maxHp, depth);
			drawLevelBar(x + left + 55, y + top + 15 + i * 40, 2, GameWorld.heroes[GameWorld.partyIndices[i]].mp,
					GameWorld.heroes[GameWorld.partyIndices[i]].maxMp, depth);
			drawLevelBar(x + left + 55, y + top + 26 + i * 40, 3, GameWorld.heroes[GameWorld.partyIndices[i]].rage,
					GameWorld.heroes[GameWorld.partyIndices[i]].maxStat, depth);
		}
		if (mode == 1) {
			drawCornerFrame(x + left, y + top + memberCursor * 40, 150, 40, depth, true);
		} else if (mode == 2) {
			for (int i = 0; i < GameWorld.partyIndices.length; i++) {
				drawCornerFrame(x + left, y + top + i * 40, 150, 40, depth, true);
			}
		}
		if (actionPending && mode != 1 && mode == 2) {
			for (int i = 0; i < GameWorld.partyIndices.length; i++) {
			}
			return;
		}
	}

	/**
	 * Applies the bag item at itemCursor to hero, then clamps hp, mp and rage to their maximums.
	 * Kind 0 heals, kind 1 teaches a skill and kind 5 raises a base stat.
	 */
	public void applyEffect(Hero hero, Item item) {
		switch (item.kind) {
		case 0:
			// restore hp / mp
			hero.hp += game.calcDamage(item.power, hero.maxHp, item.amount) / 2;
			hero.mp += game.calcDamage(item.magicPower, hero.maxMp, item.magicSpread) / 2;
			game.applyEffect(item.useEffect, hero);
			GameWorld.reduceBag(itemCursor, 1, (byte) 22, true);
			break;
		case 1:
			// skill book
			// reduceBag is reached only when the skill is new. An already-known book just shows a
			// message.
			if (!GameWorld.hasSkill(hero, item.amount)) {
				GameWorld.addSkill(hero, item.amount);
				String[] lines = new String[1];
				StringBuffer buffer = new StringBuffer().append(hero.name).append("学会");
				lines[0] = buffer.append(GameWorld.skills[item.amount].skillName).toString();
				showMessage(lines);
				GameWorld.reduceBag(itemCursor, 1, (byte) 22, true);
			} else {
				String[] lines = new String[1];
				StringBuffer buffer = new StringBuffer().append(hero.name).append("已学会");
				lines[0] = buffer.append(GameWorld.skills[item.amount].skillName).toString();
				showMessage(lines);
			}
			break;
		case 5:
			// permanent stat bonus
			switch (item.statKind) {
			case 53:
				// heroBaseStats is keyed by hero.type, not by the hero object, and it is written
				// to the save, so the bonus persists.
				EffectData.heroBaseStats[hero.type][0] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点精上限").toString() });
				break;
			case 54:
				EffectData.heroBaseStats[hero.type][1] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点神上限").toString() });
				break;
			case 55:
				EffectData.heroBaseStats[hero.type][2] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点武").toString() });
				break;
			case 56:
				EffectData.heroBaseStats[hero.type][3] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点防").toString() });
				break;
			case 57:
				EffectData.heroBaseStats[hero.type][4] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点仙").toString() });
				break;
			case 58:
				EffectData.heroBaseStats[hero.type][5] += item.amount;
				showMessage(new String[] { new StringBuffer().append(hero.name).append("增加").append(item.amount)
						.append("点抗").toString() });
				break;
			}
			GameWorld.reduceBag(itemCursor, 1, (byte) 22, true);
			hero.recalcStats();
			break;
		}
		// This clamping applies to every kind, including heals that overshoot the maximum.
		hero.hp = Math.min(hero.hp, hero.maxHp);
		hero.mp = (short) Math.min(hero.mp, hero.maxMp);
		hero.rage = (short) Math.min(hero.rage, hero.maxStat);
		actionPending = false;
	}

	/**
	 * The thumb is 12 pixels tall on an 80-pixel track. Its top moves in steps of 68 / (count -
	 * 1), and the last index is pinned to 68. Example: count 5 gives a step of 17, so index 2 sits
	 * at 34. count must be at least 2.
	 */
	private void drawScrollBar(int x, int y, int index, int count, int depth) {
		int step = 68 / (count - 1);
		int offset = 0;
		int len;
		if (index == count - 1) {
			len = 68;
		} else {
			len = step * index;
		}
		Painter.drawBox((byte) 1, x, y, 3, 80, true, 20, 17470, depth);
		Painter.drawBox((byte) 1, x, y + len, 3, 12, true, 20, 65484, depth);
	}

	/**
	 * Two 23 by 11 labels from sprite 266, in the bottom-left and bottom-right corners of a w by h
	 * box.
	 */
	private void drawButtonPair(int x, int y, int w, int h, int leftIcon, int rightIcon, int depth) {
		Painter.drawImage(266, x + 3, y + h - 5, 0, leftIcon * 11, 23, 11, 36, (byte) 0, depth);
		Painter.drawImage(266, x + w - 23 - 3, y + h - 5, 0, rightIcon * 11, 23, 11, 36, (byte) 0, depth);
	}

	/**
	 * Runs when the dialog finishes. The cost is read before the skill id is incremented. The
	 * incremented id is taken as the next level of the same skill, as showTrainInfo also assumes.
	 */
	private void trainSkill(Hero hero, int x, int y, int depth) {
		int cost = GameWorld.skills[hero.skillIds[skillCursor]].requiredExp;
		String name = GameWorld.skills[hero.skillIds[skillCursor]].skillName;
		if (tickDialog(x, y, "修炼中", depth)) {
			showMessage(new String[] { "修炼成功！",
					new StringBuffer().append(name).append("等级上升！").toString() });
			hero.exp -= cost;
			hero.skillIds[skillCursor]++;
			hero.recalcStats();
			setState((byte) 23);
		}
	}

	/**
	 * Training prompt: a title, the next level's description wrapped at 9 characters, and the
	 * cost. The title and the last two lines use the default colour, and the description lines are
	 * red.
	 */
	private void showTrainInfo(Hero hero, int x, int y, int depth) {
		int cost = GameWorld.skills[hero.skillIds[skillCursor]].requiredExp;
		String name = GameWorld.skills[hero.skillIds[skillCursor]].skillName;
		String[] lines = splitText(GameWorld.skills[hero.skillIds[skillCursor] + 1].description, 9);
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
			if (i == 0 || i == colors.length - 1 || i == colors.length - 2) {
				colors[i] = 16775337;
			} else {
				colors[i] = 16711680;
			}
		}
		drawMessageBox(x, y, all, colors, depth);
	}

	/**
	 * Checks the leader's highlighted skill cost against exp and shows a message when exp is
	 * short.
	 */
	private boolean canAffordTrain() {
		Hero hero = GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]];
		if (hero.exp >= GameWorld.skills[hero.skillIds[skillCursor]].requiredExp) {
			return true;
		}
		showMessage(new String[] { "角色修为不够" });
		return false;
	}

	/**
	 * drawSkillList turns this into canLearnLong, and keyPressed case 23 shows a message instead
	 * of the training screen for skills whose requiredExp is 0.
	 */
	private boolean isFree(Skill skill) {
		return skill.requiredExp == 0;
	}

	/**
	 * Skill page (states 23 and 52) for the given hero, with arrows when the party has other
	 * members.
	 */
	void drawSkillPage(Hero hero, int x, int y, int depth) {
		drawPanel();
		int left = 32;
		int top = 58;
		drawSkillFrame(hero, x + left, y + top, depth);
		drawSkillList(hero, x + left, y + top, depth, false);
		if (GameWorld.partyIndices.length > 1) {
			drawArrow(x + left + 5, y + top + 71, 3, depth);
			drawArrow(x + left + 58, y + top + 71, 1, depth);
		}
	}

    // 功能：绘制角色技能面板（图标、名称、选中框与分页描述）
    void drawSkillList(Hero hero, int x, int y, int layer, boolean isDetail) {
        drawPortrait(x + 6, y + 44, hero, layer);
        skillCount = 0;
        if (hero.skillIds == null) {
            canLearnLong = false;
            return;
        }
        // Reads the skill under skillCursor before anything is drawn, so the cursor must already
        // be below skillIds.length.
        canLearnLong = ! isFree(game.skills[hero.skillIds[skillCursor]]);
        skillCount = (byte) hero.skillIds.length;
        // Skills are listed four per page. Example: skillCursor 5 gives a page start of 4, so
        // skills 4..7 are listed and the frame sits on row 5 % 4 = 1.
        int startIndex = (skillCursor / 4) * 4;
        for (int i = startIndex; i < Math.min(hero.skillIds.length, startIndex + 4); i++) {
            int baseY = y + 29 + (i - startIndex) * 22;
            
            // 绘制技能图标
            Painter.draw(275, x + 61, baseY, game.skills[hero.skillIds[i]].iconIndex * 16, 0, 16, 16, 20, (byte) 0, layer);
            
            // 绘制技能名称
            Painter.draw((byte) 4, game.skills[hero.skillIds[i]].skillName, x + 82, y + 37 + fontHeight / 2 + (i - startIndex) * 22, 36,
                   skillCursor == i ? 15062383 : 7679249, layer);
            
            // 绘制等级或元素图标
            if (functionMax > 0 && 
                game.skills[hero.skillIds[i]].requiredExp != 0 && 
                hero.exp >= game.skills[hero.skillIds[i]].requiredExp &&
                ! game.hasPending) {
                // Drawn only while functionMax is positive, for skills with a nonzero exp cost
                // that the hero has reached, and when no pending action is set.
                drawReadyMarker(x + 142, y + 45 + (i - startIndex) * 22, layer);
            }
        }
        
        // 绘制滚动条
        if (hero.skillIds.length > 1) {
            drawScrollBar(x + 163, y + 30, skillCursor, hero.skillIds.length, layer);
        }
        
        // 绘制选中框
        drawCornerFrame(x + 58, y + 26 + (22 * (skillCursor % 4)), 100, 22, layer, true);
        
        // 绘制描述文本
        String[] sSplitText = splitText(game.skills[hero.skillIds[skillCursor]].description, 8);
        linesPerPage = 3;
        // The description is wrapped at 8 characters with three lines per page, and pageIndex
        // wraps the same way as on the item info panel.
        pageCount = (sSplitText.length - 1) / linesPerPage + 1;
        
        if (pageIndex >= pageCount || pageIndex < 0) {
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
    void drawSkillFrame(Hero hero, int x, int y, int layer) {
        drawFramedPanel(x, y, 176, 204, 17470, 15062383, layer);
        drawHeaderIcons(y + 3, 3, layer);
        drawFramedBox(x + 4, y + 24, 168, 94, 15062383, layer, false);
        drawFramedBox(x + 4, y + 120, 168, 69, 15062383, layer, false);
        drawInfoBox(x + 9, y + 124, layer);
        
        // 绘制物品区域背景
        for (int i = 0; i < 4; i++) {
            Painter.draw(277, x + 60, y + 28 + i * 22, 20, (byte) 0, layer);
            Painter.draw((byte) 0, x + 80, y + 27 + i * 22, 76, 20, 4, 4, true, 20,
                   hero.skillIds != null && 
                   skillCursor % 4 == i ? 17470 : 12825423, layer);
        }
        
        drawArrows(0, 1, true);
    }

    /**
     * Heals hp by calcDamage of the skill's first value and clears actionPending.
     */
    void applyLevelUp(Hero hero, Skill skill) {
        hero.hp += game.calcDamage(skill.values[0], hero.maxHp, 0);
        actionPending = false;
    }

    // 功能：将字符串按固定字符数切分为多行
    public static String[] splitText(String text, int width) {
        byte lineCount = (byte)(text.length() / width + (text.length() % width == 0 ? 0 : 1));
        String[] lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = text.substring(i * width, Math.min(i * width + width, text.length()));
        }
        return lines;
    }

    /**
     * Draws straight onto the Graphics instead of queuing, so it lands beneath everything
     * flushDrawQueue draws at the end of paint.
     */
    public void fillBackground(Graphics g, int color) {
        g.setColor(color);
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
            
            if (saveTimes[i][1] != 0) {
                // 绘制英雄和等级
                for (int j = 0; j < saveParties[i].length; j++) {
                    // Portraits are 54 pixels apart, each labelled with its saved classId.
                    drawPortrait(x + posX + 8 + j * 54, y + posY + 10 + i * 98, 
                                game.heroes[saveParties[i][j]], layer);
                    Painter.draw(272, x + posX + 10 + j * 54, y + posY + 62 + i * 98, 
                               0, 52, 39, 13, 20, (byte) 0, layer);
                    Painter.draw(saveClasses[i][j], 285, x + posX + 47 + j * 54, y + posY + 74 + i * 98, 8, 10, 1, 1, layer);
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
        drawCornerFrame(x + posX + 4, y + posY + 5 + 98 * saveCursor, 168, 96, layer, true);
        
        // 保存中弹窗
        if (busy) {
            // While busy is set, the saving prompt is drawn, and saveSlot is advanced, every
            // frame.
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
        Painter.draw((byte) 1, x + posX + 10, y + posY + 40 - 6, 80 * saveStep / 8, 3, true, 20, 0x00ff0000, layer);
        Painter.draw((byte) 1, x + posX + 10, y + posY + 40 - 6, 80, 3, false, 20, 0, layer);
        
        // 保存完成
        if (saveSlot((int) saveCursor)) {
            saveStep = 0;
            busy = false;
            showMessage(new String[] { "保存成功！" });
        }
    }

    // 渲染致谢页面，持续一段时间后切换状态
    private void drawCredits() {
        WorldMap.setCameraPos(0, 0);
        
        drawPanel();
        
        // 绘制致谢文本
        String[] credits = { "辛苦了", "感谢使用！", "敬请期待下一部！" };
        for (int i = 0; i < credits.length; i++) {
            Painter.draw((byte) 4, credits[i], 120, 130 + i * 20, 33, 0xffffff, 20);
        }
        if (++counter >= 30) {
            setState((byte) 17);
        }
    }

    /**
     * Reveals image 171 through an 80-pixel window starting at x 110 as bannerX slides left.
     * Example: at bannerX 150 it draws 40 pixels from source x 0 at x 150; at bannerX 100 it draws
     * 80 pixels from source x 10 at x 110. Once bannerX reaches 110 minus the image width, nothing
     * more is drawn.
     */
    static void drawSlideBanner(int x, int y) {
        int windowX = 110, windowWidth = 80;
        int bannerWidth = Painter.loadImage(171).getWidth();
        int bannerHeight = Painter.loadImage(171).getHeight();
        if (--bannerX <= windowX - bannerWidth) return;
        Painter.draw(171, x + (bannerX >= windowX ? bannerX : windowX), y,
                    Math.min(bannerWidth, bannerX >= windowX ? 0 : windowX - bannerX),
                    0,
                    190 - bannerX >= windowWidth ? windowWidth: 190 - bannerX,
                    bannerHeight, 20, (byte) 0, 4800);
    }
    
    // 生成、移动并绘制火花粒子，计时结束后重新生成
    public static void drawSparks(int x, int y) {
        // On a new burst, spread and vertical burst are tied: the burst is centred on 0 within a
        // range of 121 - |spread|, so sparks thrown far sideways barely rise or fall. Example:
        // spread 100 gives a range of 21 and a half of 10, so the burst is 10 - randomInt(21).
        if (sparkTimer == 0) {
            for (int i = 0; i < sparks.length; i++) {
                sparks[i][0] = (short) x;
                sparks[i][1] = (short) y;
                sparks[i][2] = (short) game.randomInt(7);
                sparks[i][3] = (short) (1 + game.randomInt(5));
                sparks[i][4] = (short) (120 - game.randomInt(240));
                sparks[i][5] = (short) (2 - game.randomInt(5));
                int half = (120 - Math.abs(sparks[i][4]) + 1) / 2;
                sparks[i][6] = (short) (half - game.randomInt(120 - Math.abs(sparks[i][4]) + 1));
            }
        } else if (sparkTimer < 5) {
            for (int i = 0; i < sparks.length; i++) {
                // Burst phase, calls 1 to 4: x moves by spread / 4, and y by the burst squared
                // over 16 with the burst's sign. Example: burst 10 moves y down by 6 per frame,
                // and burst -10 moves it up by 6.
                sparks[i][0] += sparks[i][4] / 4;
                sparks[i][1] += sparks[i][6] * sparks[i][6] * (sparks[i][6] > 0 ? 1 : -1) / 16;
            }
        } else {
            // Fall phase: x moves by the drift plus 6 plus small random terms, and y falls by the
            // fall speed.
            for (int i = 0; i < sparks.length; i++) {
                int drift = sparks[i][5] + (1 - game.randomInt(3)) + 6;
                sparks[i][0] += drift + game.randomInt(4);
                sparks[i][1] += sparks[i][3];
            }
        }
        // Nothing is drawn on the call that spawns the burst.
        if (sparkTimer > 0) {
            for (int i = 0; i < sparks.length; i++) {
                Painter.draw(170, sparks[i][0], sparks[i][1], sparkFrames[sparks[i][2]], 20, (byte) 0, 11);
                // Frames cycle through 0..6, because the index is reset once it reaches length -
                // 1.
                if (++sparks[i][2] >= sparkFrames.length - 1) {
                    sparks[i][2] = 0;
                }
            }
        }
        // A burst lasts a random number of calls, because the bound game.randomRange(80, 160) is
        // drawn afresh on every call.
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
                // Loading is spread over two frames after the label first appears: counter 1 loads
                // the game data, and counter 2 opens the save store and reads both slot headers
                // and the purchase buffer.
                if (counter == 1) {
                    game.loadSprites();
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
                    // At counter 15 the simulated key passes the counter >= 5 test in keyPressed
                    // case -5 and moves on to the title.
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

    // 功能：主渲染函数，根据当前状态绘制不同界面
    protected void paint(Graphics g) {
        // cooldown and keyDelay count down once per painted frame, so their values are frame
        // counts.
        if (cooldown > 0) cooldown--;
        g.setFont(font);
        frame++;
        if (keyDelay > 0) keyDelay--;
        // The popup is queued before the screen's own draws, at layer 9999, the highest layer used
        // in this class.
        if (paused) {
            drawMessage();
        }
        EffectRenderer.drawEffects(g);
        game.tickFlash();
        // Each case draws its screen. Overlays such as popups and progress dialogs are drawn after
        // the screen they sit on, within the same case.
        switch (currentState) {
            case -2: case -1: case -3: case -5:
                drawTransition(g, currentState);
                break;
            case -4 :
                drawSoundPrompt(g);
                break;
            case 1 :
                fillBackground(g,0);
                drawSceneLoading(g);
                break;
            case 2 :
                fillBackground(g,0);
                drawTitleMenu(g);
                break;
            case 3 :
                drawSystemMenu(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 4 :
                drawSoundSettings(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 5 :
                drawHelp(WorldMap.cameraX, WorldMap.cameraY, 1);
                break;
            case 6 :
                drawAboutPage(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 7 :
                game.updateFrame();
                game.render(g);
                // Sets currentState directly, so backState and counter keep their values.
                if (isMenuOpen) {
                    currentState = 9;
                }
                break;
            case 8 :
                fillBackground(g,0);
                drawGameOver(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 9 :
                fillBackground(g,0);
                // The pause screen blinks red on every third frame; any key returns through
                // keyPressed case 9.
                g.setColor(frame % 3 == 0 ? 16711680 : 16777215);
                g.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按任意键返回", 120, 180, Graphics.TOP | Graphics.HCENTER);
                isMenuOpen = false;
                break;
            case 10 :
                game.updateCamera();
                game.render(g);
                drawList(WorldMap.cameraX, WorldMap.cameraY, 5000);
                break;
            // One screen serves both states: in 11, confirm saves to the selected slot, and in 41
            // it loads from it.
            case 11 : case 41 :
                drawSaveSlots(WorldMap.cameraX, WorldMap.cameraY, 10);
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
                showExitScreen(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 17 :
                fillBackground(g,0);
                drawReturnToMenu(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 18 :
                // Battle states: 18 updates and draws the battle UI, 20 shows a dialog over the
                // battle, and 37 runs the wipe over the battle before handing over to state 18.
                game.battleUi.update();
                game.battleUi.draw();
                break;
            case 19 :
                game.render(g);
                // The world is still drawn beneath the battle loading mask.
                drawLoading();
                break;
            case 20 :
                game.battleUi.draw();
                drawList(WorldMap.cameraX, WorldMap.cameraY, 5000);
                break;
            case 21 :
                // This and the other hero screens index through partyIndices[partyLeader], so the
                // selection must point at a valid party slot.
                drawEquipPage(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                break;
            case 22 :
                drawInventory(WorldMap.cameraX, WorldMap.cameraY, 1, 2);
                break;
            case 23 :
                drawSkillPage(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 1);
                break;
            case 24 :
                drawOptionMenu(WorldMap.cameraX, WorldMap.cameraY, 4800);
                break;
            case 25 :
                drawCharacterDetail(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                break;
            case 26 :
                drawItemActions(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 27 :
                drawConfirmDialog(WorldMap.cameraX, WorldMap.cameraY, 2);
                break;
            case 28 :
                drawInventory(WorldMap.cameraX, WorldMap.cameraY, 1, 2);
                drawTargetList(WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 29 :
                drawEquipPage(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                break;
            case 30 :
                drawEquipPage(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                showSpiritMenu(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 31 :
                drawCharacterMenu(WorldMap.cameraX, WorldMap.cameraY, 1);
                break;
            case 32 :
                drawInventory(WorldMap.cameraX, WorldMap.cameraY, 7, 2);
                break;
            case 33 :
                drawInventory(WorldMap.cameraX, WorldMap.cameraY, 7, 2);
                drawSellPage(WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 34 :
                drawShopPage(WorldMap.cameraX, WorldMap.cameraY, shopItems, 10);
                break;
            case 35 :
                drawShopPage(WorldMap.cameraX, WorldMap.cameraY, shopItems, 10);
                // The buy panel is drawn over the shop grid and may leave the state when the
                // selected row is empty.
                drawBuyPanel(WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 37 :
                game.battleUi.update();
                game.battleUi.draw();
                updateTransition();
                break;
            case 38 :
                returnFromBattle();
                break;
            case 39 :
                drawStoryCrawl(WorldMap.cameraX, WorldMap.cameraY);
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
                showWaitScreen();
                break;
            case 45 :
                fillBackground(g,0);
                showUpgradeMessage(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 1);
                break;
            case 46 :
                fillBackground(g,0);
                showSpiritDetail(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]], 10);
                break;
            case 47 :
                fillBackground(g,0);
                showAttachPreview(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]], 10);
                break;
            case 48 :
                fillBackground(g,0);
                showTrainInfo(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 1);
                break;
            case 49 :
                drawCharacterDetail(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                onUpgradeClick(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 50 :
                drawEquipPage(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                applySpiritUpgrade(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 51 :
                drawEquipPage(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                attachSoul(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]], 10);
                break;
            case 52 :
                drawSkillPage(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 1);
                trainSkill(game.heroes[game.partyIndices[game.partyLeader]], WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 53 :
                fillBackground(g,0);
                showSoulConfirm(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]], 10);
                break;
            case 54 :
                drawEquipPage(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]]);
                stealSoul(WorldMap.cameraX, WorldMap.cameraY, game.heroes[game.partyIndices[game.partyLeader]], 10);
                break;
            case 55 :
                fillBackground(g,0);
                drawRefinePage(WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 56 :
                fillBackground(g,0);
                drawRecipeInfo(WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 57 :
                fillBackground(g,0);
                drawRefinePage(WorldMap.cameraX, WorldMap.cameraY, 10);
                refine(WorldMap.cameraX, WorldMap.cameraY, 10);
                break;
            case 65 :
                drawTaskLog(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 98 :
                drawMainMenu(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 99 :
                drawDetailPage(WorldMap.cameraX, WorldMap.cameraY);
                break;
            case 115 :
                drawMoreGames(g, WorldMap.cameraX, WorldMap.cameraY);
                break;
            default :
                break;
        }
        // Everything queued during this paint is sorted and drawn last.
        flushDrawQueue(g);
    }

    // 功能：回合处理，满足条件时选择行动，否则回到游戏状态
    private void processTurn(Graphics g) {
        if (game.checkPowerLimit()) {
            selectItem(1);
        } else {
            setState((byte)7);
            keyDelay = 3;
        }
        game.bubbleIndex = 0;
        game.bubbleActive = true;
    }

    /**
     * Game over screen; any key goes to state 17 through keyPressed case 8.
     */
    private void drawGameOver(int x, int y) {
        drawPanel();
        
        // 绘制主内容框
        int posX = 80, posY = 148;
        drawFramedBox(x + posX, y + posY, 80, 24, 15062383, 1, false);
        Painter.draw((byte) 4, "游戏失败", x + 120, y + posY + 12, 33, 0, 2);
        Painter.draw((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, frame % 3 == 0 ? 0xffffff : 12301493, 2);
    }

    // 功能：绘制过场/加载界面，步骤完成后设置镜头位置
    private void drawSceneLoading(Graphics g) {
        if (game.runStep()) {
            // The story shows only for a new game with pendingId 0. introPending is cleared so the
            // story shows once, and stepIndex restarts for the next loading run.
            if (introPending && game.pendingId == 0) {
                game.showText(storyText);
                introPending = false;
                game.stepIndex = 0;
            } else {
                setState((byte)12);
            }
            // The camera targets the player, offset by 8 pixels and clamped to the map.
            WorldMap.cameraX = game.mapView.clampScrollX(game.npcs[game.playerIndex].posX + 1 * 8);
            WorldMap.cameraY = game.mapView.clampScrollY(game.npcs[game.playerIndex].posY - 1 * 8);
        } else {
            WorldMap.setCameraPos(0, 0);
            if (game.stepIndex != 1) {
                String[] text = splitText(currentTip, 11);
                for (int i = 0; i < text.length; i++) {
                    Painter.draw((byte) 4, text[i], 120, 30 + i * 20, 33, 0xfff8a9, 3);
                }
            } else {
                // The last five tips can be picked only when functionMax is positive and widens the
                // range.
                currentTip = tipsText[game.randomInt(tipsText.length - 5 + functionMax)];
            }
            Painter.draw(24, 32, 230, 36, (byte) 0, 3);
            Painter.draw(173, (240 - 120) / 2, 250, 0, 0, 120, 30, 20, (byte) 0, 3);
            // The bar width is stepIndex * 76 / 40. Example: step 20 gives 38 pixels, half of 76.
            Painter.draw(173, 82, 260, 22, 30, game.stepIndex * 76 / 40, 10, 20, (byte) 0, 3);
        }
    }
    // 功能：绘制选项菜单，显示可选选项列表与底部说明
    public void drawOptionMenu(int x, int y, int layer) {
        int w = 7 * fontHeight + 4, h = choiceLines.length * fontHeight + 4;
        int posX = (240 - w) / 2, posY = (320 - h) / 2;
        
        // 绘制菜单背景
        drawFramedBox(x + posX, y + posY, w, h, 15062383, layer, false);
        
        // 绘制选中高亮
        Painter.draw((byte) 1, x + posX + 2, y + posY + 2 + listIndex * fontHeight, w - 4, fontHeight, true, 20, 0x024a4f, layer);
        
        for (int i = 0; i < choiceLines.length; i++) {
            Painter.draw((byte) 4, choiceLines[i], x + posX + w / 2, y + posY + 2 + fontHeight / 2 + i * fontHeight, 33, i == listIndex ? 0xffc000 : 0, layer);
        }
        
        // 绘制帮助文本
        if (! caption.equals("null")) {
            drawSoftKeys(x, y + 320, layer);
            drawWrappedText(caption, x + 10, y + 320 - 18 * 3 + fontHeight / 2, 0x2f2b00, 0xffff90, layer, 10, 36);
        }
    }

    /**
     * Draws str in chunks of charsPerLine characters, 22 pixels apart. Example: 25 characters at
     * 10 per line give rows of 10, 10 and 5. The loop runs at least once, so an empty string draws
     * one empty row.
     */
    public static void drawWrappedText(String str, int x, int y, int outline, int color, int layer, int charsPerLine,
            int anchor) {
        int start = 0;
        int row = 0;
        int len = str.length();

        int end;
        do {
            end = Math.min(start + charsPerLine, len);
            Painter.drawString((byte) 4, str.substring(start, end), x, y + row * 22, anchor, outline,
                    color, layer);
            start = end;
            ++row;
        } while (end < len);
    }

    /**
     * Dialog frame: image 16 drawn twice, the right copy 120 pixels over with transform 1, with
     * its top 66 pixels above baseY.
     */
    static void drawSoftKeys(int baseX, int baseY, int layer) {
        Painter.drawImage(16, baseX, baseY - 66, 20,
                (byte) 0, layer);
        Painter.drawImage(16, baseX + 120, baseY - 66, 20,
                (byte) 1, layer);
    }

    /**
     * 'B' is red (0xFF0000); 'A' and any other code share the same default colour.
     */
    public static int getNormalColor(char type) {
        switch (type) {
            case 'A':
                return 7208956;
            case 'B':
                return 16711680;
            default:
                return 7208956;
        }
    }

    /**
     * Task log variant: 'A' and unknown codes are black, and 'B' is red.
     */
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
        // Each '#' and the code character after it are removed from the output, which is why two
        // are subtracted per '#'. Example: "ab#Bcd" gives four entries: a and b with code 'A', and
        // c and d with code 'B'.
        int len = s.length();
        int count = len;

        for (int i = 0; i < len; ++i) {
            if (s.charAt(i) == '#') {
                count -= 2;
            }
        }

        listChars = new String[count];
        listColors = new char[count];
        int index = 0;
        char color = 'A';

        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch == '#') {
                ++i;
                color = s.charAt(i);
            } else {
                listChars[index] = new StringBuffer().append(ch).append("").toString();
                listColors[index] = color;
                ++index;
            }
        }

    }

    /**
     * Opens a dialog page. index 0 means no portrait (headIndex -1), and a title of "null" means
     * no speaker line. pageEnd starts at 0, so the text is revealed one character per frame. State
     * 20 keeps the battle drawn beneath the dialog, and state 10 the world.
     */
    public static void openList(int index, int align, String title, String content, boolean inBattle) {
        headIndex = index - 1;
        GameCanvas.align = align;
        GameCanvas.pageStart = 0;
        GameCanvas.pageEnd = 0;
        GameCanvas.headerText = title;
        if (!(GameCanvas.headerText).equals("null")) {
            GameCanvas.headerText = new StringBuffer().append(GameCanvas.headerText).append("：")
                    .toString();
        }

        GameCanvas.savedPageStart = GameCanvas.pageStart;
        GameCanvas.parseLines(content);
        GameCanvas.setState((byte) (inBattle ? 20 : 10));
    }

    public static void drawList(int x, int y, int layer) {
        int len = GameCanvas.listChars.length;

        // advanceRequested is a one-shot advance request, cleared here. If every character is already out,
        // the list closes. If the current 20-character page is still revealing, the rest of it
        // appears at once. Otherwise the next page starts where this one ended.
        if (GameCanvas.advanceRequested) {
            GameCanvas.advanceRequested = false;
            if (GameCanvas.pageEnd >= len) {
                GameCanvas.closeList();
                return;
            }

            if (GameCanvas.pageEnd < GameCanvas.pageStart + 20) {
                GameCanvas.pageEnd = Math.min(GameCanvas.pageStart + 20, len);
            } else {
                GameCanvas.pageStart = GameCanvas.pageEnd;
            }
        }

        drawSoftKeys(x, y + 320, layer);

        int textX = x + 6;
        int textY = y + 320 - 34 + GameCanvas.fontHeight / 2;
        if (!GameCanvas.headerText.equals("null")) {
            Painter.drawString((byte) 4, GameCanvas.headerText, textX, textY - 20, 36,
                    3091200, 16777104, layer + 1);
        }

        // The portrait image is looked up by the name "head" + headIndex. With align 1 it is
        // mirrored and placed against the right edge at x 238.
        if (GameCanvas.headIndex != -1) {
            short head = GameWorld.findEffectIndex(new StringBuffer().append("head").append(GameCanvas.headIndex).toString());
            int offsetX = GameCanvas.align == 0 ? 2 : 238 - Painter.getImage(head).getWidth();
            Painter.drawImage(head, x + offsetX, y + 320 - 67, 36,
                    GameCanvas.align == 0 ? (byte) 0 : (byte) 1, layer);
        }

        // pageStart is the first character of the page and pageEnd is the end of what is revealed so
        // far. A row holds 10 characters and rows are 20 px apart, so a page is two rows. With 45
        // characters, pages start at 0, 20 and 40, and the last page holds 5.
        int start = GameCanvas.pageStart;
        int row = 0;

        int end;
        do {
            // Each row shows up to 10 revealed characters, one fontHeight apart.
            end = Math.min(start + 10, GameCanvas.pageEnd);

            for (int i = start; i < end; ++i) {
                // A character whose code is not 'A' is coloured by getNormalColor for its code;
                // 'A' uses the default colour.
                if (GameCanvas.listColors[i] != 'A') {
                    Painter.drawString((byte) 4, GameCanvas.listChars[i],
                            textX + (i - start) * GameCanvas.fontHeight, textY + 20 * row, 36, 0,
                            getNormalColor(GameCanvas.listColors[i]), layer);
                } else {
                    Painter.drawString((byte) 4, GameCanvas.listChars[i],
                            textX + (i - start) * GameCanvas.fontHeight, textY + 20 * row, 36,
                            getNormalColor('A'), layer);
                }
            }

            start = end;
            ++row;
        } while (end < GameCanvas.pageEnd);

        // Reveals one more character per frame until the 20-character page or the text ends.
        if (GameCanvas.pageEnd < Math.min(GameCanvas.pageStart + 20, len)) {
            ++GameCanvas.pageEnd;
        }

    }

    /**
     * Clears the NPC flags and returns to the world.
     */
    public static void closeList() {
        GameWorld.clearNpcFlags();
        GameCanvas.setState((byte) 7);
    }

    /**
     * Cover transition (state 13). Black squares grow from the centre of each 15-pixel cell, 2 *
     * counter wide, for 9 frames. Then it fills the view black and picks the next state: 15 when
     * GameWorld.started is set; 38 or 8 (game over) when a battle is pending; otherwise 1, scene
     * loading.
     */
    private void drawIntro(Graphics g) {
        if (counter <= 8) {
            // 22 rows (320 / 15 + 1) and 17 columns (240 / 15 + 1) cover the screen. At counter 8
            // each square is 16 pixels wide, wider than its cell.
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

    /**
     * Battle loading (state 19). A white flash starts on frame 1. From frame 6 the mask and hints
     * are drawn, and on frame 7 setupBattle runs and state 37 begins.
     */
    private void drawLoading() {
        if (counter == 1) {
            game.setFlash(2, 16777215);
        }

        // Frame 6 only draws the wait text. Frame 7 draws it again and then runs setupBattle, so
        // the text is already on screen before the scene update.
        if (counter >= 6) {
            WorldMap.setCameraPos(0, 0);
            game.drawMask(0, 9999);
            Painter.drawString((byte) 4, "请稍候", WorldMap.cameraX + 240 / 2, WorldMap.cameraY + 320 - 30,
                    33, 16777215, 9999);
            Painter.drawString((byte) 4, "0号键开启自动战斗", WorldMap.cameraX + 240 / 2,
                    WorldMap.cameraY + 50, 33, 16777215, 9999);
            if (counter == 7) {
                game.setupBattle();
                GameCanvas.setState((byte) 37);
            }
        }
        counter++;
    }

    /**
     * Leaving battle (state 38). It re-centres the world camera on the player, restarts the world
     * music when needRefresh is set, raises any hero at 0 hp to 1, and goes to the wipe in state
     * 12.
     */
    private void returnFromBattle() {
        game.recalcHeroes();
        System.gc();
        GameWorld.hasPending = false;
        WorldMap.cameraX = GameWorld.mapView
                .clampScrollX(GameWorld.npcs[GameWorld.playerIndex].posX + 8);
        WorldMap.cameraY = GameWorld.mapView
                .clampScrollY(GameWorld.npcs[GameWorld.playerIndex].posY - 8);
        if (GameWorld.needRefresh) {
            music.play(WorldMap.bgmId, -1);
        }

        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            if (GameWorld.heroes[i].hp <= 0) {
                GameWorld.heroes[i].hp = 1;
            }
        }

        GameWorld.resetNpc0();
        GameWorld.guideActive = false;
        GameWorld.needRefresh = false;
        GameCanvas.setState((byte) 12);
    }

    /**
     * State 37: the battle UI runs beneath the wipe, and once the wipe ends, state 18 starts with
     * battle mode 0.
     */
    private void updateTransition() {
        if (animateWipe()) {
            GameCanvas.setState((byte) 18);
            game.battleUi.setMode((byte) 0);
        }
    }

    static boolean animateWipe() {
        // With cellSize 15 there are 17 strips. The wipe runs while wipeColumn is at most 17 + 15/3 =
        // 22, so it draws 23 frames, and the next call resets wipeColumn and returns true. Both wipe
        // callers share wipeColumn, so this reset lets the next wipe start from the left.
        byte columns = (byte) (240 / cellSize + 1);
        int delta = 3;
        if (wipeColumn <= columns + cellSize / delta) {
            for (int col = 0; col < columns; ++col) {
                // A strip starts shrinking once wipeColumn reaches its column. It begins 12 px wide,
                // then moves 3 px right and loses 3 px per frame, so it is gone 4 frames later.
                if (wipeColumn >= col) {
                    Painter.drawShape((byte) 1, WorldMap.cameraX + delta * (wipeColumn - col) + col * cellSize,
                            WorldMap.cameraY, Math.max(0, 12 - (wipeColumn - col) * delta),
                            320, true, 20, 0, 9999);
                } else {
                    Painter.drawShape((byte) 1, WorldMap.cameraX + col * cellSize,
                            WorldMap.cameraY, cellSize, 320, true, 20,
                            0, 9999);
                }
            }
            ++wipeColumn;
            return false;
        } else {
            wipeColumn = 0;
            GameWorld.showWipe = false;
            return true;
        }
    }

    /**
     * State 12: when the wipe ends, turn processing starts in state 14 with stepIndex 0.
     */
    private void drawWipe(Graphics g) {
        if (animateWipe()) {
            GameCanvas.setState((byte) 14);
            game.stepIndex = 0;
        }
    }

    /**
     * About page: counter is the page number, wrapped into range, with 11 lines per page.
     */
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
        // With the nine entries in aboutLines, this gives (9 - 1) / 11 + 1 = 1 page.
        pageCount = (aboutLines.length - 1) / linesPerPage + 1;
        if (counter >= pageCount || counter < 0) {
            counter = (counter + pageCount) % pageCount;
        }

        int itemIdx = counter * linesPerPage;

        Painter.drawString((byte) 4, "游戏关于", baseX + 240 / 2, baseY + 10 + 16,
                33, 0, 1);

        for (int row = 0; row < linesPerPage && itemIdx + row < aboutLines.length; ++row) {
            Painter.drawString((byte) 4, aboutLines[itemIdx + row],
                    baseX + 240 / 2, 50 + 22 + row * 19 + WorldMap.cameraY, 33, 0, 1);
        }

        int arrowColor = frame % 3 == 0 ? 16777215 : 16711680;
        if (counter != 0) {
            Painter.drawString((byte) 4, "<<", WorldMap.cameraX + 240 / 2 - 2 - 2,
                    WorldMap.cameraY + 320 - 2 - 2, 40, arrowColor, 9100);
        }
        if (counter != pageCount - 1) {
            Painter.drawString((byte) 4, ">>", WorldMap.cameraX + 240 / 2 + 2 + 2,
                    WorldMap.cameraY + 320 - 2 - 2, 36, arrowColor, 9100);
        }
        this.drawArrows(-1, 1, false);
    }

    /**
     * Soft-key labels from rows 0, 1 and 2 of a 23 by 11 strip; -1 leaves that side blank. With
     * upSide set, the labels are raised into the framed panels, 60 pixels above the bottom and 34
     * and 57 pixels in from the sides; otherwise they sit in the bottom corners.
     */
    public void drawArrows(int leftSprite, int rightSprite, boolean upSide) {
        byte[][] frames = new byte[][] { { (byte) 0, (byte) 0, (byte) 23, (byte) 11 },
                { (byte) 0, (byte) 11, (byte) 23, (byte) 11 },
                { (byte) 0, (byte) 22, (byte) 23, (byte) 11 }
        };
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

    /**
     * Paged text using counter as the page index: linesPerPage rows 19 pixels apart, with blinking
     * << and >> when earlier or later pages exist.
     */
    public void drawPagedList(int x, int y, String[] entries, int linesPerPage, int color, int layer) {
        pageCount = (entries.length - 1) / linesPerPage + 1;
        if (counter >= pageCount || counter < 0) {
            counter = (counter + pageCount) % pageCount;
        }
        int start = counter * linesPerPage;

        for (int i = 0; i < linesPerPage && start + i < entries.length; ++i) {
            Painter.drawString((byte) 4, entries[start + i], x, y + i * 19,
                    36, color, layer);
        }
        int arrowColor = frame % 3 == 0 ? 16777215 : 16711680;
        if (counter != 0) {
            Painter.drawString((byte) 4, "<<", WorldMap.cameraX + 240 / 2 - 4,
                    WorldMap.cameraY + 320 - 4, 40, arrowColor,
                    layer);
        }
        if (counter != pageCount - 1) {
            Painter.drawString((byte) 4, ">>", WorldMap.cameraX + 240 / 2 + 4,
                    WorldMap.cameraY + 320 - 4, 36, arrowColor,
                    layer);
        }
    }

    /**
     * Help (state 5). Here counter is the first visible line of the topic, not a page, and
     * pageCount holds the topic's line count. While a direction key is held, counter moves one
     * line per frame.
     */
    public void drawHelp(int baseX, int baseY, int layer) {
        drawPanel();
        // The total shown in "n / total" is functionMax + 2.
        this.helpPageCount = (byte) (functionMax + 2);
        this.linesPerPage = 11;
        pageCount = helpPages[this.helpPage].length;

        if (counter >= pageCount || counter < 0) {
            counter = (counter + pageCount) % pageCount;
        }

        int start = counter;
        Painter.drawString((byte) 4, helpTitles[this.helpPage],
                baseX + 240 / 2, baseY + 30, 33, 3368703,
                layer);

        for (int row = 0; row < this.linesPerPage && start + row < helpPages[this.helpPage].length; ++row) {
            Painter.drawString((byte) 4, helpPages[this.helpPage][start + row],
                    baseX + 20, 50 + 22 + row * 19 + baseY,
                    36, 15062383, layer);
        }

        // 内容超过一页时绘制滚动条
        if (pageCount > this.linesPerPage) {
            Painter.drawShape((byte) 1, baseX + 240 - 25,
                    50 + 22 + baseY - fontHeight, 5, 190 + fontHeight,
                    true, 20, 3355443, layer);
            // The thumb travels 140 + fontHeight pixels over the scroll range of lines - 11.
            // Example: an 18-line topic scrolls 7 lines, so counter 7 puts the thumb at the end of
            // its travel.
            Painter.drawShape((byte) 1, baseX + 240 - 25,
                    50 + 22 + baseY - fontHeight + 50 + counter
                            * (190 - 50 + fontHeight) / (pageCount - this.linesPerPage),
                    5, 50, true, 36, 14213104, layer);
        }

        String pageInfo = new StringBuffer().append("< ").append((this.helpPage + 1))
                .append(" / ").append(this.helpPageCount).append(" >")
                .toString();
        Painter.drawString((byte) 4, pageInfo, baseX + 240 / 2, baseY + 320 - 15,
                33, 16777215, layer);
        if (this.scrollUp && counter > 0) {
            --counter;
        }

        // Scrolling stops when the last line reaches the bottom, so counter never exceeds lines -
        // 11.
        if (this.downHeld && counter < pageCount - this.linesPerPage) {
            ++counter;
        }
        this.drawArrows(-1, 1, false);
    }

    /**
     * Sound settings (state 4): one volume row, shown as off at 0 or as a percentage otherwise,
     * with arrows on the row at counter.
     */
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

        String vol = Controller.volume == 0 ? "关闭" : new StringBuffer().append(Controller.volume).append("%").toString();
        Painter.drawString((byte) 4, vol, baseX + 240 / 2 + 30, baseY + 4 + 120,
                33, 0, 1);

        this.drawArrow(baseX + 240 / 2 + 30 - 35, baseY + 4 + 120 + counter * 30, 3, 1);
        this.drawArrow(baseX + 240 / 2 + 30 + 35, baseY + 4 + 120 + counter * 30, 1, 1);

        this.drawArrows(-1, 1, false);
    }

   // Dispatches the key to the handler of the current screen state
   public void keyPressed(int k) {
      // Every key is ignored while keyDelay or cooldown is positive, while paused is set, or while
      // WorldMap.stepCount is positive.
      if (keyDelay <= 0 && cooldown <= 0 && !paused) {
         if (WorldMap.stepCount <= 0) {
            if (k == KEY_FIRE || k == KEY_NUM5 || k == KEY_SOFT_LEFT) {
               anyKeyHeld = true;
            }

            fireHeld = true;
            switch (currentState) {
               case -5:
                  // Below counter 5 loading has barely started, so real keys are ignored;
                  // drawTransition sends its own key at counter 15.
                  if (counter >= 5) {
                     setState((byte)2);
                  }
                  break;
               case -4:
                  switch (k) {
                     // This key makes an extra setVolume(0) call before play(0, -1). The other
                     // confirm keys make only the second call.
                     case KEY_SOFT_RIGHT:
                        this.music.setVolume(0);
                        this.music.play(0, -1);
                        setState((byte)-5);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        this.music.play(0, -1);
                        setState((byte)-5);
                  }
                  break;
               case -3:
                  setState((byte)-2);
                  break;
               case -2:
                  setState((byte)-4);
                  // The splash image is released as the splash is left.
                  Painter.releaseImage(261);
                  break;
               case -1:
                  setState((byte)-4);
                  break;
               case 2:
                  switch (k) {
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // counter is the title row: 0 continue (load slot screen), 1 new game, 2
                        // sound, 3 help, 4 about, 5 exit.
                        switch (counter) {
                           case 0:
                              saveCursor = 0;
                              setState((byte)41);
                              return;
                           case 1:
                              // resetState runs before introPending and scenePending are set, so
                              // the new game starts from fresh data and loads its first scene with
                              // the story.
                              game.resetState();
                              introPending = true;
                              setState((byte)1);
                              game.scenePending = true;
                              return;
                           case 2:
                              setState((byte)4);
                              return;
                           case 3:
                              setState((byte)5);
                              helpPage = 0;
                              return;
                           case 4:
                              setState((byte)6);
                              return;
                           case 5:
                              setState((byte)16);
                              return;
                           default:
                              return;
                        }
                     case KEY_SOFT_RIGHT:
                        // The right soft key opens the "more games" page.
                        setState(STATE_MORE_GAMES);
                        return;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // The six title rows wrap in both directions.
                        counter = counter == 5 ? 0 : counter + 1;
                        return;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        counter = counter == 0 ? 5 : counter - 1;
                        return;
                     default:
                        return;
                  }
               case 3:
                  switch (k) {
                     case KEY_BACK:
                     case KEY_SOFT_RIGHT:
                        // Back from the system menu goes to the character menu, not to the world.
                        setState((byte)31);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // The rows follow mainMenuItems: world, save slots, help, sound settings
                        // and return to title.
                        switch (counter) {
                           case 0:
                              setState((byte)7);
                              return;
                           case 1:
                              saveCursor = 0;
                              setState((byte)11);
                              return;
                           case 2:
                              setState((byte)5);
                              helpPage = 0;
                              return;
                           case 3:
                              setState((byte)4);
                              return;
                           case 4:
                              setState((byte)17);
                              return;
                           default:
                              return;
                        }
                     case KEY_DOWN:
                     case KEY_NUM8:
                        counter = counter == 4 ? 0 : counter + 1;
                        return;
                     case KEY_UP:
                     case KEY_NUM2:
                        counter = counter == 0 ? 4 : counter - 1;
                  }
                  break;
               case 4:
                  switch (k) {
                     case KEY_BACK:
                     case KEY_SOFT_RIGHT:
                        // backState returns to whichever screen opened the settings: the title or
                        // the system menu.
                        setState(backState);
                        return;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        switch (counter) {
                           case 0:
                              // Volume moves in steps of 20 between 0 and 100. Example: 60 becomes
                              // 80, and 100 stays at 100.
                              Controller.volume = (byte)(Controller.volume == 100 ? 100 : Controller.volume + 20);
                              this.music.setVolume(Controller.volume);
                              return;
                           default:
                              return;
                        }
                     case KEY_LEFT:
                     case KEY_NUM4:
                        switch (counter) {
                           case 0:
                              Controller.volume = (byte)(Controller.volume == 0 ? 0 : Controller.volume - 20);
                              this.music.setVolume(Controller.volume);
                              return;
                           default:
                              return;
                        }
                     default:
                        return;
                  }
               case 5:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState(backState);
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // counter is reset to 0 only when the page actually changes. helpPage
                        // stays within 0..helpPageCount-1.
                        counter = helpPage == helpPageCount - 1 ? counter : 0;
                        helpPage = helpPage == helpPageCount - 1 ? helpPageCount - 1 : helpPage + 1;
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        counter = helpPage == 0 ? counter : 0;
                        helpPage = helpPage == 0 ? 0 : helpPage - 1;
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // These keys only set a flag; drawHelp does the scrolling every frame
                        // until the key is released.
                        downHeld = true;
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        scrollUp = true;
                  }
                  break;
               case 6:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState(backState);
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // counter is the about page, and pageCount comes from the last
                        // drawAboutPage call.
                        if (counter < pageCount - 1) {
                           ++counter;
                        }
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        if (counter > 0) {
                           --counter;
                        }
                  }
                  break;
               case 7:
                  // The world handler sees every key first; the menu shortcuts below also need
                  // SceneLoader.ready.
                  game.actCurrentNpc(k);
                  if (SceneLoader.ready) {
                     switch (k) {
                        case KEY_SOFT_RIGHT:
                           if (GameWorld.npcs[GameWorld.playerIndex].visible) {
                              setState((byte)98);
                           }
                           break;
                        case KEY_SOFT_LEFT:
                           if (GameWorld.npcs[GameWorld.playerIndex].visible) {
                              setState((byte)43);
                              // nextState is assigned after setState, so setState itself still sees the
                              // previous value. Each path into state 43 sets its own value here:
                              // 31, 65 or 7.
                              this.nextState = 31;
                           }
                           break;
                        case KEY_STAR:
                           if (GameWorld.npcs[GameWorld.playerIndex].visible) {
                              setState((byte)43);
                              this.nextState = 65;
                           }
                           break;
                        case KEY_NUM0:
                           // Needs flag 150 set, map 103 and flag 152 clear. The stage change then
                           // runs in state 42, with the player moved to animX, animY.
                           if (SceneLoader.flagBuffer[150] == 1) {
                              if (GameWorld.mapView.mapId == 103 && SceneLoader.flagBuffer[152] == 0) {
                                 animX = 32;
                                 animY = 416;
                                 setState((byte)42);
                              }
                           }
                           break;
                        case KEY_NUM7:
                           // Requires a visible player NPC and npcs[0] standing idle.
                           if (GameWorld.npcs[GameWorld.playerIndex].visible && GameWorld.npcs[0].action == Npc.ACTION_IDLE) {
                              // saveBuffer[8] is the flag of purchase 8. With it and flag 22 set,
                              // this key toggles guideActive, switching between setNpc0Type52 and
                              // resetNpc0.
                              if (saveBuffer[8] == 1 && SceneLoader.flagBuffer[22] == 1) {
                                 if (GameWorld.guideActive) {
                                    GameWorld.resetNpc0();
                                    GameWorld.guideActive = false;
                                 } else {
                                    GameWorld.setNpc0Type52();
                                    GameWorld.guideActive = true;
                                 }
                              } else if (difficulty >= 3) {
                                 startMessage(new String[]{"您尚未学习到“驭", "剑飞行”口诀。您", "可以到【商城】中", "购买口诀后，开启", "“驭剑飞行”功能"});
                              }
                           }
                     }
                  }
                  break;
               case 8:
                  setState((byte)17);
                  break;
               case 9:
                  // This assigns currentState directly instead of calling setState, so whatever
                  // setState does on a change is skipped. The resume call then restarts the music
                  // that hideNotify paused.
                  currentState = this.resumeState;
                  this.music.resume();
                  break;
               case 10:
               case 20:
                  switch (k) {
                     // Only the centre and 5 keys set advanceRequested. Other keys do nothing here.
                     case KEY_FIRE:
                     case KEY_NUM5:
                        advanceRequested = true;
                     default:
                  }
                  break;
               case 11:
               case 41:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        if (!this.busy) {
                           setState(backState);
                        }
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Saving only sets busy here; drawSaveSlots then runs the save one step
                        // per frame.
                        if (currentState == 11) {
                           this.busy = true;
                        } else if (currentState == 41) {
                           // Loads the full state. A slot with day 0 makes loadSlot return false.
                           if (loadSlot(saveCursor, true)) {
                              game.scenePending = true;
                              setState((byte)1);
                           } else {
                              showMessage(new String[]{"没有记录"});
                           }
                        }
                        break;
                     case KEY_DOWN:
                     case KEY_UP:
                     case KEY_NUM2:
                     case KEY_NUM8:
                        // saveCursor picks one of two slots, 0 or 1. Any vertical key flips it
                        // unless busy is set.
                        if (!this.busy) {
                           saveCursor = (byte)(saveCursor == 0 ? 1 : 0);
                        }
                        break;
                     default:
                        return;
                  }
                  break;
               case 18:
                  game.battleUi.onKeyPressed(k);
                  break;
               case 21:
                  switch (k) {
                     case KEY_BACK:
                     case KEY_SOFT_RIGHT:
                        setState((byte)31);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Upgrading needs functionMax above 1. equipCursor is reset so the upgrade menu
                        // opens on its first row.
                        if (functionMax > 1) {
                           setState((byte)30);
                           equipCursor = 0;
                        }
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // partyLeader wraps over partyIndices in both directions.
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == GameWorld.partyIndices.length - 1 ? 0 : GameWorld.partyLeader + 1);
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == 0 ? GameWorld.partyIndices.length - 1 : GameWorld.partyLeader - 1);
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // equipSlot chooses one of three equipment slots, 0..2, with wrap.
                        equipSlot = (byte)(equipSlot == 2 ? 0 : equipSlot + 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        equipSlot = (byte)(equipSlot == 0 ? 2 : equipSlot - 1);
                  }
                  break;
               case 22:
               case 32:
               case 34:
                  switch (k) {
                     case KEY_BACK:
                     case KEY_SOFT_RIGHT:
                        if (currentState == 22) {
                           // Back from the bag returns to battle when one is pending, otherwise to
                           // the character menu. The sell grid returns to the world, and the shop
                           // returns to battle or the world.
                           setState(GameWorld.hasPending ? (byte)18 : (byte)31);
                           break;
                        }

                        if (currentState == 32) {
                           setState((byte)7);
                           break;
                        }

                        if (currentState == 34) {
                           setState(GameWorld.hasPending ? (byte)18 : (byte)7);
                        }
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        if (currentState == 22) {
                           // actionRow starts on row 0; drawItemActions then sets confirmMax for
                           // the item.
                           actionRow = 0;
                           // confirmMax is reset to 0, so the action list in state 26 starts
                           // with only row 0.
                           confirmMax = 0;
                           setState((byte)26);
                           break;
                        }

                        if (currentState == 32) {
                           setState((byte)33);
                           confirmChoice = 0;
                           break;
                        }

                        if (currentState == 34) {
                           buyCount = 1;
                           setState((byte)35);
                        }
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // Right and left move by one slot, down and up by a whole row of gridCols.
                        // A move that would leave 0..bagCapacity-1 is dropped.
                        itemCursor = (byte)(itemCursor + 1 < GameWorld.bagCapacity ? itemCursor + 1 : itemCursor);
                        pageIndex = 0;
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        itemCursor = (byte)(itemCursor - 1 >= 0 ? itemCursor - 1 : itemCursor);
                        pageIndex = 0;
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        itemCursor = (byte)(itemCursor + gridCols < GameWorld.bagCapacity ? itemCursor + gridCols : itemCursor);
                        pageIndex = 0;
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        itemCursor = (byte)(itemCursor - gridCols >= 0 ? itemCursor - gridCols : itemCursor);
                        pageIndex = 0;
                        break;
                     case KEY_NUM0:
                        // Cycles the description page of the item under the cursor.
                        pageIndex = (byte)(pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                        break;
                     default:
                        break;
                  }
                  break;
               case 23:
                  switch (k) {
                     case KEY_BACK:
                     case KEY_SOFT_RIGHT:
                        setState((byte)31);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Confirm needs the leader to have a skill and functionMax above 0. canLearnLong
                        // then chooses between the training screen and the fully-trained message.
                        if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].skillIds != null) {
                           if (this.canLearnLong && functionMax > 0) {
                              setState((byte)48);
                           } else if (functionMax > 0) {
                              showMessage(new String[]{"该技能已经修炼满了"});
                           }
                        }

                        pageIndex = 0;
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // Switching hero resets the skill cursor and the description page, because
                        // the new hero's list is different.
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == GameWorld.partyIndices.length - 1 ? 0 : GameWorld.partyLeader + 1);
                        skillCursor = 0;
                        pageIndex = 0;
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == 0 ? GameWorld.partyIndices.length - 1 : GameWorld.partyLeader - 1);
                        skillCursor = 0;
                        pageIndex = 0;
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // With skillCount 0 there is no row to move to. Without this guard the
                        // clamp would use -1.
                        if (this.skillCount != 0) {
                           skillCursor = (byte)(skillCursor == skillCount - 1 ? skillCount - 1 : skillCursor + 1);
                           pageIndex = 0;
                        }
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        if (this.skillCount != 0) {
                           skillCursor = (byte)(skillCursor == 0 ? 0 : skillCursor - 1);
                           pageIndex = 0;
                        }
                        break;
                     case KEY_NUM0:
                        pageIndex = (byte)(pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                  }
                  break;
               case 24:
                  switch (k) {
                     // listIndex keeps the chosen row when confirm closes the menu. Cancel,
                     // allowed only while isAnimating is set, sets it to -1.
                     case KEY_SOFT_RIGHT:
                        if (isAnimating) {
                           setState((byte)7);
                           listIndex = -1;
                        }
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        setState((byte)7);
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // The line is clamped to 0..choiceLines.length-1. With an empty choiceLines
                        // the result is -1.
                        listIndex = Math.min(listIndex + 1, choiceLines.length - 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        listIndex = Math.max(listIndex - 1, 0);
                  }
                  break;
               case 25:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)31);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Only a hero whose exp is at least expToNext reaches the level-up prompt.
                        if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].exp >= GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].expToNext) {
                           setState((byte)45);
                        }
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == GameWorld.partyIndices.length - 1 ? 0 : GameWorld.partyLeader + 1);
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == 0 ? GameWorld.partyIndices.length - 1 : GameWorld.partyLeader - 1);
                  }
                  break;
               case 26:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState(backState);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Row 0 returns to the grid. With two actions, row 1 is the last and opens
                        // the discard prompt; with three, row 1 opens the target list and row 2
                        // the discard prompt.
                        switch (actionRow) {
                           case 0:
                              setState(backState);
                              break;
                           case 1:
                              // Row 1 calls openTargetList and stays on this screen unless
                              // confirmMax is exactly 1. In that case it goes to the confirmation
                              // screen instead.
                              if (confirmMax != 1) {
                                 openTargetList();
                                 return;
                              }

                              setState((byte)27);
                              confirmChoice = 0;
                              break;
                           case 2:
                              setState((byte)27);
                              confirmChoice = 0;
                           }
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // actionRow wraps over 0..confirmMax.
                        actionRow = (byte)(actionRow == confirmMax ? 0 : actionRow + 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        actionRow = (byte)(actionRow == 0 ? confirmMax : actionRow - 1);
                  }
                  break;
               case 27:
                  switch (k) {
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Choice 0 keeps the item and returns to the bag; choice 1 discards it.
                        switch (confirmChoice) {
                           case -7:
                              setState((byte)22);
                              break;
                           case 0:
                              setState((byte)22);
                              break;
                           case 1:
                              discardItem();
                           }
                        break;
                     case KEY_RIGHT:
                     case KEY_LEFT:
                     case KEY_NUM4:
                     case KEY_NUM6:
                        confirmChoice = (byte)(confirmChoice == 0 ? 1 : 0);
                  }
                  break;
               case 28:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)22);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        if (currentState == 28) {
                           // The item is used on the next paint, in drawTargetList.
                           actionPending = true;
                        }
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // memberCursor picks a party member and wraps over partyIndices.
                        memberCursor = (byte)(memberCursor == GameWorld.partyIndices.length - 1 ? 0 : memberCursor + 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        memberCursor = (byte)(memberCursor == 0 ? GameWorld.partyIndices.length - 1 : memberCursor - 1);
                  }
                  break;
               case 29:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)21);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // With no soulList, confirm and the cursor keys do nothing. Only the
                        // page key still works.
                        if (soulList != null) {
                           setState((byte)47);
                        }
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        if (soulList != null) {
                           // The cursor is clamped to the soul list and does not wrap.
                           cursor = (byte)(cursor == soulList.length - 1 ? soulList.length - 1 : cursor + 1);
                        }
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        if (soulList != null) {
                           cursor = (byte)(cursor == 0 ? 0 : cursor - 1);
                        }
                        break;
                     case KEY_NUM0:
                        pageIndex = (byte)(pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                  }
                  break;
               case 30:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)21);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // The rows follow buttonLabels. Row 0 upgrades while the slot level is
                        // below 10. With two labels, row 1 is cancel and returns; with four, row 1
                        // opens the soul picker, row 2 the steal prompt, and row 3 cancels.
                        switch (equipCursor) {
                           case 0:
                              if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].equipSlots[equipSlot][1] < 10) {
                                 setState((byte)46);
                              } else {
                                 showMessage(new String[]{"装备已升至顶级！"});
                              }
                              break;
                           case 1:
                              if (this.buttonLabels.length > 2) {
                                 // The soul list is filtered and its cursor reset before state 29
                                 // opens, because that screen reads cursor and soulList.
                                 filterSouls();
                                 cursor = 0;
                                 setState((byte)29);
                              } else {
                                 setState((byte)21);
                              }
                              break;
                           case 2:
                              if (canStealSoul()) {
                                 setState((byte)53);
                              }
                              break;
                           case 3:
                              setState((byte)21);
                              break;
                           default:
                              break;
                        }
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // equipCursor is clamped, not wrapped, to the labels of the last drawn
                        // menu.
                        equipCursor = (byte)(equipCursor == buttonLabels.length - 1 ? buttonLabels.length - 1 : equipCursor + 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        equipCursor = (byte)(equipCursor == 0 ? 0 : equipCursor - 1);
                  }
                  break;
               case 31:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        // Back sets nextState to 7 for state 43 and resets the menu row so the next
                        // visit opens at the top.
                        setState((byte)43);
                        this.nextState = 7;
                        menuCursorPos = 0;
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        switch (menuCursorPos) {
                           case 0:
                              // setLeaderByMode runs with modes 0, 1 and 2 before the detail,
                              // equipment and skill pages; the bag and the task log leave the
                              // leader as it is.
                              game.setLeaderByMode(0);
                              setState((byte)25);
                              break;
                           case 1:
                              setState((byte)22);
                              itemCursor = 0;
                              break;
                           case 2:
                              game.setLeaderByMode(1);
                              setState((byte)21);
                              cursor = 0;
                              break;
                           case 3:
                              game.setLeaderByMode(2);
                              setState((byte)23);
                              skillCursor = 0;
                              break;
                           case 4:
                              setState((byte)65);
                              break;
                           case 5:
                              // Row 5 opens the formula list only when functionMax is above 3. Otherwise
                              // it returns to state 3.
                              if (functionMax > 3) {
                                 setState((byte)55);
                              } else {
                                 setState((byte)3);
                              }
                              break;
                           case 6:
                              setState((byte)3);
                              menuCursorPos = 0;
                              break;
                           default:
                              return;
                        }

                        return;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        menuCursorPos = (byte)(menuCursorPos == activeSlots.length - 1 ? 0 : menuCursorPos + 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        menuCursorPos = (byte)(menuCursorPos == 0 ? activeSlots.length - 1 : menuCursorPos - 1);
                  }
                  break;
               case 33:
               case 35:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState(backState);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        switch (confirmChoice) {
                           // Confirm on the left button sets actionPending, which the sell or buy
                           // panel acts on at the next paint; the right button backs out.
                           case 0:
                              actionPending = true;
                              break;
                           case 1:
                              setState(backState);
                              confirmChoice = 0;
                           }
                        break;
                     case KEY_RIGHT:
                     case KEY_LEFT:
                     case KEY_NUM4:
                     case KEY_NUM6:
                        confirmChoice = (byte)(confirmChoice == 0 ? 1 : 0);
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        if (currentState == 35) {
                           // buyCount wraps within 1..9: down from 1 goes to 9, and up from 9 goes
                           // to 1.
                           buyCount = (byte)(buyCount == 1 ? 9 : buyCount - 1);
                        }
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        if (currentState == 35) {
                           buyCount = (byte)(buyCount == 9 ? 1 : buyCount + 1);
                        }
                  }
                  break;
               case 39:
                  switch (k) {
                     case KEY_SOFT_LEFT:
                        setState((byte)7);
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // Down rewinds the crawl by one frame's movement, and up advances it.
                        --counter;
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        ++counter;
                  }
                  break;
               case 40:
                  // A state 40 message waits at step 4; this key moves it to step 10, so it slides
                  // out and closes.
                  if (messageStep == 4) {
                     messageStep = 10;
                  }
                  break;
               case 45:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)25);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Confirm runs the level-up in state 49, behind a progress dialog.
                        setState((byte)49);
                  }
                  break;
               case 46:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)21);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        if (canAffordSpirit(GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]])) {
                           // When this check fails, canAffordSpirit shows its own message.
                           setState((byte)50);
                        }
                  }
                  break;
               case 47:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)29);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        setState((byte)51);
                  }
                  break;
               case 48:
                  switch (k) {
                     case KEY_BACK:
                     case KEY_SOFT_RIGHT:
                        setState((byte)23);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        if (canAffordTrain()) {
                           setState((byte)52);
                        }
                  }
                  break;
               case 53:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)21);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        setState((byte)54);
                  }
                  break;
               case 55:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)31);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Only learned recipes, those with flag 1, open the recipe details.
                        if (GameWorld.flags[formulaIndex] == 1) {
                           setState((byte)56);
                        } else {
                           showMessage(new String[]{"尚未学会这个配方"});
                        }
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // formulaIndex wraps over the flags array.
                        formulaIndex = (byte)(formulaIndex == GameWorld.flags.length - 1 ? 0 : formulaIndex + 1);
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        formulaIndex = (byte)(formulaIndex == 0 ? GameWorld.flags.length - 1 : formulaIndex - 1);
                  }
                  break;
               case 56:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)55);
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // Refining in state 57 starts only when every material is present.
                        if (hasRecipeMaterials()) {
                           setState((byte)57);
                        }
                  }
                  break;
               case 65:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        // Back returns to state 43, with nextState set to 7, when that is where this
                        // screen was opened from. Otherwise it returns to the menu.
                        if (backState == 43) {
                           setState((byte)43);
                           this.nextState = 7;
                        } else {
                           setState((byte)31);
                        }
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        if (pageIndex < pageCount - 1) {
                           ++pageIndex;
                        }
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        if (pageIndex > 0) {
                           --pageIndex;
                        }
                  }
                  break;
               case 98:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        if (GameWorld.hasPending) {
                           setState((byte)18);
                        } else {
                           setState((byte)7);
                        }
                        break;
                     case KEY_SOFT_LEFT:
                     case KEY_FIRE:
                     case KEY_NUM5:
                        // optionIds maps the store row to a purchase index, and selectItem ignores
                        // purchases already bought.
                        selectItem(this.optionIds[counter]);
                        break;
                     case KEY_DOWN:
                     case KEY_NUM8:
                        // The store rows wrap over difficulty entries.
                        counter = counter == difficulty - 1 ? 0 : counter + 1;
                        break;
                     case KEY_UP:
                     case KEY_NUM2:
                        counter = counter == 0 ? difficulty - 1 : counter - 1;
                  }
                  break;
               case 99:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        if (!this.endReached) {
                           // Cancel is ignored once the send sequence has started.
                           rollbackPurchase();
                        }
                        break;
                     case KEY_SOFT_LEFT:
                        // Buying is possible only from the last page, after the whole description
                        // has been paged through.
                        if (pageIndex == pageCount - 1) {
                           this.endReached = true;
                        }
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        if (pageIndex < pageCount - 1) {
                           ++pageIndex;
                        }
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        if (pageIndex > 0) {
                           --pageIndex;
                        }
                  }
                  break;
               case 115:
                  switch (k) {
                     case KEY_SOFT_RIGHT:
                        setState((byte)2);
                        break;
                     case KEY_SOFT_LEFT:
                        // Starts the download of the title shown at counter.
                        GameMIDlet.instance.launchDownload(counter);
                        break;
                     case KEY_RIGHT:
                     case KEY_NUM6:
                        // Changing the title resets titleTimer.
                        titleTimer = 0;
                        counter = counter == this.bookTitles.length - 1 ? 0 : counter + 1;
                        break;
                     case KEY_LEFT:
                     case KEY_NUM4:
                        titleTimer = 0;
                        counter = counter == 0 ? this.bookTitles.length - 1 : counter - 1;
                  }
                  break;
               default:
                  break;
            }
         }
      }

   }

    public void keyReleased(int keyCode) {
        // Every release clears all the hold flags, whichever key was released.
        fireHeld = false;
        upPressed = false;
        downPressed = false;
        anyKeyHeld = false;
        scrollUp = false;
        downHeld = false;
        switch (currentState) {
            case 7:
                // Only the world state passes releases on, to the current NPC handler.
                game.updateCurrentNpc(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Return-to-title screen. It resets the palette on frame 1, and after 11 frames it goes to the
     * title and starts track 0.
     */
    private void drawReturnToMenu(int x, int y) {
        drawPanel();
        int panelX = 50;
        int panelY = 148;
        drawFramedBox(x + panelX, y + panelY, 140, 24, 15062383, 1, false);
        Painter.drawText((byte) 4, "正在返回主界面", x + panelX + 70, y + panelY + 12, 33, 0, 2);

        if (counter == 1) {
            Painter.resetPalette(new int[0]);
        }
        if (++counter > 10) {
            setState((byte) 2);
            music.play(0, -1);
        }
    }

    /**
     * Starts a popup over the current screen without changing state. It is ignored while another
     * popup is up, so the later message is dropped.
     */
    public static void showMessage(String[] text) {
        if (paused) {
            return;
        }
        messageStep = 0;
        messageLines = text;
        paused = true;
    }

    /**
     * Variant that switches to state 40 and waits for a key at step 4 before sliding out; it does
     * not set paused.
     */
    public static void startMessage(String[] text) {
        messageStep = 0;
        messageLines = text;
        setState((byte) 40);
    }

    /**
     * Stage change in state 42. The wipe runs every frame, the player is moved on the second frame
     * behind it, and the world resumes when the wipe ends.
     */
    void updateStage() {
        game.npcs[game.playerIndex].inputQueued = true;

        if (counter >= 0 && animateWipe()) {
            setState((byte) 7);
        }

        // On counter 1 the puzzle is reset, the player is moved to animX, animY, and the camera is
        // re-centred with the same 8-pixel offsets as scene loading.
        if (counter == 1) {
            game.mapView.resetPuzzle();
            game.setPending(animX, animY, 0, true);
            game.applyPendingPosition();
            game.mapView.cameraX = game.mapView.clampScrollX(game.npcs[game.playerIndex].posX + 8);
            game.mapView.cameraY = game.mapView.clampScrollY(game.npcs[game.playerIndex].posY - 8);
        }
        counter++;
    }

    /**
     * Message popup. dx gives the slide offset for each step: steps 0 to 2 slide in from the
     * right, 3 to 11 hold, and 12 to 15 slide out. A showMessage popup takes 15 frames; in state
     * 40 the popup waits at step 4 for a key.
     */
    public void drawMessage() {
        // horizontal slide offsets for each animation step
        int[] dx = { 120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240 };
        int panelWidth = 240;
        if (messageLines == null) {
            return;
        }
        int lines = messageLines.length;
        // The box height is 20 pixels per line plus 4, centred at y 160.
        int height = lines * 20 + 4;
        drawFramedBox(WorldMap.cameraX + dx[Math.min(messageStep, 15)], WorldMap.cameraY + 160 - height / 2, panelWidth, height, 15062383, 9999, false);
        for (int i = 0; i < lines; i++) {
            Painter.drawText((byte) 4, messageLines[i], WorldMap.cameraX + 120 + dx[Math.min(messageStep, 15)], WorldMap.cameraY + 160 - height / 2 + 12 + i * 20, 33, 0, 9999);
        }
        if (currentState == 40) {
            if (messageStep < 4 || messageStep > 4) {
                messageStep++;
            }
        } else {
            messageStep++;
        }
        // At step 15 the popup closes, and a state 40 message then returns to battle when one is
        // pending, otherwise to the world.
        if (messageStep >= 15) {
            messageStep = 0;
            paused = false;
            if (currentState == 40) {
                setState(game.hasPending ? (byte) 18 : (byte) 7);
            }
        }
    }

    /**
     * Draws every queued entry in depth order, then empties the queue for the next frame.
     */
    private void flushDrawQueue(Graphics g) {
        sortDrawQueue();
        for (int i = 0; i < Painter.queueCount; i++) {
            Painter.drawQueued(g, Painter.drawQueue[i]);
        }
        Painter.queueCount = 0;
    }

    /**
     * Insertion sort by depthKeys. Only strictly smaller keys move, so entries with equal keys
     * keep their queue order and the one queued later is drawn on top.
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
        // On return from hidden, any positive state other than 9 and 99 is stored in resumeState
        // and replaced by state 9. States 0 and below are left alone, and state 99 instead resumes
        // the controller.
        if (currentState > 0 && currentState != 9 && currentState != 99) {
            resumeState = currentState;
            currentState = 9;
        }
        if (currentState == 99) {
            Controller.resume();
        }
        repaint();
    }

    /**
     * Pauses the music when the canvas is hidden; showNotify then moves to the pause screen, and a
     * key there resumes.
     */
    public void hideNotify() {
        Controller.pause();
        repaint();
    }

    /**
     * Keeps the scroll position in scrollPos between frames.
     */
    void drawScrollingText(int x, int y, int width, int interval, String text) {
        int nextScroll = scrollText(x, y, width, interval, text, scrollPos);
        scrollPos = nextScroll;
    }

    /**
     * Draws the window of width characters ending at scroll, 18 pixels per character, and advances
     * by one every interval frames. scroll runs from 0 to length + width - 1, so the text enters
     * from the right and leaves completely before wrapping. Example: with length 5, width 3 and
     * scroll 1, character 0 is shown in the last of three cells.
     */
    static int scrollText(int x, int y, int width, int interval, String text, int scroll) {
        int length = text.length();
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

    /**
     * Three draws on one layer: a filled box, an outline, and a second outline inset by 2 pixels.
     */
    public void drawFramedBox(int x, int y, int width, int height, int fillColor, int layer, boolean showLabel) {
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
            if (ch == '<') {
                outside = false;
            } else if (ch == '>') {
                outside = true;
                String[] parts = EventScript.split(tag.toString(), " ");
                // The tag's first word picks the kind and the second is the name passed on.
                // Example: "Gold <int g>" becomes "Gold " followed by EventScript.evalInt("g").
                // Tags of other kinds are dropped, and text after an unclosed '<' is lost.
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
    public static void setTaskText(String text) {
        int size = text.length();
        int count = size;
        for (int i = 0; i < size; i++) {
            if (text.charAt(i) == '#') {
                count -= 2;
            }
        }
        // Same format and sizing as parseLines, but it fills the task log arrays.
        taskChars = new String[count];
        taskColors = new char[count];
        int index = 0;
        char color = 'A';
        for (int i = 0; i < size; i++) {
            char ch = text.charAt(i);
            if (ch == '#') {
                i++;
                color = text.charAt(i);
            } else {
                taskChars[index] = new StringBuffer().append(ch).append("").toString();
                taskColors[index] = color;
                index++;
            }
        }
    }

    /**
     * Task log (state 65). The current story line is split into 10-character pieces and joined
     * again, which gives back the whole string; then its markup is expanded and its colour codes
     * parsed. Text is laid out 7 characters per row and 7 rows per page.
     */
    void drawTaskLog(int x, int y) {
        String[] pieces = splitText(EffectData.storyLines[taskIndex], 10);
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            body.append(pieces[i]);
        }
        setTaskText(parseMarkup(body.toString()));

        drawPanel();
        int left = 32;
        int top = 58;
        drawFramedPanel(x + left, y + top, 176, 204, 17470, 15062383, 0);
        drawHeaderIcons(y + top + 3, 4, 2);
        drawFramedBox(x + left + 4, y + top + 24, 168, 164, 15062383, 1, false);

        int columns = 7;
        int rows = 7;
        // Example: 60 characters give one full page of 49 and a partial one, so 2 pages, the
        // second holding 11 characters.
        pageCount = taskChars.length % (columns * rows) == 0 ? taskChars.length / (columns * rows) : taskChars.length / (columns * rows) + 1;
        int startIdx = pageIndex * columns * rows;
        for (int idx = startIdx; idx < (pageIndex + 1) * columns * rows && idx < taskChars.length; idx++) {
            int cellX = x + left + 15 + idx % rows * fontHeight;
            int cellY = y + top + 45 + (idx - startIdx) / rows * fontHeight;
            Painter.drawText((byte) 4, taskChars[idx], cellX, cellY, 36, getLineColor(taskColors[idx]), 1);
        }
        if (pageIndex != 0) {
            drawArrow(x + left + 78, y + top + 178, 3, 1);
        }
        if (pageIndex != pageCount - 1) {
            drawArrow(x + left + 98, y + top + 178, 1, 1);
        }
        drawArrows(-1, 1, true);
    }

    /**
     * Deletes the whole store, save slots and purchase record alike; failures are only printed.
     */
    public void deleteSaveStore() {
        try {
            RecordStore.deleteRecordStore("sg_jlqy");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Creates the store if it does not exist.
     */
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
     * On an empty store, this adds two zeroed 4-byte placeholders and then saveBuffer. The order
     * matters: the SMS buffer must be the third record added so it gets ID 3.
     */
    public void initSaveStore() {
        openSaveStore();
        try {
            if (recordStore.getNumRecords() < 1) {
                byte[] timestamp = new byte[] { 0, 0, 0, 0, 0 };
                recordStore.addRecord(timestamp, 0, timestamp.length);
                recordStore.addRecord(timestamp, 0, timestamp.length);
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public void readSmsDb() {
        openSaveStore();
        try {
            // Record 3 holds the SMS buffer. read fills at most 20 bytes, and a shorter record
            // leaves the rest of saveBuffer unchanged. If the record ID is invalid, the current
            // buffer is appended instead.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
            input.read(saveBuffer);
            input.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } catch (RecordStoreException ex) {
                System.out.println("readSmsDB addRecord error!");
            }
        } catch (Exception ignored) {
        } finally {
            closeSaveStore();
        }
    }

    /**
     * Overwrites record 3 with saveBuffer. If record 3 does not exist, the buffer is appended as a
     * new record instead.
     */
    public static void writeSmsDb() {
        openSaveStore();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.write(saveBuffer);
            byte[] payload = bytes.toByteArray();
            recordStore.setRecord(3, payload, 0, payload.length);
            bytes.close();
            output.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } catch (RecordStoreException ex) {
                System.out.println("writeSmsDB addRecord error!");
            }
        } catch (Exception e) {
        } finally {
            closeSaveStore();
        }
    }

    /**
     * Calendar fields 2, 5, 11 and 12 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE; MONTH
     * counts from 0, hence the + 1. The slot's party is the current partyIndices array itself,
     * while the class ids are copied per member.
     */
    void recordSaveTime(int slot) {
        saveTimes[slot][0] = (byte) (calendar.get(2) + 1);
        saveTimes[slot][1] = (byte) calendar.get(5);
        saveTimes[slot][2] = (byte) calendar.get(11);
        saveTimes[slot][3] = (byte) calendar.get(12);
        saveParties[slot] = game.partyIndices;
        saveClasses[slot] = new byte[game.partyIndices.length];
        for (int i = 0; i < game.partyIndices.length; i++) {
            saveClasses[slot][i] = game.heroes[game.partyIndices[i]].classId;
        }
    }

    /**
     * Runs one step per call, driven by saveStep. Step 2 takes the player's tile, layer and
     * kind as the pending position and stamps the slot, step 3 opens the store, step 4 writes the
     * record, and any other step just advances. It returns true only once saveStep reaches
     * 8, so the caller keeps calling until then. A write failure resets the sequence to 0 and
     * clears busy.
     */
    public boolean saveSlot(int slot) {
        calendar = Calendar.getInstance();
        switch (saveStep) {
            case 2:
                game.setPending(game.npcs[game.playerIndex].getTileX(), game.npcs[game.playerIndex].getFrontY(), game.npcs[game.playerIndex].facing, game.npcs[game.playerIndex].visible);
                recordSaveTime(slot);
                break;
            case 3:
                openSaveStore();
                break;
            case 4:
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    // Record layout, which loadSlot reads back in the same order: a header of four
                    // time bytes, the party count, party indices and class ids; then 300 flags,
                    // the 10 by 3 slot table, functionMax, the pending position, player index,
                    // difficulty, pendingId, taskIndex, effect position, gold, bag, recipe flags,
                    // party, base stats and three heroes.
                    for (int i = 0; i < saveTimes[slot].length; i++) {
                        output.writeByte(saveTimes[slot][i]);
                    }
                    output.writeByte(saveParties[slot].length);
                    for (int i = 0; i < saveParties[slot].length; i++) {
                        output.writeByte(saveParties[slot][i]);
                    }
                    for (int i = 0; i < saveClasses[slot].length; i++) {
                        output.writeByte(saveClasses[slot][i]);
                    }
                    for (int i = 0; i < 300; i++) {
                        output.writeByte(SceneLoader.flagBuffer[i]);
                    }
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 3; j++) {
                            output.writeShort(SceneLoader.slotTable[i][j]);
                        }
                    }
                    output.writeByte(functionMax);
                    output.writeShort(game.pendingX);
                    output.writeShort(game.pendingY);
                    output.writeShort(game.pendingFacing);
                    output.writeBoolean(game.pendingVisible);
                    output.writeByte(game.playerIndex);
                    output.writeByte(difficulty);
                    output.writeByte(game.pendingId);
                    output.writeShort(taskIndex);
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
                    output.writeByte(game.partyIndices.length);
                    for (int i = 0; i < game.partyIndices.length; i++) {
                        output.writeByte(game.partyIndices[i]);
                    }
                    for (int i = 0; i < EffectData.heroBaseStats.length; i++) {
                        for (int j = 0; j < EffectData.heroBaseStats[i].length; j++) {
                            output.writeShort(EffectData.heroBaseStats[i][j]);
                        }
                    }
                    // Each hero is written as classId, hp, mp, level and exp, every equipment
                    // byte, then the skill count and skill ids, with a count of 0 when the hero
                    // has no skills.
                    for (int heroIndex = 0; heroIndex < 3; heroIndex++) {
                        output.writeByte(game.heroes[heroIndex].classId);
                        output.writeShort(game.heroes[heroIndex].hp);
                        output.writeShort(game.heroes[heroIndex].mp);
                        output.writeByte(game.heroes[heroIndex].level);
                        output.writeInt(game.heroes[heroIndex].exp);
                        for (int i = 0; i < game.heroes[heroIndex].equipSlots.length; i++) {
                            for (int j = 0; j < game.heroes[heroIndex].equipSlots[i].length; j++) {
                                output.writeByte(game.heroes[heroIndex].equipSlots[i][j]);
                            }
                        }
                        output.writeByte(game.heroes[heroIndex].skillIds == null ? 0 : game.heroes[heroIndex].skillIds.length);
                        if (game.heroes[heroIndex].skillIds != null) {
                            for (int i = 0; i < game.heroes[heroIndex].skillIds.length; i++) {
                                output.writeByte(game.heroes[heroIndex].skillIds[i]);
                            }
                        }
                    }
                    byte[] payload = bytes.toByteArray();
                    bytes.close();
                    output.close();
                    try {
                        // Slots use records slot + 1, that is records 1 and 2. If setRecord fails,
                        // for example because the record is missing, the payload is appended
                        // instead.
                        recordStore.setRecord(slot + 1, payload, 0, payload.length);
                    } catch (Exception ex) {
                        recordStore.addRecord(payload, 0, payload.length);
                    }
                    recordStore.closeRecordStore();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    closeSaveStore();
                    saveStep = (byte) 0;
                    busy = false;
                    showMessage(new String[] { "保存出错！" });
                    return false;
                }
            case 8:
                return true;
        }
        // Steps other than 2, 3, 4 and 8 only advance, so the prompt bar moves even on frames with
        // no work to do.
        saveStep = (byte) (saveStep + 1);
        return false;
    }

    /**
     * Reads the header of record slot + 1 into the slot arrays. With applyState set, the rest of
     * the record replaces the live game state, but a header day of 0 resets the game and returns
     * false instead. Any exception, including a missing record, returns false.
     */
    public boolean loadSlot(int slot, boolean applyState) {
        openSaveStore();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream input = new DataInputStream(bytes);
            for (int i = 0; i < saveTimes[slot].length; i++) {
                saveTimes[slot][i] = input.readByte();
            }
            byte count = input.readByte();
            saveParties[slot] = new byte[count];
            saveClasses[slot] = new byte[count];
            for (int i = 0; i < saveParties[slot].length; i++) {
                saveParties[slot][i] = input.readByte();
            }
            for (int i = 0; i < saveClasses[slot].length; i++) {
                saveClasses[slot][i] = input.readByte();
            }
            if (applyState) {
                // Day 0 is the empty-slot marker, which the zeroed placeholder records written by
                // initSaveStore also carry.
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
                functionMax = input.readByte();
                game.pendingX = input.readShort();
                game.pendingY = input.readShort();
                game.pendingFacing = input.readShort();
                game.pendingVisible = input.readBoolean();
                game.playerIndex = input.readByte();
                difficulty = input.readByte();
                game.pendingId = input.readByte();
                taskIndex = input.readShort();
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
                // The party size comes from the record, so the loaded party can differ in size
                // from the current one.
                game.partyIndices = new byte[input.readByte()];
                for (int i = 0; i < game.partyIndices.length; i++) {
                    game.partyIndices[i] = input.readByte();
                }
                for (int i = 0; i < EffectData.heroBaseStats.length; i++) {
                    for (int j = 0; j < EffectData.heroBaseStats[i].length; j++) {
                        EffectData.heroBaseStats[i][j] = input.readShort();
                    }
                }
                for (int heroIndex = 0; heroIndex < 3; heroIndex++) {
                    game.heroes[heroIndex].classId = input.readByte();
                    game.heroes[heroIndex].hp = input.readShort();
                    game.heroes[heroIndex].mp = input.readShort();
                    game.heroes[heroIndex].level = input.readByte();
                    game.heroes[heroIndex].exp = input.readInt();
                    for (int i = 0; i < game.heroes[heroIndex].equipSlots.length; i++) {
                        for (int j = 0; j < game.heroes[heroIndex].equipSlots[i].length; j++) {
                            game.heroes[heroIndex].equipSlots[i][j] = input.readByte();
                        }
                    }
                    // A skill count of 0 leaves that hero's skillIds as they were.
                    byte skillTotal = input.readByte();
                    if (skillTotal != 0) {
                        game.heroes[heroIndex].skillIds = new byte[skillTotal];
                        for (int i = 0; i < game.heroes[heroIndex].skillIds.length; i++) {
                            game.heroes[heroIndex].skillIds[i] = input.readByte();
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
            closeSaveStore();
            return false;
        }
    }

    /**
     * Framed box with a label centred in it, drawn in a highlight colour when highlight is set.
     */
    public void drawLabeledPanel(int x, int y, int width, int height, int layer, boolean highlight, String label) {
        drawFramedBox(x, y, width, height, 15062383, layer, false);
        Painter.drawText((byte) 4, label, x + width / 2 + 1, y + height / 2, 33, highlight ? 999858 : 0, layer);
    }

    /**
     * Store list (state 98). Rows 0 and 1 each offer their next tier not yet bought: purchases 2,
     * 4, 6 for row 0 and 3, 5, 7 for row 1; row 2 is purchase 8. A row gets the owned suffix once
     * its last tier (6 or 7), or purchase 8, is bought. Only the first difficulty rows are drawn.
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
        for (int j1 = 0; j1 < difficulty; j1++) {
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
     * Opens the purchase detail for index i only while that purchase is not recorded in
     * saveBuffer; otherwise it does nothing.
     */
    public static void selectItem(int i) {
        if (saveBuffer[i] == 0) {
            menuIndex = i;
            int start = 0;
            setState((byte) 99);
        }
    }

    /**
     * Grants purchase menuIndex, records it in saveBuffer and writes the buffer to the store.
     * Indices 9, 10 and 11 are not recorded, so they can be bought again.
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
                // Tier purchases go back to the store list, so the row shows its next tier.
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
                // Purchase 10 refills every party unit and clears its status, drops each enemy
                // above 1 hp to 1, adds gold, and returns straight to battle.
                for (int i = 0; i < game.battleUi.playerUnits.length; i++) {
                    game.battleUi.playerUnits[i].hp = game.battleUi.playerUnits[i].maxHp;
                    game.battleUi.playerUnits[i].mp = game.battleUi.playerUnits[i].maxMp;
                    game.battleUi.playerUnits[i].rage = game.battleUi.playerUnits[i].maxStat;
                    game.battleUi.playerUnits[i].setState((byte) 0);
                    game.battleUi.playerUnits[i].status = new short[8][2];
                }
                for (int i = 0; i < game.battleUi.enemyUnits.length; i++) {
                    if (game.battleUi.enemyUnits[i].hp > 1) {
                        game.battleUi.enemyUnits[i].hp = 1;
                    }
                }
                game.gold += 10000;
                setState((byte) 18);
                writeSmsDb();
                return;
            case 11:
                game.gold += 8000;
                showMessage(new String[] { "获得8000两" });
                setState((byte) 18);
                // Purchase 11 selects skill 91, picks its targets, and starts battle mode 5 at
                // phase step 0.
                game.battleUi.setSkill(91);
                game.battleUi.selectTargets(game.battleUi.category);
                game.battleUi.prepareTargets(game.battleUi.playerUnits[game.battleUi.selectedIndex]);
                game.battleUi.setMode((byte) 5);
                BattleScreen.phaseStep = 0;
                break;
        }
        writeSmsDb();
    }

    /**
     * Where each purchase returns when it is not bought: 0 and 1 to the world, 10 to the intro
     * transition, 9 to battle or the shop, 11 to battle, and all others to the store list.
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

    /**
     * Purchase detail (state 99): the text for menuIndex, wrapped at 11 characters with 9 lines
     * per page. After endReached is set, counter times the send: it counts up to 5, sends once,
     * waits at 6 for SmsSender.done, shows the result from 20, and at 40 applies or rolls back the
     * purchase.
     */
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
        String[] lines = splitText(payContents[menuIndex], 11);
        pageCount = (lines.length - 1) / linesPerPage + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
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
            if (counter >= 40) {
                endReached = false;
                if (SmsSender.success) applyPurchase();
                else rollbackPurchase();
            }
        } else {
            // The buy label appears only on the last page, matching keyPressed case 99.
            if (pageIndex == pageCount - 1) {
                Painter.drawText((byte) 4, "购买", WorldMap.cameraX + 2, WorldMap.cameraY + 320 - 2, 36, 0xfff8a9,
                        500);
            }
            Painter.drawText((byte) 4, "放弃", WorldMap.cameraX + 240 - 2, WorldMap.cameraY + 320 - 2, 40, 0xfff8a9,
                    500);
        }
    }

    /**
     * The left label is drawn bottom-left and the right label bottom-right; a null side is
     * skipped.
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

    /**
     * More-games page (state 115): counter is the title shown, changed by the left and right keys
     * or automatically after 51 frames.
     */
    public void drawMoreGames(Graphics g, int x, int y) {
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
        // Centres the row of 29-pixel icons with 10-pixel gaps. Example: four titles give (240 -
        // (116 + 40 - 1)) / 2 = 42.
        int startX = (240 - (29 * bookTitles.length + gap * bookTitles.length - 1)) / 2;
        for (int k = 0; k < bookTitles.length; k++) {
            Painter.drawImage(186, x + startX + k * (gap + 29), y + 210, k * 29, counter == k ? 0 : 29, 29, 29, 20,
                    (byte) 0, 1);
        }
        Painter.drawImage(185, x + 67, y + 255, 20, (byte) 0, 1);
        // The bar grows 2 pixels per frame, up to 100 pixels at titleTimer 50.
        Painter.drawBox((byte) 1, x + 70, y + 258, titleTimer * 2, 3, true, 20, 0xff0000, 1);
        Painter.drawImage(183, x + 3 + (frame % 4 < 2 ? 0 : -1), y + 220, 20, (byte) 0, 1);
        Painter.drawImage(183, x + 240 - 18 + (frame % 4 < 2 ? 0 : 1), y + 220, 20, (byte) 1, 1);
        // After 51 frames the page moves to the next title and wraps after the last; titleTimer
        // never passes 51, so the byte cannot overflow.
        if (++titleTimer > 50) {
            titleTimer = 0;
            counter = counter == bookTitles.length - 1 ? 0 : counter + 1;
        }
        drawSoftKeys("免费下载", "返回菜单");
    }
}
