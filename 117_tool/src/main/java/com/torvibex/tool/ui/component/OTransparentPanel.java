package com.torvibex.tool.ui.component;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel painted, with all its children, at a given opacity.
 */
public class OTransparentPanel extends JPanel {

    /** Opacity, 0 (invisible) to 1 (opaque). */
    private float alpha = 1f;

    /**
     * Creates the panel.
     *
     * @param layout The layout.
     */
    public OTransparentPanel(LayoutManager layout) {
        super(layout);
        // What lies below shows through, so the panel never counts as opaque.
        setOpaque(false);
    }

    /**
     * Sets the opacity.
     *
     * @param alpha Opacity, 0 (invisible) to 1 (opaque).
     */
    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            super.paint(g2);
        } finally {
            g2.dispose();
        }
    }
}
