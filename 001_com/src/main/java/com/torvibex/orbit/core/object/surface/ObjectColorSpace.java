package com.torvibex.orbit.core.object.surface;

/**
 * Color operations for drawing object surfaces.
 */
public final class ObjectColorSpace {

    private ObjectColorSpace() {
    }

    /**
     * Shades a color: a positive factor moves each of red, green and blue that fraction toward
     * white, a negative one toward black. Alpha is kept.
     * @param argb the color
     * @param factor the shade, -1 to 1
     * @return the shaded color
     */
    public static int shadeColor(int argb, double factor) {
        int a = argb >>> 24;
        int r = shade((argb >> 16) & 0xFF, factor);
        int g = shade((argb >> 8) & 0xFF, factor);
        int b = shade(argb & 0xFF, factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int shade(int channel, double factor) {
        double value = factor >= 0 ? channel + factor * (255 - channel) : channel * (1 + factor);
        return Math.max(0, Math.min(255, (int)Math.round(value)));
    }
}
