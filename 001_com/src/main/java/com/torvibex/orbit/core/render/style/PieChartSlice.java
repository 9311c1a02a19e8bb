package com.torvibex.orbit.core.render.style;

import java.awt.Color;

/**
 * A slice of a pie chart: the attribute rows of an object whose column has a value, shown in a
 * color with a caption.
 */
public final class PieChartSlice {

    private final String attributeName;
    private final String value;
    private final Color color;
    private final String caption;

    /**
     * @param attributeName The attribute (column) read from the attribute sets of the object.
     * @param value The value counted in the slice.
     * @param color The color of the slice.
     * @param caption The caption of the slice.
     */
    public PieChartSlice(String attributeName, String value, Color color, String caption) {
        this.attributeName = attributeName;
        this.value = value;
        this.color = color;
        this.caption = caption;
    }

    /** @return The attribute read. */
    public String getAttributeName() {
        return attributeName;
    }

    /** @return The value counted. */
    public String getValue() {
        return value;
    }

    /** @return The color. */
    public Color getColor() {
        return color;
    }

    /** @return The caption. */
    public String getCaption() {
        return caption;
    }
}
