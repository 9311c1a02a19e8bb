package com.torvibex.tool.image.buffer;

import com.torvibex.tool.image.BufferedImageFactory;

import java.awt.image.BufferedImage;

/**
 * An image held in an int array, one pixel per int, row by row: ARGB pixels
 * ({@link #TYPE_ARGB}) or RGB pixels whose top byte is not used ({@link #TYPE_RGB}).
 */
public final class IntBufferImage extends BufferImage {

    /** Pixels are ARGB. */
    public static final int TYPE_ARGB = 201;
    /** Pixels are RGB, opaque. */
    public static final int TYPE_RGB = 202;

    private final int type;
    private final int[] pixels;
    private final int width;
    private final int height;

    /**
     * @param type {@link #TYPE_ARGB} or {@link #TYPE_RGB}.
     * @param pixels the pixels, shared with this image.
     * @param width the width.
     * @param height the height.
     */
    public IntBufferImage(int type, int[] pixels, int width, int height) {
        if (type != TYPE_ARGB && type != TYPE_RGB) throw new IllegalArgumentException("IntBufferImage : Invalid type " + type);
        if (pixels.length < width * height)
            throw new IllegalArgumentException("IntBufferImage : Buffer of " + pixels.length + " is too small for ("
                    + width + "," + height + ")");
        this.type = type;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the pixels of an image as ARGB.
     * @param image the image.
     */
    public IntBufferImage(BufferedImage image) {
        this(TYPE_ARGB, image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()),
                image.getWidth(), image.getHeight());
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * @return the pixel array itself.
     */
    public int[] getIntBuffer() {
        return pixels;
    }

    /**
     * @param x the column.
     * @param y the row.
     * @return the pixel.
     */
    public int getPixelXY(int x, int y) {
        return pixels[y * width + x];
    }

    /**
     * @param x the column.
     * @param y the row.
     * @param value the pixel.
     */
    public void setPixelXY(int x, int y, int value) {
        pixels[y * width + x] = value;
    }

    /**
     * @param index the pixel index, row * width + column.
     * @param value the pixel.
     */
    public void setPixel(int index, int value) {
        pixels[index] = value;
    }

    @Override
    public BufferedImage asBufferedImage() {
        if (type == TYPE_ARGB) return BufferedImageFactory.createARGBInt(width, height, pixels, false);
        return BufferedImageFactory.createRGBInt(width, height, pixels, false);
    }
}
