/*
 * Plays one frame group of a SpriteSheet over time and draws its current frame. Each update does
 * one of three things: it consumes a pending skip, ends the animation on the last tick of the last
 * frame, or advances the tick counter, loading the next frame's duration when the frame changes.
 * The default onAnimationEnd rewinds to frame 0, so animations loop unless a subclass overrides
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {

    public SpriteSheet sheet;
    public short groupId;
    public byte frame;
    public int tickCounter;
    public int lastFrame;
    public int frameTicks;
    public int posX;
    public int posY;
    /**
     * One scratch rectangle is shared by all instances, so its contents hold only until the next
     * drawAt call.
     */
    public static Rect scratchRect = new Rect();
    public int relX;
    public int relY;
    public boolean skipNextTick;
    public String tag = null;

    public void draw(Graphics g, int x, int y) {
        if (Game.gameScene != null && Game.gameScene.hideSprites) {
            return;
        }
        drawAt(g, x, y);
    }

    public void tick() {
        update();
    }

    public final void drawAt(Graphics g, int x, int y) {
        sheet.getBounds(groupId, frame, scratchRect);
        // The sprite is placed relative to x, y and is skipped when its bounds miss the screen.
        relX = posX - x;
        relY = posY - y;
        scratchRect.offset(
                relX,
                relY
        );
        if (!GameClock.screenBounds.intersects(scratchRect)) {
            return;
        }
        sheet.drawGroup(g, groupId, frame, relX, relY);
    }

    public final void fillBodyBox(Rect result) {
        sheet.getBodyBox(groupId, frame, result);
    }

    public final void fillAttackBox(Rect result) {
        sheet.getAttackBox(groupId, frame, result);
    }

    public final void fillBounds(Rect result) {
        sheet.getBounds(groupId, frame, result);
    }

    public final void advanceTick() {
        // E.g. with frameTicks 3 the counter reaches 3 on the third call, resets and steps the
        // frame; on the last frame it only resets.
        if (++tickCounter < frameTicks)
            return;
        tickCounter = 0;
        if (frame < lastFrame) {
            frame++;
            loadFrameTicks();
        }
    }

    public final boolean isLastFrame() {
        return frame == lastFrame && tickCounter == frameTicks - 1;
    }

    public void reset() {
        frame = 0;
        tickCounter = 0;
        lastFrame = sheet.getGroupSize(groupId) - 1;
        loadFrameTicks();
    }

    public final void restart() {
        frame = 0;
        tickCounter = 0;
        lastFrame = sheet.getGroupSize(groupId) - 1;
        loadFrameTicks();
    }

    public final void loadFrameTicks() {
        frameTicks = sheet.getFrameTicks(groupId, frame);
        // Raising 0 to 1 lets isLastFrame become true; with frameTicks 0 the counter would be
        // compared with -1, never match, and the animation would never end.
        if (frameTicks == 0) {
            frameTicks = 1;
        }
    }

    public final void update() {
        if (skipNextTick) {
            skipNextTick = false;
            return;
        }
        if (isLastFrame()) {
            onAnimationEnd();
            return;
        }
        advanceTick();
    }

    public void onAnimationEnd() {
        reset();
    }

    public void dispose() {
        Audio.releaseSheets();
    }
}
