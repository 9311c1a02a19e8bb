package com.torvibex.orbit.tool.spatial.parallel;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

import java.awt.BasicStroke;
import java.awt.geom.Area;

/**
 * Areas at a distance around or inside paths, in X and Y.
 */
public final class Parallel {
    private Parallel() {
    }

    /**
     * Creates the area within a distance of a path.
     *
     * @param withInside true to include the inside of closed parts
     * @param distance the distance
     * @param cap the end cap of open lines, one of the {@link BasicStroke} CAP constants
     */
    public static SPath create(SPath path, boolean withInside, double distance, int cap) {
        BasicStroke stroke = new BasicStroke((float) (2 * distance), cap, BasicStroke.JOIN_ROUND);
        Area area = new Area(stroke.createStrokedShape(path));
        if (withInside && path.isClosed()) area.add(new Area(path));
        return new SPath(path.getCoordinateModel(), area);
    }

    /**
     * Shrinks the closed parts of a path by a distance, each edge moved inward and the corners
     * mitered (the new corner is where the moved edges meet). Z is kept per corner.
     */
    public static SPath createInnerMiter(SPath path, double distance) {
        SPath result = new SPath(path.getCoordinateModel());
        for (SPart part : path.listParts()) {
            Coordinate[] points = LineSegmentIterator.getPartPoints(part);
            int n = points.length;
            if (n > 1 && points[0].isEqual2D(points[n - 1])) n--;
            if (n < 3) continue;
            // Inward is to the left of a counterclockwise ring and to the right of a clockwise one.
            double sign = part.calculateArea() > 0 ? -1 : 1;
            OLine2D[] edges = new OLine2D[n];
            for (int i = 0; i < n; i++) {
                edges[i] = OLine2D.fromCoordinates(points[i], points[(i + 1) % n]).getParallel(sign * distance);
            }
            Coordinate[] corners = new Coordinate[n];
            for (int i = 0; i < n; i++) {
                OLine2D before = edges[(i + n - 1) % n], after = edges[i];
                OPoint2D p = before.getIntersectionPoint(after);
                if (p == null) p = after.getPoint0();
                corners[i] = points[i].copy();
                corners[i].setX(p.getX());
                corners[i].setY(p.getY());
            }
            result.addPart(SPart.fromCoordinates(corners, true));
        }
        return result;
    }
}
