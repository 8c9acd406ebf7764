package unnamed;

/**
 * Object filled from a ByteReader; evaluate gives its value (0 for false).
 */
public interface Loadable {

    void load(ByteReader reader);

    int evaluate();
}
