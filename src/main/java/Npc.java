/**
 * NPC对象
 */
public class Npc {

	/**
	 * The names match FACING_UP to FACING_LEFT in order, so "left" gives 3. Any other text is parsed
	 * as a number.
	 */
	public static int parseDirection(String dirName) {
		// Matching is case-sensitive, so "Left" is not one of the names and goes to parseInt.
		for (int i = 0; i < DIR_NAMES.length; i++) if (dirName.equals(DIR_NAMES[i])) return i;
		return EventScript.parseInt(dirName);
	}
	GameWorld world;
	int frequency;
	int stepTimer;
	int speed;
	int baseSpeed;
	int stepDistance;
	int moveDirection;
	int nextDirection;
	public static final byte FLAG_0 = 0;
	public static final byte FLAG_1 = 0;
	int posX;
	int posY;
	int startFacing;
	int facing;
	int accumX;
	int accumY;
	int renderLayer;
	short cellWidth = 16;
	short cellHeight = 16;
	int dirX = 0;
	int dirY = 0;
	byte action;
	byte pendingAction;
	byte spriteFrame;
	int animIndex;
	/**
	 * One row of six values per attrib entry: column 0 sprite type, 1 x, 2 y after the height
	 * shift, 4 the height offset, 5 facing.
	 */
	int[][] attributes;
	int[] offsetsX;
	int[] offsetsY;
	boolean isMotion = false;
	/**
	 * -1 means no saved slot; otherwise this is the row of SceneLoader.slotTable whose stored
	 * position overrides the default one in reset.
	 */
	int scriptVar = -1;
	byte animCount;
	short imageIndex;
	boolean passable;
	int index;
	String name;
	int kind;
	int defaultPos;
	boolean stopped;
	boolean visible = true;
	byte offsetX;
	byte offsetY;
	/**
	 * Frames left on the current animation frame; applyAction reloads it from data column 2 once
	 * it reaches 0.
	 */
	byte turnsLeft = 0;
	byte flipped;
	/**
	 * Negative so they never clash with action ids 0 and up, which updateMotion's default branch
	 * uses directly as indexes into EffectData.actionData.
	 */
	public static final byte ACTION_IDLE = -1;
	public static final byte ACTION_WALK = -2;
	public static final byte ANIM_0 = 0;
	public static final byte ANIM_1 = 1;
	public static final byte ANIM_2 = 2;
	public static final byte ANIM_3 = 3;
	public static final byte ANIM_4 = 4;
	public static final byte ANIM_5 = 5;
	public static final byte ANIM_6 = 6;
	public static final byte ANIM_7 = 7;
	public static final byte ANIM_8 = 8;
	public static final byte ANIM_9 = 9;
	public static final byte ANIM_10 = 10;
	public static final byte ANIM_11 = 11;
	public static final byte ANIM_12 = 12;
	public static final byte ANIM_13 = 13;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	/**
	 * Clockwise order, so (d + 2) % 4 is the opposite direction, as startWait uses.
	 */
	public static final byte FACING_UP = 0;
	public static final byte FACING_RIGHT = 1;
	public static final byte FACING_DOWN = 2;
	public static final byte FACING_LEFT = 3;
	public static final String[] DIR_NAMES = {"up", "right", "down", "left"};
	int effectType = -1;
	int effectFrame;
	/**
	 * Each rect is {x, y, width, height} in image 0: the widths 13, 17, 16 chain the x values 0,
	 * 13, 30, 46, and each later table repeats the four frames 16 px lower.
	 */
	byte[][] effectRects0 = {
		{0, 0, 13, 16},
		{13, 0, 17, 16},
		{30, 0, 16, 16},
		{46, 0, 15, 16},};
	byte[][] effectRects1 = {
		{0, 16, 13, 16},
		{13, 16, 17, 16},
		{30, 16, 16, 16},
		{46, 16, 15, 16},};
	byte[][] effectRects2 = {
		{0, 32, 13, 16},
		{13, 32, 17, 16},
		{30, 32, 16, 16},
		{46, 32, 15, 16},};
	byte[][] effectRects3 = {
		{0, 48, 13, 16},
		{13, 48, 17, 16},
		{30, 48, 16, 16},
		{46, 48, 15, 16},};
	byte[][] effectRects4 = {
		{0, 64, 13, 16},
		{13, 64, 17, 16},
		{30, 64, 16, 16},
		{46, 64, 15, 16},};
	byte[][] effectRects5 = {
		{0, 80, 13, 16},
		{13, 80, 17, 16},
		{30, 80, 16, 16},
		{46, 80, 15, 16},};
	/**
	 * Maps effectFrame 0 to 7 onto rects 0 to 3, each shown for two frames, so an effect lasts
	 * eight draws.
	 */
	byte[] frameMap = {0, 0, 1, 1, 2, 2, 3, 3};
	static final int FRAME_STEP = 1;
	boolean hasTarget;
	int targetY;
	int targetX;
	int tileX;
	int tileY;
	boolean atTile;
	/**
	 * Index 0 gives the smallest step: with a 16 px tile, index 0 moves 1 px per step and index 4
	 * a whole tile.
	 */
	static byte[] SPEED_TABLE = {16, 8, 4, 2, 1};
	static byte[] FREQUENCY_TABLE = {5, 4, 3, 2, 1};
	byte idleTimer;
	byte idleWait = 3;
	/**
	 * Set by pressInput and cleared by onKey and by idle frames; when set, a walking NPC with no
	 * target and no return in progress stops at its next tile.
	 */
	boolean inputQueued;
	int waitFrames;
	boolean returning;
	boolean callbackPending;
	boolean moved;
	EventScript callbackScript;
	String callbackLabel;

