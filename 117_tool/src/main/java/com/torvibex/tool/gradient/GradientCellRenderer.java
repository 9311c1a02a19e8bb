/*
 * Uses one component for every list or combo box cell: getListCellRendererComponent stores the
 * cell's gradient and selection in fields, and the later paintComponent call draws the bar from
 * them, with a black frame around the selected cell.
 */
package com.torvibex.tool.gradient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders gradients in lists and combo boxes as a color bar; grey when disabled.
 */
public final class GradientCellRenderer extends JComponent implements ListCellRenderer<Gradient> {

    private static final long serialVersionUID = 1L;

    /**
     * Null for an empty cell; then the bar is skipped and only the frame may be drawn.
     */
    private Gradient gradient;
    private boolean selected;

    /**
     * Creates the renderer.
     */
    public GradientCellRenderer() {
        setPreferredSize(new Dimension(120, 18));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Gradient> list, Gradient value, int index,
            boolean isSelected, boolean cellHasFocus) {
        this.gradient = value;
        this.selected = isSelected;
        setToolTipText((value != null) ? value.getName() : null);
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Insets the bar by 2 pixels on each side, so a 120x18 cell gets a 116x14 bar.
        if (gradient != null) GradientComponent.paint(g, gradient, 2, 2, getWidth() - 4, getHeight() - 4, isEnabled());
        if (selected) {
            g.setColor(Color.BLACK);
            // Width minus one keeps the frame's right and bottom edges inside the component.
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
