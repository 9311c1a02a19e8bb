package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.util.List;

/**
 * Geometry helpers of the antenna detection on profiles: closed paths in plan (with a height)
 * that outline the cross-section of an antenna in one slice.
 */
public class Utils {

    /**
     * The path at a height.
     * @param path a path
     * @param z the height
     * @return a new closed 3D path with the vertices of the path at that height
     */
    protected static SPath addZ(SPath path, double z) {
        Coordinate[] vertices = path.listCoordinates();
        Coord3dDouble[] moved = new Coord3dDouble[vertices.length];
        for (int i = 0; i < vertices.length; i++) moved[i] = new Coord3dDouble(vertices[i].getX(), vertices[i].getY(), z);
        return SPath.fromPart(SPart.fromCoordinates(moved, true));
    }

    /**
     * The path moved in plan.
     * @param path a path
     * @param offset the move (its x and y)
     * @return a new closed path
     */
    protected static SPath movePath(SPath path, Vector offset) {
        Coordinate[] vertices = path.listCoordinates();
        Coord3dDouble[] moved = new Coord3dDouble[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            moved[i] = new Coord3dDouble(vertices[i].getX() + offset.getX(), vertices[i].getY() + offset.getY(), vertices[i].getZ());
        }
        return SPath.fromPart(SPart.fromCoordinates(moved, true));
    }

    /**
     * The perimeter in plan of a closed path.
     * @param path the path
     * @return the perimeter (m)
     */
    protected static double getPerimeter(SPath path) {
        Coordinate[] v = path.listCoordinates();
        double perimeter = 0;
        for (int i = 0; i < v.length; i++) {
            Coordinate a = v[i], b = v[(i + 1) % v.length];
            perimeter += Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
        }
        return perimeter;
    }

    /**
     * How well a profile matches the points of a slice: the share of the points inside the
     * profile or within the proximity distance of its outline.
     * @param path the profile
     * @param points the points of the slice
     * @param proximity the proximity distance
     * @return the share, 0 to 1 (0 for no points)
     */
    protected static double getPathMatch(SPath path, List<Coord3dDouble> points, double proximity) {
        if (points == null || points.isEmpty()) return 0;
        Coordinate[] v = path.listCoordinates();
        int matched = 0;
        for (Coord3dDouble p : points) {
            if (path.contains(p.getX(), p.getY()) || distanceToOutline(v, p.getX(), p.getY()) <= proximity) matched++;
        }
        return matched / (double) points.size();
    }

    /* The distance in plan from a position to the outline of a closed ring. */
    private static double distanceToOutline(Coordinate[] v, double x, double y) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < v.length; i++) {
            Coordinate a = v[i], b = v[(i + 1) % v.length];
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            double lengthSq = dx * dx + dy * dy;
            double t = lengthSq == 0 ? 0 : ((x - a.getX()) * dx + (y - a.getY()) * dy) / lengthSq;
            t = Math.max(0, Math.min(1, t));
            best = Math.min(best, Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy)));
        }
        return best;
    }

    /**
     * The axis cut to the antenna: from the height of the lowest point of the bottom slice to the
     * height of the highest point of the top slice.
     * @param line the axis
     * @param bottom the points of the bottom slice
     * @param top the points of the top slice
     * @return the cut axis (the axis itself when it is horizontal or a slice is empty)
     */
    protected static OLine3D trimLine(OLine3D line, List<Coord3dDouble> bottom, List<Coord3dDouble> top) {
        if (bottom == null || top == null || bottom.isEmpty() || top.isEmpty()) return line;
        OPoint3D p0 = line.getPoint0(), p1 = line.getPoint(1);
        double dz = p1.getZ() - p0.getZ();
        if (dz == 0) return line;
        double zLow = Double.MAX_VALUE, zHigh = -Double.MAX_VALUE;
        for (Coord3dDouble c : bottom) zLow = Math.min(zLow, c.getZ());
        for (Coord3dDouble c : top) zHigh = Math.max(zHigh, c.getZ());
        double t0 = (zLow - p0.getZ()) / dz, t1 = (zHigh - p0.getZ()) / dz;
        return new OLine3D(line.getPoint(Math.min(t0, t1)), line.getPoint(Math.max(t0, t1)), false);
    }

    /**
     * The vertices of a path in plan.
     * @param path the path
     * @return its vertices as plan points, in order
     */
    protected static OPoint2D[] getPathPoints(SPath path) {
        Coordinate[] v = path.listCoordinates();
        OPoint2D[] points = new OPoint2D[v.length];
        for (int i = 0; i < v.length; i++) points[i] = new OPoint2D(v[i].getX(), v[i].getY(), true);
        return points;
    }

    /**
     * The area of a rectangle given by its four corners in order.
     * @param rectangle the corners
     * @return the area (m²), 0 when a corner is missing
     */
    protected static double getAreaRectangle(OPoint2D[] rectangle) {
        if (rectangle == null || rectangle.length < 4) return 0;
        for (OPoint2D p : rectangle) if (p == null) return 0;
        double a = Math.hypot(rectangle[1].getX() - rectangle[0].getX(), rectangle[1].getY() - rectangle[0].getY());
        double b = Math.hypot(rectangle[2].getX() - rectangle[1].getX(), rectangle[2].getY() - rectangle[1].getY());
        return a * b;
    }

    /**
     * The path grown by a margin on every side, in plan.
     * @param path a closed path
     * @param margin the margin
     * @return the grown outline
     */
    protected static SPath extendMargin2D(SPath path, double margin) {
        Area area = new Area(path);
        area.add(new Area(new BasicStroke((float) (2 * margin), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(path)));
        return new SPath(CoordinateModel.CM_2D, area);
    }

    /**
     * The centroid of a closed path in plan.
     * @param path the path
     * @return the centroid
     */
    protected static Coord2dDouble getCenter(SPath path) {
        return new SpatialArea(path).getCentroid();
    }
}
