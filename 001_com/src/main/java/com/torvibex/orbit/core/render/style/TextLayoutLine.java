package com.torvibex.orbit.core.render.style;

import java.awt.font.TextLayout;

/**
 * A line of a label: its laid out text and its place in the label.
 */
public final class TextLayoutLine {

    private final TextLayout layout;
    private final double x, baseline;

    /**
     * @param layout The laid out text.
     * @param x The x of the line start in the label.
     * @param baseline The y of the baseline in the label.
     */
    TextLayoutLine(TextLayout layout, double x, double baseline) {
        this.layout = layout;
        this.x = x;
        this.baseline = baseline;
    }

    /**
     * Splits a text into lines at line breaks ("\n", "\r\n" or "\r").
     * @param text The text (null gives null).
     * @return The lines.
     */
    public static String[] splitLines(String text) {
        if (text == null) {
            return null;
        }
        return text.split("\r\n|\r|\n", -1);
    }

    /** @return The laid out text. */
    TextLayout getLayout() {
        return layout;
    }

    /** @return The x of the line start in the label. */
    double getX() {
        return x;
    }

    /** @return The y of the baseline in the label. */
    double getBaseline() {
        return baseline;
    }
}
