package com.torvibex.tool.image.raster;

/**
 * Position of a pixel in a raster of a given width. {@link #next()} steps to the next pixel of
 * the row and wraps to the start of the next row.
 */
public final class RasterCursor {

    private final int width;
    private int x;
    private int y;
    private int index;

    /**
     * Creates a cursor at pixel (0,0).
     * @param width the width of the rasters the cursor is used on.
     */
    public RasterCursor(int width) {
        this.width = width;
    }

    /**
     * Moves the cursor.
     * @param x the pixel column.
     * @param y the pixel row.
     * @return this cursor.
     */
    public RasterCursor setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.index = y * width + x;
        return this;
    }

    /**
     * Steps to the next pixel.
     */
    public void next() {
        index++;
        if (++x >= width) {
            x = 0;
            y++;
        }
    }

    /**
     * @return the pixel column.
     */
    public int getX() {
        return x;
    }

    /**
     * @return the pixel row.
     */
    public int getY() {
        return y;
    }

    /**
     * @return the pixel index, row * width + column.
     */
    public int getIndex() {
        return index;
    }
}
