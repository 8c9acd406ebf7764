package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game from the title menu: the hero talks, walks into a wall and fights, all by keys. */
public class PlayTest extends GameHarness {

    static void closeBox(DialogBox box) throws Exception {
        // Fire is pressed only after the box has finished opening and shown more than 5 frames.
        waitFor("the box to open", () -> box.isActive() && !box.animating && box.elapsedFrames > 5);
        press(FIRE);
    }

    @Test
    public void newGameTalksWalksAndFights() throws Exception {
        GameScene scene = startNewGame();
        Hero hero = Game.player;
        assertEquals(80, hero.posX);
        assertEquals(80, hero.posY);
        assertTrue(scene.menuEnabled);
        assertEquals("main.mid", MusicPlayer.getInstance().currentTrack);

        // Down to the elder, who stops the hero, then fire talks: greeting, choice, a potion.
        hold(DOWN, 20);
        // The elder stops the hero somewhere in rows 124 to 131.
        assertTrue(hero.posY >= 124 && hero.posY < 132);
        press(FIRE);
        DialogBox box = scene.dialog;
        closeBox(box);
        waitFor("the choice", () -> box.kind == 4 && !box.animating);
        press(FIRE);
        closeBox(box);
        waitFor("the talk to end", () -> Game.activeScript == null && !box.isActive());
        // Fire alone takes the choice's first row, which leaves "answer" at 0.
        assertEquals(0, Game.getVariable("answer"));
        assertEquals(1, hero.countOf((short) 17));
        assertEquals(1, RoleCache.getInstance().findEntity("\u6751\u957f").direction);

        // Facing up, the elder is in reach from as far below as from above; this time no.
        int heroX = hero.posX, heroY = hero.posY;
        // 136 + 24 = 160: below the elder while facing up (direction 0).
        Game.middleLayer.moveTo(hero, 80, 136 + 24);
        hero.direction = 0;
        press(FIRE);
        closeBox(box);
        waitFor("the choice", () -> box.kind == 4 && !box.animating);
        press(DOWN);
        press(FIRE);
        waitFor("the talk to end", () -> Game.activeScript == null && !box.isActive());
        // Down before fire picks the second row, which sets "answer" to 1.
        assertEquals(1, Game.getVariable("answer"));

        // A scripted walk, stepped as a unit's update steps it while play is paused: up 16, then on
        // toward a point 9 higher and 32 to the right, turning onto that point's row.
        Unit walker = RoleCache.getInstance().findEntity("\u5c71\u5996");
        int startX = walker.posX, startY = walker.posY, rowY = -1;
        scene.paused = true;
        // Two path points: 16 straight up, then 32 right and 9 more up.
        walker.startPath(new ScriptRunner(), new int[] { startX, startX + 32 }, new int[] { startY - 16, startY - 25 });
        // At most 100 steps, so a walk that never ends fails the assertions instead of hanging.
        for (int i = 0; i < 100 && walker.moving; i++) {
            walker.moveStep(true, false);
            if (rowY < 0 && walker.posX > startX) {
                rowY = walker.posY;
            }
        }
        // The first step that moves right is already on the target row, so the walker turns onto
        // it first.
        assertEquals(startY - 25, rowY);
        assertEquals(startX + 32, walker.posX);
        // Back to its start, so the fight below finds the walker where the map placed it.
        Game.bottomLayer.moveTo(walker, startX, startY);
        scene.paused = false;
        Game.middleLayer.moveTo(hero, heroX, heroY);
        hero.direction = 1;

        // Away from the elder, right, then up into the border wall: the hero stops on the first
        // walkable row.
        hold(UP, 6);
        int x = hero.posX;
        hold(RIGHT, 4);
        assertTrue(hero.posX > x);
        hold(UP, 40);
        // Row 20 is the first walkable row under the border wall.
        assertEquals(20, hero.posY);

        // Strike the monster from just above it until it falls: its exp and money are paid.
        RoleCache roles = RoleCache.getInstance();
        Unit monster = roles.findEntity("\u5c71\u5996");
        // One press is one blow: one number over the monster, and its HP falls by that much only.
        Game.middleLayer.moveTo(hero, monster.posX, monster.posY - 14);
        hero.direction = 1;
        // speedLevel is read here as the monster's HP.
        int hp = monster.speedLevel;
        press(FIRE);
        ticks(6);
        int numbers = 0, shown = 0;
        for (int i = 0; i < scene.damages.size(); i++) {
            int[] number = (int[]) scene.damages.elementAt(i);
            if (number[1] == monster.posY - 20) {
                numbers++;
                shown = number[2];
            }
        }
        assertEquals(1, numbers);
        assertEquals(hp - shown, monster.speedLevel);
        // At most 20 more blows; the loop ends as soon as the monster is gone.
        for (int i = 0; i < 20 && roles.findEntity("\u5c71\u5996") != null; i++) {
            Game.middleLayer.moveTo(hero, monster.posX, monster.posY - 14);
            hero.direction = 1;
            press(FIRE);
            ticks(6);
        }
        assertNull(roles.findEntity("\u5c71\u5996"));
        // One kill pays 50 money and 30 exp.
        assertEquals(50, hero.money);
        assertEquals(30, hero.expProgress);
        // A second item 17; the elder gave the first.
        assertEquals(2, hero.countOf((short) 17));
        assertEquals(1, Game.getVariable("killed"));
        // Nothing is pushed over the scene by the kill.
        assertSame(scene, top());
    }
}
