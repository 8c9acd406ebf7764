/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage takes a
 * manipulation made of a flip (0x2000 horizontal, 0x4000 vertical) and a counter-clockwise
 * rotation (0, 90, 180, 270): the image is rotated first, then flipped. Each combination is drawn
 * with the matching MIDP 2.0 Sprite transform through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    // Index: clockwise quarter turns. A counter-clockwise turn of r is a clockwise turn of 360 - r.
    private static final int[] ROTATE = {
            Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    // A horizontal flip after a counter-clockwise turn of r is Sprite's mirror then a clockwise r.
    private static final int[] MIRROR_ROTATE = {
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270 };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int turns = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360) / 90;
        if (flipV) {
            // A vertical flip is a horizontal flip after half a turn.
            flipH = !flipH;
            turns = (turns + 2) % 4;
        }
        int transform = flipH ? MIRROR_ROTATE[turns] : ROTATE[(4 - turns) % 4];
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
