package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The classes written for the game, as the game itself builds and uses them. */
public class ClassesTest extends GameHarness {

    @Test
    public void unitFromItsRoleFileAnimationBankImagesAndInput() throws Exception {
        startNewGame();

        // The monster the opening script spawned takes its actions, drops and area from role3.dat
        // and its hit points from its stat row.
        Unit monster = RoleCache.getInstance().findEntity("\u5c71\u5996");
        // The unit's template is the very object the cache keeps for role 3.
        MapData role = monster.template;
        assertSame(role, RoleCache.getInstance().getRole((short) 3));
        assertEquals(2, role.getAction(1).getSpeed(1));
        assertNotNull(role.getAction(4));
        assertNull(role.getAction(6));
        assertArrayEquals(new short[] { 17, 0, 100, 42, 0, 100 }, role.drops);
        assertEquals(0, role.boundsLeft + role.boundsTop + role.boundsRight + role.boundsBottom);
        assertTrue(role.melee);
        assertEquals(50, role.moneyReward);
        assertEquals(300, monster.pendingCount);
        assertEquals(2, role.objects.length);

        // A sprite bound to the markers plays its group to the last frame and stays there.
        AnimatedSprite sprite = new AnimatedSprite();
        Audio.getInstance().bindSprite((short) 33, sprite);
        sprite.restart();
        assertEquals(1, sprite.lastFrame);
        boolean seenLast = false;
        // Twenty ticks pass the last frame. The flag records that it was reached, and frame then
        // still being 1 shows the sprite holds there.
        for (int i = 0; i < 20; i++) {
            seenLast |= sprite.isLastFrame();
            sprite.advanceTick();
        }
        assertTrue(seenLast);
        assertEquals(1, sprite.frame);
        AnimatedSprite other = new AnimatedSprite();
        Audio.getInstance().bindSprite((short) 33, other);
        // A second bind to the same group shares the first one's sheet.
        assertSame(sprite.sheet, other.sheet);
        // An id with no group leaves the sprite's sheet as it was.
        Audio.getInstance().bindSprite((short) 999, other);
        assertSame(sprite.sheet, other.sheet);

        // Images are read once; an id with no file gives null.
        ImageBank images = ImageBank.getInstance();
        assertSame(images.getImage((short) 106), images.getImage((short) 106));
        assertNull(images.getImage((short) 999));

        // A press reads once it happened, a tap lasts one update, consume forgets held keys.
        InputState input = new InputState();
        // Pressed and released before any update, up (code 11) still reads as pressed through the
        // tap alone.
        input.press(UP);
        input.release(UP);
        assertTrue(input.isPressed(11));
        input.endFrame();
        assertFalse(input.isPressed(11));
        // '2' stays pressed after endFrame because it is still held. Only consume clears it.
        input.press('2');
        input.endFrame();
        assertTrue(input.isPressed(2));
        input.consume();
        assertFalse(input.isPressed(2));
        // The right soft key is code 18; the left one (17) stays unset.
        input.press(SOFT_RIGHT);
        assertTrue(input.isPressed(18));
        assertFalse(input.isPressed(17));
    }
}
