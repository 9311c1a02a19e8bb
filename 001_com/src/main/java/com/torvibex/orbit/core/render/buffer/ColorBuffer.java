package com.torvibex.orbit.core.render.buffer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * A raster of ARGB colors over an int array, placed at an offset in the view. The images it
 * returns share the array, so drawing in them changes the buffer and v.v.
 */
public final class ColorBuffer {

    private final int[] data;
    private final int width, height;
    private final int offsetX, offsetY;

    /**
     * Creates a color buffer at offset (0,0).
     * @param data The pixels, row by row (at least width * height).
     * @param width The width.
     * @param height The height.
     */
    public ColorBuffer(int[] data, int width, int height) {
        this(data, width, height, 0, 0);
    }

    /**
     * Creates a color buffer.
     * @param data The pixels, row by row (at least width * height).
     * @param width The width.
     * @param height The height.
     * @param offsetX The view column of the first pixel.
     * @param offsetY The view row of the first pixel.
     */
    public ColorBuffer(int[] data, int width, int height, int offsetX, int offsetY) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("ColorBuffer : Invalid size " + width + "x" + height);
        }
        if (data.length < width * height) {
            throw new IllegalArgumentException("ColorBuffer : Array of " + data.length + " pixels is too small for " + width + "x" + height);
        }
        this.data = data;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** @return The width. */
    public int getWidth() {
        return width;
    }

    /** @return The height. */
    public int getHeight() {
        return height;
    }

    /** @return The view column of the first pixel. */
    public int getOffsetX() {
        return offsetX;
    }

    /** @return The view row of the first pixel. */
    public int getOffsetY() {
        return offsetY;
    }

    /** @return The pixel array (shared). */
    public int[] getData() {
        return data;
    }

    /**
     * Fills the whole buffer.
     * @param argb The color.
     */
    public void fill(int argb) {
        java.util.Arrays.fill(data, 0, width * height, argb);
    }

    /**
     * Returns a pixel.
     * @param x The view column.
     * @param y The view row.
     * @return The ARGB color, 0 outside the buffer.
     */
    public int getColor(int x, int y) {
        int i = indexOf(x, y);
        return i < 0 ? 0 : data[i];
    }

    /**
     * Sets a pixel; pixels outside the buffer are ignored.
     * @param x The view column.
     * @param y The view row.
     * @param argb The ARGB color.
     */
    public void setColor(int x, int y, int argb) {
        int i = indexOf(x, y);
        if (i >= 0) {
            data[i] = argb;
        }
    }

    /**
     * Returns the array index of a view pixel.
     * @param x The view column.
     * @param y The view row.
     * @return The index, or -1 outside the buffer.
     */
    int indexOf(int x, int y) {
        int bx = x - offsetX, by = y - offsetY;
        if (bx < 0 || by < 0 || bx >= width || by >= height) {
            return -1;
        }
        return by * width + bx;
    }

    /**
     * Blends another buffer of the same size over this one; pixels of the other buffer equal
     * to its background are skipped.
     * @param other The buffer to blend in.
     * @param backgroundRGB The background color of the other buffer (alpha ignored).
     * @param transparency Opacity of the other buffer, from 0.0 (invisible) to 1.0 (opaque).
     */
    public void merge(ColorBuffer other, int backgroundRGB, double transparency) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("ColorBuffer : Cannot merge a " + other.width + "x" + other.height
                + " buffer into a " + width + "x" + height + " buffer");
        }
        double a = Math.max(0.0, Math.min(1.0, transparency));
        int background = backgroundRGB & 0xFFFFFF;
        for (int i = 0, n = width * height; i < n; i++) {
            int src = other.data[i];
            if ((src & 0xFFFFFF) == background || (src >>> 24) == 0) {
                continue;
            }
            double sa = a * ((src >>> 24) / 255.0);
            int dst = data[i];
            int r = (int) Math.round(((src >> 16) & 0xFF) * sa + ((dst >> 16) & 0xFF) * (1.0 - sa));
            int g = (int) Math.round(((src >> 8) & 0xFF) * sa + ((dst >> 8) & 0xFF) * (1.0 - sa));
            int b = (int) Math.round((src & 0xFF) * sa + (dst & 0xFF) * (1.0 - sa));
            int da = dst >>> 24;
            int na = (int) Math.round(255.0 * (sa + (da / 255.0) * (1.0 - sa)));
            data[i] = (na << 24) | (r << 16) | (g << 8) | b;
        }
    }

    /** @return An ARGB image over the pixel array. */
    public BufferedImage getImageARGB() {
        return createImage(new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000));
    }

    /** @return An RGB image (alpha ignored) over the pixel array. */
    public BufferedImage getImageRGB() {
        return createImage(new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF, 0));
    }

    private BufferedImage createImage(DirectColorModel model) {
        DataBufferInt buffer = new DataBufferInt(data, width * height);
        SinglePixelPackedSampleModel sampleModel = new SinglePixelPackedSampleModel(
            DataBuffer.TYPE_INT, width, height, model.getMasks());
        WritableRaster raster = Raster.createWritableRaster(sampleModel, buffer, null);
        return new BufferedImage(model, raster, false, null);
    }
}
