package com.torvibex.tool.image.util;

import com.torvibex.tool.image.BufferedImageFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Makes an image of red, green and blue bytes, three per pixel, row by row.
 */
public final class ImageLoaderRGB extends ImageLoader {

    private final byte[] data;
    private final int offset;
    private final int length;
    private final int width;
    private final int height;

    /**
     * @param data the array holding the pixels.
     * @param offset the start of the pixels.
     * @param length the length of the pixels in bytes.
     * @param width the image width.
     * @param height the image height.
     * @param bounds the image bounds.
     */
    public ImageLoaderRGB(byte[] data, int offset, int length, int width, int height, Rectangle bounds) {
        super(bounds, null);
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.width = width;
        this.height = height;
    }

    @Override
    protected BufferedImage decode() {
        if (length < width * height * 3)
            throw new IllegalArgumentException("ImageLoaderRGB : " + length + " bytes is too short for (" + width + ","
                    + height + ")");
        int[] rgb = new int[width * height];
        for (int i = 0, o = offset; i < rgb.length; i++, o += 3)
            rgb[i] = ((data[o] & 0xFF) << 16) | ((data[o + 1] & 0xFF) << 8) | (data[o + 2] & 0xFF);
        return BufferedImageFactory.createRGBInt(width, height, rgb, false);
    }
}
