package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The doors between 青石村 and the hill: the loading screen, the other map's units, the way back. */
public class MapChangeTest extends GameHarness {

    @Test
    public void doorLeadsToTheHillAndBack() throws Exception {
        startNewGame();
        Hero hero = Game.player;
        RoleCache roles = RoleCache.getInstance();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();

        // Right onto the village door; the arrow is let go while the loading screen is up.
        Game.middleLayer.moveTo(hero, 264, 168);
        // Held rather than tapped so the hero walks onto the door. It is let go only once the
        // loading screen is up.
        display.keyPressed(RIGHT);
        waitFor("the loading screen", () -> top() instanceof TipScreen);
        display.keyReleased(RIGHT);
        waitFor("the hill", () -> top() instanceof GameScene && Game.activeScript == null);
        assertEquals(2, Game.sceneMap.mapId);
        // The village's units are not found on the hill, and the monster is.
        assertNull(roles.findEntity("\u6751\u957f"));
        assertNotNull(roles.findEntity("\u5c71\u5996"));
        ticks(10);
        // After ten ticks the hero stands at the hill's arrival spot.
        assertEquals(56, hero.posX);
        assertEquals(136, hero.posY);
        assertEquals(2, hero.moveState);

        // Left onto the hill's door brings him back beside the village door, with the elder.
        display.keyPressed(LEFT);
        waitFor("the village", () -> Game.sceneMap.mapId == 1 && top() instanceof GameScene
                && Game.activeScript == null);
        display.keyReleased(LEFT);
        assertEquals(264, hero.posX);
        // Back in the village, the village unit is found again and the monster is still found.
        assertNotNull(roles.findEntity("\u6751\u957f"));
        assertNotNull(roles.findEntity("\u5c71\u5996"));
    }
}
