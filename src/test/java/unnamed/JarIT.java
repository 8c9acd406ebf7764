/*
 * Starts the built jar, named by the game.jar system property, in MicroEmulator, passes the intro
 * and music prompt, and checks the missions read from the jar. The game's classes come from the
 * emulator's loader, so the test reads their statics by reflection through that loader and spaces
 * key presses with sleeps instead of the game clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The built jar as a user starts it: MicroEmulator reads its manifest and loads the game with its
 * own class loader, through which the game also reads the missions file inside the jar.
 */
public class JarIT {

    /**
     * Loading by name through the game's loader reaches the class copy whose statics the running
     * game sets.
     */
    private static Object staticField(ClassLoader loader, String className, String field) throws Exception {
        Field f = loader.loadClass(className).getField(field);
        return f.get(null);
    }

    private static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    @Test
    public void jarStartsToTheTitleMenuWithItsMissions() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "176", "208", System.getProperty("game.jar") });
        GameHarness.waitFor("the game MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.fs.arpg.GameMidlet"));
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        GameHarness.waitFor("the intro", () -> ((Integer) staticField(loader, "unnamed.GameClock", "stackSize")).intValue() > 0);
        // Fire skips the logo; the right soft key answers the music prompt.
        press(GameHarness.FIRE);
        press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the missions", () -> staticField(loader, "unnamed.Game", "missionNames") != null);
        char[][] names = (char[][]) staticField(loader, "unnamed.Game", "missionNames");
        assertEquals(2, names.length);
        assertEquals("\u9664\u5996", new String(names[0]));
        assertEquals(1, ((short[]) staticField(loader, "unnamed.Game", "missionLevels"))[1]);
    }
}
