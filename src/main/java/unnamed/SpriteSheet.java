/*
 * Loads a sprite sheet from a stream in three sequential sections (source rectangles, parts and
 * frame groups) and draws or measures one frame of a group. A frame resolves through groupStarts
 * and frameParts to a part index. That part gives a run of cells in cellData, each naming a source
 * rectangle of the atlas image plus a flip code and an offset, and its boxes sit at part * 4 in
 * the box arrays. The constructor does not set atlas, so it must be assigned before drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data held as flat parallel arrays: frames grouped per animation, each frame showing one
 * part, and each part owning a run of 4-short cells and three 4-byte boxes.
 */
public final class SpriteSheet {

    /**
     * Per-frame arrays are indexed by groupStarts[group] + frame; durations are stored as bytes
     * and read back unsigned, 0 to 255.
     */
    public byte[] frameTicks;
    public short[] frameParts;
    public byte[] groupSizes;
    public short[] groupStarts;
    /**
     * Four shorts per cell: source rectangle id, flip code, x offset, y offset.
     */
    public short[] cellData;
    public byte[] cellCounts;
    /**
     * Counted in cells, not shorts; multiplying by 4 gives the offset into cellData.
     */
    public short[] cellStarts;
    /**
     * One bit per part, 32 parts per int, set when the part stores that box.
     */
    public int[] attackMask;
    public int[] bodyMask;
    public byte[] attackBoxes;
    public byte[] bodyBoxes;
    public byte[] bounds;
    /**
     * The x, y of each source rectangle sit in pairs at id * 2; srcSizes holds width and height at
     * the same indexes as unsigned bytes.
     */
    public short[] srcRects;
    public byte[] srcSizes;
    public Image atlas;

