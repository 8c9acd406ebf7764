package unnamed;

/**
 * Enter and exit callbacks, plus a Dialog handed back by getMarker.
 */
public interface CallbackProvider {

    public abstract void onEnter();

    public abstract void onExit();

    ScriptRunner getMarker();
}
