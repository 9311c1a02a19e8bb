/*
 * Gives buttons a transparent, rollover-aware look whose background is chosen per paint: pressed,
 * then hovered while enabled, then content area filled, each mapping to a top and bottom gradient
 * color. When a pair is chosen, a rounded shape is filled with the gradient and outlined before
 * the basic UI draws the icon and text on top. Text painting is handed to OPaintingUtils along
 * with the text shift offset.
 */
package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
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
 * A toolbar button painted with a vertical gradient. A button whose content area is not filled
 * stays flat until the mouse is over it or it is pressed or selected.
 */
public class OGradientButtonUI extends BasicButtonUI {

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        // Only a margin that is null or set by the look and feel is replaced, so a margin given by
        // the caller is kept.
        if (b.getMargin() == null || b.getMargin() instanceof UIResource) {
            b.setMargin(new InsetsUIResource(3, 5, 3, 5));
        }
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            // A margin border makes the margin set above the button's only border space.
            b.setBorder(new BasicBorders.MarginBorder());
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        Color top = null;
        Color bottom = null;
        // Pressed is checked first, so a pressed button under the mouse gets the active colors; a
        // disabled button under the mouse falls through to the filled case.
        if (OPaintingUtils.isDown(b)) {
            top = OrbitComponents.ACTIVE_TOP_GRADIENT_COLOR;
            bottom = OrbitComponents.ACTIVE_BOTTOM_GRADIENT_COLOR;
        } else if (b.getModel().isRollover() && b.isEnabled()) {
            top = OrbitColor.GRAY_6;
            bottom = OrbitColor.GRAY_5;
        } else if (b.isContentAreaFilled()) {
            top = OrbitColor.GRAY_7;
            bottom = OrbitColor.GRAY_6;
        }
        // Both colors stay null for an unfilled button that is neither pressed nor hovered, so
        // nothing is painted behind the content.
        if (top != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            OPaintingUtils.updateGraphicsToPaintDisabledControlIfNecessary(g2, b);
            // The corner value passed is twice the default rounding, and the segment position
            // client property is passed through as it is.
            Shape shape = OPaintingUtils.createButtonShape(b.getWidth(), b.getHeight(),
                    2 * OrbitComponents.DefaultButtonRounding,
                    b.getClientProperty("JButton.segmentPosition"));
            OPaintingUtils.fillGradient(g2, shape, top, bottom);
            // The outline belongs to the gradient, so it is drawn even with border painting off.
            g2.setColor(OrbitColor.GRAY_4);
            g2.draw(shape);
            g2.dispose();
        }
        // Painting the basic UI last puts the icon and text above the gradient.
        super.paint(g, c);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        OPaintingUtils.paintButtonText(g, b, textRect, text, getTextShiftOffset());
    }
}
