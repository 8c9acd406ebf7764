package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal dialog/confirmation/menu system — the shared UI for message boxes,
 * yes/no confirmations and selection menus.
 */
public final class DialogBox {

    /** Reward popup: treasure (法宝) received. */
    private static final String TREASURE_POPUP = "\u5f97\u5230\u6cd5\u5b9d{\u5929\u7075\u76d8},\u5df2\u81ea\u52a8\u88c5\u5907";
    /** Reward popup: weapon/secret skill learned. */
    private static final String WEAPON_POPUP = "\u83b7\u5f97\u795e\u5668{\u9f99\u7259},\u4e60\u5f97\u5fc5\u6740\u6280{\u5251\u585a\u5f25\u5929}";

    /** Yes/No button glyphs. */
    private static final char YES_GLYPH = '\u662f';
    private static final char NO_GLYPH  = '\u5426';

    /** Current dialog kind: 0 = closed, 1 = message, 2 = auto-closing message, 3 = confirm, 4 = menu. */
    public int kind = 0;
    public Image cursorImage;

    /** Frames the message box has been shown. */
    public int elapsedFrames;
    /** Owner of the currently open confirm/menu callback. */
    public CallbackProvider callbackProvider;

    /** Current height of the opening animation. */
    public int animHeight = 0;

    public char[] title;
    public char[] text;

    /** Digit (key code - 48) that dismisses the message box; -1 = none. */
    public int dismissDigit = -1;

    public int extraState = 0;

    /** True while the open animation runs. */
    public boolean animating = false;
    public Image panelImage;

    /** Vertical offset applied to the message box. */
    public int scrollY = 0;

    /** When true, markup text starts at the given X; otherwise each line is centered on screen. */
    public static boolean leftAlign = true;

    public int boxY;

    public int boxX;

    public char[][] textLines;
    /** Pixel bounding box of the rendered text. */
    public int contentWidth, contentHeight;
    /** Currently highlighted row in menu mode. */
    public int selectedRow;
    /** Frame timestamp when the dialog opened. */
    public long openTime;
    /** Total row count in menu mode (counted during measureMenu). */
    public int lineCount;
    private static DialogBox instance = null;

    public static DialogBox getInstance() {
        if (instance == null) {
            instance = new DialogBox();
        }
        return instance;
    }

    /** Horizontal marquee scroll offset for single-line text. */
    public int scrollX = 0;
    /** Vertical scroll offset for multi-line text content. */
    public int textScrollY;

    /** Bitmap-font renderer for dialog text. */
    public BitmapFont font;

    /** Corner ornament drawn on the dialog frame. */
    public Image frameImage;

    public Image gaugeImage;

    private DialogBox() {
        font = BitmapFont.getInstance();
        MusicPlayer.getInstance();
        ImageBank bank = ImageBank.getInstance();
        panelImage = bank.getImage((short)115);
        frameImage = bank.getImage((short)106);
        cursorImage = bank.getImage((short)107);
        gaugeImage = bank.getImage((short)123);

    }

    public final void update() {
        pollKeys();

        switch (kind) {
        case 2: // auto-closing message
            // Closes two seconds after opening; the time check runs every update, even while the
            // open animation is still playing.
            if (GameClock.lastFrameTime - openTime >= 2000L) close();
            break;
        }
    }

    private void pollKeys() {
        InputState input = Game.gameScene.input;
        // Only the first matching key is handled per update, in this order; each branch consumes
        // the input so it does not carry into the next frame.
        if (input.isPressed(14)) {
            // Physical inputs become the key codes the handlers expect: negative values for soft
            // keys and arrows, 50/53/56 for the digit keys 2/5/8.
            onKey(-5);
            input.consume();
        } else if (input.isPressed(17)) {
            onKey(-6);
            input.consume();
        } else if (input.isPressed(18)) {
            onKey(-7);
            input.consume();
        } else if (input.isPressed(11)) {
            onKey(-1);
            input.consume();
        } else if (input.isPressed(2)) {
            onKey(50);
            input.consume();
        } else if (input.isPressed(13)) {
            onKey(-2);
            input.consume();
        } else if (input.isPressed(5)) {
            onKey(53);
            input.consume();
        } else if (input.isPressed(8)) {
            onKey(56);
            input.consume();
        }
    }

