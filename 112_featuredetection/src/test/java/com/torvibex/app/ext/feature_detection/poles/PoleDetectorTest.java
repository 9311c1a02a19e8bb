/*
 * Checks the pole detector on synthetic clouds written by TestClouds, where every coordinate is an
 * offset from TestClouds.X0 and Y0. The first test measures a pole at one point and reads its foot
 * and top from the results map the detector fills. Other tests cover an empty data set list, a
 * selection file written for the first of two clouds, and two helpers tested on their own.
 * Candidate.findBestSlices is reached by reflection and fed hand-built circles, and
 * Utils.getTrajectoryCoordinate is called directly on a U-turn trajectory.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pole detector's measure job: at a point on a pole (0.24 m wide, 7 m high, on flat ground) the
 * pole is found with its foot and top.
 */
class PoleDetectorTest {

    @Test
    void aPoleIsMeasuredAtAPoint(@TempDir File dir) throws Exception {
        // The cylinder is centred at (5, 5) with radius 0.12, which gives the 0.24 m width, and
        // spans z 0 to 7 above the flat grid.
        String opc = TestClouds.writeOpc(new File(dir, "pole.opc"), new Points().grid(0, 0, 10, 10, 0.2, 0.0, 2).cylinder(5, 5, 0.12, 0.0, 7, 0.05, 5));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        TreeMap<String, Object> results = new TreeMap<String, Object>();

        // The measure point lies on the pole axis 1.5 m above the ground, and the parameters are
        // empty, so only the results map carries the coordinates checked below.
        List<DetectedFeature> poles = new PoleDetector().detectFeatures("pole", "semi_automated", dataSets,
                new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 5, 1.5), TestClouds.CRS, new TreeMap<String, Object>(), results, null);
        assertNotNull(poles);
        CRSCoordinate top = (CRSCoordinate) results.get("top_coordinate");
        CRSCoordinate bottom = (CRSCoordinate) results.get("bottom_coordinate");
        assertNotNull(top);
        // Only top is null-checked; a missing bottom fails the test with a NullPointerException on
        // this line.
        assertEquals(5.0, bottom.getCoordinate().getX() - TestClouds.X0, 0.1);
        /* Measured over the height the detector scans above the foot, within the pole. */
        double height = top.getCoordinate().getZ() - bottom.getCoordinate().getZ();
        // The range allows a measured height from 4.5 m up to 0.05 m beyond the 7 m pole top.
        assertTrue(height >= 4.5 && height <= 7.05, "height " + height);
    }

    @Test
    void noDataSetIsReported() throws Exception {
        // The point, parameters and results are all null, so this passes only if the empty list is
        // reported before any of them is used.
        assertNull(new PoleDetector().detectFeatures("pole", "semi_automated", new ArrayList<I_DataSet>(), null, TestClouds.CRS, null, null, null));
    }

    @Test
    void aPoleOfTheFirstOfTwoPointCloudsIsPlacedAndSelectedInItsOwn(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "pole.opc"), new Points().grid(0, 0, 10, 10, 0.2, 0.0, 2).cylinder(5, 5, 0.12, 0.0, 7, 0.05, 5));
        // The second cloud lies 100 m away in x and has no cylinder, so it cannot yield a pole.
        String other = TestClouds.writeOpc(new File(dir, "other.opc"), new Points().grid(100, 0, 110, 10, 0.2, 0.0, 2));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        dataSets.add(TestClouds.dataSet(other));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        File selection = new File(dir, "pole.ops");
        // The selection target path and the "true" flag make the detector write a selection file,
        // which is read back at the end of this test.
        parameters.put(ParamsDefinition.TARGET_SELECTION, selection.getPath());
        parameters.put(ParamsDefinition.GET_SELECTION, "true");

        List<DetectedFeature> poles = new PoleDetector().detectFeatures("pole", "semi_automated", dataSets,
                new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 5, 1.5), TestClouds.CRS, parameters, new TreeMap<String, Object>(), null);
        // Two data sets still give exactly one pole.
        assertEquals(1, poles.size());
        // The first coordinate of the feature's geometry is taken as the pole foot.
        Coordinate foot = poles.get(0).getObject().getSpatialObject().listCoordinates()[0];
        assertEquals(5.0, foot.getX() - TestClouds.X0, 0.2);
        assertEquals(5.0, foot.getY() - TestClouds.Y0, 0.2);
        // The selection file is applied to the first cloud; more than 100 selected points means
        // the pole's own points were picked in that cloud.
        List<double[]> selected = TestClouds.readPoints(opc, selection.getPath());
        assertTrue(selected.size() > 100, "selected " + selected.size());
    }

    @Test
    void theCircleAfterAGapStartsTheNextGroup() throws Exception {
        /* Slices 0 to 1.25 m, a gap, then 3 to 4.5 m: the upper group is the taller one. */
        List<Circle> circles = new ArrayList<Circle>();
        List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>();
        // The lower group spans 1.25 m with six slices and the upper group spans 1.5 m with four,
        // so the height wins over the slice count.
        for (double z : new double[] {0, 0.25, 0.5, 0.75, 1, 1.25, 3, 3.5, 4, 4.5}) {
            List<Coord3dDouble> slice = new ArrayList<Coord3dDouble>();
            // Each slice holds a single point on the z axis, so each fitted circle keeps exactly
            // the coordinate that gives its height.
            slice.add(new Coord3dDouble(0, 0, z));
            coordinates.addAll(slice);
            circles.add(Circle.fitCircle(slice));
        }
        PoleDetector detector = new PoleDetector();
        // The method is not accessible from here, so it is looked up by its exact parameter types
        // and opened.
        Method findBestSlices = Candidate.class.getDeclaredMethod("findBestSlices", List.class, Conditions.class, List.class, boolean.class);
        findBestSlices.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Circle> best = (List<Circle>) findBestSlices.invoke(new Candidate(coordinates, detector), circles, new Conditions(detector), null, false);
        // Four circles means the upper group (3, 3.5, 4, 4.5) was chosen, and the next check shows
        // it starts at 3.0.
        assertEquals(4, best.size());
        assertEquals(3.0, best.get(0).getCoordinates().get(0).getZ());
    }

    @Test
    void theTrajectoryPositionIsTheClosestOne() {
        /* A U-turn: the cell centre projects onto the far first leg and onto the near last one. */
        SpatialLine trajectory = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
                new Coord3dDouble(0, 100, 10), new Coord3dDouble(100, 100, 10), new Coord3dDouble(100, 0, 12), new Coord3dDouble(0, 0, 12)}, false)));
        // Point (50, 1) is 99 m from the first leg at y 100, z 10 and 1 m from the last leg at y
        // 0, z 12, so the nearer leg must be returned.
        Coord3dDouble position = Utils.getTrajectoryCoordinate(trajectory, new Coord3dDouble(50, 1, 0), new PoleDetector());
        assertEquals(0.0, position.getY(), 1e-9);
        assertEquals(12.0, position.getZ(), 1e-9);
    }
}
