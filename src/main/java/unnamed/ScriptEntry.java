/*
 * Reads one script entry's fields from the stream in the order they are declared. effect is null
 * when its type byte is negative, and the duration byte counts seconds, so 3 gives 3000 ms.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptEntry {

    public Effect effect;

    public TriggerEvent hitBuff;

    public boolean knocksBack;

    public int delay;

    public int durationMs;

    public final void readFrom(DataInputStream stream) throws IOException {
        effect = Effect.read(stream);
        hitBuff = TriggerEvent.read(stream);
        knocksBack = stream.readBoolean();
        delay = stream.readShort();
        durationMs = (stream.readByte() & 0xFF) * 1000;
    }
}
