package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.Point3D;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The vertical plane of a sign, fitted through its points: its plane coordinates run along the
 * sign in plan (x, metres) and up (y, metres) from the mean of the points.
 */
public class VerticalPlane {

    private final OPlane3D plane;
    private final double ox, oy, oz;
    /* The unit direction along the sign in plan. */
    private final double ux, uy;

    private VerticalPlane(double ox, double oy, double oz, double ux, double uy) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.ux = ux;
        this.uy = uy;
        this.plane = new OPlane3D(new OPoint3D(ox, oy, oz, false), new OPoint3D(ox + ux, oy + uy, oz, false),
                new OPoint3D(ox, oy, oz + 1, false));
    }

    /**
     * The vertical plane through points: through their mean, along their main direction in plan.
     * @param points the points (at least one)
     * @return the plane
     */
    public static VerticalPlane fromCloudPoints(List<CloudPoint> points) {
        double x = 0, y = 0, z = 0;
        for (CloudPoint p : points) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        int n = Math.max(1, points.size());
        double ux = 1, uy = 0;
        if (points.size() >= 2) {
            Equation2D line = Equation2D.get(points);
            Coord3dDouble a = line.getCloserOnLine(new Coord3dDouble(x / n, y / n, 0));
            Coord3dDouble probe = new Coord3dDouble(a.getX() + 1, a.getY(), 0);
            if (Math.abs(line.getPosition(probe) - line.getPosition(a)) < 1e-6) probe = new Coord3dDouble(a.getX(), a.getY() + 1, 0);
            Coord3dDouble b = line.getCloserOnLine(probe);
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            double length = Math.hypot(dx, dy);
            if (length > 0) {
                ux = dx / length;
                uy = dy / length;
            }
        }
        return new VerticalPlane(x / n, y / n, z / n, ux, uy);
    }

    /** @return the plane (unit directions: along the sign, up) */
    public OPlane3D getPlane() {
        return plane;
    }

    /**
     * @param p a point
     * @return its distance from the plane
     */
    public double distanceTo(CloudPoint p) {
        return Math.abs(-(p.getX() - ox) * uy + (p.getY() - oy) * ux);
    }

    /* The plane coordinates of a position. */
    private Point2D to2D(double x, double y, double z) {
        return new Point2D.Double((x - ox) * ux + (y - oy) * uy, z - oz);
    }

    /**
     * @param points points
     * @return their plane coordinates, in order
     */
    public List<Point2D> convertPointsTo2D(List<CloudPoint> points) {
        List<Point2D> result = new ArrayList<>();
        for (CloudPoint p : points) result.add(to2D(p.getX(), p.getY(), p.getZ()));
        return result;
    }

    /**
     * @param bounds bounds in the world
     * @return the bounds of their eight corners in plane coordinates
     */
    public SpatialBounds convertBoundsTo2D(SpatialBounds bounds) {
        SpatialBounds result = new SpatialBounds();
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? bounds.getMinX() : bounds.getMaxX();
            double y = (i & 2) == 0 ? bounds.getMinY() : bounds.getMaxY();
            double z = (i & 4) == 0 ? bounds.getMinZ() : bounds.getMaxZ();
            Point2D p = to2D(x, y, z);
            result.addXYZ(p.getX(), p.getY(), 0);
        }
        return result;
    }

    /**
     * @param p plane coordinates
     * @return the position in the world on the plane
     */
    public Point3D convertTo3D(Point2D p) {
        return new Point3D(ox + p.getX() * ux, oy + p.getX() * uy, oz + p.getY(), null);
    }
}
