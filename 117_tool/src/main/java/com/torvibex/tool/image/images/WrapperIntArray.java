package com.torvibex.tool.image.images;

/**
 * An image on an array of ARGB ints.
 */
public final class WrapperIntArray extends RawIntARGBImage {

    private final int[] argb;
    private final int width;
    private final int height;

    /**
     * @param argb the pixels, row by row, shared with this image.
     * @param width the width.
     * @param height the height.
     */
    public WrapperIntArray(int[] argb, int width, int height) {
        if (argb.length < width * height)
            throw new IllegalArgumentException("WrapperIntArray : Array of " + argb.length + " is too small for ("
                    + width + "," + height + ")");
        this.argb = argb;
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
    public void grabIntARGB(int x, int y, int w, int h, int[] target) {
        checkRegion("WrapperIntArray", x, y, w, h, width, height);
        for (int j = 0; j < h; j++) System.arraycopy(argb, (y + j) * width + x, target, j * w, w);
    }
}
