package unnamed;

/**
 * Object filled from a ByteReader; size reports its serialized size.
 */
public interface Loadable {

    void load(ByteReader reader);

    int size();
}
