package com.torvibex.orbitx.uif.selection;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the objects of an {@link ObjectList} on a 2D view, in render coordinates: lines and
 * outlines in the object color (the active object in the active color), areas lightly filled,
 * points as circles, and optionally the vertices, the directions and the highlight coordinates.
 */
public final class ObjectListRenderer {

    /** The radius in pixels of points and highlight coordinates */
    private static final double POINT_RADIUS = 4.0;
    /** The half size in pixels of vertex marks and direction arrows */
    private static final double MARK_SIZE = 3.0;

    private ObjectListRenderer() {
    }

    /**
     * Draw the objects of a list.
     * @param list - the list
     * @param g - the graphics, in render coordinates of the view
     * @param view - the view definition (with a system area)
     * @param zModel - the height model of the view for objects without height (null for the
     * heights of the objects); a plan view draws the same at any height
     */
    public static void render(ObjectList list, Graphics2D g, ViewDefinition view, ZModelHorizontal zModel) {
        AffineTransform systemToRender = view.getWorkSet().getSystemToRenderTransform();
        float width = (float) Math.max(1.0, list.getObjectLineWidth());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (ObjectWrapper wrapper : list.list()) {
            try {
                Color color = list.isActiveObject(wrapper) ? list.getActiveObjectColor() : list.getObjectColor();
                renderObject(list, g, view, systemToRender, wrapper, color);
            } catch (Exception e) {
                Message.printError("ObjectListRenderer", e, "Error while drawing object " + wrapper);
            }
        }
        // Highlight coordinates, in the CRS of the view
        Coordinate[] highlights = list.getHighlightCoordinates();
        if (highlights != null) {
            g.setColor(list.getActiveObjectColor());
            for (Coordinate coordinate : highlights) {
                if (coordinate != null) {
                    Point2D p = systemToRender.transform(new Point2D.Double(coordinate.getX(), coordinate.getY()), null);
                    g.draw(new Ellipse2D.Double(p.getX() - POINT_RADIUS, p.getY() - POINT_RADIUS, 2 * POINT_RADIUS, 2 * POINT_RADIUS));
                }
            }
        }
    }

    /** Draw one object in the CRS of the view. */
    private static void renderObject(ObjectList list, Graphics2D g, ViewDefinition view, AffineTransform systemToRender,
            ObjectWrapper wrapper, Color color) {
        SpatialInformationObject object = wrapper.getObject();
        if (object == null || !object.hasSpatialObject()) {
            return;
        }
        String crs;
        try {
            crs = (wrapper.getDataSet() == null || wrapper.getDataSet().getDataSetDescription() == null) ? null
                    : wrapper.getDataSet().getDataSetDescription().getCRS();
        } catch (Exception e) {
            Message.printError("ObjectListRenderer", e, "Error while reading the CRS of a dataset");
            return;
        }
        SpatialInformationObject viewObject = ViewTransform.dataSetToViewObject(object, ViewTransform.create(crs, view.getCRS()), null);
        SpatialObject spatialObject = viewObject.getSpatialObject();
        g.setColor(color);
        if (spatialObject instanceof SpatialPoint) {
            for (Coordinate coordinate : spatialObject.listCoordinates()) {
                Point2D p = systemToRender.transform(new Point2D.Double(coordinate.getX(), coordinate.getY()), null);
                g.draw(new Ellipse2D.Double(p.getX() - POINT_RADIUS, p.getY() - POINT_RADIUS, 2 * POINT_RADIUS, 2 * POINT_RADIUS));
            }
            return;
        }
        SPath path = spatialObject.getPath();
        if (path == null || path.isEmpty()) {
            return;
        }
        Shape shape = systemToRender.createTransformedShape(path);
        if (spatialObject instanceof SpatialArea) {
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 48));
            g.fill(shape);
            g.setColor(color);
        }
        g.draw(shape);
        Coordinate[] vertices = path.listCoordinates();
        Point2D previous = null;
        for (Coordinate vertex : vertices) {
            Point2D p = systemToRender.transform(new Point2D.Double(vertex.getX(), vertex.getY()), null);
            if (list.isShowVertices()) {
                g.fill(new Rectangle2D.Double(p.getX() - MARK_SIZE, p.getY() - MARK_SIZE, 2 * MARK_SIZE, 2 * MARK_SIZE));
            }
            if (list.isShowDirections() && previous != null && !previous.equals(p)) {
                drawArrow(g, previous, p);
            }
            previous = p;
        }
    }

    /** Draw an arrow head halfway a segment, pointing from p1 to p2. */
    private static void drawArrow(Graphics2D g, Point2D p1, Point2D p2) {
        double angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
        double mx = (p1.getX() + p2.getX()) / 2.0;
        double my = (p1.getY() + p2.getY()) / 2.0;
        double size = 2 * MARK_SIZE;
        Path2D.Double arrow = new Path2D.Double();
        arrow.moveTo(mx - size * Math.cos(angle - Math.PI / 6), my - size * Math.sin(angle - Math.PI / 6));
        arrow.lineTo(mx, my);
        arrow.lineTo(mx - size * Math.cos(angle + Math.PI / 6), my - size * Math.sin(angle + Math.PI / 6));
        g.draw(arrow);
    }
}
