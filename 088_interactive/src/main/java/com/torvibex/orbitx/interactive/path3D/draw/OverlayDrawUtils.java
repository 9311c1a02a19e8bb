package com.torvibex.orbitx.interactive.path3D.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Map;

/**
 * Builds {@link OverlayDrawObject}s and draws them on the 2D map (through the view transform)
 * and on the 3D viewers (through the view projection).
 */
public final class OverlayDrawUtils {

    /** Default color of paths. */
    public static final Color PATH_COLOR = new Color(0, 0, 255);
    /** Default color of fences. */
    public static final Color FENCE_COLOR = new Color(255, 128, 0);
    /** Default color of shapes. */
    public static final Color SHAPE_COLOR = new Color(0, 160, 0);
    /** Default color of points of interest. */
    public static final Color POINT_COLOR = new Color(255, 0, 255);
    /** Default color of results. */
    public static final Color RESULT_COLOR = new Color(255, 0, 0);
    /** Default color of the trajectory bands. */
    public static final Color BAND_COLOR = new Color(0, 200, 255);
    /** Default color of the ground plane. */
    public static final Color GROUND_COLOR = new Color(139, 90, 43);

    /** Size in pixels of the mark of a point without image. */
    private static final int POINT_SIZE = 8;

    private OverlayDrawUtils() {
    }

    /**
     * Get a draw object for a geometry with its CRS.
     */
    public static OverlayDrawObject getDrawObject(CRSSpatialObject object) {
        return new OverlayDrawObject(object);
    }

    /**
     * Get a draw object for a geometry (point, line or area) in a CRS.
     */
    public static OverlayDrawObject getDrawObject(SpatialObject object, String crs) {
        return new OverlayDrawObject(new CRSSpatialObject(crs, object));
    }

    /**
     * Get a list with one draw object for a geometry in a CRS (null when the geometry is null).
     */
    public static ArrayList<OverlayDrawObject> getListDrawObjects(SpatialObject object, String crs) {
        if (object == null) {
            return null;
        }
        return getListDrawObjects(getDrawObject(object, crs));
    }

    /**
     * Get a list with one draw object for a geometry with its CRS (null when it is null).
     */
    public static ArrayList<OverlayDrawObject> getListDrawObjects(CRSSpatialObject object) {
        if (object == null) {
            return null;
        }
        return getListDrawObjects(new OverlayDrawObject(object));
    }

    /**
     * Get a list with one draw object (null when it is null).
     */
    public static ArrayList<OverlayDrawObject> getListDrawObjects(OverlayDrawObject object) {
        if (object == null) {
            return null;
        }
        ArrayList<OverlayDrawObject> list = new ArrayList<OverlayDrawObject>();
        list.add(object);
        return list;
    }

