/*
 * Runs a turn-based battle between a party of heroes and enemies built from ids, driven by
 * update() for per-frame logic, draw() for rendering and onKeyPressed() for input. A byte mode
 * field acts as a state machine: mode 1 dispatches the next actor by agility, 2 is the command
 * menu, 4 chooses targets, 5 plays the chosen skill frame by frame, 6 ticks per-turn ailments, 9
 * plays an item, and 11 shows rewards, level-ups and new skills before GameCanvas.setState(13)
 * ends the battle. The static menuCursor and phaseStep are counters that every mode reuses, and
 * setMode zeroes menuCursor on each change. An action always flows through setSkill or setItem,
 * then selectTargets, then prepareTargets, which precomputes per-hit damage that performAction
 * later applies on scheduled frames.
 */
import java.util.Vector;

public final class BattleScreen {
  /**
   * Static, so each new BattleScreen replaces the world seen by every instance and by the static
   * members.
   */
  static GameWorld game;
  
  GameCanvas screen;
  
  /**
   * Elements are references taken from GameWorld.heroes, so HP, EXP, level and skill changes made
   * during the battle stay on those heroes afterwards.
   */
  Hero[] playerUnits;
  
  /**
   * Static and refilled by initBattle with new Hero objects; release() sets it to null.
   */
  static Hero[] enemyUnits;
  
  private Skill currentSkill;
  
  private Item currentItem;
  
  /**
   * Multipurpose counter: command index in mode 2, target slot in mode 4, intro frame timer in
   * mode 0, and result stage in mode 11 (0 rewards, 1 to 49 level-ups, 50 to 99 new skills, 100
   * end). Because setMode resets it to 0, code that needs a specific cursor sets it after calling
   * setMode.
   */
  static int menuCursor = 0;
  
  /**
   * Second highlighted slot for the two-target categories 7 and 8, rewritten by findPartner on
   * every drawn frame of target selection; -1 when there is none.
   */
  static int altTarget = 0;
  
  /**
   * Target category of the current skill or item; selectTargets, canTarget, isValidTarget,
   * nextActiveIndex and drawTargetHighlight all branch on it.
   */
  public byte category;
  
  static final byte STEP_LIMIT = 10;
  
  /**
   * Frame counter inside the current mode; step methods act on particular values and reset it to 0
   * whenever they hand off to another mode.
   */
  static int phaseStep = 0;
  
  byte mode = 0;
  
  /**
   * setMode stores the mode being left here; target selection (mode 4) reads it to tell a skill
   * (from 2 or 10) from an item (from 7), and cancel returns to it.
   */
  byte previousMode = 0;
  
  /**
   * Set just before GameCanvas.setState(13): 1 once the result sequence finishes a victory, 0 or 2
   * on the defeat path in checkBattleEnd.
   */
  public static int outcome;
  
  /**
   * Mode 2 ignores keys while this is false; setMode sets it back to true.
   */
  private boolean inputReady = true;
  
  /**
   * When false, the flee command shows a message instead, exorcise (kind 5) is refused, and
   * drawMenu covers the flee icon with a marker.
   */
  static boolean canEscape = true;
  
  /**
   * When true, target titles show question marks instead of enemy levels, and a wiped party goes
   * through result mode 11 instead of GameCanvas.selectItem(10).
   */
  static boolean hideLevels = false;
  
  /**
   * When set, mode 2 skips the menu and uses the hero's default skill on a random living enemy.
   * Key 48 clears it before the mode switch runs; in mode 2 the same key then toggles it.
   */
  static boolean autoBattle;
  
  /**
   * Counts rounds: allUnitsReady increments it each time every living unit has acted, and the
   * scripted enemy patterns in pickSkillIndex take it modulo their cycle length.
   */
  static int turnCounter;
  
  /**
   * While true, update() only advances animations and draw() adds a mask and skips the menu bar
   * overlays.
   */
  static boolean paused;
  
  /**
   * Result of the flee roll made on frame 1 of the flee animation, read from frame 9 on.
   */
  static boolean escaped = false;
  
  static byte pendingItem = -1;
  
  protected static final byte STATE_NONE = -1;
  
  protected static final byte STATE_IDLE = 0;
  
  protected static final byte STATE_MOVE = 1;
  
  protected static final byte STATE_ATTACK = 2;
  
  protected static final byte STATE_DEFEND = 3;
  
  protected static final byte STATE_ITEM = 4;
  
  protected static final byte STATE_SKILL = 6;
  
  protected static final byte STATE_FLEE = 5;
  
  protected static final byte STATE_WAIT = 7;
  
  protected static final byte STATE_SPELL = 9;
  
  protected static final byte STATE_CAST = 10;
  
  protected static final byte STATE_ENEMY = 11;
  
  protected static final byte STATE_WIN = 12;
  
  protected static final byte STATE_LOSE = 13;
  
  /**
   * Same values as the literals setPositions uses: 40 and 65 as x offsets from a screen edge, 140,
   * 170 and 210 as row y values.
   */
  public static final short SLOT_X_SMALL = 40;
  
  public static final short SLOT_X_MEDIUM = 65;
  
  public static final short SLOT_X_LARGE = 140;
  
  public static final short SLOT_X_WIDE = 170;
  
  public static final short SLOT_X_EDGE = 210;
  
  /**
   * Lines drawn by scrollMessage during the result mode; null at the end of a result stage's first
   * step means that stage had nothing to report and moves on.
   */
  String[] messageLines;
  
  /**
   * Advanced by scrollMessage and held at the last slide index; the key handler in mode 11 resets
   * it for each new stage.
   */
  int scrollStep;
  
  /**
   * Multiplies the summed enemy exp in victoryStep; computeBonuses sets it to 1 through 4 before
   * each payout.
   */
  static byte attackMultiplier = 2;
  
  /**
   * Multiplies the summed enemy goldReward in victoryStep; computeBonuses sets it to 1 through 4.
   */
  static byte goldMultiplier = 2;
  
  /**
   * Chance passed to Painter.roll in victoryStep for an extra item whose id comes from
   * GameWorld.randomRange(53, 58).
   */
  byte dropChance = 8;
  
  /**
   * Index of the chosen primary target inside whichever side selectTargets reads for the current
   * category and actor; set from menuCursor, pickRandomEnemy or selectTargetIndex.
   */
  byte targetSlot;
  
  /**
   * Second target for categories 7 and 8, or -1 for none; setSkill resets it to -1, and confirming
   * a target in mode 4 copies altTarget into it.
   */
  byte partnerSlot;
  
  static final byte COLUMNS = 5;
  
  static final byte ROWS = 3;
  
  /**
   * Frames elapsed in the current action; executeSkillHits compares it with the skill's hitFrames
   * and increments it on each call, and endTurn and checkCounter reset it.
   */
  private int actionCounter;
  
  /**
   * Row 0 is a horizontal offset per frame (all zero) and row 1 the vertical rise of a floating
   * number; the row length of 9 sets how many frames each entry lives.
   */
  byte[][] floatOffsets = new byte[][] { { 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0 }, { 
        0, -8, -15, -20, -23, -24, -25, -25, 
        -25 } };
  
  /**
   * Holds int[5] entries added by addFloatingText and advanced and removed by drawFloatingTexts.
   */
  Vector floatingTexts = new Vector();
  
  /**
   * Indexed by game.mapView.battleBg to choose the sheet drawn behind the battle.
   */
  public static final short[] backgroundImages = new short[] { 1, 2, 2, 4, 2, 5 };
  
  /**
   * Units affected by the current action, rebuilt by selectTargets; prepareTargets,
   * executeSkillHits, applySkillEffects and useItemStep all iterate it, so it must be built before
   * mode 5 or 9 runs.
   */
  private Hero[] targets;
  
  // Values from 10 upward index enemyUnits.
  byte selectedIndex = 0;
  
  /**
   * Stores the world statically and binds to the GameCanvas singleton; initBattle must run before
   * update or draw, since both read the unit arrays.
   */
  public BattleScreen(GameWorld world) {
    game = world;
    this.screen = GameCanvas.instance;
  }
  
  /**
   * Enemy slot i receives enemyLevels[i] and enemyNames[i] by position.
   */
  public void initBattle(byte[] heroIds, byte[] enemyIds) {
    // Enemy i reads slot i of GameWorld.enemyLevels and enemyNames, so those arrays must be at
    // least as long as enemyIds.
    this.playerUnits = new Hero[heroIds.length];
    int i;
    for (i = 0; i < heroIds.length; i++)
      this.playerUnits[i] = GameWorld.heroes[heroIds[i]]; 
    enemyUnits = new Hero[enemyIds.length];
    for (i = 0; i < enemyIds.length; i++) {
      enemyUnits[i] = new Hero(game);
      enemyUnits[i].init(enemyIds[i], GameWorld.enemyLevels[i], GameWorld.enemyNames[i]);
    } 
    GameWorld.eliteBattle = false;
    // setPositions also sets each unit's side flag and calls reset() on it; resetUnitFlags then
    // clears the per-action fields on both sides.
    setPositions();
    resetUnitFlags();
    autoBattle = false;
    escaped = false;
    GameWorld.hasPending = true;
    turnCounter = 0;
  }
  
  /**
   * After this, update and draw would throw on the null arrays until initBattle runs again.
   */
  public void release() {
    this.playerUnits = null;
    enemyUnits = null;
    this.currentSkill = null;
    this.currentItem = null;
  }
  
  /**
   * Heroes stand on the right, measured from screenWidth, and enemies mirror them on the left. One
   * unit stands at y 170; two at y 140 and 210; three add a middle unit at y 170 placed 25 pixels
   * closer to its own edge (screenWidth - 40 for heroes, 40 for enemies). Other counts leave
   * positions unchanged.
   */
  private void setPositions() {
    switch (this.playerUnits.length) {
      case 1:
        this.playerUnits[0].posX = WorldMap.screenWidth - 65;
        this.playerUnits[0].posY = 170;
        break;
      case 2:
        this.playerUnits[0].posX = WorldMap.screenWidth - 65;
        this.playerUnits[0].posY = 140;
        this.playerUnits[1].posX = WorldMap.screenWidth - 65;
        this.playerUnits[1].posY = 210;
        break;
      case 3:
        this.playerUnits[0].posX = WorldMap.screenWidth - 65;
        this.playerUnits[0].posY = 140;
        this.playerUnits[1].posX = WorldMap.screenWidth - 40;
        this.playerUnits[1].posY = 170;
        this.playerUnits[2].posX = WorldMap.screenWidth - 65;
        this.playerUnits[2].posY = 210;
        break;
    } 
    switch (enemyUnits.length) {
      case 1:
        enemyUnits[0].posX = 65;
        enemyUnits[0].posY = 170;
        break;
      case 2:
        enemyUnits[0].posX = 65;
        enemyUnits[0].posY = 140;
        enemyUnits[1].posX = 65;
        enemyUnits[1].posY = 210;
        break;
      case 3:
        enemyUnits[0].posX = 65;
        enemyUnits[0].posY = 140;
        enemyUnits[1].posX = 40;
        enemyUnits[1].posY = 170;
        enemyUnits[2].posX = 65;
        enemyUnits[2].posY = 210;
        break;
    } 
    // After positioning, every unit gets its side flag and reset(), heroes first, then enemies.
    int i;
    for (i = 0; i < this.playerUnits.length; i++) {
      Hero hero = this.playerUnits[i];
      hero.isEnemy = false;
      hero.reset();
    } 
    for (i = 0; i < enemyUnits.length; i++) {
      Hero hero = enemyUnits[i];
      hero.isEnemy = true;
      hero.reset();
    } 
  }
  
