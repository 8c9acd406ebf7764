package unnamed;

import java.io.File;
import java.io.FileWriter;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window, the way its Headless launcher does, with
 * the jar's manifest properties, and presses keys through the host. Each test class runs in its
 * own JVM (see the surefire settings), so the game's statics start fresh.
 */
public abstract class GameHarness {
    /**
     * Key codes as the emulator passes them. InputState maps these same values.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected static void startGame() throws Exception {
        File jad = File.createTempFile("arpg", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The jad gives the MIDlet class, the profile and the configuration. The file is deleted
        // when the JVM exits.
        out.write("MIDlet-1: ARPG,,com.fs.arpg.GameMidlet\nMIDlet-Name: ARPG\nMIDlet-Vendor: unnamed\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        out.close();
        // The game loads through the system class loader, so the tests read the same statics the
        // game sets.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208",
                "com.fs.arpg.GameMidlet", "--propertiesjad", jad.getPath() });
        // The wait lasts until the canvas exists and a screen is on the stack.
        waitFor("the canvas", () -> Game.canvas != null && GameClock.stackSize > 0);
    }

    /** From the start to the title menu, answering the music prompt with the given soft key. */
    protected static MenuScreen startToTitle(int musicAnswer) throws Exception {
        startGame();
        press(FIRE);
        waitFor("the music prompt", () -> top() instanceof SoundSettingScreen);
        press(musicAnswer);
        waitFor("the title menu", () -> top() instanceof MenuScreen && !((MenuScreen) top()).needsInit);
        return (MenuScreen) top();
    }

    /** New game from the title menu, until the hero stands on the map and no script runs. */
    protected static GameScene startNewGame() throws Exception {
        MenuScreen menu = startToTitle(SOFT_RIGHT);
        // Moves up until the cursor rests on row 0, the new-game row.
        while (menu.menuIndex != 0) {
            press(UP);
        }
        press(FIRE);
        waitFor("play", () -> top() instanceof GameScene && Game.player != null && Game.activeScript == null
                && Game.sceneMap.tileScripts != null);
        return (GameScene) top();
    }

    protected static BaseScreen top() {
        return GameClock.stackSize == 0 ? null : GameClock.screenStack[GameClock.stackSize - 1];
    }

    protected static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // A back-to-back press and release reaches the game as a tap, and the two ticks let an
        // update see it.
        display.keyReleased(key);
        ticks(2);
    }

    /** Holds a key for the given number of game ticks. */
    protected static void hold(int key, int tickCount) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        ticks(tickCount);
        display.keyReleased(key);
        ticks(2);
    }

    protected static void ticks(int count) throws Exception {
        int end = GameClock.frameCount + count;
        // The wait allows 200 ms per tick plus 2 s. Past that it returns without failing, so a
        // caller that needs a state uses waitFor.
        long deadline = System.currentTimeMillis() + 200L * count + 2000L;
        while (GameClock.frameCount < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        // Fails after 15 seconds with a message naming what it waited for.
        long deadline = System.currentTimeMillis() + 15000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
