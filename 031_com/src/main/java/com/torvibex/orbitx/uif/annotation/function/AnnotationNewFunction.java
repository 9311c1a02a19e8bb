/*
 * Lets the user draw a new annotation in the viewport and hands the finished geometry to the
 * group. activate registers the object as mouse listener and overlay, and deactivate removes them.
 * The mouse handlers collect clicked or dragged points in system units in a shared list until the
 * type's rule is met. create then turns the list into a point, line or area and clears it for the
 * next annotation. Meanwhile renderViewportOverlay draws the list as a dashed red path that
 * follows the mouse.
 */
package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Draws a new annotation of the type chosen with one of the "new" actions of the group:
 * <ul>
 * <li>points, notes, texts and text boxes: one click;</li>
 * <li>lines, arrows, dimensions, rectangles (two corners), circles (center and a point on it) and
 * callouts (the point, then the text): two clicks;</li>
 * <li>areas: a click per vertex, a double click to close;</li>
 * <li>freehand lines: drag.</li>
 * </ul>
 * A right click cancels the annotation being drawn.
 */
public final class AnnotationNewFunction extends AbstractFunction implements MouseListener, MouseMotionListener,
        I_ViewportOverlay {

    /**
     * Returned by getName.
     */
    public static final String NAME = "AnnotationNew";

    /* Vertices of a circle. */
    private static final int CIRCLE_VERTICES = 36;

    /* Minimal distance in pixels between two points of a freehand line. */
    private static final double FREEHAND_STEP = 3.0;

    private final AnnotationFunctionGroup group;
    /**
     * Annotation type code: type / 100 is the family and type % 100 the kind, as split in
     * getClickCount and create; set through setType.
     */
    private int type;
    /* The clicked points, in system units. */
    private final ArrayList<Point2D.Double> points;
    /* The mouse position in system units, null outside the viewport. */
    private Point2D.Double mouse;
    /**
     * Screen pixel of the last freehand point kept; non-null only from a left press on type 202
     * until the release.
     */
    private Point lastFreehandPixel;

    AnnotationNewFunction(AnnotationFunctionGroup group) {
        this.group = group;
        this.points = new ArrayList<Point2D.Double>();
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
    public void setEnabled(boolean enabled) {
    }

    /* Draw annotations of a type from now on. */
    void setType(int type) {
        // Clearing the points keeps a partly drawn annotation of the old type from being finished
        // as the new type.
        this.type = type;
        points.clear();
    }

    private I_ViewportComponent getComponent() {
        return group.getManager().getViewportComponent();
    }

    @Override
    public void activate() {
        setActiveCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // Starts each activation with no pending points.
        points.clear();
        getComponent().addOverlay(this);
        getComponent().getComponent().addMouseListener(this);
        getComponent().getComponent().addMouseMotionListener(this);
    }

    @Override
    public void deactivate() {
        getComponent().getComponent().removeMouseListener(this);
        getComponent().getComponent().removeMouseMotionListener(this);
        // Clearing points and mouse after removal leaves nothing to draw if the overlay is added
        // again.
        getComponent().removeOverlay(this);
        points.clear();
        mouse = null;
    }

    /* Clicks needed by the type; 0 for areas (closed by a double click) and freehand lines. */
    private int getClickCount() {
        // Example: type 403 is family 4, kind 3, so two clicks; type 501 is family 5, kind 1, so
        // one.
        int kind = type % 100;
        switch (type / 100) {
            case 1:
                return 1;
            case 2:
                // Types 202 and 301 return 0, but mouseClicked handles them before this count is
                // used.
                return type == 202 ? 0 : 2;
            case 3:
                return type == 301 ? 0 : 2;
            case 4:
            case 5:
                return (kind == 3 || kind == 5) ? 2 : 1;
            default:
                return 1;
        }
    }

    private Point2D.Double toSystem(Point point) {
        // Converts a component pixel to system units for storage; the overlay converts back with
        // systemToComponent.
        return PlacePointFunction.screenToSystem(getComponent(), point, false);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // A right click drops the pending points of any type without creating anything.
        if (SwingUtilities.isRightMouseButton(event)) {
            points.clear();
            repaint();
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(event) || type == 202) {
            return;
        }
        if (type == 301) {
            // Swing reports a double click as a click with count 1 followed by one with count 2.
            // The first already added a vertex, so this second one only closes the area, and only
            // with at least three vertices.
            if (event.getClickCount() == 2) {
                if (points.size() >= 3) {
                    create();
                }
                return;
            }
            points.add(toSystem(event.getPoint()));
            repaint();
            return;
        }
        points.add(toSystem(event.getPoint()));
        // For a two-click type the first click waits here and the second reaches the count and
        // creates.
        if (points.size() >= getClickCount()) {
            create();
        }
        repaint();
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // A press starts a new freehand stroke, dropping any earlier points of this type.
        if (type == 202 && SwingUtilities.isLeftMouseButton(event)) {
            points.clear();
            points.add(toSystem(event.getPoint()));
            lastFreehandPixel = event.getPoint();
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        mouse = toSystem(event.getPoint());
        if (type == 202 && lastFreehandPixel != null && !points.isEmpty()
                && lastFreehandPixel.distance(event.getPoint()) >= FREEHAND_STEP) {
            points.add(mouse);
            lastFreehandPixel = event.getPoint();
        }
        repaint();
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        // The null check ignores releases that did not end a left-button freehand press. A stroke
        // of a single point, a press without movement, is discarded.
        if (type == 202 && lastFreehandPixel != null) {
            lastFreehandPixel = null;
            if (points.size() >= 2) {
                create();
            } else {
                points.clear();
            }
            repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        mouse = toSystem(event.getPoint());
        // With no pending points there is no rubber band line, so no repaint is needed.
        if (!points.isEmpty()) {
            repaint();
        }
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
        // A null mouse stops the overlay from drawing the line to the pointer.
        mouse = null;
        repaint();
    }

    private void repaint() {
        getComponent().getComponent().repaint();
    }

    /* Create the annotation from the clicked points, then start a new one. */
    private void create() {
        // The list is copied so points can be cleared first, leaving the function ready for the
        // next annotation.
        ArrayList<Point2D.Double> clicked = new ArrayList<Point2D.Double>(points);
        points.clear();
        CoordinateModel model = CoordinateModel.CM_2D;
        Point2D.Double first = clicked.get(0);
        SpatialObject geometry;
        Point2D offset = null;
        int family = type / 100;
        // Point families keep only the first click. A second click becomes an offset vector: first
        // (2,3), second (5,7) gives offset (3,4).
        if (family == 1 || family == 4 || family == 5) {
            geometry = SpatialPoint.create(model, model.createXY(first.x, first.y));
            if (clicked.size() > 1) {
                Point2D.Double second = clicked.get(1);
                offset = new Point2D.Double(second.x - first.x, second.y - first.y);
            }
        } else if (type == 302) {
            Point2D.Double second = clicked.get(1);
            // The two clicks are opposite corners. First (0,0), second (4,2) gives the ring (0,0),
            // (4,0), (4,2), (0,2).
            geometry = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{
                    model.createXY(first.x, first.y), model.createXY(second.x, first.y),
                    model.createXY(second.x, second.y), model.createXY(first.x, second.y)}, true)));
        } else if (type == 303) {
            // The radius is the distance to the second click. First (0,0), second (3,4) gives
            // radius 5, and vertex 0 lies at (5,0).
            double radius = first.distance(clicked.get(1));
            Coordinate[] ring = new Coordinate[CIRCLE_VERTICES];
            for (int i = 0; i < CIRCLE_VERTICES; i++) {
                // 36 vertices place one every 10 degrees around the center.
                double angle = 2.0 * Math.PI * i / CIRCLE_VERTICES;
                ring[i] = model.createXY(first.x + radius * Math.cos(angle), first.y + radius * Math.sin(angle));
            }
            geometry = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(ring, true)));
        } else {
            Coordinate[] coordinates = new Coordinate[clicked.size()];
            for (int i = 0; i < coordinates.length; i++) {
                coordinates[i] = model.createXY(clicked.get(i).x, clicked.get(i).y);
            }
            // family == 3 is passed for the ring and chooses SpatialArea over SpatialLine. This
            // covers the clicked area of type 301, while other families become lines.
            SPath path = SPath.fromPart(SPart.fromCoordinates(coordinates, family == 3));
            geometry = family == 3 ? new SpatialArea(path) : new SpatialLine(path);
        }
        group.createObject(type, geometry, offset);
    }

    /**
     * Draw the annotation being drawn, with a line to the mouse.
     */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> hints) {
        if (points.isEmpty()) {
            return;
        }
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.size(); i++) {
            // Points are stored in system units and converted to pixels here, so the sketch
            // follows the current view.
            Point2D.Double pixel = getComponent().systemToComponent(points.get(i));
            if (i == 0) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        // Freehand strokes get no line to the pointer because their points already follow it.
        if (mouse != null && type != 202) {
            Point2D.Double pixel = getComponent().systemToComponent(mouse);
            path.lineTo(pixel.x, pixel.y);
        }
        // The caller's stroke and color are saved and restored so later drawing with the same
        // Graphics2D is unaffected. The stroke is 1.5 pixels wide, dashed 6 on and 4 off.
        Stroke stroke = graphics.getStroke();
        Color color = graphics.getColor();
        graphics.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
                new float[]{6.0f, 4.0f}, 0.0f));
        graphics.setColor(Color.RED);
        graphics.draw(path);
        graphics.setStroke(stroke);
        graphics.setColor(color);
    }
}