  /**
   * Clears critical, active and damages on every unit so no hit data from the last action leaks
   * into the next; prepareTargets rebuilds them for the new targets.
   */
  private void resetUnitFlags() {
    int i;
    for (i = 0; i < this.playerUnits.length; i++) {
      this.playerUnits[i].critical = false;
      this.playerUnits[i].active = false;
      this.playerUnits[i].damages = null;
    } 
    for (i = 0; i < enemyUnits.length; i++) {
      enemyUnits[i].critical = false;
      enemyUnits[i].active = false;
      enemyUnits[i].damages = null;
    } 
  }
  
  /**
   * Key handling per mode; modes without a case here (0, 1, 3, 5, 6, 9) ignore input.
   */
  public void onKeyPressed(int keyCode) {
    if (keyCode == 48)
      autoBattle = false; 
    switch (this.mode) {
      case 2:
        if (!this.inputReady)
          break; 
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            // menuCursor picks the command: 0 the default skill from pickSkill, 1 the skill list,
            // 2 the bag, 3 a shop of item ids 0 to 14 with priceScale 150, 4 flee, and 5 a
            // GameCanvas.selectItem call that exists only when flagBuffer[35] is 1.
            switch (menuCursor) {
              case 0:
                setSkill(pickSkill(this.playerUnits[this.selectedIndex]));
                setMode((byte)4);
                // nextActiveIndex runs after setMode because setMode would zero menuCursor again.
                menuCursor = nextActiveIndex();
                break;
              case 1:
                setMode((byte)10);
                this.screen.skillCursor = 0;
                break;
              case 2:
                this.screen.itemCursor = 0;
                this.screen.rebuildFilter();
                setMode((byte)7);
                break;
              case 3:
                this.screen.setShopItems(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 });
                this.screen.itemCursor = 0;
                GameCanvas.priceScale = 150;
                setMode((byte)12);
                break;
              case 4:
                if (canEscape) {
                  // Flee goes straight to mode 5 as skill 94 with no target step, and escaped is
                  // cleared before performAction rolls it.
                  setSkill(94);
                  setMode((byte)5);
                  phaseStep = 0;
                  escaped = false;
                  break;
                } 
                GameCanvas.showMessage(new String[] { "不能逃跑！" });
                break;
              case 5:
                GameCanvas.selectItem(11);
                break;
            } 
            break;
          // Horizontal keys wrap menuCursor over 0 to 4, or 0 to 5 when flagBuffer[35] is 1
          // enables the sixth command.
          case -4:
          case 54:
            menuCursor++;
            if (SceneLoader.flagBuffer[35] == 1) {
              if (menuCursor > 5)
                menuCursor = 0; 
              break;
            } 
            if (menuCursor > 4)
              menuCursor = 0; 
            break;
          case -3:
          case 52:
            menuCursor--;
            if (SceneLoader.flagBuffer[35] == 1) {
              if (menuCursor < 0)
                menuCursor = 5; 
              break;
            } 
            if (menuCursor < 0)
              menuCursor = 4; 
            break;
          case 48:
            autoBattle = !autoBattle;
            break;
        } 
        break;
      // Target selection: menuCursor is the slot on the side canTarget allows for the current
      // category.
      case 4:
        switch (keyCode) {
          // Cancel returns to the menu that opened targeting.
          case -11:
          case -7:
            setMode(this.previousMode);
            break;
          case -6:
          case -5:
          case 53:
            switch (this.previousMode) {
              case 2:
              case 10:
                // Order matters: targets are built from targetSlot and partnerSlot, then
                // prepareTargets precomputes hits, and only then is the skill cost paid; an
                // invalid slot costs nothing and keeps the player in targeting.
                if (isValidTarget(this.category, menuCursor)) {
                  this.targetSlot = (byte)menuCursor;
                  this.partnerSlot = (byte)altTarget;
                  selectTargets(this.category);
                  prepareTargets(this.playerUnits[this.selectedIndex]);
                  setMode((byte)5);
                  phaseStep = 0;
                  game.applySkillCost(this.playerUnits[this.selectedIndex], this.currentSkill);
                  break;
                } 
                GameCanvas.showMessage(new String[] { "目标不符合" });
                break;
              case 7:
                if (isValidTarget(this.category, menuCursor)) {
                  this.targetSlot = (byte)menuCursor;
                  this.partnerSlot = (byte)altTarget;
                  selectTargets(this.category);
                  phaseStep = 0;
                  // The item leaves the bag when the target is confirmed, before the mode 9
                  // animation plays.
                  GameWorld.reduceBag(this.screen.filteredSlots[this.screen.itemCursor], 1, (byte)0, false);
                  setMode((byte)9);
                  break;
                } 
                GameCanvas.showMessage(new String[] { "目标不符合" });
                break;
            } 
            break;
          // Down tries slot +1, then +2, then -2, then -1, and takes the first slot canTarget
          // accepts, so the cursor can jump over a dead neighbour. Example: cursor 0 with slot 1
          // dead and slot 2 alive moves to 2. For categories 0, 2, 4 and 6 no slot is accepted and
          // the cursor stays.
          case -2:
          case 56:
            if (canTarget(this.category, menuCursor + 1)) {
              menuCursor++;
              break;
            } 
            if (canTarget(this.category, menuCursor + 2)) {
              menuCursor += 2;
              break;
            } 
            if (canTarget(this.category, menuCursor - 2)) {
              menuCursor -= 2;
              break;
            } 
            if (canTarget(this.category, menuCursor - 1))
              menuCursor--; 
            break;
          // Up mirrors down, trying -1, then -2, then +2, then +1.
          case -1:
          case 50:
            if (canTarget(this.category, menuCursor - 1)) {
              menuCursor--;
              break;
            } 
            if (canTarget(this.category, menuCursor - 2)) {
              menuCursor -= 2;
              break;
            } 
            if (canTarget(this.category, menuCursor + 2)) {
              menuCursor += 2;
              break;
            } 
            if (canTarget(this.category, menuCursor + 1))
              menuCursor++; 
            break;
        } 
        break;
      // Bag grid: itemCursor indexes filteredSlots, which maps back to GameWorld.bag rows.
      case 7:
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            // canLearnLong is refreshed by drawBag to whether the highlighted slot holds an item,
            // and only then can the item be chosen for targeting.
            if (this.screen.canLearnLong) {
              setItem(GameWorld.bag[this.screen.filteredSlots[this.screen.itemCursor]][2]);
              setMode((byte)4);
            } 
            break;
          // Moves stay within 0 to bagCapacity - 1 on a grid gridCols wide; a move that would
          // leave that range is dropped, not wrapped.
          case -4:
          case 54:
            this.screen.itemCursor = (byte)((this.screen.itemCursor + 1 < GameWorld.bagCapacity) ? (this.screen.itemCursor + 1) : this.screen.itemCursor);
            GameCanvas.pageIndex = 0;
            break;
          case -3:
          case 52:
            this.screen.itemCursor = (byte)((this.screen.itemCursor - 1 >= 0) ? (this.screen.itemCursor - 1) : this.screen.itemCursor);
            break;
          case -2:
          case 56:
            this.screen.itemCursor = (byte)((this.screen.itemCursor + this.screen.gridCols < GameWorld.bagCapacity) ? (this.screen.itemCursor + this.screen.gridCols) : this.screen.itemCursor);
            GameCanvas.pageIndex = 0;
            break;
          case -1:
          case 50:
            this.screen.itemCursor = (byte)((this.screen.itemCursor - this.screen.gridCols >= 0) ? (this.screen.itemCursor - this.screen.gridCols) : this.screen.itemCursor);
            GameCanvas.pageIndex = 0;
            break;
          case -7:
          case -11:
            setMode((byte)2);
            break;
          // Key 48 steps the description page, wrapping from the last page back to 0.
          case 48:
            GameCanvas.pageIndex = (byte)((GameCanvas.pageIndex == GameCanvas.pageCount - 1) ? 0 : (GameCanvas.pageIndex + 1));
            break;
        } 
        break;
      // Skill list: skillCursor indexes the hero's skillIds.
      case 10:
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            if (this.playerUnits[this.selectedIndex].skillIds == null)
              break; 
            // canCast decides; when it refuses, skills with targetType 0 do nothing, others show
            // one message when the skill has a nonzero mpCost and a different one otherwise.
            if (game.canCast(this.playerUnits[this.selectedIndex], GameWorld.skills[this.playerUnits[this.selectedIndex].skillIds[this.screen.skillCursor]], true)) {
              setSkill(this.playerUnits[this.selectedIndex].skillIds[this.screen.skillCursor]);
              setMode((byte)4);
              menuCursor = nextActiveIndex();
              break;
            } 
            if (GameWorld.skills[this.playerUnits[this.selectedIndex].skillIds[this.screen.skillCursor]].targetType == 0)
              break; 
            if (GameWorld.skills[this.playerUnits[this.selectedIndex].skillIds[this.screen.skillCursor]].mpCost != 0) {
              GameCanvas.showMessage(new String[] { "神不足！" });
              break;
            } 
            GameCanvas.showMessage(new String[] { "气不足！" });
            break;
          // Down stops at the last skill and up stops at 0; neither wraps.
          case -2:
          case 56:
            this.screen.skillCursor = (byte)((this.screen.skillCursor == this.screen.skillCount - 1) ? (this.screen.skillCount - 
              1) : (this.screen.skillCursor + 1));
            GameCanvas.pageIndex = 0;
            break;
          case -1:
          case 50:
            this.screen.skillCursor = (byte)((this.screen.skillCursor == 0) ? 0 : (this.screen.skillCursor - 1));
            GameCanvas.pageIndex = 0;
            break;
          case -7:
          case -11:
            setMode((byte)2);
            break;
          case 48:
            GameCanvas.pageIndex = (byte)((GameCanvas.pageIndex == GameCanvas.pageCount - 1) ? 0 : (GameCanvas.pageIndex + 1));
            break;
        } 
        break;
      case 11:
        // Any key after the message has been shown for 3 steps moves on to the next stage.
        if (phaseStep >= 3) {
          menuCursor++;
          phaseStep = 0;
          this.scrollStep = 0;
        } 
        break;
      // Shop list, moved with the same clamped grid rules as the bag.
      case 12:
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            // Only a slot whose first field is nonzero opens the buy panel (mode 13), starting at
            // a count of 1.
            if (this.screen.shopItems[this.screen.itemCursor][0] != 0) {
              this.screen.buyCount = 1;
              setMode((byte)13);
            } 
            break;
          case -4:
          case 54:
            this.screen.itemCursor = (byte)((this.screen.itemCursor + 1 < GameWorld.bagCapacity) ? (this.screen.itemCursor + 1) : this.screen.itemCursor);
            break;
          case -3:
          case 52:
            this.screen.itemCursor = (byte)((this.screen.itemCursor - 1 >= 0) ? (this.screen.itemCursor - 1) : this.screen.itemCursor);
            break;
          case -2:
          case 56:
            this.screen.itemCursor = (byte)((this.screen.itemCursor + this.screen.gridCols < GameWorld.bagCapacity) ? (this.screen.itemCursor + this.screen.gridCols) : this.screen.itemCursor);
            break;
          case -1:
          case 50:
            this.screen.itemCursor = (byte)((this.screen.itemCursor - this.screen.gridCols >= 0) ? (this.screen.itemCursor - this.screen.gridCols) : this.screen.itemCursor);
            break;
          // Leaving the shop puts priceScale back to 100 before returning to the command menu.
          case -7:
          case -11:
            GameCanvas.priceScale = 100;
            setMode((byte)2);
            break;
          case 48:
            GameCanvas.pageIndex = (byte)((GameCanvas.pageIndex == GameCanvas.pageCount - 1) ? 0 : (GameCanvas.pageIndex + 1));
            break;
        } 
        break;
      // Buy panel: a count from 1 to 9 and a two-way confirm choice.
      case 13:
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            // Choice 0 sets screen.actionPending; choice 1 returns to the shop list and resets the
            // choice to 0.
            switch (this.screen.confirmChoice) {
              case 0:
                this.screen.actionPending = true;
                break;
              case 1:
                setMode((byte)12);
                this.screen.confirmChoice = 0;
                break;
            } 
            break;
          case -7:
            setMode((byte)12);
            break;
          // Up counts 1 to 9 and wraps 9 back to 1; down counts the other way and wraps 1 to 9.
          case -1:
          case 50:
            this.screen.buyCount = (byte)((this.screen.buyCount == 9) ? 1 : (this.screen.buyCount + 1));
            break;
          case -2:
          case 56:
            this.screen.buyCount = (byte)((this.screen.buyCount == 1) ? 9 : (this.screen.buyCount - 1));
            break;
          // Any horizontal key flips confirmChoice between 0 and 1.
          case -3:
          case 52:
          case -4:
          case 54:
            this.screen.confirmChoice = (byte)((this.screen.confirmChoice == 0) ? 1 : 0);
            break;
        } 
        break;
    } 
  }
  
  /**
   * Default skill by hero.type: type 0 uses 1 while GameWorld.busy is set and 0 otherwise; type 1
   * uses the first learned of 37, 36, 35 in that order, else 2; type 2 the first learned of 54,
   * 53, 52, else 3. Any other type gets 0.
   */
  private byte pickSkill(Hero hero) {
    switch (hero.type) {
      case 0:
        return (byte)(GameWorld.busy ? 1 : 0);
      case 1:
        if (game.hasSkill(hero, 37))
          return 37; 
        if (game.hasSkill(hero, 36))
          return 36; 
        if (game.hasSkill(hero, 35))
          return 35; 
        return 2;
      case 2:
        if (game.hasSkill(hero, 54))
          return 54; 
        if (game.hasSkill(hero, 53))
          return 53; 
        if (game.hasSkill(hero, 52))
          return 52; 
        return 3;
    } 
    return 0;
  }
  
  /**
   * Animations advance even while paused; every mode step below waits until paused is false.
   */
  public void update() {
    game.updateShake();
    int i;
    for (i = 0; i < this.playerUnits.length; i++)
      this.playerUnits[i].updateAnimation(); 
    for (i = 0; i < enemyUnits.length; i++)
      enemyUnits[i].updateAnimation(); 
    if (paused)
      return; 
    switch (this.mode) {
      // Mode 0 uses menuCursor as a 10-frame intro timer before the first dispatch.
      case 0:
        if (++menuCursor >= 10)
          setMode((byte)1); 
        break;
      // Dispatch: end the battle if a side is wiped; otherwise let a unit with acting set strike
      // at once; otherwise start the ailment step for the fastest unit that has not yet acted this
      // round.
      case 1:
        if (isPartyWiped() || isEnemyWiped()) {
          // A wiped party hands off through GameCanvas.selectItem(10) unless hideLevels is set; a
          // victory, or a defeat with hideLevels set, goes to result mode 11.
          if (isPartyWiped() && !hideLevels) {
            GameCanvas.selectItem(10);
          } else {
            setMode((byte)11);
            phaseStep = 0;
          } 
          phaseStep = 0;
          break;
        } 
        // The acting unit is a counter-attacker. targets is not rebuilt here: replaceLeader put
        // the unit that provoked the counter into targets[0], so the default skill (skillIds[0]
        // for enemies) is aimed at it, and floating marker type 3 shows above the
        // counter-attacker.
        if (findCurrentActor() != -1) {
          this.selectedIndex = findCurrentActor();
          if (this.selectedIndex < 10) {
            setSkill(pickSkill(this.playerUnits[this.selectedIndex]));
            prepareTargets(this.playerUnits[this.selectedIndex]);
            addFloatingText(1, 3, this.playerUnits[this.selectedIndex].posX, this.playerUnits[this.selectedIndex].posY);
          } else {
            setSkill(enemyUnits[this.selectedIndex - 10].skillIds[0]);
            prepareTargets(enemyUnits[this.selectedIndex - 10]);
            addFloatingText(1, 3, enemyUnits[this.selectedIndex - 10].posX, enemyUnits[this.selectedIndex - 10].posY);
          } 
          setMode((byte)5);
          phaseStep = 0;
        } else {
          // Each true result of allUnitsReady also advances turnCounter, so clearing the ready
          // flags here both starts and counts a new round.
          if (allUnitsReady())
            clearReadyFlags(); 
          this.selectedIndex = pickNextActor();
          setMode((byte)6);
          phaseStep = 0;
          System.gc();
        } 
        phaseStep = 0;
        break;
      case 2:
        if (autoBattle)
          startAutoTurn(); 
        break;
      case 3:
        handleEnemyTurn();
        break;
      case 5:
        // selectedIndex from 10 upward selects enemyUnits[selectedIndex - 10], here and in mode 6.
        performAction((this.selectedIndex < 10) ? this.playerUnits[this.selectedIndex] : enemyUnits[this.selectedIndex - 10]);
        break;
      case 6:
        updateAilments((this.selectedIndex < 10) ? this.playerUnits[this.selectedIndex] : enemyUnits[this.selectedIndex - 10]);
        break;
      case 9:
        useItemStep(this.playerUnits[this.selectedIndex]);
        break;
    } 
  }
  
  /**
   * Auto turn: default skill on a random living enemy. pickRandomEnemy loops until it finds one,
   * so at least one enemy must have hp above 0; mode 1 checks this before any turn starts.
   */
  private void startAutoTurn() {
    setSkill(pickSkill(this.playerUnits[this.selectedIndex]));
    this.targetSlot = pickRandomEnemy();
    selectTargets(this.category);
    prepareTargets(this.playerUnits[this.selectedIndex]);
    setMode((byte)5);
    phaseStep = 0;
  }
  
  /**
   * Same test as isPartyWiped: true when no party member has hp above 0, including for an empty
   * party.
   */
  boolean checkPartyDead() {
    for (int i = 0; i < this.playerUnits.length; i++) {
      if (this.playerUnits[i].hp > 0)
        return false; 
    } 
    return true;
  }
  
  /**
   * Replaces the 8×2 status table with zeros; the row is the ailment, column 0 its remaining turns
   * and column 1 its strength.
   */
  void clearStatus(Hero unit) {
    unit.status = new short[8][2];
  }
  
  /**
   * Runs from draw() every frame of mode 11, so it both renders and advances the result sequence.
   * All statuses are cleared each frame. On defeat menuCursor counts 10 frames before outcome is
   * set; on victory menuCursor selects the reward, level-up or skill stage.
   */
  private void checkBattleEnd() {
    int i;
    for (i = 0; i < enemyUnits.length; i++)
      clearStatus(enemyUnits[i]); 
    for (i = 0; i < this.playerUnits.length; i++)
      clearStatus(this.playerUnits[i]); 
    if (isPartyWiped()) {
      this.screen.drawTitleBar("战斗失败！");
      if (++menuCursor >= 10) {
        menuCursor = 0;
        if (checkPartyDead()) {
          outcome = 0;
        } else {
          outcome = 2;
        } 
        GameCanvas.setState((byte)13);
      } 
    } else {
      this.screen.drawTitleBar("战斗胜利！");
      if (menuCursor == 0) {
        victoryStep();
      } else if (menuCursor >= 1 && menuCursor < 50) {
        levelUpStep();
      } else if (menuCursor >= 50) {
        learnSkillStep();
      } 
    } 
    // Reaching 100 ends the result sequence as a victory; learnSkillStep jumps there once nobody
    // has a new skill.
    if (menuCursor >= 100) {
      phaseStep = 0;
      outcome = 1;
      GameCanvas.setState((byte)13);
    } 
  }
  
  /**
   * Draws messageLines in a 168-pixel-wide box, 4 + 20 pixels per line tall, centred on screen. It
   * slides in from the right: phaseStep 0, 1 and 2 offset it by a half, a quarter and an eighth of
   * (screenWidth - left), then 0 from step 3 on. Example: screenWidth 240 gives left 36 and
   * offsets 102, 51, 25, 0.
   */
  private void scrollMessage() {
    if (this.messageLines == null)
      return; 
    int lineCount = this.messageLines.length;
    int height = 4 + 20 * lineCount;
    short left = (short)((WorldMap.screenWidth - 168) / 2);
    short top = (short)((WorldMap.screenHeight - height) / 2);
    int[] slide = { (WorldMap.screenWidth - left) / 2, (WorldMap.screenWidth - left) / 4, (WorldMap.screenWidth - left) / 8, 0 };
    this.screen.drawFramedBox(WorldMap.cameraX + left + slide[Math.min(phaseStep, 3)], WorldMap.cameraY + top, 168, height, 15062383, 9999, false);
    for (byte b = 0; b < lineCount; b++)
      Painter.drawText((byte)4, this.messageLines[b], WorldMap.cameraX + left + 84 + slide[Math.min(phaseStep, 3)], WorldMap.cameraY + top + 12 + b * 20, 33, 0, 9999); 
    // scrollStep stops at 3; the slide itself is driven by phaseStep.
    if (++this.scrollStep >= slide.length)
      this.scrollStep = slide.length - 1; 
  }
  
  /**
   * One level-up per pass. On phaseStep 0 the first member whose exp covers expToNext and who is
   * below Hero.maxLevel spends that exp, gains a level, has stats recalculated and gets hp and mp
   * refilled. Example: exp 150 with expToNext 100 leaves 50. A key press in mode 11 raises
   * menuCursor and resets phaseStep, so the next pass looks again; when nobody qualifies the stage
   * jumps to 50.
   */
  private void levelUpStep() {
    if (phaseStep == 0) {
      this.messageLines = null;
      for (byte b = 0; b < this.playerUnits.length; b++) {
        if (this.playerUnits[b].exp >= this.playerUnits[b].expToNext && this.playerUnits[b].level < Hero.maxLevel) {
          this.playerUnits[b].exp -= this.playerUnits[b].expToNext;
          this.playerUnits[b].level++;
          this.playerUnits[b].level = (byte)Math.min(this.playerUnits[b].level, Hero.maxLevel);
          this.playerUnits[b].recalcStats();
          this.playerUnits[b].hp = this.playerUnits[b].maxHp;
          this.playerUnits[b].mp = this.playerUnits[b].maxMp;
          this.messageLines = new String[] { this.playerUnits[b].name + "升到" + this.playerUnits[b].level + "级" };
          break;
        } 
      } 
    } else {
      if (this.messageLines == null) {
        menuCursor = 50;
        phaseStep = 0;
        return;
      } 
      scrollMessage();
    } 
    phaseStep++;
  }
  
  /**
   * pickNewSkill returns a skill id or -1. One member learns per pass, and a pass with nothing to learn
   * moves menuCursor to 100.
   */
  private void learnSkillStep() {
    if (phaseStep == 0) {
      this.messageLines = null;
      for (byte b = 0; b < this.playerUnits.length; b++) {
        // A second pickNewSkill call fetches the id the first call just tested.
        if (game.pickNewSkill(this.playerUnits[b]) != -1) {
          byte skillId = game.pickNewSkill(this.playerUnits[b]);
          game.addSkill(this.playerUnits[b], skillId);
          this.messageLines = new String[] { this.playerUnits[b].name + "学会" + GameWorld.skills[skillId].skillName };
          break;
        } 
      } 
    } else {
      if (this.messageLines == null) {
        menuCursor = 100;
        phaseStep = 0;
        return;
      } 
      scrollMessage();
    } 
    phaseStep++;
  }
  
  /**
   * Rewards are paid once, on phaseStep 0; later frames only slide the message in. Gold is summed
   * over all enemies times goldMultiplier. Exp is summed over all enemies times attackMultiplier
   * and given in full to each living member, not split. Example: enemies worth 30 and 20 exp with
   * multiplier 2 give every living hero 100.
   */
  private void victoryStep() {
    if (phaseStep == 0) {
      computeBonuses();
      // When checkPowerLimit returns true nothing is granted, gold included, and only the limit
      // message is shown.
      if (!game.checkPowerLimit()) {
        GameWorld.gold += totalGold() * goldMultiplier;
        for (byte b = 0; b < this.playerUnits.length; b++) {
          if (this.playerUnits[b].hp > 0)
            this.playerUnits[b].exp += totalRewardPoints() * attackMultiplier; 
        } 
        // The drop adds one item to the bag, and a fourth message line names it.
        if (Painter.roll(this.dropChance)) {
          int itemId = GameWorld.randomRange(53, 58);
          game.addToBag(new byte[] { 1, 1, (byte)itemId }, GameWorld.bag);
          this.messageLines = new String[] { "战斗胜利", "获得修为" + totalRewardPoints() * attackMultiplier + "点", "获得金钱" + totalGold() * goldMultiplier + "两", "得到" + GameWorld.items[itemId].name + "X1" };
        } else {
          this.messageLines = new String[] { "战斗胜利", "获得修为" + totalRewardPoints() * attackMultiplier + "点", "获得金钱" + totalGold() * goldMultiplier + "两" };
        } 
      } else {
        this.messageLines = new String[] { "您遇到修炼瓶颈", "不能获得修为" };
      } 
    } else {
      scrollMessage();
    } 
    phaseStep++;
  }
  
  /**
   * Each multiplier takes the highest tier whose saveBuffer flag equals 1: exp checks indexes 6,
   * 4, 2 for 4, 3, 2, gold checks 7, 5, 3 the same way, and with no flag set both are 1.
   */
  private void computeBonuses() {
    attackMultiplier = (byte)((GameCanvas.saveBuffer[6] == 1) ? 4 : ((GameCanvas.saveBuffer[4] == 1) ? 3 : ((GameCanvas.saveBuffer[2] == 1) ? 2 : 1)));
    goldMultiplier = (byte)((GameCanvas.saveBuffer[7] == 1) ? 4 : ((GameCanvas.saveBuffer[5] == 1) ? 3 : ((GameCanvas.saveBuffer[3] == 1) ? 2 : 1)));
  }
  
  private void drawSkillList(Hero hero, int x, int y, int layer) {
    byte paddingX = 32;
    byte paddingY = 58;
    this.screen.drawSkillFrame(hero, x + paddingX, y + paddingY, layer);
    this.screen.drawSkillList(hero, x + paddingX, y + paddingY, layer, true);
  }
  
  /**
   * Besides drawing, refreshes screen.canLearnLong, which the mode 7 select key reads, so that
   * flag matches the frame last drawn.
   */
  private void drawBag(int x, int y, int layer) {
    byte paddingX = 32;
    byte paddingY = 58;
    this.screen.drawItemPage(x + paddingX, y + paddingY, this.screen.filteredItems, layer);
    this.screen.drawHeaderIcons(y + paddingY + 3, 1, layer);
    this.screen.canLearnLong = (this.screen.filteredItems[this.screen.itemCursor][0] != 0);
  }
  
  /**
   * Three phases on phaseStep: 0 to 14 handles poison (status row 2), with an effect on step 1 and
   * damage on step 4; 15 to 21 shows a title while row 4 or row 3 is active; from 22 it resolves
   * the turn. An absent ailment jumps straight to the next phase, so a clean unit resolves in the
   * same frame.
   */
  private void updateAilments(Hero unit) {
    if (phaseStep < 15) {
      if (unit.status[2][0] == 0) {
        phaseStep = 15;
      } else {
        this.screen.drawTitleBar(unit.name + "毒发");
        if (phaseStep == 1)
          EffectRenderer.addEffect(unit.posX, unit.posY, 21, 0, unit.posY + 31); 
        if (phaseStep == 4)
          poisonAttack(unit); 
      } 
    } 
    if (phaseStep >= 15) {
      if (unit.status[4][0] > 0) {
        this.screen.drawTitleBar(unit.name + "昏迷中");
      } else if (unit.status[3][0] > 0) {
        this.screen.drawTitleBar(unit.name + "睡眠中");
      } else {
        phaseStep = 22;
      } 
    } 
    if (phaseStep >= 22) {
      // A row 4 or row 3 ailment costs the unit its whole turn and spends one of its turns; row 4
      // is checked first.
      if (unit.status[4][0] > 0) {
        unit.status[4][0] = (short)(unit.status[4][0] - 1);
        clampStatus(unit);
        endTurn(unit);
        return;
      } 
      if (unit.status[3][0] > 0) {
        unit.status[3][0] = (short)(unit.status[3][0] - 1);
        clampStatus(unit);
        endTurn(unit);
        return;
      } 
      // Rows 6 and 5 are timed modifiers (row 5's strength adds to atkPower, row 6's to physical
      // resistance) and tick down once per turn; the unit then opens the command menu (heroes) or
      // the enemy decision (enemies).
      if (unit.status[6][0] > 0)
        unit.status[6][0] = (short)(unit.status[6][0] - 1); 
      if (unit.status[5][0] > 0)
        unit.status[5][0] = (short)(unit.status[5][0] - 1); 
      clampStatus(unit);
      setMode(unit.isEnemy ? (byte)3 : (byte)2);
      phaseStep = 0;
    } 
    phaseStep++;
  }
  
  /**
   * Zeroes both columns of any row whose turn count is 0, so an expired status leaves no strength
   * for atkPower, computeDamageRow or canApplySkill to read.
   */
  void clampStatus(Hero unit) {
    for (byte b = 0; b < unit.status.length; b++) {
      if (unit.status[b][0] == 0)
        unit.status[b] = new short[2]; 
    } 
  }
  
  /**
   * Mode 3 for enemies: choose a skill and slot, build targets and hit rows, then start the action
   * in mode 5.
   */
  private void handleEnemyTurn() {
    byte slot = (byte)(this.selectedIndex - 10);
    chooseEnemySkill(enemyUnits[slot]);
    selectTargets(this.category);
    prepareTargets(enemyUnits[slot]);
    phaseStep = 0;
    setMode((byte)5);
  }
  
  private void chooseEnemySkill(Hero enemy) {
    byte index = pickSkillIndex(enemy.skillPattern, enemy);
    // A pattern can name an index beyond this enemy's skill list; such an index is logged and
    // replaced with 0.
    if (index > enemy.skillIds.length - 1) {
      System.out.println(enemy.name + " skillType: " + index + "   出错！！！");
      index = 0;
    } 
    setSkill(enemy.skillIds[index]);
    // selectTargetIndex picks the slot from the enemy's side of the field, matching how
    // selectTargets swaps sides for enemy actors.
    this.targetSlot = selectTargetIndex(this.category);
  }
  
  /**
   * Starts at 35 and rises by 4 every 6 levels. Example: level 12 gives 39 and level 30 gives 51.
   * Integer division truncates toward zero, so levels 1 to 11 all give 35.
   */
  public static int skillChanceForLevel(int level) {
    return (level - 6) / 6 * 4 + 35;
  }
  
  /**
   * Scripted enemies cycle their skills by turnCounter. Example: type 4 uses index 1 on turns 1
   * and 5 and index 2 on turn 3 (mod 6), otherwise 0. Type 0 uses a random skill with chance
   * skillChanceForLevel(level).
   */
  byte pickSkillIndex(int pattern, Hero enemy) {
    byte b;
    switch (pattern) {
      case 0:
        // Pattern 0 enemies below level 6 use index 0 while GameWorld.needRefresh is set;
        // otherwise a successful roll picks a random index from randomInt(length - 1).
        if (enemy.level < 6 && GameWorld.needRefresh)
          return 0; 
        b = Painter.roll(skillChanceForLevel(enemy.level)) ? (byte)game.randomInt(enemy.skillIds.length - 1) : 0;
        break;
      // The other patterns are fixed cycles over turnCounter. Example: pattern 6 uses index 1 when
      // turnCounter % 6 is 2, index 2 at 3 and index 3 at 5, so such an enemy needs at least four
      // skills or chooseEnemySkill falls back to 0.
      case 2:
        b = (byte)((this.turnCounter % 3 == 1) ? 1 : 0);
        break;
      case 7:
        b = (byte)((this.turnCounter % 4 == 1) ? 1 : 0);
        break;
      case 4:
        b = (byte)((this.turnCounter % 6 == 1) ? 1 : ((this.turnCounter % 6 == 3) ? 2 : ((this.turnCounter % 6 == 5) ? 1 : 0)));
        break;
      case 3:
        b = (byte)((this.turnCounter % 5 == 2) ? 1 : ((this.turnCounter % 5 == 3) ? 2 : 0));
        break;
      case 6:
        b = (byte)((this.turnCounter % 6 == 2) ? 1 : ((this.turnCounter % 6 == 3) ? 2 : ((this.turnCounter % 6 == 5) ? 3 : 0)));
        break;
      case 8:
        b = (byte)((this.turnCounter % 6 == 1) ? 1 : ((this.turnCounter % 6 == 4) ? 2 : 0));
        break;
      case 9:
        b = (byte)((this.turnCounter % 3 == 2) ? 1 : 0);
        break;
      case 5:
        b = (byte)((this.turnCounter % 4 == 2) ? 1 : ((this.turnCounter % 4 == 3) ? 2 : 0));
        break;
      // Pattern 1 uses index 1 when turnCounter % 5 is 0, including turn 0, and index 2 when it is
      // 3.
      case 1:
        b = (byte)((this.turnCounter % 5 == 0) ? 1 : ((this.turnCounter % 5 == 3) ? 2 : 0));
        break;
      default:
        b = 0;
        break;
    } 
    return b;
  }
  
  /**
   * (atk - def/2) is scaled by the skill value as a percentage, cut by the resistance percentage,
   * and raised to 170% on a critical, truncating after each step. Example: atk 100, def 40, value
   * 120, resist 10, no critical: 80*120/100 = 96, then 96*90/100 = 86. A defence above twice the
   * attack gives a negative result.
   */
  private int scaleDamage(int atk, int def, int reduction, int value, boolean critical) {
    return (atk - def / 2) * value / 100 * (100 - reduction) / 100 * (critical ? 170 : 100) / 100;
  }
  
  /**
   * Heals value percent of maxHp, doubled on a critical. Example: maxHp 300 and value 25 give 75,
   * or 150 on a critical.
   */
  private int scaleHeal(int maxHp, int value, boolean critical) {
    return maxHp * value / 100 * (critical ? 2 : 1);
  }
  
  /**
   * Example: baseAtk 50, status[5] strength 20 and atkBonus 10 gives 50*130/100 = 65.
   */
  short atkPower(Hero unit) {
    return (short)(unit.atk * (100 + unit.status[5][1] + unit.atkBonus) / 100);
  }
  
  /**
   * Unlike atkPower, no status row adds to it; only magBonus does.
   */
  short magPower(Hero unit) {
    return (short)(unit.mag * (100 + unit.magBonus) / 100);
  }
  
  /**
   * Fills one damages entry per hit of the skill. Kinds 0 and 6 copy the raw values, 4 heals by a
   * percentage of the target's maxHp, 1 and 2 use atkPower against def plus physResist and row 6,
   * 3 uses magPower with target.spd as the defence term and magResist; any other kind stores 0.
   * Inactive targets get 0 from the formula, but the floor of 1 still applies for kinds 1 to 3.
   */
  private void computeDamageRow(Hero attacker, Hero target, Skill skill) {
    for (byte b = 0; b < skill.values.length; b++) {
      if (skill.kind == 0 || skill.kind == 6) {
        target.damages[b] = target.active ? skill.values[b] : 0;
        continue;
      } 
      switch (skill.kind) {
        case 1:
        case 2:
          // A nonzero skill value always does at least 1 damage. Kind 3 scales from the attacker's
          // magPower against magic defence.
          target.damages[b] = Math.max((skill.values[b] == 0) ? 0 : 1, target.active ? scaleDamage(atkPower(attacker), target.def, target.physResist + target.status[6][1], skill.values[b], attacker.critical) : 0);
          break;
        case 3:
          target.damages[b] = Math.max((skill.values[b] == 0) ? 0 : 1, target.active ? scaleDamage(magPower(attacker), target.spd, target.magResist, skill.values[b], attacker.critical) : 0);
          break;
        case 4:
          target.damages[b] = target.active ? scaleHeal(target.maxHp, skill.values[b], attacker.critical) : 0;
          break;
        default:
          target.damages[b] = 0;
          break;
      } 
    } 
  }
  
  /**
   * Needs setSkill and selectTargets first. Each target gets a fresh damages row and an active
   * flag: non-physical kinds mark a living target active, or any target for category 5, whose
   * targets are fallen allies. Each row is computed right after that target's own critical roll;
   * executeSkillHits later passes the actor's final critical value for all targets.
   */
  public void prepareTargets(Hero actor) {
    for (byte b = 0; b < this.targets.length; b++) {
      this.targets[b].damages = new int[this.currentSkill.values.length];
      if (this.currentSkill.kind != 1) {
        this.targets[b].active = (this.targets[b].hp > 0 || this.category == 5);
        actor.critical = false;
      } else {
        // A physical skill (kind 1) lands when the target's evasion roll fails or the target has
        // a status[4] or status[3] ailment, and only if the target is alive. The critical roll is
        // made per target and is only true on a landed hit.
        this.targets[b].active = ((!Painter.roll(this.targets[b].evasion) || this.targets[b].status[4][0] != 0 || this.targets[b].status[3][0] != 0) && this.targets[b].hp > 0);
        actor.critical = (Painter.roll(actor.critChance) && this.targets[b].active);
      } 
      computeDamageRow(actor, this.targets[b], this.currentSkill);
    } 
  }
  
  /**
   * Applies one hit from the precomputed row; inactive targets are skipped entirely. Nonzero
   * damage wakes a row 3 sleeper. A physical critical adds an effect and a screen mask.
   */
  private void applyDamage(Hero target, int damage, boolean critical, boolean lastHit, boolean countering) {
    if (!target.active)
      return; 
    target.hp -= damage;
    clearSleep(target, damage);
    if (this.currentSkill.kind == 1) {
      if (critical) {
        EffectRenderer.addEffect(target.posX, target.posY, 2, target.isEnemy ? 0 : 1, target.posY + 31);
        game.drawMask(16711680, 250);
      } 
      // A physical final hit can make a surviving target counter by setting acting, only when the
      // skill's category is 3, the attacker is not itself countering and the counterChance roll
      // succeeds.
      if (lastHit && target.hp > 0 && !countering && this.currentSkill.category == 3 && target.counterChance != 0 && Painter.roll(target.counterChance))
        target.acting = true; 
    } 
    if (this.currentSkill.effectId != 0 && this.currentSkill.animKind != 4 && this.currentSkill.animKind != 5)
      EffectRenderer.addEffect(target.posX, target.posY, this.currentSkill.effectId, target.isEnemy ? 0 : 1, target.posY + 31); 
    // Death is handled only on the final hit, so earlier hits leave a target at 0 or below in the
    // pain state. At death hp is clamped to 0 and statuses wiped; the state check makes setTarget
    // and the death state apply once.
    if (target.hp <= 0 && lastHit) {
      target.hp = 0;
      target.status = new short[8][2];
      if (target.state != Hero.STATE_DIE) {
        addFloatingText(Math.abs(damage), 0, target.posX, target.posY);
        target.setTarget(GameWorld.randomRange(10, 12), game.randomInt(20) * ((game.randomInt(1) == 0) ? -1 : 1));
        target.setState(Hero.STATE_DIE);
      } 
    } else {
      target.setState(Hero.STATE_PAIN);
      addFloatingText(Math.abs(damage), 0, target.posX, target.posY);
    } 
  }
  
  /**
   * A landed physical hit adds 5 rage to the attacker, or 10 when sumEquipBonus(7) equals exactly
   * 1, capped at maxStat.
   */
  void applyGuard(Hero attacker, boolean landed) {
    if (this.currentSkill.kind == 1 && landed) {
      boolean boosted = attacker.sumEquipBonus((byte)7) == 1;
      attacker.rage = (short)(attacker.rage + 5 + (boosted ? 5 : 0));
      attacker.rage = (short)Math.min(attacker.maxStat, attacker.rage);
    } 
  }
  
  /**
   * An active target gains 3 rage, or 9 with the same equipment bonus, capped at maxStat; skills
   * with animKind 4 give none.
   */
  void applyDodge(Hero target) {
    if (target.active && this.currentSkill.animKind != 4) {
      boolean boosted = target.sumEquipBonus((byte)7) == 1;
      target.rage = (short)(target.rage + 3 + (boosted ? 6 : 0));
      target.rage = (short)Math.min(target.maxStat, target.rage);
    } 
  }
  
  /**
   * Kind 5: tries to capture targets[0] as one of five items. Refused when canEscape is false or
   * while the target has at least half its maxHp.
   */
  private void tryExorcise() {
    if (!canEscape) {
      GameCanvas.showMessage(new String[] { "这个敌人太强大", "免疫摄魂！" });
      return;
    } 
    if (this.targets[0].hp >= this.targets[0].maxHp / 2) {
      GameCanvas.showMessage(new String[] { "这个敌人生命太多", "摄魂失败！" });
      return;
    } 
    // The success chance is the missing hp percentage. Example: 30 of 100 hp rolls at 70. On
    // success the target drops to 0 hp, is moved to -100, -100 and enters the death state at frame
    // 16.
    if (Painter.roll(Math.min(100, Math.max(0, 100 - this.targets[0].hp * 100 / this.targets[0].maxHp)))) {
      byte[] souls = { 19, 20, 21, 22, 23 };
      byte soul = souls[game.randomInt(souls.length - 1)];
      game.addToBag(new byte[] { 1, 1, soul }, GameWorld.bag);
      GameCanvas.showMessage(new String[] { "得到" + GameWorld.items[soul].name + "×1" });
      this.targets[0].hp = 0;
      this.targets[0].posX = this.targets[0].posY = -100;
      this.targets[0].setState(Hero.STATE_DIE);
      this.targets[0].frame = 16;
    } else {
      GameCanvas.showMessage(new String[] { "摄魂失败！" });
    } 
  }
  
  /**
   * Adds hp up to maxHp, shows a type 1 floating number and applies the skill's animId effect to
   * the target.
   */
  private void heal(Hero target, int amount) {
    if (!target.active)
      return; 
    target.hp += amount;
    target.hp = Math.min(target.hp, target.maxHp);
    addFloatingText(Math.abs(amount), 1, target.posX, target.posY);
    game.applyEffect(this.currentSkill.animId, target);
  }
  
  /**
   * Finishes a unit's action: it is marked ready for this round unless it was countering, in which
   * case its round turn is kept. acting is cleared and control returns to dispatch in mode 1 with
   * per-action fields reset.
   */
  private void endTurn(Hero unit) {
    if (!unit.acting)
      unit.ready = true; 
    unit.acting = false;
    setMode((byte)1);
    this.actionCounter = 0;
    resetUnitFlags();
    phaseStep = 0;
  }
  
  /**
   * Poison deals status[2][1] percent of maxHp, at least 1, and spends one turn of poison.
   * Example: maxHp 250 at strength 10 deals 25. A lethal tick ends the unit's turn at once.
   */
  private void poisonAttack(Hero unit) {
    short damage = (short)Math.max(1, unit.maxHp * unit.status[2][1] / 100);
    unit.hp -= damage;
    addFloatingText(damage, 0, unit.posX, unit.posY);
    setAction(unit, Hero.STATE_PAIN);
    clearSleep(unit, damage);
    unit.status[2][0] = (short)(unit.status[2][0] - 1);
    if (unit.hp <= 0) {
      unit.setTarget(GameWorld.randomRange(10, 12), game.randomInt(20) * ((game.randomInt(1) == 0) ? -1 : 1));
      setAction(unit, Hero.STATE_DIE);
      unit.hp = 0;
      endTurn(unit);
    } else {
      setAction(unit, Hero.STATE_PAIN);
    } 
  }
  
  /**
   * Any nonzero damage zeroes row 3, ending that status.
   */
  private void clearSleep(Hero unit, int damage) {
    if (damage != 0 && unit.status[3][0] != 0)
      unit.status[3] = new short[2]; 
  }
  
  /**
   * Plays the current skill in mode 5, staged by animKind: 0 and 1 move 40 or 70 pixels in front
   * of the first target, 2 moves to screen centre, 3 casts in place, 4 and 5 cast with an area
   * effect (on the targets for 4, a full scene for 5), and 6 is the flee sequence.
   * executeSkillHits is called on each frame of the hit step, so hitFrames count frames from the
   * first of those.
   */
  private void performAction(Hero actor) {
    switch (this.currentSkill.animKind) {
      case 0:
        if (phaseStep == 0) {
          actor.setTarget(this.targets[0].posX + (this.targets[0].isEnemy ? 40 : -40), this.targets[0].posY);
          setAction(actor, Hero.STATE_ATTACK);
          // A missed physical hit puts the target in its step-back state.
          if (this.currentSkill.kind == 1 && !this.targets[0].active)
            setAction(this.targets[0], Hero.STATE_STEP_BACK); 
          executeSkillHits(actor);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep == 1) {
          setAction(actor, Hero.STATE_RETURN);
        } 
        break;
      case 1:
        if (phaseStep == 0) {
          actor.setTarget(this.targets[0].posX + (this.targets[0].isEnemy ? 70 : -70), this.targets[0].posY);
          setAction(actor, (byte)8);
          executeSkillHits(actor);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep == 1) {
          setAction(actor, Hero.STATE_RETURN);
        } 
        break;
      case 2:
        if (phaseStep == 0) {
          actor.setTarget(WorldMap.screenWidth / 2, 170);
          setAction(actor, (byte)9);
          executeSkillHits(actor);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep == 1) {
          setAction(actor, Hero.STATE_RETURN);
        } 
        break;
      // Hits land on step 1 after the cast pose; only enemies are sent home, at step 3.
      case 3:
        if (phaseStep == 0) {
          setAction(actor, Hero.STATE_CAST);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep == 1) {
          setAction(actor, Hero.STATE_IDLE);
          if (this.currentSkill.effectId != 0)
            game.drawHeroes(this.currentSkill.effectId, this.targets, actor.isEnemy ? 1 : 0); 
          executeSkillHits(actor);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep == 3 && 
          actor.isEnemy) {
          setAction(actor, Hero.STATE_RETURN);
        } 
        break;
      // Step 1 holds a looping cast while the effect plays; from step 2 enemies return home at
      // step 3 and heroes go idle.
      case 4:
      case 5:
        if (phaseStep == 0) {
          setAction(actor, Hero.STATE_CAST);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep == 1) {
          setAction(actor, Hero.STATE_CAST_LOOP);
          if (this.currentSkill.effectId != 0)
            if (this.currentSkill.animKind == 4) {
              game.drawHeroes(this.currentSkill.effectId, this.targets, actor.isEnemy ? 1 : 0);
            } else {
              game.buildScene(this.currentSkill.effectId, actor.isEnemy ? 1 : 0);
            }  
          executeSkillHits(actor);
          this.screen.drawTitleBar(this.currentSkill.skillName);
        } else if (phaseStep >= 2) {
          if (actor.isEnemy) {
            if (phaseStep == 3)
              setAction(actor, Hero.STATE_RETURN); 
          } else {
            setAction(actor, Hero.STATE_IDLE);
          } 
        } 
        break;
      // Frame 1 rolls escapeChance once. From frame 9 a success ends the battle through
      // GameCanvas.setState(13); a failure shows a message on frame 9 and, after the last frame,
      // puts the actor back home and jumps phaseStep to 3.
      case 6:
        if (phaseStep == 0) {
          setAction(actor, Hero.STATE_STEP_BACK);
          this.screen.drawTitleBar(this.currentSkill.skillName);
          if (actor.frame == 1)
            escaped = Painter.roll(actor.escapeChance); 
          if (actor.frame >= 9)
            if (escaped) {
              actor.setState(Hero.STATE_IDLE);
              GameCanvas.setState((byte)13);
            } else {
              if (actor.frame == 9)
                GameCanvas.showMessage(new String[] { "逃跑失败！" }); 
              if (actor.frame >= actor.frames.length - 1) {
                actor.setState(Hero.STATE_IDLE);
                actor.posX = actor.homeX;
                actor.posY = actor.homeY;
                phaseStep = 3;
              } 
            }  
        } 
        break;
    } 
    // From step 2 the counter runs one per frame; status effects and the skill's animId effect on
    // the first target are applied once, at step 2.
    if (phaseStep >= 2) {
      if (phaseStep == 2) {
        applySkillEffects(this.targets);
        game.applyEffect(this.currentSkill.animId, this.targets[0]);
      } 
      phaseStep++;
    } 
    // Step 8 ends the action unless checkCounter grants another strike. replaceLeader runs after
    // endTurn so that a counter triggered by this action is aimed back at this actor.
    if (phaseStep >= 8 && 
      !checkCounter(actor)) {
      endTurn(actor);
      replaceLeader(actor);
    } 
  }
  
  /**
   * If the first target set acting (a counter), the attacker takes its place in targets[0], which
   * the counter in mode 1 then uses.
   */
  void replaceLeader(Hero actor) {
    if (this.targets != null && this.targets[0].acting)
      this.targets[0] = actor; 
  }
  
  /**
   * A physical attacker with canStrikeAgain gets a 30% chance to strike its first target again.
   * Targets are re-rolled and the frame counter restarts.
   */
  boolean checkCounter(Hero attacker) {
    // The first target must be alive and either have been hit this time or have no counterChance.
    if (this.currentSkill.kind == 1 && attacker.canStrikeAgain && this.targets[0].hp > 0 && (this.targets[0].active || this.targets[0].counterChance == 0) && 
      Painter.roll(30)) {
      prepareTargets(attacker);
      phaseStep = 0;
      this.actionCounter = 0;
      addFloatingText(1, 2, attacker.posX, attacker.posY);
      return true;
    } 
    return false;
  }
  
  /**
   * For each hitFrames entry equal to actionCounter, hit b is applied to every target: kinds 4 and
   * 6 heal, kind 5 attempts a capture, other kinds deal damage. lastHit is true only for the final
   * hitFrames entry.
   */
  private void executeSkillHits(Hero attacker) {
    for (byte b = 0; b < this.currentSkill.hitFrames.length; b++) {
      if (this.actionCounter == this.currentSkill.hitFrames[b])
        for (byte b1 = 0; b1 < this.targets.length; b1++) {
          if (this.currentSkill.kind == 4 || this.currentSkill.kind == 6) {
            heal(this.targets[b1], this.targets[b1].damages[b]);
          } else if (this.currentSkill.kind == 5) {
            tryExorcise();
          } else {
            applyDamage(this.targets[b1], this.targets[b1].damages[b], attacker.critical, (b == this.currentSkill.hitFrames.length - 1), attacker.acting);
            // Life steal on a landed physical hit. Example: 40 damage with lifeSteal 25 returns 10
            // hp, capped at maxHp.
            if (this.targets[b1].active && this.currentSkill.kind == 1 && attacker.lifeSteal != 0) {
              int i = this.targets[b1].damages[b] * attacker.lifeSteal / 100;
              attacker.hp += i;
              attacker.hp = Math.min(attacker.hp, attacker.maxHp);
              addFloatingText(Math.abs(i), 1, attacker.posX + 10, attacker.posY);
            } 
          } 
          // Rage from the hit is gained on the first hit only, not once per hit.
          if (b == 0) {
            applyGuard(attacker, this.targets[b1].active);
            applyDodge(this.targets[b1]);
          } 
        }  
    } 
    this.actionCounter++;
  }
  
  /**
   * Each target is checked on its own: one that fails the check gets no status, the later ones
   * still may.
   */
  private void applySkillEffects(Hero[] units) {
    for (byte b = 0; b < units.length; b++) {
      if (!canApplySkill(units[b], this.currentSkill))
        continue; 
      units[b].status[this.currentSkill.statusIndex][0] = this.currentSkill.duration;
      units[b].status[this.currentSkill.statusIndex][1] = this.currentSkill.strength;
    } 
  }
  
  /**
   * Refused when the skill sets no status (row 0), the target missed or is dead, the chance roll
   * fails, or an active status in that row is already stronger. An equal or weaker one is
   * overwritten, which refreshes its duration. Row 5 ignores isImmune; every other row is blocked
   * by it.
   */
  private boolean canApplySkill(Hero target, Skill skill) {
    if (skill.statusIndex == 0 || !target.active || 
      !Painter.roll(this.currentSkill.chance) || (target.status[this.currentSkill.statusIndex][0] != 0 && target.status[this.currentSkill.statusIndex][1] > this.currentSkill.strength) || target.hp <= 0)
      return false; 
    switch (skill.statusIndex) {
      case 5:
        return true;
    } 
    return !target.isImmune;
  }
  
  /**
   * Item timeline on phaseStep: 0 cast pose, 9 idle plus an effect on each target, 14 hp restore,
   * 18 mp restore, 26 finish. A zero restore amount jumps phaseStep forward (to 17 or 25) past the
   * waiting frames.
   */
  private void useItemStep(Hero user) {
    if (phaseStep == 0)
      setAction(user, Hero.STATE_CAST); 
    if (phaseStep == 9) {
      setAction(user, Hero.STATE_IDLE);
      for (byte b = 0; b < this.targets.length; b++)
        EffectRenderer.addEffect(this.targets[b].posX, this.targets[b].posY, 13, 0, this.targets[b].posY + 31); 
    } 
    // calcDamage turns the item's power and amount into a restore value from each target's maxHp
    // or maxMp; results are capped at the maximum.
    if (phaseStep >= 14) {
      for (byte b = 0; b < this.targets.length; b++) {
        if (phaseStep == 14) {
          short s = (short)game.calcDamage(this.currentItem.power, this.targets[b].maxHp, this.currentItem.amount);
          if (s != 0) {
            addFloatingText(s, 1, this.targets[b].posX, this.targets[b].posY);
            this.targets[b].hp += s;
            this.targets[b].hp = Math.min(this.targets[b].hp, this.targets[b].maxHp);
          } else {
            phaseStep = 17;
          } 
        } 
        if (phaseStep == 18) {
          short s = (short)game.calcDamage(this.currentItem.magicPower, this.targets[b].maxMp, this.currentItem.magicSpread);
          if (s != 0) {
            addFloatingText(s, 1, this.targets[b].posX, this.targets[b].posY);
            this.targets[b].mp += s;
            this.targets[b].mp = (short)Math.min(this.targets[b].mp, this.targets[b].maxMp);
          } else {
            phaseStep = 25;
          } 
        } 
      } 
    } 
    phaseStep++;
    // At 26 the item's useEffect is applied to the first target and the turn ends.
    if (phaseStep >= 26) {
      game.applyEffect(this.currentItem.useEffect, this.targets[0]);
      endTurn(user);
    } 
  }
  
  /**
   * Skips setState when the unit is already in that state, so per-frame callers do not enter the
   * same state again.
   */
  private void setAction(Hero unit, byte state) {
    if (unit.state == state)
      return; 
    unit.setState(state);
  }
  
  /**
   * Each entry is {value, type, x, y, frame}. frame indexes floatOffsets for a rising motion, and
   * the entry is removed after the last offset. Stepping b back keeps the next entry from being
   * skipped.
   */
  private void drawFloatingTexts() {
    for (byte b = 0; b < this.floatingTexts.size(); b++) {
      int[] text = (int[])this.floatingTexts.elementAt(b);
      int width = 13;
      int height = 17;
      int image = 0;
      // Types 0 and 1 draw digits from sheets 18 and 19; types 2 and 3 draw the left or right
      // 42×22 cell of sheet 168.
      switch (text[1]) {
        case 0:
          image = 18;
          width = 13;
          height = 17;
          break;
        case 1:
          image = 19;
          width = 13;
          height = 17;
          break;
        case 2:
          image = 168;
          width = 42;
          height = 22;
          break;
        case 3:
          image = 168;
          width = 42;
          height = 22;
          break;
      } 
      if (text[1] == 2) {
        Painter.drawSprite(image, text[2] - width / 2, text[3] + this.floatOffsets[1][text[4]], 0, 0, 42, 22, 36, (byte)0, text[3] + 31);
      } else if (text[1] == 3) {
        Painter.drawSprite(image, text[2] - width / 2, text[3] + this.floatOffsets[1][text[4]], 42, 0, 42, 22, 36, (byte)0, text[3] + 31);
      } else {
        // Digits are centred: total width is width per digit plus 1 pixel between digits. Example:
        // 25 has two digits, 13*2 + 1 = 27, so drawing starts 13 pixels left of x.
        byte digits = (byte)Painter.digitCount(text[0]);
        Painter.drawTile(text[0], image, text[2] - (width * digits + digits - 1) / 2 + this.floatOffsets[0][text[4]], text[3] + this.floatOffsets[1][text[4]], width, height, 1, 3, text[3] + 31);
      } 
      if (++text[4] >= this.floatOffsets[0].length) {
        this.floatingTexts.removeElementAt(b);
        b--;
      } 
    } 
  }
  
  /**
   * Zero values are dropped, so a zero-damage hit shows nothing; marker types 2 and 3 are added
   * with value 1 so they pass this check.
   */
  private void addFloatingText(int value, int type, int x, int y) {
    if (value == 0)
      return; 
    this.floatingTexts.addElement(new int[] { value, type, x, y, 0 });
  }
  
  /**
   * Every mode change zeroes menuCursor and the page index, remembers the old mode and reopens
   * input.
   */
  public void setMode(byte newMode) {
    menuCursor = 0;
    this.previousMode = this.mode;
    this.mode = newMode;
    this.inputReady = true;
    GameCanvas.pageIndex = 0;
  }
  
  /**
   * Background and bottom panel are drawn first; while paused the overlays after them are skipped.
   */
  private void drawMenuBar() {
    drawBackground(backgroundImages[game.mapView.battleBg]);
    Painter.drawSheet(16, WorldMap.cameraX, WorldMap.cameraY + WorldMap.screenHeight, 36, (byte)0, 620);
    Painter.drawSheet(16, WorldMap.cameraX + WorldMap.screenWidth / 2, WorldMap.cameraY + WorldMap.screenHeight, 36, (byte)1, 620);
    if (paused)
      return; 
    // The auto label blinks, shown on 3 of every 6 frames.
    if (autoBattle && GameCanvas.frame % 6 < 3)
      Painter.drawText((byte)4, "自动", WorldMap.cameraX + 120, WorldMap.cameraY + 50, 33, 0, 16711680, 9999); 
    Painter.drawSheet(12, WorldMap.cameraX + 3, WorldMap.cameraY + WorldMap.screenHeight - 2, 36, (byte)0, 620);
    Painter.drawSheet(12, WorldMap.cameraX + 215, WorldMap.cameraY + WorldMap.screenHeight - 2, 36, (byte)1, 620);
    drawPartyRow(WorldMap.cameraX, WorldMap.cameraY + WorldMap.screenHeight - 66);
  }
  
  private void drawBackground(short image) {
    Painter.drawSheet(image, WorldMap.cameraX, WorldMap.cameraY, 20, (byte)0, 2);
    game.drawMask(0, 1);
  }
  
  /**
   * Order: background and menu bar, floating numbers, enemies, party, then the mode's overlay.
   * Mode 11 advances here, once per drawn frame.
   */
  public void draw() {
    drawMenuBar();
    drawFloatingTexts();
    int i;
    for (i = 0; i < enemyUnits.length; i++)
      enemyUnits[i].draw(); 
    for (i = 0; i < this.playerUnits.length; i++)
      this.playerUnits[i].draw(); 
    if (paused)
      game.drawMask(0, 1); 
    switch (this.mode) {
      case 0:
        showBattleStart();
        break;
      case 2:
        showActionScene();
        break;
      case 10:
        drawSkillList(this.playerUnits[this.selectedIndex], WorldMap.cameraX, WorldMap.cameraY, 800);
        break;
      case 7:
        drawBag(WorldMap.cameraX, WorldMap.cameraY, 800);
        break;
      case 4:
        switch (this.previousMode) {
          case 2:
          case 7:
          case 10:
            drawTargetHighlight(this.category);
            break;
        } 
        break;
      case 11:
        checkBattleEnd();
        break;
      case 12:
        this.screen.drawShopPage(WorldMap.cameraX, WorldMap.cameraY, this.screen.shopItems, 800);
        break;
      case 13:
        this.screen.drawShopPage(WorldMap.cameraX, WorldMap.cameraY, this.screen.shopItems, 800);
        this.screen.drawBuyPanel(WorldMap.cameraX, WorldMap.cameraY, 810);
        break;
    } 
  }
  
  /**
   * Starting target cursor: the acting hero's own slot for categories 0, 1, 2, 5 and 6, the first
   * living enemy for 3, 4 and 7, and 0 otherwise.
   */
  private int nextActiveIndex() {
    switch (this.category) {
      case 2:
      case 6:
      case 5:
      case 1:
      case 0:
        return this.selectedIndex;
      case 3:
      case 4:
      case 7:
        return findAliveIndex(true);
    } 
    return 0;
  }
  
  /**
   * Returns the first index with hp above 0 on the chosen side, or 0 when every unit there is
   * down.
   */
  private byte findAliveIndex(boolean enemies) {
    if (enemies) {
      for (byte b = 0; b < enemyUnits.length; b++) {
        if (enemyUnits[b].hp > 0)
          return b; 
      } 
      return 0;
    } 
    for (byte b = 0; b < this.playerUnits.length; b++) {
      if (this.playerUnits[b].hp > 0)
        return b; 
    } 
    return 0;
  }
  
  /**
   * Every skill change takes its category from the skill and clears partnerSlot.
   */
  public void setSkill(int skillId) {
    this.currentSkill = GameWorld.skills[skillId];
    this.category = this.currentSkill.category;
    this.partnerSlot = -1;
  }
  
  /**
   * Items take their category from targetKind and keep the current partnerSlot.
   */
  private void setItem(byte itemId) {
    this.currentItem = GameWorld.items[itemId];
    this.category = this.currentItem.targetKind;
  }
  
  /**
   * Where the cursor may rest: never for group or self categories (0, 2, 4, 6), a living hero for
   * 1 and 8, a living enemy for 3 and 7, a fallen hero for 5. Out-of-range slots return false,
   * which keeps cursor moves inside the arrays.
   */
  private boolean canTarget(byte category, int slot) {
    switch (category) {
      case 6:
      case 4:
      case 2:
      case 0:
        return false;
      case 1:
      case 8:
        return (slot >= 0 && slot <= this.playerUnits.length - 1) ? ((this.playerUnits[slot].hp > 0)) : false;
      case 3:
      case 7:
        return (slot >= 0 && slot <= enemyUnits.length - 1) ? ((enemyUnits[slot].hp > 0)) : false;
      case 5:
        return (slot >= 0 && slot <= this.playerUnits.length - 1) ? ((this.playerUnits[slot].hp <= 0)) : false;
    } 
    return false;
  }
  
  /**
   * Same as canTarget, except group and self categories are always valid, because confirming them
   * ignores the cursor.
   */
  private boolean isValidTarget(byte category, int slot) {
    switch (category) {
      case 6:
      case 4:
      case 2:
      case 0:
        return true;
      case 1:
      case 8:
        return (slot >= 0 && slot <= this.playerUnits.length - 1) ? ((this.playerUnits[slot].hp > 0)) : false;
      case 3:
      case 7:
        return (slot >= 0 && slot <= enemyUnits.length - 1) ? ((enemyUnits[slot].hp > 0)) : false;
      case 5:
        return (slot >= 0 && slot <= this.playerUnits.length - 1) ? ((this.playerUnits[slot].hp <= 0)) : false;
    } 
    return false;
  }
  
  private void drawEnemyBars() {
    for (byte b = 0; b < enemyUnits.length; b++) {
      if (enemyUnits[b].hp > 0)
        drawHpBar(enemyUnits[b], enemyUnits[b].posX, enemyUnits[b].posY - 4, enemyUnits[b].posY + 31); 
    } 
  }
  
  /**
   * Fill width is hp*40/maxHp, so maxHp must be nonzero. Example: 30 of 120 hp fills 10 of 40
   * pixels.
   */
  private void drawHpBar(Hero unit, int x, int y, int depth) {
    Painter.drawBar((byte)1, x - 20, y, 40, 4, true, 36, 3355443, depth);
    Painter.drawBar((byte)1, x - 20, y, unit.hp * 40 / unit.maxHp, 4, true, 36, 16711680, depth);
    Painter.drawBar((byte)1, x - 20, y, 40, 4, false, 36, 6684672, depth);
  }
  
  /**
   * For categories 7 and 8, picks the second slot beside menuCursor: from 0 try 1 then 2, from 1
   * try 2 then 0, from 2 try 0 then 1. Returns -1 for other categories, other cursor values, or
   * when neither slot is allowed. Example: cursor 1 with slot 2 dead gives 0.
   */
  private int findPartner(byte category) {
    if (category == 8 || category == 7)
      switch (menuCursor) {
        case 2:
          if (canTarget(category, 0))
            return 0; 
          if (canTarget(category, 1))
            return 1; 
          break;
        case 1:
          if (canTarget(category, 2))
            return 2; 
          if (canTarget(category, 0))
            return 0; 
          break;
        case 0:
          if (canTarget(category, 1))
            return 1; 
          if (canTarget(category, 2))
            return 2; 
          break;
      }  
    return -1;
  }
  
  private void drawTargetHighlight(int category) {
    drawPlayerCursor(this.playerUnits[this.selectedIndex].posX, this.playerUnits[this.selectedIndex].posY);
    // altTarget is rewritten on every drawn frame, and confirming in mode 4 copies it, so the
    // partner shown is the one used.
    this.altTarget = findPartner((byte)category);
    switch (category) {
      case 6:
        this.screen.drawTitleBar("全部");
        for (byte b1 = 0; b1 < enemyUnits.length; b1++) {
          if (enemyUnits[b1].hp > 0)
            drawEnemyCursor(enemyUnits[b1].posX + 30, enemyUnits[b1].posY - 15, false); 
        } 
        for (byte b = 0; b < this.playerUnits.length; b++) {
          if (this.playerUnits[b].hp > 0)
            drawEnemyCursor(this.playerUnits[b].posX - 30, this.playerUnits[b].posY - 15, true); 
        } 
        break;
      case 4:
        drawEnemyBars();
        this.screen.drawTitleBar("敌方全体");
        for (byte b = 0; b < enemyUnits.length; b++) {
          if (enemyUnits[b].hp > 0)
            drawEnemyCursor(enemyUnits[b].posX + 30, enemyUnits[b].posY - 15, false); 
        } 
        break;
      case 3:
      case 7:
        drawEnemyBars();
        this.screen.drawTitleBar(enemyUnits[menuCursor].name + " " + (hideLevels ? "??" : (enemyUnits[menuCursor].level + "")) + "级");
        drawEnemyCursor(enemyUnits[menuCursor].posX + 30, enemyUnits[menuCursor].posY - 15, false);
        if (this.altTarget != -1)
          drawEnemyCursor(enemyUnits[this.altTarget].posX + 30, enemyUnits[this.altTarget].posY - 15, false); 
        break;
      case 2:
        this.screen.drawTitleBar("我方全体");
        for (byte b = 0; b < this.playerUnits.length; b++) {
          if (this.playerUnits[b].hp > 0)
            drawEnemyCursor(this.playerUnits[b].posX - 30, this.playerUnits[b].posY - 15, true); 
        } 
        break;
      case 1:
      case 5:
      case 8:
        this.screen.drawTitleBar(this.playerUnits[menuCursor].name);
        drawEnemyCursor(this.playerUnits[menuCursor].posX - 30, this.playerUnits[menuCursor].posY - 15, true);
        if (this.altTarget != -1)
          drawEnemyCursor(this.playerUnits[this.altTarget].posX - 30, this.playerUnits[this.altTarget].posY - 15, true); 
        break;
      case 0:
        this.screen.drawTitleBar(this.playerUnits[this.selectedIndex].name);
        drawEnemyCursor(this.playerUnits[this.selectedIndex].posX - 30, this.playerUnits[this.selectedIndex].posY - 15, true);
        break;
    } 
  }
  
  /**
   * Builds targets from the actor's side: for a hero (selectedIndex below 10) categories 3, 4 and
   * 7 read enemyUnits and 0, 1, 2, 5 and 8 read playerUnits; for an enemy actor the sides swap.
   * Category 6 takes every unit, living or not. Any other category leaves targets null.
   */
  public void selectTargets(int category) {
    this.targets = null;
    byte b;
    switch (category) {
      // Heroes fill the first slots and enemies follow in their order.
      case 6:
        this.targets = new Hero[this.playerUnits.length + enemyUnits.length];
        for (b = 0; b < this.playerUnits.length; b++)
          this.targets[b] = this.playerUnits[b]; 
        for (b = (byte)this.playerUnits.length; b < this.targets.length; b++)
          this.targets[b] = enemyUnits[b - this.playerUnits.length]; 
        break;
      // targets is sized to the living count, and each slot scans forward from b plus the number of
      // dead units skipped so far. Example: [dead, alive, alive] gives targets = [unit 1, unit 2].
      case 4: {
        this.targets = new Hero[countAlive(
            
            (this.selectedIndex < 10) ? enemyUnits : this.playerUnits)];
        if (this.selectedIndex < 10) {
          byte b2 = 0;
          for (b = 0; b < this.targets.length; b++) {
            for (byte b1 = (byte)(b + b2); b1 < enemyUnits.length; b1++) {
              if (enemyUnits[b1].hp > 0) {
                this.targets[b] = enemyUnits[b1];
                break;
              } 
              b2 = (byte)(b2 + 1);
            } 
          } 
          break;
        } 
        byte b1 = 0;
        for (b = 0; b < this.targets.length; b++) {
          for (byte b2 = (byte)(b + b1); b2 < this.playerUnits.length; b2++) {
            if (this.playerUnits[b2].hp > 0) {
              this.targets[b] = this.playerUnits[b2];
              break;
            } 
            b1 = (byte)(b1 + 1);
          } 
        } 
        break;
      }
      case 2: {
        this.targets = new Hero[countAlive(
            
            (this.selectedIndex < 10) ? this.playerUnits : enemyUnits)];
        if (this.selectedIndex < 10) {
          byte b2 = 0;
          for (b = 0; b < this.targets.length; b++) {
            for (byte b1 = (byte)(b + b2); b1 < this.playerUnits.length; b1++) {
              if (this.playerUnits[b1].hp > 0) {
                this.targets[b] = this.playerUnits[b1];
                break;
              } 
              b2 = (byte)(b2 + 1);
            } 
          } 
          break;
        } 
        byte b1 = 0;
        for (b = 0; b < this.targets.length; b++) {
          for (byte b2 = (byte)(b + b1); b2 < enemyUnits.length; b2++) {
            if (enemyUnits[b2].hp > 0) {
              this.targets[b] = enemyUnits[b2];
              break;
            } 
            b1 = (byte)(b1 + 1);
          } 
        } 
        break;
      }
      // Single target from targetSlot, with no life check here; mode 4 validated it for heroes.
      case 3:
        this.targets = new Hero[1];
        this.targets[0] = (this.selectedIndex < 10) ? enemyUnits[this.targetSlot] : this.playerUnits[this.targetSlot];
        break;
      case 7:
        if (this.partnerSlot != -1) {
          this.targets = new Hero[2];
          this.targets[0] = (this.selectedIndex < 10) ? enemyUnits[this.targetSlot] : this.playerUnits[this.targetSlot];
          this.targets[1] = (this.selectedIndex < 10) ? enemyUnits[this.partnerSlot] : this.playerUnits[this.partnerSlot];
        } else {
          this.targets = new Hero[1];
          this.targets[0] = (this.selectedIndex < 10) ? enemyUnits[this.targetSlot] : this.playerUnits[this.targetSlot];
        } 
        break;
      // Own-side single target; for an enemy actor with category 0, selectTargetIndex set
      // targetSlot to its own slot.
      case 0:
      case 5:
      case 1:
        this.targets = new Hero[1];
        this.targets[0] = (this.selectedIndex < 10) ? this.playerUnits[this.targetSlot] : enemyUnits[this.targetSlot];
        break;
      case 8:
        if (this.partnerSlot != -1) {
          this.targets = new Hero[2];
          this.targets[0] = (this.selectedIndex < 10) ? this.playerUnits[this.targetSlot] : enemyUnits[this.targetSlot];
          this.targets[1] = (this.selectedIndex < 10) ? this.playerUnits[this.partnerSlot] : enemyUnits[this.partnerSlot];
        } else {
          this.targets = new Hero[1];
          this.targets[0] = (this.selectedIndex < 10) ? this.playerUnits[this.targetSlot] : enemyUnits[this.targetSlot];
        } 
        break;
    } 
  }
  
  /**
   * Counts units with hp above 0; sizes the group target arrays in selectTargets.
   */
  byte countAlive(Hero[] units) {
    byte count = 0;
    for (byte b2 = 0; b2 < units.length; b2++) {
      if (units[b2].hp > 0)
        count++; 
    } 
    return count;
  }
  
  private void showBattleStart() {
    if (paused)
      return; 
    this.screen.drawTitleBar("战斗即将开始！");
  }
  
  /**
   * With autoBattle set, this starts the turn from draw as well as from update; startAutoTurn
   * leaves mode 2, so whichever runs first in that mode takes the turn.
   */
  private void showActionScene() {
    if (autoBattle) {
      startAutoTurn();
    } else {
      drawPlayerCursor(this.playerUnits[this.selectedIndex].posX, this.playerUnits[this.selectedIndex].posY);
      drawMenu(WorldMap.cameraX, WorldMap.cameraY + WorldMap.screenHeight - 66);
      this.screen.drawTitleBar(this.playerUnits[this.selectedIndex].name + "行动中");
    } 
  }
  
  /**
   * Cards are 57 pixels apart, starting 38 pixels from x.
   */
  private void drawPartyRow(int x, int y) {
    for (byte b = 0; b < this.playerUnits.length; b++)
      this.screen.drawCharacterCard(this.playerUnits[b], x + 38 + b * 57, y, b, 620); 
  }
  
  /**
   * False during the intro and whenever selectedIndex is greater than 10.
   */
  boolean isSelected(int index) {
    if (this.mode == 0 || this.selectedIndex > 10)
      return false; 
    return this.selectedIndex == index;
  }
  
  /**
   * Five command icons 29 pixels apart, cut from a 26×13 strip with the highlighted one from its
   * second row. The sixth command appears only when flagBuffer[35] is 1, and the marker at 35 +
   * 116 covers icon 4 when canEscape is false.
   */
  private void drawMenu(int x, int y) {
    Painter.drawSheet(9, x, y, 36, (byte)0, 620);
    Painter.drawSheet(9, x + 120, y, 36, (byte)1, 620);
    byte b;
    for (b = 0; b < 5; b++)
      Painter.drawSprite(17, x + 35 + b * 29, y - 3, 26 * b, (b == menuCursor) ? 13 : 0, 26, 13, 36, (byte)0, 620); 
    if (SceneLoader.flagBuffer[35] == 1) {
      Painter.drawSprite(23, x + 5 + 175, y - 3, (5 == menuCursor) ? 31 : 0, 25, 31, 18, 36, (byte)0, 620);
      if (5 == menuCursor) {
        Painter.drawSprite(23, x + 5 + 175 + 8, y - 3 - 18, 8, 0, 15, 25, 36, (GameCanvas.frame % 2 == 0) ? (byte)0 : (byte)1, 620);
      } else {
        Painter.drawSprite(23, x + 5 + 175 + 7, y - 3 - 18, 38, 0, 17, 25, 36, (GameCanvas.frame % 2 == 0) ? (byte)0 : (byte)1, 620);
      } 
    } 
    if (!canEscape)
      Painter.drawSheet(187, x + 35 + 116, y - 3, 36, (byte)0, 620); 
  }
  
  /**
   * The cursor bobs through rows 0, 1, 2, 1 of an 8-pixel-high strip, one step per frame.
   */
  public void drawPlayerCursor(int x, int y) {
    byte[] bob = { 0, 1, 2, 1 };
    Painter.drawSprite(11, x - 11, y + 4, 0, bob[GameCanvas.frame % bob.length] * 8, 22, 8, 36, (byte)0, 31);
  }
  
  /**
   * Cycles three 16-pixel cells, holding each for two frames; flip mirrors the sprite for cursors
   * on the hero side.
   */
  public void drawEnemyCursor(int x, int y, boolean flip) {
    byte[] bob = { 0, 0, 1, 1, 2, 2, 1, 1 };
    Painter.drawSprite(10, x - 8, y + 9, bob[GameCanvas.frame % bob.length] * 16, 0, 16, 13, 36, flip ? (byte)1 : (byte)0, y + 40);
  }
  
  /**
   * Sums exp over all enemies, fallen or not.
   */
  private int totalRewardPoints() {
    int sum = 0;
    for (byte b = 0; b < enemyUnits.length; b++)
      sum += enemyUnits[b].exp; 
    return sum;
  }
  
  private int totalGold() {
    int sum = 0;
    for (byte b = 0; b < enemyUnits.length; b++)
      sum += enemyUnits[b].goldReward; 
    return sum;
  }
  
  private boolean isPartyWiped() {
    for (byte b = 0; b < this.playerUnits.length; b++) {
      if (this.playerUnits[b].hp > 0)
        return false; 
    } 
    return true;
  }
  
  private boolean isEnemyWiped() {
    for (byte b = 0; b < enemyUnits.length; b++) {
      if (enemyUnits[b].hp > 0)
        return false; 
    } 
    return true;
  }
  
  /**
   * True when every living unit has acted this round; each true result also increments
   * turnCounter.
   */
  private boolean allUnitsReady() {
    for (byte b = 0; b < this.playerUnits.length; b++) {
      if (!this.playerUnits[b].ready && this.playerUnits[b].hp > 0)
        return false; 
    } 
    for (byte b = 0; b < enemyUnits.length; b++) {
      if (!enemyUnits[b].ready && enemyUnits[b].hp > 0)
        return false; 
    } 
    turnCounter++;
    return true;
  }
  
  /**
   * Starts a new round by clearing every unit's ready flag, living or not.
   */
  private void clearReadyFlags() {
    byte b;
    for (b = 0; b < this.playerUnits.length; b++)
      this.playerUnits[b].ready = false; 
    for (b = 0; b < enemyUnits.length; b++)
      enemyUnits[b].ready = false; 
  }
  
  /**
   * Draws slots with randomInt(length - 1) until one has hp above 0, so at least one enemy must be
   * alive.
   */
  private byte pickRandomEnemy() {
    byte slot;
    for (slot = (byte)game.randomInt(enemyUnits.length - 1); enemyUnits[slot].hp <= 0; slot = (byte)game.randomInt(enemyUnits.length - 1));
    return slot;
  }
  
  /**
   * Enemy target choice, read from the enemy's side: 1 a random living enemyUnits slot (its
   * allies), 0 its own slot, 3 a random living hero, and 0 for group and all other categories.
   */
  private byte selectTargetIndex(byte category) {
    byte b = 0;
    switch (category) {
      case 1:
        for (b = (byte)game.randomInt(enemyUnits.length - 1); enemyUnits[b].hp <= 0; b = (byte)game.randomInt(enemyUnits.length - 1));
        break;
      case 0:
        b = (byte)(this.selectedIndex - 10);
        break;
      case 3:
        for (b = (byte)game.randomInt(this.playerUnits.length - 1); this.playerUnits[b].hp <= 0; b = (byte)game.randomInt(this.playerUnits.length - 1));
        break;
      case 2:
      case 4:
      case 6:
        b = 0;
        break;
    } 
    return b;
  }
  
  /**
   * Returns the last unit with acting set, enemies taking precedence over heroes, as a hero index
   * or an enemy index plus 10; -1 when none.
   */
  private byte findCurrentActor() {
    byte actor = -1;
    for (byte b1 = 0; b1 < this.playerUnits.length; b1++) {
      if (this.playerUnits[b1].acting)
        actor = b1; 
    } 
    for (byte b1 = 0; b1 < enemyUnits.length; b1++) {
      if (enemyUnits[b1].acting)
        actor = (byte)(b1 + 10); 
    } 
    return actor;
  }
  
  /**
   * Picks the living unit with the highest agility that has not acted this round. The comparison
   * is strict, so ties go to the earlier unit and heroes beat enemies. Returns 0 when nobody
   * qualifies. Also resets the camera to 0, 0.
   */
  private byte pickNextActor() {
    byte next = 0;
    int fastest = -1;
    for (byte b1 = 0; b1 < this.playerUnits.length; b1++) {
      if (!this.playerUnits[b1].ready && this.playerUnits[b1].hp > 0 && getSpeed(this.playerUnits[b1]) > fastest) {
        fastest = getSpeed(this.playerUnits[b1]);
        next = b1;
      } 
    } 
    for (byte b1 = 0; b1 < enemyUnits.length; b1++) {
      if (!enemyUnits[b1].ready && enemyUnits[b1].hp > 0 && getSpeed(enemyUnits[b1]) > fastest) {
        fastest = getSpeed(enemyUnits[b1]);
        next = (byte)(b1 + 10);
      } 
    } 
    WorldMap.setCameraPos(0, 0);
    return next;
  }
  
  /**
   * Turn order uses agility alone.
   */
  private int getSpeed(Hero unit) {
    return unit.agility;
  }
}
