package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for effects read from a data stream. The concrete subclass is
 * chosen by a leading type byte; subclasses implement readFrom(), apply()
 * and getSpeed().
 */
public abstract class Effect {

    public short sheetId;

    /** Step added to each successive slot's lane offset. */
    public int stride;

    /** Lookup table, read through the packed lane offsets. */
    public short[] table;

    /** Packed four byte lane offsets into table, one per slot. */
    public int packed;

    /** Returns true when the table is missing, empty or starts with zero. */
    public final boolean isTrivial() {
        return table == null || table.length == 0 || table[0] == 0;
    }

    public abstract void readFrom(DataInputStream stream) throws IOException;

    /**
     * Applies this effect to the given unit.
     */
    public abstract void apply(Mover unit);

    public abstract int getSpeed(int direction);

    /**
     * Returns -1 by default; subclasses may override.
     */
    public int getFrameIndex(int slot, int frame) {
        return -1;
    }

    /**
     * Returns the table entry at the given slot's lane (slot 0–3) plus offset.
     */
    public final short lookup(int slot, int offset) {
        // Each slot owns one byte of packed, so slot 2 reads bits 16 to 23; the offset is
        // unsigned, 0 to 255.
        int index = (packed >> (slot << 3)) & 0xFF;
        return table[index + offset];
    }

    /**
     * Distributes lane offsets across the four slots.
     * Uses 8 bits per slot in the packed int; each slot stores stride * slot_index.
     */
    public final void packTable() {
        short current = 0;
        for (int i = 0; i < 4; i++) {
            // Bits are only ORed in, so calling this twice or after packed was set merges with the
            // old offsets. With stride 3 the lanes are 0, 3, 6, 9.
            packed |= (current << (i << 3));
            current = (short) (current + stride);
        }
    }

    /**
     * Reads an effect from the stream, dispatching on the leading type byte.
     */
    public static Effect read(DataInputStream stream) throws IOException {
        // A negative type byte means no effect and reads nothing more from the stream.
        byte type = stream.readByte();
        if (type < 0) return null;
        Effect effect;
        switch (type) {
            case 0: effect = new ScaleEffect(); break;
            case 1: effect = new ColorEffect(); break;
            default: effect = null; break;
        }
        // Type bytes other than 0 and 1 leave effect null, so this call throws a
        // NullPointerException.
        effect.readFrom(stream);
        return effect;
    }
}
