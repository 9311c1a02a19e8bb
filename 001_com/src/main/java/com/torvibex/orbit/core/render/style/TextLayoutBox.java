package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.support.Blur;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The box around a label, optionally with rounded corners and a pointer to a callout point.
 */
public final class TextLayoutBox {

    private TextLayoutBox() {
    }

    /** Builds the outline of the box (with its pointer) in the coordinates of the label. */
    private static Shape createShape(TextLayoutLineList geometry, double margin, double dx, double dy, Point2D callout, boolean rounded) {
        double x = dx - margin, y = dy - margin, w = geometry.getWidth() + 2 * margin, h = geometry.getHeight() + 2 * margin;
        Shape box = rounded ? new RoundRectangle2D.Double(x, y, w, h, 2 * margin, 2 * margin) : new Rectangle2D.Double(x, y, w, h);
        if (callout == null) {
            return box;
        }
        Area area = new Area(box);
        // The pointer leaves the box from its center towards the callout point, as wide as the margin
        double cx = x + 0.5 * w, cy = y + 0.5 * h;
        double vx = callout.getX() - cx, vy = callout.getY() - cy;
        double length = Math.hypot(vx, vy);
        if (length > 0.0) {
            double half = Math.max(margin, 0.1 * Math.min(w, h));
            double nx = -vy / length * half, ny = vx / length * half;
            Path2D.Double pointer = new Path2D.Double();
            pointer.moveTo(cx + nx, cy + ny);
            pointer.lineTo(callout.getX(), callout.getY());
            pointer.lineTo(cx - nx, cy - ny);
            pointer.closePath();
            area.add(new Area(pointer));
        }
        return area;
    }

    /**
     * Returns the outline of the box.
     * @param geometry The label.
     * @param margin The margin around the label.
     * @param dx The x offset.
     * @param dy The y offset.
     * @param callout The callout point in the coordinates of the label (null for none).
     * @param rounded True for rounded corners.
     * @return The outline as a path.
     */
    public static SPath createPath(TextLayoutLineList geometry, double margin, double dx, double dy, Point2D callout, boolean rounded) {
        ArrayList<SPart> parts = new ArrayList<SPart>();
        ArrayList<Coord2dDouble> current = new ArrayList<Coord2dDouble>();
        double[] c = new double[6];
        for (PathIterator it = createShape(geometry, margin, dx, dy, callout, rounded).getPathIterator(null, 0.05 * Math.max(margin, 1.0e-3));
            !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO && !current.isEmpty()) {
                parts.add(SPart.fromCoordinates(current.toArray(new Coord2dDouble[0]), true));
                current.clear();
            }
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                current.add(new Coord2dDouble(c[0], c[1]));
            }
        }
        if (!current.isEmpty()) {
            parts.add(SPart.fromCoordinates(current.toArray(new Coord2dDouble[0]), true));
        }
        return SPath.fromParts(parts.toArray(new SPart[0]));
    }

    /**
     * Draws the box of a label (the label itself is drawn separately).
     * @param geometry The label.
     * @param margin The margin around the label.
     * @param g The graphics.
     * @param dx The x offset.
     * @param dy The y offset.
     * @param fill The fill color (null for none).
     * @param line The outline color (null for none).
     * @param lineWidth The width of the outline.
     * @param callout The callout point in the coordinates of the label (null for none).
     * @param blur True to draw the box as a blurred shadow.
     * @param shadowColor The color of the shadow.
     * @param rounded True for rounded corners.
     * @param view The view.
     * @param blurIterations The number of blur iterations.
     * @param hints The shadow hints (may be null).
     */
    public static void render(TextLayoutLineList geometry, double margin, ViewGraphics g, double dx, double dy, Color fill, Color line,
        double lineWidth, Point2D callout, boolean blur, Color shadowColor, boolean rounded, ViewDefinition view, int blurIterations,
        HashMap<String, Object> hints) {
        Shape shape = createShape(geometry, margin, dx, dy, callout, rounded);
        if (blur) {
            Blur.renderShapeBlur(shape, g, view, blurIterations, shadowColor);
            return;
        }
        Color color = g.getColor();
        Stroke stroke = g.getStroke();
        try {
            if (fill != null) {
                g.setColor(fill);
                g.fillShape(shape);
            }
            if (line != null) {
                g.setColor(line);
                g.setStroke(new BasicStroke((float) lineWidth));
                g.drawShape(shape);
            }
        } finally {
            g.setColor(color);
            g.setStroke(stroke);
        }
    }
}
