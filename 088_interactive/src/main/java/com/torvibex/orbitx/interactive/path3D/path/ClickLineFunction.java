/*
 * Collects left-clicked points on the 2D map, in the path component's reference CRS, and draws
 * them on a viewport overlay as a polyline with a guide segment to the mouse. activate() resets
 * the shared state (points, cursorPoint, activated) and registers the overlay and mouse listeners,
 * and deactivate() undoes both and lets the subclass reset its toggle button. Each click goes
 * through addPoint to the subclass's pointAdded, which sees the whole list and reports when the
 * line is complete. Subclasses then call setPathLine with two of the points to build the draped
 * path.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Base of the 2D-map functions that make a path line from a few clicked points: the clicked
 * points (in the reference CRS, z 0) are drawn with a guide line to the mouse, and the subclass
 * decides after each click whether the line is complete.
 */
abstract class ClickLineFunction extends AbstractFunction implements I_ViewportOverlay, MouseListener, MouseMotionListener {

    protected final ControlManager controlManager;
    private final String name;
    /**
     * Clicked points in click order, each with z 0; cleared on activate and deactivate, so
     * pointAdded only sees the clicks of the current session.
     */
    private final ArrayList<Coord3dDouble> points;
    /**
     * Last mouse position in the reference CRS; it is null until the mouse moves after activation,
     * and then no guide segment is drawn.
     */
    private Coord3dDouble cursorPoint;
    /**
     * Guards the mouse handlers and the overlay, and lets deactivate return at once when it is
     * called again.
     */
    private boolean activated;

    /**
     * @param controlManager main controller
     * @param name name of the function
     */
    ClickLineFunction(ControlManager controlManager, String name) {
        this.controlManager = controlManager;
        this.name = name;
        this.points = new ArrayList<Coord3dDouble>();
    }

    /**
     * A point was clicked.
     * @param points all clicked points so far
     * @return true when the line is complete (the function then stops)
     */
    protected abstract boolean pointAdded(ArrayList<Coord3dDouble> points);

    /** Clear the toggle button of this function in the path component. */
    protected abstract void clearToggleButton();

