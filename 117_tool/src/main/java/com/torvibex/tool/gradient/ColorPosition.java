package com.torvibex.tool.gradient;

import java.awt.Color;

/**
 * A color stop of a {@link Gradient}: a color at a position from 0 (start) to 1 (end).
 */
public final class ColorPosition {

    private final Color color;
    private final double position;

    /**
     * @param color the color.
     * @param position the position, 0 to 1.
     */
    public ColorPosition(Color color, double position) {
        this.color = color;
        this.position = position;
    }

    /**
     * @return the color.
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return the position, 0 to 1.
     */
    public double getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return String.format("#%06X@%.3f", color.getRGB() & 0xFFFFFF, position);
    }
}
