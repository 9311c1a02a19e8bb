package com.torvibex.tool;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Font measuring utilities.
 */
public final class Fonts {

    /** Render context used when no graphics is available. */
    private static final FontRenderContext DEFAULT_CONTEXT = new FontRenderContext(null, true, true);

    /**
     * Constructor.
     */
    private Fonts() {
    }

    /**
     * Returns the logical bounds of a text, relative to its baseline origin.
     * @param text The text.
     * @param font The font.
     * @param frc Render context, used when no graphics is given.
     * @param g Graphics the text is drawn on; its own render context is used when not null, so
     * the bounds match what it draws.
     * @return The text bounds.
     */
    public static Rectangle2D getStringBounds(String text, Font font, FontRenderContext frc, Graphics2D g) {
        FontRenderContext context = (g != null) ? g.getFontRenderContext() : frc;
        return font.getStringBounds(text, context != null ? context : DEFAULT_CONTEXT);
    }

    /**
     * Shortens a text with "..." so that it fits in a width in pixels.
     * @param text The text.
     * @param font Font used to draw the text.
     * @param width Available width in pixels.
     * @param location Where the "..." is placed.
     * @return The text when it fits, otherwise the shortened text ("..." when nothing else fits).
     */
    public static String ellipsize(String text, Font font, int width, Strings.EllipsisLocation location) {
        if (text == null || text.length() == 0 || width(text, font) <= width) {
            return text;
        }
        // Characters are removed one at a time until the result fits.
        int length = text.length();
        for (int i = 1; i < length; i++) {
            String result;
            if (location == Strings.EllipsisLocation.LEFT) {
                result = "..." + text.substring(i).trim();
            } else if (location == Strings.EllipsisLocation.MIDDLE) {
                int keep = length - i;
                int left = (keep + 1) / 2;
                result = text.substring(0, left).trim() + "..." + text.substring(length - (keep - left)).trim();
            } else {
                result = text.substring(0, length - i).trim() + "...";
            }
            if (width(result, font) <= width) {
                return result;
            }
        }
        return "...";
    }

    /**
     * Width of a text in pixels.
     */
    private static double width(String text, Font font) {
        return font.getStringBounds(text, DEFAULT_CONTEXT).getWidth();
    }
}
