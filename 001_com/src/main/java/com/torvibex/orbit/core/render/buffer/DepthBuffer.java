package com.torvibex.orbit.core.render.buffer;

/**
 * A raster of depths (squared distances to the viewer) over a float array, placed at an offset
 * in the view. A depth of 0.0 means that nothing was drawn at the pixel.
 */
public final class DepthBuffer {

    private final float[] data;
    private final int width, height;
    private final int offsetX, offsetY;

    /**
     * Creates a depth buffer at offset (0,0).
     * @param data The depths, row by row (at least width * height).
     * @param width The width.
     * @param height The height.
     */
    public DepthBuffer(float[] data, int width, int height) {
        this(data, width, height, 0, 0);
    }

    /**
     * Creates a depth buffer.
     * @param data The depths, row by row (at least width * height).
     * @param width The width.
     * @param height The height.
     * @param offsetX The view column of the first pixel.
     * @param offsetY The view row of the first pixel.
     */
    public DepthBuffer(float[] data, int width, int height, int offsetX, int offsetY) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("DepthBuffer : Invalid size " + width + "x" + height);
        }
        if (data.length < width * height) {
            throw new IllegalArgumentException("DepthBuffer : Array of " + data.length + " depths is too small for " + width + "x" + height);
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

    /**
     * Fills the whole buffer.
     * @param depth The depth (0.0 clears it).
     */
    public void fill(double depth) {
        java.util.Arrays.fill(data, 0, width * height, (float) depth);
    }

    /**
     * Returns the depth of a pixel.
     * @param x The view column.
     * @param y The view row.
     * @return The depth, 0.0 if nothing was drawn or outside the buffer.
     */
    public double getDepth(int x, int y) {
        int i = indexOf(x, y);
        return i < 0 ? 0.0 : data[i];
    }

    /**
     * Keeps the nearest depth of a pixel.
     * @param x The view column.
     * @param y The view row.
     * @param depth The depth of what is drawn.
     * @return True if the depth was nearer than (or the first for) the pixel and was stored.
     */
    public boolean addDepth(int x, int y, double depth) {
        int i = indexOf(x, y);
        if (i < 0) {
            return false;
        }
        float current = data[i];
        if (current > 0.0f && depth > current) {
            return false;
        }
        data[i] = (float) depth;
        return true;
    }

    private int indexOf(int x, int y) {
        int bx = x - offsetX, by = y - offsetY;
        if (bx < 0 || by < 0 || bx >= width || by >= height) {
            return -1;
        }
        return by * width + bx;
    }
}
