package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A flat button showing only its icon, with any text below it. It is shaded only while pressed
 * or selected.
 */
public class OImageButtonUI extends BasicButtonUI {

    /** Corner diameter of the shading. */
    private static final float ARC = 6f;

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        if (b.getMargin() == null || b.getMargin() instanceof UIResource) {
            b.setMargin(getDefaultMargin());
        }
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            b.setBorder(new BasicBorders.MarginBorder());
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        if (OPaintingUtils.isDown(b)) {
            paintShade(g, b, OrbitColor.GRAY_SHADE2);
        } else if (isShadedOnRollover() && b.getModel().isRollover() && b.isEnabled()) {
            paintShade(g, b, OrbitColor.GRAY_SHADE1);
        }
        super.paint(g, c);
    }

    /**
     * @return The margin of buttons that have none of their own.
     */
    protected InsetsUIResource getDefaultMargin() {
        return new InsetsUIResource(2, 2, 2, 2);
    }

    /**
     * @return True when the button is also shaded while the mouse is over it.
     */
    protected boolean isShadedOnRollover() {
        return false;
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        OPaintingUtils.paintButtonText(g, b, textRect, text, getTextShiftOffset());
    }

    /**
     * Fills the button area with a translucent shade.
     */
    private static void paintShade(Graphics g, AbstractButton b, java.awt.Color shade) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(shade);
        g2.fill(new RoundRectangle2D.Float(0, 0, b.getWidth(), b.getHeight(), ARC, ARC));
        g2.dispose();
    }
}
