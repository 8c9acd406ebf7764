/*
 * Reads one resource record from a binary stream, keeping its name and image id, and later gives a
 * SpriteSheet that has no atlas the image with that id from the ImageBank.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceEntry {
    /** Name read from the stream. */
    public String path;
    /** Image id in the ImageBank. */
    public short imageId;

    public final void readFrom(DataInputStream in) throws IOException {
        path = in.readUTF();
        // This byte and the optional second string are read only to move the stream past them, so
        // the next record starts at the right place.
        in.readByte();
        imageId = in.readShort();
        boolean hasExtraName = in.readBoolean();
        if (hasExtraName) in.readUTF();
    }

    public final void attachImage(SpriteSheet s) {
        if (s.atlas != null) return;
        try {
            s.atlas = ImageBank.getInstance().getImage(imageId);
        } catch (Exception e) {
        }
    }
}
