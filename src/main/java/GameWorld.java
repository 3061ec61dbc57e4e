/*
 * Holds the shared world state of the game: the party and heroes, the bag, gold, flags, NPCs,
 * roaming map monsters and the tables loaded from data files, and most of it is static so other
 * classes read it directly. Each frame, updateFrame runs common events, moves monsters, updates
 * every NPC and the camera, and render then draws NPCs, the map or a mask, overlays, monsters and
 * any wipe, and applies shake. A scene change only records pendingId and sets scenePending;
 * repeated runStep calls then clear, load, place the player, read monster data and wait for init.
 * A chasing monster that reaches the leader calls enterBattle, which picks enemies from the map's
 * lists, while startBattle uses enemies queued by addEnemy and addEnemyName; setupBattle then
 * saves the player's position into the pending fields. Battle animations advance animFrame once
 * per buildScene or drawHeroes call and move the battle phase on through nextStep.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//底层游戏世界

public final class GameWorld {

	/**
	 * Taken from GameCanvas.instance when constructed, so a GameCanvas must exist first; used for
	 * music, framed boxes and level and stone lookups.
	 */
	GameCanvas engine;// 引擎
	/**
	 * Set by the constructor, so the most recently built world is the one static code reaches.
	 */
	public static GameWorld instance;// 当前实例
	static Random random = new Random();// 计算随机数
	public static boolean started = false;// 是否已开始游戏
	public static int shakeFrames = 0;// 震动帧
	/**
	 * findEmptyRow reports a full table as rows.length, and addToBag and hasFreeRow compare that
	 * result with this value, so the bag must be allocated with exactly this many rows, as both
	 * here and resetState do.
	 */
	static byte bagCapacity = 48;// 最大物品标准数
	public static int gold = 200;// 金钱
	static final byte MAX_STACK = 99;// 最大 堆叠
	/**
	 * Each row is {count, stack flag, item id}; a row whose count is 0 counts as empty. A nonzero
	 * stack flag sends additions through the one-unit-at-a-time stacking path of addToBag.
	 */
	public static byte[][] bag = new byte[bagCapacity][3];// 背包
	public static Hero[] heroes;// 勇者们
	public static final byte partySize = 3;// 队伍人数
	public static byte[] flags = new byte[10];// 标志
	/**
	 * Indices into heroes of the current party members; countEnemies, averageLevel and the hero
	 * alert icons iterate over it.
	 */
	public static byte[] partyIndices = { GameWorld.KIND_0 };// 队伍
	/**
	 * Index into npcs of the NPC the keys control, the one the camera follows and monsters chase.
	 */
	public static byte playerIndex;// 当前控制的NPC

	/**
	 * enemyIds, enemyNames and enemyLevels are parallel and always rebuilt together, by
	 * pickEnemies or startBattle; setupBattle passes enemyIds to the battle screen.
	 */
	public static byte[] enemyIds;// enemyID
	public static String[] enemyNames;// enemy名
	public static byte[] enemyLevels;// enemy等级

	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;

	/**
	 * Set by setLeaderByMode to a position in partyIndices, not to a hero index; runStep step 10
	 * resets it to 0.
	 */
	public static byte partyLeader = 0;// team队长
	static int turnCount;// 当前回合
	static boolean hasPending;
	static boolean showMap = true;// 是否绘制地图
	public static final byte SIDE_0 = 0;// 侧面
	public static final byte SIDE_1 = 1;
	/**
	 * A value of -1 in pendingX, pendingY or pendingFacing means there is nothing to apply;
	 * setPending fills all four and applyPendingPosition reads them.
	 */
	static short pendingX = -1;// 待定坐标X
	static short pendingY = -1;// 待定坐标Y
	static short pendingFacing = -1;// 待定层
	static boolean pendingVisible;// 待定标志
	/**
	 * Scene loaded at runStep step 20, but only while scenePending is set; resetState sets it to
	 * 118 for a new game.
	 */
	static byte pendingId = 5;// 待加载场景ID

	/**
	 * A patrolling monster takes PATROL_STEPS + 1 moves of PATROL_SPEED pixels before reversing.
	 * CHASE_RANGE bounds each axis for spotting and keeping the leader in view, and CHASE_DELAY is
	 * the first divisor handed to stepVector.
	 */
	public static final int PATROL_STEPS = 12;// 巡逻步数
	public static final int CHASE_RANGE = 31;// 追击范围
	public static final int PATROL_SPEED = 4;// 巡逻速度
	public static final byte CHASE_DELAY = 10;

	public static final byte CATEGORY_0 = 0;
	public static final byte CATEGORY_1 = 1;
	public static final byte CATEGORY_2 = 2;
	public static final byte CATEGORY_3 = 3;
	public static final byte CATEGORY_4 = 4;
	public static final byte CATEGORY_5 = 5;
	public static final byte CATEGORY_6 = 6;
	public static final byte CATEGORY_7 = 7;
	public static final byte CATEGORY_8 = 8;
	public static final byte SLOT_0 = 0;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_3 = 3;
	public static final byte SLOT_4 = 4;
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;

	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_8 = 8;
	public static final byte STATE_9 = 9;
	public static final byte STATE_10 = 10;
	public static final byte STATE_11 = 11;
	public static final byte STATE_12 = 12;
	public static final byte STATE_WIPE_OUT = 13;
	public static final byte STATE_14 = 14;
	public static final byte STATE_15 = 15;
	public static final byte STATE_16 = 16;
	public static final byte STATE_17 = 17;
	public static final byte STATE_18 = 18;
	public static final byte STATE_BATTLE_START = 19;
	public static final byte STATE_20 = 20;
	public static final byte STATE_21 = 21;
	public static final byte STATE_22 = 22;
	public static final byte STATE_23 = 23;
	public static final byte STATE_DIALOG = 24;

	static final byte BASE_DEPTH = 30;
	static final byte STEP_X = 5;
	static final byte STEP_Y = 5;

	/**
	 * Filled by loadNpcs; it stays null when the scene supplied no NPCs, which updateAllNpcs and
	 * drawAllNpcs tolerate but most other users do not.
	 */
	static Npc[] npcs;// NPC们
	static boolean busy;// 忙碌
	static boolean inBattle;// 处于战斗
	/**
	 * Set by enterBattle and read by setupBattle to restart the current track; nothing shown here
	 * clears it.
	 */
	static boolean needRefresh;// 需要重新播放场景音乐
	/**
	 * Set by changeScene and cleared at runStep step 35, so a load pass without a scene change
	 * skips step 20's scene file read.
	 */
	static boolean scenePending;// 有待加载的场景
	static boolean showWipe;// 绘制过场
	static boolean eliteBattle;
	/**
	 * While true, patrolling monsters do not start a chase, drawPointer adds a marker over npcs[0]
	 * every third frame, and resetNpc0 reshapes npcs[0]; runStep step 35 clears it.
	 */
	static boolean guideActive;// 指引激活

	// 构造引擎
	public GameWorld() {
		// The map view is built for a 240 by 320 view (8 * 30 is 240), and the battle screen and
		// effect renderer receive this world, so instance and engine are assigned before them.
		instance = this;
		engine = GameCanvas.instance;
		mapView = new WorldMap(this, 8 * 30, 320);
		battleUi = new BattleScreen(this);
		paintor = new EffectRenderer(this);
	}

	// 虚设
	public static void resetVoid() {
	}

	// 开始游戏
	public static void startGame() {
		GameCanvas.setState(STATE_WIPE_OUT);
		started = true;
	}

	// 行为引擎
	public void updateCurrentNpc(int keyCode) {
		// keyCode is ignored; the controlled NPC reads input itself.
		npcs[playerIndex].pressInput();
	}

	// action引擎
	public void actCurrentNpc(int id) {
		npcs[playerIndex].onKey(id);
	}

	// 寻找周围NPC
	public int findNpcAt(int x, int y) {
		// Returns the index of the first visible NPC other than the player standing on tile (x,
		// y), or -1. NPCs of kinds 46, 47 and 48 are never returned, and nothing is found while
		// the scene is not ready or the player is the only NPC.
		if (npcs.length > 1 && SceneLoader.ready == true) {
			for (int i = 0; i < npcs.length; i++) {
				if (i == playerIndex)
					continue;
				if(npcs[i].kind==46||npcs[i].kind==47||npcs[i].kind==48)
					continue;
				if (npcs[i].visible == true && x == npcs[i].tileX
						&& y == npcs[i].tileY) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	// 应用待定位置
	public void applyPendingPosition() {
		// The pending values are not reset here, so every later pass through runStep step 25 puts
		// the player back on the same spot until setPending or resetState changes them.
		if (pendingX == -1 || pendingY == -1 || pendingFacing == -1) {
			return;
		} 
		npcs[playerIndex].posX = pendingX;
		npcs[playerIndex].posY = pendingY;
		// All four facing fields are set together so drawing, movement and spawn logic agree on the
		// new facing.
		npcs[playerIndex].nextDirection=npcs[playerIndex].facing=npcs[playerIndex].moveDirection=npcs[playerIndex].startFacing=pendingFacing;
		npcs[playerIndex].visible = pendingVisible;
		// Called after posX and posY change so the tile coordinates match the new pixel position.
		npcs[playerIndex].syncTile();
	}

	// 设悬
	public static void setPending(int x, int y, int facing, boolean visible) {
		// The int arguments are truncated to short, so coordinates outside the short range wrap.
		pendingX = (short) x;
		pendingY = (short) y;
		pendingFacing = (short) facing;
		pendingVisible = visible;
	}

	// 加载NPC信息
	public static void loadNpcs(Vector list) {
		// npcs is cleared before the size check, so an empty list leaves null rather than the
		// previous scene's NPCs. copyInto needs every element to be an Npc.
		npcs = null;
		if (list.size() == 0) {
			System.out.println("Load npc Data Fail");
			return;
		}
		npcs = new Npc[list.size()];
		list.copyInto(npcs);
	}

	// 更新全部NPC
	public void updateAllNpcs() {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				// NPCs update in array order, index 0 first; updateCamera calls this before
				// reading the player's accumulated position.
				npcs[i].updateTarget();
			}
		} else
			return;
	}

	// 画全部NPC
	public void drawAllNpcs(Graphics g) {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].draw();

			}
		} else
			return;
	}

	// 加载地图数据
	public void loadMapData() {

		// Each row of /data/b<mapId>.bin is {type, x, y, direction}. Each monster row holds x, y,
		// direction, state, step counter, animation frame, chase divisor, type and a hide counter
		// in columns 0 to 8. If the file is missing, monsters stays null and monster updates and
		// drawing are skipped.
		monsters = null;
		short[][] raw = readShortGrid("/data/b" + mapView.mapId + ".bin");
		if (raw == null) {
			return;
		}
		monsters = new short[raw.length][9];
		for (int i = 0; i < monsters.length; i++) {
			monsters[i][0] = raw[i][1];// x
			monsters[i][1] = raw[i][2];// y
			monsters[i][7] = raw[i][0];
			// Direction -1 in the file makes a stationary monster in state 0 that waits until the
			// leader comes near.
			if (raw[i][3] == -1) {
				monsters[i][2] = 0;
				monsters[i][3] = 0;
			} else {
				monsters[i][2] = raw[i][3];
				// File direction 0 becomes 3 (moving up), 1 becomes 0 (moving right) and 3 becomes
				// 1 (moving left); 2 (moving down) and any other value are kept.
				switch (monsters[i][2]) {
				case 0:
					monsters[i][2] = 3;
					break;
				case 1:
					monsters[i][2] = 0;
					break;
				case 3:
					monsters[i][2] = 1;
					break;
				}
				monsters[i][3] = 1;
				// A random starting step from 0 to 12 is chosen and, for right or down movers, the
				// monster is shifted that far along its path, so monsters do not move in lockstep.
				// For example step 5 moving right adds 5 * 4 = 20 to x; left and up movers are not
				// shifted.
				monsters[i][4] = (short) randomInt(PATROL_STEPS);
				switch (monsters[i][2]) {
				case 0:
					monsters[i][0] += monsters[i][4] * PATROL_SPEED;
					break;
				case 2:
					monsters[i][1] += monsters[i][4] * PATROL_SPEED;
					break;
				}
			}
			// Starting animation frame 0, 1 or 2, since randomInt includes its upper bound.
			monsters[i][5] = (short) randomInt(2);
		}
	}

	// 计算步进向量
	public static short[] stepVector(int x0, int y0, int x, int y, int step) {
		// Integer division truncates toward zero. From (0, 0) to (50, -20) with step 10 this gives
		// (5, -2); when both parts truncate to 0 it returns (1, 1), so the chaser still moves one
		// pixel right and down. step must not be 0.
		short[] vec = new short[2];
		vec[0] = (short) ((x - x0) / step);
		vec[1] = (short) ((y - y0) / step);
		if (vec[0] == 0 && vec[1] == 0) {
			vec[0] = 1;
			vec[1] = 1;
		}
		return vec;
	}

	// 更新怪物
	public void updateMonsters() {
		// Monsters freeze while there is no monster data, the scene is loading, a battle is
		// running or EventScript has a saved state.
		if (monsters == null) {
			return;
		}
		if (SceneLoader.ready == false||inBattle) {
			return;
		}
		if (EventScript.hasSavedState) {
			return;
		}
		// The target point is offset from the player's position by +8 in x and -8 in y; chase
		// distances and contact are measured against this point.
		int leaderX = npcs[playerIndex].posX+8;
		int leaderY = npcs[playerIndex].posY - 8;
		for (int i = 0; i < monsters.length; i++) {
			// State 4 follows a battle: the monster is hidden and counts in column 8, adds effect
			// 14 at counts 288 and 293, and returns to patrol state 1 at 300, even if it started
			// stationary. The continue also skips the animation frame step below.
			if (monsters[i][3] == 4) {
				if (monsters[i][8] == 288) {
				   EffectRenderer.addEffect(monsters[i][0], monsters[i][1], 14, 0, monsters[i][1]+30);
				}
				if (monsters[i][8] == 293) {
					EffectRenderer.addEffect(monsters[i][0], monsters[i][1], 14, 0, monsters[i][1]+30);
				}
				monsters[i][8]++;
				if (monsters[i][8] >= 300) {
					monsters[i][3] = 1;
					monsters[i][8] = 0;
				}
				continue;
			}
			switch (monsters[i][3]) {
			case 0:
				// The leader point is (posX + 8, posY - 8). A monster notices it when both |dx|
				// and |dy| are below CHASE_RANGE.
				if (Math.abs(monsters[i][0] - (leaderX))<CHASE_RANGE && Math.abs(monsters[i][1] - leaderY)<CHASE_RANGE) {
					monsters[i][3]=2;
					monsters[i][6] = CHASE_DELAY;
				}
				break;
			case 1:
				// Direction 0 moves +x, 1 moves -x, 2 moves +y and 3 moves -y, each by
				// PATROL_SPEED pixels per update.
				int v1 = 0, v2 = 0;
				if (monsters[i][2] == 0)
					v1 = 1;
				else if (monsters[i][2] == 1)
					v1 = -1;
				if (monsters[i][2] == 2)
					v2 = 1;
				else if (monsters[i][2] == 3)
					v2 = -1;
				monsters[i][0] += v1 * PATROL_SPEED;
				monsters[i][1] += v2 * PATROL_SPEED;
				// The counter runs up to 13, then resets and XOR 1 flips 0 with 1 and 2 with 3,
				// reversing along the same axis; from step 0 a monster covers 13 * 4 = 52 pixels
				// before turning.
				monsters[i][4]++;
				if (monsters[i][4] > PATROL_STEPS) {
					monsters[i][4] = 0;
					monsters[i][2] ^= 1;
				}
				if (Math.abs(monsters[i][0] - (leaderX))<CHASE_RANGE && Math.abs(monsters[i][1] - leaderY)<CHASE_RANGE && guideActive == false) {
					monsters[i][3]=2;
					monsters[i][6] = CHASE_DELAY;
				}
				break;
			case 2:
				// Each update moves the monster by the gap divided by column 6, which starts at
				// CHASE_DELAY and drops by 1 to a floor of 1, so it closes a tenth, then a ninth,
				// and so on. For a 30-pixel gap, the first step is 3 pixels.
				if (Math.abs(monsters[i][0] - (leaderX))<CHASE_RANGE && Math.abs(monsters[i][1] - leaderY)<CHASE_RANGE) {
					short[] vec = stepVector(monsters[i][0], monsters[i][1],
							leaderX, leaderY, monsters[i][6]);
					if (monsters[i][6] > 1)
						monsters[i][6]--;
					monsters[i][0] += vec[0];
					monsters[i][1] += vec[1];
					// Contact needs the monster within 5 pixels of the target on both axes,
					// GameCanvas state 7, and the player resting exactly on its tile (posX equal
					// to tileX and posY equal to tileY + 1). Type 1 monsters start an elite
					// battle.
					if (Math.abs(monsters[i][0] - (leaderX )) < 5&& Math.abs(monsters[i][1] - leaderY) < 5&& GameCanvas.currentState == 7
							&&npcs[playerIndex].posX==npcs[playerIndex].tileX&&npcs[playerIndex].posY==npcs[playerIndex].tileY+1) {
						monsters[i][3] = 3;
						enterBattle(monsters[i][7] == 1);
					}
				} else {
					// A monster that loses the leader becomes a stationary waiter in state 0
					// rather than resuming its patrol.
					monsters[i][3] = 0;
					break;
				}
				break;
			case 3:
				// State 3 is held for one update before the monster turns into the hidden state 4,
				// whose column-8 counter starts from 0.
				monsters[i][3] = 4;

				break;
			}
			// The animation frame cycles 0, 1, 2; drawMonsters multiplies it by the frame width.
			monsters[i][5]++;
			if (monsters[i][5] >= 3) {
				monsters[i][5] = 0;
			}
		}
	}

	// 画怪物
	public void drawMonsters() {
		// Hidden monsters in state 4 are skipped. Type 1 uses image 8 with 20-pixel frames and a
		// larger shadow; all others use image 7 with 16-pixel frames. Depth is y + 30 for both the
		// shadow and the sprite.
		if (monsters == null||inBattle) {
			return;
		}
		for (int i = 0; i < monsters.length; i++) {
			if(monsters[i][3] == 4)
			{
				continue;	
			}
			if(monsters[i][7] == 1)
			{
			drawShadow(monsters[i][0], monsters[i][1], 16, 8, 0,30);
			Painter.paintTile(8, monsters[i][0] - 10, monsters[i][1] - 4, 20 * monsters[i][5], 0, 20, 41, 36, (byte) 0,
					monsters[i][1]+30);	
			}
			else
			{
			drawShadow(monsters[i][0], monsters[i][1], 14, 6, 0,30);
			Painter.paintTile(7, monsters[i][0] - 8, monsters[i][1] - 4, 16 * monsters[i][5], 0, 16, 27, 36, (byte) 0,
					monsters[i][1]+30);	
			}			
		}
	}

	// 进入战斗
	public void enterBattle(boolean elite) {
		// Enemies are chosen before the state switch so enemyIds is ready for setupBattle. The
		// player's pending action is cleared with -1, the battle screen flags are reset to allow
		// escape and show levels, and music track 4 plays with loop argument -1.
		pickEnemies();
		npcs[playerIndex].setPendingAction(-1);
		BattleScreen.canEscape=true;
		BattleScreen.hideLevels=false;
		BattleScreen.pendingItem=-1;
		BattleScreen.paused=false;
		GameCanvas.setState(STATE_BATTLE_START);
		engine.music.play(4, -1);
		needRefresh=true;
		eliteBattle=elite;
	}

	
	//战利品
		void pickEnemies() {
			// Every picked enemy gets the map's single enemyLevel; ids and names come from the
			// same random index.
			enemyIds = null;
			enemyNames = null;
			enemyLevels = null;
			enemyIds = new byte[countEnemies()];
			enemyNames = new String[enemyIds.length];
			enemyLevels = new byte[enemyIds.length];
			for (int i = 0; i < enemyIds.length; i++) {
				// randomInt(length - 1) spans every index 0..length-1. mapView's enemyIds and
				// enemyNames are read at the same index, so they must be parallel and the same length.
				int idx =randomInt(mapView.enemyIds.length-1);
				enemyIds[i] = mapView.enemyIds[idx];
				enemyNames[i] = mapView.enemyNames[idx];
				enemyLevels[i] = (byte) mapView.enemyLevel;
			}
		}
		//获得数量
		int countEnemies() {
			// A lone hero faces 1 or 2 enemies; any larger party faces 2 or 3.
			switch (partyIndices.length) {
			case 1:
				return randomRange(1, 2);
			default:
				return randomRange(2, 3);
			}
		}

	// 绘制
	public void render(Graphics g) {
		// NPCs are submitted first, then the map or a full-screen mask, then overlays and
		// monsters, then the wipe. Shake is applied last, so its camera offset takes effect on the
		// following frame.
		drawAllNpcs(g);
		if(showMap)
			mapView.render(g);
		else
			drawMask(0, 10);
		drawEffects(g,mapView.cameraX,mapView.cameraY);
		drawMonsters();
		if (showWipe)
			GameCanvas.animateWipe();
		updateShake();
	}

	// 包内是否有足够数量的该物品
	public static int countBag(int id, int minCount) {
		// Returns 1 if any single row holding this id has at least minCount, else 0. Rows are
		// checked one at a time, so two stacks of 60 and 50 do not satisfy a request for 100.
		for (int i = 0; i < bag.length; i++) {
			if (bag[i][0] < minCount) {
				continue;
			}
			if (bag[i][2] != id) {
				continue;
			}
			return 1;
		}
		return 0;
	}

	// 增加物品
	public static void addBag(int id) {
		// Stack flag 0 sends the item down addToBag's plain path, which places it in a new row of
		// its own.
		addToBag(new byte[] { 1, 0, (byte) id }, bag);
	}

	// 增加物品并提示
	public static void addItemToBag(int id, int n) {
		// Stack flag 1 makes addToBag add n units one at a time into matching stacks or empty
		// rows; the message uses the item's loaded name.
		addToBag(new byte[] {(byte) n, 1, (byte)id }, bag);
		GameCanvas.startMessage(new String[] { "得到" + items[id].name + "X" + n });
	}

	// 添加招式
	public static void addSkill(Hero hero, int skillId) {
		// A skill already known is not added again; otherwise skillIds is replaced by a copy one
		// element longer.
		if (hasSkill(hero, skillId) == false){
			hero.skillIds = appendByte(hero.skillIds, (byte)skillId);
		}
	}
	
	public static boolean hasSkill(Hero hero, int skillId) {
		if (hero.skillIds == null)
			return false;
		for (int i = 0; i < hero.skillIds.length; i++) {
			if (hero.skillIds[i] != skillId) {
				continue;
			}
			return true;
		}
		return false;
	}

	// 加金钱
	public static void addGold(int n) {
		// Gold is not clamped, and for negative n a second message with the amount made positive
		// is started after the first.
		gold += n;
		GameCanvas.startMessage(new String[] {"得到金钱"+n+"两"});
		if(n<0)
			GameCanvas.startMessage(new String[] {"失去金钱"+(-n)+"两"});
	}

	// 切换场景
	public static void changeScene(int id) {
		// Only records the request: the wipe state starts, and the load itself happens in runStep
		// step 20 because scenePending is set. Clearing hasSavedState lets updateMonsters run
		// again.
		GameCanvas.setState(STATE_WIPE_OUT);
		scenePending = true;
		pendingId = (byte) id;
		EventScript.hasSavedState = false;
	}

	// 闪屏
	public void tickFlash() {
		// Counts the timer down each frame and paints the flash colour over the whole view on odd
		// values only.
		if (flashTimer != 0) {
			flashTimer--;
			if (flashTimer % 2 != 0)
				Painter.paintLayer((byte) 1, mapView.cameraX,
						mapView.cameraY, mapView.screenWidth, mapView.screenHeight, true, 20, flashColor, 9999);
		}
	}

	// 设置闪屏参数
	static void setFlash(int count, int color) {
		// The timer counts double, and tickFlash paints only on odd values, so count is the
		// number of flashes. For example, count 3 gives a timer of 6, which paints at 5, 3 and 1.
		flashTimer = (byte) (count * 2);
		flashColor = color;
	}

	// 每帧更新
	public void updateFrame() {
		// Common events run before monsters move, and updateCamera updates every NPC before
		// positioning the camera; drawPointer is queued last.
		SceneLoader.runCommonEvent();
		updateMonsters();
		updateCamera();
		drawPointer();
	}

	/**
	 * While cameraLocked is true, cameraPosX and cameraPosY keep whatever value they were given
	 * and updateCamera only passes them to followTarget.
	 */
	static boolean cameraLocked = false;// 锁定摄像机
	public static int cameraPosX;// 相机位置X
	public static int cameraPosY;// 相机位置Y

	// 更新相机
	public void updateCamera() {
		updateAllNpcs();
		if (cameraLocked == false) {
			// The camera aims half a tile right of and half a tile above the player's accumulated
			// position, using tileWidth for both axes.
			cameraPosX = npcs[playerIndex].accumX
					+ mapView.tileWidth / 2;
			cameraPosY = npcs[playerIndex].accumY
					- mapView.tileWidth / 2;
		}
		mapView.followTarget(cameraPosX, cameraPosY);
	}

	/**
	 * Puts the caption and choice lines into GameCanvas, resets the list cursor, switches to the
	 * dialog state, and stores isBusy in GameCanvas.isAnimating.
	 */
	static void showDialog(String caption, String[] lines, boolean isBusy) {
		GameCanvas.caption = caption;
		GameCanvas.choiceLines = lines;
		GameCanvas.listIndex = 0;
		GameCanvas.setState(STATE_DIALOG);
		GameCanvas.isAnimating = isBusy;
	}

	public static void showText(String text) {
		// Writes state 39 straight into currentState instead of calling setState, and resets the
		// counter before the text is shown.
		GameCanvas.counter = 0;
		GameCanvas.currentState = 39;
		GameCanvas.crawlText=text;
	}

	// 相机晃动
	public void updateShake() {
		// Positive counts tick down by one and each frame nudges cameraY by 2 pixels up or down.
		// The result is clamped between -2 and the map height minus the screen height. A negative
		// count is left alone and adds no offset, though the clamp still runs.
		if (shakeFrames == 0) {
			return;
		}
		if (shakeFrames > 0) {
			shakeFrames--;
		}
		mapView.cameraY += shakeOffset();
		mapView.cameraY = (short) Math.max(mapView.cameraY, -2);
		mapView.cameraY = (short) Math.min(mapView.cameraY, mapView.mapSize[1]
				* mapView.tileHeight - mapView.screenHeight);
	}

	// 相机晃动偏移
	public static int shakeOffset() {
		if (shakeFrames > 0) {
			// Called after the decrement, so 5 frames of shake give offsets +2, -2, +2, -2 as the
			// count goes 4, 3, 2, 1, and 0 then gives 0.
			return (shakeFrames % 2 == 0) ? 2 : -2;
		}
		return 0;
	}

	// 随机数
	public static int randomInt(int max) {
		// Returns 0 to max inclusive, so randomInt(2) yields 0, 1 or 2; max must be at least 0.
		return Math.abs(random.nextInt()) % (max + 1);
	}

	// 随机范围
	public static int randomRange(int min, int max) {
		// Both ends are inclusive and reversed bounds are swapped, so (3, 2) behaves like (2, 3)
		// and returns 2 or 3.
		if (min == max) {
			return min;
		}
		if (min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	// 画气泡
	void drawBubble(int cx, int cy) {

		// The 34 offsets slide the name box in from 30 pixels up, hold it, then slide it back out.
		// Each call uses the next offset, and after the last one the bubble turns itself off.
		byte[] offsets = { -30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12,
				-16, -20, -24, -30 };
		byte nameLength = (byte) mapView.name.length();
		// The box is 20 pixels per character of the map name plus 16, and the text is centred in
		// that width.
		engine.drawFramedBox(cx + 2, cy + 2 + offsets[bubbleIndex], nameLength * 20 + 16,(20 + 4), 0xE5D56F, 4000,false);
		Painter.paintText((byte) 4, mapView.name,
				cx + 2 + (nameLength * 20 + 16)/2,
				cy + 4 + 2 + 4 + 4 + offsets[bubbleIndex], 33,
				0, 4000);
		bubbleIndex++;
		if (bubbleIndex >= offsets.length) {
			bubbleIndex = 0;
			bubbleActive = false;
		}
	}

	// 加载任务名
	public void loadTasks() {
		// Each line of /task.txt is split on spaces and its second token becomes a story line, so
		// every line needs at least two tokens.
		String[] lines = EventScript.splitTrimmed(SceneLoader
				.readResourceText("/task.txt"), "\n");
		EffectData.storyLines = new String[lines.length];
		for (int i = 0; i < EffectData.storyLines.length; i++) {
			EffectData.storyLines[i] = EventScript.splitTrimmed(
					lines[i], " ")[1];
		}
	}

	final void drawEffects(Graphics g,int cameraX, int cameraY) {
		if (bubbleActive) {
			drawBubble(cameraX, cameraY);
		}
		// The two corner tiles from image 284 and the hero alerts appear only in GameCanvas state
		// 7 once the scene is ready; the bubble is drawn in any state.
		if (GameCanvas.currentState == 7 && SceneLoader.ready == true) {
			Painter.paintTile(284, cameraX + 2, cameraY + mapView.screenHeight - 2,
					0, 0, 29, 15, 36, (byte) 0,9999);
			Painter.paintTile(284, cameraX + mapView.screenWidth - 31, cameraY + mapView.screenHeight - 2,
					29, 0, 29, 15, 36, (byte) 0,9999);
			drawHeroAlerts(cameraX, cameraY);
		}
	}

	private void drawHeroAlerts(int cameraX, int cameraY) {
        // A party member that can level up, learn or use a skill gets a portrait from image 99,
        // cropped by hero type, placed 26 pixels further left per party position. An icon cycles
        // through the three iconFrames rectangles with frame % 3.
        for (int i = 0; i < partyIndices.length; i++) {
        	if(isReady(heroes[partyIndices[i]])||canLearn(heroes[partyIndices[i]])||canUseSkill(heroes[partyIndices[i]]))
        	{
            Painter.paintTile(99, cameraX + mapView.screenWidth  - 28 - i * 26,
                    cameraY + 5, heroes[partyIndices[i]].type * 25, 0, 25, 19, 20, (byte) 0,9999);
            Painter.paintIcon(98, cameraX + mapView.screenWidth - 26 - i * 26,
                    cameraY - 5, iconFrames[GameCanvas.frame % 3], 20, (byte) 0,9998);
        	}
    	}
	}
	
	/**
	 * True when functionMax is above 0 and the hero knows a skill whose nonzero requiredExp is
	 * covered by the hero's exp; skills with requiredExp 0 are skipped.
	 */
	public boolean canUseSkill(Hero hero) {
		if(GameCanvas.functionMax<=0||hero.skillIds==null)
			return false;
		for (int i = 0; i < hero.skillIds.length; i++) {
			if(skills[hero.skillIds[i]].requiredExp==0)
				continue;
			if (hero.exp >= skills[hero.skillIds[i]].requiredExp) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canLearn(Hero hero) {
		// Learning needs functionMax above 1, while canUseSkill needs only above 0.
		if(GameCanvas.functionMax<=1)
			return false;
		// Each equipment slot's second byte is passed to getLevelCost and findSpiritStoneSlot; the
		// first slot that is both affordable and has a stone found makes the result true.
		for (int i = 0; i < hero.equipSlots.length; i++) {
			if (hero.exp >= engine.getLevelCost(hero.equipSlots[i][1])&&engine.findSpiritStoneSlot(hero.equipSlots[i][1])!=-1) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isReady(Hero hero) {
		if (hero.exp >= hero.expToNext) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the NPCs, clears the painter layers, battle resources, loaded maps, scene events and
	 * queued effects before a new scene is read.
	 */
	void clearAll() {
		npcs = null;
		Painter.clearLayers(new int[0]);
		Painter.setLayers(new int[0]);
		enemyIds = null;
		battleUi.release();
		mapView.unloadMaps();
		SceneLoader.clearEvents();
		EffectRenderer.pendingEffects.removeAllElements();
	}

	/**
	 * Each call advances stepIndex by one, and work happens only at 1, 10, 15, 20, 25, 30, 35 and
	 * 40, which spreads loading over many frames. At 40 stepIndex stops advancing until
	 * SceneLoader reports init ready; then the map's music starts and true is returned. stepIndex
	 * is not reset here.
	 */
	public boolean runStep() {
		switch (stepIndex) {
		case 1:// 清除所有
			clearAll();
			System.gc();
			break;
		case 10:
			// Step 10 returns camera, leader, banner, battle flags and player index to their
			// defaults for the new scene, and marks the game as not started.
			bubbleIndex = 0;
			started=false;
			mapView.setCameraPos(0, 0);
			partyLeader=0;
			cameraLocked=false;
			BattleScreen.hideLevels=false;
			mapView.scrollSpeed=10;
			BattleScreen.canEscape=true;
			GameCanvas.frame=0;
			bubbleActive=false;
			playerIndex=0;
			hasPending=false;
			inBattle=false;
			BattleScreen.paused=false;
			mapView.showBanner=false;
			GameCanvas.bannerX=210;
			showMap=true;
			System.gc();
			break;
		case 15:
			System.gc();
			break;
		case 20:
			if(scenePending)
			SceneLoader.loadSceneFile(pendingId);
			System.gc();
			break;
		case 25:
			// Stats are recalculated after the scene file has created the NPCs, and the pending
			// position is applied to npcs[playerIndex] after that.
			recalcHeroes();// 重算英雄属性
			applyPendingPosition();// 应用待定位置
			System.gc();
			break;
		case 30:
			mapView.onEnter();
			System.gc();
			break;
		case 35:			
			// Monster data needs the map entered at step 30. Any NPC of kind 2 starts rain, and
			// since rainDrops is a single table, the last such NPC wins. resetNpc0 runs before
			// guideActive is cleared, since it does nothing once the flag is false.
			loadMapData();// 加载地图数据
			for (int i = 0; i < npcs.length; i++) {
				   if(npcs[i].kind==2)
				     spawnRain(npcs[i]);
			}
			scenePending=false;
			resetNpc0();
			guideActive=false;
			break;
		case 40:
			if (SceneLoader.isInitReady()) {
				engine.music.play(mapView.bgmId,-1);
				return true;
			} else {
				return false;
			}
		}
		stepIndex++;
		return false;
	}

	// 重置游戏状态
	public void resetState() {
		// Restores new-game defaults. Clearing the pending fields means runStep step 25 leaves the
		// player where the scene places them until setPending is called, and the bag, flags and
		// script buffers are rebuilt empty.
		pendingX = -1;
		pendingY = -1;
		pendingFacing = -1;
		pendingId=118;
		GameCanvas.functionMax = 0;
		mapView.effectY = 0;
		mapView.effectX = 0;
		mapView.effectMapId = -1;
		GameCanvas.taskIndex = 0;
		flags = new byte[10];
		GameWorld.started = false;
		inBattle=false;
		bubbleIndex=0;
		GameCanvas.difficulty=2;
		bag = new byte[bagCapacity][3];
		guideActive=false;
		GameCanvas.isPaused=false;
		SceneLoader.flagBuffer=new byte[300];
		SceneLoader.slotTable=new short[10][3];
		gold=0;
		partyIndices = new byte[] { KIND_0 };
		playerIndex = partyIndices[0];
		BattleScreen.paused=false;
        // One row of eight base stats per hero type, indexed like heroes.
        EffectData.heroBaseStats=new short[][]{
        		        		{254,56,64,90,65,78,1,50},
        		        		{226,60,72,76,62,72,5,60},
        		        		{204,76,42, 82,76,78,12,45},
        		        		};
        		
        // heroes must already exist from initHeroes; setType gives each hero the type matching its
        // index again.
        for (int i = 0; i < heroes.length; i++) {
        	heroes[i].setType((byte)i);
		}
	}

	// 画椭圆影子
	public void drawShadow(int x, int y, int w, int h, int color, int z) {
	// The shadow is shifted by half its width and height so that (x, y) is its centre.
	Painter.paintSprite((byte) 2, x-w/2 ,y- h/2, w, h, 0,360, true, 20, color,z);
	}

	// 重算英雄属性
	void recalcHeroes() {
		// All partySize heroes are recalculated, including those not in the party.
		for(int i=0;i<partySize;i++){
		heroes[i].recalcStats();
	}
	}

	/**
	 * The player's current position, facing and visibility are stored as pending, so a later load
	 * pass at runStep step 25 returns the player there. The battle is then built from partyIndices
	 * and enemyIds with phase, cursor and mode reset.
	 */
	public void setupBattle() {
		setPending(npcs[playerIndex].posX, npcs[playerIndex].posY,
				npcs[playerIndex].facing, npcs[playerIndex].visible);
		Painter.clearLayers(new int[0]);
		mapView.loadBattleBg();
		if(needRefresh)
		    engine.music.play(engine.music.currentId, -1);
		battleUi.initBattle(partyIndices, enemyIds);
		battleUi.phaseStep=0;
		battleUi.menuCursor=0;
		battleUi.setMode((byte)-1);
	}

	// 包的空项查询
	public static byte findEmptyRow(byte[][] rows) {
		// Returns the first row whose count is 0, or rows.length when none is free, which callers
		// compare with bagCapacity.
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][0] != 0) {
				continue;
			}
			return (byte) i;
		}
		return (byte) rows.length;
	}

	// 移除项
	public static void removeRow(int index, byte[][] rows) {
		// Rows after index move up one place and the last row is zeroed, so filled rows stay
		// contiguous. Removing index 0 from A, B, C, empty gives B, C, empty, empty.
		if (index == rows.length - 1) {
			for (int j = 0; j < rows[j].length; j++) {
				rows[rows.length - 1][j] = 0;
			}
			return;
		}
		for (int j = index; j < rows.length - 1; j++) {
			for (int k = 0; k < rows[j].length; k++) {
				rows[j][k] = rows[j + 1][k];
			}
		}
		for (int j = 0; j < rows[j].length; j++) {
			rows[rows.length - 1][j] = 0;
		}
	}

	// 消除项
	public static void clearRow(int index, byte[][] rows) {
		// Unlike removeRow this leaves a gap in place, which findEmptyRow will pick first.
		for (int j = 0; j < rows[index].length; j++) {
			rows[index][j] = 0;
		}
	}

	// 交换项
	public static void swapRows(byte[][] rowsA, byte[][] rowsB, int indexA, int indexB) {
		// Swaps element by element, so the two rows may belong to different tables; rowsB's row
		// must be at least as long as rowsA's.
		byte[] tmp = new byte[rowsA[indexA].length];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = rowsA[indexA][i];
			rowsA[indexA][i] = rowsB[indexB][i];
			rowsB[indexB][i] = tmp[i];
		}
	}

	// 添加项
	public static void addRow(byte[] row, byte[][] rows) {
		// Copies row into the first empty row; when no row is free the entry is dropped without
		// any message.
		byte idx = findEmptyRow(rows);
		if (idx == rows.length || idx >= bagCapacity) {
			return;
		}
		for (int i = 0; i < rows[0].length; i++) {
			rows[idx][i] = row[i];
		}
	}

	/**
	 * A zero count is ignored, and a full bag shows the "bag full" message and adds nothing.
	 */
	public static void addToBag(byte[] entry, byte[][] rows) {
		if (entry[0] == 0) {
			return;
		}
		if (findEmptyRow(rows) == bagCapacity) {
			GameCanvas.showMessage(new String[] { "您的包裹满了！", "请清理包裹" });
			return;
		}
		if (entry[1] != 0) {
			// Each unit goes into the first row that either matches the flag and id with fewer
			// than MAX_STACK, or is empty, whichever comes first. Adding 3 to a stack of 98 puts
			// one there and two in the next qualifying row. Units left over when no row qualifies
			// are dropped.
			for (int i = 0; i < entry[0]; i++) {
				for (int j = 0; j < rows.length; j++) {
					if (entry[1] == rows[j][1] && entry[2] == rows[j][2]
							&& rows[j][0] < MAX_STACK || rows[j][0] == 0) {
						rows[j][0]++;
						rows[j][1] = entry[1];
						rows[j][2] = entry[2];
						break;
					}
				}
			}
			return;
		}
		// With stack flag 0 the whole entry, count included, takes one new row.
		addRow(entry, rows);
	}

	// 增补项
	public static byte[][] appendRow(byte[][] rows, byte[] row) {
		// Builds an array one longer; the existing inner rows and the new row are stored by
		// reference, not copied. A null table yields a one-row table.
		byte[][] result;
		if (rows != null) {
			result = new byte[rows.length + 1][row.length];
			for (int i = 0; i < result.length; i++) {
				if (i < rows.length) {
					result[i] = rows[i];
				} else {
					result[i] = row;
				}
			}
			return result;
		}
		result = new byte[1][row.length];
		result[0] = row;
		return result;
	}
	
	//添加byte
	public static byte[] appendByte(byte[] bytes, byte b) {
		// Returns a new array one longer with b at the end, or a one-element array for null input.
		byte[] result;
		if (bytes != null) {
			result = new byte[bytes.length + 1];
			for (int i = 0; i < result.length; i++) {
				if (i < bytes.length) {
					result[i] = bytes[i];
				} else {
					result[i] = b;
				}
			}
			return result;
		}
		result = new byte[1];
		result[0] = b;
		return result;
	}

	// 是否有空闲项
	public boolean hasFreeRow(byte[][] rows) {
		// Uses the same full test as addToBag, so it assumes rows is sized by bagCapacity.
		if (findEmptyRow(rows) == bagCapacity) {
			return false;
		}
		return true;
	}

	// 查包
	public static byte findBagSlot(int id) {
		// Returns the first non-empty row holding this id, or -1.
		for (int i = 0; i < bag.length; i++) {
			if (bag[i][0] != 0 && bag[i][2] == id) {
				return (byte) i;
			}
		}
		return -1;
	}
	
	// 减包
	public static void reduceBag(int index, int amount, byte state, boolean changeState) {
		// When the count reaches 0 or below, the row is removed and later rows shift up, so saved
		// indices above index become stale; the state change happens only in that case.
		bag[index][0] -= amount;
		if (bag[index][0] <= 0) {
			removeRow(index, bag);
			if (changeState) {
				GameCanvas.setState(state);
			}
		}
	}

	// 加载物品
	public static void startBattle(boolean noEscape, boolean hideLevels) {
		// Turns the queued enemy data and names into the battle arrays; the name queue needs at
		// least as many entries as the data queue. Both queues are emptied afterwards, so queuing
		// starts fresh for the next scripted battle.
		byte count = (byte) enemyDataBuffer.size();
		enemyIds = new byte[count];
		enemyLevels = new byte[count];
		enemyNames = new String[count];
		for (int i = 0; i < count; i++) {
			byte[] entry = (byte[]) enemyDataBuffer.elementAt(i);
			enemyIds[i] = entry[0];
			enemyLevels[i] = entry[1];
		}
		for (int i = 0; i < count; i++) {
			enemyNames[i] = (String) enemyNameBuffer.elementAt(i);
		}
		enemyDataBuffer.removeAllElements();
		enemyNameBuffer.removeAllElements();
		// noEscape turns escaping off for this battle.
		BattleScreen.canEscape=!noEscape;
		BattleScreen.hideLevels=hideLevels;
		GameCanvas.setState(STATE_BATTLE_START);
	}

	// 初始化英雄们
	public void initHeroes() {
		// One Hero per type, with type equal to its index; resetState relies on this array
		// existing.
		heroes = new Hero[partySize];
		for (int i = 0; i < partySize; i++) {
			heroes[i] = new Hero(this);
			heroes[i].setType((byte)i);
		}
	}

	// 画遮罩层
	void drawMask(int color, int z) {
		// The mask overhangs the view by 20 pixels above and below, which covers the shake offsets
		// applied by updateShake.
		Painter.paintLayer((byte) 1, mapView.cameraX, mapView.cameraY - 20, mapView.screenWidth, mapView.screenHeight + 40, true, 20, color, z);
	}

	void nextStep() {// 下一步行动
		battleUi.phaseStep++;
	}

	private static Vector enemyDataBuffer = new Vector();
	private static Vector enemyNameBuffer = new Vector();

	// 添加物品数据
	public static void addEnemy(int id, int level) {
		// Id and level are cast to byte when queued.
		enemyDataBuffer.addElement(new byte[] { (byte) id, (byte) level });
	}

	// 添加物品名字
	public static void addEnemyName(String name) {
		enemyNameBuffer.addElement(new String(name));
	}

	/**
	 * Integer average of party levels, so levels 5 and 6 give 5; the sum is kept in a short.
	 */
	static short averageLevel() {
		short sum=0;
		for(int i=0;i<partyIndices.length;i++){
			sum+=heroes[partyIndices[i]].level;
		}
		return (short)(sum/partyIndices.length);
	}
	
	/**
	 * Refills hp and mp for every hero, party or not.
	 */
	static void syncHeroStats() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].hp = heroes[i].maxHp;
			heroes[i].mp = heroes[i].maxMp;
		}
	}

	// 查找byte
	public static byte indexOfByte(byte item, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			if (item == bytes[i]) {
				return (byte) i;
			}
		}
		return -1;
	}

	/**
	 * Returns the position of name in Painter.imageNames, or -1 if absent; image indices for NPCs
	 * and portraits are found this way.
	 */
	public static short findEffectIndex(String name) {
		for (int i = 0; i < Painter.imageNames.length; i++) {
			if (name.equals(Painter.imageNames[i])) {
				return (short) i;
			}
		}
		return -1;
	}

	// 能否释放技能
	public boolean canCast(Hero hero, Skill skill, boolean isMonster) {
		// mp is compared with mpCost and rage with rageCost. applySkillCost subtracts in the same
		// pairing, so the two must stay in step. targetType 0 is never castable, 3 works for both
		// sides, 2 only for monsters and 1 only for heroes.
		if (skill.targetType == 0 || hero.mp < skill.mpCost
				|| hero.rage < skill.rageCost) {
			return false;
		}
		if (skill.targetType == 3) {
			return true;
		} else {
			return (isMonster) ? skill.targetType == 2
					: skill.targetType == 1;
		}
	}

	// 施加技能花费
	void applySkillCost(Hero hero, Skill skill) {
		hero.mp -= skill.mpCost;
		hero.rage -= skill.rageCost;
		// hp is floored at 1 and mp and rage at 0.
		hero.hp = Math.max(1, hero.hp);
		hero.mp = (short) Math.max(0, hero.mp);
		hero.rage = (short) Math.max(0, hero.rage);
	}

	// 施加效果
	void applyEffect(byte eff, Hero hero) {
		// Effect 1 resets the hero's state to 0, effects 2, 3 and 4 replace that status slot with
		// a fresh zeroed pair, and 7 does all three slots; other ids do nothing.
		switch (eff) {
		case 1:
			hero.setState((byte) 0);
			break;
		case 2:
			hero.status[2]=new short[2];
			break;
		case 3:
			hero.status[3]=new short[2];
			break;
		case 4:
			hero.status[4]=new short[2];
			break;
		case 7:
			hero.status[4]=new short[2];
			hero.status[2]=new short[2];
			hero.status[3]=new short[2];
			break;
		}
	}

	// 计算空闲
	byte countEmptySlots() {
		// Counts empty rows across the whole bag wherever they sit, gaps included.
		byte count = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i][0] == 0) {
				count++;
			}
		}
		return count;
	}

	public void loadSkills() {
		// A relative name is resolved against this class's package; a missing resource makes the
		// first read fail into the catch, leaving skills unset.
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("skill.dat"));
		try {
			// Format: a short count, then per skill fields in this order. Strings are a short
			// length followed by UTF-8 bytes, and the text "NULL" marks an absent list. An
			// exception stops loading, leaving later entries of skills null, and the stream is
			// closed only on success.
			// chance and the slots from strength to animId are bound here; skill.dat follows them.
			// targetType is who may cast it (canCast; 0 never, and the battle menu stays silent);
			// value is the bonus % of a passive skill.
			short count = stream.readShort();
			byte[] data = null;
			skills = new Skill[count];
			for (int i = 0; i < skills.length; i++) {
				skills[i] = new Skill(this);
				skills[i].chance = stream.readByte();
				data = new byte[stream.readShort()];
				stream.readFully(data);
				skills[i].skillName = new String(data, "UTF-8");// 名
				data = new byte[stream.readShort()];
				stream.readFully(data);
				skills[i].description = new String(data, "UTF-8");// 描述
				skills[i].requiredExp = stream.readInt();
				skills[i].category = stream.readByte();
				skills[i].kind = stream.readByte();// 类型
				skills[i].strength = stream.readByte();
				skills[i].animKind = stream.readByte();
				skills[i].effectId = stream.readByte();
				skills[i].targetType = stream.readByte();
				skills[i].iconIndex = stream.readByte();
				skills[i].duration = stream.readShort();
				skills[i].statusIndex = stream.readByte();
				data = new byte[stream.readShort()];
				stream.readFully(data);
				String prereqs = new String(data, "UTF-8");
				if (prereqs.equals("NULL") == false) {
					String[] parts = EventScript.splitTrimmed(prereqs,
							",");
					skills[i].hitFrames = new byte[parts.length];
					for (int j = 0; j < parts.length; j++) {
						skills[i].hitFrames[j] = (byte) EventScript.parseInt(parts[j]);
					}
				} else {
					skills[i].hitFrames=null;
				}
				data = new byte[stream.readShort()];
				stream.readFully(data);
				String levels = new String(data, "UTF-8");
				if (levels.equals("NULL") == false) {
					String[] parts = EventScript.splitTrimmed(levels, ",");
					skills[i].values = new int[parts.length];
					for (int j = 0; j < parts.length; j++) {
						skills[i].values[j] = EventScript.parseInt(parts[j]);
					}
				} else {
					skills[i].values=null;
				}
				skills[i].value = stream.readByte();
				skills[i].mpCost = stream.readShort();// 施放消耗
				skills[i].rageCost = stream.readByte();// 施放消耗
				skills[i].animId = stream.readByte();
				// The cost text is appended once all fields, costs included, are read.
				skills[i].description += skills[i].describeCost();
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("skill data error!");
		}
	}

	// 加载物品数据
	public void loadItemsData() {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("item.dat"));
		try {
			// Slots bound here, item.dat follows them: kind 0 restore, 1 skill book, 2 soul, 3
			// spirit stone, 5 stat pill; useType bit 1 usable from the menu, bit 2 in battle;
			// amount is the item's value (hp amount, skill id, stat points, soul value, stone level).
			short count = stream.readShort();
			byte[] data = null;
			items = new Item[count];
			for (int i = 0; i < items.length; i++) {
				items[i] = new Item(this);
				items[i].kind = stream.readByte();
				data = new byte[stream.readShort()];
				stream.readFully(data);
				items[i].name = new String(data, "UTF-8");
				data = new byte[stream.readShort()];
				stream.readFully(data);
				items[i].description = new String(data, "UTF-8");
				items[i].useType = stream.readByte();
				items[i].iconIndex = stream.readByte();
				items[i].magicPower = stream.readByte();
				items[i].effectType = stream.readByte();
				items[i].amount = stream.readShort();
				items[i].magicSpread = stream.readShort();
				items[i].useEffect = stream.readByte();
				items[i].power = stream.readByte();
				items[i].targetKind = stream.readByte();
				items[i].price = stream.readInt();
				items[i].statKind = stream.readByte();
				// loaded is set only after every field of the entry was read, so a partly read
				// entry keeps its default.
				items[i].loaded = true;
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("item data error!");
		}
	}

	// 加载战员
	public void loadFighters() {
		// enemyData rows have 11 columns read as signed bytes; a "NULL" list leaves that enemy's
		// skill row null.
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("fighter.dat"));
		try {
			// fighter.dat rows: enemyData columns 0-2, the skill-id list (enemySkills), then
			// columns 3-10 (see Hero.init).
			short count = stream.readShort();
			byte[] data = null;
			EffectData.enemySkills = new byte[count][];
			EffectData.enemyData = new byte[count][11];
			for (int i = 0; i < count; i++) {
				EffectData.enemyData[i][0] = stream.readByte();
				EffectData.enemyData[i][1] = stream.readByte();
				EffectData.enemyData[i][2] = stream.readByte();
				data = new byte[stream.readShort()];
				stream.readFully(data);
				String skillIds = new String(data, "UTF-8");
				if (skillIds.equals("NULL") == false) {
					String[] parts = EventScript.splitTrimmed(skillIds,
							",");
					EffectData.enemySkills[i] = new byte[parts.length];
					for (int j = 0; j < parts.length; j++) {
						EffectData.enemySkills[i][j] = (byte) EventScript.parseInt(parts[j]);
					}
				} else {
					EffectData.enemySkills[i]=null;
				}
				EffectData.enemyData[i][3] = stream.readByte();
				EffectData.enemyData[i][4] = stream.readByte();
				EffectData.enemyData[i][5] = stream.readByte();
				EffectData.enemyData[i][6] = stream.readByte();
				EffectData.enemyData[i][7] = stream.readByte();
				EffectData.enemyData[i][8] = stream.readByte();
				EffectData.enemyData[i][9] = stream.readByte();
				EffectData.enemyData[i][10] = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("fighter data error!");
		}
	}

	public void loadSprites() {
		
		// For each listed sprite id, the clip, frame and action files s<id>_c, s<id>_f and s<id>_m
		// are read; a missing file leaves a null entry.
		if(EffectData.spriteIds!=null){
			 int len=EffectData.spriteIds.length;
		     EffectData.frameClips = new byte[len][][];
		     EffectData.frameLayouts= new byte[len][][];
		     EffectData.actionData= new byte[len][][][];
		     for (int i = 0; i < len; i++) {
		    	 byte id=EffectData.spriteIds[i];
		    	 EffectData.frameClips[i] = readByteGrid("/data/s" + id + "_c.bin");
		    	 EffectData.frameLayouts[i] = readRaggedBytes("/data/s" + id + "_f.bin");
		    	 EffectData.actionData[i] = readByteCube("/data/s" + id + "_m.bin");
		     }
		}else
			System.out.println("nothing sprite!!!");
		
		EffectData.spriteParts = new byte[partySize][][];
	    EffectData.spriteFrames= new byte[partySize][][];
		EffectData.frameAnchors = new byte[partySize][][];
		// The three hero sprites come from f0 to f2, with anchor tables from adjust0 to adjust2,
		// one per hero type.
		for (int i = 0; i < partySize; i++) {
			EffectData.spriteParts[i] = readByteGrid("/data/f" + i + "_c.bin");
			EffectData.spriteFrames[i] = readRaggedBytes("/data/f" + i + "_f.bin");
		}
		
		for (int i = 0; i < EffectData.frameAnchors.length; i++) {
			EffectData.frameAnchors[i] = readByteGrid("/data/adjust" + i + ".bin");
		}
		
        // Effects follow the same three-file pattern as sprites, with an e prefix.
        if(EffectData.effectIds!=null){
        	int len=EffectData.effectIds.length;
    		EffectData.effectClips = new byte[len][][];
    		EffectData.effectFrameData= new byte[len][][];
    		EffectData.effectFrames= new byte[len][][][];
    		for (int i = 0; i < len; i++) {
    	    	 byte id=EffectData.effectIds[i];
    	    	 EffectData.effectClips[i] = readByteGrid("/data/e" + id + "_c.bin");
    	    	 EffectData.effectFrameData[i] = readRaggedBytes("/data/e" + id + "_f.bin");
    	    	 EffectData.effectFrames[i] = readByteCube("/data/e" + id + "_m.bin");
    		} 
        }else
			System.out.println("nothing effect!!!");
	}

	public void loadEquips() {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("equip.dat"));
		try {
			// equip.dat: slot 0 weapon, 1 armour, 2 accessory; then six (base short, per-rank byte)
			// pairs in the order the equipment screens show them: atk, mag, def, spd, hp, mp.
			short num = stream.readShort();
			byte[] data = null;
			equips = new Equipment[num];
			for (int i = 0; i < equips.length; i++) {
				equips[i] = new Equipment(this);
				equips[i].kind = stream.readByte();
				data = new byte[stream.readShort()];
				stream.readFully(data);
				equips[i].name = new String(data, "UTF-8");
				equips[i].slot = stream.readByte();
				equips[i].atkBase = stream.readShort();
				equips[i].atkPerRank = stream.readByte();
				equips[i].magBase = stream.readShort();
				equips[i].magPerRank = stream.readByte();
				equips[i].defBase = stream.readShort();
				equips[i].defPerRank = stream.readByte();
				equips[i].spdBase = stream.readShort();
				equips[i].spdPerRank = stream.readByte();
				equips[i].hpBase = stream.readShort();
				equips[i].hpPerRank = stream.readByte();
				equips[i].mpBase = stream.readShort();
				equips[i].mpPerRank = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("equipment data error!");
		}
	}

	// 读字网格
	public short[][] readShortGrid(String path) {
		// Format: a short row count, then per row a byte length followed by that many shorts. A
		// missing file returns null; a read error returns the grid with unfilled rows left null.
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		DataInputStream stream = new DataInputStream(in);
		short[][] grid = null;
		try {
			short totalCount = stream.readShort();
			grid = new short[totalCount][];
			for (int i = 0; i < totalCount; i++) {
				byte rowLength = stream.readByte();
				grid[i] = new short[rowLength];
				for (int j = 0; j < rowLength; j++) {
					grid[i][j] = stream.readShort();
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grid;
	}

	/**
	 * Format: a byte group count, then per group a slot index below NUM_GROUPS, a row count and
	 * that many 7-byte rows. Slots not listed stay null.
	 */
	public byte[][][] readByteCube(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		DataInputStream stream = new DataInputStream(in);
		byte[][][] grids = null;
		int totalCount = 0;
		try {
			byte count = stream.readByte();
			grids = new byte[NUM_GROUPS][][];
			for (int i = 0; i < count; i++) {
				byte idx = stream.readByte();
				byte rowCount = stream.readByte();
				grids[idx] = new byte[rowCount][7];
				for (int row = 0; row < rowCount; row++) {
					for (int col = 0; col < 7; col++) {
						grids[idx][row][col] = stream.readByte();
					}
				} 
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("not find file:"+path);
			e.printStackTrace();
		}
		return grids;
	}

	/**
	 * Format: a short count followed by four bytes per row.
	 */
	public byte[][] readByteGrid(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		DataInputStream stream = new DataInputStream(in);
		byte[][] grid = null;
		int rowCount = 0;
		try {
			int totalCount = stream.readShort();
			grid = new byte[totalCount][4];
			for (int i = 0; i < totalCount; i++) {
				grid[i][0]= stream.readByte();
				grid[i][1]= stream.readByte();
				grid[i][2]= stream.readByte();	
				grid[i][3]= stream.readByte();	

			}
			stream.close();
		} catch (Exception e) {
			System.out.println("not find file:"+path);
			e.printStackTrace();
		}
		return grid;
	}

	public byte[][] readRaggedBytes(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		DataInputStream stream = new DataInputStream(in);
		byte[][] grid = null;
		try {
			// The row count is a signed byte, so files must hold at most 127 rows.
			byte totalCount = stream.readByte();
			grid= new byte[totalCount][];
			for (int i = 0; i < totalCount; i++) {
				// 每行长度为读取值的5倍
				  int rowLength = stream.readByte()*5;
				  grid[i]= new byte[rowLength];
				for (int j = 0; j < rowLength; j++) {
				       grid[i][j]= stream.readByte();
				}
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("not find file:"+path);
			e.printStackTrace();
		}
		return grid;
	}

	/**
	 * True if any hero, in the party or not, is below Hero.maxLevel.
	 */
	boolean anyHeroBelowMaxLevel() {
		for (int i = 0; i < heroes.length; i++) {
		    if(heroes[i].level<Hero.maxLevel)
		    	return true;
		}
		return false;
	}

	/**
	 * Looks only at the second byte of hero 0's first equipment slot.
	 */
	boolean firstHeroHasLevel() {
		if(heroes[0].equipSlots[0][1]>=1)
			return true;
		return false;
	}

	public static void drawPointer() {
		if (guideActive && GameCanvas.frame % 3 == 0) {
           // The marker is placed 8 pixels right of npcs[0] with depth posY + 29.
           EffectRenderer.addEffect(npcs[0].posX+8, npcs[0].posY , 34, 0,npcs[0].posY+29);
		}
	}

	/**
	 * When the guide is active, npcs[0] becomes kind 0 with image s0, action 4 and facing 0.
	 */
	public static void resetNpc0() {
		if(guideActive==false)
			return;
		   npcs[0].kind=0;
		   npcs[0].imageIndex = findEffectIndex("s0");
		   npcs[0].pendingAction=npcs[0].action= 4;
		   npcs[0].facing=0;
	}
	
	public static void setNpc0Type52() {
		   // The counterpart of resetNpc0: kind 52 with image s52, action 2, applied regardless of
		   // guideActive.
		   npcs[0].kind = 52;
		   npcs[0].imageIndex = findEffectIndex("s52");
		   npcs[0].pendingAction=npcs[0].action= 2;
		   npcs[0].facing=0;
	}

	int calcDamage(int stat, int pct, int bonus) {
		// Multiplies before dividing; stat 80, pct 150 and bonus 10 give 80 * 150 / 100 + 10 =
		// 130.
		return (stat * pct / 100 + bonus);
	}

	void checkSpecialHero() {
		// On map 5 while flagBuffer[0] is 0, hero 0 is reset to level 1 with fixed equipment
		// slots, then stats are recalculated and every hero is refilled.
		if ( mapView.mapId==5&&SceneLoader.flagBuffer[0] == 0) {
			heroes[0].level=1;
			heroes[0].equipSlots=new byte[][]{{0,0,0},{3,0,0},{6,0,0}};
			heroes[0].recalcStats();
			syncHeroStats();
		}
	}

	public int expNeeded(int level) {
		 // The base is (3(L+1) + 4(L-1)L) * 2, scaled by a percentage that grows by tier. L=2
		 // gives 34, L=3 gives 72 * 101 / 100 = 72, and L=15 gives 1776 * 125 / 100 = 2220.
		 if(level>=24)
		     return ((3*(level+1)+4*(level-1)*level)*2*(152+(level-24)*5)/100);
		 if(level>=15)
		     return ((3*(level+1)+4*(level-1)*level)*2*(125+(level-15)*3)/100);
		 if(level>=3)
			 return ((3*(level+1)+4*(level-1)*level)*2*(101+(level-3)*2)/100);
		return (3*(level+1)+4*(level-1)*level)*2;
	}
	
	 static short findHeadIndex(String name) {
		    // The position of the name in this list selects the image head<i>; unknown names
		    // return -1.
		    String[] heads={"东方羽","叶啸兰","冷月","灵儿","项义","东方羽1"};
		    for(int i=0;i<heads.length;i++){
		    	if(name.equals(heads[i]))
		    		return findEffectIndex("head"+i);
		    }	
		return -1;
	}

	/**
	 * Fixed slot count of every table built by readByteCube.
	 */
	private final short NUM_GROUPS = 15;

	/**
	 * Progress counter of runStep; it has to be back below 40 before a new load pass does any
	 * work.
	 */
	int stepIndex = 0;
	static byte flashTimer = 0;// 闪屏计时器
	static int flashColor = 0;// 闪屏参数
	public static WorldMap mapView;
	public static Equipment[] equips;// 装备们
	public static Item[] items;// items
	static Skill[] skills;// skills
	BattleScreen battleUi;// 战场
	static EffectRenderer paintor;// 特效
	/**
	 * Built by loadMapData with nine columns per monster, described there.
	 */
	short[][] monsters;// monsters
	byte bubbleIndex;// 气泡索引
	boolean bubbleActive;// 已激活气泡
	byte[][] iconFrames = { { 0, 0, 22, 33 }, { 22, 0, 22, 33 },
			{ 44, 0, 22, 33 } };// 设置图标帧
	byte animFrame;// 动画帧
	byte animLength;// 动画总帧数
	/**
	 * Twenty falling particles used by the weather scenes of buildScene.
	 */
	short[][] bubbles = new short[20][3];// [x, y, 帧]
	int viewHeight = 320;
	int viewOffset = 0;

	// 播放场景动画
	public void buildScene(int scene, int side) {
		// Each call queues the effects scheduled for the current animFrame, so this must run once
		// per frame until the animation ends. Cases 1 and 18 seed bubbles on frame 0 and move them
		// after.
		switch (scene) {
		case 1:
			animLength = 35;
			if (animFrame == 0) {
				spawnBubbles();
			} else
				moveBubbles(0);

			// Arguments are frame, x, y, effect id, direction and depth. Here depth is y + 81, so
			// effects lower on the screen draw over higher ones, and the same layout repeats six
			// frames later.
			drawIfFrame(5, 100, 152, 25, 0, 233);
			drawIfFrame(6, 80, 90, 25, 0, 171);
			drawIfFrame(6, 130, 120, 25, 0, 201);
			drawIfFrame(7, 155, 160, 25, 0, 241);
			drawIfFrame(8, 80, 135, 25, 0, 216);
			drawIfFrame(8, 115, 110, 25, 0, 191);
			drawIfFrame(9, 160, 78, 25, 0, 159);
			drawIfFrame(9, 100, 78, 25, 0, 159);
			drawIfFrame(10, 156, 128, 25, 0, 209);
			drawIfFrame(10, 100, 135, 25, 0, 216);
			drawIfFrame(11, 100, 152, 25, 0, 233);
			drawIfFrame(12, 80, 90, 25, 0, 171);
			drawIfFrame(12, 130, 120, 25, 0, 201);
			drawIfFrame(13, 155, 160, 25, 0, 241);
			drawIfFrame(14, 80, 135, 25, 0, 216);
			drawIfFrame(14, 115, 110, 25, 0, 191);
			drawIfFrame(15, 160, 78, 25, 0, 159);
			drawIfFrame(15, 100, 78, 25, 0, 159);
			drawIfFrame(16, 156, 128, 25, 0, 209);
			drawIfFrame(16, 100, 135, 25, 0, 216);
			// Three effect-9 hits land together on frame 25, at depth y + 31.
			drawIfFrame(25, 48, 210, 9, 0, 241);
			drawIfFrame(25, 55, 140, 9, 0, 171);
			drawIfFrame(25, 90, 184, 9, 0, 215);
			shakeAtFrame(8, 12);
			shakeAtFrame(27, 5);
			break;
		case 3:
			animLength = 22;
			drawMask(0, 15);
			drawIfFrame(1, 114, 125, 12, 0, 171);
			drawIfFrame(5, 114, 158, 12, 0, 185);
			drawIfFrame(7, 114, 205, 12, 0, 241);
			break;
		case 12:
			animLength = 15;
			// x is mirrored from the right edge using Hero.routePoints, and depth is the route
			// point's y + 29.
			drawIfFrame(1, mapView.screenWidth - Hero.routePoints[0][0], Hero.routePoints[0][1], 5, 1, Hero.routePoints[0][1] + 29);
			drawIfFrame(3, mapView.screenWidth - Hero.routePoints[1][0], Hero.routePoints[1][1], 5, 1, Hero.routePoints[1][1] + 29);
			drawIfFrame(4, mapView.screenWidth - Hero.routePoints[2][0], Hero.routePoints[2][1], 5, 1, Hero.routePoints[2][1] + 29);
			drawIfFrame(5, mapView.screenWidth - Hero.routePoints[3][0], Hero.routePoints[3][1], 5, 1, Hero.routePoints[3][1] + 29);
			drawIfFrame(5, mapView.screenWidth - Hero.routePoints[4][0], Hero.routePoints[4][1], 5, 1, Hero.routePoints[4][1] + 29);
			drawIfFrame(5, mapView.screenWidth - Hero.routePoints[5][0], Hero.routePoints[5][1], 5, 1, Hero.routePoints[5][1] + 29);
			drawIfFrame(6, mapView.screenWidth - Hero.routePoints[6][0], Hero.routePoints[6][1], 5, 1, Hero.routePoints[6][1] + 29);
			drawIfFrame(7, mapView.screenWidth - Hero.routePoints[7][0], Hero.routePoints[7][1], 5, 1, Hero.routePoints[7][1] + 29);
			drawIfFrame(8, mapView.screenWidth - Hero.routePoints[8][0], Hero.routePoints[8][1], 5, 1, Hero.routePoints[8][1] + 29);
			drawIfFrame(9, mapView.screenWidth - Hero.routePoints[9][0], Hero.routePoints[9][1], 5, 1, Hero.routePoints[9][1] + 29);
			drawIfFrame(10, mapView.screenWidth - Hero.routePoints[10][0], Hero.routePoints[10][1], 5, 1, Hero.routePoints[10][1] + 29);
			break;
		case 18: {
			animLength = 40;
			if (animFrame == 0)
				spawnBubbles();
			else
				moveBubbles(1);
			drawMask(0, 15);
			// From frame 3 on, two glyphs are drawn centred on a 240 by 320 view, at 25 pixels
			// above and 35 below the middle.
			if (animFrame > 2) {
				Painter.paintGlyph(
						78,
						240 / 2 - 20,
						320 / 2 - 25, 36,(byte) 0,233);
				Painter.paintGlyph(
						79,
						240 / 2 - 20,
						320 / 2 + 35, 36,(byte) 0,233);
			}
			// The same layout as case 1 expressed around cut = 100, five frames later, with the
			// rocks and shakes also shifted by five frames.
			int cut = 100;
			drawIfFrame(10, cut, 152, 25, 0, 233);
			drawIfFrame(11, cut - 20, 90, 25, 0, 171);
			drawIfFrame(11, cut + 30, 120, 25, 0, 201);
			drawIfFrame(12, cut + 55, 160, 25, 0, 241);
			drawIfFrame(13, cut - 20, 135, 25, 0, 216);
			drawIfFrame(13, cut + 15, 110, 25, 0, 191);
			drawIfFrame(14, cut + 60, 78, 25, 0, 159);
			drawIfFrame(14, cut, 78, 25, 0, 159);
			drawIfFrame(15, cut + 56, 128, 25, 0, 209);
			drawIfFrame(15, cut, 135, 25, 0, 216);
			drawIfFrame(16, cut, 152, 25, 0, 233);
			drawIfFrame(17, cut - 20, 90, 25, 0, 171);
			drawIfFrame(17, cut + 30, 120, 25, 0, 201);
			drawIfFrame(18, cut + 55, 160, 25, 0, 241);
			drawIfFrame(19, cut - 20, 135, 25, 0, 216);
			drawIfFrame(19, cut + 15, 110, 25, 0, 191);
			drawIfFrame(20, cut + 60, 78, 25, 0, 159);
			drawIfFrame(20, cut, 78, 25, 0, 159);
			drawIfFrame(21, cut + 56, 128, 25, 0, 209);
			drawIfFrame(21, cut, 135, 25, 0, 216);
			drawIfFrame(30, cut - 52, 210, 9, 0, 241);
			drawIfFrame(30, cut + -45, 140, 9, 0, 171);
			drawIfFrame(30, cut - 10, 184, 9, 0, 215);
			shakeAtFrame(13, 12);
			shakeAtFrame(32, 5);
		}
			break;
		case 20:
			animLength = 20;
			drawMask(0, 15);
			// Each effect-22 hit at frame n is followed two frames later by an effect-20 pair in
			// both directions, 90 pixels lower.
			drawIfFrame(1, 210, 20, 22, 0, 141);
			drawIfFrame(3, 210, 110, 20, 0, 141);
			drawIfFrame(3, 210, 110, 20, 1, 141);
			drawIfFrame(5, 145, 50, 22, 0, 171);
			drawIfFrame(7, 145, 140, 20, 0, 171);
			drawIfFrame(7, 145, 140, 20, 1, 171);
			drawIfFrame(9, 180, 80, 22, 0, 201);
			drawIfFrame(10, 180, 170, 20, 0, 201);
			drawIfFrame(10, 180, 170, 20, 1, 201);
			drawIfFrame(11, 160, 115, 22, 0, 236);
			drawIfFrame(13, 160, 205, 20, 0, 236);
			drawIfFrame(13, 160, 205, 20, 1, 236);
			drawIfFrame(15, 215, 130, 22, 0, 251);
			drawIfFrame(17, 215, 220, 20, 0, 251);
			drawIfFrame(17, 215, 210, 20, 1, 251);
			shakeAtFrame(3, 12);
			break;
		case 21:
			animLength = 17;
			drawMask(0, 15);
			drawIfFrame(1, 175, 170, 18, 0, 201);
			drawIfFrame(3, 190, 155, 18, 0, 186);
			drawIfFrame(3, 155, 168, 18, 0, 199);
			drawIfFrame(3, 186, 186, 18, 0, 217);
			drawIfFrame(5, 185, 133, 18, 0, 164);
			drawIfFrame(5, 140, 180, 18, 0, 211);
			drawIfFrame(5, 210, 195, 18, 0, 226);
			drawIfFrame(7, 168, 120, 18, 0, 151);
			drawIfFrame(7, 150, 202, 18, 0, 233);
			drawIfFrame(7, 222, 173, 18, 0, 204);
			drawIfFrame(9, 145, 130, 18, 0, 161);
			drawIfFrame(9, 175, 207, 18, 0, 238);
			drawIfFrame(9, 210, 143, 18, 0, 174);
			break;
		case 22:
			animLength =21;
            // When side is not 0, x is mirrored around 120. For example, 110 becomes 130 and 40
            // becomes 200, since the pairs sum to 240.
            drawIfFrame(1, side == 0 ? 110 : 130, 150, 21, 0, 181);
			drawIfFrame(1, side == 0 ? 110 : 130, 200, 21, 0, 231);
            drawIfFrame(2, side == 0 ? 100 : 140, 152, 21, 0, 183);
            drawIfFrame(2, side == 0 ? 100 : 140, 197, 21, 0, 228);
            drawIfFrame(3, side == 0 ? 90 : 150, 154, 21, 0, 185);
            drawIfFrame(3, side == 0 ? 90 : 150, 194, 21, 0, 225);
            drawIfFrame(4, side == 0 ? 80 : 160, 156, 21, 0, 187);
            drawIfFrame(4, side == 0 ? 80 : 160, 191, 21, 0, 222);
            drawIfFrame(5, side == 0 ? 70 : 170, 158, 21, 0, 189);
            drawIfFrame(5, side == 0 ? 70 : 170, 188, 21, 0, 219);
            drawIfFrame(7, side == 0 ? 60 : 180, 160, 21, 0, 191);
			drawIfFrame(7, side == 0 ? 60 : 180, 185, 21, 0, 216);
			drawIfFrame(9, side == 0 ? 50 : 190, 162, 21, 0, 193);
			drawIfFrame(9, side == 0 ? 50 : 190, 182, 21, 0, 213);
			drawIfFrame(11, side == 0 ? 40 : 200, 164, 21, 0, 195);
			drawIfFrame(11, side == 0 ? 40 : 200, 179, 21, 0, 210);
			drawIfFrame(13, side == 0 ? 30 : 210, 166, 21, 0, 197);
			drawIfFrame(13, side == 0 ? 30 : 210, 176, 21, 0, 207);
			drawIfFrame(15, side == 0 ? 20 : 220, 168, 21, 0, 199);
			drawIfFrame(15, side == 0 ? 20 : 220, 173, 21, 0, 204);
			drawIfFrame(17, side == 0 ? 10 : 230, 170, 21, 0, 201);
			break;

		}
		// After animLength calls, the frame resets and the battle phase advances. drawIfFrame
		// and shakeAtFrame fire only on the exact frame number given.
		if (++animFrame >= animLength) {
			animLength = animFrame = 0;
			nextStep();
		}
	}

	/**
	 * The heroes parameter hides the static party array, so callers decide which fighters receive
	 * the effect. Positions are relative to each fighter, with depth posY + 31.
	 */
	public void drawHeroes(int ani, Hero[] heroes, int side) {
		for (int i = 0; i < heroes.length; i++) {
			switch (ani) {
			case 2:
				animLength = 10;
				drawIfFrame(1, heroes[i].posX + 130, heroes[i].posY - 20, 11,
						0, heroes[i].posY+31);
				break;
			case 4:
				animLength = 15;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 13, 0, heroes[i].posY+31);
				break;
			case 5:
				animLength = 6;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 14, 0, heroes[i].posY+31);
				break;
			case 6:
				animLength = 12;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 18, 0, heroes[i].posY+31);
				break;
			case 7:
				animLength = 15;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 19, 0, heroes[i].posY+31);
				break;
			case 8:
				animLength = 11;
				drawIfFrame(1, heroes[i].posX - 15, heroes[i].posY - 10, 21, 0,
						heroes[i].posY+31);
				drawIfFrame(4, heroes[i].posX + 5, heroes[i].posY - 5, 21, 0,
						heroes[i].posY+31);
				drawIfFrame(6, heroes[i].posX - 3, heroes[i].posY + 2, 21, 0,
						heroes[i].posY+31);
				break;
			case 9:
				animLength = 10;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY - 90, 22, 0,
						heroes[i].posY+31);
				drawIfFrame(3, heroes[i].posX, heroes[i].posY, 20, 0, heroes[i].posY+31);
				drawIfFrame(3, heroes[i].posX, heroes[i].posY, 20, 1, heroes[i].posY+31);
				shakeAtFrame(3, 5);
				break;
			case 10:
				animLength = 9;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY - 15, 31, 0, heroes[i].posY+31);
				break;
			case 11:
				animLength = 13;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 10, 1, heroes[i].posY+31);
				drawIfFrame(4, heroes[i].posX, heroes[i].posY, 10, 0, heroes[i].posY+31);
				drawIfFrame(8, heroes[i].posX, heroes[i].posY, 10, 1, heroes[i].posY+31);
				drawIfFrame(8, heroes[i].posX, heroes[i].posY, 10, 0, heroes[i].posY+31);
				break;
			case 13:
				animLength = 10;
				drawIfFrame(1, heroes[i].posX - 10, heroes[i].posY - 10, 15, 0,
						heroes[i].posY+31);
				drawIfFrame(1, heroes[i].posX - 10, heroes[i].posY - 10, 2, 1,
						heroes[i].posY+31);
				drawIfFrame(4, heroes[i].posX + 5, heroes[i].posY - 5, 15, 0,
						heroes[i].posY+31);
				drawIfFrame(4, heroes[i].posX + 5, heroes[i].posY - 5, 2, 1,
						heroes[i].posY+31);
				drawIfFrame(6, heroes[i].posX - 3, heroes[i].posY + 2, 15, 0,
						heroes[i].posY+31);
				drawIfFrame(6, heroes[i].posX - 3, heroes[i].posY + 2, 2, 1,
						heroes[i].posY+31);
				break;
			case 14:
				animLength = 8;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 9, 1, heroes[i].posY+31);
				break;
			case 15:
				animLength = 15;
				drawMask(0, 15);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 16, 1, heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX, heroes[i].posY, 16, 0, heroes[i].posY+31);
				drawIfFrame(5, heroes[i].posX, heroes[i].posY + 10, 16, 1, heroes[i].posY+31);
				drawIfFrame(6, heroes[i].posX, heroes[i].posY + 10, 16, 0, heroes[i].posY+31);
				drawIfFrame(10, 0, heroes[i].posY - 17, 3, 0, heroes[i].posY+31);
				drawIfFrame(10, 8 * 15, heroes[i].posY - 17, 3, 0, heroes[i].posY+31);
				drawIfFrame(10, heroes[i].posX, heroes[i].posY, 2, 1, heroes[i].posY+31);
				drawIfFrame(11, heroes[i].posX, heroes[i].posY, 2, 1, heroes[i].posY+31);
				drawIfFrame(12, heroes[i].posX, heroes[i].posY, 2, 1, heroes[i].posY+31);
				drawIfFrame(13, heroes[i].posX, heroes[i].posY, 2, 1, heroes[i].posY+31);
				break;
			case 16:
				animLength = 58;
				drawMask(0, 15);
				int p2 = 100;
				drawIfFrame(1, heroes[i].posX - 130, heroes[i].posY - 20, 11,
						1, heroes[i].posY+31);
				// The effect-25 layout of buildScene case 1, mirrored from the right edge with
				// direction 1, then followed by strikes on the fighters at frames 25 to 39.
				drawIfFrame(9, mapView.screenWidth - p2, 152, 25, 1, 233);
				drawIfFrame(10, mapView.screenWidth - (p2 - 20), 90, 25, 1, 171);
				drawIfFrame(10, mapView.screenWidth - (p2 + 30), 120, 25, 1, 201);
				drawIfFrame(11, mapView.screenWidth - (p2 + 55), 160, 25, 1, 241);
				drawIfFrame(12, mapView.screenWidth - (p2 - 20), 135, 25, 1, 216);
				drawIfFrame(12, mapView.screenWidth - (p2 + 15), 110, 25, 1, 191);
				drawIfFrame(13, mapView.screenWidth - (p2 + 70), 78, 25, 1, 159);
				drawIfFrame(13, mapView.screenWidth - (p2), 78, 25, 1, 159);
				drawIfFrame(14, mapView.screenWidth - (p2 + 56), 128, 25, 1, 209);
				drawIfFrame(14, mapView.screenWidth - (p2), 135, 25, 1, 216);
				drawIfFrame(15, mapView.screenWidth - (p2), 152, 25, 1, 233);
				drawIfFrame(16, mapView.screenWidth - (p2 - 20), 90, 25, 1, 171);
				drawIfFrame(16, mapView.screenWidth - (p2 + 30), 120, 25, 1, 201);
				drawIfFrame(17, mapView.screenWidth - (p2 + 55), 160, 25, 1, 241);
				drawIfFrame(17, mapView.screenWidth - (p2 - 20), 135, 25, 1, 216);
				drawIfFrame(17, mapView.screenWidth - (p2 + 15), 110, 25, 1, 191);
				drawIfFrame(18, mapView.screenWidth - (p2 + 60), 78, 25, 1, 159);
				drawIfFrame(18, mapView.screenWidth - (p2), 78, 25, 1, 159);
				drawIfFrame(19, mapView.screenWidth - (p2 + 56), 128, 25, 1, 209);
				drawIfFrame(19, mapView.screenWidth - (p2), 135, 25, 1, 216);
				shakeAtFrame(11, 12);
				drawIfFrame(25, heroes[i].posX, heroes[i].posY, 18, 0, heroes[i].posY+31);
				drawIfFrame(37, heroes[i].posX, heroes[i].posY - 90, 22, 0, heroes[i].posY+31);
				drawIfFrame(39, heroes[i].posX, heroes[i].posY, 20, 0, heroes[i].posY+31);
				drawIfFrame(39, heroes[i].posX, heroes[i].posY, 20, 1, heroes[i].posY+31);
				shakeAtFrame(39, 5);
				drawIfFrame(49, mapView.screenWidth - 15, 140, 27, 1, 441 - 270);
				drawIfFrame(49, mapView.screenWidth + 10, 170, 27, 1, 441 - 240);
				drawIfFrame(49, mapView.screenWidth - 30, 210, 27, 1, 441 - 200);
				break;
			case 17:
				animLength = 11;
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 16, 1, heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX, heroes[i].posY, 16, 0, heroes[i].posY+31);
				drawIfFrame(5, heroes[i].posX, heroes[i].posY, 21, 0, heroes[i].posY+31);
				break;
			case 19:
				animLength = 15;
				drawIfFrame(1, 120, 140, 38, 0, 170);
				drawIfFrame(3, heroes[i].posX, heroes[i].posY, 13, 0, heroes[i].posY+31);
				break;
			case 23:
				animLength = 8;
				drawMask(0, 15);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY - 10, 16, 1, heroes[i].posY+31);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY - 10, 16, 0, heroes[i].posY+31);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 16, 1, heroes[i].posY+31);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY, 16, 0, heroes[i].posY+31);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY + 10, 16, 1, heroes[i].posY+31);
				drawIfFrame(1, heroes[i].posX, heroes[i].posY + 10, 16, 0, heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX - 5, heroes[i].posY - 10, 2, 0,
						heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX + 5, heroes[i].posY - 10, 2, 1,
						heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX - 5, heroes[i].posY, 2, 0, heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX + 5, heroes[i].posY, 2, 1, heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX - 5, heroes[i].posY + 10, 2, 0,
						heroes[i].posY+31);
				drawIfFrame(2, heroes[i].posX + 5, heroes[i].posY + 10, 2, 1,
						heroes[i].posY+31);
				break;
			case 24:
				animLength = 18;
				drawIfFrame(1, heroes[i].posX + (side == 0 ? 30 : -30),
						heroes[i].posY, 40, side == 0 ? 1 : 0, heroes[i].posY+31);
				drawIfFrame(16, heroes[i].posX, heroes[i].posY, 14, 0, heroes[i].posY+31);
				break;
			}
		}

		// animLength is set inside the hero loop, so the last hero's case decides the length,
		// and animFrame advances once per call, not once per hero. With an empty array,
		// animLength keeps its previous value, which is 0 after a reset, so the phase advances
		// at once.
		if (++animFrame >= animLength) {
			animLength = animFrame = 0;
			nextStep();
		}
	}

	/**
	 * Queues the effect only on the exact frame, so a frame number skipped or beyond animLength
	 * never shows.
	 */
	void drawIfFrame(int frame, int x, int y, int id, int direction, int z) {
		if (animFrame == frame) {
			EffectRenderer.addEffect(x, y, id, direction,z);
		}
	}

	/**
	 * Sets the shake count only on that frame; updateShake then counts it down.
	 */
	void shakeAtFrame(int frame, int length) {
		if (animFrame == frame) {
			shakeFrames = (byte)length;
		}
	}

	public void spawnBubbles() {
        // Scatters the bubbles over the visible area and picks one of the three bubbleOffsets
        // shapes for each.
        for(int i=0; i<bubbles.length; i++) {
            bubbles[i][0] = (short)(mapView.cameraX +randomInt(mapView.screenWidth));
            bubbles[i][1] = (short)(mapView.cameraY +randomInt(mapView.screenHeight));
            bubbles[i][2] = (short)randomInt(2);
        }
	}
	
    public void moveBubbles(int type) {
        for(int i=0; i<bubbles.length; i++) {
        	// Type 0 drifts 6 left and 12 down per frame, any other type 15 and 30. A bubble past
        	// the left edge by 10 or below the bottom by 20 is respawned inside the view.
        	bubbles[i][0] += (type == 0)? -6 : -15;
        	bubbles[i][1] += (type == 0)? 12 : 30;
            if(bubbles[i][0] <= mapView.cameraX -10 || bubbles[i][1] >= mapView.cameraY +mapView.screenHeight +20) {
            	bubbles[i][0] = (short)(mapView.cameraX +randomInt(mapView.screenWidth));
            	bubbles[i][1] = (short)(mapView.cameraY +randomInt(mapView.screenHeight));
            	bubbles[i][2] = (short)randomInt(2);
            }
            Painter.paintIcon(260, bubbles[i][0], bubbles[i][1], bubbleOffsets[bubbles[i][2]], 36,(byte) 0,600);
        }
	}

    /**
     * Four-byte frame arguments for image 260, chosen per bubble by its third column.
     */
    byte[][] bubbleOffsets = {
    {0,0,19,19},
    {19,0,13,13},
    {19,13,5,5}
};
	
	 /**
	  * Each entry is {startX, startY, endX, endY, side, step}, added by addFlyText and consumed by
	  * drawFlyTexts.
	  */
	 public static Vector flyTexts=new Vector();
	 static byte[][] cellOffsets={
			 {-5,0,-13,-16,-31,-9,-40},// x
			 {-36,-43,-4,-8,-2,-22,-20},// y
	 };
	 
	 void addFlyText(int startX, int startY, int endX, int endY, int side) {
		    flyTexts.addElement(new int[] {startX, startY, endX, endY, side,0});
	 }

	void drawFlyTexts() {
		for (int i = 0; i < flyTexts.size(); i++) {
			int[] info = (int[]) flyTexts.elementAt(i);
			// The text moves in eight positions: three fixed steps of 4 pixels in x and 3 in y
			// away from the start, then three matching steps before the end. From x 0 to 40 it
			// passes 0, 4, 8, 12, 28, 32, 36, 40.
			int stepX = info[2] - info[0] > 0 ? 4 : -4;
			int stepY = info[3] - info[1] > 0 ? 3 : ((info[3] - info[1]) == 0 ? 0 : -3);
			int[][] steps = { 
					{ 0, stepX, stepX * 2, stepX * 3, info[2] - info[0]- stepX * 3, info[2] - info[0]- stepX * 2, info[2] - info[0]- stepX, info[2] - info[0]},
					{ 0, stepY, stepY * 2, stepY * 3, info[3] - info[1]- stepY * 3, info[3] - info[1]- stepY * 2, info[3] - info[1]- stepY, info[3] - info[1]} };
			// Side 0 is drawn 49 pixels left and unflipped, any other side 20 left and flipped.
			Painter.paintGlyph(55, info[0] + steps[0][info[5]]+(info[4] == 0? -49 : -20) , info[1] + steps[1][info[5]],36,
					(info[4] == 0 ? (byte) 0 : (byte) 1), info[1] + steps[1][info[5]]+31);
			info[5]++;
			if (info[5] >= steps[0].length) {
				// The index steps back after a removal so the entry shifted into this slot is not
				// skipped.
				flyTexts.removeElementAt(i);
				i--;
			}
		}

	}

	byte skillIcon(byte iconId) {
        // Groups icon ids 15 to 29 into seven classes 0 to 6; any other id maps to 0.
        switch(iconId) {
        	case 15: case 16: case 20:
                return 0;
			case 17:
			    return 1;
			case 18: case 21:
			    return 2;
			case 19:
			    return 3;
		 	case 22: case 23 : case 24 : case 25:
			    return 4;
			case 26:
			    return 5;
			case 27: case 28 : case 29 :
			    return 6;
            default:
                return 0;
        }
	}

	void drawBanner(int x, int y, int z) {
		// Four phases chosen by frame % 4 give both the offset and the crop, so the icon wobbles
		// as it animates.
		int phase = GameCanvas.frame % 4;
		byte[][] steps = {
            {-7, -7, -6,-8},
            {5,8,7,7},};
		 byte[][] frames = {
		 {0,2,15,13},
		 {15,0,15,17},
		 {30,2,13,14},
		 {43,1,17,15},};
		    Painter.paintIcon(43, x + steps[0][phase], y+ steps[1][phase], frames[phase], 36, (byte)0,z);
	}

	 public void drawNpcShadow(Npc npc) {
		// Only kind 0 gets this effect, which alternates every frame between two x offsets and a
		// mirrored copy using the fourth effectFrames crop.
		if (npc.kind == 0) {
            byte effectFrame = (byte)(GameCanvas.frame % 2);
            Painter.paintIcon(188 ,npc.posX + 8 + (effectFrame==0? -18:-15), npc.posY - 4,
                    effectFrames[3], 36,(effectFrame==0? (byte)0:(byte)1),npc.posY+29);
        }
	 }
	 
	 /**
	  * Rows 0 to 2 are the animation frames for drawNpcLegs, and row 3 is the single crop for
	  * drawNpcShadow.
	  */
	 byte[][] effectFrames ={
		{0,0,27,76},
		{27,0,27,75},
		{54,0,27,79},
		{81,0,34,53},};
	 
	 public  void drawNpcLegs(Npc npc) {
         // Kinds 0 and 19 get a pair of copies, the right one mirrored, placed 27 pixels apart,
         // the width of each crop.
         if (npc.kind == 0 || npc.kind == 19) {
            byte effectFrame = (byte)(GameCanvas.frame % 3);
            // 左侧
            Painter.paintIcon(188,
                npc.posX + 8-27,npc.posY - 4,
                effectFrames[effectFrame], 36,(byte)0,npc.posY+29);
            // 右侧（水平翻转）
            Painter.paintIcon(188,
                npc.posX + 8,npc.posY - 4,
                effectFrames[effectFrame], 36,(byte)1,npc.posY+29);
        }
	 }

    /**
     * One shared table, so only the most recent spawnRain target has drops.
     */
    short[][] rainDrops;
    public void spawnRain(Npc npc) {
        rainDrops = new short[25][4]; // [x, y, graphic ID, falling speed]
        for(int i=0; i<rainDrops.length; i++) {
        	// Drops start within 80 pixels left or right of the NPC and between 100 above and 20
        	// below it, with speeds 2 to 6.
        	rainDrops[i][0] = (short) randomRange(npc.posX - 80,
                    npc.posX + 80);
        	rainDrops[i][1] = (short) randomRange(npc.posY - 100,
                    npc.posY + 20);
        	rainDrops[i][2] = (short) randomInt(3);
        	rainDrops[i][3] = (short) randomRange(2, 6);
        }
    }
    
    byte[][] rainFrames ={
    	 {0,0,5,7},
    	 {0,16,7,11},
    	 {7,18,5,9},
    	 {0,8,5,7}
    };
    
    /**
     * spawnRain must have run first. Each drop's y decreases by its speed; at 100 above the NPC it
     * respawns with a speed of 4 to 6 and a new crop from the four rainFrames.
     */
    public  void updateRain(Npc npc) {
        if (npc.kind == 2) {
            for(int i=0; i<rainDrops.length; i++) {
            	rainDrops[i][1] -= rainDrops[i][3];
                if(rainDrops[i][1] <= npc.posY - 100) {
                	rainDrops[i][0] = (short) randomRange(npc.posX - 80,
                            npc.posX + 80);
                	rainDrops[i][1] = (short) randomRange(npc.posY - 100,
                            npc.posY + 20);
                	rainDrops[i][2] = (short) randomInt(3);
                	rainDrops[i][3] = (short) randomRange(4, 6);
                }
                Painter.paintIcon(6,rainDrops[i][0], rainDrops[i][1],
                        rainFrames[rainDrops[i][2]], 36,(byte)0,npc.posY+31);
            }
        }
    }
    
    
    public static final int PARTICLE_COUNT = 10;
	 public static short[][] snowPos;
	 public static byte[] snowSpeed;
	 byte[][] snowFrames ={
			 {0,2,1,1},
			 {1,1,2,2},
			 {3,0,3,3},
	 };

	    /**
	     * Ten flakes start at x 90 to 280 and 50 to 199 pixels below the camera top, with speeds 1
	     * to 3.
	     */
	    public void initSnow() {
	        snowPos = new short[PARTICLE_COUNT][2];
	        snowSpeed = new byte[PARTICLE_COUNT];
	        for(int i=0; i<PARTICLE_COUNT; i++) {
	            snowPos[i][0] = (short)randomRange(90, 280);
	            snowPos[i][1] = (short)(randomInt(9999) % 150 +mapView.cameraY+50);
	            snowSpeed[i] = (byte)(randomInt(9999) % 3 + 1);
	        }
	    }
	    public static int frameCounter=0;
	    public void updateSnow() {
	        for(int j=0; j<PARTICLE_COUNT; j++) {
	            // Both coordinates decrease by the same speed, so flakes move diagonally up and
	            // left. Once x plus speed drops below 20, the flake restarts at the fixed point
	            // (116, 140), not relative to the camera.
	            snowPos[j][0]-=snowSpeed[j] ;// X
	            snowPos[j][1]-=snowSpeed[j]; // Y
	            if(snowPos[j][0]+snowSpeed[j] < 20) {
	                snowPos[j][0]= 116;
	                snowPos[j][1]= 100+40;
	                snowSpeed[j]=(byte)(randomInt(9999) % 3 + 1);
	            }
	        }
	    }
	    public void drawSnowFlakes() {
	        for(int j=0; j<PARTICLE_COUNT; j++) {
	        	// The crop is picked at random on each draw, so every flake changes size from
	        	// frame to frame.
	        	Painter.paintIcon(88,
	                    snowPos[j][0] ,snowPos[j][1] , snowFrames[randomInt(2)], 36,(byte)0,4800);
	        }
	    }
	
	    static void clearNpcFlags() {
	    	for(int i=0;i<npcs.length;i++)
	    	{
	    		npcs[i].stopped=false;
	    	}
	    }
	    
	    static short calcPower(int base, int num, int inc) {
		     // (base + num * 5 * inc) * (30 + 5 * inc) / 100; base 100, num 2 and inc 3 give 130 *
		     // 45 / 100 = 58.
		     return (short) ((base+num*5*inc)*(30+5*inc)/100);
		}
	    
	    static byte getStarValue(int equip, int slot) {
	    	  // Id 0 or an item without effectType gives 0; otherwise the item's amount is
	    	  // returned only when effectType equals slot.
	    	  if(equip==0)
	    		  return 0;
	    	    byte effectType = items[equip].effectType;
	    	    if (effectType == 0) {
	    	        return 0;
	    	    }
	    	    if (slot == effectType) {
	    	        return (byte)items[equip].amount;
	    	    }
	    	    return 0;
	}
	    static boolean hasStarKind(int equip, int slot) {
	    	// Follows the same tests as getStarValue but reports only whether the effect type
	    	// matches the slot.
	    	if(equip==0)
	    		return false;
	    	 byte effectType = items[equip].effectType;
	    	    if (effectType==0) {
	    	        return false;
	    	    }
	    	    if (slot == effectType) {
	    	        return true;
	    	    }
	    	    return false;
	}
	    
	    public static String describeEquipEffect(int id) {
	    	 // Id 0 has its own text. Types 7, 8, 9 and 10 use fixed text, the others show the
	    	 // item's amount, and an unlisted type yields an empty string.
	    	 if(id==0)
	    		  return "无附魂";
	    	   byte effType = items[id].effectType;
	    	    if (effType == 0) {
	    	        return "";
	    	    }
	    	    short val = items[id].amount;
	    	    switch(effType) {
	    	        case 1:
	    	            return "武术伤害+" + val + "%";
	    	        case 3:
	    	            return "仙术伤害+" + val + "%";
	    	        case 5:
	    	            return "攻击优先+" + val + "%";
	    	        case 6:
	    	            return "爆击+" + val + "%";
	    	        case 11:
	    	            return "反击率+" + val + "%";
	    	        case 7:
	    	            return "怒气积攒+50%";
	    	        case 8:
	    	            return "30%几率连击";
	    	        case 2:
	    	            return "吸收" + val + "%武术伤害";
	    	        case 4:
	    	            return "吸收" + val + "%仙术伤害";
	    	        case 12:
	    	            return "普通攻击吸取" + val + "%精";
	    	        case 9:
	    	            return "免疫一切不良状态";
	    	        case 10:
	    	            return "战斗逃跑成功率100%";
	    	        case 14:
	    	            return "怒气上限增加" + val + "点";
	    	    }
	    	    return "";
	    }
	    byte pickNewSkill(Hero hero) {
	        switch(hero.type) {
	        case 0:
	            // Tiers are checked in ascending level order, and the first skill id of the first
	            // unmet tier is returned. A tier counts as learned if the hero has any one of its
	            // ids. The result is -1 when nothing applies.
	            if(hero.level>=2 && !hasSkill(hero,4) && !hasSkill(hero,5) && !hasSkill(hero,6) && !hasSkill(hero,7) && !hasSkill(hero,8)) return 4;
	            if(hero.level>=7 && !hasSkill(hero,9) && !hasSkill(hero,10) && !hasSkill(hero,11)) return 9;
	            if(hero.level>=16 && !hasSkill(hero,12) && !hasSkill(hero,13) && !hasSkill(hero,14)) return 12;
	            if(hero.level>=28 && !hasSkill(hero,15) && !hasSkill(hero,16) && !hasSkill(hero,17)) return 15;
	            if(hero.level>=30 && !hasSkill(hero,18) && !hasSkill(hero,19) && !hasSkill(hero,20)) return 18;
	            break;
	        // A type 1 hero at level 16 who knows 27 but none of 29 to 31 gets 29; types 1 and 2
	        // have no tier below levels 8 and 16.
	        case 1:
	            if(hero.level>=8 && !hasSkill(hero,26) && !hasSkill(hero,27) && !hasSkill(hero,28)) return 26;
	            if(hero.level>=16 && !hasSkill(hero,29) && !hasSkill(hero,30) && !hasSkill(hero,31)) return 29;
	            if(hero.level>=28 && !hasSkill(hero,32) && !hasSkill(hero,33) && !hasSkill(hero,34)) return 32;
	            if(hero.level>=30 && !hasSkill(hero,35) && !hasSkill(hero,36) && !hasSkill(hero,37)) return 35;
	            break;
	        case 2:
	            if(hero.level>=16 && !hasSkill(hero,46) && !hasSkill(hero,47) && !hasSkill(hero,48)) return 46;
	            if(hero.level>=28 && !hasSkill(hero,49) && !hasSkill(hero,50) && !hasSkill(hero,51)) return 49;
	            if(hero.level>=30 && !hasSkill(hero,52) && !hasSkill(hero,53) && !hasSkill(hero,54)) return 52;
	            break;
	        default:
	            break;
	        }
	        return -1;
	    }
	    public void setLeaderByMode(int mode) {
	        // Every party member is tested and each match overwrites partyLeader, so the last
	        // match wins. With no match, or a mode other than 0 to 2, the leader is unchanged.
	        for (int i = 0; i < partyIndices.length; i++) {
	            switch (mode) {
	                case 0: 
	                    if (isReady(heroes[partyIndices[i]])) {
	                    	partyLeader = (byte) i;
	                    }
	                    break;
	                case 1: 
	                	if (canLearn(heroes[partyIndices[i]])) {
	                    	partyLeader = (byte) i;
	                    }
	                    break;
	                case 2: 
	                	 if (canUseSkill(heroes[partyIndices[i]])) {
	                         partyLeader = (byte) i;
	        	         }
	                    break;
	            }
	        }
		}

		public  boolean checkPowerLimit() {
	        // When saveBuffer[1] is 1 (level cap bought), the check is skipped entirely.
	        if(GameCanvas.saveBuffer[1]==1) return false;
	        // Per hero, the total is expNeeded for every level below level - 1, plus getLevelCost
	        // for every rank below each equipment slot's second byte, plus current exp and 40000.
	        // True as soon as any hero reaches 240000.
	        for(int c=0;c<heroes.length;c++) {
	            int total=0;
	            for(int i=0;i<heroes[c].level-1;i++)
	                total += expNeeded(i);
	            for(int k=0;k<heroes[c].equipSlots.length;k++)
	                for(int i=0;i<heroes[c].equipSlots[k][1];i++)
	                    total+=engine.getLevelCost(i);
	            if(total+heroes[c].exp+40000>=240000)
	       return true;}
	        return false;
	}

	
}
