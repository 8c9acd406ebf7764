package unnamed;

/**
 * Keys of the play screen by code: digits 0..9 as themselves, 10..13 left, up, right and down, 14
 * fire, 17 the left soft key and 18 the right one. A key reads as pressed while it is held, and a
 * short tap still reads as pressed for the update that follows it; consume() forgets every key
 * until it is pressed again.
 */
public final class InputState {
    private int held;
    private int tapped;

    /**
     * Digit keys arrive as their character codes 48..57, so '2' (50) sets bit 2. Any code not
     * listed maps to no bit, and press and release then change nothing.
     */
    private static int bitOf(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        switch (keyCode) {
            case -3:
                return 1 << 10;
            case -1:
                return 1 << 11;
            case -4:
                return 1 << 12;
            case -2:
                return 1 << 13;
            case -5:
                return 1 << 14;
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
        }
        return 0;
    }

    public final void press(int keyCode) {
        int bit = bitOf(keyCode);
        this.held |= bit;
        this.tapped |= bit;
    }

    public final void release(int keyCode) {
        this.held &= ~bitOf(keyCode);
    }

    public final boolean isPressed(int code) {
        // A press sets both words, but release clears only held. The tapped bit keeps a released
        // key pressed until endFrame or consume.
        return ((this.held | this.tapped) >> code & 1) != 0;
    }

    public final void consume() {
        this.held = 0;
        this.tapped = 0;
    }

    // Called once the play screen has run an update, so a released tap is not seen twice.
    public final void endFrame() {
        this.tapped = 0;
    }
}
