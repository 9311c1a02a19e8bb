package com.torvibex.orbitx.interactive.support.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.TransformManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;

/**
 * Draws the lines of an object being edited on a 2D viewport, from coordinates in the CRS of
 * the view, with a handle on each point.
 */
public final class Line2DRenderer {

    /** Colour of the lines. */
    private static final Color LINE_COLOR = new Color(0, 0, 255);
    /** Size in pixels of the point handles. */
    private static final double HANDLE_SIZE = 6.0;

    private final I_ViewportComponent viewport;

    /**
     * @param viewport the viewport drawn on (its transform places the points)
     * @param transformManager transform manager of the editor of the viewport
     */
    public Line2DRenderer(I_ViewportComponent viewport, TransformManager transformManager) {
        this.viewport = viewport;
    }

    /**
     * Draw connected lines.
     * @param g graphics of the viewport
     * @param coordinates points in the CRS of the view
     * @param closed true to draw back to the first point
     */
    public void renderLines(Graphics2D g, Coordinate[] coordinates, boolean closed) {
        if (coordinates == null || coordinates.length == 0) {
            return;
        }
        Stroke stroke = g.getStroke();
        Color color = g.getColor();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(2.0f));
            g.setColor(LINE_COLOR);
            Point2D.Double[] pixels = new Point2D.Double[coordinates.length];
            for (int i = 0; i < coordinates.length; i++) {
                pixels[i] = viewport.systemToComponent(new Point2D.Double(coordinates[i].getX(), coordinates[i].getY()));
            }
            for (int i = 1; i < pixels.length; i++) {
                g.drawLine((int) pixels[i - 1].x, (int) pixels[i - 1].y, (int) pixels[i].x, (int) pixels[i].y);
            }
            if (closed && pixels.length > 2) {
                Point2D.Double last = pixels[pixels.length - 1];
                g.drawLine((int) last.x, (int) last.y, (int) pixels[0].x, (int) pixels[0].y);
            }
            int size = (int) HANDLE_SIZE;
            for (Point2D.Double pixel : pixels) {
                g.fillRect((int) pixel.x - size / 2, (int) pixel.y - size / 2, size, size);
            }
        } finally {
            g.setStroke(stroke);
            g.setColor(color);
        }
    }

    /** Repaint the viewport. */
    public void repaint() {
        viewport.getComponent().repaint();
    }
}
