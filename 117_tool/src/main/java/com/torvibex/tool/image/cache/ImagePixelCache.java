package com.torvibex.tool.image.cache;

import com.torvibex.tool.image.ImageReadManager;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A shared cache of the decoded pixels of image files, so that an image used many times in a
 * row is decoded once. Entries are held softly and go when memory runs short, or all at once on
 * {@link #clear()}.
 */
public final class ImagePixelCache {

    private static final ImagePixelCache INSTANCE = new ImagePixelCache();

    private final Map<String, SoftReference<BufferedImage>> images = new HashMap<String, SoftReference<BufferedImage>>();

    private ImagePixelCache() {
    }

    /**
     * @return the shared cache.
     */
    public static ImagePixelCache getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the decoded image of a file, reading it when not cached.
     * @param fileName the image file.
     * @return the image, or null when no reader reads the file's format.
     * @throws Exception if reading fails.
     */
    public BufferedImage getImage(String fileName) throws Exception {
        synchronized (images) {
            SoftReference<BufferedImage> ref = images.get(fileName);
            BufferedImage image = (ref != null) ? ref.get() : null;
            if (image != null) return image;
        }
        BufferedImage image = ImageReadManager.readBufferedImage(fileName);
        if (image != null) {
            synchronized (images) {
                images.put(fileName, new SoftReference<BufferedImage>(image));
            }
        }
        return image;
    }

    /**
     * Drops all cached images.
     */
    public void clear() {
        synchronized (images) {
            images.clear();
        }
    }
}
