package unnamed;

public final class Requirement implements Loadable {

    public int type;

    /** Used by TYPE_LITERAL: returned as is. */
    public int value;

    /** Used by TYPE_SCORE: minimum score needed to pass. */
    private int count;

    /** Used by TYPE_STAT: id of the stat to check. */
    private short threshold;

    /** Used by TYPE_STAT: minimum value of the chosen stat. */
    private int target;

    /** Variable name for TYPE_VARIABLE; resolved via Game.getVariable(). */
    public String name;

    public Requirement(int type) {
        this.type = type;
    }

    public void load(ByteReader reader) {
        switch (type) {
            case TYPE_STAT:
                threshold = reader.readShort();
                target = reader.readSignedByte();
                break;
            case TYPE_SCORE:
                count = reader.readInt();
                break;
            case 3:
                // Types 3, 4, 5 and 8 read and discard a short so the reader stays aligned, and
                // size() returns 0 for them.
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

    public int size() {
        switch (type) {
            case TYPE_LITERAL:
                return value;
            case TYPE_SCORE:
                // Score and stat checks give 1 if met and 0 if not; literal and variable types
                // return the raw value.
                return Game.player.level >= count ? 1 : 0;
            case TYPE_STAT:
                return Game.player.countOf(threshold) >= target ? 1 : 0;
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
    /**
     * The names of count and threshold are swapped compared with their use; count holds the
     * minimum score and threshold holds the stat id.
     */
    private static final int TYPE_SCORE = 7;
    private static final int TYPE_STAT = 6;
    private static final int TYPE_ITEM = 8;
}
