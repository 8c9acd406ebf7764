package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data held as flat parallel arrays: frames (parts) grouped per animation, each part owning
 * a run of 4-short cells and three 4-byte value slots.
 */
public final class SpriteSheet {

    public byte[] partIds;
    public short[] partOffsets;
    public byte[] groupSizes;
    public short[] groupStarts;
    public short[] cellData;
    public byte[] cellCounts;
    public short[] cellStarts;
    public int[] maskA;
    public int[] maskB;
    public byte[] valuesA;
    public byte[] valuesB;
    public byte[] baseValues;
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
     * Order matches the stream layout: source rects, then cells, then groups; the stream is closed
     * afterwards.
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
        // Two entries per source rect: x,y in srcRects and w,h in srcSizes; e.g. rect 3 sits at
        // index 6 and 7.
        srcRects = new short[count << 1];
        srcSizes = new byte[count << 1];
        for (int i = 0; i < count; i++) {
            int idx = i << 1;
            srcRects[idx + 0] = dis.readShort();
            srcRects[idx + 1] = dis.readShort();
            // Width and height are stored as shorts but keep only the low 8 bits, so sizes above
            // 255 wrap; readers mask with 0xff to get 0..255 back.
            srcSizes[idx + 0] = (byte) (dis.readShort() & 0xff);
            srcSizes[idx + 1] = (byte) (dis.readShort() & 0xff);
        }
    }

    private void readCells(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        cellCounts = new byte[count];
        cellStarts = new short[count];
        // One bit per part, 32 per int; e.g. 70 parts need (70>>5)+1 = 3 ints.
        int bits = (count >> 5) + 1;
        maskA = new int[bits];
        maskB = new int[bits];
        valuesA = new byte[count << 2];
        valuesB = new byte[count << 2];
        baseValues = new byte[count << 2];
        int totalCells = 0;
        short[][] perCell = new short[count][];
        short runStart = 0;
        for (int i = 0; i < count; i++) {
            int base = i << 2;
            // Base values are always present; A and B follow only when their flag is true, and
            // their bit is set so lookups can tell a stored slot from an empty one.
            readBytesAt(dis, baseValues, base);
            boolean hasA = dis.readBoolean();
            if (hasA) setBit(maskA, i);
            if (hasA) readBytesAt(dis, valuesA, base);
            boolean hasB = dis.readBoolean();
            if (hasB) setBit(maskB, i);
            if (hasB) readBytesAt(dis, valuesB, base);
            short n = dis.readShort();
            // The count is kept as a byte, so more than 127 cells per part reads back negative and
            // more than 255 wraps.
            cellCounts[i] = (byte) (n & 0xff);
            // cellStarts counts cells, not shorts; drawGroup multiplies by 4 to reach cellData.
            cellStarts[i] = runStart;
            runStart += n;
            short[] cells = new short[n << 2];
            perCell[i] = cells;
            totalCells += n << 2;
            for (int j = 0; j < n; j++) {
                int cei = j << 2;
                cells[cei + 0] = dis.readShort();
                // Cell layout: source rect id, flip code (one byte on disk), x offset, y offset.
                cells[cei + 1] = dis.readByte();
                cells[cei + 2] = dis.readShort();
                cells[cei + 3] = dis.readShort();
            }
        }
        // Per-part cells are concatenated so one part's cells are contiguous in cellData in part
        // order.
        cellData = new short[totalCells];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            for (int j = 0, e = perCell[i].length; j < e; j++) {
                cellData[pos++] = perCell[i][j];
            }
        }
    }

    /**
     * Each of the four values is stored on disk as a short but truncated to a byte.
     */
    private static void readBytesAt(DataInputStream dis, byte[] arr, int offset) throws IOException {
        arr[offset + 0] = (byte) dis.readShort();
        arr[offset + 1] = (byte) dis.readShort();
        arr[offset + 2] = (byte) dis.readShort();
        arr[offset + 3] = (byte) dis.readShort();
    }

    private static boolean getBit(int[] bs, int i) {
        if (((bs[i >> 5] >> (i & 31)) & 1) != 0)
            return true;
        return false;
    }

    private static void setBit(int[] bs, int i) {
        bs[i >> 5] |= 1 << (i & 31);
    }

    private void readGroups(DataInputStream dis) throws IOException {
        short groupCount = dis.readShort();
        groupSizes = new byte[groupCount];
        groupStarts = new short[groupCount];
        short totalParts = 0;
        short[][][] perGroup = new short[groupCount][][];
        for (int i = 0; i < groupCount; i++) {
            // Group name is read only to advance the stream.
            dis.readUTF();
            short partCount = dis.readShort();
            groupSizes[i] = (byte) (partCount & 0xff);
            groupStarts[i] = totalParts;
            totalParts += partCount;
            perGroup[i] = new short[partCount][2];
            for (int j = 0; j < partCount; j++) {
                // Each part entry: an unsigned byte used as its frame duration in ticks, and the
                // index of the cell part it shows.
                perGroup[i][j][0] = dis.readByte();
                perGroup[i][j][1] = dis.readShort();
            }
        }
        partOffsets = new short[totalParts];
        partIds = new byte[totalParts];
        for (int i = 0; i < groupCount; i++) {
            // groupSizes is a byte, so groups of more than 127 parts read back negative and the
            // copy loop skips them.
            short l = (short) groupSizes[i];
            short o = groupStarts[i];
            for (int j = 0; j < l; j++) {
                partIds[o + j] = (byte) (perGroup[i][j][0] & 0xff);
                partOffsets[o + j] = perGroup[i][j][1];
            }
        }
    }

    public final int getGroupSize(int groupId) {
        // Out-of-range ids above the table give size 0; negative ids still throw.
        if (groupId >= groupSizes.length)
            return 0;
        return groupSizes[groupId];
    }

    /**
     * Returns the per-frame tick count stored for this frame of the group.
     */
    public final int getPartId(int groupId, int partId) {
        short frameOffset = groupStarts[groupId];
        return partIds[frameOffset + partId] & 0xFF;
    }

    public final void drawGroup(Graphics g, int groupId, int partId, int x, int y) {
        int part = getPartOffset(groupId, partId);
        // Cell start times 4 gives the offset of the first cell's shorts in cellData.
        int firstCell = cellStarts[part] << 2;
        byte numCells = cellCounts[part];
        for (int i = 0; i < numCells; i++) {
            drawCell(g, firstCell, x, y);
            firstCell += 4;
        }
    }

    private int getPartOffset(int groupId, int partId) {
        short groupOffset = groupStarts[groupId];
        short frameOffset;
        frameOffset = partOffsets[groupOffset + partId];
        return frameOffset;
    }

    private void drawCell(Graphics g, int cellOffset, int x, int y) {
        short id = cellData[cellOffset + 0];
        short flipCode = cellData[cellOffset + 1];
        short xOff = cellData[cellOffset + 2];
        short yOff = cellData[cellOffset + 3];
        // Flip codes map to anchors that drawTransformedImage understands: 20 top-left, 24 right,
        // 36 bottom, 40 bottom-right; unknown codes keep 20.
        int anchor = 20;
        switch (flipCode) {
            case 1:
                anchor = 36;
                break;
            case 2:
                anchor = 24;
                break;
            case 3:
                anchor = 40;
                break;
            case 4:
                anchor = 20;
                break;
            case 5:
                anchor = 24;
                break;
            case 6:
                anchor = 36;
                break;
            case 7:
                anchor = 40;
                break;
        }
        // Two entries per source rect, so rect id times 2 indexes srcRects and srcSizes.
        int idx = id << 1;
        try {
            GfxUtil.drawTransformedImage(g, atlas, srcRects[idx + 0], srcRects[idx + 1], srcSizes[idx + 0] & 0xff, srcSizes[idx + 1] & 0xff, flipCode, x + xOff, y + yOff, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Rect getBaseValues(int groupId, int partId, Rect result) {
        int p = getPartOffset(groupId, partId);
        fillValues(baseValues, p, result);
        return result;
    }

    /**
     * Returns a cleared result when the part has no B values, so callers need no separate flag
     * check.
     */
    public final Rect getValueB(int groupId, int partId, Rect result) {
        int idx = getPartOffset(groupId, partId);
        if (!getBit(maskB, idx)) {
            result.clear();
            return result;
        }
        fillValues(valuesB, idx, result);
        return result;
    }

    public final Rect getValueA(int groupId, int partId, Rect result) {
        int idx = getPartOffset(groupId, partId);
        if (!getBit(maskA, idx)) {
            result.clear();
            return result;
        }
        fillValues(valuesA, idx, result);
        return result;
    }

    private static void fillValues(byte[] arr, int index, Rect result) {
        int off = index << 2;
        result.set(arr[off + 0], arr[off + 1], arr[off + 2], arr[off + 3]);
    }
}
