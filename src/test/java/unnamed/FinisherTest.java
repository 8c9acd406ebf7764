package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The finishing skill: a marked 山妖 stands still and is ended by 3 for qi, paid and with spirit;
 * it comes back unmarked and at full health.
 */
public class FinisherTest extends GameHarness {

    @Test
    public void markedMonsterIsEndedByThree() throws Exception {
        GameScene scene = startNewGame();
        Hero hero = Game.player;
        RoleCache roles = RoleCache.getInstance();
        Unit monster = roles.findEntity("\u5c71\u5996");
        // The treasure and the divine weapon, equipped from the items page.
        hero.gainItem((short) 41, 1);
        hero.gainItem((short) 42, 1);
        // Opens the menu and its items page. Each choose moves one row further down, so the two
        // picks land on rows 1 and 2.
        press(SOFT_LEFT);
        press(FIRE);
        MenuTest.choose(1);
        MenuTest.choose(1);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertSame(hero.getItem((short) 41), hero.treasure);
        assertSame(hero.getItem((short) 42), hero.divineWeapon);

        // Strike it from above: under 30% the hint comes once, then a blow may mark it. Its pool is
        // raised and its health put under 30% here, so that the first blow brings the hint and the
        // blows after it leave it alive until the roll marks it.
        monster.pendingCount = 10000;
        monster.speedLevel = 2900;
        monster.hpPercent = 29;
        int money = hero.money, exp = hero.expProgress;
        // At most 30 blows. Before each one the hero is set 14 pixels above the monster and faced
        // toward it, since the monster may have moved.
        for (int i = 0; i < 30 && !monster.finisherMarked; i++) {
            Game.middleLayer.moveTo(hero, monster.posX, monster.posY - 14);
            hero.direction = 1;
            press(FIRE);
            ticks(6);
            // A hint box holds play until it is closed.
            if (scene.dialog.isActive()) {
                PlayTest.closeBox(scene.dialog);
            }
        }
        assertTrue(GameScene.finisherHintShown);
        assertTrue(monster.finisherMarked);
        // The hero is moved away before the check that the marked monster keeps its place for 20
        // ticks.
        Game.middleLayer.moveTo(hero, 80, 80);
        int x = monster.posX, y = monster.posY;
        ticks(20);
        assertEquals(x, monster.posX);
        assertEquals(y, monster.posY);

        // 3 ends it for 40 qi; the kill is paid as a blow's would be, and spirit gains the base 10.
        hero.qi = 60;
        press('3');
        waitFor("the end of the monster", () -> roles.findEntity("\u5c71\u5996") == null);
        assertEquals(20, hero.qi);
        assertEquals(money + 50, hero.money);
        assertEquals(exp + 30, hero.expProgress);
        assertEquals(1, Game.getVariable("killed"));
        assertEquals(10, hero.spirit);
        assertFalse(roles.finisherReady);
        // With no marked monster left, a second 3 spends no qi.
        press('3');
        assertEquals(20, hero.qi);
        assertNull(roles.findEntity("\u5c71\u5996"));

        // It comes back unmarked, free to walk and to be marked again, and at full health, so that
        // its first blow is not taken for one under 30%.
        GameClock.frameCount += 300;
        waitFor("the monster's return", () -> roles.findEntity("\u5c71\u5996") == monster);
        assertFalse(monster.finisherMarked);
        assertEquals(100, monster.hpPercent);
    }
}
