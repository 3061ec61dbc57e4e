import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
	public static byte pendingCommand = 0;

	/**
	 * Layout coordinates assume this fixed 240x320 size.
	 */
	public static final int screenWidth = 240, screenHeight = 320;

	protected static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL),
			fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM),
			fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);

	/**
	 * Line height of the small font. It is not final, so it can be changed at runtime.
	 */
	public static int fontHeight = font.getHeight();

	/**
	 * Negative key codes for arrows, fire and soft keys. Digit, star and pound keys come with
	 * character codes instead.
	 */
	public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3,
			KEY_RIGHT = -4, KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7,
			KEY_FIRE = -5, KEY_EXTRA_11 = -11;

	/**
	 * These are the ASCII codes of '0'-'9', '*' and '#'. They hide the inherited Canvas constants
	 * of the same names, and since they are bytes they fit in byte fields.
	 */
	public static final byte KEY_NUM0 = 48, KEY_NUM1 = 49, KEY_NUM2 = 50,
			KEY_NUM3 = 51, KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54,
			KEY_NUM7 = 55, KEY_NUM8 = 56, KEY_NUM9 = 57, KEY_STAR = 42,
			KEY_POUND = 35;

	/**
	 * The DIR_* and ACTION_FIRE values match the negative KEY_* codes, so a key code can be
	 * compared directly with these bytes. Some mode or command ids also equal key codes: CMD_S is
	 * 42 like KEY_STAR, and ACT_CLOSE is 57 like KEY_NUM9. So a value alone does not show which
	 * kind it is.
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
	 * Both start at DIR_DOWN (-2). Apart from the initial value, emptyCode is only written by
	 * setState.
	 */
	static byte currentState = DIR_DOWN, emptyCode = DIR_DOWN;

	static int counter = 0, pauseCounter = 0;

	public static int frame = 0;

	static game game;

	static GameCanvas instance;

	Controller cache = new Controller();

	int scrollX = 0, scrollY = 0;

	byte gold;

	public static String playerName;

	String[] mainMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355" };

	byte menuCursorPos;

	byte[] activeSlots = { 0, 1, 2, 3, 4, 5 };

	byte[] slotOrderA = { 3, 4, 5 }, slotOrderB = { 6, 7, 8 };

	/**
	 * Each row is {x, y, w, h} of a 26x13 cell in a 3x3 grid. For example, index 4 is at (26, 13)
	 * and index 8 is at (52, 26). All values stay under 128, so they fit in a byte.
	 */
	byte[][] iconRects = { { 0, 0, 26, 13 }, { 26, 0, 26, 13 },
			{ 52, 0, 26, 13 }, { 0, 13, 26, 13 }, { 26, 13, 26, 13 },
			{ 52, 13, 26, 13 }, { 0, 26, 26, 13 }, { 26, 26, 26, 13 },
			{ 52, 26, 26, 13 } };

	String[] buttonLabels;

	byte equipCursor, equipCount, cursor;

	private byte formulaIndex;

	byte[] dataBytes;

	byte[][] recipeList, filteredItems;

	byte[] colorTable;

	byte itemCursor, selectedPage;

	static int levelScale = 100;

	byte[][] animationTable;

	byte buyCount;

	int gridCols = 6, gridRows = 4;

	byte attrIndex;

	byte confirmMax, confirmChoice, bagCursor;

	boolean actionPending;

	byte itemCursor2, caseCount;

	boolean canLearnLong;

	byte lastDirection;

	boolean busy;

	static int bannerX = 210;

	/**
	 * Eight 6x5 cells in one row, so cell i starts at x = 6 * i.
	 */
	static byte[][] cellRects = { { 0, 0, 6, 5 }, { 6, 0, 6, 5 },
			{ 12, 0, 6, 5 }, { 18, 0, 6, 5 }, { 24, 0, 6, 5 }, { 30, 0, 6, 5 },
			{ 36, 0, 6, 5 }, { 42, 0, 6, 5 } };

	/**
	 * 15 rows of 7 shorts, all zero until filled.
	 */
	static short[][] monsterData = new short[15][7];

	static int menuOffset = 0;

	static byte bgmTrack = 0;

	byte fadeLevel = 0;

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

	String statusText;

	String storyText = "\u5343\u5e74\u524d\uff0c\u4e5d\u5e7d\u9b54\u795e\u7f57\u5239\u624b\u6301\u9b54\u5251\u51b7\u6708\uff0c\u4e3a\u5c06\u9b54\u754c\u5f15\u5165\u4eba\u4e16\uff0c\u4e0e\u4eba\u7687\u4f0f\u7fb2\u5927\u6218\u4e8e\u6df7\u6c8c\u4e4b\u4e2d\uff0c\u5929\u5730\u4e4b\u95f4\u4e00\u7247\u660f\u6697\u3002\u4f46\u6700\u7ec8\uff0c\u4f0f\u7fb2\u5728\u5973\u5a32\u7684\u5e2e\u52a9\u4e0b\uff0c\u6218\u80dc\u4e86\u7f57\u5239\uff0c\u5e76\u5c06\u5176\u8eaf\u4f53\u5c01\u5370\u4e8e\u4e5d\u5e7d\u4e4b\u4e2d\uff0c\u800c\u9b54\u5251\u51b7\u6708\u4e5f\u957f\u7720\u4e8e\u4eba\u4e16\u3002";

	static byte soundVolume;

	static String headerText;

	static boolean isPaused = false;

	static int listIndex;

	static String caption;

	static String[] helpLines;

	static boolean isAnimating;

	public static final int MAX_SLOTS = 7;

	static String[] lines;

	static char[] charBuffer;

	final static byte VISIBLE_ROWS = 10, PAGE_COUNT = 2;

	static int pageCount, pageEnd, savedPageStart, headIndex, align;

	static boolean isSaved;

	static byte cellSize = 15, cursorX;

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

	static int aboutIndex;

	int helpLineCount = 9;

	int helpScroll = 0;

	boolean helpShown, aboutShown;

	String[] helpTitles = { "\u3010\u6545\u4e8b\u80cc\u666f\u3011",
			"\u3010\u64cd\u4f5c\u4ecb\u7ecd\u3011", "\u3010\u4fee\u70bc\u3011",
			"\u3010\u6ce8\u7075\u3011", "\u3010\u9644\u9b42\u3011",
			"\u3010\u70bc\u5316\u3011" };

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

	private byte helpPage;

	String[] settingLabels = { "\u97f3\u91cf" };

	static boolean soundEnabled;

	boolean waiting = false, finished = false;

	public static boolean anyKeyHeld = false;

	static boolean isLocked;

	int animX, animY;

	public static byte messageStep;

	public static String[] eventNames;

	final static byte MAX_BAG = 15;

	public static boolean paused;

	boolean isConfirmed = false;

	byte battleResult;

	int scrollPos = 0;

	protected static final byte CODE_A = 65;

	static byte stateFlag;

	static short selectedSlot;

	static String[] itemLabels;

	static char[] itemKeys;

	static RecordStore recordStore;

	/**
	 * The three arrays below are sized from slotCount when the class loads. Changing slotCount
	 * later does not resize them.
	 */
	static byte slotCount = 2;

	/**
	 * Four bytes per save slot.
	 */
	static byte[][] saveTimes = new byte[slotCount][4];

	static byte[][] saveItems = new byte[slotCount][];

	static byte[][] musicData = new byte[slotCount][];

	Calendar calendar;

	byte dialogSelection;

	static int menuIndex = 0;

	static byte[] saveBuffer = new byte[20];

	/**
	 * ITEM_OFFSET uses the value 8 within the MENU_OPTION sequence.
	 */
	public static final int MENU_OPTION_0 = 0, MENU_OPTION_1 = 1,
			MENU_OPTION_2 = 2, MENU_OPTION_3 = 3, MENU_OPTION_4 = 4,
			MENU_OPTION_5 = 5, MENU_OPTION_6 = 6, MENU_OPTION_7 = 7,
			ITEM_OFFSET = 8, MENU_OPTION_9 = 9, MENU_OPTION_10 = 10,
			MENU_OPTION_11 = 11;

	protected static final byte CMD_C = 99, CMD_B = 98;

	static byte difficulty = 2;

	int[] optionIds;

	boolean endReached;

	static byte cooldown;

	protected static final byte CMD_S_2 = 115;

	String[] bookTitles = { "\u795e\u5973\u5929\u9b54\u5251", "\u9b54\u4ed9\u5251\u7f18-\u6843\u82b1\u52ab",
			"\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f", "\u53e3\u888b\u897f\u6e38-\u4f0f\u9b54\u5f55" },
			introTexts = {
					"\u68a6\u4e2d\u60c5\u4eba,\u4ece\u5929\u800c\u964d\u7684\u5c0f\u5a18\u5b50\u5c06\u5982\u4f55\u9009\u62e9",
					"\u5728\u534e\u4e3d\u7684\u6e38\u620f\u4e2d\u9886\u7565\u90a3\u611f\u4eba\u81f3\u6df1\u7684\u6545\u4e8b",
					"\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f",
					"09\u7206\u7b11\u539f\u521b\u6e38\u620f\u5f3a\u52bf\u767b\u9646\uff0c\u8ba9\u5bd2\u51ac\u6b22\u4e50\u5e38\u5728" };

	byte mapIndex;

	short[] chapterIcons = { 179, 180, 181, 182 };

	static byte bonus = 0;

	/**
	 * Full-screen mode is set first, so the canvas uses the whole 240x320 display. instance is
	 * assigned before game is built, so code inside game's constructor that reads
	 * GameCanvas.instance already gets this canvas.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		game = new game();
	}

	/**
	 * Runs once per frame while the wait screen is current. counter counts its calls: the first
	 * call takes it from 0 to 1, and the second loads resources and leaves.
	 */
	void showWaitScreen() {
		game.drawSkillBar(0, 0);
		// Offsets 120 and 160 are half of screenWidth and screenHeight, which puts the text at the
		// center of the current camera view.
		Painter.drawText((byte) 4, "请稍候", WorldMap.cameraX + 120, WorldMap.cameraY
				+ 160, 33, 0xFFFFFF, 1);
		// The first call only draws the message, and the load runs on the second call, after that
		// message has been painted once. The load blocks, so a screen is on display while it runs.
		if (counter == 1) {
			Painter.prepareResources(new int[0]);
		}
		// Two calls after entry, the canvas switches to the state stored in gold. setState sets
		// counter back to 0, so the next wait screen starts its count again.
		if (++counter >= 2) {
			setState(gold);
		}
	}

	/**
	 * Every state change should go through here. The previous state is saved in emptyCode, and
	 * counter and stateFlag are cleared so the new state starts fresh. anyKeyHeld is dropped so a
	 * key held during the switch is not read by the new state. Passing the current state again
	 * overwrites emptyCode with that same value.
	 */
	public static void setState(byte state) {
		counter = 0;
		emptyCode = currentState;
		currentState = state;
		anyKeyHeld = false;
		stateFlag = 0;
	}

}
