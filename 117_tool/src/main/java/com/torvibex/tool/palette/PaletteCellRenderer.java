/*
 * Draws a palette as equal-width colored cells inside a 2-pixel margin, with a black outline on
 * the selected row. One component serves every row: getListCellRendererComponent only stores the
 * value and the selection flag in fields and returns itself, and paintComponent draws from those
 * fields.
 */
package com.torvibex.tool.palette;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders palettes in lists and combo boxes as a row of color cells; grey when disabled.
 */
public final class PaletteCellRenderer extends JComponent implements ListCellRenderer<Palette> {

    private static final long serialVersionUID = 1L;

    private Palette palette;
    private boolean selected;

    /**
     * Creates the renderer.
     */
    public PaletteCellRenderer() {
        setPreferredSize(new Dimension(120, 18));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Palette> list, Palette value, int index,
            boolean isSelected, boolean cellHasFocus) {
        this.palette = value;
        this.selected = isSelected;
        setToolTipText((value != null) ? value.getName() : null);
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (palette != null) {
            int n = palette.getColorCount();
            int w = getWidth() - 4;
            int h = getHeight() - 4;
            for (int i = 0; i < n; i++) {
                Color c = palette.getColorAt(i);
                if (!isEnabled()) {
                    // Disabled rows use the plain average of red, green and blue, so (200, 0, 0)
                    // becomes gray 66.
                    int v = (c.getRed() + c.getGreen() + c.getBlue()) / 3;
                    c = new Color(v, v, v);
                }
                // Cell edges come from integer division of the whole width, so cells tile with no
                // gaps and the last one ends at getWidth() - 2. For w = 116 and n = 6, cell 0
                // spans 2 to 21 and cell 1 spans 21 to 40.
                int x0 = 2 + i * w / n;
                int x1 = 2 + (i + 1) * w / n;
                g.setColor(c);
                g.fillRect(x0, 2, x1 - x0, h);
            }
        }
        if (selected) {
            g.setColor(Color.BLACK);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
