/*
 * Static drawing and resource helpers. The drawing helpers set a clip to the target rectangle,
 * draw the whole image offset so the wanted region lands inside the clip, then reset the clip to
 * the full 176x208 area. The packed format read by readPackedStream is a 2-byte little-endian
 * length followed by data padded to 8-byte blocks, which transformBlocks mixes by XOR before the
 * padding is trimmed. loadBytes, loadDecryptedResource and loadDecryptedText catch failures and
 * return null, while parseEmbeddedData and openDataStream pass IOException on.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {

    /**
     * Gives openResource a Class to resolve resource paths against.
     */
    public static final GfxUtil INSTANCE = new GfxUtil();

    /**
     * Clips to the w by h target at x, y and shifts the image back by imgX, imgY so the region
     * starting there fills the clip.
     */
    public static final void drawImageClipped(Graphics g, Image img, int x, int y, int imgX, int imgY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - imgX, y - imgY, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the w by h region at imgX, imgY of img, transformed according to flipCode, with drawX,
     * drawY taken as the point named by the Graphics anchor.
     */
    public static final void drawTransformedImage(Graphics g, Image img, int imgX, int imgY, int w, int h, int flipCode, int drawX, int drawY, int anchor) {
        // Shrinks w and h when the region runs past the image edge; e.g. a 100-wide image with
        // imgX 90 and w 20 gives deltaW 10, so w becomes 10.
        int deltaW = imgX + w - img.getWidth();
        int deltaH = imgY + h - img.getHeight();
        if (deltaW > 0) {
            w -= deltaW;
        }
        if (deltaH > 0) {
            h -= deltaH;
        }
        int translateY = g.getTranslateY();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The anchor values are Graphics constants: 17 HCENTER|TOP, 24 RIGHT|TOP, 36 BOTTOM|LEFT,
        // 33 BOTTOM|HCENTER, 40 BOTTOM|RIGHT and 20 TOP|LEFT. Each branch moves drawX, drawY to
        // the top-left corner and clips there. For the quarter-turn codes the drawn region is h
        // wide and w tall, so the offsets and the clip swap w and h.
        if (anchor == 17) {
            drawX -= w >> 1;
            g.setClip(drawX, drawY + translateY, w, h);
        } else if (anchor == 24) {
            if (flipCode == 2) {
                drawX -= w;
                g.setClip(drawX, drawY + translateY, w, h);
            } else if (flipCode == 5) {
                drawX -= h;
                g.setClip(drawX, drawY + translateY, h, w);
            } else {
                drawX -= w;
                g.setClip(drawX, drawY + translateY, w, h);
            }
        } else if (anchor == 36) {
            if (flipCode == 1) {
                drawY -= h;
                g.setClip(drawX, drawY + translateY, w, h);
            } else if (flipCode == 6) {
                drawY -= w;
                g.setClip(drawX, drawY + translateY, h, w);
            } else {
                drawY -= h - 1;
                g.setClip(drawX, drawY + translateY, w, h);
            }
        } else if (anchor == 33) {
            drawY -= h;
            drawX -= w >> 1;
            g.setClip(drawX, drawY + translateY, w, h);
        } else if (anchor == 40) {
            if (flipCode == 3) {
                drawX -= w;
                drawY -= h;
                g.setClip(drawX, drawY + translateY, w, h);
            } else if (flipCode == 7) {
                drawX -= h;
                drawY -= w;
                g.setClip(drawX, drawY + translateY, h, w);
            } else {
                drawX -= w;
                drawY -= h - 1;
                g.setClip(drawX, drawY + translateY, w, h);
            }
        } else if (anchor == 20 || anchor == 0) {
            if (flipCode == 0) {
                g.setClip(drawX, drawY, w, h);
            } else if (flipCode == 4) {
                g.setClip(drawX, drawY + translateY, h, w);
            } else if (flipCode == 5) {
                g.setClip(drawX, drawY, h, w);
            } else if (flipCode == 2) {
                g.setClip(drawX, drawY, w, h);
            } else if (flipCode == 6) {
                g.setClip(drawX, drawY, h, w);
            } else {
                g.setClip(drawX, drawY + translateY, w, h);
            }
        }
        // Manipulation 8192 is FLIP_HORIZONTAL. Mirroring moves the region's left edge from imgX
        // to img.getWidth() - imgX - w, so that amount is subtracted. E.g. width 100, imgX 10 and
        // w 20 put the edge at 70, and drawX - 70 lands it on drawX.
        if (flipCode == 2) {
            dg.drawImage(img, drawX - (img.getWidth() - imgX - w), drawY - imgY, 0, 8192);
        }
        if (flipCode == 1) {
            // 8372 is FLIP_HORIZONTAL plus ROTATE_180, which gives a vertical mirror, so only the
            // y offset is measured from the bottom edge.
            dg.drawImage(img, drawX - imgX, drawY - (img.getHeight() - imgY - h), 0, 8372);
        }
        // For the quarter turns (ROTATE_90, ROTATE_270 and their 8192 combinations) the axes swap.
        // The source y offsets drawX and the source x offsets drawY, measured from the far image
        // edge where the turn reverses that axis.
        if (flipCode == 6) {
            dg.drawImage(img, drawX - imgY, drawY - (img.getWidth() - imgX - w), 0, 90);
        }
        if (flipCode == 5) {
            dg.drawImage(img, drawX - (img.getHeight() - imgY - h), drawY - imgX, 0, 270);
        }
        if (flipCode == 3) {
            dg.drawImage(img, drawX - (img.getWidth() - imgX - w), drawY - (img.getHeight() - imgY - h), 0, 180);
        }
        // Code 0 needs no transform, so it uses the plain Graphics.drawImage.
        if (flipCode == 0) {
            g.drawImage(img, drawX - imgX, drawY - imgY, 0);
        }
        if (flipCode == 4) {
            dg.drawImage(img, drawX - imgY, drawY - imgX, 0, 8462);
        }
        if (flipCode == 7) {
            dg.drawImage(img, drawX - (img.getHeight() - imgY - h), drawY - (img.getWidth() - imgX - w), 0, 8282);
        }
        g.setClip(0, 0, 176, 208);
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws data as centered lines. A '&' forces a break; otherwise a line ends before the first
     * character that would push it past maxWidth. The block starts at (176 - maxWidth) >> 1, since
     * minus binds tighter than the shift, and each line is indented by half its spare width; e.g.
     * maxWidth 160 and a 100-pixel line give x 8 plus 30.
     */
    public static final void drawWrappedText(Graphics g, char[] data, int y, int maxWidth) {
        Font font = BitmapFont.defaultFont;
        int start = 0;
        int len = data.length;
        int lineHeight = font.getHeight();
        int lineWidth = 0;
        char c = '\0';
        int charWidth = 0;
        int lineY = 0;
        int x = 176 - maxWidth >> 1;
        int breakPos = 0;
        g.setFont(font);
        while (start < len) {
            breakPos = start;
            for (lineWidth = 0; breakPos < len && (c = data[breakPos]) != '&'; breakPos++) {
                charWidth = font.charWidth(c);
                if (lineWidth + charWidth > maxWidth) {
                    break;
                }
                lineWidth += charWidth;
            }
            lineWidth = maxWidth - lineWidth >> 1;
            g.drawChars(data, start, breakPos - start, x + lineWidth, y + lineY, 0);
            lineY += lineHeight;
            start = breakPos;
            // The '&' itself is stepped over and never drawn; a width break leaves start on the
            // character that did not fit, which then begins the next line.
            if (c == '&') {
                start++;
            }
        }
    }

    /**
     * Reads a packed resource through the transform's decrypt branch; any failure, including a
     * missing resource, yields null.
     */
    public static byte[] loadDecryptedResource(String path) {
        byte[] out;
        try {
            final InputStream stream = openResource(path);
            out = readPackedStream(stream, true);
        } catch (Exception e) {
            out = null;
        }
        return out;
    }

    // XORs each 8-byte block's two words with each other, then with fixed keys
    private static byte[] transformBlocks(byte[] in, boolean decrypt) {
        byte[] out = new byte[in.length];
        try {
            int i = 0;
            byte[] b1 = new byte[4];
            int second = 0;
            int keyHigh = 0;
            int j;
            // The two branches differ in order: one XORs the first word with the raw second word,
            // the other XORs the second with the raw first, and both then take the fixed words.
            // readPackedStream pads its input so every block is whole.
            for (j = 0; j < in.length; j += 8) {
                i = readIntBigEndian(in, j);
                second = readIntBigEndian(in, j + 4);
                if (decrypt) {
                    i ^= second;
                } else {
                    second ^= i;
                }
                i ^= keyHigh = 0x76f74372;
                second ^= keyHigh = 0x1244fd19;
                writeIntBigEndian(i, b1);
                System.arraycopy(b1, 0, out, j, 4);
                writeIntBigEndian(second, b1);
                System.arraycopy(b1, 0, out, j + 4, 4);
            }
        } catch (Exception e) {
            // Swallowed: returns partially filled array
        }
        return out;
    }

    private static void writeIntBigEndian(int value, byte[] buf) {
        buf[0] = (byte) (value >> 24 & 0xFF);
        buf[1] = (byte) (value >> 16 & 0xFF);
        buf[2] = (byte) (value >> 8 & 0xFF);
        buf[3] = (byte) (value >> 0 & 0xFF);
    }

    /**
     * Each byte is masked with 0xFF so a negative byte's sign extension does not spill into the
     * higher bits.
     */
    private static int readIntBigEndian(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) << 24
                | (buf[offset + 1] & 0xFF) << 16
                | (buf[offset + 2] & 0xFF) << 8
                | buf[offset + 3] & 0xFF;
    }

    /**
     * The length header is little-endian, low byte first; e.g. bytes 0x0D, 0x00 give 13. The
     * buffer is then padded to 16 so both blocks are whole, and the result keeps only the first 13
     * bytes.
     */
    private static byte[] readPackedStream(InputStream stream, boolean decrypt) throws IOException {
        int low = 0, high = 0;
        low = stream.read() & 0xFF;
        high = stream.read() & 0xFF;
        int len = (high &= 0xFF) << 8 | low;
        byte[] data = new byte[len];
        int extra = len % 8;
        if (extra != 0) {
            data = new byte[len + (8 - extra)];
        }
        stream.read(data);
        byte[] resolved = transformBlocks(data, decrypt);
        byte[] result = new byte[len];
        System.arraycopy(resolved, 0, result, 0, len);
        return result;
    }

    /**
     * Skips two leading bytes before the length header, reads with the other transform branch and
     * decodes the bytes as UTF-8; a missing resource returns null at once.
     */
    public static String loadDecryptedText(String path) {
        String out;
        try {
            InputStream access = openResource(path);
            if (access == null) {
                return null;
            }
            access.skip(2L);
            byte[] resolved = readPackedStream(access, false);
            out = new String(resolved, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        return out;
    }

    /**
     * The readShort discards the same two leading bytes that loadDecryptedText skips, then parses
     * an in-memory copy of the data; IOException goes to the caller.
     */
    public static byte[] parseEmbeddedData(byte[] data) throws IOException {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        final DataInputStream dataStream = new DataInputStream(byteStream);
        dataStream.readShort();
        byte[] out = readPackedStream(dataStream, false);
        return out;
    }

    /**
     * Reads in 10240-byte chunks until read returns -1; a zero-length read is not treated as the
     * end.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[10240];
        int bytesRead = stream.read(tmp);
        while (bytesRead >= 0) {
            if (bytesRead > 0) {
                out.write(tmp, 0, bytesRead);
            }
            bytesRead = stream.read(tmp);
        }
        return out.toByteArray();
    }

    public static byte[] loadBytes(String path) {
        byte[] out;
        try {
            InputStream stream = openResource(path);
            out = readAll(stream);
            stream.close();
        } catch (Exception e) {
            out = null;
        }
        return out;
    }

    /**
     * Unlike the null-returning loaders, this throws; the caller owns the returned stream and
     * closes it, as SpriteSheet.load does.
     */
    public static DataInputStream openDataStream(String path) throws IOException {
        final DataInputStream dataStream = new DataInputStream(openResource(path));
        return dataStream;
    }

    private static InputStream openResource(String path) {
        return INSTANCE.getClass().getResourceAsStream(path);
    }

    /**
     * Any value below 10, negatives included, gives 1; values from 10,000,000 up give 10.
     */
    public static int digitCount(int num) {
        if (num < 10) {
            return 1;
        }
        if (num < 100) {
            return 2;
        }
        if (num < 1000) {
            return 3;
        }
        if (num < 10000) {
            return 4;
        }
        if (num < 100000) {
            return 5;
        }
        if (num < 1000000) {
            return 6;
        }
        if (num < 10000000) {
            return 7;
        }
        return 10;
    }
}
