package com.torvibex.orbitx.uif.viewport.snap;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeMap;

import javax.swing.Timer;

/**
 * Shows where a point snapped in a 3D viewer: a dot at the point that shrinks and fades out in
 * a short time, after which it removes itself from the viewer.
 */
public final class SnapAnimation3D implements I_ViewportOverlay, ActionListener {

    /** The number of animation steps */
    private static final int STEPS = 10;
    /** The time between two steps in milliseconds */
    private static final int STEP_TIME = 50;
    /** The radius of the dot in pixels at the first step */
    private static final double RADIUS = 8.0;

    private ViewerComponent viewerComponent;
    private OPoint3D point;
    private Color color;
    /** The current step */
    private int step;
    private Timer timer;

    /**
     * Start the animation.
     * @param viewerComponent - the viewer component to show the animation in
     * @param point - the snapped world point
     * @param color - the color of the dot
     */
    public SnapAnimation3D(ViewerComponent viewerComponent, OPoint3D point, Color color) {
        this.viewerComponent = viewerComponent;
        this.point = point;
        this.color = (color == null) ? Color.DARK_GRAY : color;
        this.step = 0;
        viewerComponent.addDynamicViewOverlay(this);
        timer = new Timer(STEP_TIME, this);
        timer.start();
        viewerComponent.getComponent().repaint();
    }

    /** Go to the next step; after the last step the dot is removed. */
    @Override
    public void actionPerformed(ActionEvent e) {
        step++;
        if (step >= STEPS) {
            timer.stop();
            viewerComponent.removeDynamicViewOverlay(this);
        }
        viewerComponent.getComponent().repaint();
    }

    /** Draw the dot at the pixel of the point. */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (step >= STEPS) {
            return;
        }
        OPoint3D pixel = OPoint3D.create();
        if (!viewDefinition.getProjection().worldToPixel(point, pixel)) {
            return;
        }
        double fraction = 1.0 - (double) step / STEPS;
        double radius = RADIUS * fraction;
        int alpha = (int) Math.round(255 * fraction);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        graphics.fill(new java.awt.geom.Ellipse2D.Double(pixel.getX() - radius, pixel.getY() - radius, 2 * radius, 2 * radius));
    }
}
