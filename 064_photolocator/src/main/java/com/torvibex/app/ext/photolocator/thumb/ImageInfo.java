package com.torvibex.app.ext.photolocator.thumb;

import com.drew.metadata.Metadata;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * A thumbnail of an image together with the size of the full image and its metadata (EXIF), as a
 * thumbnail provider hands it out.
 */
public class ImageInfo {

    private final BufferedImage image;
    private final int width;
    private final int height;
    private final Metadata metadata;

    /**
     * @param thumb    The thumbnail (may be null when none could be made).
     * @param width    The width of the full image in pixels (0 when unknown).
     * @param height   The height of the full image in pixels (0 when unknown).
     * @param metadata The metadata of the image (may be null).
     */
    public ImageInfo(Image thumb, int width, int height, Metadata metadata) {
        this.image = toBufferedImage(thumb);
        this.width = width;
        this.height = height;
        this.metadata = metadata;
    }

    /**
     * @return The thumbnail as a buffered image, or null when there is none.
     */
    public BufferedImage getImage() {
        return this.image;
    }

    /**
     * @return The width of the full image in pixels (0 when unknown).
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * @return The height of the full image in pixels (0 when unknown).
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * @return True when the image had metadata.
     */
    public boolean hasMetadata() {
        return this.metadata != null;
    }

    /**
     * @return The metadata of the image, or null.
     */
    public Metadata getMetadata() {
        return this.metadata;
    }

    /* Toolkit images are drawn into a buffered image once they are fully loaded. */
    private static BufferedImage toBufferedImage(Image thumb) {
        if (thumb == null || thumb instanceof BufferedImage) {
            return (BufferedImage) thumb;
        }
        Image loaded = new ImageIcon(thumb).getImage();
        int w = loaded.getWidth(null);
        int h = loaded.getHeight(null);
        if (w <= 0 || h <= 0) {
            return null;
        }
        BufferedImage buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buffer.createGraphics();
        try {
            g.drawImage(loaded, 0, 0, null);
        } finally {
            g.dispose();
        }
        return buffer;
    }
}
