/**
 * A plain data record for one item: it only stores values and the GameWorld given to its
 * constructor and has no methods, so any logic on these fields lives in the code that reads them.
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

	// In the order item.dat holds them (GameWorld.loadItemsData).
	byte kind;
	String name;
	String description;
	byte useType;
	byte iconIndex;
	byte magicPower;
	byte effectType;
	short amount;
	short magicSpread;
	byte useEffect;
	byte power;
	byte targetKind;
	int price;
	byte statKind;
	boolean loaded;
	GameWorld world;

	public Item(GameWorld world) {
		this.world = world;
	}
}
