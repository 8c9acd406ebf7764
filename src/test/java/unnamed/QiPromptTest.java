package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The qi prompt of the finishing skill leads to the portable shop. */
public class QiPromptTest extends GameHarness {

    @Test
    public void qiPromptLeadsToTheShopForQiPotions() throws Exception {
        GameScene scene = startNewGame();
        Hero hero = Game.player;
        // With the finisher ready and qi at 0, key '3' must open the qi prompt.
        RoleCache.getInstance().finisherReady = true;
        hero.qi = 0;
        press('3');
        DialogBox box = scene.dialog;
        waitFor("the qi prompt", () -> box.kind == 3 && !box.animating);
        assertEquals(114, box.extraState);
        press(FIRE);
        assertTrue(scene.menuOpen);
        // The portable shop sells the qi potions for money.
        int money = hero.money = 100000;
        MenuTest.choose(8);
        // One item 160 bought from row 8.
        assertEquals(1, hero.countOf((short) 160));
        assertTrue(hero.money < money);
    }
}