    /**
     * Get draw objects for a list of geometries with their CRS ({@link CRSSpatialObject}),
     * coordinates with their CRS ({@link CRSCoordinate}, drawn as points) or draw objects.
     * Other elements are skipped.
     * @return list (null when the given list is null)
     */
    public static ArrayList<OverlayDrawObject> getListDrawObjects(ArrayList<?> objects) {
        if (objects == null) {
            return null;
        }
        ArrayList<OverlayDrawObject> list = new ArrayList<OverlayDrawObject>();
        for (Object object : objects) {
            if (object instanceof OverlayDrawObject) {
                list.add((OverlayDrawObject) object);
            } else if (object instanceof CRSSpatialObject) {
                list.add(new OverlayDrawObject((CRSSpatialObject) object));
            } else if (object instanceof CRSCoordinate) {
                CRSCoordinate coordinate = (CRSCoordinate) object;
                SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D,
                        new Coordinate[] {coordinate.getCoordinate()});
                list.add(new OverlayDrawObject(new CRSSpatialObject(coordinate.getCRS(), point)));
            }
        }
        return list;
    }

    /** Draw the paths on a 3D viewer. */
    public static void drawPaths3D(Graphics2D g, ViewerComponent viewer, ViewDefinition view,
                                   ArrayList<OverlayDrawObject> paths) {
        draw3D(g, view, paths, PATH_COLOR, 2.0f, 1.0f);
    }

    /** Draw the shapes on a 3D viewer. */
    public static void drawShapes3D(Graphics2D g, ViewerComponent viewer, ViewDefinition view,
                                    ArrayList<OverlayDrawObject> shapes) {
        draw3D(g, view, shapes, SHAPE_COLOR, 2.0f, 0.8f);
    }

    /** Draw the results on a 3D viewer. */
    public static void drawResults3D(Graphics2D g, ViewerComponent viewer, ViewDefinition view,
                                     ArrayList<OverlayDrawObject> results) {
        draw3D(g, view, results, RESULT_COLOR, 2.0f, 1.0f);
    }

    /**
     * Get the draw objects of the trajectory bands; the band with the focus is drawn more
     * opaque than the others.
     * @param manager trim manager (may be null)
     * @return list (empty when there are no bands)
     */
    public static ArrayList<OverlayDrawObject> getBandDrawObjects(TrajectoryTrimManager manager) {
        ArrayList<OverlayDrawObject> list = new ArrayList<OverlayDrawObject>();
        if (manager == null || manager.getBands() == null) {
            return list;
        }
        String focus = manager.getBandFocus();
        for (Map.Entry<String, CRSSpatialObject> band : manager.getBands().entrySet()) {
            OverlayDrawObject object = new OverlayDrawObject(band.getValue());
            object.setColor(BAND_COLOR);
            object.setComposite(band.getKey().equals(focus) ? 0.6f : 0.25f);
            list.add(object);
        }
        return list;
    }

    /**
     * Draw objects on the 2D map.
     * @param g graphics of the map
     * @param view view of the map
     * @param objects objects (null draws nothing)
     * @param color color of objects without one
     * @param stroke line width of objects without one
     * @param composite opacity of objects without one
     */
    public static void draw2D(Graphics2D g, ViewDefinition view, ArrayList<OverlayDrawObject> objects,
                              Color color, float stroke, float composite) {
        if (objects == null || view == null || view.getCRS() == null) {
            return;
        }
        AffineTransform systemToRender = view.getWorkSet().getSystemToRenderTransform();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (OverlayDrawObject object : objects) {
            if (object == null || object.getObject() == null) {
                continue;
            }
            try {
                CRSSpatialObject crsObject = object.getObject();
                ArrayList<Point2D.Double[]> parts = new ArrayList<Point2D.Double[]>();
                for (Coordinate[] coordinates : getWorldParts(object)) {
                    Point2D.Double[] pixels = new Point2D.Double[coordinates.length];
                    for (int i = 0; i < coordinates.length; i++) {
                        Coordinate c = ControlManager.transformCoordinateToTargetCRS(coordinates[i],
                                crsObject.getCRS(), view.getCRS());
                        pixels[i] = new Point2D.Double();
                        systemToRender.transform(new Point2D.Double(c.getX(), c.getY()), pixels[i]);
                    }
                    parts.add(pixels);
                }
                paint(g, object, parts, color, stroke, composite);
            } catch (Exception e) {
                Message.printError("OverlayDrawUtils", e, "Error while draw object on 2D-map");
            }
        }
    }

    /**
     * Draw objects on a 3D viewer. Points behind the viewer break the lines they are part of.
     * @param g graphics of the viewer
     * @param view view of the viewer
     * @param objects objects (null draws nothing)
     * @param color color of objects without one
     * @param stroke line width of objects without one
     * @param composite opacity of objects without one
     */
    public static void draw3D(Graphics2D g, ViewDefinition view, ArrayList<OverlayDrawObject> objects,
                              Color color, float stroke, float composite) {
        if (objects == null || view == null || !view.hasSystemArea()) {
            return;
        }
        ViewProjection projection = view.getProjection();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (OverlayDrawObject object : objects) {
            if (object == null || object.getObject() == null) {
                continue;
            }
            try {
                CRSSpatialObject crsObject = object.getObject();
                ArrayList<Point2D.Double[]> parts = new ArrayList<Point2D.Double[]>();
                for (Coordinate[] coordinates : getWorldParts(object)) {
                    Point2D.Double[] pixels = new Point2D.Double[coordinates.length];
                    for (int i = 0; i < coordinates.length; i++) {
                        Coordinate c = ControlManager.transformCoordinateToTargetCRS(coordinates[i],
                                crsObject.getCRS(), projection.getCRS());
                        OPoint3D pixel = OPoint3D.create();
                        if (projection.worldToPixel(new OPoint3D(c.getX(), c.getY(), c.getZ(), false), pixel)) {
                            pixels[i] = new Point2D.Double(pixel.getX(), pixel.getY());
                        }
                    }
                    parts.add(pixels);
                }
                paint(g, object, parts, color, stroke, composite);
            } catch (Exception e) {
                Message.printError("OverlayDrawUtils", e, "Error while draw object on 3D-map");
            }
        }
    }

    /**
     * Get the coordinates of each part of an object in the CRS of the object: frame
     * coordinates are placed in the world and the cut elevation is applied.
     */
    private static ArrayList<Coordinate[]> getWorldParts(OverlayDrawObject object) {
        ArrayList<Coordinate[]> result = new ArrayList<Coordinate[]>();
        SpatialObject spatialObject = object.getObject().getObject();
        if (spatialObject instanceof SpatialPoint) {
            for (Coordinate coordinate : spatialObject.listCoordinates()) {
                result.add(new Coordinate[] {coordinate});
            }
        } else {
            for (SPart part : spatialObject.getPath().listParts()) {
                Coordinate[] coordinates = part.listCoordinates();
                // A closed part is drawn back to its start.
                if ((spatialObject instanceof SpatialArea || part.isClosed()) && coordinates.length > 2
                        && !coordinates[0].isEqual(coordinates[coordinates.length - 1])) {
                    Coordinate[] closed = new Coordinate[coordinates.length + 1];
                    System.arraycopy(coordinates, 0, closed, 0, coordinates.length);
                    closed[coordinates.length] = coordinates[0];
                    coordinates = closed;
                }
                result.add(coordinates);
            }
        }
        ReferenceFrame frame = object.getReferenceFrame();
        double cut = object.getValue();
        for (Coordinate[] coordinates : result) {
            for (int i = 0; i < coordinates.length; i++) {
                Coordinate c = coordinates[i].copy();
                if (frame != null) {
                    OPoint3D world = OPoint3D.create();
                    frame.frameToWorld(new OPoint3D(c.getX(), c.getY(), c.getZ(), false), world);
                    c.setX(world.getX());
                    c.setY(world.getY());
                    c.setZ(world.getZ());
                }
                if (!Double.isNaN(cut) && c.getZ() < cut) {
                    c.setZ(cut);
                }
                coordinates[i] = c;
            }
        }
        return result;
    }

    /**
     * Paint the pixel parts of an object: single points as image or mark, other parts as
     * lines; areas get a light fill; the text goes at the first point.
     */
    private static void paint(Graphics2D g, OverlayDrawObject object, ArrayList<Point2D.Double[]> parts,
                              Color defaultColor, float defaultStroke, float defaultComposite) {
        Color color = object.getColor() != null ? object.getColor() : defaultColor;
        float stroke = Float.isNaN(object.getStroke()) ? defaultStroke : object.getStroke();
        float composite = Float.isNaN(object.getComposite()) ? defaultComposite : object.getComposite();
        composite = Math.max(0.0f, Math.min(1.0f, composite));
        g.setColor(color);
        g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, composite));
        boolean area = object.getObject().getObject() instanceof SpatialArea;
        Point2D.Double textPoint = null;
        for (Point2D.Double[] pixels : parts) {
            if (pixels.length == 1) {
                if (pixels[0] == null) {
                    continue;
                }
                if (textPoint == null) {
                    textPoint = pixels[0];
                }
                Image image = object.getImage();
                if (image != null) {
                    g.drawImage(image, (int) pixels[0].x - image.getWidth(null) / 2,
                            (int) pixels[0].y - image.getHeight(null) / 2, null);
                } else if (!object.isImageSet()) {
                    g.fillOval((int) pixels[0].x - POINT_SIZE / 2, (int) pixels[0].y - POINT_SIZE / 2,
                            POINT_SIZE, POINT_SIZE);
                }
                continue;
            }
            GeneralPath path = new GeneralPath();
            boolean started = false;
            boolean complete = true;
            for (Point2D.Double pixel : pixels) {
                if (pixel == null) {
                    started = false;
                    complete = false;
                    continue;
                }
                if (textPoint == null) {
                    textPoint = pixel;
                }
                if (started) {
                    path.lineTo(pixel.x, pixel.y);
                } else {
                    path.moveTo(pixel.x, pixel.y);
                    started = true;
                }
            }
            if (area && complete) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, composite * 0.2f));
                g.fill(path);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, composite));
            }
            g.draw(path);
        }
        if (object.getText() != null && textPoint != null) {
            Integer[] offset = object.getPositionText();
            int dx = (offset != null && offset.length > 0 && offset[0] != null) ? offset[0] : 0;
            int dy = (offset != null && offset.length > 1 && offset[1] != null) ? offset[1] : 0;
            g.drawString(object.getText(), (int) textPoint.x + dx, (int) textPoint.y + dy);
        }
    }
}
