package com.torvibex.tool.image.util;

import com.torvibex.tool.image.BufferedImageFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Makes an image of one color.
 */
public final class ImageLoaderSingleColor extends ImageLoader {

    private final int argb;
    private final int width;
    private final int height;

    /**
     * @param argb the ARGB color.
     * @param width the image width.
     * @param height the image height.
     * @param bounds the image bounds.
     */
    public ImageLoaderSingleColor(int argb, int width, int height, Rectangle bounds) {
        super(bounds, null);
        this.argb = argb;
        this.width = width;
        this.height = height;
    }

    @Override
    protected BufferedImage decode() {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        return BufferedImageFactory.createARGBInt(width, height, pixels, false);
    }
}
