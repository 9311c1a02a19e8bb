package com.torvibex.orbit.core.rendergl.graphics;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The Swing component that shows the frames of the software renderer.
 */
public class GLComponent extends JComponent {

    private static final long serialVersionUID = 1L;

    /** The last finished frame. */
    private transient BufferedImage frame;

    /**
     * Create an empty component.
     */
    public GLComponent() {
        this.frame = null;
        setOpaque(true);
    }

    /**
     * Check if frames are drawn by graphics hardware; the software renderer never is.
     */
    public boolean isHardwareAccelerated() {
        return false;
    }

    /**
     * Create a frame image of the component size (at least 1x1).
     */
    public BufferedImage createFrameImage() {
        return new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Get the last finished frame, or null.
     */
    public synchronized BufferedImage getFrame() {
        return frame;
    }

    /**
     * Show a finished frame.
     */
    public void setFrame(BufferedImage frame) {
        synchronized (this) {
            this.frame = frame;
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        BufferedImage image = getFrame();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null)
            g.drawImage(image, 0, 0, null);
    }
}
