package com.torvibex.tool.image.util.colormap;

/**
 * A color of a {@link CountedColorMap} with the number of pixels of that color.
 */
public final class ColorInfo {

    private final int color;
    private final int count;

    ColorInfo(int color, int count) {
        this.color = color;
        this.count = count;
    }

    /**
     * @return the ARGB color.
     */
    public int getColor() {
        return color;
    }

    /* The number of pixels of the color. */
    int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return String.format("#%08X x%d", color, count);
    }
}
