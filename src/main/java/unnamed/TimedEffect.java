package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TimedEffect {
    public boolean enabled;
    public int duration;
    public int param1;
    public int param2;

    public final void read(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        // Stored in seconds and kept in milliseconds, so 5 becomes 5000.
        duration = (in.readShort() * 1000);

        param1 = in.readShort();
        param2 = in.readShort();
    }
}
