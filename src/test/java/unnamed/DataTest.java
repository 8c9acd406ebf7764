/*
 * Checks the game's loaders against the shipped resources and against byte streams built here. The
 * first test starts the game to its title menu and reads Game's tables from there. The other tests
 * build their input with DataOutputStream, so each field is big-endian and comes in the order the
 * loader reads it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** The shipped data read through the game's own loaders gives back what the generator wrote. */
public class DataTest extends GameHarness {

    @Test
    public void loadersReadTheShippedData() throws Exception {
        startToTitle(SOFT_RIGHT);

        ItemInfo potion = Game.getItem((short) 17);
        assertEquals("\u56de\u6625\u4e39", new String(potion.name));
        assertEquals(0, potion.kind);
        assertEquals(1, Game.getItem((short) 0).kind);
        assertEquals(2, Game.getItem((short) 40).kind);
        assertEquals(4, Game.getItem((short) 42).kind);

        assertEquals(10, Unit.statStride);
        assertEquals(300, Unit.statTable[0]);
        assertNotNull(Game.sceneData.get("1"));

        String help = new String(Game.helpText);
        assertTrue(help.startsWith("\u672c\u6e38\u620f"));
        assertTrue(help.endsWith("\u6280\u80fd\u70b9\u9700\u8981\u5347\u7ea7\u624d\u80fd\u83b7\u5f97\u3002"));
        assertEquals("ARPG|\u7248\u672c 1.0.0|\u6570\u636e\u4e3a\u5360\u4f4d\u5185\u5bb9", new String(Game.infoText));

        SmsShop shop = Game.resources;
        assertEquals(12, shop.smsTexts.length);
        assertEquals("\u83b7\u5f9730000\u91d1\u94b1\u3002", new String(shop.smsTexts[2]));
        assertEquals("sms://10660000", "sms://" + new String(shop.smsAddresses[0]));

        assertEquals(17, new ScriptRunner("start").opCount);
        assertEquals(5, new ScriptRunner("talk").opCount);

        TileMap map = new TileMap("1");
        assertEquals(20, map.width);
        assertEquals(320, map.pixelHeight);
        assertFalse(map.isWalkable(0, 7));
        assertFalse(map.isWalkable(11, 4));
        assertTrue(map.isWalkable(5, 5));
    }

    @Test(timeout = 10000)
    public void stringsPassOverAStrayContinuationByte() {
        // A length prefix of 3 covers 'a', the stray 0x80 and 'b'. The reader drops 0x80, returns
        // "ab" and leaves the next read at 7; the timeout ends the test if the stray byte stalls
        // it.
        ByteReader reader = new ByteReader(new byte[] { 0, 3, 'a', (byte) 0x80, 'b', 7 });
        assertEquals("ab", reader.readString());
        assertEquals(7, reader.readByte());
    }

    /**
     * An archive of two chunks: chunk 0 is larger than the 30000-byte read buffer and holds "far"
     * near its end; chunk 1, the last, holds "last" and "short", which runs past its end.
     */
    @Test(timeout = 10000)
    public void archiveReadsEveryChunkIntoMemoryAndFailsAShortEntry() throws Exception {
        // Two getParentFile calls climb from the package folder to the classpath root, where
        // "/test.idx" and "/test.pkg" resolve.
        File root = new File(DataTest.class.getResource("DataTest.class").toURI()).getParentFile().getParentFile();
        byte[] chunk0 = new byte[36000];
        for (int i = 0; i < chunk0.length; i++) {
            chunk0[i] = (byte) (i % 251);
        }
        byte[] chunk1 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        // The index is an entry count, then for each entry a name, a length and a location: chunk
        // number in the high 16 bits, offset in the low 16 bits. "far" is 1000 bytes at 35000 in
        // chunk 0, ending exactly at 36000. "short" asks for 50 bytes from offset 4 of the 10-byte
        // chunk 1, and "last" is all of chunk 1.
        out.writeShort(3);
        out.writeUTF("far");
        out.writeInt(1000);
        out.writeInt(35000);
        out.writeUTF("short");
        out.writeInt(50);
        out.writeInt(1 << 16 | 4);
        out.writeUTF("last");
        out.writeInt(10);
        out.writeInt(1 << 16);
        write(new File(root, "test.idx"), index.toByteArray());
        write(new File(root, "test0.pkg"), chunk0);
        write(new File(root, "test1.pkg"), chunk1);

        ResourceArchive archive = new ResourceArchive("/test.idx", "/test.pkg");
        // Before loadChunks the entry is read from the chunk resource, past the 30000-byte buffer.
        assertArrayEquals(Arrays.copyOfRange(chunk0, 35000, 36000), archive.readEntry("far"));
        assertNull(archive.readEntry("short"));
        archive.loadChunks();
        assertTrue(archive.inMemory);
        assertArrayEquals(Arrays.copyOfRange(chunk0, 35000, 36000), archive.readEntry("far"));
        assertArrayEquals(chunk1, archive.readEntry("last"));
        assertNull(archive.readEntry("short"));
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** A leveled block of five levels read at level 3, then one more entry after it. */
    @Test
    public void leveledBlockSkipsEveryOtherLevel() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        // After the leading short, the block's byte length is 78: the per-level size short, the
        // level count byte and five 15-byte levels. Each level is a short 13, five bytes, a short
        // 6, a short 4 and an int of ten times the level.
        out.writeShort(2 + 1 + 5 * 15);
        out.writeShort(15);
        out.writeByte(5);
        for (int level = 1; level <= 5; level++) {
            out.writeShort(13);
            out.write(new byte[] { 0, 0, 0, 0, 1 });
            out.writeShort(6);
            out.writeShort(4);
            out.writeInt(level * 10);
        }
        // This entry is reached only if the reader skips the levels after level 3.
        out.writeShort(6);
        out.writeShort(5);
        out.writeInt(7);
        ItemInfo item = new ItemInfo();
        item.script = bytes.toByteArray();
        Skill skill = new Skill(item);
        skill.skillLevel = 3;

        // At level 3 the reader takes the third slice, 2 + 1 + 2 * 15 = 33 bytes past the length
        // short, whose int is 30. It then skips levels 4 and 5 and reads the trailing 7.
        int[] bonuses = skill.computeBonuses(3);
        assertEquals(30, bonuses[2]);
        assertEquals(7, bonuses[3]);
        assertEquals("\u589e\u52a0\u751f\u547d\u4e0a\u965030 \u589e\u52a0\u771f\u6c14\u4e0a\u96507", skill.describe());
    }
}