    /**
     * A read failure throws, so no sheet is made with arrays left null.
     */
    public SpriteSheet(DataInputStream dis) {
        try {
            load(dis);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The sections must be read in this order because the stream is sequential; the stream is
     * closed even when reading fails.
     */
    private void load(DataInputStream dis) throws IOException {
        try {
            readSourceRects(dis);
            readCells(dis);
            readGroups(dis);
        } finally {
            dis.close();
        }
    }

    private void readSourceRects(DataInputStream dis) throws IOException {
        int count = dis.readShort();
        srcRects = new short[count << 1];
        srcSizes = new byte[count << 1];
        for (int i = 0; i < count; i++) {
            int idx = i << 1;
            srcRects[idx + 0] = dis.readShort();
            srcRects[idx + 1] = dis.readShort();
            // Width and height keep only their low byte, so each is limited to 255 and is read
            // back with & 0xff.
            srcSizes[idx + 0] = (byte) (dis.readShort() & 0xff);
            srcSizes[idx + 1] = (byte) (dis.readShort() & 0xff);
        }
    }

    private void readCells(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        cellCounts = new byte[count];
        cellStarts = new short[count];
        // One int per 32 parts, plus one; e.g. 40 parts give (40 >> 5) + 1 = 2 ints.
        int bits = (count >> 5) + 1;
        attackMask = new int[bits];
        bodyMask = new int[bits];
        attackBoxes = new byte[count << 2];
        bodyBoxes = new byte[count << 2];
        bounds = new byte[count << 2];
        int totalCells = 0;
        short[][] perCell = new short[count][];
        short runStart = 0;
        for (int i = 0; i < count; i++) {
            int base = i << 2;
            // Bounds are always present; the attack and body boxes follow only when their flag is
            // true, and their bit is set so lookups can tell a stored box from an empty one.
            readBytesAt(dis, bounds, base);
            boolean hasAttack = dis.readBoolean();
            if (hasAttack) setBit(attackMask, i);
            if (hasAttack) readBytesAt(dis, attackBoxes, base);
            boolean hasBody = dis.readBoolean();
            if (hasBody) setBit(bodyMask, i);
            if (hasBody) readBytesAt(dis, bodyBoxes, base);
            short n = dis.readShort();
            cellCounts[i] = (byte) (n & 0xff);
            cellStarts[i] = runStart;
            runStart += n;
            short[] cells = new short[n << 2];
            perCell[i] = cells;
            totalCells += n << 2;
            for (int j = 0; j < n; j++) {
                int cei = j << 2;
                cells[cei + 0] = dis.readShort();
                // The flip code is stored as a single byte, while the other three fields are
                // shorts.
                cells[cei + 1] = dis.readByte();
                cells[cei + 2] = dis.readShort();
                cells[cei + 3] = dis.readShort();
            }
        }
        // The per-part arrays are joined in part order, so part i's cells begin at cellStarts[i] *
        // 4, matching the running runStart.
        cellData = new short[totalCells];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            for (int j = 0, e = perCell[i].length; j < e; j++) {
                cellData[pos++] = perCell[i][j];
            }
        }
    }

    private static void readBytesAt(DataInputStream dis, byte[] arr, int offset) throws IOException {
        // Each box value arrives as a short but keeps only its low byte, so boxes hold signed
        // values from -128 to 127.
        arr[offset + 0] = (byte) dis.readShort();
        arr[offset + 1] = (byte) dis.readShort();
        arr[offset + 2] = (byte) dis.readShort();
        arr[offset + 3] = (byte) dis.readShort();
    }

    private static boolean getBit(int[] bs, int i) {
        // Word i >> 5, bit i & 31; e.g. i = 37 reads bit 5 of word 1.
        return ((bs[i >> 5] >> (i & 31)) & 1) != 0;
    }

    private static void setBit(int[] bs, int i) {
        bs[i >> 5] |= 1 << (i & 31);
    }

    private void readGroups(DataInputStream dis) throws IOException {
        short groupCount = dis.readShort();
        groupSizes = new byte[groupCount];
        groupStarts = new short[groupCount];
        short totalFrames = 0;
        short[][][] perGroup = new short[groupCount][][];
        for (int i = 0; i < groupCount; i++) {
            // The group name is read and discarded.
            dis.readUTF();
            short frameCount = dis.readShort();
            groupSizes[i] = (byte) (frameCount & 0xff);
            groupStarts[i] = totalFrames;
            totalFrames += frameCount;
            perGroup[i] = new short[frameCount][2];
            for (int j = 0; j < frameCount; j++) {
                // Each frame entry: an unsigned byte used as its duration in ticks, and the index
                // of the cell part it shows.
                perGroup[i][j][0] = dis.readByte();
                perGroup[i][j][1] = dis.readShort();
            }
        }
        frameParts = new short[totalFrames];
        frameTicks = new byte[totalFrames];
        for (int i = 0; i < groupCount; i++) {
            // groupSizes is a byte, so groups of more than 127 frames read back negative and the
            // copy loop skips them.
            short size = groupSizes[i];
            short start = groupStarts[i];
            for (int j = 0; j < size; j++) {
                frameTicks[start + j] = (byte) (perGroup[i][j][0] & 0xff);
                frameParts[start + j] = perGroup[i][j][1];
            }
        }
    }

    /**
     * Ids past the end give 0 instead of throwing.
     */
    public final int getGroupSize(int groupId) {
        if (groupId >= groupSizes.length)
            return 0;
        return groupSizes[groupId];
    }

    public final int getFrameTicks(int groupId, int frame) {
        short groupStart = groupStarts[groupId];
        return frameTicks[groupStart + frame] & 0xFF;
    }

    /**
     * Draws every cell of the frame's part at x, y in stored order, so later cells paint over
     * earlier ones.
     */
    public final void drawGroup(Graphics g, int groupId, int frame, int x, int y) {
        int part = getFramePart(groupId, frame);
        int firstCell = cellStarts[part] << 2;
        byte numCells = cellCounts[part];
        for (int i = 0; i < numCells; i++) {
            drawCell(g, firstCell, x, y);
            firstCell += 4;
        }
    }

    private int getFramePart(int groupId, int frame) {
        short groupOffset = groupStarts[groupId];
        return frameParts[groupOffset + frame];
    }

    private void drawCell(Graphics g, int cellOffset, int x, int y) {
        short id = cellData[cellOffset + 0];
        short flipCode = cellData[cellOffset + 1];
        short xOff = cellData[cellOffset + 2];
        short yOff = cellData[cellOffset + 3];
        // Flip codes map to anchors that drawTransformedImage understands; unknown codes keep
        // top-left.
        int anchor = Graphics.TOP | Graphics.LEFT;
        // Paired with drawTransformedImage's anchor branches, x + xOff, y + yOff becomes the
        // corner the anchor names: top-left 20, bottom-left 36, top-right 24 or bottom-right 40.
        switch (flipCode) {
            case 1:
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 2:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 3:
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
            case 4:
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            case 5:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 6:
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 7:
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
        }
        int idx = id << 1;
        // A failing cell is logged and skipped so the remaining cells of the frame still draw.
        try {
            GfxUtil.drawTransformedImage(g, atlas, srcRects[idx + 0], srcRects[idx + 1], srcSizes[idx + 0] & 0xff, srcSizes[idx + 1] & 0xff, flipCode, x + xOff, y + yOff, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every part stores bounds, so no mask check is needed.
     */
    public final Rect getBounds(int groupId, int frame, Rect result) {
        int p = getFramePart(groupId, frame);
        fillValues(bounds, p, result);
        return result;
    }

    /**
     * Returns a cleared result when the part has no body box, so callers need no separate flag
     * check.
     */
    public final Rect getBodyBox(int groupId, int frame, Rect result) {
        int idx = getFramePart(groupId, frame);
        if (!getBit(bodyMask, idx)) {
            result.clear();
            return result;
        }
        fillValues(bodyBoxes, idx, result);
        return result;
    }

    public final Rect getAttackBox(int groupId, int frame, Rect result) {
        int idx = getFramePart(groupId, frame);
        if (!getBit(attackMask, idx)) {
            result.clear();
            return result;
        }
        fillValues(attackBoxes, idx, result);
        return result;
    }

    private static void fillValues(byte[] arr, int index, Rect result) {
        int off = index << 2;
        result.set(arr[off + 0], arr[off + 1], arr[off + 2], arr[off + 3]);
    }
}