	public Npc(GameWorld world, int index) {
		this.index = (byte) index;
		this.world = world;
	}

	/**
	 * Each line is a key and a value separated by spaces, and unknown keys are ignored. defaultPos
	 * must be read before attrib, which uses attributes[defaultPos] for the start position.
	 */
	public void parseLine(String line) {
		String[] tokens = EventScript.splitTrimmed(line, " ");
		if (tokens[0].equals("name")) {
			name = tokens[1];
		} else if (tokens[0].equals("isMotion")) {
			isMotion = tokens[1].equals("true");
		} else if (tokens[0].equals("scriptVar")) {
			scriptVar = tokens[1].equals("null") ? -1 : EventScript.parseInt(EventScript.splitArrayRef(tokens[1])[1]);
		} else if (tokens[0].equals("attrib")) {
			String[] list = EventScript.split(tokens[1], "^");
			int len = list.length;
			attributes = new int[len][6];
			// Entries are split on ^ and each needs six comma-separated numbers; with y 100 and a
			// height offset of 24, the stored y is 100 - 24 + 16 = 92.
			for (int i = 0; i < len; i++) {
				String[] values = EventScript.split(list[i], ",");
				attributes[i][0] = EventScript.parseInt(values[0]);
				attributes[i][1] = EventScript.parseInt(values[1]);
				attributes[i][2] = EventScript.parseInt(values[2]);
				attributes[i][3] = EventScript.parseInt(values[3]);
				attributes[i][4] = EventScript.parseInt(values[4]);
				attributes[i][5] = EventScript.parseInt(values[5]);
				// shift y by the sprite's height offset so it sits on the 16px cell
				attributes[i][2] = attributes[i][2] - attributes[i][4] + 16;
			}
			// kind is the position of the sprite type in EffectData.spriteIds, not the type
			// itself; when the type is absent the method returns before setting position or
			// facing.
			byte spriteType = (byte) attributes[defaultPos][0];
			kind = GameWorld.indexOfByte(spriteType, EffectData.spriteIds);
			if (kind == -1) {
				System.out.println(new StringBuffer().append("not find the Sprtie`s type!!   :: ").append(spriteType).toString());
				return;
			}
			imageIndex = GameWorld.findEffectIndex(new StringBuffer().append("s").append(spriteType).toString());
			if (imageIndex == -1) {
				System.out.println("not find the Sprite`s imageIndex!!");
			}
			posX = attributes[defaultPos][1];
			posY = attributes[defaultPos][2];
			facing = attributes[defaultPos][5];
			startFacing = attributes[defaultPos][5];
		} else if (tokens[0].equals("defaultPos")) {
			defaultPos = EventScript.parseInt(tokens[1]);
		} else if (tokens[0].equals("visible")) {
			visible = EventScript.evalCondition(tokens[1]);
		} else if (tokens[0].equals("isPass")) {
			passable = EventScript.evalCondition(tokens[1]);
		} else if (tokens[0].equals("speed")) {
			baseSpeed = speed = SPEED_TABLE[EventScript.parseInt(tokens[1])];
		} else if (tokens[0].equals("frequency")) {
			frequency = FREQUENCY_TABLE[EventScript.parseInt(tokens[1])];
		}
	}