    public final void onKey(int k) {
        // Keys are ignored until the opening animation has finished.
        if (animating) return;
        switch (kind) {
        case 1: // message
            handleDialogKey(k);
            break;
        case 3: // confirm
            handleConfirmKey(k);
            break;
        case 4: // menu
            handleMenuKey(k);
            break;
        }
    }

    private void handleMenuKey(int k) {
        switch (k) {
        case -2:
        case 56:
            // The selection stops at the last row and does not wrap.
            if (selectedRow < lineCount - 1) selectedRow++;
            break;
        case -1:
        case 50:
            if (selectedRow > 0) selectedRow--;
            break;
        case -5:
        case 53:
            // The menu is cleared before the callback runs, so the callback can open a new dialog
            // without it being overwritten.
            kind = 0;
            text = null;
            ScriptRunner runner;
            if (callbackProvider != null
                    && (runner = callbackProvider.takeWaitingScript()) != null) {
                // The chosen row index is passed as the first callback argument.
                runner.onCallback(selectedRow, 0, null);
            }
            break;
        }
    }

    /**
     * Whether any dialog is currently open.
     */
    public final boolean isActive() {
        return kind != 0;
    }

    private void handleDialogKey(int k) {
        // Fire and 5 only close the box after more than five drawn frames, so a held key cannot
        // dismiss it as it appears.
        if (!animating && elapsedFrames > 5) {
            switch (k) {
            case -5:
            case 53:
                // close() does nothing while a dismiss digit is set, so only that digit can end
                // this box.
                close();
                break;
            }
        }
        // A key code minus 48 gives the digit, e.g. key 53 gives digit 5.
        if (dismissDigit >= 0 && k - 48 == dismissDigit) {
            // The digit is cleared before the state is reset so a later close() is no longer
            // blocked.
            dismissDigit = -1;
            kind = 0;
            text = null;
            ScriptRunner runner;
            if (callbackProvider != null
                    && (runner = callbackProvider
                            .takeWaitingScript()) != null) {
                runner.onCallback(0, 0, null);
            }
        }
    }

    public final void draw(Graphics g) {
        if (kind == 0) return;
        switch (kind) {
        case 1: // message
        case 2: // auto-closing message
            drawDialog(g);
            break;
        case 3: // confirm
            drawConfirm(g);
            break;
        case 4: // menu
            drawMenu(g);
            break;
        }
    }

    public final void show(char[] msg) {
        elapsedFrames = 0;
        kind = 1;
        startAnimation(msg);
        // Reset after startAnimation so a digit left over from a previous box does not carry into
        // a plain message.
        dismissDigit = -1;
    }

    /** Convenience: show a dialog from a String. */
    public final void showText(String s) {
        show(s.toCharArray());
    }

    /** Show a message dialog that a digit key also dismisses. */
    public final void showWithDismissDigit(char[] msg, int digit) {
        show(msg);
        // Set after show(), because show() clears it to -1.
        dismissDigit = digit;
    }

    private void startAnimation(char[] msg) {
        animHeight = 5;
        animating = true;
        text = msg;
        measureText();
        // openTime is the reference point for the two-second auto close.
        openTime = GameClock.lastFrameTime;
    }

    /** Computes the bounding box of the message text ('&' breaks a line, lines wrap at 150 px). */
    private void measureText() {
        contentHeight = 0;
        contentWidth = 0;
        int lineWidth = 0;
        int lineH = BitmapFont.lineSpacing;

        Font f = BitmapFont.defaultFont;
        int len = text.length;
        for (int i = 0; i < len; i++) {
            char c = text[i];
            if (c == '&') {
                // Each '&' adds one line even when the line is empty, so "&&" yields two lines of
                // height.
                contentHeight += lineH;
                if (contentWidth < lineWidth) contentWidth = lineWidth;
                lineWidth = 0;
                continue;
            }
            int cw = f.charWidth(c);
            // A character that does not fit starts a new line; once any line wraps, the width is
            // pinned at 150.
            if (lineWidth + cw > 150) {
                contentWidth = 150;
                contentHeight += lineH;
                lineWidth = cw;
            } else {
                lineWidth += cw;
            }
        }
        // Trailing text with no closing '&' still counts as a line.
        if (lineWidth > 0) contentHeight += lineH;
        if (contentWidth < lineWidth) contentWidth = lineWidth;
    }

