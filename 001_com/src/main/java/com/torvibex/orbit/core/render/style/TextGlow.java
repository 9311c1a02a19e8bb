package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

/**
 * Draws a glow (halo) around text, so that it stands out on any background.
 */
public final class TextGlow {

    /** The width of the glow as a factor of the ascent of the text. */
    private static final double GLOW_FACTOR = 0.25;

    private TextGlow() {
    }

    /**
     * Draws the glow of a text; the text itself is drawn afterwards.
     * @param layout The text.
     * @param font The font of the text.
     * @param g The graphics.
     * @param x The x of the baseline start.
     * @param y The y of the baseline start.
     * @param glowColor The color of the glow.
     * @param view The view.
     */
    public static void draw(TextLayout layout, Font font, ViewGraphics g, float x, float y, Color glowColor, ViewDefinition view) {
        Shape outline = layout.getOutline(AffineTransform.getTranslateInstance(x, y));
        Color color = g.getColor();
        Stroke stroke = g.getStroke();
        try {
            g.setColor(glowColor);
            g.setStroke(new BasicStroke((float) Math.max(1.0, GLOW_FACTOR * layout.getAscent()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawShape(outline);
            g.fillShape(outline);
        } finally {
            g.setColor(color);
            g.setStroke(stroke);
        }
    }
}
