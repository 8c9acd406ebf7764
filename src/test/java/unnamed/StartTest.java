/*
 * Starts the MIDlet and checks that the intro is pushed and the canvas shown, then that a pause
 * and restart reuse that canvas.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

    @Test
    public void startBuildsTheCanvasAndShowsTheIntroOnce() throws Exception {
        startGame();
        GameClock canvas = Game.canvas;
        assertTrue(top() instanceof IntroScreen);
        waitFor("the canvas on the display", () -> Game.display.getCurrent() == canvas);
        // A start after a pause shows the same canvas and pushes nothing.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        ticks(2);
        assertSame(canvas, Game.canvas);
        assertSame(canvas, Game.display.getCurrent());
        // A single screen on the stack means the restart pushed nothing.
        assertTrue(GameClock.stackSize == 1);
    }
}