    /**
     * Shows the appropriate reward popup
     * message for the given item type.
     */
    public final void showItemResult(boolean added, ItemInfo item, int quantity) {
        // The time is stamped here because this path does not go through startAnimation.
        openTime = GameClock.lastFrameTime;
        elapsedFrames = 0;
        kind = 1;
        switch (item.kind) {
        case 3: // TREASURE
            showTreasureMessage();
            break;
        case 4: // WEAPON
            showWeaponMessage();
            break;
        default:
            StringBuffer buf = new StringBuffer();
            char[] verb = "\u5931\u53bb".toCharArray();
            if (added) verb = "\u83b7\u5f97".toCharArray();
            buf.append(verb);
            buf.append(' ');
            buf.append(quantity);
            buf.append(' ');
            buf.append(item.name);
            buf.append('&');
            buf.append(item.description);
            if (item.kind == 2 || item.kind == 1) {
                buf.append('&');
                Skill skill = Skill.defaultInstance;
                // The shared Skill.defaultInstance is pointed at this item so describe() can produce its
                // text.
                skill.template = item;
                buf.append(skill.describe());
            }
            if (Skill.isAutoUsedItem(item.typeId)) {
                buf.append(",&\u7269\u54c1\u5df2\u81ea\u52a8\u4f7f\u7528");
            }
            // '&' in the built text becomes a line break when the text is measured and drawn.
            text = buf.toString().toCharArray();
            break;
        }
        measureText();
        animating = true;
        animHeight = 5;
    }

    /** Treasure reward popup — fixed Chinese text. */
    private void showTreasureMessage() {
        text = TREASURE_POPUP.toCharArray();
    }

    /**
     * Weapon/secret skill reward popup — fixed Chinese text.
     */
    private void showWeaponMessage() {
        text = WEAPON_POPUP.toCharArray();
    }

    /** Opens a yes/no confirmation with the given question. */
    public final void showConfirm(char[] msg) {
        kind = 3;
        // Yes is always the focused choice when a confirmation opens.
        yesSelected = true;
        startAnimation(msg);
        // One extra line is reserved below the question, which draws the buttons starting at y +
        // contentHeight.
        contentHeight += BitmapFont.lineSpacing;
    }

    /** Opens a centered menu; items are separated by '$'. */
    public final void showMenu(char[] items, char[] menuTitle) {
        selectedRow = 0;
        title = menuTitle;
        measureMenu(items);
        animating = true;
        animHeight = 5;
        // Centers the box on a 176x208 screen including the 22 px horizontal and 14 px vertical
        // padding, e.g. width 100 gives boxX = 27.
        boxX = (176 - contentWidth - 22) >> 1;
        boxY = (208 - contentHeight - 14) >> 1;
    }

    /** Measures the title and the '$'-separated menu rows. */
    private void measureMenu(char[] items) {
        // Menu mode is set here, so measuring also switches the dialog into menu mode.
        kind = 4;
        text = items;
        Font f = BitmapFont.defaultFont;
        // The title sets the minimum width and always takes the first line.
        contentWidth = f.charsWidth(title, 0, title.length);
        contentHeight = BitmapFont.lineSpacing;
        lineCount = 0;
        int pos = 0;
        int len = items.length;
        while (pos < len) {
            int start = pos;
            while (pos < len && items[pos] != '$') pos++;
            int rowW = f.charsWidth(items, start, pos - start);
            if (rowW > contentWidth) contentWidth = rowW;
            contentHeight += BitmapFont.lineSpacing;
            // The separator is skipped, so a trailing '$' does not create an empty row.
            if (pos < len && text[pos] == '$') pos++;
            // lineCount bounds selectedRow in handleMenuKey.
            lineCount++;
        }
    }

    private void drawDialog(Graphics g) {
        // This counter gates the Fire/5 dismiss in handleDialogKey.
        elapsedFrames++;
        int x = (176 - contentWidth) >> 1;
        int y = (208 - contentHeight) >> 1;
        int padX = 13, padY = 7;
        int frameW = contentWidth + padX * 2;
        int frameH = contentHeight + padY * 2;

        if (animating) {
            // While animating, only the growing frame is drawn and the text is left out.
            drawAnimatedFrame(g, x - padX, y - padY - scrollY, frameW, frameH);
            return;
        }

        drawFrame(g, x - padX, y - padY - scrollY, frameW, frameH);
        // scrollY shifts the frame and the text together.
        font.drawFlowText(g, text, contentWidth, x, y + 2 - scrollY, 0x403744, 0xF8382F, 0xFFFAE8);
    }

