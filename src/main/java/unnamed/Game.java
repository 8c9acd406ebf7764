/*
 * Holds the program-wide static state: midlet, display, canvas, player, draw layers, random
 * source, active script, scene, and named integer variables. Its loaders parse the item, help,
 * mission, NPC-stat and scene resources into static tables, and each loader swallows its own
 * errors. Named variables are serialised to and from data streams. The save data is kept as one
 * record in the "arpg4fs" record store, read by loadSaveRecord and replaced by writeSaveRecord.
 */
package unnamed;

import com.fs.arpg.GameMidlet;

import cost.Cost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class Game {
    public static GameMidlet midlet;
    public static GameClock canvas;
    public static Display display;
    public static int currentMapId;
    public static String linkName;
    public static String linkUrl;
    public static Hero player;
    public static DrawQueue topLayer;
    public static DrawQueue middleLayer;
    public static DrawQueue bottomLayer;
    public static Cost costHelper = new Cost();
    /**
     * Seeded from the current time, so random draws differ between runs.
     */
    private static Random rng = new Random(System.currentTimeMillis());
    public static ScriptRunner activeScript;
    public static TileMap sceneMap = new TileMap();
    public static GameScene gameScene;
    /**
     * Maps variable names to Integer values; a name that is absent reads as 0.
     */
    public static Hashtable variables = new Hashtable();
    public static ShortSortedMap itemTable;
    /**
     * Starts empty, so hasSaveData is false until a record has been loaded or written.
     */
    public static byte[] saveData = new byte[0];
    public static SmsShop resources = null;
    public static char[] helpText = null;
    public static char[] infoText = null;
    public static char[][] missionNames;
    public static char[][] missionDescs;
    public static short[] missionLevels;
    public static Hashtable sceneData;
    public static int sceneTotal = 0;
    public static Options gameState = new Options();
    public static int sceneIndex;

    /**
     * Both ends are included. Example: randomRange(0, 100) yields one of the 101 values 0 to 100.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(rng.nextInt()) % (max - min + 1);
    }

    public static void setVariable(String name, int value) {
        variables.put(name, new Integer(value));
    }

    public static int getVariable(String name) {
        Integer value;
        return (value = (Integer) variables.get(name)) == null ? 0 : value.intValue();
    }

    public static void addVariable(String name, int amount) {
        setVariable(name, getVariable(name) + amount);
    }

    public static void saveVariables(DataOutputStream stream) throws IOException {
        Enumeration enumeration = variables.elements();
        Integer value;
        int count;
        // The first pass only counts the values above 0, so that the count can be written ahead of
        // the pairs.
        for (count = 0; enumeration.hasMoreElements(); count += (value.intValue() > 0 ? 1 : 0)) {
            value = (Integer) enumeration.nextElement();
        }

        // The count and each value are written as 16-bit shorts.
        stream.writeShort(count);
        enumeration = variables.keys();

        while (enumeration.hasMoreElements()) {
            String key;
            // Zero and negative values are left out; after reloading, those names read as 0.
            if ((value = (Integer) variables.get(key = (String) enumeration.nextElement())).intValue() > 0) {
                stream.writeUTF(key);
                stream.writeShort(value.intValue());
            }
        }
    }

    //加载本地变量
    public static void loadVariables(DataInputStream stream) throws IOException {
        // The table is cleared first, so names not present in the stream read as 0.
        variables.clear();
        for (int remaining = stream.readShort(); remaining > 0; --remaining) {
            String key = stream.readUTF();
            int value = stream.readShort();
            variables.put(key, new Integer(value));
        }

    }

    //加载物品表
    public static void loadItems() {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GfxUtil.loadDecryptedResource("/items.dat")));
            short count = stream.readShort();
            itemTable = new ShortSortedMap(count);
            // Each record is a kind short followed by the item's own data. Items are keyed by the
            // typeId that item.load reads, not by their position in the file.
            for (int i = 0; i < count; ++i) {
                short kind = stream.readShort();
                ItemInfo item = createItem(kind);
                item.load(stream);
                itemTable.put(item.typeId, item);
            }
        }
        catch (Exception ex) {

        }
    }

    public static ItemInfo getItem(short id) {
        return (ItemInfo) itemTable.get(id);
    }

    private static ItemInfo createItem(int kind) {
        ItemInfo item;
        (item = new ItemInfo()).kind = (byte) kind;
        return item;
    }

    public static boolean hasSaveData() {
        return saveData != null && saveData.length > 0;
    }

    //加载存档记录
    public static void loadSaveRecord() {
        // The helper is initialised before the record store is touched.
        costHelper.init(midlet, display, resources, canvas, 0, 0, 0, 0, null, null, null, null);
        try {
            RecordStore store;
            // The store is created if it is missing. An empty store gets a zero-length record, so
            // record 1 exists for the setRecord call in writeSaveRecord; record ids start at 1.
            if ((store = RecordStore.openRecordStore("arpg4fs", true)).getNumRecords() == 0) {
                store.addRecord(saveData, 0, 0);
                store.closeRecordStore();
                return;
            }

            saveData = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception e) {
        }

    }

    //写入存档记录
    public static void writeSaveRecord(byte[] data) {
        // The in-memory copy is replaced even if writing to the store then fails.
        saveData = data;

        try {
            RecordStore store = RecordStore.openRecordStore("arpg4fs", true);
            try {
                store.setRecord(1, saveData, 0, saveData.length);
            } finally {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadHelpText() {
        helpText = "游戏规则：|按照主线剧情的发展进行游戏，进行合理的武器装备升级、技能学习，通过探索和战斗来通过每一个地图，并且完成每一个事件。|操作方法：|方向键上、2键：向上|方向键下、8键：向下|方向键左、4键：向左|方向键右、6键：向右|中间键、确定键、5键：攻击或打开宝箱|3键：当拥有法宝，且敌人血量降低到一定程度以后使用终结技。终结技需要消耗真气值。|9键：获得神器后，神力值满以后使用必杀技。|左软键：调出菜单/确定|右软键：返回/取消|设置中调整游戏音量。|技能点需要升级才能获得。"
                .toCharArray();
        String rawText;
        if ((rawText = GfxUtil.loadDecryptedText("/info.fs")) != null) {
            // The file is split at its first '&': the part before it is placed ahead of the
            // built-in help text, and the part after it becomes infoText.
            int pos = rawText.indexOf('&');
            String head = rawText.substring(0, pos);
            String tail = rawText.substring(pos + 1);
            StringBuffer buffer = new StringBuffer();
            buffer.append(head);
            buffer.append(helpText);
            helpText = buffer.toString().toCharArray();
            infoText = tail.toCharArray();
        }
    }

    //加载任务
    public static void loadMissions() {
        DataInputStream stream = null;
        try {
            int count;
            // The layout is a count, then for each mission a name UTF, a description UTF and a
            // level short, stored in parallel arrays by index.
            missionNames = new char[(count = (stream = new DataInputStream("".getClass().getResourceAsStream("/m.mission"))).readShort())][];
            missionDescs = new char[count][];
            missionLevels = new short[count];

            for (int i = 0; i < count; ++i) {
                missionNames[i] = stream.readUTF().toCharArray();
                missionDescs[i] = stream.readUTF().toCharArray();
                missionLevels[i] = stream.readShort();
            }

        }
        catch (Exception e) {
        }
        finally {
            try {
                // If the stream was never opened, close fails and the failure is caught here.
                stream.close();
            } catch (Exception closeFailed) {
            }
        }

    }

    //加载地图数据
    public static void loadLevelData() {
        try {
            DataInputStream npcStream = new DataInputStream(new ByteArrayInputStream(GfxUtil.loadDecryptedResource("/npcdata.dat")));
            // A header of stride and row count, followed by the stat table.
            Unit.statStride = npcStream.readShort();
            Unit.statRows = npcStream.readShort();
            // The header is followed by exactly statStride * statRows ints.
            Unit.statTable = new int[Unit.statStride * Unit.statRows];
            for (int i = 0; i < Unit.statStride * Unit.statRows; i++) {
                Unit.statTable[i] = npcStream.readInt();
            }

            DataInputStream sceneStream = new DataInputStream(new ByteArrayInputStream(GfxUtil.loadDecryptedResource("/scenelv.dat")));
            // The scene file has a scene count and sceneTotal, then for each scene an id, a byte
            // length and that many bytes. The bytes are keyed by the id as a decimal string, e.g.
            // id 7 becomes "7".
            int sceneCount = sceneStream.readShort();
            sceneTotal = sceneStream.readShort();
            sceneData = new Hashtable(sceneCount);

            for (int i = 0; i < sceneCount; ++i) {
                int sceneId = sceneStream.readShort();
                byte[] bytes = new byte[sceneStream.readShort()];
                sceneStream.readFully(bytes, 0, bytes.length);
                sceneData.put("" + sceneId, bytes);
            }
            sceneStream.close();

        }
        catch (Exception e) {
        }
    }

}
