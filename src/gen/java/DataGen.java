/*
 * DataGen writes the smallest data set the game runs with: a village map with a hero, a village head
 * who talks and gives a potion, and a mountain monster that wanders, attacks and drops a potion; and
 * a hill map with another such monster, reached through a door tile on each map.
 *
 *   java src/gen/java/DataGen.java <outputDir>
 *
 * <outputDir> becomes the jar root; the game reads every file with getResourceAsStream("/..."). Each
 * write* method below writes one file (or one archive) in exactly the layout of the game loader named
 * in its comment. All numbers are big-endian (DataOutputStream) unless a comment says otherwise, and
 * every string written with writeUTF is a short byte length followed by modified UTF-8, which is also
 * what the game's ByteReader.readString reads. Images are flat colour placeholders.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/**
 * Each file is built fully in memory by bytes() before put() writes it, so a layout error throws
 * before that file is touched; only image() writes straight to disk.
 */
public final class DataGen {

    /** Writes one part of a file; used to build byte arrays with lambdas. */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    // Effect.read type bytes: 0 ScaleEffect (may carry a step size per tick), 1 ColorEffect (stands
    // still), -1 no action at all.
    static final int SCALE = 0;
    static final int COLOR = 1;
    /**
     * writeByte(-1) stores the byte 0xFF, which Effect.read takes as "no action"; writeAction then
     * writes nothing more for it.
     */
    static final int NONE = -1;

    // Directions everywhere in the game: 0 up, 1 down, 2 left, 3 right.
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    // Animation (sprite sheet) ids in /ani.idx.
    static final int ANI_BUTTONS = 4, ANI_OBJECTS = 32, ANI_MARKERS = 33, ANI_ICON = 34;
    static final int ANI_HERO = 50, ANI_NPC = 51, ANI_MONSTER = 52;

    // Names the scripts refer to.
    static final String HERO = "杨小风";
    static final String ELDER = "村长";
    static final String MONSTER = "山妖";

    private final File root;

    private DataGen(File root) {
        this.root = root;
    }

    /**
     * The write* calls are independent, since each writes its own files, so their order here does
     * not matter.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java src/gen/java/DataGen.java <outputDir>");
            // Exit status 2 marks a usage error, apart from the status an uncaught IOException
            // gives.
            System.exit(2);
        }
        DataGen gen = new DataGen(new File(args[0]));
        gen.writeItems();
        gen.writeNpcData();
        gen.writeSceneLevels();
        gen.writeInfo();
        gen.writeSmsCatalog();
        gen.writeMissions();
        gen.writeFont();
        gen.writeMap();
        gen.writeAnimations();
        gen.writeRoles();
        gen.writeScripts();
        gen.writeMusic();
        gen.writeImages();
    }

    // ---------------------------------------------------------------------------------------------
    // Packed files (GfxUtil.readPackedStream)

    static final int KEY_HIGH = 0x76f74372;
    /**
     * These two keys are the constants in the formulas of the pack comment; a packed file only
     * decodes if they equal the ones GfxUtil.transformBlocks uses.
     */
    static final int KEY_LOW = 0x1244fd19;

    /**
     * The packed layout: a 2-byte little-endian plaintext length, then the data padded with zeros
     * to a multiple of 8 and encoded per 8-byte block (two big-endian ints). GfxUtil.transformBlocks
     * decodes a block (i, s) as
     *   decrypt=true:  i' = i ^ s ^ KEY_HIGH,  s' = s ^ KEY_LOW
     *   decrypt=false: i' = i ^ KEY_HIGH,      s' = s ^ i ^ KEY_LOW
     * so for a plaintext block (p, q) the stored block is
     *   decrypt=true:  s = q ^ KEY_LOW,        i = p ^ KEY_HIGH ^ s
     *   decrypt=false: i = p ^ KEY_HIGH,       s = q ^ KEY_LOW ^ i
     */
    static byte[] pack(byte[] plain, boolean decrypt) {
        // The plaintext length is stored in two bytes, so 65535 is the most that can be recorded.
        if (plain.length > 0xFFFF) {
            throw new IllegalArgumentException("packed data over 65535 bytes");
        }
        // Rounds up to whole 8-byte blocks, e.g. 13 bytes pad to 16 and 16 stay 16; the zero
        // padding is encoded too, and the stored length lets the reader drop it.
        int padded = (plain.length + 7) & ~7;
        byte[] block = new byte[padded];
        System.arraycopy(plain, 0, block, 0, plain.length);
        byte[] out = new byte[2 + padded];
        // Little-endian, unlike the rest of the file: a 300-byte (0x012C) plaintext starts 0x2C
        // 0x01.
        out[0] = (byte) plain.length;
        out[1] = (byte) (plain.length >> 8);
        for (int j = 0; j < padded; j += 8) {
            int p = readInt(block, j);
            int q = readInt(block, j + 4);
            int i;
            int s;
            // The order differs per mode because each solves the decoder's formula: with
            // decrypt=true i needs s, so s comes first, and with decrypt=false s needs i.
            if (decrypt) {
                s = q ^ KEY_LOW;
                i = p ^ KEY_HIGH ^ s;
            } else {
                i = p ^ KEY_HIGH;
                s = q ^ KEY_LOW ^ i;
            }
            writeInt(out, 2 + j, i);
            writeInt(out, 2 + j + 4, s);
        }
        return out;
    }

