package com.torvibex.tool.image.images;

import java.awt.image.BufferedImage;

/**
 * An image on a buffered image, or on a rectangle of it.
 */
public final class WrapperBufferedImage extends RawIntARGBImage {

    private final BufferedImage image;
    private final int x0;
    private final int y0;
    private final int width;
    private final int height;

    /**
     * @param image the whole image.
     */
    public WrapperBufferedImage(BufferedImage image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * @param image the image.
     * @param x the left column of the rectangle.
     * @param y the top row of the rectangle.
     * @param width the rectangle width.
     * @param height the rectangle height.
     */
    public WrapperBufferedImage(BufferedImage image, int x, int y, int width, int height) {
        checkRegion("WrapperBufferedImage", x, y, width, height, image.getWidth(), image.getHeight());
        this.image = image;
        this.x0 = x;
        this.y0 = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void grabIntARGB(int x, int y, int w, int h, int[] argb) {
        checkRegion("WrapperBufferedImage", x, y, w, h, width, height);
        if (w > 0 && h > 0) image.getRGB(x0 + x, y0 + y, w, h, argb, 0, w);
    }

    /**
     * @return the buffered image itself for a whole image, else the rectangle as a sub-image
     *         sharing its pixels.
     */
    @Override
    public BufferedImage asBufferedImage() {
        if (x0 == 0 && y0 == 0 && width == image.getWidth() && height == image.getHeight()) return image;
        return image.getSubimage(x0, y0, width, height);
    }

    @Override
    public void close(boolean flush) {
        if (flush) image.flush();
    }
}
