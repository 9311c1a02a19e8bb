package com.torvibex.tool.image.images;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * An image on a rectangle of an AWT image, whose pixels are taken with a pixel grabber.
 */
public final class WrapperImage extends RawIntARGBImage {

    private final Image image;
    private final int x0;
    private final int y0;
    private final int width;
    private final int height;

    /**
     * @param image the image, loaded.
     * @param x the left column of the rectangle.
     * @param y the top row of the rectangle.
     * @param width the rectangle width.
     * @param height the rectangle height.
     */
    public WrapperImage(Image image, int x, int y, int width, int height) {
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
    public void grabIntARGB(int x, int y, int w, int h, int[] argb) throws Exception {
        checkRegion("WrapperImage", x, y, w, h, width, height);
        PixelGrabber grabber = new PixelGrabber(image, x0 + x, y0 + y, w, h, argb, 0, w);
        if (!grabber.grabPixels())
            throw new RuntimeException("WrapperImage : Unable to grab pixels (status " + grabber.getStatus() + ")");
    }

    @Override
    public void close(boolean flush) {
        if (flush) image.flush();
    }
}
