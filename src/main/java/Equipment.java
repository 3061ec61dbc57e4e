public final class Equipment {

	byte type;
	String name;
	byte requiredLevel;
	short attackBonus;
	byte slot;
	short defenseBonus;
	byte rarity;
	short hpBonus;
	byte tier;
	short mpBonus;
	byte weight;
	short price;
	byte durability;
	short speedBonus;
	byte maxLevel;
	public static final byte TYPE_0 = 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	GameWorld world;

	public Equipment(GameWorld world) {
		this.world = world;
	}
}
