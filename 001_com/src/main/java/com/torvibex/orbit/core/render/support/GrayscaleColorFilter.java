package com.torvibex.orbit.core.render.support;

import java.awt.Color;

/**
 * Turns colors into greys of the same brightness, optionally tinted.
 */
public final class GrayscaleColorFilter {

    private final Color tint;

    /**
     * @param tint The tint of the greys (null for plain greys).
     */
    public GrayscaleColorFilter(Color tint) {
        this.tint = tint;
    }

    /**
     * @param color A color.
     * @return The grey of the same brightness, tinted, with the same alpha.
     */
    public Color filterColor(Color color) {
        return new Color(filterRGB(color.getRGB()), true);
    }

    /**
     * @param argb An ARGB color.
     * @return The grey of the same brightness, tinted, with the same alpha.
     */
    public int filterRGB(int argb) {
        int grey = (int) Math.round(0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF));
        int r = grey, g = grey, b = grey;
        if (tint != null) {
            r = grey * tint.getRed() / 255;
            g = grey * tint.getGreen() / 255;
            b = grey * tint.getBlue() / 255;
        }
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
