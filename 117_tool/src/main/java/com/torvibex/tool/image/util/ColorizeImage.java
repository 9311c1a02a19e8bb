package com.torvibex.tool.image.util;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Image filter that tints a gray image: each pixel gets the color scaled by the pixel's gray
 * level, keeping the pixel's alpha.
 */
public final class ColorizeImage extends RGBImageFilter {

    private final int red;
    private final int green;
    private final int blue;

    /**
     * @param color the tint.
     */
    public ColorizeImage(Color color) {
        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int argb) {
        int gray = (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114 + 500) / 1000;
        int r = red * gray / 255;
        int g = green * gray / 255;
        int b = blue * gray / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