    private void drawConfirm(Graphics g) {
        int lineH = BitmapFont.lineSpacing;
        int btnH = lineH << 1;
        int x = (176 - contentWidth) >> 1;
        // The question and the two button rows are centered as one block.
        int y = (208 - contentHeight - btnH) >> 1;
        int padX = 11, padY = 7;
        int frameW = contentWidth + padX * 2;
        int frameH = contentHeight + padY * 2 + btnH + 2;

        if (animating) {
            drawAnimatedFrame(g, x - padX, y - padY, frameW, frameH);
            return;
        }

        drawFrame(g, x - padX, y - padY, frameW, frameH);
        drawText(g, x, y, contentWidth);

        g.setColor(0x403744);
        int btnY = y + contentHeight;
        int btnW = contentWidth + 16;
        if (yesSelected) {
            g.setColor(0xCAB851);
            g.fillRect(x - padX + 3, btnY, btnW, lineH);
            g.setColor(0x403744);
        }
        Font f = BitmapFont.defaultFont;
        int glyphW = f.charWidth(YES_GLYPH);
        // Both glyphs are centered using the width of the Yes glyph.
        g.drawChar(YES_GLYPH, (176 - glyphW) >> 1, btnY + 1, 0);
        btnY += lineH;
        if (!yesSelected) {
            g.setColor(0xCAB851);
            g.fillRect(x - padX + 3, btnY, btnW, lineH);
            g.setColor(0x403744);
        }
        g.drawChar(NO_GLYPH, (176 - glyphW) >> 1, btnY + 1, 0);
    }

    private void drawMenu(Graphics g) {
        int textX = boxX + 11;
        int textY = boxY + 7;
        int titleW = contentWidth;
        int frameW = titleW + 22;
        int frameH = contentHeight + 14;

        if (animating) {
            drawAnimatedFrame(g, boxX, boxY, frameW, frameH);
            return;
        }

        drawFrame(g, boxX, boxY, frameW, frameH);

        int rowY = textY;
        Font f = BitmapFont.defaultFont;
        g.setFont(f);

        g.setColor(0x403845);
        g.drawChars(title, 0, title.length, 88 - (titleW >> 1), rowY, 0);
        rowY += BitmapFont.lineSpacing;

        int rowIdx = 0;
        int start = 0;
        int len = text.length;
        while (start < len) {
            int end = start;
            while (end < len && text[end] != '$') end++;
            int strLen = end - start;
            int sw = f.charsWidth(text, start, strLen);
            // The row is centered inside the title width; the highlight extends by a quarter of
            // the leftover width on each side.
            int cx = textX + ((titleW - sw) >> 1);
            int paddingX = (titleW - sw) >> 2;

            if (rowIdx == selectedRow) {
                g.setColor(0x6458A2);
                g.fillRect(cx - paddingX, rowY - 1,
                    sw + (paddingX << 1), BitmapFont.lineSpacing);
                g.setColor(0x73E2F5);
            } else {
                g.setColor(0x403845);
            }
            g.drawChars(text, start, strLen, cx, rowY, 0);

            if (end < len && text[end] == '$') end++;
            rowY += BitmapFont.lineSpacing;
            rowIdx++;
            start = end;
        }
    }

    private int drawText(Graphics g, int x, int y, int width) {
        return drawMarkupText(g, text, x, y, 0x403744, 0xF8382F, width);
    }

