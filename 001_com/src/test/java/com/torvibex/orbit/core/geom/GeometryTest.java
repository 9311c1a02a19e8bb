/*
 * Checks the geometry helpers on small cases whose results follow from hand arithmetic. The cases
 * cover distances between coordinates and from points to segments, crossings of 2D segments,
 * axis-aligned bounds and their clipping of lines, a horizontal plane hit by a line, constant
 * points that refuse writes, in-place vector operations, and a line fitted through collinear
 * points.
 */
package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeometryTest {

    /** Distances of points and lines, and the segment rule beyond the ends. */
    @Test
    void distances() {
        // distance2D ignores z, so z 9 makes no difference: sqrt(3² + 4²) = 5.
        assertEquals(5.0, CoordinateUtils.distance2D(new Coord3dDouble(0, 0, 9), new Coord2dDouble(3, 4)), 0.0);
        // sqrt(3² + 4² + 12²) = sqrt(169) = 13.
        assertEquals(13.0, CoordinateUtils.distance3D(new Coord3dDouble(0, 0, 0), new Coord3dDouble(3, 4, 12)), 0.0);
        OLine3D line = OLine3D.fromPoints(new OPoint3D(0, 0, 0, false), new OPoint3D(10, 0, 0, false));
        // (5, 2) projects inside the segment from x 0 to x 10, so the distance is the
        // perpendicular 2.
        assertEquals(2.0, line.getDistance(new OPoint3D(5, 2, 0, false)), 1.0e-12);
        // (13, 4) lies beyond the end (10, 0), so the distance is measured to that end, sqrt(3² +
        // 4²) = 5, rather than the perpendicular 4.
        assertEquals(5.0, line.getDistance(new OPoint3D(13, 4, 0, false)), 1.0e-12);
        OLine2D a = OLine2D.fromXY(0, 0, 10, 10), b = OLine2D.fromXY(0, 10, 10, 0);
        // The two diagonals cross at (5, 5), halfway along a, which gives the parameter 0.5.
        assertEquals(0.5, a.checkIntersection(b), 1.0e-12);
        // This segment runs parallel to a at an offset, so no crossing is reported; the next line
        // gives NaN for another parallel line.
        assertNull(a.checkIntersection(OLine2D.fromXY(20, 0, 30, 10)));
        assertTrue(Double.isNaN(a.getIntersection(OLine2D.fromXY(1, 0, 11, 10))));
        // Walking from (0,0) to (10,10), the point (0,1) lies on the left.
        assertTrue(a.isLeft(new OPoint2D(0, 1, false)));
    }

    /** Bounds of points and lines crossing them. */
    @Test
    void bounds() {
        OBounds3D bounds = new OBounds3D();
        // A new bounds object is invalid until a point is added.
        assertFalse(bounds.isValid());
        bounds.addXYZ(0, 0, 0);
        bounds.addXYZ(10, 20, 30);
        // The centre is the midpoint of (0,0,0) and (10,20,30); the points are compared through
        // toString.
        assertEquals(new OPoint3D(5, 10, 15, false).toString(), bounds.getCenter().toString());
        // Both lines are defined by points outside the box. The line at y 5, z 5 crosses the box;
        // the one at y 50 passes above it.
        assertTrue(bounds.hasIntersection(OLine3D.fromPoints(new OPoint3D(-5, 5, 5, false), new OPoint3D(-4, 5, 5, false))));
        assertFalse(bounds.hasIntersection(OLine3D.fromPoints(new OPoint3D(-5, 50, 5, false), new OPoint3D(-4, 50, 5, false))));
        double[] range = {0, 100};
        // The defining points lie one unit apart, starting at x -5, so x 0 falls at t 5 and x 10
        // at t 15; the range [0, 100] is narrowed to [5, 15].
        assertTrue(bounds.getIntersectionTo(OLine3D.fromPoints(new OPoint3D(-5, 5, 5, false), new OPoint3D(-4, 5, 5, false)), range));
        assertEquals(5.0, range[0], 1.0e-12);
        assertEquals(15.0, range[1], 1.0e-12);
    }

    /** A plane of the first commit meets a line; immutable points refuse changes. */
    @Test
    void planeAndPoints() {
        // The plane z = 3; the vertical line through (1, 1) meets it at z 3.
        OPlane3D plane = OPlane3D.createHorizontal(new OPoint3D(0, 0, 3, false));
        OPoint3D hit = plane.getLineIntersection(OLine3D.fromPoints(new OPoint3D(1, 1, 0, false), new OPoint3D(1, 1, 1, false)));
        assertEquals(3.0, hit.getZ(), 1.0e-12);
        assertEquals(Math.PI / 2, OPoint3D.getAngle(OPoint3D.UNIT_X, OPoint3D.UNIT_Y), 1.0e-12);
        // Shared constants such as UNIT_X are immutable and throw on any write.
        assertThrows(IllegalStateException.class, () -> OPoint3D.UNIT_X.setX(2));
        OPoint3D p = OPoint3D.create();
        // The underscore methods change p in place and return it, so they chain: (0,0,0) +
        // (0,0,1), scaled to length 4, gives z 4.
        p._add(OPoint3D.UNIT_Z)._setLength(4);
        assertEquals(4.0, p.getZ(), 0.0);
        // The fitted line through three collinear points spans from (0,0,0) to (2,2,2): sqrt(4 + 4
        // + 4) = sqrt(12).
        OLine3D fit = LineFinder.getLine(java.util.Arrays.asList(new OPoint3D(0, 0, 0, false), new OPoint3D(1, 1, 1, false), new OPoint3D(2, 2, 2, false)));
        assertEquals(Math.sqrt(12), fit.getLength(), 1.0e-9);
    }

    /** The orthonormal form of a plane keeps its normal, so points stay on the same side. */
    @Test
    void orthoNormalPlaneKeepsItsSide() {
        // The three points run counterclockwise seen from above, so the normal is +Z; the
        // orthonormal form keeps that sign.
        OPlane3D plane = new OPlane3D(new OPoint3D(0, 0, 0, false), new OPoint3D(2, 0, 0, false), new OPoint3D(1, 3, 0, false));
        OPlane3D ortho = plane.makeOrthoNormal();
        assertEquals(1.0, plane.getNormal().getZ(), 1.0e-12);
        assertEquals(1.0, ortho.getNormal().getZ(), 1.0e-12);
    }
}
