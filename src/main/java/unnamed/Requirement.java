package unnamed;

public final class Requirement implements Loadable {

    public int type;

    /** Used by TYPE_LITERAL: returned as is. */
    public int value;

    /** Used by TYPE_LEVEL: minimum hero level needed to pass. */
    private int minLevel;

    /** Used by TYPE_ITEM_COUNT: type id of the item to count. */
    private short itemId;

    /** Used by TYPE_ITEM_COUNT: least number of that item the hero must hold. */
    private int minCount;

    /** Variable name for TYPE_VARIABLE; resolved via Game.getVariable(). */
    public String name;

    public Requirement(int type) {
        this.type = type;
    }

    public void load(ByteReader reader) {
        switch (type) {
            case TYPE_ITEM_COUNT:
                itemId = reader.readShort();
                minCount = reader.readSignedByte();
                break;
            case TYPE_LEVEL:
                minLevel = reader.readInt();
                break;
            case 3:
                // Types 3, 4, 5 and 8 read and discard a short so the reader stays aligned, and
                // evaluate() returns 0 for them.
                reader.readShort();
                break;
            case TYPE_VARIABLE:
                name = reader.readString();
                break;
            case 5:
                reader.readShort();
                break;
            case TYPE_ITEM:
                reader.readShort();
                break;
            case 4:
                reader.readShort();
                break;
            case TYPE_LITERAL:
                value = reader.readInt();
                break;
        }
    }

    public int evaluate() {
        switch (type) {
            case TYPE_LITERAL:
                return value;
            case TYPE_LEVEL:
                // Level and item-count checks give 1 if met and 0 if not; literal and variable
                // types return the raw value.
                return Game.player.level >= minLevel ? 1 : 0;
            case TYPE_ITEM_COUNT:
                return Game.player.countOf(itemId) >= minCount ? 1 : 0;
            case TYPE_ITEM:
                return 0;
            case TYPE_VARIABLE:
                return Game.getVariable(name);
            case 3:
                return 0;
            case 4:
                return 0;
            case 5:
                return 0;
        }
        // Unknown types read nothing in load() and return 0 here.
        return 0;
    }

    private static final int TYPE_LITERAL = 0;
    private static final int TYPE_VARIABLE = 1;
    private static final int TYPE_LEVEL = 7;
    private static final int TYPE_ITEM_COUNT = 6;
    private static final int TYPE_ITEM = 8;
}
