/*
 * A line model is built as a # grid of four crossing two-point lines plus two short loose
 * segments. A point in the middle cell must give the 10 x 10 ring bounded by the grid, and a point
 * outside every cell must give null.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import org.junit.jupiter.api.Test;

/**
 * The ring around a point built from a network of crossing lines: a # of two horizontal and two
 * vertical lines with a loose line sticking into the middle cell.
 */
class AreaFromPointTest {

    /**
     * Id counter for the added objects; each line takes the next value, so ids never repeat within
     * one run.
     */
    private static long id;

    /**
     * Adds one open line from (x0, y0) to (x1, y1) as a new object of the model.
     */
    private static void line(Model model, double x0, double y0, double x1, double y1) {
        SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
            CoordinateModel.CM_2D.createXY(x0, y0), CoordinateModel.CM_2D.createXY(x1, y1)}, false));
        model.addObject(new SpatialInformationObject(++id, new SpatialLine(path), new AttributeSet[0]), true);
    }

    @Test
    void findsTheCellAroundThePointIgnoringLooseLines() {
        Model lines = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        line(lines, 0, 10, 30, 10);
        line(lines, 0, 20, 30, 20);
        line(lines, 10, 0, 10, 30);
        line(lines, 20, 0, 20, 30);
        // Both loose segments lie inside the middle cell. The second touches x = 10 at (10, 12)
        // but reaches no other line, so neither can close a smaller ring around (15, 17).
        line(lines, 12, 15, 16, 15);
        line(lines, 10, 12, 14, 12);

        SPart ring = AreaFromPoint.createArea(new Model[] {lines}, new OPoint2D(15, 17, false));
        Coordinate[] c = ring.listCoordinates();
        assertEquals(4, c.length);
        // The start values lie outside the 0..30 grid, so any vertex of the ring replaces them.
        double minX = 99, maxX = -99, minY = 99, maxY = -99;
        for (Coordinate v : c) {
            minX = Math.min(minX, v.getX());
            maxX = Math.max(maxX, v.getX());
            minY = Math.min(minY, v.getY());
            maxY = Math.max(maxY, v.getY());
        }
        assertEquals(10, minX, 1e-9);
        assertEquals(20, maxX, 1e-9);
        assertEquals(10, minY, 1e-9);
        assertEquals(20, maxY, 1e-9);
        // The absolute value makes the check independent of the ring's winding: 10 x 10 = 100.
        assertEquals(100, Math.abs(ring.calculateArea()), 1e-9);

        /* Outside every cell there is no ring. */
        assertNull(AreaFromPoint.createArea(new Model[] {lines}, new OPoint2D(5, 5, false)));
    }
}
