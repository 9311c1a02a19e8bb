package com.torvibex.tool.image.util;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.RenderHints;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Decodes an image, such as a tile of a tiled image, on demand. The bounds place the image (a
 * tile within its level); once decoded their size is the size of the decoded image. Render
 * hints, if given, are applied to the decoded pixels.
 */
public abstract class ImageLoader {

    private final Rectangle bounds;
    private final RenderHints hints;
    private BufferedImage image;
    private APromise<ImageLoader> loaded;

    /**
     * @param bounds the image bounds; their size may be 0 until decoded.
     * @param hints the render hints, or null.
     */
    protected ImageLoader(Rectangle bounds, RenderHints hints) {
        this.bounds = (bounds != null) ? new Rectangle(bounds) : new Rectangle();
        this.hints = hints;
    }

    /**
     * Decodes the image.
     * @return the decoded image.
     * @throws Exception if decoding fails.
     */
    protected abstract BufferedImage decode() throws Exception;

    /**
     * Decodes the image, once.
     * @return the promise of this loader, kept when decoded and broken when decoding fails.
     */
    public synchronized APromise<ImageLoader> load() {
        if (loaded != null) return loaded;
        loaded = new APromise<ImageLoader>();
        try {
            BufferedImage decoded = decode();
            if (hints != null && decoded != null) {
                int w = decoded.getWidth();
                int h = decoded.getHeight();
                int[] argb = decoded.getRGB(0, 0, w, h, null, 0, w);
                hints.processARGB(argb, w, h);
                decoded = BufferedImageFactory.createARGBInt(w, h, argb, false);
            }
            image = decoded;
            loaded.resolve(this);
        }
        catch (Exception e) {
            Message.printError("ImageLoader", e, "Error while decoding image " + bounds);
            loaded.reject(e);
        }
        return loaded;
    }

    /**
     * @return true once the image is decoded.
     */
    public synchronized boolean isLoaded() {
        return image != null;
    }

    /**
     * @return the decoded image, decoding it when needed; null when decoding fails.
     */
    public synchronized BufferedImage getBufferedImage() {
        if (loaded == null) load();
        return image;
    }

    /**
     * @return the bounds, with the size of the decoded image once decoded.
     */
    public synchronized Rectangle getBounds() {
        Rectangle r = new Rectangle(bounds);
        if (image != null) r.setSize(image.getWidth(), image.getHeight());
        return r;
    }
}
