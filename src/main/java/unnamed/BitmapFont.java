package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private static BitmapFont instance;
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    public static int lineSpacing = 0;
    public int glyphCount;
    public char[] chars;
    public short[] offsets;
    public int cellWidth;
    public int cellHeight;
    public int cellArea;
    public int spacing;
    public int glyphRows;
    public int fontWidth;
    public int fontHeight;
    public int glyphArea;
    public byte[] bitmapData;
    public final int[] dxOffsets = {1, 1, -1, -1};
    public final int[] dyOffsets = {1, -1, 1, -1};
    public boolean flip;
    public int pageCount;

    public static BitmapFont getInstance() {
        if (instance == null) instance = new BitmapFont();
        return instance;
    }

    private BitmapFont() {
        loadFont("/font.dat");
        lineSpacing = defaultFont.getHeight() + 2;
    }

    public int getLineSpacing() {
        return (this.cellWidth + 2);
    }

    private void loadFont(String path) {
        try {
            DataInputStream stream = GfxUtil.openDataStream(path);
            this.glyphCount = stream.readShort();
            this.chars = new char[this.glyphCount];
            this.offsets = new short[this.glyphCount];
            // Each header field is one unsigned byte; glyphCount, spacing and glyphRows are two
            // byte shorts.
            this.cellWidth = stream.read();
            this.cellHeight = stream.read();
            this.cellArea = this.cellWidth * this.cellHeight;
            this.spacing = stream.readShort();
            this.fontWidth = stream.read();
            this.fontHeight = stream.read();
            this.glyphArea = this.fontWidth * this.fontHeight;
            this.glyphRows = stream.readShort();
            // The buffer assumes every glyph needs at most spacing bytes. The data is then trimmed
            // to the bytes actually read.
            byte[] temp = new byte[this.glyphCount * this.spacing];
            // This four byte field is read and not used.
            stream.readInt();
            short offset = 0;
            for (int i = 0; i < this.glyphCount; i++) {
                this.chars[i] = (char)stream.readShort();
                int row = this.glyphRows;
                // Glyphs above 127 use the wide cell size in bytes (spacing); others use glyphRows
                // bytes.
                if (isWide(this.chars[i])) row = this.spacing;
                stream.readFully(temp, offset, row);
                this.offsets[i] = offset;
                // Offsets are shorts, so the total bitmap data must stay under 32768 bytes.
                offset = (short)(offset + row);
            }
            try {
                stream.close();
            } catch (Exception ignored) {}
            this.bitmapData = new byte[offset];
            System.arraycopy(temp, 0, this.bitmapData, 0, offset);
        } catch (Exception ignored) {}
    }

    private static boolean isWide(char ch) {
        return (ch > '\u007f');
    }

    public void drawText(Graphics g, char[] text, int offset, int count, int startX, int y) {
        int x = startX;
        int i = 0;
        for (i = 0; i < count; ) {
            char c;
            c = text[i + offset];
            drawChar(g, c, x, y);
            // Digits, + and \ advance a fixed 6 pixels so numbers line up in columns.
            if (c >= 48 && c <= 57 || c == '+' || c == '\\') {
                x += 6;
            } else if (isWide(c)) {
                x += this.cellWidth + 2;
            } else {
                x += this.fontWidth + 2;
            }
            i++;
        }
    }

    public void drawTextRow(Graphics g, char[] text, int offset, int count, int startX, int y, int color, int shadowColor) {
        int x = startX;
        int i = 0;
        for (i = 0; i < count; i++) {
            drawCharShadowRaw(g, text[i + offset], x, y, color, shadowColor);
            x += defaultFont.charWidth(text[i + offset]);
        }
    }

    public void drawTextLeft(Graphics g, char[] text, int x, int y) {
        drawText(g, text, 0, text.length, x, y);
    }

    public void drawTextCentered(Graphics g, char[] text, int offset, int count, int centerX, int y) {
        int totalWidth = measureRange(text, offset, count);
        int x = centerX - (totalWidth >> 1);
        drawText(g, text, offset, count, x, y);
    }

    public void drawTextCenterX(Graphics g, char[] text, int centerX, int y) {
        int totalWidth = measureWidth(text);
        int x = centerX - (totalWidth >> 1);
        drawText(g, text, 0, text.length, x, y);
    }

    public static int wrapText(Graphics g, char[] text, int startX, int startY, int maxWidth) {
        int lineWidth = 0;
        char c;
        int y = startY;
        int x = startX;
        for (int i = 0; i < text.length; ) {
            // The characters & and | force a line break and are never drawn.
            if ((c = text[i]) == '&' || c == '|') {
                lineWidth = 0;
                x = startX;
                y += lineSpacing;
            } else {
                int charW = defaultFont.charWidth((char)c);
                // A character that would overflow maxWidth starts a new line first; a single
                // character wider than maxWidth is still drawn.
                if (lineWidth + charW > maxWidth) {
                    lineWidth = 0;
                    y += lineSpacing;
                    x = startX;
                }
                g.drawChar((char)c, x, y, 0);
                lineWidth += charW;
                x += charW;
            }
            i++;
        }
        // The result includes the last line, so an empty text returns lineSpacing.
        int totalHeight = y + lineSpacing - startY;
        return totalHeight;
    }

    public int drawScrollableText(Graphics g, char[] text, int startX, int startY, int targetHeight, int scrollOffset, int maxWidth, int drawMode, boolean overflow) {
        // 20 pixels are kept free for the arrows or the scroll bar.
        maxWidth -= 20;
        if (!overflow) startX += 5;
        // The clip height is rounded down to whole lines; with lineSpacing 16 and targetHeight 100
        // that is 6 lines or 96 pixels.
        int visibleLines = targetHeight / lineSpacing;
        int alignedHeight = visibleLines * lineSpacing;
        g.setClip(0, startY, 176, alignedHeight);
        int lineWidth = 0;
        int x = startX;
        // Text is drawn from scrollOffset, so a scrollOffset below startY scrolls the text up and
        // the clip hides it.
        int y = scrollOffset;
        g.setFont(defaultFont);
        g.setColor(drawMode);
        for (int i = 0; i < text.length; ) {
            char c;
            if ((c = text[i]) == '&' || c == '|') {
                lineWidth = 0;
                x = startX;
                y += lineSpacing;
            } else {
                int charW = defaultFont.charWidth((char)c);
                if (lineWidth + charW > maxWidth) {
                    lineWidth = 0;
                    y += lineSpacing;
                    x = startX;
                }
                g.drawChar((char)c, x, y, 0);
                lineWidth += charW;
                x += charW;
            }
            i++;
        }
        g.setClip(0, 0, 176, 208);
        int totalHeight = y - scrollOffset;
        if (lineWidth > 0) totalHeight += lineSpacing;
        if (totalHeight > alignedHeight) {
            // These are the scroll steps past the first view. An overflow of 40 with lineSpacing
            // 16 gives 40/16+1 = 3.
            pageCount = (totalHeight - alignedHeight) / lineSpacing + 1;
            if (pageCount * lineSpacing < totalHeight - alignedHeight) pageCount++;
            // Each step is one line of scrolling.
            int currentPage = (startY - scrollOffset) / lineSpacing;
            if (overflow) drawScrollBar(g, 156, (startY + 10), alignedHeight - 20, currentPage, pageCount, 7294096, 5393219, 13613888);
            else drawArrows(g, startX, startY, alignedHeight, maxWidth, currentPage, pageCount);
        }
        return totalHeight;
    }

    public static void drawScrollBar(Graphics g, int trackX, int trackStartY, int trackHeight, int currentPosition, int totalPositions, int topColor, int thumbColor, int bottomColor) {
        int thumbStartY = trackStartY + 9;
        int thumbHeight = trackHeight - 18;
        int thumbX = trackX + 1;
        int indicatorOffset = 0;
        // With one position there is no scrolling to show, so nothing is drawn.
        if (totalPositions == 1) return;
        // The 5 pixel thumb moves over the track minus its size and a 1 pixel margin at each end;
        // the last position puts it at the bottom.
        if (totalPositions > 1) indicatorOffset = thumbStartY + 1 + (thumbHeight - 5 - 2) * currentPosition / (totalPositions - 1);
        // Vertices of the up arrow above and the down arrow below the track
        int[] xy = {trackX + 3, trackStartY, trackX, trackStartY + 7, trackX + 7, trackStartY + 7, trackX + 3, trackStartY + trackHeight - 2, trackX, trackStartY - 7 + trackHeight, trackX + 7, trackStartY - 7 + trackHeight};
        g.setColor(topColor);
        g.fillRect(trackX, thumbStartY, 7, thumbHeight);
        g.drawLine(xy[0], xy[1], xy[2], xy[3]);
        g.drawLine(xy[0], xy[1], xy[4], xy[5]);
        g.drawLine(xy[2], xy[3], xy[4], xy[5]);
        g.drawLine(xy[6], xy[7], xy[8], xy[9]);
        g.drawLine(xy[6], xy[7], xy[10], xy[11]);
        g.drawLine(xy[8], xy[9], xy[10], xy[11]);
        g.setColor(thumbColor);
        g.fillRect(trackX + 1, thumbStartY + 1, 5, thumbHeight - 2);
        g.setColor(bottomColor);
        g.fillRect(thumbX, indicatorOffset, 5, 5);
    }

    private void drawArrows(Graphics g, int trackX, int trackStartY, int trackHeight, int maxWidth, int currentPosition, int totalPositions) {
        if (totalPositions == 1) return;
        // The arrows sit at the vertical middle of the text area, outside it on the left and
        // right.
        int thumbY = trackStartY + (trackHeight >> 1);
        int w = 10;
        int thickness = 10;
        int spacing = 2;
        int leftX = trackX - w;
        int rightX = trackX + maxWidth + w;
        // Alternate the arrow offset on each call so the arrows pulse
        if (this.flip) {
            rightX += spacing;
            leftX -= spacing;
            this.flip = false;
        } else {
            this.flip = true;
        }
        g.setColor(13613888);
        if (currentPosition > 0) {
            g.drawLine(leftX, thumbY, leftX + thickness - 1, thumbY - thickness + 1);
            g.drawLine(leftX, thumbY, leftX + thickness - 1, thumbY + thickness + -1);
            g.drawLine(leftX + thickness - 1, thumbY - thickness + 1, leftX + thickness - 1, thumbY + thickness + -1);
        }
        // The left arrow shows only when the text can scroll back, and the right arrow only when
        // it can scroll forward.
        if (currentPosition < totalPositions - 1) {
            g.drawLine(rightX, thumbY - thickness + 1, rightX + thickness - 1, thumbY);
            g.drawLine(rightX, thumbY + thickness + -1, rightX + thickness - 1, thumbY);
            g.drawLine(rightX, thumbY - thickness + 1, rightX, thumbY + thickness - 1);
        }
    }

    public void drawTextShadow(Graphics g, char[] text, int x, int y, int fillColor, int shadowColor) {
        int count = this.dxOffsets.length;
        g.setColor(shadowColor);
        // Four diagonal offsets of one pixel draw an outline in shadowColor before the fill is
        // drawn on top.
        for (int i = 0; i < count; i++) drawText(g, text, 0, text.length, x + this.dxOffsets[i], y + this.dyOffsets[i]);
        g.setColor(fillColor);
        drawText(g, text, 0, text.length, x, y);
    }

    public void drawCharShadow(Graphics g, char ch, int x, int y, int fillColor, int shadowColor) {
        int count = this.dxOffsets.length;
        g.setColor(shadowColor);
        for (int i = 0; i < count; i++) drawChar(g, ch, x + this.dxOffsets[i], y + this.dyOffsets[i]);
        g.setColor(fillColor);
        drawChar(g, ch, x, y);
    }

    private void drawCharShadowRaw(Graphics g, char ch, int x, int y, int fillColor, int shadowColor) {
        int count = this.dxOffsets.length;
        g.setColor(shadowColor);
        for (int i = 0; i < count; i++) g.drawChar(ch, x + this.dxOffsets[i], y + this.dyOffsets[i], 0);
        g.setColor(fillColor);
        g.drawChar(ch, x, y, 0);
    }

    /**
     * Draws a glyph from the 1-bit bitmap, merging runs of set pixels on a row
     * into single lines. Falls back to the system font if the glyph is missing.
     */
    public void drawChar(Graphics g, char ch, int x, int y) {
        short offset;
        if ((offset = findGlyphOffset(ch)) < 0) {
            // A missing glyph uses the system font, anchored at the top left (TOP|LEFT).
            g.drawChar(ch, x, y, 16 | 4);
            return;
        }
        int gWidth = this.fontWidth;
        int gArea = this.glyphArea;
        int gRows = this.glyphRows;
        if (isWide(ch)) {
            gWidth = this.cellWidth;
            gArea = this.cellArea;
            gRows = this.spacing;
        }
        int xIn = 0;
        int yIn = 0;
        int xBase = 0;
        int yBase = y;
        int colNo = 0;
        int bitNo = 0;
        // The bitmap is one bit per pixel, read row by row with the most significant bit first.
        // gWidth sets the row length and gArea stops reading at the last real pixel.
        for (int byteNo = 0; byteNo < gRows; byteNo++) {
            int b;
            // A zero byte skips 8 pixels at once and closes any open run before moving on.
            if ((b = this.bitmapData[offset + byteNo] & 0xFF) == 0) {
                if (colNo != 0) {
                    g.drawLine(xIn + x, yBase, xIn + yIn + x, yBase);
                    colNo = 0;
                    yIn = 0;
                }
                xBase += 8;
                bitNo += 8;
                // A skip can cross the end of a row, so the position wraps, possibly several rows
                // for narrow glyphs.
                while (xBase >= gWidth) {
                    xBase -= gWidth;
                    yBase++;
                }
            } else {
                for (int ptr = 7; ptr >= 0; ptr--) {
                    // Padding bits after the last pixel are ignored; any open run is drawn before
                    // returning.
                    if (++bitNo > gArea) {
                        if (colNo != 0) g.drawLine(xIn + x, yBase, xIn + yIn + x, yBase);
                        return;
                    }
                    xBase++;
                    int bit;
                    if ((bit = (b >> ptr & 0x1) != 0 ? 1 : 0) != 0) {
                        if (colNo != 0) {
                            yIn++;
                            int endX = xIn + yIn;
                            // A run that reaches the right edge is drawn at once, so runs never
                            // wrap onto the next row.
                            if (xBase == gWidth) {
                                g.drawLine(xIn + x, yBase, endX + x, yBase);
                                xIn = 0;
                                yIn = 0;
                                colNo = 0;
                                yBase++;
                                xBase = 0;
                            }
                        } else {
                            colNo = 1;
                            xIn = xBase - 1;
                            yIn = 0;
                            if (xBase == gWidth) {
                                g.drawLine(xIn + x, yBase, xIn + x, yBase);
                                colNo = 0;
                                yBase++;
                                xBase = 0;
                            }
                        }
                    } else {
                        if (colNo != 0) {
                            g.drawLine(xIn + x, yBase, xIn + yIn + x, yBase);
                            colNo = 0;
                            yIn = 0;
                        }
                        if (xBase == gWidth) {
                            yBase++;
                            xBase = 0;
                        }
                    }
                }
            }
        }
    }

    public int getCharAdvance(char ch) {
        if (isWide(ch)) {
            return this.cellWidth + 2;
        }
        // The characters + and \ share the fixed 6 pixel digit advance, as in drawText.
        switch (ch) {
            case '+':
            case '\\':
                return 6;
        }
        if (ch >= '0' && ch <= '9') return 6;
        return this.fontWidth + 2;
    }

    public void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        char[] ch = text.toCharArray();
        int totalWidth = measureRange(text.toCharArray(), 0, ch.length);
        switch (anchor) {
            case 17:
                x -= totalWidth >> 1;
                break;
            case 24:
                x -= totalWidth;
                break;
            case 33:
                x -= totalWidth >> 1;
                // Shifting by 0 leaves the height unchanged, so the text moves up by the full 14
                // pixels.
                y -= getDefaultHeight() >> 0;
                break;
            case 36:
                y -= getDefaultHeight() >> 0;
                break;
            case 40:
                x -= totalWidth;
                y -= getDefaultHeight() >> 0;
                break;
        }
        drawText(g, ch, 0, ch.length, x, y);
    }

    public int measureWidth(char[] text) {
        return measureRange(text, 0, text.length);
    }

    public int measureRange(char[] text, int offset, int count) {
        int total = 0;
        int i = 0;
        for (i = 0; i < count; i++) total += getCharAdvance(text[i + offset]);
        return total;
    }

    private short findGlyphOffset(char ch) {
        int lo = 0;
        int hi = this.glyphCount - 1;
        while (lo <= hi) {
            // The search checks both ends, then the middle, and narrows the range by at least one
            // each pass. It needs chars sorted in ascending order.
            if (this.chars[lo] == ch) return this.offsets[lo];
            if (this.chars[hi] == ch) return this.offsets[hi];
            int mid = (lo + hi) / 2;
            if (this.chars[mid] == ch) return this.offsets[mid];
            if (this.chars[mid] > ch) {
                lo++;
                hi = mid - 1;
                continue;
            }
            lo = mid + 1;
            hi--;
        }
        return -1;
    }

    public static int getDefaultHeight() {
        return 14;
    }

    public void drawNumber(Graphics g, int number, int x, int y) {
        int len = GfxUtil.digitCount(number);
        // The digits are drawn from right to left, starting at the right edge of the number.
        drawDigits(g, number, x + len * 6, y);
    }

    private void drawDigits(Graphics g, int number, int startX, int y) {
        int cursor = startX - this.fontWidth;
        // Zero is handled on its own because the loop below would draw nothing. Negative numbers
        // produce characters below '0'.
        if (number == 0) {
            drawChar(g, '0', cursor, y);
        } else {
            int remaining = number;
            while (remaining != 0)
            {
                drawChar(g, (char) (remaining % 10 + '0'), cursor, y);
                remaining /= 10;
                cursor -= 6;
            }
        }
    }

    public static int getFontLineHeight(Font font) {
        return font.getHeight() + 1;
    }

    public int drawWrapped(Graphics g, char[] text, int startIndex, int scrollOffset, int maxWidth, int maxLines, int startX, int startY, int defaultColor, int accentColor, int fixedAdvance, int charSpacing) {
        Font font = g.getFont();
        int currentColor = defaultColor;
        // The scan walks back from startIndex to the nearest brace so that a page starting inside
        // a {…} span keeps the accent colour.
        for (int i = startIndex; i >= 0; i--) {
            char c;
            if ((c = text[i]) == '{') {
                currentColor = accentColor;
                break;
            }
            if (c == '}') {
                currentColor = defaultColor;
                break;
            }
        }
        int x = startX;
        int y = startY;
        int lineWidth = 0;
        g.setColor(defaultColor);
        // At most scrollOffset+1 characters are processed, counting control characters.
        for (int i = startIndex; i <= startIndex + scrollOffset; i++) {
            if (i >= text.length) return i;
            char c;
            if ((c = text[i]) == '&') {
                y += getFontLineHeight(font);
                x = startX;
                lineWidth = 0;
                continue;
            }
            if (c == '{') {
                currentColor = accentColor;
                continue;
            }
            if (c == '}') {
                currentColor = defaultColor;
                continue;
            }
            // A $ ends the page; its index is returned so the caller can continue from there.
            if (c == '$') return i;
            g.setColor(currentColor);
            if (lineWidth + font.charWidth(c) + charSpacing > maxWidth) {
                y += getFontLineHeight(font);
                x = startX;
                lineWidth = 0;
            }
            // maxLines is compared against pixels moved down, not against a line count.
            if (y - startY > maxLines) return i;
            if (fixedAdvance < 0) {
                g.drawChar(c, x, y, 0);
            } else {
                g.setColor(currentColor);
                g.drawChar(c, x, y, 0);
            }
            x += font.charWidth(c) + charSpacing;
            lineWidth += font.charWidth(c) + charSpacing;
        }
        return y - startY;
    }

    public int drawFlowText(Graphics g, char[] text, int maxWidth, int startX, int startY, int color, int fillColor, int fixedAdvance) {
        Font font = g.getFont();
        int x = startX;
        int y = startY;
        int lineWidth = 0;
        g.setColor(color);
        int currentColor = color;
        char[] temp;
        int n = (temp = text).length;
        for (int i = 0; i < n; ) {
            char c;
            if ((c = temp[i]) == '&') {
                y += getFontLineHeight(font);
                x = startX;
                lineWidth = 0;
            } else if (c == '{') {
                currentColor = fillColor;
            } else if (c == '}') {
                currentColor = color;
            } else {
                g.setColor(currentColor);
                if (lineWidth + font.charWidth(c) > maxWidth) {
                    y += getFontLineHeight(font);
                    x = startX;
                    lineWidth = 0;
                }
                if (fixedAdvance < 0) {
                    g.drawChar(c, x, y, 0);
                } else {
                    g.setColor(currentColor);
                    g.drawChar(c, x, y, 0);
                }
                x += font.charWidth(c);
                lineWidth += font.charWidth(c);
            }
            i++;
        }
        return y - startY;
    }
}