	/**
	 * Returns the NPC to idle with fresh animation counters. A slotTable row with x and y both 0
	 * counts as empty, so the parsed default position is kept.
	 */
	public void reset() {
		action = ACTION_IDLE;
		pendingAction = action;
		animIndex = 0;
		animCount = 4;
		stopped = false;
		turnsLeft = 0;
		stepTimer = 0;
		if (scriptVar != -1 && (SceneLoader.slotTable[scriptVar][0] != 0 || SceneLoader.slotTable[scriptVar][1] != 0)) {
			posX = SceneLoader.slotTable[scriptVar][0];
			posY = SceneLoader.slotTable[scriptVar][1];
			facing = (byte) SceneLoader.slotTable[scriptVar][2];
			startFacing = facing;
		}
		nextDirection = startFacing;
		moveDirection = startFacing;
		syncTile();
		if (kind == 50 && passable) {
			setPendingAction(7);
		}
	}

	public void startEffect(int type) {
		effectType = type;
		effectFrame = 0;
	}

	/**
	 * Draws and advances one effect frame per call; after frame 7 it clears the effect and runs
	 * the script callback.
	 */
	public void tickEffect(int x, int y, int depth) {
		if (effectType == -1) {
			return;
		}
		drawEffect();
		effectFrame++;
		if (effectFrame > 7) {
			effectFrame = 0;
			effectType = -1;
			runCallback();
		}
	}

	public void drawEffect() {
		// Types map to rect tables out of order: 0 to row 0, 2 to 1, 5 to 2, 3 to 3, 6 to 4, 4 to
		// 5. Any other type draws nothing, though tickEffect still advances the frame.
		if (effectType == 0) {
			Painter.drawClip(0, posX, posY - 40, effectRects0[frameMap[effectFrame]], 36, (byte) 0, posY + 30);
		} else if (effectType == 2) {
			Painter.drawClip(0, posX, posY - 40, effectRects1[frameMap[effectFrame]], 36, (byte) 0, posY + 30);
		} else if (effectType == 3) {
			Painter.drawClip(0, posX, posY - 40, effectRects3[frameMap[effectFrame]], 36, (byte) 0, posY + 30);
		} else if (effectType == 4) {
			Painter.drawClip(0, posX, posY - 40, effectRects5[frameMap[effectFrame]], 36, (byte) 0, posY + 30);
		} else if (effectType == 5) {
			Painter.drawClip(0, posX, posY - 40, effectRects2[frameMap[effectFrame]], 36, (byte) 0, posY + 30);
		} else if (effectType == 6) {
			Painter.drawClip(0, posX, posY - 40, effectRects4[frameMap[effectFrame]], 36, (byte) 0, posY + 30);
		}
	}

	/**
	 * tileY is kept one less than posY; the at-tile tests in updateMotion and updateTarget, and
	 * getFrontY, add the 1 back.
	 */
	public void syncTile() {
		tileX = posX;
		tileY = posY - 1;
	}

	/**
	 * Reads one column of the current frame: 0 sprite frame, 1 flip, 2 frame length, 3 and 4 x
	 * offset plain and mirrored, 5 y offset. An action with no data falls back to action 0, and a
	 * kind with no data gives 0.
	 */
	private byte lookupData(byte actionId, byte column) {
		if (EffectData.actionData[kind] == null) {
			return 0;
		}
		if (EffectData.actionData[kind][actionId] == null) {
			return EffectData.actionData[kind][ANIM_0][0][column];
		} else {
			return EffectData.actionData[kind][actionId][animIndex][column];
		}
	}

