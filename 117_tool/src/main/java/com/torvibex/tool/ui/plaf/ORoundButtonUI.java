/*
 * Paints a rounded, light-gradient background and outline under the standard button content, then
 * lets BasicButtonUI draw the icon and text, with text colored through
 * OPaintingUtils.paintButtonText. installDefaults must run first: it turns on rollover tracking,
 * which the outline color depends on, and swaps in a margin-only border. The shape comes from
 * OPaintingUtils.createButtonShape, so segmented buttons square their joined corners.
 */
package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button with a light gradient and rounded corners. Buttons joined in a row (client property
 * "JButton.segmentPosition" set to "first", "middle" or "last") keep square corners where they
 * meet.
 */
public class ORoundButtonUI extends BasicButtonUI {

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        // Only a null or look-and-feel margin is replaced; a margin the caller set stays.
        if (b.getMargin() == null || b.getMargin() instanceof UIResource) {
            b.setMargin(new InsetsUIResource(3, 6, 3, 6));
        }
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            // The border is only the margin; the outline is painted with the background.
            b.setBorder(new BasicBorders.MarginBorder());
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        if (b.isContentAreaFilled()) {
            // A copy carries the antialiasing and disabled transparency, so super.paint below
            // draws text and icon with the original graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            OPaintingUtils.updateGraphicsToPaintDisabledControlIfNecessary(g2, b);
            // The arc is a diameter, hence twice the rounding; a "first" segment gets its right
            // half filled square, a "middle" one becomes a plain rectangle.
            Shape shape = OPaintingUtils.createButtonShape(b.getWidth(), b.getHeight(),
                    2 * OrbitComponents.DefaultButtonRounding,
                    b.getClientProperty("JButton.segmentPosition"));
            // Down means armed and pressed, or selected, so a selected toggle stays dark.
            if (OPaintingUtils.isDown(b)) {
                OPaintingUtils.fillGradient(g2, shape, OrbitColor.GRAY_5, OrbitColor.GRAY_4);
            } else {
                OPaintingUtils.fillGradient(g2, shape, OrbitColor.GRAY_7, OrbitColor.GRAY_6);
            }
            if (b.isBorderPainted()) {
                // Rollover is reported only because installDefaults enabled it.
                g2.setColor(b.getModel().isRollover() ? OrbitColor.GRAY_3 : OrbitColor.GRAY_4);
                g2.draw(shape);
            }
            g2.dispose();
        }
        // Runs after the background so icon and text land on top of it.
        super.paint(g, c);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        OPaintingUtils.paintButtonText(g, b, textRect, text, getTextShiftOffset());
    }
}
