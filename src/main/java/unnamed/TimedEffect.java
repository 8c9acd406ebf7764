/*
 * Reads a timed effect from a stream: an enabled flag, a duration read as a short and multiplied
 * by 1000, and a signed target position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TimedEffect {
    public boolean enabled;
    public int duration;
    public int targetX;
    public int targetY;

    public final void read(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        duration = (in.readShort() * 1000);

        targetX = in.readShort();
        targetY = in.readShort();
    }
}