	private void applyAction(byte actionId, boolean mirrored) {
		spriteFrame = lookupData(actionId, ANIM_0);
		flipped = (byte) (mirrored ? lookupData(actionId, ANIM_1) ^ 1 : lookupData(actionId, ANIM_1));
		offsetX = (byte) (lookupData(actionId, mirrored ? ANIM_4 : ANIM_3) * -1);
		offsetY = (byte) (lookupData(actionId, ANIM_5) * -1);
		if (turnsLeft <= 0) {
			turnsLeft = lookupData(actionId, ANIM_2);
		}
	}

	/**
	 * Counters reset only when the action changes, so queuing the current action again keeps its
	 * animation running.
	 */
	public void commitAction() {
		if (action != pendingAction) {
			action = pendingAction;
			turnsLeft = 0;
			animIndex = 0;
		}
	}

	/**
	 * Runs one frame. Queued action, direction and speed take effect only while the NPC stands
	 * exactly on its tile, so turns happen between tiles. The action's branch then animates, moves
	 * a walker, and tickIdle may queue the next wander step.
	 */
	public void updateMotion() {
		if (stopped) {
			return;
		}
		renderLayer = 0;
		accumX = 0;
		accumY = 0;
		atTile = posX == tileX && posY == tileY + 1;
		if (atTile) {
			if (action == ACTION_WALK && inputQueued && !hasTarget && !returning) {
				setPendingAction(ACTION_IDLE);
				inputQueued = false;
				animIndex = 0;
			}
			commitAction();
			startFacing = facing;
			moveDirection = nextDirection;
			speed = baseSpeed;
		}
		// With tileWidth 16 and speed 4 the step is 4 px, so four moving ticks cross a tile.
		stepDistance = WorldMap.tileWidth / speed;
		switch (action) {
			case ACTION_IDLE:
				// Idle uses animations 0 down, 1 up and 2 sideways, and walking uses 3, 4 and 5
				// the same way; facing right mirrors the sideways one.
				switch (moveDirection) {
					case FACING_UP:
						applyAction(ANIM_1, false);
						break;
					case FACING_RIGHT:
						applyAction(ANIM_2, true);
						break;
					case FACING_DOWN:
						applyAction(ANIM_0, false);
						break;
					case FACING_LEFT:
						applyAction(ANIM_2, false);
						break;
				}
				inputQueued = false;
				turnsLeft--;
				if (turnsLeft <= 0) {
					animIndex++;
				}
				int animCnt = (EffectData.actionData[kind] == null ? 0 : EffectData.actionData[kind][ANIM_0].length);
				if (animIndex == animCnt) {
					animIndex = 0;
					turnsLeft = 0;
				}
				break;
			case ACTION_WALK:
				switch (moveDirection) {
					case FACING_UP:
						applyAction(ANIM_4, false);
						break;
					case FACING_RIGHT:
						applyAction(ANIM_5, true);
						break;
					case FACING_DOWN:
						applyAction(ANIM_3, false);
						break;
					case FACING_LEFT:
						applyAction(ANIM_5, false);
						break;
				}
				// Direction comes from startFacing, the facing fixed at the last tile, so a turn
				// queued mid-step cannot bend the path.
				dirX = startFacing == FACING_RIGHT ? 1 : startFacing == FACING_LEFT ? -1 : 0;
				dirY = startFacing == FACING_DOWN ? 1 : startFacing == FACING_UP ? -1 : 0;
				if (atTile) {
					// The next tile is claimed before any pixel moves: with a 16 px tile, from
					// tileX 32 tryMove(16, 0) sets tileX 48, and atTile stays false until posX
					// reaches 48.
					tryMove(dirX * WorldMap.tileWidth, dirY * WorldMap.tileWidth);
					if (waitFrames > 0) {
						waitFrames--;
					}
				}
				// Pixels move only on the tick where stepTimer is 0; with frequency 3 that is
				// every third frame.
				if (moved && stepTimer == 0) {
					posX += dirX * stepDistance;
					posY += dirY * stepDistance;
				}
				stepTimer++;
				if (stepTimer >= frequency) {
					stepTimer = 0;
					turnsLeft--;
					if (turnsLeft <= 0) {
						animIndex += FRAME_STEP;
					}
					// Walking wraps at animCount, which reset sets to 4, not at the data's frame
					// count.
					if (animIndex == animCount) {
						animIndex = 0;
						turnsLeft = 0;
					}
				}
				break;
			default:
				applyAction(action, false);
				animIndex++;
				int frameCount = (EffectData.actionData[kind] == null ? 0 : (EffectData.actionData[kind][action] == null ? EffectData.actionData[kind][0].length : EffectData.actionData[kind][action].length));
				if (animIndex >= frameCount) {
					switch (action) {
						// Action 10 stays on its last frame; other actions loop.
						case ANIM_10:
							animIndex = frameCount - 1;
							break;
						default:
							animIndex = 0;
							break;
					}
					// A callback queued by setCallbackAction fires once, at the end of the first
					// full cycle.
					if (callbackPending) {
						runCallback();
						callbackPending = false;
					}
				}
		}
		accumX += posX;
		accumY += posY;
		tickIdle();
	}