    static int readInt(byte[] b, int at) {
        // Blocks are read as big-endian ints so that the XOR works on the same words
        // GfxUtil.transformBlocks takes apart.
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    static void writeInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    // ---------------------------------------------------------------------------------------------
    // /items.dat (Game.loadItems, ItemInfo.load, Skill): packed, decrypt=true

    // Item kinds (stored in ItemInfo.kind): 0 usable, 1 weapon, 2 armour,
    // 3 treasure, 4 divine weapon, 7 skill book, 8 strengthening stone.
    record Item(int id, int kind, String name, String description, int tier, int price, byte[] effects,
            boolean icon) {
    }

    /**
     * An effect script as Skill reads it: short entryCount, then per entry a short entryLength (the
     * bytes after it: the opcode and its data), a short opcode and its int operand if it has one.
     * Each argument is {opcode} or {opcode, value}.
     */
    static byte[] effects(int[]... entries) {
        return bytes(out -> {
            out.writeShort(entries.length);
            for (int[] entry : entries) {
                // entryLength counts the 2-byte opcode and 4 bytes per operand: {HEAL_HP, 200}
                // gives 6 and {FULL_QI} gives 2. effects() with no entries is just the short 0.
                out.writeShort(2 + 4 * (entry.length - 1));
                out.writeShort(entry[0]);
                for (int k = 1; k < entry.length; k++) {
                    out.writeInt(entry[k]);
                }
            }
        });
    }

    // Opcodes of usable items (Skill.applyUsableEntry / describeEffect).
    static final int HEAL_HP = 0, FULL_HP = 1, HEAL_QI = 2, FULL_QI = 3;
    /**
     * RAISE_* and BONUS_* share the values 5 to 7; which meaning applies follows the item's kind,
     * usable (applyUsableEntry) or equipment (applyEquipEntry).
     */
    static final int RAISE_MAX_HP = 4, RAISE_MAX_QI = 5, RAISE_ATTACK = 6, RAISE_DEFENSE = 7;
    static final int SPIRIT = 23;
    // Opcodes of equipment (Skill.applyEquipEntry / describeEffect).
    static final int BONUS_MAX_QI = 5, BONUS_ATTACK = 6, BONUS_DEFENSE = 7;

    /**
     * Built in a static initializer, which is why bytes() turns IOException into an unchecked
     * exception. writeItems writes the items in this array order.
     */
    static final Item[] ITEMS = {
        new Item(0, 1, "青锋剑", "一把普通的铁剑，剑身泛着青光。", 1, 100,
                effects(new int[] {BONUS_ATTACK, 10}), false),
        new Item(17, 0, "回春丹", "常用的疗伤丹药。", 0, 50,
                effects(new int[] {HEAL_HP, 200}), true),
        new Item(19, 0, "真元仙丹", "珍贵的仙丹，疗伤效果极佳。", 0, 150,
                effects(new int[] {HEAL_HP, 500}), false),
        // 21, 30, 32 and 33 are used at once when gained (Skill.isAutoUsedItem); the game prices them
        // itself (ItemInfo.getPrice), so their stored price is only a fallback.
        new Item(21, 0, "体魄灵石", "蕴含灵气的石头，永久提升体魄。", 0, 5000,
                effects(new int[] {RAISE_MAX_HP, 50}), false),
        new Item(26, 7, "剑技秘籍", "记载剑技的秘籍，获得后可习得剑技。", 0, 1000,
                effects(), false),
        new Item(30, 0, "真气灵石", "蕴含灵气的石头，永久提升真气。", 0, 5000,
                effects(new int[] {RAISE_MAX_QI, 30}), false),
        new Item(32, 0, "力量灵石", "蕴含灵气的石头，永久提升力量。", 0, 200,
                effects(new int[] {RAISE_ATTACK, 5}), false),
        new Item(33, 0, "守护灵石", "蕴含灵气的石头，永久提升防御。", 0, 200,
                effects(new int[] {RAISE_DEFENSE, 3}), false),
        new Item(34, 8, "初级强化石", "用于强化装备的石头。", 0, 300, effects(), false),
        new Item(35, 8, "中级强化石", "用于强化装备的石头。", 0, 600, effects(), false),
        new Item(36, 8, "高级强化石", "用于强化装备的石头。", 0, 1000, effects(), false),
        new Item(38, 8, "特级强化石", "用于强化装备的石头。", 0, 1500, effects(), false),
        new Item(40, 2, "皮甲", "以兽皮缝制的护甲。", 1, 200,
                effects(new int[] {BONUS_DEFENSE, 8}), false),
        new Item(41, 3, "天灵盘", "上古法宝，敌人重伤时可发动终结技。", 1, 5000,
                effects(new int[] {BONUS_MAX_QI, 50}), false),
        new Item(42, 4, "龙牙", "传说中的神器，神力充满时可发动必杀技。", 1, 10000,
                effects(new int[] {BONUS_ATTACK, 30}), false),
        new Item(81, 8, "强化神石", "蕴含神力的强化石。", 0, 3000, effects(), false),
        // The hero drinks spirit water by itself (Hero.autoUseSpirit); its script is only described.
        new Item(127, 0, "神水", "神奇的泉水，可补满神力。", 0, 500,
                effects(new int[] {SPIRIT, 100}), false),
        new Item(160, 0, "天仙玉露", "仙家玉露，可恢复真气。", 0, 80,
                effects(new int[] {HEAL_QI, 100}), false),
        new Item(161, 0, "玉清散", "清心灵药，可补满真气。", 0, 200,
                effects(new int[] {FULL_QI}), false),
    };

    /**
     * Image 400 is written 16x16 in writeImages, so the icon rect (0, 0, 16, 16) covers all of it.
     */
    static final int ICON_IMAGE = 400;

    /**
     * short count; per item: short kind (the key Game.loadItems reads before ItemInfo.load), then
     * ItemInfo.load: short typeId, UTF description, UTF name, byte tier (required level), short
     * price, one unused byte, short scriptLength + script, boolean hasIcon [short imageId, short x,
     * short y, short w, short h].
     */
    void writeItems() throws IOException {
        byte[] plain = bytes(out -> {
            out.writeShort(ITEMS.length);
            for (Item item : ITEMS) {
                // Game.loadItems reads this kind before ItemInfo.load, so the kind comes before
                // the id.
                out.writeShort(item.kind());
                out.writeShort(item.id());
                out.writeUTF(item.description());
                out.writeUTF(item.name());
                // The tier goes into one byte and the price into a short: writeByte and writeShort
                // keep only the low 8 and 16 bits.
                out.writeByte(item.tier());
                out.writeShort(item.price());
                // Unused byte; it must still be present to keep the fields after it in place.
                out.writeByte(0);
                out.writeShort(item.effects().length);
                out.write(item.effects());
                out.writeBoolean(item.icon());
                if (item.icon()) {
                    out.writeShort(ICON_IMAGE);
                    out.writeShort(0);
                    out.writeShort(0);
                    out.writeShort(16);
                    out.writeShort(16);
                }
            }
        });
        put("items.dat", pack(plain, true));
    }

    // ---------------------------------------------------------------------------------------------
    // /npcdata.dat (Game.loadLevelData, Unit.loadStats): packed, decrypt=true

    // Stat table rows; a role file picks its row by its statRow byte.
    static final int ROW_MONSTER = 0, ROW_NPC = 1;

    /**
     * short columns (10), short rows, then rows * columns ints. A unit's stat is base + faction *
     * perFaction; from faction extraThreshold on, HP also gains extraHpPerFaction * faction.
     */
    void writeNpcData() throws IOException {
        // All rows must have the same length, because the column count is taken from row 0 (10
        // values, 40 bytes a row). Every perFaction value is 0 and extraThreshold is 99, so
        // faction does not change these stats.
        int[][] rows = {
            // hpBase, hpPerFaction, attackBase, attackPerFaction, defenseBase, defensePerFaction,
            // expBase, expPerFaction, extraThreshold, extraHpPerFaction
            {300, 0, 8, 0, 0, 0, 30, 0, 99, 0},   // row 0: the monster, four or five blows at level 1
            {100, 0, 0, 0, 0, 0, 0, 0, 99, 0},    // row 1: the NPC
            {60, 0, 8, 0, 0, 0, 30, 0, 99, 0},    // row 2: spare; Unit.loadStats falls back to the last row
        };
        byte[] plain = bytes(out -> {
            out.writeShort(rows[0].length);
            out.writeShort(rows.length);
            for (int[] row : rows) {
                for (int value : row) {
                    out.writeInt(value);
                }
            }
        });
        put("npcdata.dat", pack(plain, true));
    }

    // ---------------------------------------------------------------------------------------------
    // /scenelv.dat (Game.loadLevelData, ScriptRunner.loadProgress): packed, decrypt=true

    /**
     * short sceneCount, short sceneTotal, per scene: short id (the map id), short length, bytes. A
     * scene blob holds one record per progress step: short size (bytes after it, 0 = empty), short
     * defaultFaction, short overrideCount, overrideCount x (UTF unit name, short faction).
     */
    void writeSceneLevels() throws IOException {
        // The override record is 14 bytes: the short faction, the short count, the UTF name "山妖"
        // (2 + 6 bytes) and the short faction.
        byte[] record = bytes(out -> {
            out.writeShort(0);           // default faction for resident units
            out.writeShort(1);           // one override
            out.writeUTF(MONSTER);
            out.writeShort(0);
        });
        byte[] scene = bytes(out -> {
            // The scene blob holds a single progress step, matching sceneTotal 1 below; a size of
            // 0 would mark it as empty.
            out.writeShort(record.length);
            out.write(record);
        });
        byte[] plain = bytes(out -> {
            out.writeShort(2);           // scenes in the file
            out.writeShort(1);           // progress steps known (sceneTotal)
            // The scene ids 1 and 2 are the map ids of /map/1 and /map/2.
            for (int map = 1; map <= 2; map++) {
                out.writeShort(map);     // the scene of map 1, then of map 2: the same record
                out.writeShort(scene.length);
                out.write(scene);
            }
        });
        put("scenelv.dat", pack(plain, true));
    }

    // ---------------------------------------------------------------------------------------------
    // /info.fs (Game.loadHelpText): 2 skipped bytes, then packed with decrypt=false

    /**
     * UTF-8 text (not writeUTF) "head&tail": head goes in front of the built-in help and tail is the
     * about page; '|' breaks a line.
     */
    void writeInfo() throws IOException {
        // The trailing '|' breaks the line between this text and the built-in help that follows
        // it.
        String head = "本游戏为动作角色扮演游戏，以下为规则与操作说明。|";
        String tail = "ARPG|版本 1.0.0|数据为占位内容";
        // Raw UTF-8 with no writeUTF length prefix; pack adds its own 2-byte length, so the text
        // is limited to 65535 encoded bytes.
        byte[] packed = pack((head + "&" + tail).getBytes(StandardCharsets.UTF_8), false);
        put("info.fs", bytes(out -> {
            out.writeShort(0);           // skipped by loadDecryptedText
            out.write(packed);
        }));
    }

    // ---------------------------------------------------------------------------------------------
    // /sms.fs (SmsShop.loadCatalog): a skipped short, then packed with decrypt=false

    /**
     * short recordCount, short catalogVersion, per record: UTF text, UTF address, UTF content, short
     * price, short unitCount, boolean hasSecond [UTF address, UTF content, short price, short
     * unitCount]. SmsShop indexes the records by its selectedItem 0..11.
     */
    void writeSmsCatalog() throws IOException {
        // The array index is SmsShop's selectedItem, so keep exactly twelve records in this order.
        String[] texts = {
            "开启全部剧情，并获得20000金钱、5个力量灵石、5个守护灵石、3个真元仙丹和3个强化神石。",
            "购买金钱，请选择数量：",
            "获得30000金钱。",
            "获得100000金钱。",
            "连升等级，并获得强化石和金钱。",
            "原地复活，并赠送1个神水。",
            "原地复活，并赠送10000金钱。",
            "购买后击败怪物获得双倍经验。",
            "学会仙锁决，可开启稀世宝箱。",
            "获得10个神水。",
            "获得5个强化神石。",
            "开启等级上限，并获得10000金钱。",
        };
        byte[] plain = bytes(out -> {
            out.writeShort(texts.length);
            out.writeShort(1);           // catalog version
            for (int i = 0; i < texts.length; i++) {
                out.writeUTF(texts[i]);
                writeSmsEntry(out);
                // The full-story record (0) carries a second channel entry.
                out.writeBoolean(i == 0);
                if (i == 0) {
                    writeSmsEntry(out);
                }
            }
        });
        byte[] packed = pack(plain, false);
        put("sms.fs", bytes(out -> {
            out.writeShort(0);           // skipped by parseEmbeddedData
            out.write(packed);
        }));
    }

    static void writeSmsEntry(DataOutputStream out) throws IOException {
        // Both channel entries of record 0 and the single entry of every other record are these
        // same four fields.
        out.writeUTF("10660000");        // address
        out.writeUTF("TEST");            // content
        out.writeShort(2);               // price
        out.writeShort(1);               // unit count
    }

    // ---------------------------------------------------------------------------------------------
    // /m.mission (Game.loadMissions): plain

    /** short count; per mission: UTF name, UTF description, short level. */
    /**
     * /font.dat (BitmapFont.loadFont): the header only, with no glyphs, so every character is drawn
     * with the system font while the advances come from here: a wide (CJK) character moves on by
     * cellWidth + 2 = 12 px, the system font's 10 px glyph plus a gap, and a narrow one by
     * fontWidth + 2.
     */
    void writeFont() throws IOException {
        put("font.dat", bytes(out -> {
            out.writeShort(0);           // glyph count
            out.writeByte(10);           // cellWidth (wide characters)
            out.writeByte(13);           // cellHeight
            out.writeShort(0);           // bytes per wide glyph
            out.writeByte(5);            // fontWidth (narrow characters)
            out.writeByte(13);           // fontHeight
            out.writeShort(0);           // bytes per narrow glyph
            out.writeInt(0);             // unused
        }));
    }

    /**
     * The count 2 must equal the number of name, description and level triples that follow; both
     * missions are at level 1.
     */
    void writeMissions() throws IOException {
        put("m.mission", bytes(out -> {
            out.writeShort(2);
            out.writeUTF("除妖");
            out.writeUTF("村长托你除掉山中作乱的山妖。");
            out.writeShort(1);
            out.writeUTF("石碑");
            out.writeUTF("去看看村里的古老石碑。");
            out.writeShort(1);
        }));
    }

    // ---------------------------------------------------------------------------------------------
    // /map/1 and /map/2 (TileMap.loadMap): plain

    static final int GROUND_IMAGE = 200, OVERLAY_IMAGE = 201;
    // Special tile flag: 3 = not walkable.
    static final int BLOCKED = 3;
    // Map objects (ANI_OBJECTS groups): the stone tablet and the doors between the maps.
    static final int OBJ_TABLET = 0, OBJ_DOOR = 1;

    // 青石村 (map 1), 20 x 20 tiles: the stone tablet the tile event talks about and the door to the
    // hill, in tiles; also the map objects' places.
    static final int MAP_W = 20, MAP_H = 20;
    /**
     * Tile coordinates. The pixel centre is tile * 16 + 8, so the tablet is at (136, 72) and the
     * door at (296, 168); neither may be a wall tile.
     */
    static final int TABLET_TX = 8, TABLET_TY = 4;
    static final int DOOR1_TX = 18, DOOR1_TY = 10;

    // 后山 (map 2), 24 x 16 tiles: the door back to the village.
    static final int HILL_W = 24, HILL_H = 16;
    /**
     * The door back sits on tile (1, 8), pixel centre (24, 136), just inside the left border.
     */
    static final int DOOR2_TX = 1, DOOR2_TY = 8;

    /** A wall of the village: the outer border and a short wall at y 4 from x 10 to 12. */
    static boolean isWall(int x, int y) {
        // 20 x 20 has a 76-tile border; with the three tiles at y 4 this makes 79 blocked tiles.
        return x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1 || (y == 4 && x >= 10 && x <= 12);
    }

    /** A wall of the hill: the outer border, a ridge at x 12 from y 3 to 9 and a rock row at y 12. */
    static boolean isHillWall(int x, int y) {
        // The 24 x 16 border is 76 tiles; the ridge (7) and the rock row (4) bring it to 87.
        return x == 0 || y == 0 || x == HILL_W - 1 || y == HILL_H - 1 || (x == 12 && y >= 3 && y <= 9)
                || (y == 12 && x >= 16 && x <= 19);
    }

    void writeMap() throws IOException {
        // The trailing arrays are the map objects {group, tx, ty}; the village has the tablet and
        // a door, the hill only a door.
        writeMap("1", "青石村", MAP_W, MAP_H, DataGen::isWall,
                new int[] {OBJ_TABLET, TABLET_TX, TABLET_TY}, new int[] {OBJ_DOOR, DOOR1_TX, DOOR1_TY});
        writeMap("2", "后山", HILL_W, HILL_H, DataGen::isHillWall, new int[] {OBJ_DOOR, DOOR2_TX, DOOR2_TY});
    }

    /**
     * UTF title, byte pad, byte width, byte height, short ground image id, ground tiles, short
     * overlay image id, overlay tiles, entities, special tiles, a trailing byte. Tile layers are
     * column-major (for x, for y), 3 bytes a tile: source column, source row (16 px cells of the
     * sheet), transform; column or row 255 is an empty tile. Each object is {group, tx, ty}.
     */
    void writeMap(String id, String title, int w, int h, BiPredicate<Integer, Integer> wall, int[]... objects)
            throws IOException {
        put("map/" + id, bytes(out -> {
            out.writeUTF(title);
            // Pad byte: it must stay so that width and height are read from the right place.
            out.writeByte(0);
            // Width, height and all tile coordinates are single bytes, so a map is at most 255
            // tiles each way.
            out.writeByte(w);
            out.writeByte(h);
            out.writeShort(GROUND_IMAGE);
            // Column-major order (x outer, y inner) is the order TileMap.loadMap fills its tiles
            // in; swapping the loops would transpose every non-square map.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    out.writeByte(wall.test(x, y) ? 1 : 0);  // cell 1 wall, cell 0 floor
                    out.writeByte(0);
                    out.writeByte(0);
                }
            }
            out.writeShort(OVERLAY_IMAGE);
            // The order does not matter here, as every overlay tile is the same empty (255, 255)
            // entry; there must still be exactly w * h of them.
            for (int i = 0; i < w * h; i++) {
                out.writeByte(255);
                out.writeByte(255);
                out.writeByte(0);
            }
            // Entities: short count; short animation id, short group, byte tx, byte ty, byte draw
            // layer (0, 1 or 2).
            out.writeShort(objects.length);
            for (int[] object : objects) {
                // Every object uses the objects sheet, which has groups 0 to 3, so the object's
                // group (0 tablet, 1 door) picks its sprite.
                out.writeShort(ANI_OBJECTS);
                out.writeShort(object[0]);
                out.writeByte(object[1]);
                out.writeByte(object[2]);
                out.writeByte(2);
            }
            // Special tiles: short count; byte tx, byte ty, byte flag.
            List<int[]> walls = new ArrayList<>();
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (wall.test(x, y)) {
                        walls.add(new int[] {x, y});
                    }
                }
            }
            // 79 for the village and 87 for the hill, each written as 3 bytes.
            out.writeShort(walls.size());
            for (int[] tile : walls) {
                out.writeByte(tile[0]);
                out.writeByte(tile[1]);
                out.writeByte(BLOCKED);
            }
            // The trailing byte is written as 0 to complete the layout.
            out.writeByte(0);
        }));
    }

    // ---------------------------------------------------------------------------------------------
    // Sprite sheets (SpriteSheet) and the animation bank /ani.idx (Audio)

    /**
     * A sprite sheet in SpriteSheet's layout. Source rects: short count; per rect short x, y, w, h
     * in the atlas image. Parts (frames): short count; per part four shorts of base values (the
     * culling box: left, top, right, bottom relative to the sprite position), boolean + four shorts
     * of value set A (the attack box), boolean + four shorts of value set B (the body that can be
     * hit), short cellCount, per cell short rect id, byte flip, short x, short y (top-left offset).
     * Groups (animations): short count; per group UTF name, short frameCount, per frame byte ticks
     * and short part index.
     */
    static final class Sheet {
        /**
         * Rects, parts and groups each need their count before their bytes, so parts and groups go
         * to their own buffers and toBytes writes count then buffer.
         */
        private final List<int[]> rects = new ArrayList<>();
        private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
        private final DataOutputStream partOut = new DataOutputStream(parts);
        private int partCount;
        private final ByteArrayOutputStream groups = new ByteArrayOutputStream();
        private final DataOutputStream groupOut = new DataOutputStream(groups);
        private int groupCount;

        /**
         * The returned index is what cells refer to, so rects must be added before the parts that
         * use them.
         */
        int rect(int x, int y, int w, int h) {
            rects.add(new int[] {x, y, w, h});
            return rects.size() - 1;
        }

        /** Adds a part; attack and body may be null. Each cell is {rect, x, y}. */
        int part(int[] base, int[] attack, int[] body, int[]... cells) throws IOException {
            writeBox(base);
            partOut.writeBoolean(attack != null);
            if (attack != null) {
                writeBox(attack);
            }
            partOut.writeBoolean(body != null);
            if (body != null) {
                writeBox(body);
            }
            partOut.writeShort(cells.length);
            for (int[] cell : cells) {
                partOut.writeShort(cell[0]);
                // Flip is always 0; the sheets are never mirrored.
                partOut.writeByte(0);
                partOut.writeShort(cell[1]);
                partOut.writeShort(cell[2]);
            }
            // The returned part index is what group frames refer to.
            return partCount++;
        }

        private void writeBox(int[] box) throws IOException {
            for (int value : box) {
                partOut.writeShort(value);
            }
        }

        /** Adds a group; frames are pairs of (ticks, part). */
        void group(String name, int... frames) throws IOException {
            groupOut.writeUTF(name);
            // Frames must come in (ticks, part) pairs; an odd count makes frames[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            groupOut.writeShort(frames.length / 2);
            for (int i = 0; i < frames.length; i += 2) {
                groupOut.writeByte(frames[i]);
                groupOut.writeShort(frames[i + 1]);
            }
            groupCount++;
        }

        byte[] toBytes() {
            return bytes(out -> {
                out.writeShort(rects.size());
                for (int[] r : rects) {
                    for (int value : r) {
                        out.writeShort(value);
                    }
                }
                out.writeShort(partCount);
                out.write(parts.toByteArray());
                out.writeShort(groupCount);
                out.write(groups.toByteArray());
            });
        }
    }

    /**
     * Indexed by the direction constants (0 up, 1 down, 2 left, 3 right), so group d of each kind
     * gets that direction's name.
     */
    static final String[] DIR_NAMES = {"up", "down", "left", "right"};

    // A role is 16x24 px, anchored at its feet.
    static final int[] ROLE_BASE = {-8, -24, 8, 0};
    /**
     * The body box is narrower and lower than the 16x24 drawing, so hits land on the torso, not on
     * the edge pixels.
     */
    static final int[] ROLE_BODY = {-6, -16, 6, 0};

    /** The attack box, reaching about 20 px from the feet in direction d. */
    static int[] attackBox(int d) {
        // For example RIGHT is x 4..24 and y -16..0 from the feet. The default branch also catches
        // any value other than 0 to 2.
        switch (d) {
            case UP:
                return new int[] {-8, -28, 8, -8};
            case DOWN:
                return new int[] {-8, -8, 8, 16};
            case LEFT:
                return new int[] {-24, -16, -4, 0};
            default:
                return new int[] {4, -16, 24, 0};
        }
    }

    /** Where the 8x8 swing mark is drawn at the far end of the attack box. */
    static int[] swingCell(int rect, int d) {
        // Each cell is 8x8 at the far end of its box: UP covers y -28..-20 and RIGHT covers x
        // 16..24.
        switch (d) {
            case UP:
                return new int[] {rect, -4, -28};
            case DOWN:
                return new int[] {rect, -4, 8};
            case LEFT:
                return new int[] {rect, -24, -12};
            default:
                return new int[] {rect, 16, -12};
        }
    }

    /**
     * Example: ROLE_BASE with the RIGHT box gives {-8, -24, 24, 0}, so the culling box includes
     * the reach.
     */
    static int[] union(int[] a, int[] b) {
        return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]),
            Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /**
     * The parts shared by the role sheets, all cut from one flat 16x24 atlas: standing, a step one
     * pixel up, a crouch for hurt, and per direction a strike with an attack box and a swing mark,
     * and the same swing mark without the box for the tick after the blow.
     */
    static final class RoleParts {
        int stand, step, crouch;
        int[] strike = new int[4];
        int[] followThrough = new int[4];

        RoleParts(Sheet sheet, boolean withStrikes) throws IOException {
            // The 8x8 swing rect is cut from the same corner of this atlas, so it has the same
            // flat colour as the body.
            int body = sheet.rect(0, 0, 16, 24);
            stand = sheet.part(ROLE_BASE, null, ROLE_BODY, new int[] {body, -8, -24});
            // The step part is the body drawn one pixel higher (top -25); alternating with stand
            // gives the walk its bob.
            step = sheet.part(new int[] {-8, -25, 8, 0}, null, ROLE_BODY, new int[] {body, -8, -25});
            // The crouch is drawn two pixels lower (top -22).
            crouch = sheet.part(new int[] {-8, -22, 8, 0}, null, ROLE_BODY, new int[] {body, -8, -22});
            if (withStrikes) {
                int swing = sheet.rect(0, 0, 8, 8);
                for (int d = 0; d < 4; d++) {
                    int[] box = attackBox(d);
                    strike[d] = sheet.part(union(ROLE_BASE, box), box, ROLE_BODY,
                            new int[] {body, -8, -24}, swingCell(swing, d));
                    // The same picture as the strike but with no attack box, so only the strike's
                    // single tick can hit.
                    followThrough[d] = sheet.part(union(ROLE_BASE, box), null, ROLE_BODY,
                            new int[] {body, -8, -24}, swingCell(swing, d));
                }
            }
        }
    }

    /**
     * Hero (50): idle d, walk 4+d, attack combo steps 8+3d, 9+3d, 10+3d (the second frame of each
     * strikes, for one tick, so that a swing hits once), hurt 20+d.
     */
    static byte[] heroSheet() throws IOException {
        // Group ids are the order of the group() calls, and heroRole's formulas depend on them:
        // idle 0-3, walk 4-7, attack 8-19, hurt 20-23.
        Sheet sheet = new Sheet();
        RoleParts p = new RoleParts(sheet, true);
        for (int d = 0; d < 4; d++) {
            sheet.group("idle_" + DIR_NAMES[d], 4, p.stand);
        }
        for (int d = 0; d < 4; d++) {
            sheet.group("walk_" + DIR_NAMES[d], 2, p.stand, 2, p.step);
        }
        for (int d = 0; d < 4; d++) {
            // Three groups per direction in step order: left (d 2) gets 14, 15 and 16.
            for (int step = 1; step <= 3; step++) {
                // Ticks 2, 1, 1: wind-up, a one-tick strike and the follow-through.
                sheet.group("attack" + step + "_" + DIR_NAMES[d], 2, p.stand, 1, p.strike[d],
                        1, p.followThrough[d]);
            }
        }
        for (int d = 0; d < 4; d++) {
            sheet.group("hurt_" + DIR_NAMES[d], 2, p.crouch, 2, p.stand);
        }
        return sheet.toBytes();
    }

    /** Monster (52): idle d, walk 4+d, attack 8+d (second frame strikes), hurt 12+d, death 16. */
    static byte[] monsterSheet() throws IOException {
        Sheet sheet = new Sheet();
        RoleParts p = new RoleParts(sheet, true);
        // The death sinks into the ground: the top 16 and then 8 rows of the atlas, feet in place.
        int half = sheet.rect(0, 0, 16, 16);
        int low = sheet.rect(0, 0, 16, 8);
        // The sink parts have no body box, so a dying monster cannot be hit.
        int sink1 = sheet.part(new int[] {-8, -16, 8, 0}, null, null, new int[] {half, -8, -16});
        int sink2 = sheet.part(new int[] {-8, -8, 8, 0}, null, null, new int[] {low, -8, -8});
        for (int d = 0; d < 4; d++) {
            sheet.group("idle_" + DIR_NAMES[d], 4, p.stand);
        }
        for (int d = 0; d < 4; d++) {
            sheet.group("walk_" + DIR_NAMES[d], 2, p.stand, 2, p.step);
        }
        for (int d = 0; d < 4; d++) {
            // The strike frame lasts two ticks here, not one as for the hero.
            sheet.group("attack_" + DIR_NAMES[d], 2, p.stand, 2, p.strike[d]);
        }
        for (int d = 0; d < 4; d++) {
            sheet.group("hurt_" + DIR_NAMES[d], 2, p.crouch, 2, p.stand);
        }
        // Group 16, the death group monsterRole uses for moveState 5; it lasts 9 ticks.
        sheet.group("death", 3, p.crouch, 3, sink1, 3, sink2);
        return sheet.toBytes();
    }

    /** NPC (51): idle d. */
    static byte[] npcSheet() throws IOException {
        Sheet sheet = new Sheet();
        // No strikes: the NPC sheet has only the four idle groups, 0 to 3.
        RoleParts p = new RoleParts(sheet, false);
        for (int d = 0; d < 4; d++) {
            sheet.group("idle_" + DIR_NAMES[d], 4, p.stand);
        }
        return sheet.toBytes();
    }

    /**
     * A sheet of one w x h rect drawn at (x, y) from the sprite position, with groupCount groups of
     * frameCount frames each; with two frames the second is drawn 2 px higher (a bob).
     */
    static byte[] plainSheet(int w, int h, int x, int y, int groupCount, int frameCount) throws IOException {
        Sheet sheet = new Sheet();
        int rect = sheet.rect(0, 0, w, h);
        int rest = sheet.part(new int[] {x, y, x + w, y + h}, null, null, new int[] {rect, x, y});
        int bob = sheet.part(new int[] {x, y - 2, x + w, y + h - 2}, null, null, new int[] {rect, x, y - 2});
        for (int g = 0; g < groupCount; g++) {
            // Any frameCount other than 1 gives the two-frame bob.
            if (frameCount == 1) {
                sheet.group("g" + g, 4, rest);
            } else {
                sheet.group("g" + g, 4, rest, 4, bob);
            }
        }
        return sheet.toBytes();
    }

    /**
     * /ani.idx: short count; per entry short animation id, then ResourceEntry.readFrom: UTF sheet
     * path, byte 0, short atlas image id, boolean false (no extra string). Also writes the sheets.
     */
    void writeAnimations() throws IOException {
        // LinkedHashMap keeps the insertion order, so /ani.idx lists the sheets in the order they
        // are put here.
        Map<Integer, byte[]> sheets = new LinkedHashMap<>();
        Map<Integer, Integer> atlases = new LinkedHashMap<>();
        // The atlas ids (306, 303, 304, 305, 300, 301, 302) are the image ids written by
        // writeImages; the sizes there match these rects.
        sheets.put(ANI_BUTTONS, plainSheet(16, 16, -8, -8, 2, 1));      // menu soft key buttons
        atlases.put(ANI_BUTTONS, 306);
        sheets.put(ANI_OBJECTS, plainSheet(16, 16, -8, -16, 4, 1));     // map objects, standing on a tile
        atlases.put(ANI_OBJECTS, 303);
        sheets.put(ANI_MARKERS, plainSheet(8, 8, -4, -8, 2, 2));        // markers above a unit's head
        atlases.put(ANI_MARKERS, 304);
        sheets.put(ANI_ICON, plainSheet(32, 32, -16, -16, 1, 1));       // title menu icon
        atlases.put(ANI_ICON, 305);
        sheets.put(ANI_HERO, heroSheet());
        atlases.put(ANI_HERO, 300);
        sheets.put(ANI_NPC, npcSheet());
        atlases.put(ANI_NPC, 301);
        sheets.put(ANI_MONSTER, monsterSheet());
        atlases.put(ANI_MONSTER, 302);

        for (Map.Entry<Integer, byte[]> sheet : sheets.entrySet()) {
            // The file path must equal the "/ani/<id>.spr" path written into the index below.
            put("ani/" + sheet.getKey() + ".spr", sheet.getValue());
        }
        put("ani.idx", bytes(out -> {
            out.writeShort(sheets.size());
            for (int id : sheets.keySet()) {
                out.writeShort(id);
                out.writeUTF("/ani/" + id + ".spr");
                out.writeByte(0);
                out.writeShort(atlases.get(id));
                out.writeBoolean(false);
            }
        }));
    }

    // ---------------------------------------------------------------------------------------------
    // Archives (ResourceArchive)

    /**
     * Index "/<name>.idx": short count; per entry UTF name, int size, int packedOffset = chunk << 16
     * | byte offset in the chunk. All entries go in chunk 0, "/<name>0.pkg" (the loader drops the
     * last four characters of "/<name>.pkg" and appends the chunk number and ".pkg").
     */
    void writeArchive(String name, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        byte[] index = bytes(out -> {
            out.writeShort(entries.size());
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // The chunk size is read before this entry is added, so it is the entry's offset:
                // entries of 100 and 40 bytes get offsets 0 and 100.
                int offset = chunk.size();
                int size = entry.getValue().length;
                // packedOffset holds the byte offset in its low 16 bits, so the whole chunk and
                // each size must stay within 65535.
                if (offset > 0xFFFF || size > 0xFFFF) {
                    throw new IOException("archive entry out of 16-bit range: " + entry.getKey());
                }
                out.writeUTF(entry.getKey());
                out.writeInt(size);
                out.writeInt(0 << 16 | offset);
                chunk.write(entry.getValue());
            }
        });
        // "role" gives /role.idx and /role0.pkg, the chunk-0 name the loader builds.
        put(name + ".idx", index);
        put(name + "0.pkg", chunk.toByteArray());
    }

    // ---------------------------------------------------------------------------------------------
    // Role archive /role.idx + /role0.pkg (Hero.loadFromFile, MapData.load)

    /**
     * An action in Effect.read's layout: type byte, then readFrom: a header byte; for a ScaleEffect
     * a boolean hasSpeed [byte speedX (used facing up/down), byte speedY (left/right)]; then for
     * each direction d a byte stride and stride x (short animation id, short group(d, k)). Every
     * direction has the same stride.
     */
    static void writeAction(DataOutputStream out, int type, int speed, int sheet, int stride,
            IntBinaryOperator group) throws IOException {
        out.writeByte(type);
        if (type == NONE) {
            return;
        }
        // Header byte, always 0.
        out.writeByte(0);
        if (type == SCALE) {
            // A speed of 0 writes only false; a non-zero speed is used for both axes.
            out.writeBoolean(speed != 0);
            if (speed != 0) {
                out.writeByte(speed);
                out.writeByte(speed);
            }
        }
        // Directions are written in order 0 to 3; group is called with (d, k) for each of the
        // stride entries.
        for (int d = 0; d < 4; d++) {
            out.writeByte(stride);
            for (int k = 0; k < stride; k++) {
                out.writeShort(sheet);
                out.writeShort(group.applyAsInt(d, k));
            }
        }
    }

    /**
     * role1.dat, the hero (Hero.loadFromFile): short (not used), stat changes (short count; per
     * change short stat id and short value; 0 = HP, 3 = qi), animations (byte, byte count, the
     * actions, boolean hasExtra), 3 unused bytes, names (byte count, UTFs). The animation index is
     * the hero's moveState: 0 attack (a 3-step combo), 1 walk, 2 idle, 3..6 hurt.
     */
    static byte[] heroRole() {
        return bytes(out -> {
            // This leading short is not used by the loader; it is written as ANI_HERO.
            out.writeShort(ANI_HERO);
            // Two stat changes: stat 0 (HP) 300 and stat 3 (qi) 300.
            out.writeShort(2);
            out.writeShort(0);
            out.writeShort(300);
            out.writeShort(3);
            out.writeShort(300);
            out.writeByte(0);
            // Seven actions, one per moveState 0 to 6, in index order.
            out.writeByte(7);
            // Stride 3 holds the three combo steps: facing down (d 1) uses groups 11, 12 and 13.
            writeAction(out, SCALE, 0, ANI_HERO, 3, (d, k) -> 8 + 3 * d + k);   // 0 attack combo
            writeAction(out, SCALE, 4, ANI_HERO, 1, (d, k) -> 4 + d);           // 1 walk, 4 px a tick
            writeAction(out, COLOR, 0, ANI_HERO, 1, (d, k) -> d);               // 2 idle
            // The four hurt states 3 to 6 share the same hurt groups.
            for (int state = 3; state <= 6; state++) {
                writeAction(out, COLOR, 0, ANI_HERO, 1, (d, k) -> 20 + d);      // 3..6 hurt
            }
            out.writeBoolean(false);
            out.write(new byte[3]);
            out.writeByte(1);
            out.writeUTF(HERO);
        });
    }

    /**
     * role3.dat, the monster, a unit template in MapData.load's layout: short animation id, UTF
     * name, actions for moveStates 1 walk, 2 idle, 4 hurt, 5 knocked out, 7 death (Effect.read
     * each), bounds (4 shorts; all 0 = anywhere), settings (short moneyReward, byte layer: 1
     * melee, 0 plain, short baseHealth, byte isPlayer, short unused, byte statRow, byte unused,
     * booleans passive, lockScroll, boss, resident, hostile, freeMove, then the moveState 3 action,
     * short dropCount and per drop short itemId, short unused, short chancePercent), behaviour
     * objects (short count; EventScript.load each), events (short count; short type, short data).
     */
    static byte[] monsterRole() {
        return bytes(out -> {
            out.writeShort(ANI_MONSTER);
            out.writeUTF(MONSTER);
            // Walk moves 2 px a tick, half the hero's 4.
            writeAction(out, SCALE, 2, ANI_MONSTER, 1, (d, k) -> 4 + d);        // 1 walk, 2 px a tick
            writeAction(out, COLOR, 0, ANI_MONSTER, 1, (d, k) -> d);            // 2 idle
            writeAction(out, COLOR, 0, ANI_MONSTER, 1, (d, k) -> 12 + d);       // 4 hurt
            // Group 16 is the death group, so the knocked-out state plays the sinking animation.
            writeAction(out, COLOR, 0, ANI_MONSTER, 1, (d, k) -> 16);           // 5 knocked out, then defeat
            // 7 death: none, so a killing blow defeats the monster at once. A unit that thinks (not
            // hostile) has its behaviour object replace any action when a behaviour step ends, a
            // death animation included, so with a death action it would never be defeated.
            writeAction(out, NONE, 0, 0, 0, null);
            writeBounds(out);
            out.writeShort(50);          // money reward
            out.writeByte(1);            // melee layer: the hero can hit it and it can hit the hero
            // 60 is only the template value; row 0 of npcdata.dat gives the monster 300 HP.
            out.writeShort(60);          // base health (the stat row sets the real HP)
            out.writeByte(0);            // not a player unit
            out.writeShort(0);
            out.writeByte(ROW_MONSTER);
            out.writeByte(0);
            writeFlags(out);
            writeAction(out, NONE, 0, 0, 0, null);                              // 3 no action
            // Each drop is 6 bytes: item id, an unused short and a chance of 100 percent.
            out.writeShort(2);           // drops: item 17 and the divine weapon 42, always
            out.writeShort(17);
            out.writeShort(0);
            out.writeShort(100);
            out.writeShort(42);
            out.writeShort(0);
            out.writeShort(100);
            // Written attack first, then wander, whose always-true condition makes it the
            // "otherwise".
            out.writeShort(2);           // behaviour objects
            writeAttackObject(out);
            writeWanderObject(out);
            out.writeShort(0);           // events
        });
    }

    /**
     * role2.dat, the village head, in the same layout as monsterRole. Every unit needs a walk
     * action of stride 1, even one that never walks: Unit.dispose reads its stride.
     */
    static byte[] npcRole() {
        return bytes(out -> {
            out.writeShort(ANI_NPC);
            out.writeUTF(ELDER);
            // The walk points at the idle groups 0-3, since the NPC sheet has nothing else; speed
            // 0 means it never moves.
            writeAction(out, SCALE, 0, ANI_NPC, 1, (d, k) -> d);                // 1 walk, no steps
            writeAction(out, COLOR, 0, ANI_NPC, 1, (d, k) -> d);                // 2 idle
            writeAction(out, NONE, 0, 0, 0, null);                              // 4
            writeAction(out, NONE, 0, 0, 0, null);                              // 5
            writeAction(out, NONE, 0, 0, 0, null);                              // 7
            writeBounds(out);
            out.writeShort(0);           // money reward
            out.writeByte(0);            // plain layer: can be talked to, blocks the hero
            out.writeShort(100);         // base health
            out.writeByte(0);
            out.writeShort(0);
            out.writeByte(ROW_NPC);
            out.writeByte(0);
            writeFlags(out);
            writeAction(out, NONE, 0, 0, 0, null);                              // 3
            out.writeShort(0);           // no drops
            out.writeShort(0);           // no behaviour objects
            out.writeShort(0);           // events
        });
    }

    static void writeBounds(DataOutputStream out) throws IOException {
        // All four bounds are 0, so the unit may be anywhere on the map.
        for (int i = 0; i < 4; i++) {
            out.writeShort(0);
        }
    }

    /**
     * passive, lockScroll, boss (HUD), resident (respawns), hostile, freeMove. hostile stays false:
     * a unit spawned by a script thinks only when it is not hostile.
     */
    static void writeFlags(DataOutputStream out) throws IOException {
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        // Resident is the fourth flag and the only true one, so both units respawn.
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(false);
    }

    // Behaviour objects (EventScript.load): byte conditionCount, conditions (byte type + operands),
    // byte opCount, per op byte opcode + operand.
    static final int IF_NEAR = 0, IF_ALWAYS = 5;
    static final int DO_ATTACK = 6, DO_WANDER = 19;

    /**
     * Attack when the hero is within 24 px on both axes: condition 0 (short minDist, short
     * maxDist), op 6 with a ScriptEntry: the attack action, a TriggerEvent (kind byte 0 = none),
     * boolean knocksBack, short delay, byte seconds (0 = until the animation ends).
     */
    static void writeAttackObject(DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeByte(IF_NEAR);
        out.writeShort(0);
        // maxDist 24, on both axes, a little beyond the attack box's reach of about 20 px.
        out.writeShort(24);
        out.writeByte(1);
        out.writeByte(DO_ATTACK);
        // The monster's attack groups 8 + d; speed 0 keeps it in place while it strikes.
        writeAction(out, SCALE, 0, ANI_MONSTER, 1, (d, k) -> 8 + d);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeShort(0);
        out.writeByte(0);
    }

    /** Otherwise wander: condition 5 (always), op 19. */
    static void writeWanderObject(DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeByte(IF_ALWAYS);
        out.writeByte(1);
        out.writeByte(DO_WANDER);
    }

    void writeRoles() throws IOException {
        Map<String, byte[]> roles = new LinkedHashMap<>();
        // Entry names must equal the role file names the scripts pass to SPAWN_NPC ("role2.dat",
        // "role3.dat").
        roles.put("role1.dat", heroRole());
        roles.put("role2.dat", npcRole());
        roles.put("role3.dat", monsterRole());
        writeArchive("role", roles);
    }

    // ---------------------------------------------------------------------------------------------
    // Script archive /out.idx + /out0.pkg (ScriptRunner)

    /**
     * A script: short opCount, then per op a short length (the bytes after it in this op), the
     * opcode byte and its operands as the op's method in ScriptRunner reads them.
     */
    static final class Script {
        private final List<byte[]> ops = new ArrayList<>();

        /** Adds an op and returns its index (the target of a jump). */
        int op(int opcode, Body operands) {
            // The op's length prefix covers the opcode byte as well as the operands.
            ops.add(bytes(out -> {
                out.writeByte(opcode);
                operands.write(out);
            }));
            // Jump targets are op indexes, not byte offsets, so inserting an op moves every target
            // after it.
            return ops.size() - 1;
        }

        /** The index the next op will get. */
        int next() {
            // Used to compute forward jump targets before the ops they point at exist.
            return ops.size();
        }

        byte[] toBytes() {
            return bytes(out -> {
                out.writeShort(ops.size());
                for (byte[] op : ops) {
                    out.writeShort(op.length);
                    out.write(op);
                }
            });
        }
    }

    // Opcodes used here.
    static final int INIT_ROLE = 0x02, SPAWN_NPC = 0x03, SET_NPC_MOVE = 0x05, SET_NPC_IN_PLAY = 0x06;
    static final int START_DIALOGUE = 0x08, SET_MENU_ENABLED = 0x09, LOAD_MAP = 0x0b, CHECK = 0x0c;
    static final int SET_VARIABLE = 0x10, SET_TILE_SCRIPTS = 0x15, RUN_NPC_SCRIPT = 0x16, SHOW_DIALOG = 0x1c;
    static final int END = 0x1d, SHOW_ITEM = 0x1e, LOADING = 0x21, LOAD_MUSIC = 0x25, SHOW_SPEECH = 0x2d;
    static final int TIMER = 0x51, SHOW_TEXT = 0x5c;

    /**
     * checkCondition: a ConditionNode "variable == value" (left node: short type 1 + string
     * name; short op 0 (==); right node: short type 0 + int value), then a short jump target taken
     * when the condition is false.
     */
    static Body variableEquals(String name, int value, int jumpTarget) {
        return out -> {
            out.writeShort(1);
            out.writeUTF(name);
            out.writeShort(0);
            out.writeShort(0);
            out.writeInt(value);
            // The jump is taken when the comparison is false.
            out.writeShort(jumpTarget);
        };
    }

    /** setNpcMove: name, short x, short y, boolean stayResident. */
    static Body place(String name, int x, int y, boolean resident) {
        return out -> {
            out.writeUTF(name);
            out.writeShort(x);
            out.writeShort(y);
            out.writeBoolean(resident);
        };
    }

    /** setNpcInPlay: name, boolean inPlay. */
    static Body inPlay(String name) {
        return out -> {
            out.writeUTF(name);
            out.writeBoolean(true);
        };
    }

    /** The new game: the hero, 青石村 with the hero at (80, 80), and the in-game menu. */
    static byte[] startScript() {
        Script s = new Script();
        s.op(INIT_ROLE, out -> out.writeUTF(HERO));
        // (80, 80) is the centre of tile (5, 5).
        village(s, 80, 80);
        s.op(SET_MENU_ENABLED, out -> out.writeBoolean(true));
        s.op(END, out -> { });
        return s.toBytes();
    }

    /**
     * Map 1 and its units: the hero at (x, y), the village head, the monster, the tablet, the door
     * to the hill, the music.
     */
    static void village(Script s, int heroX, int heroY) {
        s.op(LOAD_MAP, out -> out.writeUTF("1"));                    // loads /map/1
        // The hero is placed on the new map right after LOAD_MAP, before the other units are
        // spawned.
        s.op(SET_NPC_MOVE, place(HERO, heroX, heroY, false));
        s.op(SET_NPC_IN_PLAY, inPlay(HERO));
        s.op(SPAWN_NPC, out -> {                                        // role file, unit name, faction
            out.writeUTF("role2.dat");
            out.writeUTF(ELDER);
            // Faction 0 for the spawned unit; npcdata.dat adds nothing per faction.
            out.writeByte(0);
        });
        // (80, 136) is the centre of tile (5, 8).
        s.op(SET_NPC_MOVE, place(ELDER, 80, 136, true));
        s.op(SET_NPC_IN_PLAY, inPlay(ELDER));
        s.op(RUN_NPC_SCRIPT, out -> {                                   // slot 0: talk
            out.writeUTF(ELDER);
            out.writeByte(0);
            out.writeUTF("talk");
        });
        // (232, 232) is the centre of tile (14, 14).
        monster(s, 232, 232);
        tile(s, "tile_evt", TABLET_TX, TABLET_TY);
        tile(s, "to_hill", DOOR1_TX, DOOR1_TY);
        music(s);
    }

    /** Map 2 and its units: the hero at (x, y), the monster, the door to the village, the music. */
    static void hill(Script s, int heroX, int heroY) {
        s.op(LOAD_MAP, out -> out.writeUTF("2"));                    // loads /map/2
        s.op(SET_NPC_MOVE, place(HERO, heroX, heroY, false));
        // (296, 152) is the centre of tile (18, 9), above the rock row at y 12.
        monster(s, 296, 152);
        tile(s, "to_village", DOOR2_TX, DOOR2_TY);
        music(s);
    }

    /** The monster at (x, y), with its defeat script. */
    static void monster(Script s, int x, int y) {
        s.op(SPAWN_NPC, out -> {
            out.writeUTF("role3.dat");
            out.writeUTF(MONSTER);
            out.writeByte(0);
        });
        s.op(SET_NPC_MOVE, place(MONSTER, x, y, true));
        s.op(SET_NPC_IN_PLAY, inPlay(MONSTER));
        s.op(RUN_NPC_SCRIPT, out -> {                                   // slot 1: on defeat
            out.writeUTF(MONSTER);
            out.writeByte(1);
            out.writeUTF("mon_die");
        });
    }

    /** A tile script on one tile: script, point count, pixel points. */
    static void tile(Script s, String script, int tx, int ty) {
        s.op(SET_TILE_SCRIPTS, out -> {
            out.writeUTF(script);
            out.writeByte(1);
            // Tile to pixel centre: the door at (18, 10) becomes (296, 168).
            out.writeShort(tx * 16 + 8);
            out.writeShort(ty * 16 + 8);
        });
    }

    static void music(Script s) {
        s.op(LOAD_MUSIC, out -> {
            out.writeBoolean(false);
            // The name must equal the entry key "main.mid" in the music archive.
            out.writeUTF("main.mid");
        });
    }

    /**
     * A door tile: 0x21 false empties the map's units and shows the loading screen, which stays a
     * second (timer op 0x51), the other map is built with the hero two tiles from its door, and
     * 0x21 true removes the loading screen and resumes play.
     */
    static byte[] doorScript(boolean toHill) {
        Script s = new Script();
        s.op(LOADING, out -> out.writeBoolean(false));
        s.op(TIMER, out -> out.writeByte(1));
        if (toHill) {
            // Tile (3, 8), two tiles right of the hill door: pixel (56, 136).
            hill(s, (DOOR2_TX + 2) * 16 + 8, DOOR2_TY * 16 + 8);
        } else {
            // Tile (16, 10), two tiles left of the village door: pixel (264, 168).
            village(s, (DOOR1_TX - 2) * 16 + 8, DOOR1_TY * 16 + 8);
        }
        s.op(LOADING, out -> out.writeBoolean(true));
        s.op(END, out -> { });
        return s.toBytes();
    }

    /** Talking to the village head: a line, a yes/no choice, and on yes a potion. */
    static byte[] talkScript() {
        Script s = new Script();
        s.op(START_DIALOGUE, out -> {                                   // name, text, 3 unused fields
            out.writeUTF(ELDER);
            out.writeUTF("年轻人，山里的妖怪又出来作乱了，你愿意帮村里除掉它吗？");
            out.writeShort(0);
            out.writeByte(0);
            out.writeBoolean(false);
        });
        s.op(SHOW_DIALOG, out -> {                                      // title, result variable, options
            out.writeUTF(ELDER);
            out.writeUTF("answer");
            out.writeByte(2);
            out.writeUTF("愿意");
            out.writeUTF("不愿意");
        });
        // next() is 2 here, so end is 4, the END op: check at 2, gift at 3. Adding an op between
        // the check and END means raising the + 2.
        int end = s.next() + 2;                                         // after check, gift
        s.op(CHECK, variableEquals("answer", 0, end));                  // row 0 is "愿意"
        s.op(SHOW_ITEM, out -> {                                        // gained, item id, count, level
            out.writeBoolean(true);
            // One of item 17, the potion the monster also drops.
            out.writeShort(17);
            out.writeByte(1);
            out.writeByte(1);
        });
        s.op(END, out -> { });
        return s.toBytes();
    }

    /** The monster's defeat: remember it and say so. */
    static byte[] monsterDefeatScript() {
        Script s = new Script();
        s.op(SET_VARIABLE, out -> {
            // The monster's defeat is stored as "killed" = 1.
            out.writeUTF("killed");
            out.writeInt(1);
        });
        s.op(SHOW_TEXT, out -> out.writeUTF(MONSTER + "被击败了"));
        s.op(END, out -> { });
        return s.toBytes();
    }

    /** Stepping on the tablet's tile: the inscription, once. */
    static byte[] tabletScript() {
        Script s = new Script();
        // next() is 0, so end is 4, the END op. Once tile_seen is 1 the check fails and jumps
        // straight to END, which makes the inscription appear only once.
        int end = s.next() + 4;                                         // after check, flag, speech, gift
        s.op(CHECK, variableEquals("tile_seen", 0, end));
        s.op(SET_VARIABLE, out -> {
            out.writeUTF("tile_seen");
            out.writeInt(1);
        });
        s.op(SHOW_SPEECH, out -> {                                      // text, boolean hasSpeed
            out.writeUTF("石碑上刻着：青石村后山有山妖出没，行人务必小心。");
            out.writeBoolean(false);
        });
        s.op(SHOW_ITEM, out -> {                                        // the treasure, equipped at once
            out.writeBoolean(true);
            // Item 41, kind 3 treasure.
            out.writeShort(41);
            out.writeByte(1);
            out.writeByte(1);
        });
        s.op(END, out -> { });
        return s.toBytes();
    }

    void writeScripts() throws IOException {
        Map<String, byte[]> scripts = new LinkedHashMap<>();
        // Keys are the script names used by RUN_NPC_SCRIPT ("talk", "mon_die") and
        // SET_TILE_SCRIPTS ("tile_evt", "to_hill", "to_village").
        scripts.put("start", startScript());
        scripts.put("talk", talkScript());
        scripts.put("mon_die", monsterDefeatScript());
        scripts.put("tile_evt", tabletScript());
        scripts.put("to_hill", doorScript(true));
        scripts.put("to_village", doorScript(false));
        writeArchive("out", scripts);
    }

    // ---------------------------------------------------------------------------------------------
    // Music archive /music.idx + /music0.pkg (MusicPlayer)

    /** A Standard MIDI File, format 0, one track: C E G C at 120 bpm, then end of track. */
    static byte[] midi() {
        byte[] track = bytes(out -> {
            // 0x07A120 = 500000 microseconds per quarter note, which is 120 bpm.
            out.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});   // tempo 500000 us
            out.write(new byte[] {0, (byte) 0xC0, 0});                                   // piano
            for (int note : new int[] {60, 64, 67, 72}) {
                out.write(new byte[] {0, (byte) 0x90, (byte) note, 100});                // note on
                // A delta of 96 ticks is one quarter note (0.5 s), so the four notes play for 2 s.
                // A delta below 128 fits in one variable-length byte.
                out.write(new byte[] {0x60, (byte) 0x80, (byte) note, 64});              // off 96 ticks later
            }
            out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                             // end of track
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            // The MThd chunk body is always 6 bytes: format, track count and division.
            out.writeInt(6);
            out.writeShort(0);           // format 0
            out.writeShort(1);           // one track
            out.writeShort(96);          // ticks per quarter note
            out.writeBytes("MTrk");
            // The track length counts only the bytes after it, so it is taken from the finished
            // track array.
            out.writeInt(track.length);
            out.write(track);
        });
    }

    void writeMusic() throws IOException {
        Map<String, byte[]> music = new LinkedHashMap<>();
        music.put("main.mid", midi());
        writeArchive("music", music);
    }

    // ---------------------------------------------------------------------------------------------
    // Images /img/<id>.png (ImageBank): flat colour placeholders

    void writeImages() throws IOException {
        image(100, 120, 60, 0x803020);           // intro logo
        image(103, 16, 16, 0xC0A060);            // title menu button
        image(106, 8, 8, 0xE0C080);              // dialog frame ornament
        image(107, 8, 8, 0xF0E040);              // cursor
        image(110, 176, 20, 0x402818);           // title menu footer
        image(115, 20, 17, 0x604020);            // soft key badge
        // Two colours across 50 px give two 25-px columns: empty on the left, full on the right.
        image(123, 50, 13, 0x303030, 0x30C040);  // gauge: two 25x13 cells, empty and full
        image(128, 150, 40, 0xC08020);           // title
        // 32 px wide with two colours: floor is source column 0, wall is column 1, matching the
        // tile bytes in writeMap.
        image(200, 32, 16, 0x4A7A3A, 0x707070);  // ground: 16x16 cell 0 floor, cell 1 wall
        // No colours: every pixel has alpha 0.
        image(201, 16, 16);                      // overlay: transparent
        image(300, 16, 24, 0x2060E0);            // hero
        image(301, 16, 24, 0xE0C040);            // NPC
        image(302, 16, 24, 0xC02020);            // monster
        image(303, 16, 16, 0x8A8A9A);            // map objects
        image(304, 8, 8, 0xFFFF40);              // markers
        image(305, 32, 32, 0xE08020);            // title menu icon
        image(306, 16, 16, 0x40A0E0);            // soft key buttons
        image(ICON_IMAGE, 16, 16, 0xE04060);     // item icons
    }

    /**
     * A w x h PNG split into as many equal columns as colours, each filled flat; no colour gives a
     * fully transparent image.
     */
    void image(int id, int w, int h, int... colours) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Column index x * n / w: with w 50 and n 2, x 0..24 get colour 0 and x 25..49 get
                // colour 1. Alpha is forced to 0xFF.
                int argb = colours.length == 0 ? 0 : 0xFF000000 | colours[x * colours.length / w];
                img.setRGB(x, y, argb);
            }
        }
        File file = file("img/" + id + ".png");
        // ImageIO.write returns false when no writer handles "png"; that is turned into an error
        // here.
        if (!ImageIO.write(img, "png", file)) {
            throw new IOException("no PNG writer");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Output

    static byte[] bytes(Body body) {
        // Body may throw IOException; wrapping it here lets lambdas and static initializers such
        // as ITEMS call this without a throws clause.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            body.write(out);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    File file(String path) throws IOException {
        File file = new File(root, path);
        // Creates img/, map/ and ani/ under root as needed.
        Files.createDirectories(file.getParentFile().toPath());
        return file;
    }

    void put(String path, byte[] data) throws IOException {
        // Files.write replaces any existing file, so running this again overwrites the earlier
        // output.
        Files.write(file(path).toPath(), data);
    }
}
