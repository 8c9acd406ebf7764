/*
 * Renders text with a one bit glyph bitmap loaded from /font.dat, or with the small system font,
 * and lays out shadowed, aligned, wrapped and scrollable text. The singleton loads the font once.
 * drawChar finds each glyph's byte offset by searching the sorted chars table, then draws the
 * glyph's set pixels as horizontal line runs; a missing glyph falls back to Graphics.drawChar.
 * getCharAdvance and measureRange use the same advances as drawText, so centering and anchoring
 * line up. The wrapping methods draw with the system font and treat '&' (and '|' in some methods)
 * as a line break, with '{' and '}' switching between two colors.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private static BitmapFont instance;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static, so the static wrapText can read it; it stays 0 until the first getInstance call,
     * when the constructor sets it.
     */
    public static int lineSpacing = 0;
    /**
     * Entry count of the parallel chars and offsets arrays, which are filled in file order.
     */
    public int glyphCount;
    /**
     * Must be in ascending order for findGlyphOffset to find entries; there is one entry per
     * glyph.
     */
    public char[] chars;
    /**
     * Byte offset of each glyph's bitmap inside bitmapData, at the same index as its char.
     */
    public short[] offsets;
    /**
     * Width and height of glyphs above 127; fontWidth and fontHeight size every other glyph.
     */
    public int cellWidth;
    public int cellHeight;
    public int cellArea;
    public int wideGlyphBytes;
    public int narrowGlyphBytes;
    public int fontWidth;
    public int fontHeight;
    public int glyphArea;
    public byte[] bitmapData;
    /**
     * Paired with dyOffsets, these are the four diagonal one pixel shifts used to draw a shadow
     * outline.
     */
    public final int[] dxOffsets = {1, 1, -1, -1};
    public final int[] dyOffsets = {1, -1, 1, -1};
    /**
     * Toggled by each drawArrows call so that the arrows alternate between two positions.
     */
    public boolean flip;
    /**
     * Set by drawScrollableText only when the text overflows; otherwise it keeps its previous
     * value.
     */
    public int pageCount;

    public static BitmapFont getInstance() {
        if (instance == null) instance = new BitmapFont();
        return instance;
    }

    private BitmapFont() {
        loadFont("/font.dat");
        // For example, a system font height of 12 gives 14 pixels between wrapped lines.
        lineSpacing = defaultFont.getHeight() + 2;
    }

    /**
     * The same advance that drawText and getCharAdvance give a wide glyph.
     */
    public int getWideAdvance() {
        return (this.cellWidth + 2);
    }

    /**
     * Reads a header and then one record per glyph, made of a char code and its bitmap. Any
     * exception is swallowed, so fields read after the failure keep their defaults and bitmapData
     * can stay null.
     */
    private void loadFont(String path) {
        try {
            DataInputStream stream = GfxUtil.openDataStream(path);
            this.glyphCount = stream.readShort();
            this.chars = new char[this.glyphCount];
            this.offsets = new short[this.glyphCount];
            // Each header field is one unsigned byte; glyphCount, wideGlyphBytes and
            // narrowGlyphBytes are two byte shorts.
            this.cellWidth = stream.read();
            this.cellHeight = stream.read();
            this.cellArea = this.cellWidth * this.cellHeight;
            this.wideGlyphBytes = stream.readShort();
            this.fontWidth = stream.read();
            this.fontHeight = stream.read();
            this.glyphArea = this.fontWidth * this.fontHeight;
            this.narrowGlyphBytes = stream.readShort();
            // The buffer assumes every glyph needs at most wideGlyphBytes bytes. The data is then
            // trimmed to the bytes actually read.
            byte[] buffer = new byte[this.glyphCount * this.wideGlyphBytes];
            // Four header bytes are read and discarded before the glyph records begin.
            stream.readInt();
            short offset = 0;
            for (int i = 0; i < this.glyphCount; i++) {
                this.chars[i] = (char)stream.readShort();
                int size = this.narrowGlyphBytes;
                // Glyphs above 127 use the wide glyph size in bytes (wideGlyphBytes); others use
                // narrowGlyphBytes bytes.
                if (isWide(this.chars[i])) size = this.wideGlyphBytes;
                // Glyphs are packed back to back, so each glyph's offset is the sum of the earlier
                // glyphs' sizes.
                stream.readFully(buffer, offset, size);
                this.offsets[i] = offset;
                offset = (short)(offset + size);
            }
            try {
                stream.close();
            } catch (Exception ignored) {}
            // For example, 3 narrow glyphs of 5 bytes and 1 wide glyph of 20 bytes give offsets 0,
            // 5, 10 and 15, and 35 bytes are kept.
            this.bitmapData = new byte[offset];
            System.arraycopy(buffer, 0, this.bitmapData, 0, offset);
        } catch (Exception ignored) {}
    }

    private static boolean isWide(char ch) {
        return (ch > '\u007f');
    }

    /**
     * text[offset] to text[offset + count - 1] must exist. The pen advances 6 pixels for digits,
     * cellWidth + 2 for wide glyphs and fontWidth + 2 for everything else. For example, "12a" with
     * fontWidth 5 covers 6 + 6 + 7 = 19 pixels.
     */
    public void drawText(Graphics g, char[] text, int offset, int count, int startX, int y) {
        int x = startX;
        for (int i = 0; i < count; i++) {
            char c = text[i + offset];
            drawChar(g, c, x, y);
            // Digits, + and \ advance a fixed 6 pixels so numbers line up in columns.
            if (c >= '0' && c <= '9' || c == '+' || c == '\\') {
                x += 6;
            } else if (isWide(c)) {
                x += this.cellWidth + 2;
            } else {
                x += this.fontWidth + 2;
            }
        }
    }

    /**
     * Draws with whatever font g already holds, but advances by defaultFont widths, so the two
     * fonts should match.
     */
    public void drawTextRow(Graphics g, char[] text, int offset, int count, int startX, int y, int color, int shadowColor) {
        int x = startX;
        for (int i = 0; i < count; i++) {
            drawCharShadowRaw(g, text[i + offset], x, y, color, shadowColor);
            x += defaultFont.charWidth(text[i + offset]);
        }
    }

    public void drawTextLeft(Graphics g, char[] text, int x, int y) {
        drawText(g, text, 0, text.length, x, y);
    }

    /**
     * For example, a 19 pixel run centered at 88 starts at 88 - 9 = 79.
     */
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

    /**
     * Draws with g's current font and measures with defaultFont. It returns the height used, which
     * is the offset of the last line plus one lineSpacing. Two lines at lineSpacing 14 give 28,
     * and empty text gives 14. A character wider than maxWidth on an empty line still forces a
     * break, which leaves a blank line.
     */
    public static int wrapText(Graphics g, char[] text, int startX, int startY, int maxWidth) {
        int lineWidth = 0;
        char c;
        int y = startY;
        int x = startX;
        for (int i = 0; i < text.length; ) {
            if ((c = text[i]) == '&' || c == '|') {
                lineWidth = 0;
                x = startX;
                y += lineSpacing;
            } else {
                int charW = defaultFont.charWidth(c);
                // Wraps per character rather than per word, so a word can be split across two
                // lines.
                if (lineWidth + charW > maxWidth) {
                    lineWidth = 0;
                    y += lineSpacing;
                    x = startX;
                }
                g.drawChar(c, x, y, 0);
                lineWidth += charW;
                x += charW;
            }
            i++;
        }
        return y + lineSpacing - startY;
    }

    /**
     * Draws text that scrolls through a clipped band and returns its full height, which the caller
     * can use to limit textY. When the text overflows it also draws a scroll bar or arrows for the
     * current position.
     */
    public int drawScrollableText(Graphics g, char[] text, int startX, int startY, int targetHeight, int textY, int maxWidth, int color, boolean withScrollBar) {
        // Reserves 20 pixels of the width for the scroll bar or the arrows.
        maxWidth -= 20;
        if (!withScrollBar) startX += 5;
        // Rounds the band down to whole lines: a targetHeight of 100 with lineSpacing 14 gives 7
        // lines and an alignedHeight of 98.
        int visibleLines = targetHeight / lineSpacing;
        int alignedHeight = visibleLines * lineSpacing;
        g.setClip(0, startY, 176, alignedHeight);
        int lineWidth = 0;
        int x = startX;
        // Text is drawn from textY, so a textY below startY scrolls the text up and
        // the clip hides it.
        int y = textY;
        g.setFont(defaultFont);
        g.setColor(color);
        for (int i = 0; i < text.length; ) {
            char c;
            if ((c = text[i]) == '&' || c == '|') {
                lineWidth = 0;
                x = startX;
                y += lineSpacing;
            } else {
                int charW = defaultFont.charWidth(c);
                if (lineWidth + charW > maxWidth) {
                    lineWidth = 0;
                    y += lineSpacing;
                    x = startX;
                }
                g.drawChar(c, x, y, 0);
                lineWidth += charW;
                x += charW;
            }
            i++;
        }
        // Resets the clip to a fixed 176 by 208 rectangle, not to the clip that was set before the
        // call.
        g.setClip(0, 0, 176, 208);
        int totalHeight = y - textY;
        // A final line without a break is counted as a full line; text that ends in '&' has
        // already moved y down.
        if (lineWidth > 0) totalHeight += lineSpacing;
        if (totalHeight > alignedHeight) {
            // For example, a totalHeight of 140 against 98 gives an overflow of 42, so pageCount
            // is 42 / 14 + 1 = 4 scroll positions.
            pageCount = (totalHeight - alignedHeight) / lineSpacing + 1;
            if (pageCount * lineSpacing < totalHeight - alignedHeight) pageCount++;
            // Lines scrolled so far: a textY 28 pixels above startY gives position 2.
            int currentPage = (startY - textY) / lineSpacing;
            // The bar sits at x 156 and is inset 10 pixels at both ends of the band; the three
            // numbers are its edge, track and thumb colors.
            if (withScrollBar) drawScrollBar(g, 156, (startY + 10), alignedHeight - 20, currentPage, pageCount, 7294096, 5393219, 13613888);
            else drawArrows(g, startX, startY, alignedHeight, maxWidth, currentPage, pageCount);
        }
        return totalHeight;
    }

    /**
     * The track reserves 9 pixels at each end for its arrow triangles; the body between them holds
     * the thumb. A totalPositions of 1 draws nothing.
     */
    public static void drawScrollBar(Graphics g, int trackX, int trackStartY, int trackHeight, int currentPosition, int totalPositions, int edgeColor, int trackColor, int thumbColor) {
        int bodyY = trackStartY + 9;
        int bodyHeight = trackHeight - 18;
        int thumbX = trackX + 1;
        int thumbY = 0;
        if (totalPositions == 1) return;
        // The thumb travels bodyHeight - 7 pixels. For example, a trackHeight of 78 gives a body
        // of 60 and 53 pixels of travel, and position 2 of 5 puts the thumb 53 * 2 / 4 = 26 pixels
        // below bodyY + 1.
        if (totalPositions > 1) thumbY = bodyY + 1 + (bodyHeight - 5 - 2) * currentPosition / (totalPositions - 1);
        // Vertices of the up arrow above and the down arrow below the track
        int[] xy = {trackX + 3, trackStartY, trackX, trackStartY + 7, trackX + 7, trackStartY + 7, trackX + 3, trackStartY + trackHeight - 2, trackX, trackStartY - 7 + trackHeight, trackX + 7, trackStartY - 7 + trackHeight};
        g.setColor(edgeColor);
        g.fillRect(trackX, bodyY, 7, bodyHeight);
        g.drawLine(xy[0], xy[1], xy[2], xy[3]);
        g.drawLine(xy[0], xy[1], xy[4], xy[5]);
        g.drawLine(xy[2], xy[3], xy[4], xy[5]);
        g.drawLine(xy[6], xy[7], xy[8], xy[9]);
        g.drawLine(xy[6], xy[7], xy[10], xy[11]);
        g.drawLine(xy[8], xy[9], xy[10], xy[11]);
        g.setColor(trackColor);
        // Fills the track one pixel inside the edge fill, so the edge color shows as a border.
        g.fillRect(trackX + 1, bodyY + 1, 5, bodyHeight - 2);
        g.setColor(thumbColor);
        g.fillRect(thumbX, thumbY, 5, 5);
    }

    /**
     * A left arrow is drawn 10 pixels left of the text when earlier positions exist, and a right
     * arrow 10 pixels past maxWidth when later ones do. Each arrow is a triangle 10 pixels wide
     * centered on the band.
     */
    private void drawArrows(Graphics g, int x, int y, int height, int maxWidth, int currentPosition, int totalPositions) {
        if (totalPositions == 1) return;
        int midY = y + (height >> 1);
        int w = 10;
        int thickness = 10;
        int pulse = 2;
        int leftX = x - w;
        int rightX = x + maxWidth + w;
        // Alternate the arrow offset on each call so the arrows pulse
        if (this.flip) {
            rightX += pulse;
            leftX -= pulse;
            this.flip = false;
        } else {
            this.flip = true;
        }
        g.setColor(13613888);
        if (currentPosition > 0) {
            g.drawLine(leftX, midY, leftX + thickness - 1, midY - thickness + 1);
            g.drawLine(leftX, midY, leftX + thickness - 1, midY + thickness + -1);
            g.drawLine(leftX + thickness - 1, midY - thickness + 1, leftX + thickness - 1, midY + thickness + -1);
        }
        if (currentPosition < totalPositions - 1) {
            g.drawLine(rightX, midY - thickness + 1, rightX + thickness - 1, midY);
            g.drawLine(rightX, midY + thickness + -1, rightX + thickness - 1, midY);
            g.drawLine(rightX, midY - thickness + 1, rightX, midY + thickness - 1);
        }
    }

    /**
     * The four diagonal copies in shadowColor, drawn under the fill copy, give a one pixel
     * outline. drawChar uses g's current color, so the setColor calls pick each pass's color.
     */
    public void drawTextShadow(Graphics g, char[] text, int x, int y, int fillColor, int shadowColor) {
        int count = this.dxOffsets.length;
        g.setColor(shadowColor);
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

    /**
     * Same outline as drawCharShadow, but drawn with g's current font instead of the bitmap.
     */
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
        // A negative offset means the glyph is not in the table, including when the table is
        // empty.
        if ((offset = findGlyphOffset(ch)) < 0) {
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int width = this.fontWidth;
        int area = this.glyphArea;
        int byteCount = this.narrowGlyphBytes;
        if (isWide(ch)) {
            width = this.cellWidth;
            area = this.cellArea;
            byteCount = this.wideGlyphBytes;
        }
        // runStart is the column where the open run began, runSpan is the number of set pixels
        // after its first one, and inRun marks whether a run is open. pixelNo counts the bits
        // consumed, to compare against area.
        int runStart = 0;
        int runSpan = 0;
        int column = 0;
        int rowY = y;
        int inRun = 0;
        int pixelNo = 0;
        // The bitmap is one bit per pixel, read row by row with the most significant bit first.
        // width sets the row length and area stops reading at the last real pixel.
        for (int byteNo = 0; byteNo < byteCount; byteNo++) {
            int b;
            // A zero byte closes any open run and skips 8 pixels at once, wrapping rows as needed.
            // With width 5, column 3 plus 8 gives 11, which wraps twice to column 1 and moves rowY
            // down 2.
            if ((b = this.bitmapData[offset + byteNo] & 0xFF) == 0) {
                if (inRun != 0) {
                    g.drawLine(runStart + x, rowY, runStart + runSpan + x, rowY);
                    inRun = 0;
                    runSpan = 0;
                }
                column += 8;
                pixelNo += 8;
                while (column >= width) {
                    column -= width;
                    rowY++;
                }
            } else {
                for (int bitIndex = 7; bitIndex >= 0; bitIndex--) {
                    // Padding bits after the last real pixel are not drawn: a 5 by 7 glyph has
                    // area 35, so in 5 bytes the last 5 of 40 bits are ignored.
                    if (++pixelNo > area) {
                        if (inRun != 0) g.drawLine(runStart + x, rowY, runStart + runSpan + x, rowY);
                        return;
                    }
                    column++;
                    if ((b >> bitIndex & 0x1) != 0) {
                        if (inRun != 0) {
                            runSpan++;
                            int endX = runStart + runSpan;
                            // A run that reaches the right edge is drawn and closed here so that
                            // it does not continue onto the next row.
                            if (column == width) {
                                g.drawLine(runStart + x, rowY, endX + x, rowY);
                                runStart = 0;
                                runSpan = 0;
                                inRun = 0;
                                rowY++;
                                column = 0;
                            }
                        } else {
                            inRun = 1;
                            // column has already been incremented, so the pixel's own x is column
                            // - 1.
                            runStart = column - 1;
                            runSpan = 0;
                            if (column == width) {
                                g.drawLine(runStart + x, rowY, runStart + x, rowY);
                                inRun = 0;
                                rowY++;
                                column = 0;
                            }
                        }
                    } else {
                        if (inRun != 0) {
                            // For example, with width 5, the byte 11100000 at the start of a row
                            // opens a run at 0 with span 2, and the fourth bit draws a line from x
                            // to x + 2.
                            g.drawLine(runStart + x, rowY, runStart + runSpan + x, rowY);
                            inRun = 0;
                            runSpan = 0;
                        }
                        if (column == width) {
                            rowY++;
                            column = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Must stay in step with the advances in drawText, because measuring and centering rely on it.
     * For example, "12a" with fontWidth 5 measures 19.
     */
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

    /**
     * The anchor values are Graphics constants: 17 is TOP|HCENTER, 24 TOP|RIGHT, 33
     * BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT. Any other value draws at x, y unchanged.
     * Bottom anchors move up by a fixed 14 pixels, not by the glyph height.
     */
    public void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        char[] ch = text.toCharArray();
        int totalWidth = measureWidth(ch);
        switch (anchor) {
            case 17:
                x -= totalWidth >> 1;
                break;
            case 24:
                x -= totalWidth;
                break;
            case 33:
                x -= totalWidth >> 1;
                y -= getDefaultHeight();
                break;
            case 36:
                y -= getDefaultHeight();
                break;
            case 40:
                x -= totalWidth;
                y -= getDefaultHeight();
                break;
        }
        drawText(g, ch, 0, ch.length, x, y);
    }

    public int measureWidth(char[] text) {
        return measureRange(text, 0, text.length);
    }

    public int measureRange(char[] text, int offset, int count) {
        int total = 0;
        for (int i = 0; i < count; i++) total += getCharAdvance(text[i + offset]);
        return total;
    }

    /**
     * A narrowing search over the ascending chars array that also checks both ends on each pass.
     * For example, looking for D in A to E: A and E miss, mid C is less than D, so lo becomes 3
     * and hi 3, and D is found. An absent char returns -1.
     */
    private short findGlyphOffset(char ch) {
        int lo = 0;
        int hi = this.glyphCount - 1;
        while (lo <= hi) {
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

    /**
     * Right aligns the number in a field of 6 pixels per digit, using the digit count from
     * GfxUtil.digitCount.
     */
    public void drawNumber(Graphics g, int number, int x, int y) {
        int len = GfxUtil.digitCount(number);
        drawDigits(g, number, x + len * 6, y);
    }

    private void drawDigits(Graphics g, int number, int startX, int y) {
        // Digits are drawn right to left. For 305, the field ends at x + 18, so '5' is drawn at x
        // + 18 - fontWidth, '0' 6 pixels to its left and '3' 12 pixels to its left.
        int cursor = startX - this.fontWidth;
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

    /**
     * Draws characters startIndex to startIndex + scrollOffset inclusive. It returns the index
     * where drawing stopped if the text ends, a '$' is reached or the height limit is passed;
     * otherwise it returns the pixel height used. charSpacing is added after every character.
     */
    public int drawWrapped(Graphics g, char[] text, int startIndex, int scrollOffset, int maxWidth, int maxHeight, int startX, int startY, int defaultColor, int accentColor, int fixedAdvance, int charSpacing) {
        Font font = g.getFont();
        int currentColor = defaultColor;
        // Scans backward for the nearest brace, so text that starts inside a {...} span begins in
        // accentColor.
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
            if (c == '$') return i;
            g.setColor(currentColor);
            if (lineWidth + font.charWidth(c) + charSpacing > maxWidth) {
                y += getFontLineHeight(font);
                x = startX;
                lineWidth = 0;
            }
            // maxHeight is compared against the pixels moved down from startY.
            if (y - startY > maxHeight) return i;
            g.drawChar(c, x, y, 0);
            x += font.charWidth(c) + charSpacing;
            lineWidth += font.charWidth(c) + charSpacing;
        }
        return y - startY;
    }

    /**
     * Unlike drawWrapped, it draws the whole text with no '$' stop or height limit. It returns the
     * offset of the last line, so single line text returns 0, whereas wrapText adds one more line.
     */
    public int drawFlowText(Graphics g, char[] text, int maxWidth, int startX, int startY, int color, int accentColor, int fixedAdvance) {
        Font font = g.getFont();
        int x = startX;
        int y = startY;
        int lineWidth = 0;
        g.setColor(color);
        int currentColor = color;
        int n = text.length;
        for (int i = 0; i < n; ) {
            char c;
            if ((c = text[i]) == '&') {
                y += getFontLineHeight(font);
                x = startX;
                lineWidth = 0;
            } else if (c == '{') {
                currentColor = accentColor;
            } else if (c == '}') {
                currentColor = color;
            } else {
                g.setColor(currentColor);
                if (lineWidth + font.charWidth(c) > maxWidth) {
                    y += getFontLineHeight(font);
                    x = startX;
                    lineWidth = 0;
                }
                g.drawChar(c, x, y, 0);
                x += font.charWidth(c);
                lineWidth += font.charWidth(c);
            }
            i++;
        }
        return y - startY;
    }
}
