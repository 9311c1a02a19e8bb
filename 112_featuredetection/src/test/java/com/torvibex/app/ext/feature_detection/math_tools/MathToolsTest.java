/*
 * Exercises the static geometry and number helpers of the math_tools package with small
 * hand-computed cases: trajectory side areas, rotation onto the Y axis, projection onto a line,
 * fillet arcs, median and ordering, rounding, seed clustering, evenly spaced line points and 2D
 * outlines. Cases at risk of never returning are wrapped in assertTimeoutPreemptively with a 5
 * second limit. That call runs the work on another thread and fails as soon as the limit passes.
 */
package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The geometry rules the detectors rest on: search areas beside a trajectory, the angle that
 * turns a line onto the Y axis, the fillet arc between two lines and the order statistics.
 */
class MathToolsTest {

    @Test
    void trajectoryAreasLieBesideTheLine() {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(new Coord3dDouble(0, 0, 0));
        path.lineTo(new Coord3dDouble(10, 0, 0));
        SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(null, new SpatialLine[] { new SpatialLine(path) }, null, 1, 3, 0, 0);
        assertEquals(2, areas.length);
        /* Left of a line going east is north; the right side has no width. */
        assertTrue(areas[0].getPath().contains(5, 2));
        // The point 2 m north is inside the left area but 0.5 m north is not, and the point 2 m
        // south is outside it too.
        assertTrue(!areas[0].getPath().contains(5, 0.5) && !areas[0].getPath().contains(5, -2));
        assertNull(areas[1]);
    }

    @Test
    void theAngleToYTurnsALineOntoTheYAxis() {
        Coord3dDouble a = new Coord3dDouble(1, 1, 0), b = new Coord3dDouble(4, 5, 0);
        // For a = (1, 1) and b = (4, 5) the direction is (3, 4). Rotating both points by the
        // returned angle must give equal X, so the line becomes parallel to Y, and b must end up
        // higher in Y, so the line points along +Y.
        double angle = new Equation2D(a, b).getAngleToY();
        Coord3dDouble ra = Rotations.rotateCoordinates3D(a, angle), rb = Rotations.rotateCoordinates3D(b, angle);
        assertEquals(ra.getX(), rb.getX(), 1e-9);
        assertTrue(rb.getY() > ra.getY());
        // The point (4, 1, 7) projects to about (2.08, 2.44), at t = 9 / 25 along (3, 4). The
        // checks are only that Z is kept from the query point and that the result satisfies the
        // line's equation 4(x - 1) = 3(y - 1).
        Coordinate closest = new Equation2D(Arrays.asList(a, b)).getCloserOnLine(new Coord3dDouble(4, 1, 7));
        assertEquals(7, closest.getZ(), 1e-9);
        assertEquals(0, (closest.getX() - 1) * 4 - (closest.getY() - 1) * 3, 1e-9);
    }

    @Test
    void aFilletJoinsTwoLinesAtTheirCorner() {
        OLine3D in = OLine3D.fromCoordinates(new Coord3dDouble(0, 0, 0), new Coord3dDouble(10, 0, 0));
        OLine3D out = OLine3D.fromCoordinates(new Coord3dDouble(10, 0, 0), new Coord3dDouble(10, 10, 0));
        // At a right-angled corner the tangent points lie one radius from the corner, so with
        // radius 2 the arc starts at (8, 0) on the incoming line and ends at (10, 2) on the
        // outgoing one.
        Coordinate[] arc = ArcCreation.createArcConnectingLines(in, out, 2).listCoordinates();
        assertNotNull(arc);
        assertEquals(8, arc[0].getX(), 1e-9);
        assertEquals(2, arc[arc.length - 1].getY(), 1e-9);
    }

    @Test
    void orderStatistics() {
        // Sorted, the four values are 1, 2, 3, 4, so the median is the mean of the middle pair,
        // 2.5. orderDescending returns indices with the largest value first: 5 at index 1, 3 at
        // index 2, 1 at index 0.
        assertEquals(2.5, Statistics.getMedian(new double[] { 4, 1, 3, 2 }), 1e-12);
        assertArrayEquals(new int[] { 1, 2, 0 }, Statistics.orderDescending(new double[] { 1, 5, 3 }));
        // 12.345 must round up to 12.35 even though its double is not exactly 12.345, and 25
        // percent becomes the fraction 0.25.
        assertEquals(12.35, Percents.convertToNDecimalPlaces(12.345, 2), 1e-12);
        assertEquals(0.25, Percents.convertFromPercent(25), 1e-12);
    }

    @Test
    void aSeedClusterWithNoMinimumStopsGrowing() {
        List<Coord3dDouble> points = Arrays.asList(new Coord3dDouble(1, 0, 0), new Coord3dDouble(2, 0, 0), new Coord3dDouble(9, 0, 0));
        List<Coord3dDouble> cluster = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> Clustering.getClusters(points, new Coord3dDouble(0, 0, 0), 1.5, 0));
        assertEquals(2, cluster.size());
    }

    @Test
    void aTwoPointLineGetsRegularPoints() {
        // From 0 to 10 in steps of 2.5 gives 0, 2.5, 5, 7.5 and 10: five points, the third at 5.
        List<Coord3dDouble> line = LineUtils.generatePointsLine(Arrays.asList(new Coord3dDouble(0, 0, 0), new Coord3dDouble(10, 0, 0)), 2.5);
        assertEquals(5, line.size());
        assertEquals(5.0, line.get(2).getX(), 1e-9);
    }

    @Test
    void theOutlineKeepsEveryInputPoint() {
        List<Coord2dDouble> points = Arrays.asList(new Coord2dDouble(9.66, 6.23), new Coord2dDouble(5.5, 5.1), new Coord2dDouble(9.04, 6.04),
                new Coord2dDouble(6.67, 9.48), new Coord2dDouble(7.97, 6.96));
        SPath outline = Outline2D.getOutline(points, 5.0, null);
        for (Coord2dDouble p : points)
            assertTrue(outline.contains(p.getX(), p.getY()) || Arrays.stream(outline.listCoordinates()).anyMatch(c -> c.isEqual2D(p)), p.toString());
    }

    @Test
    void theOutlineOfAGridEnds() {
        List<Coord2dDouble> grid = new ArrayList<>();
        for (int x = 0; x < 5; x++) for (int y = 0; y < 5; y++) grid.add(new Coord2dDouble(x, y));
        // A 5 by 5 integer grid has many collinear, equally spaced points; the only check is that
        // the call returns within the limit.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Outline2D.getOutline(grid, 2.0, null));
    }
}