	/**
	 * Checks only walkability and NPCs, unlike tryMove, which also rejects objects and puzzle
	 * pieces and lets kind 51 through.
	 */
	public boolean canMoveTo(int deltaX, int deltaY) {
		return GameWorld.mapView.isWalkable(tileX + deltaX, tileY + deltaY) && world.findNpcAt(tileX + deltaX, tileY + deltaY) == -1;
	}

	/**
	 * Steers one axis at a time, x first: from (32, 48) to (64, 16) it walks right until x is 64,
	 * then up. A return ends only once waitFrames is 0 and the NPC is on its tile.
	 */
	public void updateTarget() {
		if (returning) {
			if (waitFrames == 0) {
				if (posX == tileX && posY == tileY + 1) {
					setPendingAction(ACTION_IDLE);
					returning = false;
					facing = moveDirection;
					runCallback();
				}
			}
		} else if (hasTarget) {
			if (posX < targetX) {
				setDirection(FACING_RIGHT);
			} else if (posX > targetX) {
				setDirection(FACING_LEFT);
			} else if (posY < targetY) {
				setDirection(FACING_DOWN);
			} else if (posY > targetY) {
				setDirection(FACING_UP);
			} else {
				setPendingAction(ACTION_IDLE);
				hasTarget = false;
				runCallback();
			}
		}
		updateMotion();
	}

	boolean hasShadow() {
		if (kind == 2 && action == 8) {
			return false;
		}
		switch (kind) {
			case 8:
			case 13:
			case 20:
			case 21:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 57:
			case 58:
			case 60:
			case 61:
			case 64:
			case 65:
			case 66:
			case 67:
				return false;
		}
		return true;
	}

