package com.torvibex.app.torvibex.tool.georeference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.geom.Transforms;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

/**
 * Georeferencing by control points: the transform of the chosen method is fitted on the complete
 * points, with a residual per point; a method refuses too few points.
 */
class ControlPointsTest {

    @Test
    void fitsTheTransformOfTheMethodAndReportsResiduals() {
        /* Image pixels (column, row) to map coordinates: 0.5 m pixels, north up, from (1000, 2000). */
        ControlPoints points = new ControlPoints();
        points.add("A", new double[] {0, 0}, new double[] {1000, 2000});
        points.add("B", new double[] {200, 0}, new double[] {1100, 2000});
        points.add("C", new double[] {0, 100}, new double[] {1000, 1950.2});
        points.add("D", new double[] {50, 50}, null);

        AffineTransform affine = points.fit2D(Transforms.METHOD_AFFINE);
        assertEquals(3, points.getCompleteCount());
        assertEquals(0.5, affine.getScaleX(), 1e-9);
        assertEquals(-0.498, affine.getScaleY(), 1e-9);
        assertEquals(0, points.getRMS(), 1e-9);
        assertTrue(Double.isNaN(points.getPairs().get(3).residual));

        /* A similarity keeps square pixels, so the 0.2 m error of C shows in the residuals. */
        points.fit2D(Transforms.METHOD_SIMILARITY);
        assertTrue(points.getPairs().get(2).residual > 0.05);
        assertTrue(points.getRMS() > 0.05);

        /* A 3D affine transform needs four points; a translation one, the mean shift. */
        assertThrows(IllegalArgumentException.class, () -> points.fit(Transforms.METHOD_AFFINE, true));
        CoordinateTransform shift = points.fit(Transforms.METHOD_TRANSLATION, true);
        Coordinate moved = shift.transform(new Coord3dDouble(0, 0, 5));
        assertEquals(5, moved.getZ(), 1e-9);
        assertEquals((1000 + 900 + 1000) / 3.0, moved.getX(), 1e-9);
    }
}
