/*
 * Dissolving two merged areas is checked by counting the rings it returns and summing their
 * absolute areas. The first input holds an outer square with a hole, and the second holds a square
 * overlapping it.
 */
package com.torvibex.orbitx.interactive.edit.function.object;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Merging with dissolve: the merged areas become their union, each keeping its own holes.
 */
class MergeRulesTest {

    /**
     * Builds a closed four-vertex ring with corners (x0,y0), (x1,y0), (x1,y1), (x0,y1), which runs
     * counterclockwise when x1 > x0 and y1 > y0.
     */
    private static Part square(double x0, double y0, double x1, double y1) {
        Part part = new Part(true);
        for (double[] xy : new double[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}}) {
            part.coordinates.add(CoordinateModel.CM_2D.createXY(xy[0], xy[1]));
        }
        return part;
    }

    @Test
    void overlappingAreasDissolveIntoTheirUnionKeepingTheirHoles() {
        List<Part> withHole = Arrays.asList(square(0, 0, 30, 30), square(10, 10, 20, 20));
        List<Part> overlapping = Arrays.asList(square(25, 0, 50, 30));
        List<Part> dissolved = MergeAndDissolveFunction.dissolve(new SpatialArea(new SPath(CoordinateModel.CM_2D)),
                Arrays.asList(withHole, overlapping), 1.0);
        /* One outline around both, the hole; the overlap is no hole. */
        assertEquals(2, dissolved.size());
        // Absolute areas are summed, so the hole adds instead of subtracting. The outline over x
        // 0..50 and y 0..30 is 50 x 30 = 1500, and the 10 x 10 hole brings the total to 1600.
        double area = 0;
        for (Part ring : dissolved) {
            area += Math.abs(EditGeometry.signedArea(ring));
        }
        assertEquals(50 * 30 + 10 * 10, area, 1e-9);
    }
}
