package com.torvibex.orbitx.uif.legendeditor.editors.style;

import com.torvibex.tool.image.images.RawIntARGBImage;

import java.awt.Color;

/**
 * The image shown by the image style preview, made in memory so that brightness, contrast,
 * color and transparency settings can be judged: a band of hues on top, a grey ramp in the
 * middle and red, green and blue stripes at the bottom.
 */
final class ImageStyleTestImage extends RawIntARGBImage {

    private final int width;
    private final int height;

    ImageStyleTestImage(int width, int height) {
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
        if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("ImageStyleTestImage : Region (" + x + "," + y + "," + w + "," + h
                    + ") is outside the image (" + width + "," + height + ")");
        }
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                argb[row * w + col] = pixel(x + col, y + row);
            }
        }
    }

    /** The color of one pixel. */
    private int pixel(int x, int y) {
        float fx = (width > 1) ? x / (float) (width - 1) : 0f;
        int band = (3 * y) / Math.max(1, height);
        if (band == 0) {
            return Color.HSBtoRGB(fx, 1f, 1f) | 0xFF000000;
        }
        if (band == 1) {
            int g = Math.round(fx * 255f);
            return 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        int stripe = (3 * x) / Math.max(1, width);
        return (stripe == 0) ? 0xFFFF0000 : (stripe == 1) ? 0xFF00FF00 : 0xFF0000FF;
    }

}
