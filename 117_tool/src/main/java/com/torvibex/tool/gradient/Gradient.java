package com.torvibex.tool.gradient;

import java.awt.Color;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A named color gradient: colors at positions from 0 to 1, colors between them interpolated.
 */
public final class Gradient {

    private final String name;
    private ColorPosition[] stops;

    /**
     * @param name the name.
     * @param stops the color stops, in any order.
     */
    public Gradient(String name, ColorPosition[] stops) {
        if (stops == null || stops.length == 0) throw new IllegalArgumentException("Gradient : No colors for '" + name + "'");
        this.name = name;
        this.stops = stops.clone();
        Arrays.sort(this.stops, new Comparator<ColorPosition>() {
            @Override
            public int compare(ColorPosition a, ColorPosition b) {
                return Double.compare(a.getPosition(), b.getPosition());
            }
        });
    }

    /**
     * Creates a gradient from one color to another.
     * @param name the name.
     * @param start the color at 0.
     * @param end the color at 1.
     */
    public Gradient(String name, Color start, Color end) {
        this(name, new ColorPosition[] {new ColorPosition(start, 0.0), new ColorPosition(end, 1.0)});
    }

    /**
     * Copies a gradient.
     * @param gradient the gradient.
     */
    public Gradient(Gradient gradient) {
        this.name = gradient.name;
        this.stops = gradient.stops.clone();
    }

    /**
     * Creates a gradient of colors at even positions.
     * @param name the name.
     * @param colors the colors, at least one.
     * @return the gradient.
     */
    static Gradient even(String name, Color[] colors) {
        ColorPosition[] stops = new ColorPosition[colors.length];
        for (int i = 0; i < colors.length; i++)
            stops[i] = new ColorPosition(colors[i], (colors.length > 1) ? (double)i / (colors.length - 1) : 0.0);
        return new Gradient(name, stops);
    }

    /**
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the number of color stops.
     */
    public int getColorCount() {
        return stops.length;
    }

    /**
     * @param index the stop index.
     * @return the color stop.
     */
    public ColorPosition getColorAt(int index) {
        return stops[index];
    }

    /**
     * Changes the color of a stop, keeping its position.
     * @param index the stop index.
     * @param color the new color.
     */
    public void setColorAt(int index, Color color) {
        stops[index] = new ColorPosition(color, stops[index].getPosition());
    }

    /**
     * @param index the stop index.
     * @return the color of the stop.
     */
    public Color getColor(int index) {
        return stops[index].getColor();
    }

    /**
     * @param position a position, 0 to 1; outside it the end colors.
     * @return the color at the position.
     */
    public Color getColor(double position) {
        if (position <= stops[0].getPosition()) return stops[0].getColor();
        for (int i = 1; i < stops.length; i++) {
            ColorPosition b = stops[i];
            if (position > b.getPosition()) continue;
            ColorPosition a = stops[i - 1];
            double span = b.getPosition() - a.getPosition();
            double t = (span > 0) ? (position - a.getPosition()) / span : 1.0;
            return interpolate(a.getColor(), b.getColor(), t);
        }
        return stops[stops.length - 1].getColor();
    }

    static Color interpolate(Color a, Color b, double t) {
        return new Color(mix(a.getRed(), b.getRed(), t), mix(a.getGreen(), b.getGreen(), t),
                mix(a.getBlue(), b.getBlue(), t), mix(a.getAlpha(), b.getAlpha(), t));
    }

    private static int mix(int a, int b, double t) {
        return Math.max(0, Math.min(255, (int)Math.round(a + (b - a) * t)));
    }

    @Override
    public String toString() {
        return name;
    }
}
