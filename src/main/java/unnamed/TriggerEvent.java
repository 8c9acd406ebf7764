/*
 * Holds one timed effect read from a stream and applied to a Mover each frame. A template loaded
 * by read is turned into a running instance by copy, which rolls against its chance and records
 * the starting frame. apply then acts on the unit until the timeout has passed, when it restores
 * the unit's movement state and deactivates itself.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriggerEvent {

    public boolean active = true;
    public int kind;
    public int timeout;
    public int chance;
    public int value;
    public int startTick;
    public int bonus;

    public final TriggerEvent copy() {
        // The roll passes when chance plus bonus is at least a random value from 0 to 100. The
        // copy keeps chance but not bonus, and it starts active.
        if (chance + bonus < Game.randomRange(0, 100)) {
            return null;
        }
        TriggerEvent copy = new TriggerEvent();
        copy.kind = kind;
        copy.timeout = timeout;
        copy.chance = chance;
        copy.value = value;
        copy.startTick = GameClock.frameCount;
        return copy;
    }

    private static void resetPlayerState(Mover unit) {
        // A unit in move state 3 is put back to state 2 and restarts its move. Game.player is
        // unlocked whatever unit is passed.
        if (unit.moveState == 3) {
            unit.moveState = 2;
            unit.restartMove();
        }
        unit.interruptible = false;
        Game.player.locked = false;
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        if (kind == 0) {
            return;
        }
    }

    public final void apply(Mover unit) {
        if (!active) {
            return;
        }
        // A timeout of 0 never expires. Otherwise, with timeout 5, the event ends on the fifth
        // frame after startTick.
        if (timeout != 0 && GameClock.frameCount - startTick >= timeout) {
            resetPlayerState(unit);
            active = false;
            return;
        }
        switch (kind) {
            case 0:
                break;
            case 3:
                unit.interruptible = true;
                break;
            case 1:
                break;
        }
    }

    private void load(DataInputStream in) throws IOException {
        // Kind 0 is stored inactive. Only kind 3 reads extra fields, and other kinds read nothing
        // further.
        kind = in.readByte();
        switch (kind) {
            case 0:
                active = false;
                break;
            case 3:
                // The short is read unsigned before dividing, so 250 gives a timeout of 2 and
                // 65535 gives 655.
                timeout = (in.readShort() & 0xFFFF) / 100;
                chance = in.readByte();
                break;
        }
    }

    public static TriggerEvent read(DataInputStream in) throws IOException {
        TriggerEvent event = new TriggerEvent();
        event.load(in);
        return event;
    }
}
