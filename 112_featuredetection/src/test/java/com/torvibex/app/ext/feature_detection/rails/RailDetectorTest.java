package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rail job: on a straight track along Y, three start points (left rail, left rail 5 m on,
 * right rail) give the left and right rail lines along the rail heads, also when the detector is
 * run again, when a further data set holds no points at the track end, when the rails are extended
 * into a data set with another centre, and for a short embedded track; two start points give the
 * one line of a single rail, also on a 6 % grade, and when it is extended into a further data set
 * it ends on the rail head as a detected one does. A trajectory rail built from the start points
 * alone has its left and right line on the two rails.
 */
class RailDetectorTest {

    /* Ground with two rails along Y: heads 0.07 wide, 0.15 above the ground, centres at x 1.0 and 2.505. */
    private static Points track(double y0, double y1) {
        Points p = new Points().grid(0, y0, 3.5, y1, 0.05, 0.0, 2);
        for (double cx : new double[] {1.0, 2.505})
            for (double y = y0; y <= y1 + 1e-9; y += 0.02) {
                for (double dx = -0.035; dx <= 0.035 + 1e-9; dx += 0.0175) p.add(cx + dx, y, 0.15, 1);
                for (double z = 0.03; z < 0.15; z += 0.03) p.add(cx - 0.035, y, z, 1).add(cx + 0.035, y, z, 1);
            }
        return p;
    }

    private static Coord3dDouble[] start() {
        return new Coord3dDouble[] {new Coord3dDouble(TestClouds.X0 + 1.0, TestClouds.Y0 + 2, 0.15),
                new Coord3dDouble(TestClouds.X0 + 1.0, TestClouds.Y0 + 7, 0.15), new Coord3dDouble(TestClouds.X0 + 2.505, TestClouds.Y0 + 2, 0.15)};
    }

    /* Each feature is a line along one rail head, from the first start point to beyond y. */
    private static void assertRails(ArrayList<DetectedFeature> features, double y) {
        assertEquals(2, features.size());
        for (DetectedFeature f : features) {
            Coordinate[] line = f.getObject().getSpatialObject().listCoordinates();
            double x = line[0].getX() - TestClouds.X0;
            assertTrue(Math.abs(x - 1.0) < 0.1 || Math.abs(x - 2.505) < 0.1, "x " + x);
            assertEquals(2.0, line[0].getY() - TestClouds.Y0, 0.2);
            assertTrue(line[line.length - 1].getY() - TestClouds.Y0 > y, "to " + (line[line.length - 1].getY() - TestClouds.Y0));
        }
    }

