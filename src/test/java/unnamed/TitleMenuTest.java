/*
 * Goes by key presses through the music prompt to the title menu and checks that the menu wraps
 * around and shows a message when there is no save. It then picks the last entry and waits until
 * the MIDlet is destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the start to the title menu and out of the game again, driven by key presses. */
public class TitleMenuTest extends GameHarness {

    @Test
    public void titleMenuWrapsSaysThereIsNoSaveAndQuits() throws Exception {
        startGame();
        press(FIRE);
        waitFor("the music prompt", () -> top() instanceof SoundSettingScreen);
        // Soft left at the prompt turns the music on, as the next assertion checks.
        press(SOFT_LEFT);
        // The menu builds under the loading tips, then plays the title music.
        assertTrue(MusicPlayer.getInstance().enabled);
        assertTrue(top() instanceof TipScreen || top() instanceof MenuScreen);
        waitFor("the title menu", () -> top() instanceof MenuScreen && !((MenuScreen) top()).needsInit);
        MenuScreen menu = (MenuScreen) top();
        assertEquals("main.mid", MusicPlayer.getInstance().currentTrack);
        assertEquals(0, menu.menuIndex);
        // The loading tips are picked at random.
        java.util.HashSet<Integer> picked = new java.util.HashSet<Integer>();
        // Forty new tip screens must not all pick the same tip index.
        for (int i = 0; i < 40; i++) {
            picked.add(new TipScreen().tipIndex);
        }
        assertTrue(picked.size() > 1);

        // Up from the first entry wraps to index 5, and down wraps back to 0.
        press(UP);
        assertEquals(5, menu.menuIndex);
        press(DOWN);
        assertEquals(0, menu.menuIndex);
        press(DOWN);
        press(FIRE);
        assertEquals("\u6ca1\u6709\u5b58\u6863", new String(menu.dialogManager.text));
        waitFor("the box to finish opening", () -> !menu.dialogManager.animating);
        ticks(8);
        press(FIRE);
        assertFalse(menu.dialogManager.isActive());

        Object midlet = MIDletBridge.getCurrentMIDlet();
        // From index 1, up goes to 0 and then wraps to 5, the entry that ends the MIDlet.
        press(UP);
        press(UP);
        assertEquals(5, menu.menuIndex);
        press(FIRE);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(Game.canvas.isRunning);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
