package unnamed;

/**
 * Play settings and the progress kept in a save: quietLevelUp hides the level-up banner, and rank
 * counts the levels gained past the level cap (Hero saves and loads it).
 */
public final class Options {
    /**
     * Static, so it is one setting for the game and is not held by any Options instance.
     */
    public static boolean quietLevelUp;
    public int rank;
}
