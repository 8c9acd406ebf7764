package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu: equipping and taking off, learning skills, saving, and continuing the save from
 * the title.
 */
public class MenuTest extends GameHarness {

    static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static String boxText(DialogBox box) throws Exception {
        // Waits until the box is fully open and has been up for more than five frames. Only then
        // is its text read and FIRE pressed to close it.
        waitFor("a box", () -> box.isActive() && !box.animating && box.elapsedFrames > 5);
        String text = new String(box.text);
        press(FIRE);
        return text;
    }

    @Test
    public void equipLearnSaveAndContinue() throws Exception {
        GameScene scene = startNewGame();
        Hero hero = Game.player;
        DialogBox box = scene.dialog;
        hero.gainItem((short) 40, 1);
        hero.money = 100;

        // Items: the armour (second row, after the sword) goes into its slot and raises defense.
        press(SOFT_LEFT);
        assertTrue(scene.menuOpen);
        press(FIRE);
        int defense = hero.defense;
        choose(1);
        assertSame(hero.getItem((short) 40), hero.armour);
        assertTrue(hero.defense > defense);
        // An equipped row carries the equipped mark as a suffix, and the mark goes when the armour
        // comes off.
        assertTrue(scene.overlay.rowText(1).endsWith("(\u5df2\u88c5\u5907)"));

        // Chosen again it comes off, and a third time it goes back on.
        press(FIRE);
        assertEquals(null, hero.armour);
        assertEquals(defense, hero.defense);
        assertEquals("\u76ae\u7532", scene.overlay.rowText(1));
        press(FIRE);
        assertSame(hero.getItem((short) 40), hero.armour);

        // Skills: qi needs the sword skill first, and after that 200 money that the hero lacks.
        press(SOFT_RIGHT);
        choose(1);
        choose(1);
        assertEquals("\u9700\u8981\u4e60\u5f97:\u5251\u6280", boxText(box));
        // Up one row to the sword skill, which is then learned. Down again to qi, which now fails
        // on money alone, leaving money at 100.
        press(UP);
        press(FIRE);
        assertEquals(1, hero.skillLevels[0]);
        press(DOWN);
        press(FIRE);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", boxText(box));
        assertEquals(0, hero.skillLevels[1]);
        assertEquals(100, hero.money);

        // Save, then leave for the title menu and continue from the save.
        press(SOFT_RIGHT);
        // The fifth row of this page saves.
        choose(4);
        assertEquals("\u5b58\u6863\u6210\u529f", boxText(box));
        int x = hero.posX, y = hero.posY;
        // The row below save leaves for the title, whose cursor then rests on row 1.
        press(DOWN);
        press(FIRE);
        waitFor("the title menu", () -> top() instanceof MenuScreen && !((MenuScreen) top()).needsInit);
        MenuScreen menu = (MenuScreen) top();
        assertEquals(1, menu.menuIndex);
        press(FIRE);
        waitFor("the load question", () -> menu.dialogManager.isActive() && !menu.dialogManager.animating);
        press(FIRE);
        waitFor("play from the save", () -> top() instanceof GameScene && Game.player != null);
        Hero loaded = Game.player;
        // Continuing builds a new Hero from the save, not the one played before.
        assertNotSame(hero, loaded);
        assertEquals(1, loaded.level);
        assertEquals(100, loaded.money);
        assertEquals(x, loaded.posX);
        assertEquals(y, loaded.posY);
        assertEquals(1, loaded.skillLevels[0]);
        assertSame(loaded.getItem((short) 40), loaded.armour);
        assertEquals(defense < loaded.defense, true);
        assertEquals(1, Game.sceneMap.mapId);
        assertTrue(RoleCache.getInstance().findEntity("\u6751\u957f") != null);

        // Armour given by a script (0x1e: given, id, count, level) asks before it goes on.
        Game.activeScript = ScriptTest.script(ScriptTest.op(0x1e, true, (short) 40, (byte) 1, (byte) 1),
                ScriptTest.op(0x1d));
        DialogBox given = ((GameScene) top()).dialog;
        // The first box is the gain notice. The question follows it as a kind 3 box, and FIRE
        // answers it.
        boxText(given);
        waitFor("the question", () -> given.kind == 3 && !given.animating);
        assertEquals("\u83b7\u5f97\u76ae\u7532\u662f\u5426\u88c5\u5907", new String(given.text));
        press(FIRE);
        waitFor("the script to end", () -> Game.activeScript == null);
        assertSame(loaded.getItem((short) 40), loaded.armour);
    }
}
