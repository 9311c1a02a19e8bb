/*
 * Paints a tab-shaped background, rounded only at the top, under the standard button content, then
 * leaves icon and text to BasicButtonUI with text colored by OPaintingUtils.paintButtonText.
 * Active tabs get the lighter fill; an inactive toggle is filled only while hovered and enabled,
 * which relies on the rollover tracking switched on in installDefaults.
 */
package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button drawn as a tab with rounded top corners. A toggle button looks like the selected tab
 * when selected; any other button always looks like the selected tab.
 */
public class OTabButtonUI extends BasicButtonUI {

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        if (b.getMargin() == null || b.getMargin() instanceof UIResource) {
            b.setMargin(new InsetsUIResource(4, 10, 4, 10));
        }
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            b.setBorder(new BasicBorders.MarginBorder());
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        // A plain JButton counts as active at all times; a JToggleButton only while selected.
        boolean active = b.getModel().isSelected() || !(b instanceof JToggleButton);
        if (active || (b.getModel().isRollover() && b.isEnabled())) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            OPaintingUtils.updateGraphicsToPaintDisabledControlIfNecessary(g2, b);
            // The rounded rectangle reaches below the button so only the top corners are round.
            float arc = 2 * OrbitComponents.DefaultTabRounding;
            // With height 20 and arc 8 the shape is 28 tall, so its round bottom corners lie below
            // the button.
            Area tab = new Area(new RoundRectangle2D.Float(0, 0, b.getWidth(), b.getHeight() + arc,
                    arc, arc));
            // Clipping to the button bounds cuts those bottom corners off, leaving square ones.
            tab.intersect(new Area(new Rectangle(0, 0, b.getWidth(), b.getHeight())));
            // Active tabs use GRAY_7, hovered inactive ones GRAY_6.
            g2.setColor(active ? OrbitColor.GRAY_7 : OrbitColor.GRAY_6);
            g2.fill(tab);
            g2.dispose();
        }
        super.paint(g, c);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        OPaintingUtils.paintButtonText(g, b, textRect, text, getTextShiftOffset());
    }
}
