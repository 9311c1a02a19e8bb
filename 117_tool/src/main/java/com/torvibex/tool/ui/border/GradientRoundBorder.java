package com.torvibex.tool.ui.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A round border whose area is filled with a vertical gradient and may be outlined.
 */
public class GradientRoundBorder extends RoundLineBorder {

    /** Color at the top of the area. */
    private Color startColor;
    /** Color at the bottom of the area. */
    private Color endColor;
    /** Outline color, or null for no outline. */
    private Color lineColor;

    /**
     * Creates a border without spacing.
     *
     * @param rounding   Corner diameter in pixels.
     * @param startColor Color at the top.
     * @param endColor   Color at the bottom.
     * @param lineColor  Outline color, null for none.
     * @param outerColor Color around the rounded area, null for none.
     */
    public GradientRoundBorder(float rounding, Color startColor, Color endColor,
                               Color lineColor, Color outerColor) {
        this(rounding, startColor, endColor, lineColor, outerColor, null, null);
    }

    /**
     * Creates a border.
     *
     * @param rounding     Corner diameter in pixels.
     * @param startColor   Color at the top.
     * @param endColor     Color at the bottom.
     * @param lineColor    Outline color, null for none.
     * @param outerColor   Color around the rounded area, null for none.
     * @param innerSpacing Space inside the rounded area, null for none.
     * @param outerSpacing Space outside the rounded area, null for none.
     */
    public GradientRoundBorder(float rounding, Color startColor, Color endColor,
                               Color lineColor, Color outerColor,
                               Insets innerSpacing, Insets outerSpacing) {
        super(rounding, startColor, outerColor, innerSpacing, outerSpacing);
        this.startColor = startColor;
        this.endColor = endColor;
        this.lineColor = lineColor;
    }

    @Override
    protected void paintBackground(Graphics2D g2, Shape shape, Rectangle bounds) {
        if (startColor != null && endColor != null) {
            g2.setPaint(new GradientPaint(0, bounds.y, startColor, 0, bounds.y + bounds.height, endColor));
            g2.fill(shape);
        } else {
            // With one color missing the area is filled plainly.
            super.paintBackground(g2, shape, bounds);
        }
        if (lineColor != null) {
            g2.setColor(lineColor);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(shape);
        }
    }
}
