package com.torvibex.tool.image;

/**
 * Hints on rendering decoded pixels: a color to make transparent, with a margin of error per
 * color component.
 */
public final class RenderHints {

    private boolean hasTransparentColor;
    private int transparentColor;
    private int transparentColorMargin;

    /**
     * Creates hints.
     * @param hints hints to copy, or null for no transparent color.
     */
    public RenderHints(RenderHints hints) {
        if (hints != null) {
            hasTransparentColor = hints.hasTransparentColor;
            transparentColor = hints.transparentColor;
            transparentColorMargin = hints.transparentColorMargin;
        }
    }

    /**
     * @param rgb the color to make transparent (alpha ignored).
     */
    public void setTransparentColor(int rgb) {
        transparentColor = rgb & 0xFFFFFF;
        hasTransparentColor = true;
    }

    /**
     * @param margin the largest difference per red, green and blue component for a pixel to
     *        count as the transparent color.
     */
    public void setTransparentColorMargin(int margin) {
        transparentColorMargin = Math.max(0, margin);
    }

    /**
     * Applies the hints to ARGB pixels: pixels of the transparent color become fully transparent.
     * @param argb the pixels, row by row.
     * @param width the width.
     * @param height the height.
     */
    public void processARGB(int[] argb, int width, int height) {
        if (!hasTransparentColor) return;
        int tr = (transparentColor >> 16) & 0xFF;
        int tg = (transparentColor >> 8) & 0xFF;
        int tb = transparentColor & 0xFF;
        int m = transparentColorMargin;
        for (int i = 0, n = width * height; i < n; i++) {
            int p = argb[i];
            if (Math.abs(((p >> 16) & 0xFF) - tr) <= m && Math.abs(((p >> 8) & 0xFF) - tg) <= m
                    && Math.abs((p & 0xFF) - tb) <= m)
                argb[i] = 0;
        }
    }
}
