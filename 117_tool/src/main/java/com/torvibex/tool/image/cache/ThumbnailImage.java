package com.torvibex.tool.image.cache;

import com.torvibex.tool.Times;

import java.awt.image.BufferedImage;

/**
 * A thumbnail of a {@link ThumbnailCache} with the time it was last used.
 */
public final class ThumbnailImage {

    private final BufferedImage image;
    private double accessTime;

    /**
     * @param image the thumbnail, or null when the file has none.
     */
    public ThumbnailImage(BufferedImage image) {
        this.image = image;
        this.accessTime = Times.currentTime();
    }

    /**
     * @return the thumbnail, or null.
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * @return the time the thumbnail was last used, in seconds.
     */
    public synchronized double getAccessTime() {
        return accessTime;
    }

    /**
     * Marks the thumbnail as used now.
     */
    public synchronized void updateAccessTime() {
        accessTime = Times.currentTime();
    }
}
