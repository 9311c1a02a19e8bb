package com.torvibex.tool.ui.border;

import com.torvibex.tool.ui.OrbitColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A border that fills a rounded rectangle behind the component, paints the area around it (the
 * corners and the outer spacing) in a second color, and can show a title at the top.
 */
public class RoundLineBorder extends AbstractBorder {

    /** Space in pixels above and below the title text. */
    private static final int TITLE_GAP = 2;

    /** Corner diameter in pixels; 0 gives square corners. */
    private float rounding;
    /** Color of the rounded area, or null for none. */
    private Color fillColor;
    /** Color around the rounded area, or null for none. */
    private Color outerColor;
    /** Space between the rounded edge and the content. */
    private Insets innerSpacing;
    /** Space between the component edge and the rounded area. */
    private Insets outerSpacing;
    /** Title, or null for none. */
    private String title;
    /** Title color, or null for the default. */
    private Color titleColor;
    /** When false nothing is painted and the title takes no space. */
    private boolean renderBorder = true;

    /**
     * Creates a border without spacing.
     *
     * @param rounding   Corner diameter in pixels.
     * @param fillColor  Color of the rounded area.
     * @param outerColor Color around the rounded area.
     */
    public RoundLineBorder(float rounding, Color fillColor, Color outerColor) {
        this(rounding, fillColor, outerColor, null, null);
    }

    /**
     * Creates a border.
     *
     * @param rounding     Corner diameter in pixels.
     * @param fillColor    Color of the rounded area.
     * @param outerColor   Color around the rounded area.
     * @param innerSpacing Space inside the rounded area, null for none.
     * @param outerSpacing Space outside the rounded area, null for none.
     */
    public RoundLineBorder(float rounding, Color fillColor, Color outerColor,
                           Insets innerSpacing, Insets outerSpacing) {
        this.rounding = rounding;
        this.fillColor = fillColor;
        this.outerColor = outerColor;
        setInnerSpacing(innerSpacing);
        setOuterSpacing(outerSpacing);
    }

    /**
     * Sets the title shown at the top, null for none.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the title color, null for the default gray.
     */
    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    /**
     * Sets the space inside the rounded area, null for none.
     */
    public void setInnerSpacing(Insets innerSpacing) {
        // Copied, since callers share Insets objects between borders.
        this.innerSpacing = innerSpacing == null ? new Insets(0, 0, 0, 0) : (Insets) innerSpacing.clone();
    }

    /**
     * Sets the space outside the rounded area, null for none.
     */
    public void setOuterSpacing(Insets outerSpacing) {
        this.outerSpacing = outerSpacing == null ? new Insets(0, 0, 0, 0) : (Insets) outerSpacing.clone();
    }

    /**
     * Turns painting on or off. A border that is not rendered keeps only its spacing.
     */
    public void setRenderBorder(boolean renderBorder) {
        this.renderBorder = renderBorder;
    }

    /**
     * @return The corner diameter in pixels.
     */
    protected float getRounding() {
        return rounding;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = outerSpacing.top + innerSpacing.top + getTitleHeight(c);
        insets.left = outerSpacing.left + innerSpacing.left;
        insets.bottom = outerSpacing.bottom + innerSpacing.bottom;
        insets.right = outerSpacing.right + innerSpacing.right;
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (!renderBorder) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle bounds = new Rectangle(x + outerSpacing.left, y + outerSpacing.top,
                    width - outerSpacing.left - outerSpacing.right,
                    height - outerSpacing.top - outerSpacing.bottom);
            if (bounds.width <= 0 || bounds.height <= 0) {
                return;
            }
            Shape shape;
            if (rounding > 0) {
                shape = new RoundRectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height,
                        rounding, rounding);
            } else {
                shape = bounds;
            }

            // The corners and the outer spacing.
            if (outerColor != null && outerColor.getAlpha() > 0) {
                Area outside = new Area(new Rectangle(x, y, width, height));
                outside.subtract(new Area(shape));
                g2.setColor(outerColor);
                g2.fill(outside);
            }

            paintBackground(g2, shape, bounds);

            // The title sits in a band at the top of the rounded area.
            int titleHeight = getTitleHeight(c);
            if (titleHeight > 0) {
                Font font = getTitleFont(c);
                FontMetrics fm = g2.getFontMetrics(font);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(font);
                g2.setColor(titleColor != null ? titleColor : OrbitColor.GRAY_1);
                int tx = bounds.x + Math.max(innerSpacing.left, Math.round(rounding / 2));
                int ty = bounds.y + TITLE_GAP + fm.getAscent();
                g2.drawString(title, tx, ty);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Paints the rounded area.
     *
     * @param g2     The graphics.
     * @param shape  The rounded area.
     * @param bounds The bounds of the rounded area.
     */
    protected void paintBackground(Graphics2D g2, Shape shape, Rectangle bounds) {
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fill(shape);
        }
    }

    /**
     * @return The height of the title band, 0 when there is no title to show.
     */
    private int getTitleHeight(Component c) {
        if (!renderBorder || title == null || title.length() == 0) {
            return 0;
        }
        FontMetrics fm = c.getFontMetrics(getTitleFont(c));
        return fm.getHeight() + 2 * TITLE_GAP;
    }

    /**
     * @return The bold font of the title, derived from the component's font.
     */
    private static Font getTitleFont(Component c) {
        Font font = c.getFont();
        if (font == null) {
            font = UIManager.getFont("Label.font");
        }
        if (font == null) {
            font = new Font(Font.DIALOG, Font.PLAIN, 12);
        }
        return font.deriveFont(Font.BOLD);
    }
}
