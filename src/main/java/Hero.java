/**
 * Models one battle unit, hero or enemy: its stats, its equipment-derived values and a per-tick
 * animation state machine. setType builds a hero, and recalcStats rebuilds that hero's stats from
 * growth plus equipment. init builds an enemy from an enemyData row, a tierStats row and the
 * level-gap cuts of applyStatusDecay. Each tick, updateAnimation picks frame and step tables for
 * the state and class, updateFrame moves the unit, and draw paints it with its status effects.
 * setState restarts at frame 0. Attack and cast states hold their last frame and call
 * game.nextStep, while setTarget and the home position from reset steer the moves back.
 */
public final class Hero {

    /**
     * Values of the state field that updateAnimation switches on. STATE_CAST is 12, out of order
     * with the rest. When the unit's class has no case for a state, that tick ends without calling
     * updateFrame.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_CAST_LOOP = 1;
    public static final byte STATE_PAIN = 2;
    /**
     * A four-frame loop whose x steps 1, 0, -1 and 0 add up to 0, so the unit shakes in place for
     * as long as the state lasts. Heroes of class 2 have no case for it.
     */
    public static final byte PART_3 = 3;
    public static final byte STATE_DIE = 4;
    public static final byte STATE_ATTACK = 5;
    public static final byte STATE_CAST = 12;
    public static final byte STATE_RETURN = 6;
    public static final byte STATE_STEP_BACK = 7;
    /**
     * Multi-step moves for some hero classes: PART_8 exists for classes 0 and 3, PART_9 for
     * classes 0, 1 and 3, and PART_11 only for class 0. Each one holds its last frame and calls
     * game.nextStep.
     */
    public static final byte PART_8 = 8;
    public static final byte PART_9 = 9;
    public static final byte PART_11 = 11;
    public static final byte PART_30 = 30;
    
    
    /*enum*/public byte state;
    
    /*position*/public int posX, posY;
    
    /*delta position table*/public short [][] offsets;
    /*skip a frame*/public boolean isSkipped;

    /*animation frame*/public int frame;
    /*animation frames*/public byte [] frames;
    
    /**
     * Never assigned in this class. It negates every x step in updateFrame, picks the anchor
     * column and the draw path, and sends updateAnimation to the enemy tables, which do not depend
     * on classId.
     */
    boolean isEnemy;
    
    /*drawing position*/int drawX, drawY;
    /*home position*/int homeX, homeY;
    /*target position*/short targetX, targetY;
    /*current frame id*/byte frameId;

    /**
     * Static, so every unit shares it: it holds the state that the latest setState call on any
     * unit replaced.
     */
    public static /*previous state*/byte prevState;

    /**
     * applyGrowth always sets escapeChance to this. recalcStats keeps it unless an item of kind 10
     * raises escapeChance to 100.
     */
    static final byte BASE_ESCAPE_CHANCE = 55; // attributes
    /**
     * Indexes characterNames, heroBaseStats and heroGrowth. setType copies it into classId, which
     * selects the sprite and animation tables.
     */
    public byte type;
    String name;
    byte[] skillIds;

    /**
     * Effect index looked up by name in setType and init. A value of -1 makes draw return at once.
     */
    short sprite;
    
    /**
     * Read by getTier, getTierIndex and getLevelGap, and multiplied by each growth value in
     * applyGrowth.
     */
    byte level = 1;
    int hp;
    int maxHp;
    /**
     * Cap for rage. applyGrowth resets it to 100, recalcStats adds the values of kind-14 items,
     * and setType fills rage up to it.
     */
    short maxStat = 100;
    int exp;
    /**
     * Recomputed from game.expNeeded on each recalcStats call.
     */
    int expToNext;
    byte agility;
    short atk;
    
    short maxMp;
    short mp;
    short rage;
    
    short def;
    short mag;
    short spd;
    
    /**
     * Reset to 5 by applyGrowth for heroes and by init for enemies. For enemies, the level-gap cut
     * in applyStatusDecay can bring it down to 0.
     */
    byte evasion;
    byte critChance;
    
    /**
     * These four start at 0 in applyGrowth. recalcStats then adds the values of item kinds 2, 4, 1
     * and 3 in that order.
     */
    byte physResist;
    byte magResist;
    byte atkBonus;
    byte magBonus;
    
    /**
     * For heroes, set only from kind-9 and kind-8 items; for enemies, from enemyData columns 6 and
     * 7. applyStatusDecay may clear both.
     */
    boolean isImmune;
    boolean canStrikeAgain;
    
    /**
     * For heroes, capped at 100 by recalcStats after the item bonus. For enemies, taken straight
     * from enemyData column 8.
     */
    byte counterChance;
    short lifeSteal;
    
    /**
     * Set per enemy by applyStats. applyStatusDecay triples it in elite battles or cuts it by the
     * level gap, and never leaves it below 1.
     */
    short goldReward;
    /*buff list*/short[][] status;
    
    byte escapeChance;
    boolean critical;
    boolean acting;
    int[] damages;

    byte skillPattern;
    boolean active;
    
    static byte maxLevel = 60;
    /*equip slots*/byte[][] equipSlots = new byte[3][3];
    boolean ready;
    /**
     * Equals type for heroes and comes from enemyData column 1 for enemies. It picks the sprite
     * name, the frameAnchors row when it is below 3, and the hero animation tables.
     */
    byte classId;

    public static final byte STAT_0 = 0;
    public static final byte STAT_1 = 1;
    public static final byte STAT_2 = 2;
    public static final byte STAT_3 = 3;
    public static final byte STAT_4 = 4;
    public static final byte STAT_5 = 5;
    public static final byte STAT_6 = 6;
    public static final byte STAT_7 = 7;
    public static final byte STAT_8 = 8;
    public static final byte SIDE_0 = 0;
    public static final byte SIDE_1 = 1;

    /**
     * Must be set before recalcStats, draw or updateAnimation run, since they call into it for
     * expNeeded, drawing and nextStep.
     */
    public GameWorld game;

    public static final byte ATTR_0 = 0;
    public static final byte ATTR_1 = 1;
    public static final byte ATTR_2 = 2;
    public static final byte ATTR_3 = 3;
    public static final byte ATTR_4 = 4;
    public static final byte ATTR_5 = 5;
    public static final byte BONUS_1 = 1;
    public static final byte BONUS_2 = 2;
    public static final byte BONUS_3 = 3;
    public static final byte BONUS_4 = 4;
    public static final byte BONUS_5 = 5;
    public static final byte BONUS_6 = 6;
    public static final byte BONUS_7 = 7;
    public static final byte BONUS_8 = 8;
    public static final byte BONUS_9 = 9;
    public static final byte BONUS_10 = 10;
    public static final byte BONUS_11 = 11;
    public static final byte BONUS_12 = 12;
    public static final byte BONUS_13 = 13;
    public static final byte BONUS_14 = 14;

    /**
     * Only stores the world. Every stat keeps its field default until setType or init fills it,
     * and reset must run before draw because reset allocates status.
     */
    public Hero(GameWorld game) {
        this.game = game;
    }

