package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An action that stays in place: the same header byte and four direction tables of (animation id,
 * group) pairs as ScaleEffect, without the step pair, so a mover playing it does not move.
 */
public final class ColorEffect extends Effect {

    public final void readFrom(DataInputStream stream) throws IOException {
        // The header byte is skipped.
        stream.read();
        int frameCount = 0;
        for (int i = 0; i < 4; i++) {
            this.stride = (short) stream.read();
            if (this.table == null) {
                // Sized once, from the first direction's count times four, so all four directions
                // must share that count.
                this.table = new short[this.stride << 2];
            }
            for (int j = 0; j < this.stride; j++) {
                // Each pair overwrites sheetId, so only the last animation id read is preloaded.
                this.sheetId = stream.readShort();
                this.table[frameCount++] = stream.readShort();
            }
        }
        this.packTable();
        Audio.getInstance().preloadSheet(this.sheetId);
    }

    public final void apply(Mover mover) {
        mover.arriveThreshold = 0;
    }

    public final int getSpeed(int direction) {
        // No step in any direction, so the mover stays in place.
        return 0;
    }
}