    /**
     * Draws text with inline markup: 'S' switches to the highlight color,
     * 'W' back to the primary color, '&' and '|' break the line.
     *
     * For each line:
     *   1. Measure the characters that fit in {@code maxW} to get the line
     *      width {@code lineW} and character count {@code lineChars}.
     *   2. Start the line at {@code x} when {@code leftAlign} is set, otherwise
     *      center it on the screen.
     *   3. Draw the characters, moving down one line after the last one.
     *
     * @param g     drawing context
     * @param chars text with markup
     * @param x     line start X (left-align) or ignored (center-align)
     * @param y     first-line Y
     * @param color primary color
     * @param highlightColor highlight color
     * @param maxW  max pixel width before wrapping
     * @return height of the drawn text
     */
    private static int drawMarkupText(
            Graphics g,
            char[] chars,
            int x, int y,
            int color, int highlightColor,
            int maxW) {
        int startY = y;
        int lineW = 0;
        int lineChars = 0;
        int printed = 0;
        int drawX = 0;

        Font f = BitmapFont.defaultFont;
        g.setFont(f);
        g.setColor(color);

        int len = chars.length;
        for (int i = 0; i < len; i++) {
            // When the previous line is fully printed, measure ahead to find how many visible
            // characters fit on the next line.
            if (printed >= lineChars) {
                lineW = 0;
                lineChars = 0;
                int srcIdx = i;
                while (srcIdx < len) {
                    char ch = chars[srcIdx];
                    // Color markers take up no width and do not count as characters.
                    if (ch == 'S' || ch == 'W') {
                        // color marker — skip
                    } else if (ch == '&' || ch == '|') {
                        // line break marker
                        if (lineChars != 0) break;
                    } else {
                        int cw = f.charWidth(ch);
                        // A single character wider than maxW gives a zero-length line.
                        if (lineW + cw > maxW) break;
                        lineW += cw;
                        lineChars++;
                    }
                    srcIdx++;
                }
                if (!leftAlign) {

                    // Centering ignores x and uses the full 176 px screen width.
                    drawX = (176 - lineW) >> 1;

                } else {

                    drawX = x;
                }
                printed = 0;
            }

            char ch = chars[i];
            if (ch != '&' && ch != '|') {
                switch (ch) {
                case 'S':
                    g.setColor(highlightColor);
                    break;
                case 'W':
                    g.setColor(color);
                    break;
                default:
                    g.drawChar(ch, drawX, y, 0);
                    drawX += f.charWidth(ch);
                    printed++;
                    if (printed >= lineChars) {
                        // Moves down once the last counted character is drawn, so the returned
                        // height is lines times line spacing.
                        y += BitmapFont.lineSpacing;
                    }
                    break;
                }
            }
        }
        // The caller uses this height to decide whether scrolling is needed.
        return y - startY;
    }

