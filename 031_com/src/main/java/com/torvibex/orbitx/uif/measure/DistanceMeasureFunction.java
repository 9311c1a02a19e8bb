/*
 * Lets the user draw a polyline on the 2D map and measures it. Left clicks add points in the
 * view's system coordinates, and the overlay draws them with a segment to the mouse while the line
 * is open. After each click, updateMeasure moves the points into a local metric plane around the
 * first point and passes length, area and angle to the MeasureListeners. activate registers the
 * mouse listeners and the overlay; deactivate removes only the mouse listeners, so the points keep
 * being drawn until close removes the overlay. The fields points, mouse and finished are shared by
 * the mouse handlers, the overlay and updateMeasure.
 */
package com.torvibex.orbitx.uif.measure;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Measure on the 2D map: each left click adds a point of a polyline, a double click ends it (the
 * next click starts a new one). The listeners get the length of the polyline, the area it encloses
 * (from three points) and the angle at its last point (from three points), computed in a metric
 * plane around the first point.
 */
public class DistanceMeasureFunction extends AbstractFunction implements I_MeasureFunction, ToolAction.Listener,
        MouseListener, MouseMotionListener, I_ViewportOverlay {

    /** Name of the function. */
    public static final String NAME = "DistanceMeasure";

    private static final Color LINE_COLOR = Color.YELLOW;

    private final MeasureFunctionGroup group;
    private final ToolAction startAction;
    private final ArrayList<MeasureListener> listeners = new ArrayList<MeasureListener>();

    /* Points of the polyline, in system coordinates of the view. */
    private final ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
    /* The mouse, in system coordinates, while the polyline is open. */
    private Point2D.Double mouse;
    /**
     * Set by a double click; the next single click then clears the old points and starts a new
     * polyline, and mouse moves are ignored while it is set.
     */
    private boolean finished;

    /**
     * @param group The measure function group
     */
    public DistanceMeasureFunction(MeasureFunctionGroup group) {
        this.group = group;
        // The action's listener is this object, so pressing it reaches actionPerformed, which
        // makes this the group manager's active function.
        this.startAction = ToolActionFactory.create("", "torvibex.measure.distance", "Measure",
                "Measure distances, areas and angles", "measure_distance.png", this);
        setActiveCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ToolAction getAction() {
        return startAction;
    }

    @Override
    public ToolAction getStartAction() {
        return startAction;
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("torvibex.measure.distance.description",
                "Click the points to measure, double click to end.");
    }

    @Override
    public void addMeasureListener(MeasureListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        startAction.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == startAction) {
            group.getManager().setActiveFunction(this);
        }
    }

    @Override
    public void activate() {
        I_ViewportComponent component = group.getManager().getViewportComponent();
        component.getComponent().addMouseListener(this);
        component.getComponent().addMouseMotionListener(this);
        // The overlay stays registered after deactivate; only close removes it.
        component.addOverlay(this);
    }

    @Override
    public void deactivate() {
        I_ViewportComponent component = group.getManager().getViewportComponent();
        component.getComponent().removeMouseListener(this);
        component.getComponent().removeMouseMotionListener(this);
        // Clearing mouse drops the open segment to the cursor, so the redraw shows only the
        // clicked points.
        mouse = null;
        component.render(false);
    }

    @Override
    public void close() {
        deactivate();
        group.getManager().getViewportComponent().removeOverlay(this);
        points.clear();
    }

    @Override
    public void clearMeasurement() {
        points.clear();
        mouse = null;
        finished = false;
        // A null function and null values tell the listeners that nothing is measured.
        fireMeasure(null, null, null, null);
        group.getManager().getViewportComponent().render(false);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (!SwingUtilities.isLeftMouseButton(event)) {
            return;
        }
        // Swing reports a double click as a click with count 1 and then one with count 2, so the
        // point was already added by the first; this branch only ends the line. A third quick
        // click (count 3) adds a point again.
        if (event.getClickCount() == 2) {
            finished = true;
            mouse = null;
        } else {
            if (finished) {
                points.clear();
                finished = false;
            }
            // The point is stored in system coordinates, not pixels, so it stays on the same map
            // place when the view pans or zooms.
            points.add(toSystem(event));
        }
        updateMeasure();
        group.getManager().getViewportComponent().render(false);
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // There is no segment to draw before the first point or after the line is finished.
        if (finished || points.isEmpty()) {
            return;
        }
        mouse = toSystem(event);
        group.getManager().getViewportComponent().getComponent().repaint();
    }

    @Override
    public void mouseExited(MouseEvent event) {
        mouse = null;
        group.getManager().getViewportComponent().getComponent().repaint();
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    /**
     * Draw the polyline, and the line to the mouse while it is open.
     */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (points.isEmpty()) {
            return;
        }
        I_ViewportComponent component = group.getManager().getViewportComponent();
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.size(); i++) {
            // The conversion back to component pixels is done on every paint because the view may
            // have changed since the point was clicked.
            Point2D.Double p = component.systemToComponent(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (mouse != null) {
            Point2D.Double p = component.systemToComponent(mouse);
            path.lineTo(p.x, p.y);
        }
        // Hints, color and stroke are set on a copy so that they do not leak into the graphics the
        // viewport goes on drawing with; the finally block disposes the copy.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(LINE_COLOR);
            g.setStroke(new BasicStroke(2.0f));
            g.draw(path);
            for (Point2D.Double point : points) {
                Point2D.Double p = component.systemToComponent(point);
                // A 7 by 7 square centred on the point: from p - 3 to p + 3 on each axis.
                g.fillRect((int) p.x - 3, (int) p.y - 3, 7, 7);
            }
        } finally {
            g.dispose();
        }
    }

    private Point2D.Double toSystem(MouseEvent event) {
        return group.getManager().getViewportComponent().componentToSystem(new Point2D.Double(event.getX(), event.getY()));
    }

    /* Compute the values of the polyline in a metric plane and tell the listeners. */
    private void updateMeasure() {
        if (points.isEmpty()) {
            fireMeasure(null, null, null, null);
            return;
        }
        String crs = group.getManager().getViewDefinition().getCRS();
        Point2D.Double first = points.get(0);
        String metric;
        try {
            // If no metric plane can be made for the view's CRS, an error is printed and the
            // listeners keep their previous values.
            metric = LocalGeoGraphicPlane.createMetricCRS(crs, new Coord3dDouble(first.x, first.y, 0));
        } catch (Exception e) {
            Message.printError("DistanceMeasureFunction", e, "No metric plane for CRS '" + crs + "'");
            return;
        }
        try {
            int n = points.size();
            double[] x = new double[n];
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                // Each point is transformed from the view's CRS into the plane centred on the
                // first point, so the distances are computed in that plane's units.
                Coord3dDouble c = new CRSCoordinate(crs, new Coord3dDouble(points.get(i).x, points.get(i).y, 0))
                        .transformTo(metric).getCoordinate();
                x[i] = c.getX();
                y[i] = c.getY();
            }
            double length = 0;
            for (int i = 1; i < n; i++) {
                // Sum of the segment lengths; for example, points (0,0) and (3,4) give 5.
                length += Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
            }
            Double area = null;
            Double angle = null;
            if (n >= 3) {
                // Shoelace formula over the closed polygon.
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    // The index wraps, so the last point is joined back to the first and the area
                    // is that of the closed polygon. For (0,0), (4,0), (4,3) the terms are 0, 12
                    // and 0, so the sum is 12 and the area is 6.
                    int j = (i + 1) % n;
                    sum += x[i] * y[j] - x[j] * y[i];
                }
                area = Math.abs(sum) / 2.0;
                // Angle at the last point between the last two segments.
                double ax = x[n - 3] - x[n - 2], ay = y[n - 3] - y[n - 2];
                double bx = x[n - 1] - x[n - 2], by = y[n - 1] - y[n - 2];
                // atan2 of the cross and dot products gives the signed angle, and its absolute
                // value lies in 0 to 180 degrees. For (0,0), (4,0), (4,3): a = (-4,0), b = (0,3),
                // cross = -12, dot = 0, angle = 90.
                angle = Math.toDegrees(Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by)));
            }
            fireMeasure(this, length, area, angle);
        } finally {
            // A new local CRS is made on every update, so it is dropped here even when a
            // transformation throws.
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metric), false);
        }
    }

    private void fireMeasure(DistanceMeasureFunction function, Double length, Double area, Double angle) {
        // Listeners are called on a copy of the list, so a listener added during a notification
        // does not disturb the loop.
        for (MeasureListener listener : listeners.toArray(new MeasureListener[0])) {
            listener.measureStateChanged(function, length, area, angle);
        }
    }
}