    private I_ViewportComponent getViewport() {
        return controlManager.getViewportComponent2D();
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return controlManager.getStandardFunctionGroup();
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Image getDisplayIcon() {
        return ControlManager.getConstructionCursorImageName();
    }

    @Override
    public final void setEnabled(boolean enabled) {
    }

    @Override
    public final Cursor getActiveCursor() {
        Cursor cursor = super.getActiveCursor();
        // Falls back to a crosshair when the base class supplies no cursor.
        return cursor != null ? cursor : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    /** Return true while the function is active. */
    public final boolean isActivated() {
        return activated;
    }

    @Override
    public final void activate() {
        Message.print(getClass().getSimpleName(), "Activate Function");
        activated = true;
        points.clear();
        cursorPoint = null;
        getViewport().addOverlay(this);
        getViewport().getComponent().addMouseListener(this);
        getViewport().getComponent().addMouseMotionListener(this);
    }

    @Override
    public final void deactivate() {
        // Returning early keeps a second deactivate from removing listeners again or resetting the
        // toggle button twice.
        if (!activated) {
            return;
        }
        Message.print(getClass().getSimpleName(), "Deactivate Function");
        activated = false;
        getViewport().removeOverlay(this);
        getViewport().getComponent().removeMouseListener(this);
        getViewport().getComponent().removeMouseMotionListener(this);
        points.clear();
        cursorPoint = null;
        clearToggleButton();
        getViewport().getComponent().repaint();
    }

    /**
     * Make the path of a line between two clicked points, draped on the point cloud of the path
     * component, and tell the path listener.
     */
    protected final void setPathLine(Coord3dDouble start, Coord3dDouble end) {
        String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
        double extraZ = controlManager.getPathComponent().getExtraZValue();
        SPath path = new SPath(CoordinateModel.CM_3D);
        // The clicked points carry z 0, so each end gets its height from getDrapedCoordinate on
        // the point cloud with extraZ; moveTo and lineTo form a single two-point segment.
        path.moveTo(ControlManager.getDrapedCoordinate(controlManager.getPathComponent().getPointCloudDataSet(), extraZ, start, referenceCRS));
        path.lineTo(ControlManager.getDrapedCoordinate(controlManager.getPathComponent().getPointCloudDataSet(), extraZ, end, referenceCRS));
        controlManager.getPathController().setPathWithSpatialObject(true, new SpatialLine(path), referenceCRS);
        // The listener is told only after the path controller holds the new line, together with
        // the current thickness.
        controlManager.getPathComponent().informPathListener(true, controlManager.getThickness());
    }

    /**
     * Add a clicked point in the reference CRS; the function stops when the line is complete.
     * @param view view of the map
     * @param x pixel x
     * @param y pixel y
     */
    final void addPoint(ViewDefinition view, double x, double y) {
        String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
        // The pixel position is converted through the current view, and z is set to 0 because the
        // 2D map gives no height.
        Coord2dDouble point = ControlManager.getSystemCoordinate(view, new Point2D.Double(x, y), referenceCRS);
        points.add(new Coord3dDouble(point.getX(), point.getY(), 0.0));
        // The whole list is passed so the subclass decides by its size, e.g. the two-point variant
        // completes on the second click and the perpendicular one on the fourth.
        if (pointAdded(points)) {
            // The points are not cleared here; they stay until deactivate runs.
            controlManager.setPanFunction();
        }
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
        // Nothing is drawn before the first click, even if the mouse has already moved.
        if (!activated || points.isEmpty()) {
            return;
        }
        // Stroke and composite are saved here and restored in the finally block, so later overlays
        // keep their own settings.
        Stroke stroke = g.getStroke();
        Composite composite = g.getComposite();
        try {
            String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
            g.setColor(ControlManager.getColor());
            g.setStroke(new BasicStroke(ControlManager.getStroke()));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ControlManager.getComposite()));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A copy is made so the cursor point is appended for drawing only and never joins the
            // clicked points.
            ArrayList<Coord3dDouble> drawn = new ArrayList<Coord3dDouble>(points);
            if (cursorPoint != null) {
                drawn.add(cursorPoint);
            }
            // The first point gets only a dot, and each later point gets a segment from the one
            // before; two clicks plus a cursor point give 3 dots and 2 segments.
            Coord2dDouble previous = null;
            for (Coord3dDouble point : drawn) {
                Coord2dDouble pixel = ControlManager.getRenderCoordinate(view, point, referenceCRS);
                if (previous != null) {
                    g.drawLine((int) previous.getX(), (int) previous.getY(), (int) pixel.getX(), (int) pixel.getY());
                }
                // The 7-pixel dot is offset by 3 so the point falls in its centre pixel (3 + 1 +
                // 3).
                g.fillOval((int) pixel.getX() - 3, (int) pixel.getY() - 3, 7, 7);
                previous = pixel;
            }
        } catch (Exception e) {
            Message.printError(getClass().getSimpleName(), e, "Error while render");
        } finally {
            g.setStroke(stroke);
            g.setComposite(composite);
        }
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        // Only left clicks add points; other buttons and clicks while inactive are ignored.
        if (!activated || !SwingUtilities.isLeftMouseButton(event)) {
            return;
        }
        addPoint(getViewport().getViewDefinition(), event.getX(), event.getY());
        // The repaint shows the new point at once, before the next mouse move.
        getViewport().getComponent().repaint();
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
        if (!activated) {
            return;
        }
        String referenceCRS = controlManager.getPathComponent().getReferenceCRS();
        Coord2dDouble point = ControlManager.getSystemCoordinate(getViewport().getViewDefinition(),
                new Point2D.Double(event.getX(), event.getY()), referenceCRS);
        // Stored with z 0 like the clicked points, so the guide segment is projected the same way.
        cursorPoint = new Coord3dDouble(point.getX(), point.getY(), 0.0);
        getViewport().getComponent().repaint();
    }

    /**
     * Drags are ignored, and Swing sends no mouseMoved while a button is held, so the guide line
     * does not follow a drag.
     */
    @Override
    public final void mouseDragged(MouseEvent event) {
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    }

    @Override
    public final void mouseEntered(MouseEvent event) {
    }

    @Override
    public final void mouseExited(MouseEvent event) {
    }
}
