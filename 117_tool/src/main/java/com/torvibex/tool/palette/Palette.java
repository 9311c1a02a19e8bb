package com.torvibex.tool.palette;

import java.awt.Color;
import java.util.List;
import java.util.Random;

/**
 * A named set of distinct colors.
 */
public final class Palette {

    private static final Random RANDOM = new Random();

    private final String name;
    private final Color[] colors;

    /**
     * @param name the name.
     * @param colors the colors, at least one.
     */
    public Palette(String name, Color[] colors) {
        if (colors == null || colors.length == 0) throw new IllegalArgumentException("Palette : No colors for '" + name + "'");
        this.name = name;
        this.colors = colors.clone();
    }

    /**
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the number of colors.
     */
    public int getColorCount() {
        return colors.length;
    }

    /**
     * @param index the color index.
     * @return the color.
     */
    public Color getColorAt(int index) {
        return colors[index];
    }

    /**
     * Gets the color for a position in a range: the colors cover the range from 0 to 1 in order.
     * @param position the position, 0 to 1.
     * @param interpolate true to blend neighbouring colors, false for the color of the position's
     *        share of the range.
     * @return the color.
     */
    public Color getColor(double position, boolean interpolate) {
        double p = Math.max(0.0, Math.min(1.0, position));
        if (!interpolate) return colors[Math.min(colors.length - 1, (int)(p * colors.length))];
        double f = p * (colors.length - 1);
        int i = Math.min(colors.length - 1, (int)f);
        if (i == colors.length - 1) return colors[i];
        double t = f - i;
        Color a = colors[i];
        Color b = colors[i + 1];
        return new Color(mix(a.getRed(), b.getRed(), t), mix(a.getGreen(), b.getGreen(), t), mix(a.getBlue(), b.getBlue(), t),
                mix(a.getAlpha(), b.getAlpha(), t));
    }

    private static int mix(int a, int b, double t) {
        return Math.max(0, Math.min(255, (int)Math.round(a + (b - a) * t)));
    }

    /**
     * @param used the colors used already, may be null.
     * @return a random color of the palette not used yet, or any random color of the palette
     *         when all are used.
     */
    public Color getRandomColor(List<Color> used) {
        int start = RANDOM.nextInt(colors.length);
        for (int i = 0; i < colors.length; i++) {
            Color c = colors[(start + i) % colors.length];
            if (used == null || !used.contains(c)) return c;
        }
        return colors[start];
    }

    @Override
    public String toString() {
        return name;
    }
}