    /** Dialog frame: light grey fill ({@code 0xCAC7B4}). */
    static final int FRAME_COLOR = 0xCAC7B4;

    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawColoredFrame(g, x, y, w, h, FRAME_COLOR);
    }

    /** Frame variant with configurable fill color for different colored frames. */
    public final void drawColoredFrame(Graphics g, int x, int y, int w, int h, int fillColor) {
        g.setColor(0x000000);
        g.drawRect(x, y, w, h);
        g.setColor(0x8F5D3A);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x201911);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
        int iconW = frameImage.getWidth();
        int iconH = frameImage.getHeight();
        // The corner ornaments are skipped while the frame is shorter than two ornament heights,
        // such as early in the open animation.
        if (h < (iconH << 1)) return;
        g.drawImage(frameImage, x + 1, y, 0);
        // The ornament is drawn at all four corners, with transforms 6, 3 and 2 for the
        // bottom-left, bottom-right and top-right copies.
        GfxUtil.drawTransformedImage(g, frameImage, 0, 0, iconW, iconH, 6, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        GfxUtil.drawTransformedImage(g, frameImage, 0, 0, iconW, iconH, 3, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        GfxUtil.drawTransformedImage(g, frameImage, 0, 0, iconW, iconH, 2, x + w, y, Graphics.TOP | Graphics.RIGHT);
    }

    /** Grows the frame from its vertical center by 20 px per frame until it reaches full height.
     */
    private void drawAnimatedFrame(Graphics g, int x, int y, int w, int h) {
        if (!animating) return;
        // The frame stays centered vertically as it grows: a 5 px band opens out toward the full
        // height h.
        drawFrame(g, x, y + ((h - animHeight) >> 1), w, animHeight);
        animHeight += 20;
        if (animHeight >= h) {
            // animHeight is reset to 5 so the next dialog starts its animation from the same
            // height.
            animHeight = 5;
            animating = false;
        }
    }

    /** Yes/No focus toggle in confirmation dialogs. */
    public boolean yesSelected = true;

    public final void close() {
        // A dialog that waits for a dismiss digit cannot be closed by this call.
        if (dismissDigit >= 0) return;
        text = null;
        int prev = kind;
        kind = 0;
        // A confirmation does not get the generic callback; handleConfirmKey calls onYes or onNo
        // instead.
        if (prev != 3) {
            ScriptRunner runner;
            if (callbackProvider == null) return;
            if ((runner = callbackProvider.takeWaitingScript()) != null) {
                runner.onCallback(0, 0, null);
            }
        }
    }

    private void handleConfirmKey(int k) {
        switch (k) {
        case -2:
        case -1:
        case 50:
        case 56:
            yesSelected = !yesSelected;
            break;
        case -5:
        case 53:
            close();
            // close() has already reset the dialog, so the yes/no handler can open a new one.
            if (callbackProvider == null) return;
            if (yesSelected) {
                callbackProvider.onYes();
            } else {
                callbackProvider.onNo();
            }
            break;
        }
    }

    /** Draws the left and right gauges at the bottom of the screen; negative values are skipped. */
    public final void drawHud(Graphics g, int leftValue, int rightValue) {
        int badgeW = panelImage.getWidth() << 1;

        int barY = 208 - panelImage.getHeight();
        if (leftValue >= 0) drawGauge(g, leftValue, 0, barY);
        // The right gauge is placed so that the double-width badge ends at the screen edge.
        if (rightValue >= 0) drawGauge(g, rightValue, 176 - badgeW, barY);
    }

    /** Draws the panel background: the panel image at (x, y) and its
     * mirrored copy (transform 2) at (x + imageW, y).
     */
    private void drawPanelBackground(Graphics g, int x, int y) {
        int iconW = panelImage.getWidth();
        int iconH = panelImage.getHeight();
        g.drawImage(panelImage, x, y, 0);
        GfxUtil.drawTransformedImage(g, panelImage, 0, 0, iconW, iconH, 2,
                x + iconW, y, 0);
    }

    /**
     * Draws a gauge: the panel background and the 25x13 cell of the gauge
     * image selected by {@code value}.
     * @param value cell index in the gauge image
     * @param x screen X of the panel
     * @param y screen Y of the panel
     */
    public final void drawGauge(Graphics g, int value, int x, int y) {
        drawPanelBackground(g, x, y);
        // Each cell is 25 px wide, so value 2 takes source x 50.
        GfxUtil.drawImageClipped(g, gaugeImage, x + 7, y + 2, value * 25, 0, 25, 13);
    }

    /** Draws a name badge: the panel background at (x, y) with the name
     * centered on it.
     *
     * @param name  name to draw
     * @param x screen X of the panel
     * @param y screen Y of the panel
     */
    public final void drawNamedBadge(Graphics g, char[] name, int x, int y) {
        drawPanelBackground(g, x, y);
        int textW = font.measureWidth(name);
        // Centers the name on the badge, whose midpoint is one image width from x.
        int cx = x + panelImage.getWidth() - (textW >> 1) - 1;
        font.drawTextShadow(g, name, cx, y + 2, 0xF2EAC5, 0);
    }

    public final void drawScrollingText(Graphics g, char[] text, int x, int y,
            int maxWidth, int height) {
        drawScrollingClipped(g, text, x, y, maxWidth, height, 1);
    }

    /** Draws markup text clipped to the box and scrolls it upwards when it is taller than the box. */
    private void drawScrollingClipped(Graphics g, char[] text, int x, int y,
            int maxWidth, int height, int scrollStep) {
        if (text == null) return;
        g.setClip(x, y, maxWidth, height);
        // The text is shifted up by textScrollY inside the clip to scroll it.
        int totalH = drawMarkupText(g, text, x + 2, y + 2 - textScrollY, 0xFFFFFF, 0xF8382F,
                maxWidth - 4);
        if (totalH <= height) {
            g.setClip(0, 0, 176, 208);
            return;
        }
        // scrollStep is the scroll speed, in pixels per draw.
        textScrollY += scrollStep;
        // Wraps back to the top once the last line comes into view.
        if (textScrollY >= totalH - BitmapFont.lineSpacing)
            textScrollY = 0;
        g.setClip(0, 0, 176, 208);
    }

    /** Scrolling text: renders text in a box that scrolls horizontally. */
    public final void drawScrollingLine(Graphics g, char[] text, int x, int y, int maxWidth) {
        g.setClip(x, 0, maxWidth, 208);
        g.drawChars(text, 0, text.length, x - scrollX, y, 0);
        g.setClip(0, 0, 176, 208);
        int textW = BitmapFont.defaultFont.charsWidth(text, 0, text.length);
        // Text narrower than the box is left still.
        if (textW < maxWidth) return;
        scrollX += 3;
        // When the text wraps, scrolling restarts from the box's right edge.
        if (scrollX >= textW) scrollX = -maxWidth;
    }

    /** Resets the horizontal and vertical scroll offsets. */
    public final void reset() {
        scrollX = 0;
        textScrollY = 0;
    }
}