	/**
	 * Nothing is drawn, and no effect advances, while hidden or without an image. Kinds with no
	 * clip data draw the whole image, and the rest draw a clip or a layout frame chosen by
	 * spriteFrame. The last argument is the depth, posY + 30 for most, while kinds 40 and 66 use
	 * 31 and kind 51 uses 5000.
	 */
	public void draw() {
		if (!visible) {
			return;
		} else if (imageIndex == -1) {
			return;
		} else {
			boolean mirror = flipped != 0;
			if (hasShadow()) {
				world.drawShadow(posX + 8, posY - 4, 16, 8, 0, posY + 30);
			}
			if (EffectData.frameClips[kind] == null) {
				if (kind == 40) {
					Painter.drawImage(imageIndex, posX + (16 - Painter.getImage(imageIndex).getWidth()) / 2, posY, 36, (byte) 0, 31);
				} else if (kind == 20 || kind == 8 || kind == 21 || kind == 13) {
					Painter.drawImage(imageIndex, posX + offsetX, posY + offsetY - 4, 36, mirror ? (byte) 1 : (byte) 0, posY + 30);
				} else if (kind == 51) {
					Painter.drawImage(imageIndex, posX, posY, 36, (byte) 0, 5000);
				} else if (kind == 61) {
					Painter.drawImage(imageIndex, posX + offsetX - 33, posY + offsetY - 4 + 12, 36, mirror ? (byte) 1 : (byte) 0, posY + 30);
				} else {
					Painter.drawImage(imageIndex, posX + (16 - Painter.getImage(imageIndex).getWidth()) / 2, posY, 36, (byte) 0, posY + 30);
				}
			} else {
				if (EffectData.frameLayouts[kind] == null) {
					if (kind == 66) {
						Painter.drawClip(imageIndex, posX + offsetX, posY + offsetY - 4, EffectData.frameClips[kind][spriteFrame], 36, mirror ? (byte) 1 : (byte) 0, 31);
					} else {
						Painter.drawClip(imageIndex, posX + offsetX + 8, posY + offsetY - 4, EffectData.frameClips[kind][spriteFrame], 36, mirror ? (byte) 1 : (byte) 0, posY + 30);
					}
				} else {
					if (action == 8) {
						world.drawNpcShadow(this);
						world.updateRain(this);
					} else if (action == 9) {
						world.drawNpcLegs(this);
					} else if (action == 8) {
						world.updateRain(this);
					} else if (action == 7) {
						world.drawNpcLegs(this);
					}
					if (kind == 50) {
						Painter.drawFrame(imageIndex, EffectData.frameLayouts[kind], EffectData.frameClips[kind], posX + offsetX + 8, posY + offsetY, spriteFrame, mirror, posY + 30);
					} else {
						Painter.drawFrame(imageIndex, EffectData.frameLayouts[kind], EffectData.frameClips[kind], posX + offsetX + 8, posY + offsetY - 4, spriteFrame, mirror, posY + 30);
					}
				}
			}
			tickEffect(posX, posY - 40, posY + 30);
			return;
		}
	}

	/**
	 * Changes only baseSpeed, which updateMotion copies into speed at the next tile; an index past
	 * the table is ignored.
	 */
	public void setSpeedIndex(int index) {
		if (index >= SPEED_TABLE.length) {
			return;
		}
		baseSpeed = SPEED_TABLE[index];
	}

	public void setFrequencyIndex(int index) {
		if (index >= FREQUENCY_TABLE.length) {
			return;
		}
		frequency = FREQUENCY_TABLE[index];
	}

	/**
	 * Sets a random facing and queues idle or walk; both apply at the next tile stop.
	 */
	void pickRandomMove() {
		byte[] dirChoices = {FACING_UP, FACING_DOWN, FACING_LEFT, FACING_RIGHT};
		byte[] stateChoices = {ACTION_IDLE, ACTION_IDLE, ACTION_IDLE, ACTION_WALK, ACTION_WALK};
		int randomIndex = GameWorld.randomInt(dirChoices.length - 1);
		setDirection(dirChoices[randomIndex]);
		randomIndex = GameWorld.randomInt(stateChoices.length - 1);
		setPendingAction(stateChoices[randomIndex]);
	}

	/**
	 * Wander logic for isMotion NPCs, decided only at animation index 0. Idle counts idleTimer
	 * down, then picks a move and waits 1 check after choosing walk or idleWait after choosing
	 * idle. A walker keeps walking while idleTimer lasts, then idles for idleWait checks.
	 */
	void tickIdle() {
		if (!isMotion) {
			return;
		}
		setSpeedIndex(1);
		if (animIndex != 0) {
			return;
		} else {
			switch (action) {
				case ACTION_IDLE:
					if (idleTimer > 0) {
						idleTimer--;
					} else {
						pickRandomMove();
						idleTimer = (pendingAction == ACTION_WALK) ? 1 : idleWait;
					}
					break;
				case ACTION_WALK:
					if (idleTimer > 0) {
						idleTimer--;
						setPendingAction(ACTION_WALK);
					} else {
						setPendingAction(ACTION_IDLE);
						idleTimer = idleWait;
					}
					break;
			}
		}
	}

