package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on GameClock's stack. Painting starts at the topmost opaque screen; every screen that
 * is not paused is updated each tick, and only the top screen gets keys.
 */
public abstract class BaseScreen {
    /**
     * An opaque screen hides every screen below it, so painting starts from the topmost opaque
     * one.
     */
    public boolean opaque;
    public boolean paused;
    public boolean ready;

    public abstract void paint(Graphics g);

    public void update() {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }
}
