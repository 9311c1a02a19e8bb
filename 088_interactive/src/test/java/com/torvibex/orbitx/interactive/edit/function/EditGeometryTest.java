package com.torvibex.orbitx.interactive.edit.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The vertex work the edit functions rest on: squaring, simplifying, offsetting and erasing.
 */
class EditGeometryTest {

    private static Part part(boolean closed, double... xy) {
        Part part = new Part(closed);
        for (int i = 0; i < xy.length; i += 2) {
            part.coordinates.add(CoordinateModel.CM_2D.createXY(xy[i], xy[i + 1]));
        }
        return part;
    }

    private static void assertXY(Coordinate c, double x, double y) {
        assertEquals(x, c.getX(), 1e-9);
        assertEquals(y, c.getY(), 1e-9);
    }

    @Test
    void squaresARingAndSimplifiesALine() {
        /* A slightly skewed 10 x 4 box becomes a true rectangle along the X axis. */
        Part squared = EditGeometry.square(part(true, 0, 0, 10, 0.2, 10.2, 4, 0, 4), 0);
        assertEquals(4, squared.coordinates.size());
        for (int i = 0; i < 4; i++) {
            Coordinate a = squared.segmentStart(i), b = squared.segmentEnd(i);
            assertEquals(0, (b.getX() - a.getX()) * (b.getY() - a.getY()), 1e-9);
        }

        /* Vertices within the tolerance of the line through their neighbours go; a corner stays. */
        Part simplified = EditGeometry.simplify(part(false, 0, 0, 5, 0.05, 10, 0, 10, 0, 10, 10), 0.1);
        assertEquals(3, simplified.coordinates.size());
        assertXY(simplified.coordinates.get(1), 10, 0);
        /* A ring never shrinks below a triangle. */
        assertEquals(3, EditGeometry.simplify(part(true, 0, 0, 10, 0, 10, 0.01), 1).coordinates.size());
    }

    @Test
    void offsetsWithMitredCornersAndErasesInsideARectangle() {
        /* An L heading east then north, moved 1 to its left: the corner is mitred at (9, 1). */
        Part offset = EditGeometry.offset(part(false, 0, 0, 10, 0, 10, 10), 1);
        assertXY(offset.coordinates.get(0), 0, 1);
        assertXY(offset.coordinates.get(1), 9, 1);
        assertXY(offset.coordinates.get(2), 9, 10);

        /* Erasing the middle of a line leaves its two ends. */
        List<Part> pieces = EditGeometry.eraseLine(part(false, 0, 0, 10, 0), new Rectangle2D.Double(4, -1, 2, 2));
        assertEquals(2, pieces.size());
        assertXY(pieces.get(0).coordinates.get(1), 4, 0);
        assertXY(pieces.get(1).coordinates.get(0), 6, 0);
    }
}