	/**
	 * Ignored while a scripted move, a callback action or a return is running, or before the scene
	 * is ready.
	 */
	public void onKey(int key) {
		if (hasTarget || callbackPending || returning) {
			return;
		} else if (!SceneLoader.ready) {
			return;
		} else {
			// number keys 2/4/8/6 and the negative d-pad key codes
			switch (key) {
				case GameCanvas.KEY_NUM2:
				case GameCanvas.KEY_UP:
					setPendingAction(ACTION_WALK);
					setDirection(FACING_UP);
					releaseInput();
					break;
				case GameCanvas.KEY_NUM4:
				case GameCanvas.KEY_LEFT:
					setPendingAction(ACTION_WALK);
					setDirection(FACING_LEFT);
					releaseInput();
					break;
				case GameCanvas.KEY_NUM8:
				case GameCanvas.KEY_DOWN:
					setPendingAction(ACTION_WALK);
					setDirection(FACING_DOWN);
					releaseInput();
					break;
				case GameCanvas.KEY_NUM6:
				case GameCanvas.KEY_RIGHT:
					setPendingAction(ACTION_WALK);
					setDirection(FACING_RIGHT);
					releaseInput();
					break;
			}
		}
	}

	public void releaseInput() {
		inputQueued = false;
		if (action == ACTION_IDLE) {
			animIndex = 0;
		}
	}

	public void pressInput() {
		if (!SceneLoader.ready) {
			return;
		} else {
			inputQueued = true;
			return;
		}
	}

	public void setPendingAction(int action) {
		pendingAction = (byte) action;
	}

	public void setDirection(int dir) {
		facing = dir;
		nextDirection = dir;
	}

	/**
	 * updateTarget steers toward the point and runs the attached callback on arrival.
	 */
	public void moveTo(int x, int y) {
		targetX = x;
		targetY = y;
		setPendingAction(ACTION_WALK);
		hasTarget = true;
	}

	/**
	 * With turnAround and startFacing 1 (right), facing becomes 3 (left). The NPC walks until
	 * waitFrames reaches 0 on a tile, then updateTarget ends the return.
	 */
	public void startWait(boolean turnAround, int frames) {
		if (turnAround) {
			facing = (startFacing + 2) % 4;
		}
		waitFrames = frames;
		setPendingAction(ACTION_WALK);
		returning = true;
	}

	public void setCallbackAction(int action) {
		callbackPending = true;
		setPendingAction(action);
	}

	public void place(int x, int y, int facing) {
		visible = true;
		this.posX = x;
		this.posY = y;
		nextDirection = facing;
		this.facing = facing;
		startFacing = facing;
		moveDirection = facing;
		syncTile();
	}

	public void hide() {
		visible = false;
	}

	public void tryMove(int dx, int dy) {
		WorldMap map = GameWorld.mapView;
		int targetX = tileX + dx;
		int targetY = tileY + dy;
		// Kind 51 ignores every blocker. Other kinds need a walkable tile with no NPC, object or
		// puzzle piece on it.
		if (kind == 51 || (map.isWalkable(targetX, targetY) && world.findNpcAt(targetX, targetY) == -1 && map.findObjectAt(targetX, targetY) == -1 && map.findPuzzleAt(targetX, targetY) < 0)) {
			tileX += dx;
			tileY += dy;
			moved = true;
			return;
		} else {
			moved = false;
			return;
		}
	}

	public void attachScript(EventScript script, String label) {
		callbackScript = script;
		callbackLabel = label;
	}

	/**
	 * Requires attachScript first. Clearing afterwards makes each callback fire only once.
	 */
	public void runCallback() {
		callbackScript.branchTo(callbackLabel);
		callbackScript = null;
		callbackLabel = null;
	}

	public int getTileX() {
		return tileX;
	}

	/**
	 * Equals posY while the NPC stands on its tile.
	 */
	public int getFrontY() {
		return tileY + 1;
	}
}
