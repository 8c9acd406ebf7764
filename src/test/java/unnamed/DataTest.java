package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped data read through the game's own loaders gives back what the generator wrote. */
public class DataTest extends GameHarness {

    @Test
    public void loadersReadTheShippedData() throws Exception {
        startToTitle(SOFT_RIGHT);

        ItemInfo potion = Game.getItem((short) 17);
        assertEquals("\u56de\u6625\u4e39", new String(potion.name));
        assertEquals(0, potion.rarity);
        assertEquals(1, Game.getItem((short) 0).rarity);
        assertEquals(2, Game.getItem((short) 40).rarity);
        assertEquals(4, Game.getItem((short) 42).rarity);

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

        assertEquals(17, new ScriptRunner("start").codeLength);
        assertEquals(5, new ScriptRunner("talk").codeLength);

        TileMap map = new TileMap("1");
        assertEquals(20, map.width);
        assertEquals(320, map.pixelHeight);
        assertFalse(map.isWalkable(0, 7));
        assertFalse(map.isWalkable(11, 4));
        assertTrue(map.isWalkable(5, 5));
    }
}
