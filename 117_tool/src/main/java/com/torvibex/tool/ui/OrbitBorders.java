package com.torvibex.tool.ui;

import com.torvibex.tool.ui.border.RoundLineBorder;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Factory for the borders shared by the UI components.
 */
public final class OrbitBorders {

    private OrbitBorders() {
    }

    /**
     * @return A one pixel line border in the style's middle gray.
     */
    public static Border createLineBorder() {
        return BorderFactory.createLineBorder(OrbitColor.GRAY_4, 1);
    }

    /**
     * Creates a rounded, titled panel border; the result is a RoundLineBorder.
     *
     * @param title The title.
     * @return The border.
     */
    public static Border createTitledBorder(String title) {
        return createTitledBorder(title, true);
    }

    /**
     * Creates a rounded panel border; the result is a RoundLineBorder.
     *
     * @param title  The title.
     * @param titled True to show the title, false to leave it out.
     * @return The border.
     */
    public static Border createTitledBorder(String title, boolean titled) {
        // Same look as a RoundedFlat panel, with the rounding and spacing read at each call.
        RoundLineBorder border = new RoundLineBorder(OrbitComponents.DefaultRounding,
                OrbitComponents.FLAT_ROUNDED_BACKGROUND, new Color(0, 0, 0, 0),
                OrbitComponents.DefaultInset, new Insets(0, 0, 0, 0));
        if (titled) {
            border.setTitle(title);
        }
        return border;
    }
}