    /**
     * Argument for Painter.chance in applyStatusDecay. Each level adds 3: level 20 gives 50 and
     * level 30 gives 80.
     */
    int getLevelOffset() {
        return (level - 20) * 3 + 50;
    }

    /**
     * Adjusts an enemy after applyStats. In an elite battle, maxHp is multiplied by 4 and atk by
     * 107/100 (atk 200 becomes 214), mag copies atk, and exp and goldReward triple. Otherwise, a
     * level of at least 20 that passes Painter.chance(getLevelOffset()) keeps its traits. A lower
     * level, or a failed roll, clears the resistances, flags, counterChance and lifeSteal. The
     * level-gap cuts below run in every case.
     */
    void applyStatusDecay() {
        // Elite scaling multiplies the tier values from applyStats, so init must call applyStats
        // first. init fills hp only afterwards, from the raised maxHp.
        if (GameWorld.eliteBattle) {
            maxHp *= 4;
            atk = (short) (atk * 107 / 100);
            mag = atk;
            exp *= 3;
            goldReward *= 3;
        } else if (level < 20 || !Painter.chance(getLevelOffset())) {

            // Gates the clearing: when needRefresh is false, traits from enemyData survive even a
            // failed roll.
            if (GameWorld.needRefresh) {
                // 将全部状态设置为0和一些标记
                this.physResist = 0;
                this.magResist = 0;
                this.isImmune = false;
                this.canStrikeAgain = false;
                this.counterChance = 0;
                this.lifeSteal = 0;
            }
        }

        // 根据等级差削弱属性
        byte levelGap = this.getLevelGap();
        // A gap of 5 takes 50 from agility (never below 1) and 10 from evasion and critChance (never below
        // 0). The cut to spirit and goldReward is capped at 50 percent: a gap of 3 takes 30 percent
        // (spirit 100 becomes 70), and any gap of 5 or more takes half. Spirit stays at least 2
        // and goldReward at least 1.
        this.agility = (byte) (this.agility - levelGap * 10);
        this.agility = (byte) Math.max(this.agility, 1);
        this.evasion = (byte) (this.evasion - levelGap * 2);
        this.evasion = (byte) Math.max(this.evasion, 0);
        this.critChance = (byte) (this.critChance - levelGap * 2);
        this.agility = (byte) Math.max(this.agility, 1);
        this.critChance = (byte) Math.max(this.critChance, 0);
        this.exp -= this.exp * Math.min(levelGap * 10, 50) / 100;
        this.goldReward -= this.goldReward * Math.min(levelGap * 10, 50) / 100;
        this.exp = Math.max(2, this.exp);
        this.goldReward = (short) Math.max(1, this.goldReward);
    }

    /**
     * Returns how far GameWorld.averageLevel (cast to byte) exceeds this level, but only when that
     * lead is more than 2. Average 15 against level 10 gives 5, while average 12 against level 10
     * gives 0. The result is therefore 0 or at least 3, so the cuts in applyStatusDecay start at
     * 10 per gap level, that is from 30.
     */
    byte getLevelGap() {
        byte averageLevelDiff = (byte) GameWorld.averageLevel();
        if (averageLevelDiff - level > 2) {
            averageLevelDiff -= level;
        } else {
            averageLevelDiff = 0;
        }
        return averageLevelDiff;
    }

    /**
     * Takes the current position as home, which the pain, STATE_RETURN and STATE_STEP_BACK states snap back to.
     * auras is reallocated as 8 by 2, so buffs are cleared.
     */
    public void reset() {
        homeX = posX;
        homeY = posY;
        critical = false;
        acting = false;
        damages = null;
        active = false;

        setState(STATE_IDLE);
        // setState has just set frame to 0, so the random start frame must be assigned after it or
        // it would be lost.
        frame = GameWorld.randomInt(7);
        // A fresh 8 by 2 table. playAuras reads column 0 of rows 2 to 6 on every draw, so draw
        // depends on this allocation.
        status = new short[8][2];
        ready = false;
    }

    /**
     * 设置类型
     */
    public void setType(byte typeId) {
        // Builds a player unit from the type tables. The order matters: recalcStats reads type,
        // equipSlots and level, and the final fills of hp, mp and rage need the maxima it
        // computes.
        this.type = typeId;
        this.name = EffectData.characterNames[this.type];
        // Column 6 of heroBaseStats is the starting level. applyGrowth skips this column when it
        // builds stats.
        this.level = (byte) EffectData.heroBaseStats[this.type][6];
        this.classId = this.type;

        // Hero sprites are looked up as "r" followed by classId, so type 2 looks up "r2".
        this.sprite = GameWorld.findEffectIndex(new StringBuffer().append("r").append(classId).toString());
        this.exp = 0;


	// 设置技能编号
        switch (this.type) {
            // Types 0 to 2 get fixed starting slots: equipment indices 0/3/6, 1/4/7 and 2/5/8 at
            // the ranks shown, with item id 0 in every slot.
            case 0:
                equipSlots = new byte[][]{{0, 0, 0}, {3, 0, 0}, {6, 0, 0}};
                this.skillIds = null; // no skill
                break;
            case 1:
                equipSlots = new byte[][]{{1, 1, 0}, {4, 0, 0}, {7, 0, 0}};
                this.skillIds = new byte[]{21};
                break;
            case 2:
                equipSlots = new byte[][]{{2, 2, 0}, {5, 2, 0}, {8, 2, 0}};
                this.skillIds = new byte[]{38, 41};
                break;
        }
        

        // hp still holds its old value and recalcStats first clamps it to the new maxHp. The next
        // three lines then fill hp, mp and rage to their maxima.
        this.recalcStats();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.rage = this.maxStat;
    }

