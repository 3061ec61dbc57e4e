/**
 * Data record for one skill. idCounter is static and shared by every instance.
 */
public class Skill {

    GameWorld world;
    static int idCounter;
    byte level;
    String name;
    String description;
    byte type;
    byte maxLevel;
    byte element;
    byte range;
    byte power;
    byte cooldown;
    byte target;
    short duration;
    byte costBase;
    byte[] effectIndexes;
    int[] effectValues;
    byte turns;
    int id;
    short godCost;
    byte qiCost;
    byte ratio;

    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;

    public static final byte ELEMENT_0 = 0;
    public static final byte ELEMENT_1 = 1;
    public static final byte ELEMENT_2 = 2;
    public static final byte ELEMENT_3 = 3;
    public static final byte ELEMENT_4 = 4;
    public static final byte ELEMENT_5 = 5;
    public static final byte ELEMENT_6 = 6;

    public static final byte RANGE_0 = 0;
    public static final byte RANGE_1 = 1;
    public static final byte RANGE_2 = 2;
    public static final byte RANGE_3 = 3;
    public static final byte RANGE_4 = 4;
    public static final byte RANGE_5 = 5;
    public static final byte RANGE_6 = 6;

    public static final byte TARGET_0 = 0;
    public static final byte TARGET_1 = 1;
    public static final byte TARGET_2 = 2;
    public static final byte TARGET_3 = 3;

    public Skill(GameWorld world) {
        this.world = world;
    }

    /**
     * Returns an empty string when both costs are zero. godCost wins when both are set. With
     * godCost 5 and qiCost 3, only 5 appears in the text and qiCost is dropped.
     */
    String describeCost() {
        if (godCost == 0 && qiCost == 0) {
            return "";
        }
        if (godCost != 0) {
            return new StringBuffer().append("需").append(godCost).append("点神").toString();
        }
        return new StringBuffer().append("需").append(qiCost).append("点气").toString();
    }
}
