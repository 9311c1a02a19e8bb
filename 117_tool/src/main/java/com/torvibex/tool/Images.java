package com.torvibex.tool;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image utilities for drawing, loading, filtering and encoding images.
 */
public final class Images {

    /**
     * Constructor.
     */
    private Images() {
    }

    /**
     * Draws an image with a transform from image space to graphics space.
     * @param g Target graphics.
     * @param image Image to draw.
     * @param transform Image to graphics transform.
     * @param observer Observer notified while the image loads, may be null.
     */
    public static void drawTransformedImage(Graphics2D g, Image image, AffineTransform transform, ImageObserver observer) {
        g.drawImage(image, transform, observer);
    }

    /**
     * Waits until an image is completely loaded.
     * @param image The image.
     * @return The same, loaded image.
     */
    public static Image loadImage(Image image) {
        // ImageIcon waits for the image through a media tracker.
        return new ImageIcon(image).getImage();
    }

    /**
     * Applies an image filter to an image and loads the result.
     * @param image Source image.
     * @param name Name of the source image, used in messages.
     * @param mimeType MIME type of the source image data, used in messages.
     * @param filter Filter that produces the new pixels.
     * @param operation Name of the operation, used in messages.
     * @return The loaded, filtered image.
     * @throws IllegalStateException When the filtered image cannot be produced.
     */
    public static Image processImageData(Image image, String name, String mimeType, ImageFilter filter, String operation) {
        Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter));
        Image loaded = loadImage(filtered);
        if (loaded.getWidth(null) < 0) {
            throw new IllegalStateException("Images : Operation '" + operation + "' failed on image '" + name + "' (" + mimeType + ")");
        }
        return loaded;
    }

    /**
     * Returns the pixels of an image as ARGB values, row by row.
     * @param image The image.
     * @return Array of width * height ARGB values.
     */
    public static int[] getImageIntBuffer(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        return image.getRGB(0, 0, w, h, new int[w * h], 0, w);
    }

    /**
     * Encodes an image as a PNG data URL ("data:image/png;base64,...").
     * @param image The image.
     * @return The data URL.
     * @throws UncheckedIOException When the image cannot be encoded.
     */
    public static String toDataURL(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "png", out)) {
                throw new IOException("Images : No PNG writer for image type " + image.getType());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
