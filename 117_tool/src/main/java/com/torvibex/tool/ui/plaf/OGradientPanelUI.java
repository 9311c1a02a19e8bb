/*
 * Replaces an opaque panel's plain background fill with a vertical gradient, from the active top
 * color at y 0 to the active bottom color at the panel's height, and then paints as usual; a
 * non-opaque panel gets no fill.
 */
package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * A panel whose background is a vertical gradient in the active gradient colors.
 */
public class OGradientPanelUI extends BasicPanelUI {

    @Override
    public void update(Graphics g, JComponent c) {
        if (c.isOpaque()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(new GradientPaint(0, 0, OrbitComponents.ACTIVE_TOP_GRADIENT_COLOR,
                    0, c.getHeight(), OrbitComponents.ACTIVE_BOTTOM_GRADIENT_COLOR));
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());
            g2.dispose();
        }
        paint(g, c);
    }
}
