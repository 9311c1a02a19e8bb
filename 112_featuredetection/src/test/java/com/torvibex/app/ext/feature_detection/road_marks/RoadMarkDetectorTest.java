/*
 * Runs RoadMarkDetector on synthetic intensity clouds that are written to a temporary OPC file and
 * wrapped by TestClouds as a data set, then checks the vertices of the single feature it returns.
 * Start points are built in metres from TestClouds.X0/Y0 by at, so each assertion subtracts the
 * same origin before comparing. The last test calls the step helpers (Detector.getBoundsSegment,
 * SegmentAux.removeExtraPoints, Direction) directly, with no cloud.
 */
package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.reflectors.IntensityCloud;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The road mark job: two points on a painted solid line give its centre line, followed along the
 * paint to its end; the search rectangle of a step and the points kept in it; no data set or no
 * start point give nothing.
 */
class RoadMarkDetectorTest {

    /**
     * Shifts local metres onto the cloud origin and gives the start point the same 0.005 height as
     * the bright paint points.
     */
    private static Coord3dDouble at(double x, double y) {
        return new Coord3dDouble(TestClouds.X0 + x, TestClouds.Y0 + y, 0.005);
    }

    @Test
    void twoPointsOnASolidLineGiveItsCentreLine(@TempDir File dir) throws Exception {
        // Dim ground 20 by 4 m at intensity 1000, plus a bright strip 10 cm wide (y 1.95 to 2.05)
        // from x 1 to x 19 at intensity 30000, the solid line.
        IntensityCloud cloud = new IntensityCloud().grid(0, 0, 20, 4, 0.05, 0.0, 1000).grid(1, 1.95, 19, 2.05, 0.05, 0.005, 30000);
        I_DataSet dataSet = TestClouds.dataSet(cloud.write(new File(dir, "road.opc")));
        RoadMarkDetector detector = new RoadMarkDetector();
        // The two start points are 2 m apart on the strip centre, which sets the first step along
        // +x.
        ArrayList<DetectedFeature> features = detector.detectFeatures("road_mark", dataSet, new Coord3dDouble[] {at(3, 2), at(5, 2)},
                TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        double max = -Double.MAX_VALUE;
        for (Coordinate c : features.get(0).getObject().getSpatialObject().listCoordinates()) {
            // Every vertex must stay within 0.1 m of y 2, the centre of the 10 cm strip.
            assertEquals(2.0, c.getY() - TestClouds.Y0, 0.1);
            max = Math.max(max, c.getX() - TestClouds.X0);
        }
        // The line must pass x 17, so it has to be followed to near the strip end at 19 and not
        // stop at the start points.
        assertTrue(max > 17, "to " + max);

        // A missing data set or missing start points both give null, not an empty list.
        assertNull(detector.detectFeatures("road_mark", (I_DataSet) null, new Coord3dDouble[] {at(3, 2), at(5, 2)}, TestClouds.CRS, new TreeMap<String, Object>(), null, null));
        assertNull(detector.detectFeatures("road_mark", dataSet, null, TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }

    @Test
    void aSlantDashedLineIsFollowedPastBrightSpotsAfterItsDashes(@TempDir File dir) throws Exception {
        /* Five dashes 3 m long, 9 m apart, at 60 degrees; 1 m after each a bright spot 0.3 m long. */
        double c = Math.cos(Math.PI / 3), s = Math.sin(Math.PI / 3);
        IntensityCloud cloud = new IntensityCloud().grid(-5, -5, 30, 45, 0.05, 0.0, 1000);
        // Each dash spans a = 1+9d to 4+9d and each spot spans 5+9d to 5.3+9d; b takes -0.05, 0
        // and 0.05, so both are 10 cm wide, rotated by 60 degrees about the origin.
        for (int d = 0; d < 5; d++)
            for (double[] part : new double[][] {{1 + 9 * d, 4 + 9 * d}, {5 + 9 * d, 5.3 + 9 * d}})
                for (double a = part[0]; a <= part[1] + 1e-9; a += 0.05)
                    for (double b = -0.05; b <= 0.05 + 1e-9; b += 0.05)
                        cloud.points.add(new double[] {a * c - b * s, a * s + b * c, 0.005, 30000});
        I_DataSet dataSet = TestClouds.dataSet(cloud.write(new File(dir, "road.opc")));
        // The start points lie at a = 1, 2.5 and 10; the third falls on the second dash (10 to
        // 13).
        ArrayList<DetectedFeature> features = new RoadMarkDetector().detectFeatures("road_mark", dataSet,
                new Coord3dDouble[] {at(c, s), at(2.5 * c, 2.5 * s), at(10 * c, 10 * s)}, TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        Coordinate[] line = features.get(0).getObject().getSpatialObject().listCoordinates();
        // The last dash ends at a = 40, so y = 40·sin 60° ≈ 34.64; stopping on the spot after it
        // (a ≥ 41, y ≈ 35.51) would miss by 0.87 and fail the 0.5 tolerance.
        assertEquals(40 * s, line[line.length - 1].getY() - TestClouds.Y0, 0.5);
    }

    @Test
    void theSearchRectangleOfAStepKeepsThePointsInside() {
        Detector detector = new Detector(new RoadMarkDetector(), null);
        /* The default search margin is 0.5 m: 0.25 m on each side, plus the extra margin. */
        Coord3dDouble[] corners = detector.getBoundsSegment(new Coord3dDouble(0, 0, 0), new Coord3dDouble(0, 10, 0), 0.1);
        // The segment runs along y from 0 to 10, so the rectangle spans x -0.35 to 0.35 and
        // reaches y 10 at its far corners.
        assertEquals(-0.35, corners[0].getX(), 1e-9);
        assertEquals(0.35, corners[1].getX(), 1e-9);
        assertEquals(10, corners[2].getY(), 1e-9);
        List<CloudPoint> points = Arrays.asList(CloudPoint.create(0, 0.3, 5, 0, 0, 0), CloudPoint.create(0, 0.4, 5, 0, 0, 0),
                CloudPoint.create(0, 0, 10.5, 0, 0, 0));
        // Of the three points, x 0.3 lies inside; x 0.4 is beyond the 0.35 side and y 10.5 is past
        // the segment end, so one is kept.
        assertEquals(1, SegmentAux.removeExtraPoints(points, corners, 0).size());
        Direction direction = new Direction(new Coord3dDouble(0, 0, 0), new Coord3dDouble(0, 1, 0));
        direction.addNewDestination(new Coord3dDouble(0, 2, 0));
        // After a new destination, the previous one is the first destination (0, 1), and the log
        // holds three entries: the start and both destinations.
        assertEquals(1, direction.getPrevDestination().getY(), 1e-9);
        assertEquals(3, direction.getSizeLog());
    }
}
