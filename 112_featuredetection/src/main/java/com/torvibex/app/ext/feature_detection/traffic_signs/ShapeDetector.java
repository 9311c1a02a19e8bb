package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Finds the shape of a detected sign: the points of the sign, seen on its vertical plane, fill a
 * raster of cells; each shape of the library, fitted into the bounds of the points, covers cells
 * too. The shape whose cells best match the filled cells (shared cells over the cells of either) is
 * the shape of the sign when the match reaches the smallest match.
 */
public class ShapeDetector {

    /** The half size of the default shape, a square around the centre of a sign (m). */
    protected static final double DEFAULT_HALF_SIZE = 0.3;

    private final Detector detector;
    private final List<Shape> library;

    /**
     * @param detector the detector with the parameters
     */
    public ShapeDetector(Detector detector) {
        this.detector = detector;
        this.library = Shape.getLibrary();
    }

    /** @return the number of shapes in the library */
    protected int getNumShapes() {
        return library.size();
    }

    /**
     * Finds the shape of a sign and sets it (or the unknown shape) on the sign.
     * @param sign the sign
     */
    protected void detectShape(TrafficSign sign) {
        double cell = detector.detector.params._shapeCell;
        double minMatch = detector.detector.params._minMatchPercent;
        VerticalPlane plane = sign.getVerticalPlane();
        List<Point2D> points = plane.convertPointsTo2D(sign.getPoints());
        SpatialBounds bounds = new SpatialBounds();
        for (Point2D p : points) bounds.addXYZ(p.getX(), p.getY(), 0);
        if (points.size() < 3 || bounds.isInvalid() || !(cell > 0)) {
            sign.setUnknownShape();
            return;
        }
        /* The raster of the filled cells. */
        int nx = Math.max(1, (int) Math.ceil(bounds.getSizeX() / cell));
        int ny = Math.max(1, (int) Math.ceil(bounds.getSizeY() / cell));
        boolean[][] filled = new boolean[ny][nx];
        for (Point2D p : points) {
            int ix = Math.min(nx - 1, (int) ((p.getX() - bounds.getMinX()) / cell));
            int iy = Math.min(ny - 1, (int) ((p.getY() - bounds.getMinY()) / cell));
            filled[iy][ix] = true;
        }
        Shape.Projection best = null;
        double bestMatch = -1;
        for (Shape shape : library) {
            Shape.Projection projection = shape.project(bounds);
            double match = getMatch(filled, projection.getSPath(), bounds, cell);
            if (match > bestMatch) {
                bestMatch = match;
                best = projection;
            }
        }
        if (best != null && bestMatch >= minMatch) {
            Message.print(TrafficSignDetector.MODULE, "Shape of the sign: " + best.getShapeID() + " (match " + Math.round(100 * bestMatch) + "%).");
            sign.setShape(best, plane.getPlane());
        } else {
            Message.print(TrafficSignDetector.MODULE, "Shape of the sign not found (best match " + Math.round(100 * bestMatch) + "%).");
            sign.setUnknownShape();
        }
    }

    /**
     * How well an outline matches filled cells: the cells filled and inside the outline over the
     * cells filled or inside it (a cell is inside when its centre is).
     * @param filled the filled cells, row (y) first
     * @param outline the outline in the same plane coordinates
     * @param bounds the bounds of the raster
     * @param cell the cell size
     * @return the match, 0 to 1
     */
    protected static double getMatch(boolean[][] filled, SPath outline, SpatialBounds bounds, double cell) {
        int both = 0, either = 0;
        for (int iy = 0; iy < filled.length; iy++) {
            for (int ix = 0; ix < filled[iy].length; ix++) {
                double x = bounds.getMinX() + (ix + 0.5) * cell, y = bounds.getMinY() + (iy + 0.5) * cell;
                boolean inside = outline.contains(x, y);
                if (inside && filled[iy][ix]) both++;
                if (inside || filled[iy][ix]) either++;
            }
        }
        return either == 0 ? 0 : both / (double) either;
    }

    /**
     * The default shape of a sign whose shape is not found: a square on its plane around its
     * centre.
     * @param plane the plane of the sign
     * @param center the centre of the sign
     * @return the four corners, going round
     */
    protected static Coord3dDouble[] getDefaultShape(OPlane3D plane, Coord3dDouble center) {
        Coord3dDouble c = PlaneUtils.convertToPlaneCoordinate(plane, center);
        double dx = PlaneUtils.convertToPlaneXSize(plane, DEFAULT_HALF_SIZE);
        double dy = PlaneUtils.convertToPlaneYSize(plane, DEFAULT_HALF_SIZE);
        double[][] corners = {{-dx, -dy}, {dx, -dy}, {dx, dy}, {-dx, dy}};
        Coord3dDouble[] result = new Coord3dDouble[4];
        for (int i = 0; i < 4; i++) {
            result[i] = PlaneUtils.convertFromPlaneCoordinate(plane, new Coord3dDouble(c.getX() + corners[i][0], c.getY() + corners[i][1], 0));
        }
        return result;
    }
}
