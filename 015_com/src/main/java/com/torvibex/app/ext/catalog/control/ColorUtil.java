package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.tool.Colors;

import java.awt.Color;

/**
 * Utility class to manage colors between a string representation and Color object
 */
public final class ColorUtil {

    /**
     * Parses a string color and return the corresponding color instance.
     * @param s String color.
     * @return Corresponding color instance.
     */
    public static Color getColor(String s) {
        // CatalogUtil.DEFAULT_COLOR is passed as the fallback color.
        return Colors.parseColor(s, CatalogUtil.DEFAULT_COLOR);
    }

    /**
     * Gets a string representation of an instance of a color.
     * @param c Instance of the color.
     * @return String representation.
     */
    public static String getColor(Color c) {
        return Colors.toString(c);
    }

    private static final String[] rgbPalette = new String[] {
        "255.34.71.148",
        "255.34.133.148",
        "255.34.148.88",

        "255.85.148.34",
        "255.148.147.34",
        "255.148.93.34",

        "255.148.34.47",
        "255.123.34.148",
        "255.148.148.148"
    };

    /**
     * The index is per instance, so each ColorUtil cycles through the palette on its own, with no
     * locking.
     */
    private int paletteIndex = 0;

    /**
     * Gets a new color for the catalog, cycling through the palette.
     * @return New color for the catalog.
     */
    public final String getNewColor() {
        // Wraps before reading, so the index stays within the nine entries. The tenth call returns
        // the first entry again.
        if (paletteIndex >= rgbPalette.length) {
            paletteIndex = 0;
        }
        String s = rgbPalette[paletteIndex];
        paletteIndex++;
        return s;
    }



}
