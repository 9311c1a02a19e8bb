package com.torvibex.orbitx.interactive.construction.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.construction.Constructions;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of construction lines: a construction line is an infinite line stored as its first
 * and last coordinate.
 */
public final class ConstructionLineUtil {

    /**
     * Get the two stored points of a construction line.
     *
     * @param constructionLine the construction line object
     * @return {x0, y0, x1, y1}
     */
    public static double[] getCoordinatesLine(SpatialInformationObject constructionLine) {
        Coordinate[] coordinates = constructionLine.getSpatialObject().listCoordinates();
        Coordinate first = coordinates[0];
        Coordinate last = coordinates[coordinates.length - 1];
        return new double[] {first.getX(), first.getY(), last.getX(), last.getY()};
    }

    /**
     * @param constructionLine the construction line object
     * @return the line through its two stored points
     */
    public static OLine2D toLine(SpatialInformationObject constructionLine) {
        double[] c = getCoordinatesLine(constructionLine);
        return OLine2D.fromXY(c[0], c[1], c[2], c[3]);
    }

    /**
     * Make the geometry of a construction line through two points.
     *
     * @param x0 x of the first point
     * @param y0 y of the first point
     * @param x1 x of the second point
     * @param y1 y of the second point
     * @return the line geometry
     */
    public static SpatialLine createLine(double x0, double y0, double x1, double y1) {
        SPath path = new SPath(Constructions.COORDINATE_MODEL);
        path.moveTo(Constructions.COORDINATE_MODEL.createXY(x0, y0));
        path.lineTo(Constructions.COORDINATE_MODEL.createXY(x1, y1));
        return new SpatialLine(path);
    }

    /**
     * Intersect an infinite line with a circle.
     *
     * @param line   the line
     * @param circle {centre x, centre y, radius}
     * @return the 0, 1 or 2 crossing points
     */
    public static List<OPoint2D> intersectLineCircle(OLine2D line, double[] circle) {
        List<OPoint2D> result = new ArrayList<OPoint2D>();
        OPoint2D foot = line.getProjectionPoint(new OPoint2D(circle[0], circle[1], false));
        double d = Math.hypot(foot.getX() - circle[0], foot.getY() - circle[1]);
        if (d > circle[2]) {
            return result;
        }
        double h = Math.sqrt(Math.max(0, circle[2] * circle[2] - d * d));
        OPoint2D dir = line.getDirection();
        result.add(new OPoint2D(foot.getX() + dir.getX() * h, foot.getY() + dir.getY() * h, false));
        if (h > 0) {
            result.add(new OPoint2D(foot.getX() - dir.getX() * h, foot.getY() - dir.getY() * h, false));
        }
        return result;
    }

    /**
     * Intersect two circles.
     *
     * @param a {centre x, centre y, radius}
     * @param b {centre x, centre y, radius}
     * @return the 0, 1 or 2 crossing points (none for concentric circles)
     */
    public static List<OPoint2D> intersectCircles(double[] a, double[] b) {
        List<OPoint2D> result = new ArrayList<OPoint2D>();
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double d = Math.hypot(dx, dy);
        if (d == 0 || d > a[2] + b[2] || d < Math.abs(a[2] - b[2])) {
            return result;
        }
        double along = (a[2] * a[2] - b[2] * b[2] + d * d) / (2 * d);
        double h = Math.sqrt(Math.max(0, a[2] * a[2] - along * along));
        double mx = a[0] + along * dx / d, my = a[1] + along * dy / d;
        result.add(new OPoint2D(mx - h * dy / d, my + h * dx / d, false));
        if (h > 0) {
            result.add(new OPoint2D(mx + h * dy / d, my - h * dx / d, false));
        }
        return result;
    }
}
