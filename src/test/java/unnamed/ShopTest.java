package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cost.Cost;

/** The SMS shop: the billing stand-in refuses every send unless the test itself says paid. */
public class ShopTest extends GameHarness {

    /** Opens the shop from the in-game menu and sends the offer on the given shop row. */
    static void sendOffer(SmsShop shop, int row) throws Exception {
        press(SOFT_LEFT);
        MenuTest.choose(3);
        assertTrue(shop.visible);
        MenuTest.choose(row);
        assertTrue(shop.showingConfirm);
        press(SOFT_LEFT);
        assertTrue(shop.showingHelp);
        press(SOFT_LEFT);
    }

    @Test
    public void sendIsRefusedUnlessPaidAndPaidFlagsSurviveAReload() throws Exception {
        GameScene scene = startNewGame();
        Hero hero = Game.player;
        SmsShop shop = Game.resources;

        sendOffer(shop, 7);
        assertTrue(shop.showingMessage);
        assertTrue(new String(shop.messageText).startsWith("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"));
        assertEquals(0, hero.money);
        assertFalse(SmsShop.levelCapRemoved);
        assertFalse(SmsShop.fullStoryBought);
        // Two soft keys close the message and the shop; a refused send must not leave it busy.
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertFalse(shop.isBusy());

        // setPaid is static and stays on for later tests in the same JVM.
        Cost.setPaid(true);
        sendOffer(shop, 7);
        assertTrue(SmsShop.levelCapRemoved);
        // Removing the level cap also pays 10000 money.
        assertEquals(10000, hero.money);
        // Cleared here, so initialize must restore the flag from where the purchase stored it.
        SmsShop.levelCapRemoved = false;
        new SmsShop().initialize();
        assertTrue(SmsShop.levelCapRemoved);
    }
}
