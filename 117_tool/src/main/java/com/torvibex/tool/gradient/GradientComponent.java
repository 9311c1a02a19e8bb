package com.torvibex.tool.gradient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A component showing a gradient from left to right.
 */
public final class GradientComponent extends JComponent {

    private static final long serialVersionUID = 1L;

    private final Gradient gradient;

    /**
     * @param width the preferred width.
     * @param height the preferred height.
     * @param gradient the gradient.
     */
    public GradientComponent(int width, int height, Gradient gradient) {
        this.gradient = gradient;
        setPreferredSize(new Dimension(width, height));
        setSize(width, height);
        setToolTipText(gradient.getName());
    }

    @Override
    protected void paintComponent(Graphics g) {
        paint(g, gradient, 0, 0, getWidth(), getHeight(), isEnabled());
    }

    /* Paints a gradient into a rectangle. */
    static void paint(Graphics g, Gradient gradient, int x, int y, int width, int height, boolean enabled) {
        for (int i = 0; i < width; i++) {
            Color c = gradient.getColor((width > 1) ? (double)i / (width - 1) : 0.0);
            if (!enabled) {
                int v = (c.getRed() + c.getGreen() + c.getBlue()) / 3;
                c = new Color(v, v, v);
            }
            g.setColor(c);
            g.fillRect(x + i, y, 1, height);
        }
    }
}
