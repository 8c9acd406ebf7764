/*
 * Brings the running game to the title and hides the canvas, then checks the pause state, the
 * pause text and the music. It also checks that frames stop counting and that a key release
 * resumes both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hiding the canvas pauses the game and its music until a key is released. */
public class PauseTest extends GameHarness {

    @Test
    public void hidingTheCanvasPausesUntilAKeyIsReleased() throws Exception {
        startToTitle(SOFT_RIGHT);
        assertFalse(MusicPlayer.getInstance().enabled);
        Game.canvas.hideNotify();
        waitFor("the pause message", () -> Game.canvas.state == 2);
        assertEquals("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Game.canvas.pauseText);
        assertTrue(MusicPlayer.getInstance().paused);
        // No frame may pass while paused, so the count must be unchanged after 400 ms.
        int frame = GameClock.frameCount;
        Thread.sleep(400);
        assertEquals(frame, GameClock.frameCount);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        // Two ticks give the resumed loop time to leave state 2.
        ticks(2);
        assertEquals(0, Game.canvas.state);
        assertFalse(MusicPlayer.getInstance().paused);
    }
}
