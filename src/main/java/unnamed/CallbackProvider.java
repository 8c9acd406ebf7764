package unnamed;

/**
 * Yes and no answers to a confirm prompt, plus the script waiting for the box, handed back by
 * takeWaitingScript.
 */
public interface CallbackProvider {

    public abstract void onYes();

    public abstract void onNo();

    ScriptRunner takeWaitingScript();
}
