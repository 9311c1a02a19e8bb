/*
 * Checks path geometry through both SPath and SPart and the Areas and Lines helpers: lengths of
 * rings, 3D lines and arcs, and surface areas with holes and ring orientation. It also covers
 * overlap and union of squares, and the rules on moves and closing. Most cases are built from the
 * square helper, whose closed rings make the expected numbers easy to trace.
 */
package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbit.tool.spatial.area.NestedArea;
import com.torvibex.orbit.tool.spatial.line.Lines;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SPathTest {

    /**
     * A closed square ring with corners in counterclockwise order on y-up axes. That is why
     * isPartClockwise is false until the part is inverted.
     */
    private static SPath square(double x0, double y0, double size) {
        return SPath.fromPart(SPart.fromCoordinates(new Coordinate[]{new Coord2dDouble(x0, y0), new Coord2dDouble(x0 + size, y0),
                new Coord2dDouble(x0 + size, y0 + size), new Coord2dDouble(x0, y0 + size)}, true));
    }

    /** Lengths count the closing line and arcs; 3D lengths count Z. */
    @Test
    void lengths() {
        SPath ring = square(0, 0, 10);
        // Four sides of 10, including the closing side from (0,10) back to (0,0), give 40.
        assertEquals(40.0, ring.getPart(0).calculateLength(), 1.0e-9);
        SPart line = SPart.fromCoordinates(new Coordinate[]{new Coord3dDouble(0, 0, 0), new Coord3dDouble(3, 4, 12)}, false);
        // The part length ignores Z: sqrt(3² + 4²) = 5. Lines.getPathLength counts it: sqrt(9 + 16
        // + 144) = 13.
        assertEquals(5.0, line.calculateLength(), 1.0e-9);
        assertEquals(13.0, Lines.getPathLength(SPath.fromPart(line)), 1.0e-9);
        SPath half = new SPath(CoordinateModel.CM_2D);
        half.moveTo(new Coord2dDouble(-1, 0));
        // An arc from (-1,0) through (0,1) to (1,0), the upper half of the unit circle.
        half.arcTo(new Coord2dDouble(0, 1), new Coord2dDouble(1, 0));
        // A half circle of radius 1, cut into chords of 5 degrees.
        assertEquals(Math.PI, half.getPart(0).calculateLength(), 0.01);
        // An arc back to its start through the opposite point is the full circle (the circle selection).
        SPath circle = new SPath(CoordinateModel.CM_2D);
        circle.moveTo(new Coord2dDouble(1, 0));
        // The end point equals the start, so the arc through (-1,0) has to be the whole circle of
        // radius 1.
        circle.arcTo(new Coord2dDouble(-1, 0), new Coord2dDouble(1, 0));
        assertEquals(2 * Math.PI, circle.getPart(0).calculateLength(), 0.02);
        // lineTo on a path with no move first throws.
        assertThrows(IllegalStateException.class, () -> new SPath(CoordinateModel.CM_2D).lineTo(new Coord2dDouble(1, 1)));
    }

    /** Surface areas subtract holes; orientation gives the sign of the ring area. */
    @Test
    void areasWithHoles() {
        SPath area = square(0, 0, 10);
        area.addParts(square(2, 2, 2));
        // The outer 10 x 10 square minus the 2 x 2 hole gives 100 - 4 = 96.
        assertEquals(96.0, Areas.calculateSurfaceArea(area), 1.0e-9);
        NestedArea nested = NestedArea.create(area);
        assertEquals(1, nested.getChildCount());
        // The outer ring is the root's single child, and the hole is nested under it.
        assertEquals(1, nested.getChild(0).getChildCount());
        assertTrue(area.contains(1, 1));
        // (3,3) lies in the hole from (2,2) to (4,4), so it is outside the area.
        assertFalse(area.contains(3, 3));
        assertFalse(Areas.isPartClockwise(area.getPart(0)));
        area.getPart(0).inverse();
        assertTrue(Areas.isPartClockwise(area.getPart(0)));
        // After inverse the ring is clockwise, and its signed area becomes -100.
        assertEquals(-100.0, area.getPart(0).calculateArea(), 1.0e-9);
    }

    /** Overlays of areas: intersection, union and bounds. */
    @Test
    void intersections() {
        SPath a = square(0, 0, 10), b = square(5, 5, 10), c = square(20, 20, 1);
        SPath common = Areas.overlap(a, b);
        // The squares share [5,10] x [5,10], so the overlap is 5 x 5 = 25.
        assertEquals(25.0, Areas.calculateSurfaceArea(common), 1.0e-9);
        assertNull(Areas.overlap(a, c));
        assertTrue(a.intersects(b));
        assertFalse(a.intersects(c));
        // Union: 100 + 100 - 25 shared = 175.
        assertEquals(175.0, Areas.calculateSurfaceArea(Areas.join(new SPath[]{a, b})), 1.0e-9);
        OBounds2D bounds = a.addBounds2D(new OBounds2D());
        assertEquals(10.0, bounds.getWidth(), 0.0);
        // Overlap with c's bounds, in the form that returns a boolean, is false because they are
        // disjoint.
        assertTrue(Areas.overlap(a, c.addBounds2D(new OBounds2D()), true) == false);
    }

    /** A second move replaces the first: the part starts again from it; a closed part takes no move. */
    @Test
    void secondMoveReplacesFirst() {
        SPart part = new SPart(CoordinateModel.CM_3D);
        part.moveTo(new Coord3dDouble(0, 0, 0));
        part.lineTo(new Coord3dDouble(9, 9, 0));
        part.moveTo(new Coord3dDouble(1, 2, 0));
        part.lineTo(new Coord3dDouble(4, 6, 0));
        // The count of 2 and the length of 5, the 3-4-5 line from (1,2) to (4,6), show that the
        // first move and its line were dropped.
        assertEquals(2, part.getSegmentCount());
        assertEquals(5.0, part.calculateLength(), 1.0e-9);
        part.close();
        // Once the part is closed, a further move throws.
        assertThrows(IllegalStateException.class, () -> part.moveTo(new Coord3dDouble(0, 0, 0)));
    }
}
