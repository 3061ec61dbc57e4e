/**
 * A data record for one skill, filled field by field from skill.dat by the loader, with a
 * GameWorld reference taken in the constructor. Its only behaviour is describeCost, which builds
 * the cost label shown to the player. The label is empty when mpCost and rageCost are both 0, a
 * 需…点神 text from mpCost when that is non-zero, and otherwise a 需…点气 text from rageCost, so mpCost
 * 0 with rageCost 7 gives 需7点气. The TYPE_, ELEMENT_, RANGE_ and TARGET_ constants are byte codes
 * counting up from 0, and idCounter is a static shared by every instance.
 */
public class Skill {

    GameWorld world;
    static int idCounter;
    // In the order skill.dat holds them (GameWorld.loadSkills).
    byte chance;
    String skillName;
    String description;
    int requiredExp;
    byte category;
    byte kind;
    byte strength;
    byte animKind;
    byte effectId;
    byte targetType;
    byte iconIndex;
    short duration;
    byte statusIndex;
    byte[] hitFrames;
    int[] values;
    byte value;
    short mpCost;
    byte rageCost;
    byte animId;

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
     * Returns an empty string when both costs are zero. mpCost (神) wins when both are set. With
     * mpCost 5 and rageCost 3, only 5 appears in the text and rageCost is dropped.
     */
    String describeCost() {
        if (mpCost == 0 && rageCost == 0) {
            return "";
        }
        if (mpCost != 0) {
            return new StringBuffer().append("需").append(mpCost).append("点神").toString();
        }
        return new StringBuffer().append("需").append(rageCost).append("点气").toString();
    }
}
