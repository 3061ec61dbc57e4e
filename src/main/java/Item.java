/**
 * Plain data record. The constructor stores only the world reference, and every other field starts
 * at zero or null.
 */
public final class Item {

	public static final byte CATEGORY_0 = 0;
	public static final byte CATEGORY_1 = 1;
	public static final byte CATEGORY_2 = 2;
	public static final byte CATEGORY_3 = 3;
	public static final byte CATEGORY_4 = 4;
	public static final byte CATEGORY_5 = 5;
	public static final byte FLAG_0 = 0;
	public static final byte FLAG_1 = 1;

	byte category;
	String name;
	String description;
	byte rarity;
	byte level;
	byte price;
	byte slot;
	short value;
	short cost;
	byte effect;
	byte power;
	byte stackLimit;
	byte count;
	int id;
	byte target;
	boolean usable;
	GameWorld world;

	public Item(GameWorld world) {
		this.world = world;
	}
}
