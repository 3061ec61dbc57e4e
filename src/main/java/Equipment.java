public final class Equipment {

	// In the order equip.dat holds them (GameWorld.loadEquips). Each stat is a (base, per-rank)
	// pair for GameWorld.calcPower.
	byte kind;
	String name;
	byte slot;
	short atkBase;
	byte atkPerRank;
	short magBase;
	byte magPerRank;
	short defBase;
	byte defPerRank;
	short spdBase;
	byte spdPerRank;
	short hpBase;
	byte hpPerRank;
	short mpBase;
	byte mpPerRank;
	public static final byte TYPE_0 = 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	GameWorld world;

	public Equipment(GameWorld world) {
		this.world = world;
	}
}