    /**
     * Builds an enemy from row index of enemyData and enemySkills. name and level come from the
     * caller, not the row. The steps run in a fixed order: row fields, tier stats, evasion and
     * critChance set to 5, applyStatusDecay, and finally def, spd and maxMp zeroed with hp and mp
     * filled.
     */
    public void init(int index, int level, String name) {
        this.name = name;
        this.level = (byte) level;
        // enemyData row: 1 class, 2 tier override, 3 to 5 agility, evasion and critChance, 6 and 7 isImmune
        // and canStrikeAgain flags, 8 counterChance, 9 bonus key, 10 skillPattern.
        this.classId = EffectData.enemyData[index][1];
        
        // A nonzero value forces the tierStats row in getTierIndex; 0 lets the level choose it.
        byte tierBase = EffectData.enemyData[index][2];
        
        this.agility = EffectData.enemyData[index][3];
        this.evasion = EffectData.enemyData[index][4];
        this.critChance = EffectData.enemyData[index][5];
        this.isImmune = EffectData.enemyData[index][6] != 0;
        this.canStrikeAgain = EffectData.enemyData[index][7] != 0;
        this.counterChance = EffectData.enemyData[index][8];
        this.lifeSteal = (short) Painter.bonusFor(EffectData.enemyData[index][9]);
        this.skillPattern = EffectData.enemyData[index][10];
        // Enemy sprites are looked up as "f" followed by classId.
        this.sprite = GameWorld.findEffectIndex(new StringBuffer().append("f").append(classId).toString());
        // A null row leaves skillIds as it was, which for a new unit is null.
        if (EffectData.enemySkills[index] != null) { // 寻找有无拥有技能
            // Copies the row into a new array, so later changes to skillIds do not touch
            // enemySkills.
            this.skillIds = new byte[EffectData.enemySkills[index].length];
            for (int i = 0; i < this.skillIds.length; i++) {
                this.skillIds[i] = EffectData.enemySkills[index][i];
            }
        }
        // The row comes from getTierIndex and the scale from getTier. Level 28 with tierBase 0
        // uses row 5 with scale 2, so maxHp is tierStats[5][0] + 2 * tierStats[5][1] before the
        // random spread.
        applyStats(this.getTierIndex(tierBase), this.getTier());
        // applyStatusDecay below therefore cuts evasion and critChance from 5, and any gap of 3 or
        // more brings both to 0.
        evasion = 5;
        critChance = 5;
        // Runs before hp is filled, so in an elite battle hp starts at the quadrupled maxHp.
        applyStatusDecay();

        // Enemies keep def, spd and maxMp at 0, so mp is 0 as well.
        def = 0;
        spd = 0;
        maxMp = 0;
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Position of the level within its band, used as the growth multiplier in applyStats. Bands
     * start at 6, 13, 16, 21, 26, 31 and 36. Level 14 gives 1 and level 40 gives 4. A level below
     * 6 returns itself, so level 5 gives 5.
     */
    private int getTier() {
        if (this.level >= 36) { // 7
            return this.level - 36;
        } else if (this.level >= 31) { // 6
            return this.level - 31;
        } else if (this.level >= 26) { // 5
            return this.level - 26;
        } else if (this.level >= 21) { // 4
            return this.level - 21;
        } else if (this.level >= 16) { // 3
            return this.level - 16;
        } else if (this.level >= 13) { // 2
            return this.level - 13;
        } else if (this.level >= 6) { // 1
            return this.level - 6;
        }
        return this.level;
    }

    /**
     * Band number from 0 to 7, on the same boundaries as getTier: levels 16 to 20 give 3 and level
     * 40 gives 7. A nonzero tier argument is returned unchanged and wins over the level. The
     * result indexes tierStats.
     */
    private int getTierIndex(int tier) {
        if (tier != 0) {
            return tier;
        }
        if (this.level >= 36) {
            return 7;
        }
        if (this.level >= 31) {
            return 6;
        }
        if (this.level >= 26) {
            return 5;
        }
        if (this.level >= 21) {
            return 4;
        }
        if (this.level >= 16) {
            return 3;
        }
        if (this.level >= 13) {
            return 2;
        }
        if (this.level >= 6) {
            return 1;
        }
        return 0;
    }

    /**
     * The tierStats row holds base and per-step pairs: columns 0 and 1 for maxHp, 2 and 3 for atk,
     * 4 and 5 for exp, and 6 and 7 for goldReward. A row starting {100, 20} at scale 3 gives maxHp
     * 160.
     */
    private void applyStats(int tier, int scale) {
        maxHp = EffectData.tierStats[tier][0] + scale * EffectData.tierStats[tier][1];
        atk = (short) (EffectData.tierStats[tier][2] + scale * EffectData.tierStats[tier][3]);
        exp = EffectData.tierStats[tier][4] + scale * EffectData.tierStats[tier][5];
        goldReward = (short) (EffectData.tierStats[tier][6] + scale * EffectData.tierStats[tier][7]);
        // One Painter.chance(50) roll picks the direction of the spread. Either maxHp drops and
        // atk rises, or the reverse, by GameWorld.randomInt of level * 10 and of level.
        if (Painter.chance(50)) {
            maxHp -= GameWorld.randomInt(this.level * 10);
            atk += GameWorld.randomInt(this.level);
        } else {
            maxHp += GameWorld.randomInt(this.level * 10);
            atk -= GameWorld.randomInt(this.level);
        }
	// 几率加减hp和atk值
        mag = atk;
    }

    /**
     * Each of the six stats is base plus growth times level. For example, base 100, growth 12 at
     * level 5 gives maxHp 160. Column 7 of base is agility; column 6 is not read here.
     */
    void applyGrowth(short[] base, byte[] growth) {
        maxHp = base[0] + growth[0] * this.level;
        maxMp = (short) (base[1] + growth[1] * this.level);
        atk = (short) (base[2] + growth[2] * this.level);
        def = (short) (base[3] + growth[3] * this.level);
        mag = (short) (base[4] + growth[4] * this.level);
        spd = (short) (base[5] + growth[5] * this.level);
        agility = (byte) base[7];
        // Everything from here on is set to a base value. This lets recalcStats add equipment
        // bonuses with += on every call without them piling up across calls.
        evasion = 5;
        critChance = 5;
        escapeChance = BASE_ESCAPE_CHANCE;
        physResist = 0;
        magResist = 0;
        atkBonus = 0;
        magBonus = 0;
        maxStat = 100;
        // counterChance and lifeSteal start from the type's skills; recalcStats adds the item
        // values afterwards.
        counterChance = (byte) findCounterChance();
        lifeSteal = findLifeSteal();
        isImmune = false;
        canStrikeAgain = false;

    }

    /**
     * Rebuilds a hero's stats from scratch. applyGrowth sets the level-based values and baselines,
     * each slot's bonuses are added, and hp, mp and rage are clamped to the new maxima without
     * being refilled. It needs game set for expNeeded and must run again after any change to
     * level, type or equipSlots.
     */
    public void recalcStats() {

        applyGrowth(EffectData.heroBaseStats[this.type], EffectData.heroGrowth[this.type]);
        
        // Attribute kinds and item kinds are separate numberings: attribute kind 4 adds to maxHp,
        // while sumEquipBonus kind 4 below adds to magResist.
        atk += sumAttrBonus((byte) 0);
        def += sumAttrBonus((byte) 1);
        mag += sumAttrBonus((byte) 2);
        spd += sumAttrBonus((byte) 3);
        maxHp += sumAttrBonus((byte) 4);
        maxMp += sumAttrBonus((byte) 5);
        critChance += sumEquipBonus((byte) 6);


        // A kind-5 item raises agility by half, capped at 100: 60 becomes 90 and 80 becomes 100.
        agility = (byte) Math.min(100, this.sumEquipBonus((byte) 5) == 1 ? this.agility * 3 / 2 : this.agility); // 最大为100

        this.physResist += sumEquipBonus((byte) 2);
        this.magResist += sumEquipBonus((byte) 4);
        this.atkBonus += sumEquipBonus((byte) 1);
        this.magBonus += sumEquipBonus((byte) 3);

        // Flag kinds return 0 or 1 from sumEquipBonus, so == 1 means at least one slot holds an
        // item of that kind.
        this.canStrikeAgain = this.sumEquipBonus((byte) 8) == 1;
        this.isImmune = this.sumEquipBonus((byte) 9) == 1;
        // A kind-10 item sets escapeChance to 100; otherwise it stays at BASE_ESCAPE_CHANCE.
        this.escapeChance = this.sumEquipBonus((byte) 10) == 1 ? (byte) 100 : BASE_ESCAPE_CHANCE;
        // counterChance starts from findCounterChance and is capped at 100 after the item bonus.
        this.counterChance = (byte) Math.min(100, this.counterChance + sumEquipBonus((byte) 11));
        this.lifeSteal += sumEquipBonus((byte) 12);
        this.maxStat += sumEquipBonus((byte) 14);

        // These lines only clamp. A lower maximum trims the current value, but a higher maximum
        // does not refill it.
        this.hp = Math.min(this.hp, this.maxHp);
        this.mp = (short) Math.min(this.mp, this.maxMp);
        this.rage = (short) Math.min(this.rage, this.maxStat);
        this.expToNext = game.expNeeded(this.level);

        // Recomputed on every recalcStats call from game.firstHeroHasLevel. draw and the class-0
        // animation read it to choose the banner path and to add 15 to frameId.
        GameWorld.busy = game.firstHeroHasLevel();

    }

    /**
     * Only type 1 gets a value. The first of cases 35, 36 and 37 that hasSkill reports wins, and
     * the later ones are not added.
     */
    private short findLifeSteal() {
        if (this.type == 1) {
            if (GameWorld.hasSkill(this, 35)) {
                return GameWorld.skills[35].value;
            }
            if (GameWorld.hasSkill(this, 36)) {
                return GameWorld.skills[36].value;
            }
            if (GameWorld.hasSkill(this, 37)) {
                return GameWorld.skills[37].value;
            }
        }
        return 0;
    }

    /**
     * Only type 0 gets a value. The first of cases 18, 19 and 20 that hasSkill reports wins.
     */
    private short findCounterChance() {
	if (this.type == 0) {
                if (GameWorld.hasSkill(this, 18)) {
                    return GameWorld.skills[18].value;
                }
                if (GameWorld.hasSkill(this, 19)) {
                    return GameWorld.skills[19].value;
                }
                if (GameWorld.hasSkill(this, 20)) {
                    return GameWorld.skills[20].value;
                }
            }
        return 0;
    }

    /**
     * Walks all three slots and reads the item id in column 2. Value kinds 1, 2, 3, 4, 6, 11, 12
     * and 14 add GameWorld.getStarValue from each slot, so values 3, 0 and 5 sum to 8. Flag kinds
     * 5, 7, 8, 9 and 10 return 1 if any slot passes hasStarKind, else 0. Any other kind, such as 0
     * or 13, returns 0.
     */
    short sumEquipBonus(byte stat) {
        short sum = 0;
        for (int i = 0; i < this.equipSlots.length; i++) {
            byte itemId = this.equipSlots[i][2];
		switch (stat) {
			case 1:
				sum += GameWorld.getStarValue(itemId, 1);

				break;
			case 2:
				sum += GameWorld.getStarValue(itemId, 2);
				break;
			case 3:
				sum += GameWorld.getStarValue(itemId, 3);
				break;
			case 4:
				sum += GameWorld.getStarValue(itemId, 4);
				break;
			case 5:
				if (GameWorld.hasStarKind(itemId, 5)) {
					sum = 1;
				}

				break;
			case 6:
				sum+=GameWorld.getStarValue(itemId, 6);
				break;
			case 7:
				if (GameWorld.hasStarKind(itemId, 7)) {
					sum = 1;
				}
				break;
			case 8:
				if (GameWorld.hasStarKind(itemId, 8)) {
					sum = 1;
				}

				break;
			case 9:
				if (GameWorld.hasStarKind(itemId, 9)) {
					sum = 1;
				}

				break;
			case 10:
				if (GameWorld.hasStarKind(itemId, 10)) {
					sum = 1;
				}
				break;
			case 11:
				sum += GameWorld.getStarValue(itemId, 11);
				break;
			case 12:
				sum += GameWorld.getStarValue(itemId, 12);
				break;
			case 14:
				sum += GameWorld.getStarValue(itemId, 14);
				break;
		}

        }
        return sum;
    }
    
    /**
     * Each of the three slots is {equipment index, rank, item id}. Column 0 indexes
     * GameWorld.equips and column 1 is the rank passed to calcPower. In recalcStats, stats 0 to
     * 5 are atk, def, mag, spd, maxHp and maxMp; any other stat gives 0.
     */
    short sumAttrBonus(byte stat) {
        short sum = 0;
        // Each slot adds calcPower(base, perRank, rank) for the chosen attribute. With type 1's
        // starting slots, that is equips[1] at rank 1 plus equips[4] and equips[7] at rank 0.
        // equipIdx must be a valid index into GameWorld.equips.
        for (int i = 0; i < this.equipSlots.length; i++) {
            byte equipIdx = this.equipSlots[i][0];
            byte rank = this.equipSlots[i][1];
                switch (stat) {
                    case 0:

                        sum += GameWorld.calcPower(GameWorld.equips[equipIdx].atkBase, GameWorld.equips[equipIdx].atkPerRank, rank);

                        break;
                    case 1:

                        sum += GameWorld.calcPower(GameWorld.equips[equipIdx].defBase, GameWorld.equips[equipIdx].defPerRank, rank);

                        break;
                    case 2:

                        sum += GameWorld.calcPower(GameWorld.equips[equipIdx].magBase, GameWorld.equips[equipIdx].magPerRank, rank);

                        break;
                    case 3:

                        sum += GameWorld.calcPower(GameWorld.equips[equipIdx].spdBase, GameWorld.equips[equipIdx].spdPerRank, rank);

                        break;
                    case 4:

                        sum += GameWorld.calcPower(GameWorld.equips[equipIdx].hpBase, GameWorld.equips[equipIdx].hpPerRank, rank);

                        break;
                    case 5:
                        sum += GameWorld.calcPower(GameWorld.equips[equipIdx].mpBase, GameWorld.equips[equipIdx].mpPerRank, rank);

                        break;
                }

        }
        return sum;
    }

    public void draw() {
        // With sprite -1 nothing is drawn. A flipped hero in STATE_DIE disappears once it holds the
        // last of that state's 17 frames.
        if (sprite == -1 || isEnemy && state == STATE_DIE &&frame >= frames.length - 1) {
            return;
        }
        // Aura effects are queued before the sprite, and playAuras adds none once hp is 0 or
        // below.
        playAuras();
        // An enemy is drawn as one image at depth posY + 30. The mode argument is 1, except on the
        // odd death frames that set isSkipped, so it alternates while the unit fades off.
        if (isEnemy) {
            Painter.drawImage(sprite, drawX, drawY, 36, isEnemy && !isSkipped ? (byte) 1 : (byte) 0, posY + 30);
        } else {
            // A type-0 hero while busy first draws a banner at the cell offset chosen by
            // skillIcon(frameId), at depth posY + 31 against the sprite's posY + 30. Every other
            // hero draws only sprite and shadow. For heroes the flip argument isEnemy &&
            // !isSkipped is always false.
            if (!GameWorld.busy || type != 0) {
                Painter.drawAnimated(sprite, EffectData.spriteFrames[classId], EffectData.spriteParts[classId], drawX, drawY, frameId, isEnemy && !isSkipped, posY + 30);
                game.drawShadow(posX, posY, 24, 6, 0, 30);
            } else {
                game.drawBanner(posX + GameWorld.cellOffsets[0][game.skillIcon(frameId)], posY + GameWorld.cellOffsets[1][game.skillIcon(frameId)], posY + 31);
                Painter.drawAnimated(sprite, EffectData.spriteFrames[classId], EffectData.spriteParts[classId], drawX, drawY, frameId, isEnemy && !isSkipped, posY + 30);
                game.drawShadow(posX, posY, 24, 6, 0, 30);
            }
        }
    }


    /**
     * Rows 2 to 6 of status each trigger an effect when column 0 is nonzero, each on its own
     * period of GameCanvas.frame: 15, 4, 6, 8 and 8 ticks. Effects 17 and 23 take their mode from
     * isEnemy. Rows 5 and 6 spawn 15 px above the unit at depth posY + 29.
     */
    void playAuras() {
        if (hp <= 0) {
            return;
        }
        if (status[2][0] != 0 && GameCanvas.frame % 15 == 0) {
            EffectRenderer.addEffect(posX, posY, 17, isEnemy ? 1 : 0, posY + 31);
        }
        if (status[3][0] != 0 && GameCanvas.frame % 4 == 0) {
            EffectRenderer.addEffect(posX, posY, 23, isEnemy ? 1 : 0, posY + 31);
        }
        if (status[4][0] != 0 && GameCanvas.frame % 6 == 0) {
            EffectRenderer.addEffect(posX, posY, 24, 0, posY + 31);
        }
        if (status[5][0] != 0 && GameCanvas.frame % 8 == 0) {
            EffectRenderer.addEffect(posX, posY - 15, 29, 0, posY + 29);
        }
        if (status[6][0] != 0 && GameCanvas.frame % 8 == 0) {
            EffectRenderer.addEffect(posX, posY - 15, 30, 0, posY + 29);
        }
    }

    // update frame 
    void updateFrame() {
        // Runs once per tick, before frame is advanced, so frame must be below frames.length. The
        // current frame's step is added to posX and posY, with x negated for enemies, so steps
        // totalling +25 move an enemy 25 px left. A held last frame comes through here on every
        // tick and its step is added each time; the attack and cast tables end in 0, so holding
        // them does not move the unit.
        frameId = frames[frame];
        posX += offsets == null ? 0 : offsets[0][frame] * (isEnemy ? -1 : 1);
        posY += offsets == null ? 0 : offsets[1][frame];
        // Classes below 3 place the sprite by a per-frame anchor: x from column 0 for heroes and
        // column 1 for enemies, y from column 3. Other classes center the image on posX and set
        // drawY equal to posY.
        if (classId < 3) {
            drawX = posX - EffectData.frameAnchors[classId][frameId][isEnemy ? 1 : 0];
            drawY = posY + EffectData.frameAnchors[classId][frameId][3];
        } else {
            drawX = posX - Painter.getImage(sprite).getWidth() / 2;
            drawY = posY;
        }
    }

    /**
     * Advances the current state by one tick. Each case rebuilds frames and offsets, calls
     * updateFrame, fires one-off effects for the current frame, then advances frame. Loops wrap to
     * 0, and pain and step-back states call setState and snap home. Return states go idle and call
     * nextStep once. Attack, cast and special states hold their last index and call game.nextStep
     * on every held tick.
     */
    public void updateAnimation() {
        // Cleared on every tick; only the enemy death case sets it again.
        isSkipped = false;
        if (this.isEnemy) {
            switch (this.state) {

                case STATE_IDLE:// idle
                    // Enemy idle never advances frame. Every enemy table is all zeros, so frameId
                    // stays 0 and the tables only set timing and movement.
                    this.frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                    this.offsets = null;
                    updateFrame();
                    break;

                case STATE_CAST_LOOP:
                    // Loops eight frames and spawns effect 1 at posX, posY each time frame is 0.
                    this.frames = new byte[8];
                    this.offsets = null;
                    updateFrame();
                    if (this.frame == 0) {
                        EffectRenderer.addEffect(this.posX, this.posY, 1, 0, this.posY + 30);
                    }
                    if (++this.frame >= this.frames.length) {
                        this.frame = 0;
                    }
                    break;

                case STATE_CAST:
                    // Steps -15, -4, -3, -2 and -1, mirrored, carry the enemy 25 px right over
                    // frames 0 to 4. Effect 1 spawns at frame 5, and then frame 12 is held.
                    this.frames = new byte[13];
                    this.offsets = new short[][]{{-15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                    updateFrame();
                    if (this.frame == 5) {
                        EffectRenderer.addEffect(this.posX, this.posY, 1, 0, this.posY + 30);
                    }
                    if (++this.frame >= this.frames.length) {
                        this.frame = this.frames.length - 1;
                        game.nextStep();
                    }
                    break;

                case STATE_PAIN: // pain
                    // Steps 5, -2, 4, 0, -5 and -2 total 0 once mirrored, and the snap home
                    // afterwards clears any leftover.
                    this.frames = new byte[6];
                    this.offsets = new short[][]{{5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0}};
                    updateFrame();
                    if (++this.frame >= this.frames.length) {
                        setState(STATE_IDLE);
                        this.posX = this.homeX;
                        this.posY = this.homeY;
                    }
                    break;
                case PART_3:
                    this.frames = new byte[4];
                    this.offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                    updateFrame();
                    if (++this.frame >= this.frames.length) {
                        this.frame = 0;
                    }
                    break;

                case STATE_DIE:
                    // Frames 0 to 4 move the enemy 16 px left (10 + 3 + 2 + 1, mirrored). From
                    // frame 5 on, targetX and targetY are added as a step on every tick, including
                    // the held frame 16, rather than used as a point. draw stops showing the unit
                    // at frame 16.
                    this.frames = new byte[17];
                    this.offsets = new short[][]{{10, 3, 2, 1, 0, targetX, //x
                        targetX, targetX, targetX, targetX, targetX,//x
                        targetX, targetX, targetX, targetX, targetX, targetX,//x
                        0}, {0, 0, 0, 0, 0, targetY, //y
                        targetY, targetY, targetY, targetY, targetY,//y
                        targetY, targetY, targetY, targetY, targetY, targetY,//y
                        0}};
                    if (this.frame >= 5 && this.frame % 2 == 1) {
                        isSkipped = true;
                    }
                    updateFrame();
                    if (++this.frame >= this.frames.length) {
                        this.frame = this.frames.length - 1;
                    }
                    break;
                case STATE_ATTACK:
                    // Lunges 25 px right, because the -15, -4, -3, -2 and -1 steps are mirrored.
                    // It then holds frame 9 and calls game.nextStep on each held tick.
                    this.frames = new byte[10];
                    this.offsets = new short[][]{{-15, -4, -3, -2, -1, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                    updateFrame();
                    if (++this.frame >= this.frames.length) {
                        this.frame = this.frames.length - 1;
                        game.nextStep();
                    }
                    break;

                case STATE_RETURN:

                    this.frames = new byte[4];
                    // 20 + 3 + 2 = 25, mirrored to 25 px left, which undoes the 25 px of STATE_ATTACK or
                    // STATE_CAST. The snap to home covers any difference.
                    this.offsets = new short[][]{{20, 3, 2, 0}, {0, 0, 0, 0}};
                    updateFrame();
                    if (++this.frame >= this.frames.length) {
                        setState(STATE_IDLE);
                        this.posX = this.homeX;
                        this.posY = this.homeY;
                        game.nextStep();
                    }

                    break;
                case STATE_STEP_BACK:

                    // Waits four frames and moves 21 px left (18 + 2 + 1, mirrored). After a pause
                    // it moves the same 21 px back, and the snap home follows.
                    this.frames = new byte[14];
                    this.offsets = new short[][]{{0, 0, 0, 0, 18, 2, 1, 0, 0, 0, -18, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                    updateFrame();
                    if (++this.frame >= this.frames.length) {
                        setState(STATE_IDLE);
                        this.posX = this.homeX;
                        this.posY = this.homeY;
                    }

                    break;
            }
        } else {
            // Hero tables depend on classId as well as state. A state with no case in its class's
            // switch skips updateFrame for that tick.
            switch (classId) {
                case 0:
                    switch (state) {
                        case STATE_IDLE: // idle
                            // A ten-tick loop: five ticks of frame 0, then five of frame 1.
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
                            offsets = null;
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_CAST_LOOP:
                            frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;
                        // Same frames as STATE_CAST_LOOP, but it holds the last frame and reports the end
                        // through nextStep instead of looping.
                        case STATE_CAST:
                            frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;
                        // The x steps add up to zero, and the hero is snapped home afterwards
                        // anyway. A hero with no hp left goes to STATE_DIE, which has a single frame
                        // and never advances.
                        case STATE_PAIN: // pain
                            frames = new byte[]{3, 3, 3, 3, 3, 0, 0};
                            offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                if (hp <= 0) {
                                    setState(STATE_DIE);
                                } else {
                                    setState(STATE_IDLE);
                                }
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case PART_3:
                            frames = new byte[]{3, 3, 3, 3};
                            offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_DIE:// die   
                            frames = new byte[]{4};
                            offsets = null;
                            updateFrame();
                            break;
                        case STATE_ATTACK:
                        {
                            // The first three x steps, -(dx - 8), -5 and -3, add up to -dx, moving
                            // the hero left by dx. The y steps, sign * (|dy| - 8), sign * 5 and
                            // sign * 3, add up to dy. With dx 100 and dy -30 these are -92, -5, -3
                            // and -22, -5, -3. When |dy| is below 8 the first y step points the
                            // other way, but the sum is still dy. Frames 4 to 7 add a further -10
                            // + 3 + 2 + 1 = -4.
                            frames = new byte[]{5, 5, 5, 5, 7, 8, 9, 10, 10};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0, -10, 3, 2, 1, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3), 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            // Holds the last frame. Every later tick lands here again and calls
                            // nextStep again until something changes the state. setTarget
                            // records the spot where the approach really ended, for STATE_RETURN.
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(this.posX, this.posY);
                            }
                        }
                        break;
                        case STATE_RETURN:
                        {
                            frames = new byte[]{6, 6, 6, 6, 0};
                            short dx = (short) Math.abs(homeX - targetX);
                            short dy = (short) (homeY - targetY);
                            // The five x steps add up to exactly dx. With dx = 100 they are 3, 5,
                            // 84, 5, 3, and the y steps likewise add up to dy. The table therefore
                            // needs targetX and targetY to hold where the approach ended, which
                            // the attack states store through setTarget on their last frame.
                            offsets = new short[][]{{3, 5, (short) (dx - 16), 5, 3},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 16)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3)}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                posX = homeX;
                                posY = homeY;
                                setState(STATE_IDLE);
                                game.nextStep();
                            }
                        }
                        break;
                        case STATE_STEP_BACK:
                            frames = new byte[]{0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
                            offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                setState(STATE_IDLE);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case PART_8:
                        {
                            // Twenty-seven frames. After the approach, the x steps from frame 4 on
                            // total -80, and setTarget stores that end point for STATE_RETURN.
                            frames = new byte[]{5, 5, 5, 5, 5, 5, 5, 6, 6, 0, 0, 7, 8, 9, 10, 6, 6, 11, 11, 11, 11, 11, 12, 13, 14, 14, 14};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0, -51, -3, -1, 11, 12, 6,
                                0, -6, 3, 2, 1, 16, 2, 8, 0, 0, 0, 0, -77, -2, -1, 0, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            // Added to drawY only. The sprite rises 19 px, then 8 px, at frames 7
                            // and 8 while posX, posY and the depth stay unchanged. The array is
                            // indexed by frame, so its length must match frames.
                            byte[] bobOffsets = {0, 0, 0, 0, 0, 0, 0, -19, -8, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0};
                            updateFrame();
                            drawY += bobOffsets[frame];
                            if (frame >= 17 && frame <= 21) {
                                game.drawMask(0, 15);
                            }
                            // drawPart fires only on the tick whose frame equals its first
                            // argument. Neither 17 nor 22 is the held last frame 26, so each fires
                            // once per run. The frame-17 pair uses x of 0 and 120 plus the camera,
                            // and frame 22 uses the hero's position.
                            drawPart(17, 0, posY - 21, 3, 0, 20);
                            drawPart(17, 120, posY - 21, 3, 0, 20);
                            drawPart(22, posX, posY, 4, 0, posY + 29);

                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(posX, posY);
                            }
                        }
                        break;
                        case PART_9:
                        {
                            // Forty-eight frames: the approach runs in frames 0 to 3, then the
                            // hero stands still. From frame 4, drawMask and drawFlyTexts run on
                            // every tick. New fly texts are added at frames 25, 26, 29, 30, 31 and
                            // 38, and effects fire at frames 4, 12 and 20. Frame 47 is then held.
                            frames = new byte[]{5, 5, 5, 5,
                                2, 2, 2, 2, 2, 2, 2, 2,
                                2, 2, 2, 2, 2, 2, 2, 2,
                                11, 11, 11, 11,
                                14, 14, 14, 14, 14, 14, 14, 14,
                                14, 14, 14, 14, 14, 14, 14, 14,
                                14, 14, 14, 14, 14, 14, 14, 14};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3),
                                    0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (frame >= 4) {
                                game.drawMask(0, 15);
                                game.drawFlyTexts();
                            }
                            if (frame == 25) {
                                game.addFlyText(150, 220, 20, 190, 0);
                            }
                            if (frame == 26) {
                                game.addFlyText(21, 135, 140, 135, 1);
                            }
                            if (frame == 29) {
                                game.addFlyText(30, 190, 120, 130, 1);
                            }
                            if (frame == 29) {
                                game.addFlyText(145, 130, 0, 180, 0);
                            }
                            if (frame == 30) {
                                game.addFlyText(120, 170, 16, 200, 0);
                            }
                            if (frame == 31) {
                                game.addFlyText(16, 150, 145, 210, 1);
                            }
                            if (frame == 38) {
                                game.addFlyText(144, 130, 10, 170, 0);
                            }
                            if (frame == 38) {
                                game.addFlyText(110, 170, 10, 170, 0);
                            }
                            if (frame == 38) {
                                game.addFlyText(144, 210, 10, 170, 0);
                            }
                            drawPart(4, posX, posY, 1, 0, posY + 31);
                            drawPart(12, posX, posY - 100, 26, 0, posY + 31);
                            drawPart(20, 0, posY - 21, 3, 0, 20);
                            drawPart(20, 120, posY - 21, 3, 0, 20);
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(posX, posY);
                            }
                        }
                        break;
                        case PART_11:
                            // Effect 1 at frame 0, then frame 7 is held and game.nextStep is
                            // called on every held tick.
                            frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                            }
                            break;
                    }
                    // Adds 15 to frameId while busy. updateFrame has already computed drawX and
                    // drawY from the unshifted id, and draw passes the shifted id to drawAnimated
                    // and skillIcon.
                    if (GameWorld.busy) {
                        frameId += 15;
                    }
                    break;


                case 1:
                    switch (state) {
                        case STATE_IDLE: // idle
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
                            offsets = null;
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_CAST_LOOP:
                            // Alternates frames 2 and 3 every two ticks and spawns effect 1 when
                            // frame is 0.
                            frames = new byte[]{2, 2, 3, 3, 2, 2, 3, 3};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;
                        case STATE_CAST:
                            frames = new byte[]{2, 2, 3, 3, 2, 2, 3, 3};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;
                        case STATE_PAIN: // pain
                            frames = new byte[]{4, 4, 4, 4, 4, 0, 0};
                            offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                if (hp <= 0) {
                                    setState(STATE_DIE);
                                } else {
                                    setState(STATE_IDLE);
                                }
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case PART_3:
                            frames = new byte[]{4, 4, 4, 4};
                            offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_DIE:// die   
                            frames = new byte[]{5};
                            offsets = null;
                            updateFrame();
                            break;
                        case STATE_ATTACK:
                        {
                            frames = new byte[]{6, 6, 6, 6, 8, 9, 10, 10, 11, 12, 13, 13};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            // The approach covers -dx; the later steps add -14 + 3 + 2 - 10 + 3 +
                            // 2 = -14 more, and setTarget stores that end point.
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0, -14, 3, 2, 0, -10, 3, 2, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3), 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(this.posX, this.posY);
                            }
                        }
                        break;
                        case STATE_RETURN:
                        {
                            // Frame 7 is shown for four ticks, then frame 0 as the hero reaches
                            // home, where posX and posY are snapped.
                            frames = new byte[]{7, 7, 7, 7, 0};
                            short dx = (short) Math.abs(homeX - targetX);
                            short dy = (short) (homeY - targetY);
                            offsets = new short[][]{{3, 5, (short) (dx - 16), 5, 3},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 16)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3)}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                posX = homeX;
                                posY = homeY;
                                setState(STATE_IDLE);
                                game.nextStep();
                            }
                        }
                        break;
                        case STATE_STEP_BACK:
                            frames = new byte[]{0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0};
                            offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                setState(STATE_IDLE);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case PART_9:
                        {
                            // Thirty-six frames. After the approach, frames 4 to 7 move 36 + 10 +
                            // 3 + 2 = 51 px right, and frames 11 to 13 move 2 - 2 - 2 = -2 px.
                            // setTarget therefore stores a point 49 px right of where the approach
                            // ended.
                            frames = new byte[]{6, 6, 6, 6, 14, 14, 14, 14, 14, 14, 14, 15, 15, 15, 15, 14, 14, 14, 14, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0, 36, 10, 3, 2, 0, 0, 0, 2, -2, -2, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3),
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            // Lifts the sprite by up to 65 px during frames 4 to 18, while posY
                            // and the depth stay unchanged.
                            byte[] bobOffsets = {0, 0, 0, 0, -39, -57, -60, -65, -65, -65, -65, -59, -57, -55, -55, -54,
                                -51, -48, -32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            updateFrame();
                            drawY += bobOffsets[frame];
                            // drawMask(0, 15) runs on every tick from frame 3 on. A second
                            // drawMask call with other arguments runs only at frame 29.
                            if (frame >= 3) {
                                game.drawMask(0, 15);
                            }
                            if (frame == 29) {
                                game.drawMask(16711680, 16);
                            }
                            drawPart(4, posX, posY - 39, 7, 0, posY + 29);
                            // The eleven routePoints are used in order over frames 13 to 22, three
                            // of them at frame 17, each as effect 5. Frame 28 adds five effect-6
                            // parts at fixed points.
                            drawPart(13, routePoints[0][0], routePoints[0][1], 5, 0, posY + 29);
                            drawPart(15, routePoints[1][0], routePoints[1][1], 5, 0, posY + 29);
                            drawPart(16, routePoints[2][0], routePoints[2][1], 5, 0, posY + 29);
                            drawPart(17, routePoints[3][0], routePoints[3][1], 5, 0, posY + 29);
                            drawPart(17, routePoints[4][0], routePoints[4][1], 5, 0, posY + 29);
                            drawPart(17, routePoints[5][0], routePoints[5][1], 5, 0, posY + 29);
                            drawPart(18, routePoints[6][0], routePoints[6][1], 5, 0, posY + 29);
                            drawPart(19, routePoints[7][0], routePoints[7][1], 5, 0, posY + 29);
                            drawPart(20, routePoints[8][0], routePoints[8][1], 5, 0, posY + 29);
                            drawPart(21, routePoints[9][0], routePoints[9][1], 5, 0, posY + 29);
                            drawPart(22, routePoints[10][0], routePoints[10][1], 5, 0, posY + 29);
                            drawPart(28, 52, 170, 6, 0, posY + 31);
                            drawPart(28, 24, 140, 6, 0, posY + 31);
                            drawPart(28, 24, 210, 6, 0, posY + 31);
                            drawPart(28, 80, 140, 6, 0, posY + 31);
                            drawPart(28, 80, 210, 6, 0, posY + 31);
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(posX, posY);
                            }
                        }
                        break;
                    }
                    break;

                case 2:

                    switch (state) {
                        case STATE_IDLE: // idle
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
                            offsets = null;
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_CAST_LOOP:
                        case STATE_CAST:
                            // One case serves both states. The state test decides whether the
                            // eight frames loop or hold frame 7 and call nextStep.
                            frames = new byte[]{2, 3, 4, 5, 5, 4, 3, 2};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;

                        case STATE_PAIN: // pain
                            frames = new byte[]{6, 6, 6, 6, 6, 0, 0};
                            offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                if (hp <= 0) {
                                    setState(STATE_DIE);
                                } else {
                                    setState(STATE_IDLE);
                                }
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case STATE_DIE:// die   
                            frames = new byte[]{7};
                            offsets = null;
                            updateFrame();
                            break;
                        case STATE_ATTACK:
                        {
                            // Attacks without moving, since offsets is null. The hero holds frame
                            // 7 and calls nextStep on each held tick, and setTarget is not called.
                            frames = new byte[]{2, 3, 4, 5, 8, 8, 8, 8};
                            offsets = null;
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                            }
                        }
                        break;
                        case STATE_RETURN:
                        {
                            // offsets is not assigned here, so updateFrame keeps using the table
                            // left by the previous state; after this class's STATE_ATTACK that
                            // table is null and the hero stays put. After four ticks of frame 1
                            // the hero goes idle and calls nextStep once, with no snap home.
                            frames = new byte[]{1, 1, 1, 1,};
                            updateFrame();
                            if (++frame >= frames.length) {
                                setState(STATE_IDLE);
                                game.nextStep();
                            }
                        }
                        break;
                        case STATE_STEP_BACK:
                            // Moves 23 px out and back like the other classes, but always on frame
                            // 0.
                            frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                setState(STATE_IDLE);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                    }
                    break;

                case 3:
                    switch (state) {
                        case STATE_IDLE: // idle
                            frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
                            offsets = null;
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_CAST_LOOP:
                            frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;
                        case STATE_CAST:
                            frames = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};
                            offsets = null;
                            updateFrame();
                            if (frame == 0) {
                                EffectRenderer.addEffect(posX, posY, 1, 0, posY + 30);
                            }
                            if (++frame >= frames.length) {
                                if (state == STATE_CAST) {
                                    frame = frames.length - 1;
                                    game.nextStep();
                                } else {
                                    frame = 0;
                                }
                            }
                            break;
                        case STATE_PAIN: // pain
                            frames = new byte[]{3, 3, 3, 3, 3, 0, 0};
                            offsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                if (hp <= 0) {
                                    setState(STATE_DIE);
                                } else {
                                    setState(STATE_IDLE);
                                }
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case PART_3:
                            frames = new byte[]{3, 3, 3, 3};
                            offsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = 0;
                            }
                            break;
                        case STATE_DIE:// die   
                            frames = new byte[]{4};
                            offsets = null;
                            updateFrame();
                            break;
                        case STATE_ATTACK:
                        {
                            // After the -dx approach, frames 4 to 8 add -2 - 1 + 3 + 2 + 1 = 3 px.
                            // The stored end point is therefore 3 px right of where the approach
                            // ended.
                            frames = new byte[]{5, 5, 5, 5, 7, 8, 9, 10, 10, 10, 10};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0, -2, -1, 3, 2, 1, 0, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3), 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(this.posX, this.posY);
                            }
                        }
                        break;
                        case STATE_RETURN:
                        {
                            frames = new byte[]{6, 6, 6, 6, 0};
                            short dx = (short) Math.abs(homeX - targetX);
                            short dy = (short) (homeY - targetY);
                            // Same return path: the x steps add up to dx and the y steps to dy,
                            // from the spot stored by setTarget.
                            offsets = new short[][]{{3, 5, (short) (dx - 16), 5, 3},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 16)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3)}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                posX = homeX;
                                posY = homeY;
                                setState(STATE_IDLE);
                                game.nextStep();
                            }
                        }
                        break;
                        case STATE_STEP_BACK:
                            frames = new byte[]{0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
                            offsets = new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (++frame >= frames.length) {
                                setState(STATE_IDLE);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case PART_8:
                        {
                            // Twenty frames. From frame 4 the x steps total -50. bobOffsets lift
                            // the sprite up to 53 px over frames 4 to 11, and it comes down at
                            // frame 12, where shakeFrames is set to 5.
                            frames = new byte[]{5, 5, 5, 5, 11, 11, 11, 11, 11, 11, 11, 11, 12, 13, 14, 14, 14, 14, 14, 14};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0, -19, -8, -3, -2, 0, -3, -4, -3, -8, 0, 0, 0, 0, 0, 0, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0}};
                            byte[] bobOffsets = {0, 0, 0, 0, -38, -48, -51, -53, -53, -51, -48, -38, 0, 0, 0, 0, 0, 0, 0, 0};
                            updateFrame();
                            drawY += bobOffsets[frame];
                            if (frame >= 4) {
                                game.drawMask(0, 15);
                            }
                            if (frame == 12) {
                                GameWorld.shakeFrames = 5;
                            }
                            drawPart(4, posX, posY - 38, 8, 0, posY + 29);
                            drawPart(12, posX - 20, posY, 6, 0, posY + 31);
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(posX, posY);
                            }
                        }
                        break;
                        case PART_9:
                        {
                            // Thirty-six frames. Frames 4 to 19 trace the same loop twice: x steps
                            // -7, -17, -17, -7, 7, 17, 17, 7 and y steps -11, -5, 5, 11, 11, 5,
                            // -5, -11 each sum to 0. The hero ends where the approach left it, and
                            // setTarget stores that point.
                            frames = new byte[]{5, 5, 5, 5, 15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
                            short dx = (short) Math.abs(targetX - this.homeX);
                            short dy = (short) (targetY - this.homeY);
                            offsets = new short[][]{{(short) (-(dx - 8)), -5, -3, 0,
                                -7, -17, -17, -7, 7, 17, 17, 7, -7, -17, -17, -7, 7, 17, 17, 7,
                                0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0},
                                {(short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * (Math.abs(dy) - 8)),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 5),
                                    (short) (dy == 0 ? 0 : (dy > 0 ? 1 : -1) * 3), 0,
                                    -11, -5, 5, 11, 11, 5, -5, -11, -11, -5, 5, 11, 11, 5, -5, -11,
                                    0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0}};
                            updateFrame();
                            if (frame >= 4) {
                                game.drawMask(0, 15);
                            }
                            // Three effect-27 parts fire at frame 21 at fixed points, with their
                            // own depths of 171, 201 and 241.
                            drawPart(21, 15, 140, 27, 0, 171);
                            drawPart(21, -10, 170, 27, 0, 201);
                            drawPart(21, 30, 210, 27, 0, 241);
                            if (++frame >= frames.length) {
                                frame = frames.length - 1;
                                game.nextStep();
                                this.setTarget(posX, posY);
                            }
                        }
                        break;
                    }
                    break;

            }
        }
    }

    /**
     * frame restarts at 0 even when the new state equals the old one, so calling it again replays
     * the animation from the start. The outgoing state goes to the shared prevState.
     */
    public void setState(byte state) {
        frame = 0;
        Hero.prevState = this.state;
        this.state = state;
    }

    /**
     * Queues effect id at px, py shifted by WorldMap.cameraX and cameraY, only on the tick where
     * frame equals atFrame. Callers run it before frame is incremented, so each call fires at most
     * once per pass through its frame.
     */
    void drawPart(int atFrame, int px, int py, int id, int mode, int depth) {
        if (frame == atFrame) {
            EffectRenderer.addEffect(WorldMap.cameraX + px, WorldMap.cameraY + py, id, mode, depth);
        }
    }

    /**
     * Stored as shorts in targetX and targetY. STATE_RETURN reads them to compute its way back home.
     */
    void setTarget(int px, int py) {
        targetX = (short) px;
        targetY = (short) py;
    }

    /**
     * Eleven x, y pairs read by the class-1 PART_9 animation, which passes them to drawPart so
     * that the camera offset is added.
     */
    static short[][] routePoints = {
        {88, 224},
        {20, 235},
        {35, 190},
        {64, 228},
        {84, 176},
        {64, 160},
        {26, 166},
        {90, 138},
        {75, 144},
        {40, 207},
        {35, 150}
    };
}