    @Test
    void aSecondDetectionGivesOnlyItsOwnRails(@TempDir File dir) throws Exception {
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "track.opc"), track(0, 30)));
        RailDetector detector = new RailDetector();
        assertRails(detector.detectFeatures("semi_automated", dataSet, start(), TestClouds.CRS, new TreeMap<String, Object>(), null, null), 25);
        assertRails(detector.detectFeatures("semi_automated", dataSet, start(), TestClouds.CRS, new TreeMap<String, Object>(), null, null), 25);
    }

    @Test
    void aDataSetWithoutPointsAtTheTrackEndLeavesTheRails(@TempDir File dir) throws Exception {
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "track.opc"), track(0, 30))));
        /* Two points far before and beyond the track, around the same centre. */
        Points far = new Points().add(1.25, -10, 0.0, 2).add(2.25, 40, 0.15, 2);
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "far.opc"), far)));
        assertRails(new RailDetector().detectFeatures("rail", "semi_automated", dataSets, start(), TestClouds.CRS,
                new TreeMap<String, Object>(), null, null), 25);
    }

    @Test
    void anEmbeddedTrackOneSegmentLongGivesItsTwoLines(@TempDir File dir) throws Exception {
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "short.opc"), track(0, 7)));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.EMBEDDED_RAIL, "true");
        assertRails(new RailDetector().detectFeatures("semi_automated", dataSet, start(), TestClouds.CRS, parameters, null, null), 6.5);
    }

    @Test
    void anEmbeddedTrackWithoutItsLeftRailGivesTheRightOne(@TempDir File dir) throws Exception {
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "short.opc"), track(0, 7)));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.EMBEDDED_RAIL, "true");
        parameters.put(ParamsDefinition.PRINT_RAIL_LEFT, "false");
        ArrayList<DetectedFeature> features = new RailDetector().detectFeatures("semi_automated", dataSet, start(), TestClouds.CRS, parameters, null, null);
        assertEquals(1, features.size());
        assertEquals(2.505, features.get(0).getObject().getSpatialObject().listCoordinates()[0].getX() - TestClouds.X0, 0.1);
    }

    @Test
    void aSingleRailOnASixPercentGradeIsFollowed(@TempDir File dir) throws Exception {
        Points points = new Points().surface(0, 0, 3.5, 30, 0.05, (x, y) -> 0.06 * y, 2);
        for (double y = 0; y <= 30 + 1e-9; y += 0.02) {
            for (double dx = -0.035; dx <= 0.035 + 1e-9; dx += 0.0175) points.add(1.0 + dx, y, 0.15 + 0.06 * y, 1);
            for (double z = 0.03; z < 0.15; z += 0.03) points.add(0.965, y, z + 0.06 * y, 1).add(1.035, y, z + 0.06 * y, 1);
        }
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "grade.opc"), points));
        Coord3dDouble[] start = {new Coord3dDouble(TestClouds.X0 + 1.0, TestClouds.Y0 + 2, 0.27), new Coord3dDouble(TestClouds.X0 + 1.0, TestClouds.Y0 + 7, 0.57)};
        ArrayList<DetectedFeature> features = new RailDetector().detectFeatures("semi_automated", dataSet, start, TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        Coordinate[] line = features.get(0).getObject().getSpatialObject().listCoordinates();
        for (Coordinate c : line) {
            assertEquals(1.0, c.getX() - TestClouds.X0, 0.1);
            assertEquals(0.15 + 0.06 * (c.getY() - TestClouds.Y0), c.getZ(), 0.05);
        }
        assertTrue(line[line.length - 1].getY() - TestClouds.Y0 > 25, "to " + (line[line.length - 1].getY() - TestClouds.Y0));
    }

    @Test
    void aSingleRailExtendedIntoASecondDataSetEndsOnTheRailHead(@TempDir File dir) throws Exception {
        /* Both data sets have the same bounds centre; only the first holds the start points. */
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "a.opc"), track(0, 15).add(3.5, 30, 0.0, 2))));
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "b.opc"), track(10, 27).add(0, 3, 0.0, 2))));
        Coord3dDouble[] start = {start()[0], start()[1]};
        ArrayList<DetectedFeature> features = new RailDetector().detectFeatures("rail", "semi_automated", dataSets, start, TestClouds.CRS,
                new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        Coordinate[] line = features.get(0).getObject().getSpatialObject().listCoordinates();
        Coordinate end = line[line.length - 1];
        assertTrue(end.getY() - TestClouds.Y0 > 20, "to " + (end.getY() - TestClouds.Y0));
        /* As after a detection, the line ends on the end point of the last segment: a point of the rail head, 0.02 apart along it. */
        double steps = (end.getY() - TestClouds.Y0) / 0.02;
        assertEquals(Math.rint(steps), steps, 0.001);
        assertEquals(0.15, end.getZ(), 1e-6);
    }

    @Test
    void aTrajectoryRailBuiltFromTheStartPointsAloneKeepsItsLeftAndRightLines() {
        DetectorWithTrajectory detector = new DetectorWithTrajectory(null);
        detector.createGenericSegment(start());
        Rail rail = detector.getRail();
        rail.finalizeRail(ParamsDefinition.SELECTION_TRACK_POINT_CENTER, 1.0, 0.05);
        for (Coord3dDouble c : rail.getLeftRail()) assertEquals(1.0, c.getX() - TestClouds.X0, 1e-6);
        for (Coord3dDouble c : rail.getRightRail()) assertEquals(2.505, c.getX() - TestClouds.X0, 1e-6);
        assertEquals(7.0, rail.getRightRail().get(rail.getRightRail().size() - 1).getY() - TestClouds.Y0, 1e-6);
    }

    @Test
    void railsExtendedIntoADataSetWithAnotherCentreStayInPlace(@TempDir File dir) throws Exception {
        for (String embedded : new String[] {"false", "true"}) {
            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, embedded + "a.opc"), track(0, 15))));
            dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, embedded + "b.opc"), track(10, 30))));
            TreeMap<String, Object> parameters = new TreeMap<String, Object>();
            parameters.put(ParamsDefinition.EMBEDDED_RAIL, embedded);
            assertRails(new RailDetector().detectFeatures("rail", "semi_automated", dataSets, start(), TestClouds.CRS, parameters, null, null), 20);
        }
    }
}
