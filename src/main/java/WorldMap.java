/*
 * Loads and draws a two-layer tile map together with its object, puzzle and barrier data, and
 * moves a camera that eases toward a target. onEnter drops the old layers, then loadMapLayers
 * reads the "b" file into layer 0 and the "a" file into layer 1, loadObjectData copies object rows
 * into activeObjects, and loadPuzzle and loadCheckData read per-map grids. Each frame, render
 * draws either the CG screen or the tiles, then update draws and steps objects, plates, puzzles,
 * barriers, hints, particles and markers. Many fields are static, so map size, camera and data
 * arrays are shared by every instance. tileAt, isWalkable and drawMap all index the column-major
 * layer bytes using mapSize and the tile size left by the last loadMap call.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WorldMap {
	/**
	 * Set by the constructor; used for camera clamping and for how many tile columns and rows
	 * drawMap covers.
	 */
	static int screenWidth;

	static int screenHeight;

	/**
	 * Read as signed bytes from each map file header; the second loadMap call overwrites the
	 * values from the first.
	 */
	static byte tileWidth;

	static byte tileHeight;

	/**
	 * mapSize[0] is the column count and mapSize[1] the row count, read as unsigned bytes; layer
	 * bytes are stored column by column, so a tile's index is column * mapSize[1] + row.
	 */
	static int[] mapSize = new int[2];

	/**
	 * Per layer, the short read after each palette name in the map file; isWalkable looks one up
	 * by a tile's low 6 bits and passes it to Painter.isPassable.
	 */
	short[][] tileIds = new short[2][];

	int tickCount;

	int loadCount;

	/**
	 * Per layer, the palette names read by loadMap and handed to Painter.setLayerNames.
	 */
	String[][] layerNames = new String[2][];

	/**
	 * Top-left of the view in map pixels; followTarget keeps it between 0 and map size minus
	 * screen size.
	 */
	static int cameraX;

	static int cameraY;

	/**
	 * Index 0 holds the "b" file and index 1 the "a" file; each byte keeps a palette index in its
	 * low 6 bits and a rotation in bits 6-7, and -1 marks an empty cell.
	 */
	static byte[][] tileLayers = new byte[2][];

	static GameWorld game;

	/**
	 * Raw rows from readShortGrid; drawObjects and the plate logic work on the copies in
	 * activeObjects instead.
	 */
	public static short[][] objectData;

	byte mapId;

	String name;

	String dataName;

	static int bgmId;

	byte[] enemyIds;

	String[] enemyNames;

	int enemyLevel;

	short battleBg;

	int openEffect;

	int closeEffect;

	public static final byte KIND_NONE = 0;

	public static final byte KIND_SMALL = 1;

	public static final byte KIND_MEDIUM = 2;

	public static final byte KIND_LARGE = 3;

	public static final byte KIND_HUGE = 4;

	public static final byte SLOT_0 = 0;

	public static final byte SLOT_1 = 1;

	public static final byte SLOT_2 = 2;

	public static final byte SLOT_3 = 3;

	public static final byte SLOT_4 = 4;

	public static final byte SLOT_5 = 5;

	public static final byte SLOT_6 = 6;

	/**
	 * Each row is {id, sprite, x offset, y offset, width, height}; here every row's id equals its
	 * row index, and drawObjects switches on the row index returned by findObjectIndex. Rows with
	 * a zero width or height are never hit by findObjectAt.
	 */
	final short[][] objectTable = {{0, 100, -26, 0, 16, 16},
			{1, 101, -16, 0, 16, 16},{2, 102, 3, -3, 64, 64},
			{3, 109, 2, 0, 0, 0},{4, 110, 0, 0, 64, 48},
			{5, 111, -1, -4, 16, 16},{6, 112, 0, 0, 16, 16},
			{7, 113, -8, 2, 16, 32},{8, 114, 0, 0, 48, 32},
			{9, 115, -2, 2, 32, 48},{10, 116, 0, 0, 96, 48},
			{11, 117, 0, 0, 0, 0},{12, 118, 0, 0, 0, 0},
			{13, 262, 0, 0, 0, 0},{14, 262, 0, 0, 0, 0},
			{15, 262, 0, 0, 0, 0},{16, 119, -8, -3, 16, 16},
			{17, 121, 0, 0, 144, 48},{18, 122, 0, 0, 176, 64},
			{19, 123, 0, 0, 128, 64},{20, 124, 0, 0, 96, 80},
			{21, 126, 0, 0, 48, 16},{22, 127, 0, 0, 32, 16},
			{23, 128, -26, 0, 16, 16},{24, 129, 0, 0, 48, 16},
			{25, 130, -26, 0, 16, 16},{26, 131, 1, 0, 0, 0},
			{27, 132, -1, -2, 16, 16},{28, 133, 0, 0, 32, 32},
			{29, 134, 2, -2, 32, 32},{30, 135, 2, -2, 32, 32},
			{31, 136, 0, 0, 0, 0},{32, 137, -32, 0, 32, 32},
			{33, 138, 0, 0, 32, 16},{34, 140, -16, 0, 32, 32},
			{35, 142, 0, 0, 112, 16},{36, 143, 2, 0, 16, 16},
			{37, 144, 0, 0, 0, 0},{38, 145, 0, 0, 16, 16},
			{39, 146, -5, 1, 0, 0},{40, 147, -5, 1, 0, 0},
			{41, 148, -5, 1, 0, 0},{42, 262, 0, 0, 0, 0},
			{43, 149, 0, 0, 0, 0},{44, 262, 0, 0, 0, 0},
			{45, 262, 0, 0, 0, 0},{46, 150, 0, 0, 16, 16},
			{47, 151, 0, 0, 32, 16},{48, 152, 5, 0, 48, 32},
			{49, 153, 5, 0, 48, 32},{50, 155, 0, 0, 48, 10},
			{51, 156, 0, 0, 48, 10},{52, 157, 8, -2, 0, 0},
			{53, 159, 0, 0, 0, 0},{54, 160, 0, 0, 0, 0},
			{55, 161, 0, 0, 0, 0},{56, 162, -2, 0, 16, 16},
			{57, 163, 2, 0, 48, 16},{58, 164, 0, 0, 48, 32},
			{59, 165, 0, 0, 32, 16},{60, 166, -26, 0, 32, 32},
			{61, 262, 0, 0, 32, 16},{62, 158, 0, 0, 0, 0},
			{63, 262, 0, 0, 0, 0},{64, 263, 0, 0, 0, 0},
			{65, 125, 10, 0, 0, 0},{66, 103, 1, 0, 48, 32},
			{67, 104, -12, 5, 32, 16},{68, 105, 2, 0, 32, 15},
			{69, 106, 0, 2, 32, 16},{70, 107, 0, 3, 16, 16},
			 {71, 254, 0, 0, 0, 0}};

	/**
	 * Rows of {id, x, y, direction, ...}; y is the bottom edge used in hit tests, and the plate
	 * logic writes 10 into column 3 to mark a plate.
	 */
	static short[][] activeObjects;

	/**
	 * Source rectangles {x, y, w, h} cycled by frame for the overlay drawn on kind 27.
	 */
	byte[][] frameOffsets = {{0, 0, 13, 20}, {13, 0, 16, 20},
			{0, 20, 14, 20}, {14, 20, 15, 20},};

	static boolean showBanner = false;

	/**
	 * While set, render calls drawCg instead of drawMap; cgIndex picks the picture.
	 */
	public static boolean showingCg = false;

	public static byte cgIndex;

	public static final byte STATE_IDLE = 0;

	public static final byte STATE_ACTIVE = 1;

	public static final byte STATE_DONE = 2;

	/**
	 * Largest step in pixels the camera takes on each axis per followTarget call.
	 */
	public static byte scrollSpeed = 10;

	/**
	 * Screen point where the followed target should sit; onEnter sets it to mid-screen with Y 20
	 * pixels lower.
	 */
	int viewCenterX;

	int viewCenterY;

	/**
	 * When set, followTarget fires the stored callback once the camera is within isNearTarget's
	 * threshold.
	 */
	static boolean callbackPending;

	EventScript callback;

	String callbackArg;

	public static final byte DIR_NONE = 0;

	public static final byte DIR_UP = 1;

	public static final byte DIR_DOWN = 2;

	public static final byte DIR_LEFT = 3;

	public static final byte DIR_RIGHT = 4;

	public static final byte DIR_ANY = 5;

	public static final byte LAYER_BACK = 1;

	public static final byte LAYER_MID = 0;

	public static final byte LAYER_FRONT = 2;

	/**
	 * Rows of {type, x, y, unused here, state, flag}, read per map by loadPuzzle.
	 */
	static short[][] puzzleData;

	/**
	 * Rows of {variant, x, y, type}; drawChecks uses the type to pick frames and direction.
	 */
	static short[][] checkData;

	/**
	 * Columns of 17x17 source cells; entries 0-2 animate types 0 and 2, entries 3-5 animate types
	 * 1 and 3.
	 */
	byte[][] checkFrames = {{0, 0, 17, 17}, {17, 0, 17, 17},
			{34, 0, 17, 17}, {0, 17, 17, 17}, {17, 17, 17, 17},
			{34, 17, 17, 17}};

	static short[][] specialData;

	short lastState = 0;

	/**
	 * On map 66 it rises every odd frame while onPlate; once it passes 6, checkPlate moves the
	 * player.
	 */
	static int stepCount = 0;

	boolean onPlate = false;

	boolean isLocked = false;

	static boolean particlesEnabled;

	/**
	 * 15 rows of {x, y, frame, direction, rise speed, depth offset}, in screen coordinates
	 * relative to the camera.
	 */
	static short[][] particles;

	private byte[][] particleFrames = {{0, 0, 44, 51},
			{44, 0, 13, 14}, {44, 14, 18, 21},};

	/**
	 * NPC indexes for drawFocus and drawMarker; -1 turns each off.
	 */
	static byte focusIndex = -1;

	static byte markedIndex = -1;

	static int effectX;

	static int effectY;

	/**
	 * drawEffect draws only while this equals the current mapId; -1 turns it off.
	 */
	static int effectMapId = -1;

	public void unloadMaps() {
		// Leaves tileLayers non-null but holding two null layers until loadMap fills them, so the
		// old tile bytes can be collected.
		tileLayers = new byte[2][];
		System.gc();
	}

	public void parseLine(String line) {
		// Each line is "key value" split on spaces; numbers go through EventScript.parseInt.
		String[] parts = EventScript.splitTrimmed(line, " ");
		if (parts[0].equals("id"))
			mapId = (byte) EventScript.parseInt(parts[1]);
		else if (parts[0].equals("name"))
			name = parts[1];
		else if (parts[0].equals("dat"))
			dataName = parts[1];
		else if (parts[0].equals("BGM"))
			bgmId = EventScript.parseInt(parts[1]);
		else if (parts[0].equals("enemys")) {
			// "null" clears both enemyIds and enemyNames. Unknown keys are ignored, and every
			// recognised key needs a value after the space.
			if (parts[1].equals("null")) {
				enemyIds = null;
				enemyNames = null;
			} else {
				// For example "enemys 3,7" gives enemyIds {3, 7}; enemyNames is left as it was in
				// this branch.
				String[] ids = EventScript.splitTrimmed(parts[1], ",");
				enemyIds = new byte[ids.length];
				for (int i = 0; i < enemyIds.length; i++)
					enemyIds[i] = (byte) EventScript.parseInt(ids[i]);
			}
		} else if (parts[0].equals("battleBg"))
			battleBg = (short) EventScript.parseInt(parts[1]);
		else if (parts[0].equals("openEffect"))
			openEffect = EventScript.parseInt(parts[1]);
		else if (parts[0].equals("closeEffect"))
			closeEffect = EventScript.parseInt(parts[1]);
		else if (parts[0].equals("enemyLevel"))
			enemyLevel = EventScript.parseInt(parts[1]);
		else if (parts[0].equals("weather")) {
			// For example "weather a,b" fills enemyNames with {"a", "b"}, replacing any earlier
			// list.
			String[] names = EventScript.splitTrimmed(parts[1], ",");
			enemyNames = new String[names.length];
			for (int i = 0; i < enemyNames.length; i++)
				enemyNames[i] = names[i];
		}
	}

	/**
	 * Screen size and game are static, so building another WorldMap changes them for every
	 * instance.
	 */
	public WorldMap(GameWorld game, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		setCameraPos(0, 0);
		this.game = game;
	}

	public static void setCameraPos(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * 绘制地图对象
	 */
	public void drawObjects() {
		// Maps 70, 108 and 30-32 draw extra fixed decoration before the object rows.
		if (mapId == 70)
			Painter.drawSprite(176, 192, 48, 20, (byte) 0, 30);
		if (mapId == 108 || mapId == 30 || mapId == 31 || mapId == 32) {
			GameCanvas.drawSparks(cameraX - 60, cameraY + 50);
			if (showBanner)
				GameCanvas.drawSlideBanner(cameraX, cameraY);
		}
		if (activeObjects == null)
			return;
		int index = 0;
		while (index < activeObjects.length) {
			short objectId = activeObjects[index][0];
			short objX = activeObjects[index][1];
			short objY = activeObjects[index][2];
			byte objDir = (byte) activeObjects[index][3];
			// kind is the objectTable row; ids with no row are skipped. The last drawSprite
			// argument is the depth value (drawTiledBackground names it layerDepth), mostly objY
			// plus a constant so lower objects sort in front.
			int kind = findObjectIndex(objectId);
			if (kind != -1) {
				short offX = objectTable[kind][2];
				short offY = objectTable[kind][3];
				short sprite = objectTable[kind][1];
				switch (kind) {
					case 0:
					case 1:
					case 23:
					case 25:
						// These kinds use objY+20, sorting 10 behind the default objY+30.
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir,objY+20);
						break;
					case 7:
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir, objY+30);
						break;
					case 11:
					case 12:
					case 14:
					case 15:
					case 45:
					case 53:
					    // A fixed depth of 30, whatever the object's y.
					    Painter.drawSprite(sprite, objX + offX, objY + offY, 36, objDir, 30);
				        break;
					// Kind 13 draws nothing.
					case 13:
					break;
					case 17:
						// Kind 17 draws sprite 121 twice, the second copy 72 pixels to the right
						// with direction byte 1.
						Painter.drawSprite(121, objX + offX, objY + offY, 36, objDir,  objY+30);
						Painter.drawSprite(121, objX + offX + 72, objY + offY, 36,
								(byte) 1,  objY+30);
					break;
					case 18:
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36, objDir, 
								objY+30);
						Painter.drawSprite(sprite, objX + offX + 88, objY + offY, 36,
								(byte) 1, objY+30);
						break;
					case 20:
						// With direction 1 the table's x offset of 0 is replaced by -12.
						if (objDir == 1)
							offX = -12;
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36, objDir, 
								objY+30);
						break;
					case 26:
						// Cycles three 14x22 cells: source x is frame % 3 * 14, so frame 5 reads x
						// 28.
						Painter.drawSprite(sprite, objX + offX, objY + offY, GameCanvas.frame
								% 3 * 14, 0, 14, 22, 36, objDir,  objY+30);
						break;
					case 27:
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir,objY+30);
						// Overlay sprite 139 sits 3 pixels right and 30 up, its cell picked from
						// frameOffsets by frame.
						Painter.drawSprite(139, objX + offX + 3, objY + offY - 30,
								frameOffsets[GameCanvas.frame % frameOffsets.length],
								36, objDir, objY+30);
						break;
					case 32:
						if (objDir == 1)
							offX = -16;
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir, objY+16);
						break;
					case 34:
					case 60:
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir, objY+16);
						break;
					case 37:
					case 42:
					case 43:
					case 44:
					case 65:
						// Depth 4800 matches the mask that drawCg draws.
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir, 4800);
						break;
					case 49:
						// The base is cut from (0,67) at 37x34, and the 25x67 top from (0,0) is
						// drawn 6 right and 24 up, bobbing through 0,1,2,1,0,-1,-2,-1 over eight
						// frames.
						byte bob[] = {0, 1, 2, 1, 0, -1, -2, -1};
						Painter.drawSprite(sprite, objX + offX, objY + offY, 0, 67,
								37, 34, 36, objDir, objY+30);
						Painter.drawSprite(sprite, objX + offX + 6, objY - 24 + offY
								+ bob[GameCanvas.frame % bob.length],0, 0, 25, 67, 36,
								objDir, objY+30);
						break;
					case 52:
						Painter.drawSprite(157, objX + offX, objY + offY, 36, objDir,
								31);
						break;
					case 62:
						Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir,objY+30);
						Painter.drawSprite(sprite, objX + offX + 48, objY + offY, 36,
								(byte) 1, objY+30);
						break;
					case 63:
					case 64:
						// Plates: while onPlate the player's action is forced idle and inputQueued
						// is set; if the player stands on the plate or one tile away orthogonally,
						// the plate flashes two frames out of four.
						int npcX = GameWorld.npcs[GameWorld.playerIndex].posX, npcY = GameWorld.npcs[GameWorld.playerIndex].posY;
						if (onPlate) {
							GameWorld.npcs[GameWorld.playerIndex]
									.setPendingAction(Npc.ACTION_IDLE);
							GameWorld.npcs[GameWorld.playerIndex].inputQueued = true;
							if (((objX - npcX == 16) && (objY == npcY))
									|| ((npcX == objX + 16) && (objY == npcY))
									|| ((objY - npcY == 16) && (objX == npcX))
									|| ((npcY == 16 + objY) && (objX == npcX))
									|| ((objX == npcX) && (objY == npcY))) {
								// Reaching stepCount 6 marks this plate by writing 10 into column
								// 3, which also becomes its direction byte from the next frame on.
								if (stepCount == 6)
									activeObjects[index][3] = 10;
								if (GameCanvas.frame % 4 < 2)
									Painter.drawShape((byte) 1,
											objX + offX, objY + offY, 16, 16,
											true, 36, objDir, 2);
							}
						}
						// A marked plate keeps flashing until stepCount reaches 7.
						if (activeObjects[index][3] == 10 && stepCount < 7)
							Painter.drawShape((byte) 1, objX
									+ offX, objY + offY, 16, 16, true, 36,
									objDir, 2);
						break;
					case 71:
						     // Alternates two 48x32 cells every two frames: frame % 4 / 2 * 48
						     // gives 0 or 48.
						     Painter.drawSprite(sprite, objX + offX, objY + offY, GameCanvas.frame % 4 / 2 * 48, 0, 48, 32, 36, objDir,
					                        30);
					        break;
					default:
				       Painter.drawSprite(sprite, objX + offX, objY + offY, 36,
								objDir, objY+30);
						break;
				}
			}
			index++;
		}
	} 

	void loadObjectData(String path) {
		// Reads "/data/<path>.bin"; map 59 always reads a fixed file instead.
		String fullPath = new StringBuffer().append("/data/").append(path).append(".bin").toString();
		if (mapId == 59)
			fullPath = "/data/binghu.bin";
		// If readShortGrid returns null, activeObjects keeps its old value, which onEnter has
		// already set to null.
		objectData = game.readShortGrid(fullPath);
		Vector vector = new Vector();
		if (objectData != null) {
			for (int i = 0; i < objectData.length; i++)
				vector.addElement(objectData[i]);
			activeObjects = new short[vector.size()][];
			// Each row is copied into a new array, so writes to activeObjects, such as the plate
			// mark, leave objectData rows unchanged.
			for (int i = 0; i < activeObjects.length; i++) {
				short[] src = (short[]) vector.elementAt(i);
				activeObjects[i] = new short[src.length];
				System.arraycopy(src, 0, activeObjects[i], 0, src.length);
			}
			return;
		}
	}

	/**
	 * Order matters: loadMap overwrites mapSize and the tile size, so the "a" file loaded last
	 * decides them for both layers.
	 */
	void loadMapLayers() {
		loadMap("/map/" + dataName + "b.dat", 0);
		Painter.setLayerNames(layerNames[0], 1);
		loadMap("/map/" + dataName + "a.dat", 1);
		Painter.setLayerNames(layerNames[1], 2);
	}

	public void onEnter() {
		// Layers are loaded first so map size and tile size are set before anything else reads
		// them; the object, puzzle and barrier loads depend on dataName and mapId from parseLine.
		unloadMaps();
		objectData = null;
		activeObjects = null;
		viewCenterX = screenWidth / 2;
		viewCenterY = screenHeight / 2 + 20;
		loadMapLayers();
		loadObjectData(dataName);
		loadPuzzle(mapId);
		loadCheckData(mapId);
	}

	public void drawBackground(Graphics graphics) {
		graphics.setColor(0);
		// Fills a fixed 240x320 area at the camera position, whatever the screen size.
		graphics.fillRect(cameraX, cameraY, 240, 320);
	}

	void drawCg() {
		// cgIndex 0 shows image 21, and 1 shows image 22 with snow; each call runs initSnow before
		// updateSnow. Any other value except -1 draws image 0.
		int imageId = 0;
		switch (cgIndex) {
		case 0:
			imageId = 21;
			break;
		case 1:
			imageId = 22;
			break;
		default:
			break;
		}
		game.drawMask(0, 4800);
		if (cgIndex != -1 && cgIndex != 1)
			Painter.drawSprite(imageId, cameraX, cameraY + 39, 20, (byte) 0, 4800);
		if (cgIndex == 1) {
			Painter.drawSprite(22, cameraX, cameraY + 39, 20, (byte) 0, 4800);
			game.initSnow();
			game.updateSnow();
			game.drawSnowFlakes();
		}
	}

	public void render(Graphics g) {
		if (tileLayers != null)
			if (showingCg)
				drawCg();
			else
				drawMap(g);
		// update runs whether or not the tiles or the CG were drawn.
		update();
	}

	public void update() {
		// checkPlate runs after drawObjects, so the plate drawing uses onPlate and stepCount from
		// the previous frame.
		drawObjects();
		checkPlate();
		updatePuzzle();
		drawChecks();
		updateSpecial();
		drawHint();
		if (particlesEnabled)
			updateParticles();
		drawFocus();
		drawMarker();
		drawEffect();
	}

	/**
	 * Returns the camera X that puts x at viewCenterX, clamped to the map. Example: viewCenterX
	 * 120, 40 columns of 16 pixels, screen 240: x 100 gives 0 and x 700 gives 400.
	 */
	public int clampScrollX(int x) {
		return (short) Math.min((short) Math.max((short) (x - viewCenterX), 0),
				mapSize[0] * tileWidth - screenWidth);
	}

	public int clampScrollY(int y) {
		return (short) Math
				.min(
						(short) Math.max((short) (y - viewCenterY), 0),
						mapSize[1] * tileHeight - screenHeight);
	}
    //camera follow
	public void followTarget(int targetX, int targetY) {
		// Each axis moves at most scrollSpeed per call and snaps once the gap is within it; with
		// speed 10, a gap of 25 moves 10 and a gap of 7 snaps. The result is then clamped to the
		// map.
		if (Math.abs(targetX - cameraX - viewCenterX) > scrollSpeed)
			if (targetX - cameraX - viewCenterX >= scrollSpeed)
				cameraX += scrollSpeed;
			else
				cameraX -= scrollSpeed;
		else
			cameraX = (short) (targetX - viewCenterX);
		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth
				- screenWidth);
		if (Math.abs(targetY - cameraY - viewCenterY) > scrollSpeed)
			if (targetY - cameraY - viewCenterY >= scrollSpeed)
				cameraY += scrollSpeed;
			else
				cameraY -= scrollSpeed;
		else
			cameraY = (short) (targetY - viewCenterY);
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight
				- screenHeight);
		// callbackPending is cleared before the callback runs, so it fires once per request.
		if (callbackPending && isNearTarget(targetX, targetY)) {
			callbackPending = false;
			fireCallback();
		}
	}

	public boolean isNearTarget(int targetX, int targetY) {
		// Uses the same clamped camera goal as clampScrollX/Y and returns true when both axes are
		// less than 6 pixels from it.
		int threshold = 6;
		short clampedX = (short) Math.min((short) Math
				.max((short) (targetX - viewCenterX), 0), mapSize[0]
				* tileWidth - screenWidth);
		short clampedY = (short) Math.min((short) Math
				.max((short) (targetY - viewCenterY), 0), mapSize[1]
				* tileHeight - screenHeight);
		if (Math.abs(cameraX - clampedX) < threshold
				&& Math.abs(cameraY - clampedY) < threshold)
			return true;
		return false;
	}

	public void setCallback(EventScript callback, String arg) {
		// Does not set callbackPending; the caller must set it for followTarget to fire the
		// callback.
		this.callback = callback;
		callbackArg = arg;
	}

	public void fireCallback() {
		// Clears the callback after branching, so a second call does nothing.
		if (callback != null) {
			callback.branchTo(callbackArg);
			callback = null;
			callbackArg = null;
		}
	}

	public boolean isWalkable(int x, int y) {
		// With no layer array everything is walkable; outside the bounds computed from mapSize it
		// is not. An empty cell on layer 1 blocks, an empty cell on layer 0 does not, and both
		// layers' tiles must pass isPassable with mask 15.
		if (tileLayers == null)
			return true;
		if (x < 0 || x > mapSize[0] * tileHeight || y < 0
				|| y > mapSize[1] * tileHeight)
			return false;
		if (tileAt(x, y, 1) == -1)
			return false;
		if (Painter.isPassable(
				tileIds[1][getTileIndex(tileAt(x, y, 1))],
				15)) {
			if (tileAt(x, y, 0) == -1)
				return true;
			if (Painter.isPassable(
					tileIds[0][getTileIndex(tileAt(x, y, 0))],
					15))
				return true;
		}
		return false;
	}

	public static byte tileAt(int x, int y, int layer) {
		// Example with 20 rows of 16-pixel tiles: x 40, y 70 gives 2 * 20 + 4 = 44. Out-of-range
		// indexes return -1, the same value as an empty cell.
		int index = x / tileWidth * mapSize[1] + y / tileHeight;
		if (index >= 0 && index < tileLayers[layer].length)
			return tileLayers[layer][index];
		return -1;
	}

	public static int getTileRotation(int tile) {
		// Bits 6-7 of the tile byte: 0x85 gives 2, and its low 6 bits give palette index 5.
		return tile >> 6 & 3;
	}

	public static int getTileFlag(int tile) {
		// Shifting left 1 and right 7 leaves bit 6, the same bit as the low bit of the rotation.
		return tile << 1 >> 7 & 1;
	}

	/**
	 * Low 6 bits, 0..63; drawMap adds 600 for layer 1 and 300 for layer 0 to get a sprite id.
	 */
	public static int getTileIndex(int tile) {
		return tile & 63;
	}

	static int toUnsigned(byte value) {
		// Maps a signed byte to 0..255, so -1 becomes 255.
		int result = value;
		if (value < 0)
			result += 256;
		return result;
	}

	public void loadBattleBg() {
		// Preloads the image whose number BattleScreen.backgroundImages gives for battleBg, but
		// only for values 1, 2, 4 and 5.
		switch (BattleScreen.backgroundImages[battleBg]) {
		case 1:
			Painter.loadImage(1);
			break;
		case 2:
			Painter.loadImage(2);
			break;
		case 4:
			Painter.loadImage( 4);
			break;
		case 5:
			Painter.loadImage( 5);
			break;
		default:
			break;
		}
	}

	public static void drawTiledBackground(int imageId, int y, int speedFactor,
			int layerDepth) {
		int width = Painter.loadImage( imageId).getWidth();
		int height = Painter.loadImage( imageId).getHeight();
		// Draws screenWidth / width + 2 copies so a partly scrolled strip still covers the screen.
		int count = screenWidth / width + 2;
		int offset;
		// Parallax start is cameraX * speedFactor / 100, then steps by whole widths until it is
		// within one width of cameraX. Example: cameraX 500, factor 50, width 100 gives 250, 350,
		// 450, and with screenWidth 240 copies at 450-750 cover 500-740.
		for (offset = cameraX * speedFactor * 10 / 1000; cameraX - offset >= width; offset += width)
			;
		for (int i = 0; i < count; i++) {
			Painter.drawSprite( imageId, offset + i
					* width, y, 0, 0, width, height, 20, (byte) 0, layerDepth);
		}
	}

	int findObjectIndex(int objectId) {
		// Linear search by id; -1 when no row matches.
		int index = 0;
		while (index < objectTable.length) {
			if (objectTable[index][0] == objectId)
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * 给出地图点(x,y)找出相应的对象
	 * 
	 * @param x
	 *            int
	 * @param y
	 *            int
	 * @return int -1代表没找到
	 */
	public int findObjectAt(int x, int y) {
		if (activeObjects == null)
			return -1;
		// Returns the first row, in array order, whose rectangle holds the point: x in [ox, ox +
		// w) and y strictly between oy - h and oy, with sizes taken from objectTable.
		int index = 0;
		while (index < activeObjects.length) {
			int kind = findObjectIndex(activeObjects[index][0]);
			if (kind == -1) {
			} else {
				short w = objectTable[kind][4];
				short h = objectTable[kind][5];
				if (w != 0 && h != 0 && x >= activeObjects[index][1]
						&& x < activeObjects[index][1] + w
						&& y < activeObjects[index][2]
						&& y > activeObjects[index][2] - h)
					return index;
			}
			index++;
		}
		return -1;
	}

	public static int getTileValue(int tile) {
		return tile & 63;
	}

	/**
	 * Palette index of the cell under (x, y), or 63 when tileAt returns -1.
	 */
	public int getTileValueAt(int x, int y, int layer) {
		return getTileValue(tileAt(x, y, layer));
	}

	/**
	 * 读取地图文件
	 * 
	 * @param path
	 *            String 路径
	 * @param layer
	 *            int 一共两层
	 */
	public void loadMap(String path, int layer) {
		// File layout: unsigned byte columns, unsigned byte rows, signed byte tile width and
		// height, columns*rows tile bytes, a short name count, then per name a length byte, the
		// name bytes and a short id.
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream(path));
		try {
			mapSize[0] = Painter.toUnsigned(stream.readByte());
			mapSize[1] = Painter.toUnsigned(stream.readByte());
			tileWidth = stream.readByte();
			tileHeight = stream.readByte();
			int count = mapSize[0] * mapSize[1];
			tileLayers[layer] = new byte[count];
			stream.readFully(tileLayers[layer]);
			for (int i = 0; i < tileLayers[layer].length; i++)
				tileLayers[layer][i] = (byte) tileLayers[layer][i];
			short nameCount = stream.readShort();
			layerNames[layer] = new String[nameCount];
			tileIds[layer] = new short[nameCount];
			for (int i = 0; i < nameCount; i++) {
				// A length byte above 127 reads as negative, so the allocation throws and ends in
				// the catch block, leaving this layer's arrays partly filled.
				byte[] nameBytes = new byte[stream.readByte()];
				stream.readFully(nameBytes);
				// Bytes are decoded with the platform's default charset.
				layerNames[layer][i] = new String(nameBytes);
				tileIds[layer][i] = stream.readShort();
			}
			stream.close();

		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("map error:").append(
					layer).toString());
			ex.printStackTrace();
		}
	}

	/**
	 * 绘制每一块地图砖
	 * 
	 * @param g
	 *            Graphics
	 */
	public void drawMap(Graphics g) {
		// Index of the top-left visible tile; drawing two extra columns and rows covers tiles cut
		// by the screen edge, for example 17 columns for a 240-wide screen with 16-pixel tiles.
		int startIndex = cameraX / tileWidth * mapSize[1] + cameraY
				/ tileHeight;
		int columns = screenWidth / tileWidth + 2;
		int rows = screenHeight / tileHeight + 2;
		int col = 0;
		while (col < columns) {
			int colStart = startIndex + col * mapSize[1];
			// Layer 1 is drawn first for each column (sprite 600 + index, with -1 cells filled
			// black), then layer 0 over it (sprite 300 + index, with -1 cells skipped).
			for (int index = colStart; index < colStart + rows; index++) {
				if (!(index >= tileLayers[1].length || index < 0)) {
					int tileId = getTileIndex( tileLayers[1][index]);
					int px = index / mapSize[1] * tileHeight;
					int py = index % mapSize[1] * tileWidth;
					// The shake offset moves tiles on Y only; the black fill for empty cells is
					// not shaken.
					int shake = GameWorld.shakeOffset();
					if (tileLayers[1][index] == -1) {
						g.setColor(0);
						g.fillRect(px - cameraX, py - cameraY, tileWidth,
								tileHeight);
					} else
						Painter.drawSprite(g, 600 + tileId, px - cameraX, py
								- cameraY + shake, 0, 0, tileWidth, tileHeight,
								20, getTileRotation( tileLayers[1][index]));
				}
			}
			for (int index = colStart; index < colStart + rows; index++) {
				if (index < tileLayers[0].length && index >= 0) {
					if (tileLayers[0][index] == -1) {
					} else {
						int tileId = getTileIndex( tileLayers[0][index]);
						int px = index / mapSize[1] * tileHeight;
						int py = index % mapSize[1] * tileWidth;
						int shake = GameWorld.shakeOffset();
						Painter.drawSprite(g, 300 + tileId, px - cameraX, py
								- cameraY + shake, 0, 0, tileWidth, tileHeight,
								20, getTileRotation( tileLayers[0][index]));
					}
				}
			}
			col++;
		}
	}

	/*
	 * ********************** 分支事件数据 **********************
	 */
	void loadPuzzle(int id) {
		// Reads "/data/sg<id>.bin"; a null result leaves the map without puzzle entries.
		String path = new StringBuffer().append("/data/sg").append(id)
				.append(".bin").toString();
		puzzleData = null;
		puzzleData = game.readShortGrid(path);
		// On map 103, flag 15 drops all puzzle entries at load time, and updatePuzzle drops them
		// again once flag 152 is set.
		if (id == 103)
			if (SceneLoader.flagBuffer[15] == 1)
				puzzleData = null;
	}

	void updatePuzzle() {
		if (mapId == 103)
			if (SceneLoader.flagBuffer[152] == 1)
				puzzleData = null;
		if (puzzleData == null)
			return;
		int index = 0;
		while (index < puzzleData.length) {
			// Type 0 uses sprite 154, type 1 sprite 108 and type 2 sprite 120; state picks the
			// source cell, and state-1 entries of types 0 and 2 draw at fixed depth 29.
			short type = puzzleData[index][0];
			short x = puzzleData[index][1];
			short y = puzzleData[index][2];
			short state = puzzleData[index][4];
			short flag = puzzleData[index][5];
			switch (type) {
			case 0:
				// A type-0 entry whose flag was set by findPuzzleAt goes to state 0 once none of
				// the four player probe points lands on any puzzle entry.
				if (flag == 1 && state == 1)
					if (findPuzzleAt(GameWorld.npcs[GameWorld.playerIndex].posX + 1,
							GameWorld.npcs[GameWorld.playerIndex].posY - 1) == -1)
						if (findPuzzleAt(GameWorld.npcs[GameWorld.playerIndex].posX + 15,
								GameWorld.npcs[GameWorld.playerIndex].posY - 15) == -1)
							if (findPuzzleAt(GameWorld.npcs[GameWorld.playerIndex].posX + 15,
									GameWorld.npcs[GameWorld.playerIndex].posY - 1) == -1)
								if (findPuzzleAt(
										GameWorld.npcs[GameWorld.playerIndex].posX + 1,
										GameWorld.npcs[GameWorld.playerIndex].posY - 15) == -1) {
									puzzleData[index][4] = 0;
									GameWorld.shakeFrames = 3;
								}
				// State 1 shows the 16x18 cell at (0,0); state 0 shows the 16x36 cell at (0,18)
				// sorted by y.
				Painter.drawSprite(154, x, y, 0, state == 1 ? 0 : 18, 16,
						state == 1 ? 18 : 36, 36, (byte) 0,
						state == 1 ? 29 : y + 30);
				break;
			case 1:
				Painter.drawSprite(108, x, y, state == 1 ? 0 : 16, 0, 16, 18,
						36, (byte) 0, 29);
				break;
			case 2:
				// The goal clears once no type-1 entry is still in state 1; it shows a message,
				// locks itself to state 1, shakes for 5 frames and queues input.
				if (state == 0 && isClear()) {
					GameCanvas.startMessage(new String[] {"成功！"});
					puzzleData[index][4] = 1;
					GameWorld.shakeFrames = 5;
					GameWorld.npcs[GameWorld.playerIndex].inputQueued = true;
				}
				Painter.drawSprite(120, x, y, 0, state == 1 ? 63 : 0, 32,
						state == 1 ? 18 : 63, 36, (byte) 0,
						state == 1 ? 29 : y + 30);
				break;
			}
			index++;
		}
	}

	void resetPuzzle() {
		int index = 0;
		// Requires puzzleData to be non-null. It restores type 0 to state 1 with flag 0, type 1 to
		// state 1, and type 2 to state 0.
		while (index < puzzleData.length) {
			switch (puzzleData[index][0]) {
			case 0:
				puzzleData[index][4] = 1;
				puzzleData[index][5] = 0;
				break;
			case 1:
				puzzleData[index][4] = 1;
				break;
			case 2:
				puzzleData[index][4] = 0;
				break;
			}
			index++;
		}
	}

	boolean isClear() {
		// Returns true unless some type-1 entry is still in state 1, including when there are no
		// type-1 entries; puzzleData must be non-null.
		int index = 0;
		while (index < puzzleData.length) {
			if (puzzleData[index][0] == 1 && puzzleData[index][4] == 1)
				return false;
			index++;
		}
		return true;
	}

	byte findPuzzleAt(int x, int y) {
		if (puzzleData == null)
			return -1;
		int index = 0;

		while (index < puzzleData.length) {
			short type = puzzleData[index][0];
			short sx = puzzleData[index][1];
			short sy = puzzleData[index][2];
			short state = puzzleData[index][4];
			int w = 0, h = 0;
			// Types 0 and 1 cover 16x16 and type 2 covers 32x16; any other type has size 0 and
			// never matches.
			switch (type) {
			case 0:
			case 1:
				w = 16;
				h = 16;
				break;
			case 2:
				w = 32;
				h = 16;
				break;
			}
			if (x >= sx && x < sx + w && y < sy && y > sy - h)
				switch (type) {
				case 0:
					// A pressed type-0 entry returns its negated index and sets its flag, so that
					// updatePuzzle can release it later. The cast to byte limits indexes to
					// -128..127.
					if (state == 1) {
						puzzleData[index][5] = 1;
						return (byte) -index;
					} else
						return (byte) index;
				case 1:
					// Hitting a type-1 entry in state 1 switches it to state 0 and shakes the
					// screen, but the search goes on to later entries.
					if (state == 1) {
						GameWorld.shakeFrames = 3;
						puzzleData[index][4] = 0;
					}
					break;
				case 2:
					// A type-2 entry is returned only while in state 0.
					if (state == 0)
						return (byte) index;
					break;
				}
			index++;
		}
		return -1;
	}

	void clearHooks() {
	}

	/*
	 * ********************** 阻碍对象数据 **********************
	 */
	void loadCheckData(int id) {
		// Reads "/data/ck<id>.bin"; a null result means no barriers are drawn.
		checkData = null;
		String path = new StringBuffer().append("/data/ck").append(id)
				.append(".bin").toString();
		checkData = game.readShortGrid(path);
	}

	void drawChecks() {
		if (checkData == null)
			return;
		// Cycles the three animation frames every frame; types 1 and 3 add 3 to reach the second
		// column set.
		byte frameSet = (byte) (GameCanvas.frame % 3);
		int index = 0;
		while (index < checkData.length) {
			switch (checkData[index][3]) {
			case 0:
				// A nonzero variant in column 0 shifts types 0 and 2 right by 8 pixels.
				Painter.drawSprite(141, checkData[index][1]
						+ (checkData[index][0] == 0 ? 0 : 8), checkData[index][2], checkFrames[frameSet],
						36, (byte) 0,  checkData[index][2]+31);
				// falls through: type 0 is drawn a second time like type 2
			case 2:
				Painter.drawSprite(141, checkData[index][1]
						+ (checkData[index][0] == 0 ? 0 : 8), checkData[index][2], checkFrames[frameSet],
						36, (byte) (checkData[index][3] == 0 ? 0
								: 2), 31);
				break;
			case 1:
			case 3:
				// Type 1 is drawn with direction byte 1 and type 3 with 0, both at depth 31.
				Painter.drawSprite(141, checkData[index][1], checkData[index][2],
						checkFrames[frameSet + 3], 36,
						(byte) (checkData[index][3] == 1 ? 1
								: 0), 31);
				break;
			}
			index++;
		}
	}

	/*
	 * ********************** 特殊事件数据 **********************
	 */
	void updateSpecial() {
		// Only rows with 1 in column 2 and 1 in column 3 reach the switch on column 4.
		if (specialData == null)
			return;
		int index = 0;
		while (index < specialData.length) {
			switch (specialData[index][2]) {
			case 1:
				if (specialData[index][3] == 1) {
					switch (specialData[index][4]) {
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
			index++;
		}

	}

	void loadSpecialData() {
		specialData = null;
		// Maps 20, 24, 28, 30-33, 36 and 53 get fixed rows of five shorts; any other mapId leaves
		// specialData null, so updateSpecial returns at once.
		switch (mapId) {
		case 20:
			specialData = new short[][] {{80, 32, 1, 0, 2}};
			break;
		case 24:
		case 53:
			specialData = new short[][] {{87, 198, 2, 0, 0}};
			break;

		case 28:
			specialData = new short[][] {{112, 32, 1, 0, 2}};
			break;
		case 30:
			specialData = new short[][] {{16, 416, 1, 1, 0}};
			break;
		case 31:
			specialData = new short[][] {{144, 160, 0, 1, 0},
					{176, 160, 0, 1, 0}, {352, 160, 0, 1, 0},
					{384, 160, 0, 1, 0},};
			break;
		case 32:
			specialData = new short[][] {{224, 80, 0, 1, 0}};
			break;
		case 33:
			specialData = new short[][] {{464, 272, 0, 1, 0}};
			break;
		case 36:
			specialData = new short[][] {{144, 192, 0, 1, 0},
					{256, 96, 1, 1, 2}, {64, 240, 1, 1, 3},};
			break;
		}
	}

	void drawHint() {
		// Shown on map 103 once flag 150 is set and until flag 152 is set, blinking three frames
		// on and three off in red at depth 9999.
		if (SceneLoader.flagBuffer[150] == 1)
			if (mapId == 103)
				if (SceneLoader.flagBuffer[152] == 0)
					if (GameCanvas.frame % 6 < 3)
						Painter.drawText((byte) 4,
								 "0键施展神原之术",
								cameraX + screenWidth / 2, cameraY + 30,
								33, 0xff0000, 9999);
	}

	void checkPlate() {
		if (activeObjects == null)
			return;
		// Only map 66 counts steps, on odd frames while onPlate, so stepCount passes 6 after about
		// 14 frames.
		if (mapId == 66)
			if (GameCanvas.frame % 2 == 1)
				if (onPlate)
					stepCount++;
		int index = 0;
		while (index < activeObjects.length) {
			int kind = findObjectIndex(activeObjects[index][0]);
			// The test does not depend on the plate row, so every plate row reaches the same
			// result; with no plate rows, onPlate and stepCount stay as they are.
			if (kind == 63 || kind == 64) {
				// The four probes are the corners of the player's 16x16 box inset by 1 pixel; the
				// player counts as on a plate only when all four lie inside some active object.
				if (checkCollision(GameWorld.npcs[GameWorld.playerIndex].posX + 1,
						GameWorld.npcs[GameWorld.playerIndex].posY - 1) == -1
						&& checkCollision(GameWorld.npcs[GameWorld.playerIndex].posX + 15,
								GameWorld.npcs[GameWorld.playerIndex].posY - 15) == -1
						&& checkCollision(GameWorld.npcs[GameWorld.playerIndex].posX + 15,
								GameWorld.npcs[GameWorld.playerIndex].posY - 1) == -1
						&& checkCollision(
								GameWorld.npcs[GameWorld.playerIndex].posX + 1,
								GameWorld.npcs[GameWorld.playerIndex].posY - 15) == -1) {
					GameWorld.npcs[GameWorld.playerIndex].inputQueued = true;
					// After enough steps the player is sent to a fixed position through setPending
					// and applyPendingPosition.
					if (stepCount > 6) {
						game.setPending(48, 416, (byte) 0, true);
						game.applyPendingPosition();
					}
					onPlate = true;
				} else {
					onPlate = false;
					stepCount = 0;
				}
			}
			index++;
		}
	}

	byte checkCollision(int x, int y) {
		// Returns -1 when the point is in any active object's 16x16 box, ignoring objectTable
		// sizes; with no objects or while guideActive it returns 0, which keeps checkPlate from
		// seeing a plate.
		if (activeObjects == null)
			return 0;
		if (game.guideActive)
			return 0;
		int i = 0;
		while (i < activeObjects.length) {
			short ox = activeObjects[i][1];
			short oy = activeObjects[i][2];
			if (x >= ox && x < ox + 16 && y < oy && y > oy - 16)
				return -1;
			i++;
		}
		return 0;
	}

	static void initParticles() {
		// Must run before particlesEnabled is set, since updateParticles reads particles without a
		// null check.
		particles = new short[15][6];
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = (short) game.randomInt(screenWidth);
			particles[i][1] = (short) game.randomInt(screenHeight);
			particles[i][2] = (short) game.randomInt(2);
			particles[i][3] = (short) game.randomInt(3);
			particles[i][4] = (short) game.randomRange(2, 8);
			particles[i][5] = (short) game.randomInt(10);
		}
	}

	private void updateParticles() {
		int index = 0;
		while (index < particles.length) {
			// Particles rise by their speed each frame and are drawn relative to the camera, so
			// they stay fixed on screen; one that leaves the top respawns up to 40 pixels below
			// the bottom with new random values.
			particles[index][1] -= particles[index][4];
			Painter.drawSprite(167, cameraX + particles[index][0],
					cameraY + particles[index][1],
					particleFrames[particles[index][2]], 36,
					(byte) particles[index][3], particles[index][5] + 1000);
			if (particles[index][1] < 0) {
				particles[index][0] = (short) game.randomInt(screenWidth);
				particles[index][1] = (short) (screenHeight + game
						.randomInt(40));
				particles[index][2] = (short) game.randomInt(2);
				particles[index][3] = (short) game.randomInt(3);
				particles[index][4] = (short) game.randomRange(2, 8);
				particles[index][5] = (short) game.randomInt(10);
			}
			index++;
		}
	}

	private void drawFocus() {
		if (focusIndex == -1)
			return;
		Npc npc = GameWorld.npcs[focusIndex];
		// Centred on npc.posX + 8: an 80x20 shape 2 at posY - 10, then an 80x240 shape 1 and a
		// 76x240 shape 1 inset 2 pixels on each side. The two colour sets swap every frame.
		int panelHeight = 240;
		int barHeight = 80;
		int inset = 2;
		int tone = GameCanvas.frame % 2;
		Painter.drawShape((byte) 2, npc.posX + 8 - barHeight
				/ 2, npc.posY - barHeight / 8, barHeight, barHeight / 4, 0, 360,
				true, 20, tone == 0 ? 0x783000 : 0xf8f8c8, npc.posY);
		Painter.drawShape((byte) 1, npc.posX + 8 - barHeight
				/ 2, npc.posY, barHeight, panelHeight, true, 36,
				tone == 0 ? 0x884000 : 0xf8d058, npc.posY);
		Painter.drawShape((byte) 1, npc.posX - barHeight
				/ 2 + 8 + inset, npc.posY, barHeight - inset * 2, panelHeight,
				true, 36, tone == 0 ? 0x783000 : 0xf8f8c8, npc.posY);
	}

	private void drawMarker() {
		if (markedIndex == -1)
			return;
		Npc npc = GameWorld.npcs[markedIndex];
		// Every third frame adds effect 44 at the NPC, with depth posY + 35.
		if (GameCanvas.frame % 3 == 0)
			EffectRenderer.addEffect(npc.posX + 8, npc.posY, 44, 0, npc.posY
					+ 35);
	}

	private void drawEffect() {
		if (effectMapId == -1 || mapId != effectMapId)
			return;
		// Alternates the 14x35 cells at source x 0 and 14 every two frames, at depth 1500.
		Painter.drawSprite(253, effectX + 1, effectY, GameCanvas.frame % 4 < 2 ? 0 : 14, 0,
				14, 35, 36,
				(byte) 0, 1500);
	}

}
