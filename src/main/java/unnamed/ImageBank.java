package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images by short id, read once from /img/<id>.png in the MIDlet jar and kept until releaseCache.
 */
public final class ImageBank {
    private static ImageBank instance;
    private ShortSortedMap images = new ShortSortedMap(40);

    public static ImageBank getInstance() {
        if (instance == null) {
            instance = new ImageBank();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * A missing or unreadable image gives null.
     */
    public final Image getImage(short id) {
        // A cached id skips the jar read. A failed read is not cached, so every later call for
        // that id tries the file again and again gives null.
        Image image = (Image) this.images.get(id);
        if (image == null) {
            try {
                // Id 106, for example, is read from /img/106.png.
                image = Image.createImage(new StringBuffer("/img/").append(id).append(".png").toString());
                this.images.put(id, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public final void releaseCache() {
        this.images.clear();
    }
}
