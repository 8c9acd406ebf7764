package unnamed;

import java.io.DataInputStream;

/**
 * The animation bank. /ani.idx lists each animation id with its ResourceEntry (the sprite sheet
 * file and the id of its atlas image); a sheet is read the first time its id is bound and then
 * shared by every sprite bound to that id.
 */
public final class Audio {
    private static Audio instance;
    /** Animation id to ResourceEntry. */
    public ShortSortedMap entries = new ShortSortedMap(40);
    private ShortSortedMap sheets = new ShortSortedMap(40);

    public static Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    private Audio() {
        // A read error ends the index quietly; ids read before it stay listed and later ids are
        // unknown.
        try {
            DataInputStream in = GfxUtil.openDataStream("/ani.idx");
            // The index starts with a short count; each record is a short id followed by one
            // ResourceEntry.
            for (int count = in.readShort(); count > 0; --count) {
                short id = in.readShort();
                ResourceEntry entry = new ResourceEntry();
                entry.readFrom(in);
                this.entries.put(id, entry);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the loaded sheets; sprites keep the sheets they hold, and the next bind reads the file
     * again.
     */
    public static void releaseSheets() {
        if (instance != null) {
            instance.sheets.clear();
        }
    }

    private SpriteSheet load(short id) {
        SpriteSheet sheet = (SpriteSheet) this.sheets.get(id);
        ResourceEntry entry;
        // An unlisted id or a failed read gives null and caches nothing, so the next bind tries
        // again.
        if (sheet == null && (entry = (ResourceEntry) this.entries.get(id)) != null) {
            try {
                sheet = new SpriteSheet(GfxUtil.openDataStream(entry.path));
                entry.attachImage(sheet);
                this.sheets.put(id, sheet);
            } catch (Exception e) {
            }
        }
        return sheet;
    }

    /**
     * Gives the sprite the sheet of the id; an id the bank does not list leaves its sheet as it was.
     */
    public final void bindSprite(short id, AnimatedSprite sprite) {
        SpriteSheet sheet = this.load(id);
        if (sheet != null) {
            sprite.sheet = sheet;
        }
    }

    /** Reads the sheet of the id ahead of its first use. */
    public final void preloadSheet(short id) {
        this.load(id);
    }
}
