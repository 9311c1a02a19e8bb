/*
 * Builds a synthetic tree cloud (a ground grid, a thin trunk cylinder and a ball of crown points),
 * writes it as an .opc file through TestClouds and runs TreeDetector on it. The detector is used
 * in two modes. In "semi_automated" mode it gets a seed coordinate and returns features. In
 * "automated" mode it gets an area file and parameters, returns an empty list and leaves its
 * results in detectedTrees. Each test calls TestClouds.registerDrivers before it writes or opens a
 * dataset.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedSpatialAttribute;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tree detector's jobs: a tree (a trunk under a round crown on flat ground) is measured at a
 * point given on it, and found by the automated scan of an area.
 */
class TreeDetectorTest {

    /** Ground, a trunk of 0.3 m at (10, 10) up into a crown of 2 m radius around (10, 10, 5). */
    private static Points tree() {
        // Ground and trunk are built with different trailing arguments (2 for the grid, 5 for the
        // cylinder and crown points). The trunk radius of 0.15 gives the 0.3 m diameter, and the
        // trunk rises from z 0 to 4, reaching into the crown ball, which spans z 3 to 7.
        Points points = new Points().grid(0, 0, 20, 20, 0.25, 0.0, 2).cylinder(10, 10, 0.15, 0.0, 4.0, 0.05, 5);
        // Walks a cube from -2 to 2 in steps of 0.2 on each axis and keeps only offsets with x² +
        // y² + z² ≤ 4, so the crown is a solid ball of radius 2 centred at (10, 10, 5).
        for (double x = -2; x <= 2; x += 0.2)
            for (double y = -2; y <= 2; y += 0.2)
                for (double z = -2; z <= 2; z += 0.2)
                    if (x * x + y * y + z * z <= 4)
                        points.add(10 + x, 10 + y, 5 + z, 5);
        return points;
    }

    @Test
    void aTreeIsMeasuredAtAPointAndFoundByTheScan(@TempDir File dir) throws Exception {
        // Drivers are registered first, so the .opc file can be written and then opened as a
        // dataset.
        TestClouds.registerDrivers();
        String opc = TestClouds.writeOpc(new File(dir, "tree.opc"), tree());
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));

        TreeDetector detector = new TreeDetector();
        // The seed is the trunk at 1 m height. Cloud coordinates are offset by X0/Y0 in
        // TestClouds.CRS, which is why the assertions below subtract X0 and Y0 again.
        List<DetectedFeature> features = detector.detectFeatures("tree", "semi_automated", dataSets,
                new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 10, 1.0), TestClouds.CRS, new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        // A single seed on one tree must give exactly one feature.
        assertEquals(1, features.size());

        // The area of interest is the square from (1, 1) to (19, 19) around the tree, written as a
        // vector file whose path is passed to the scan.
        String area = TestClouds.writeVectors(new File(dir, "area.ovf"), 6, 2, new com.torvibex.orbit.core.object.spatial.SpatialArea(
                com.torvibex.orbit.core.object.spatial.SpatialBounds.fromXY(TestClouds.X0 + 1, TestClouds.Y0 + 1, TestClouds.X0 + 19, TestClouds.Y0 + 19).getPath2D()));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.AREAS_OF_INTEREST, area);
        parameters.put(ParamsDefinition.TARGET_DIRPATH, new File(dir, "result").getPath());
        // Both minimum point counts are lowered to 10 so the sparse synthetic cloud passes the
        // grid and histogram filters.
        parameters.put(ParamsDefinition.GRID_CELL_PTS_MIN, "10");
        parameters.put(ParamsDefinition.HISTOGRAM_CELL_PTS_MIN, "10");
        // A fresh detector is used, so detectedTrees holds only the trees of this scan and not the
        // seeded one above.
        detector = new TreeDetector();
        // The automated mode returns an empty list; the trees it found are checked through
        // detectedTrees instead.
        assertTrue(detector.detectFeatures("tree", "automated", dataSets, null, TestClouds.CRS, parameters, new TreeMap<String, Object>(), null).isEmpty());
        int found = 0;
        // Failed candidates are skipped. Each remaining tree's representation is transformed from
        // DETECTOR_CRS back to the test CRS and must lie within 0.3 m of (10, 10). Exactly one
        // such tree must exist.
        for (Tree tree : detector.detectedTrees)
            if (!tree.isFailed()) {
                found++;
                Coord3dDouble c = com.torvibex.orbit.core.coordinate.transform.CRSTransform.transformCoordinate(tree.getRepresentation(),
                        detector.DETECTOR_CRS, TestClouds.CRS);
                assertEquals(10.0, c.getX() - TestClouds.X0, 0.3);
                assertEquals(10.0, c.getY() - TestClouds.Y0, 0.3);
            }
        assertEquals(1, found);
    }

    @Test
    void theDiameterCirclesLieAroundTheTrunkInTheOutputCrs(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "tree.opc"), tree())));
        TreeDetector detector = new TreeDetector();
        detector.detectFeatures("tree", "semi_automated", dataSets, new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 10, 1.0),
                TestClouds.CRS, new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        ArrayList<DetectedSpatialAttribute> attributes = new ArrayList<DetectedSpatialAttribute>();
        // getObjectAttributes fills the list with the tree's spatial attributes, converting them
        // from DETECTOR_CRS to TestClouds.CRS.
        detector.detectedTrees.get(0).getObjectAttributes(attributes, detector.DETECTOR_CRS, TestClouds.CRS);
        int circles = 0;
        for (DetectedSpatialAttribute attribute : attributes)
            if (attribute.getType().endsWith("_diameter")) {
                circles++;
                com.torvibex.orbit.core.object.spatial.SpatialBounds b = attribute.getSpatialObject(TestClouds.CRS).getBounds();
                assertEquals(10.0, b.getCenterX() - TestClouds.X0, 0.3);
                assertEquals(10.0, b.getCenterY() - TestClouds.Y0, 0.3);
            }
        assertEquals(2, circles);
    }

    /** An automated scan of the square (from, from) - (19, 19) that saves a selection per tree into dir/name. */
    private static File scan(TreeDetector detector, ArrayList<I_DataSet> dataSets, File dir, String name, double from) throws Exception {
        // The result directory is made before the scan, and its path is given as TARGET_DIRPATH.
        File result = new File(dir, name);
        result.mkdirs();
        String area = TestClouds.writeVectors(new File(dir, name + ".ovf"), 6, 2, new com.torvibex.orbit.core.object.spatial.SpatialArea(
                com.torvibex.orbit.core.object.spatial.SpatialBounds.fromXY(TestClouds.X0 + from, TestClouds.Y0 + from, TestClouds.X0 + 19, TestClouds.Y0 + 19).getPath2D()));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.AREAS_OF_INTEREST, area);
        parameters.put(ParamsDefinition.TARGET_DIRPATH, result.getPath());
        // With a selection per feature, the scan writes selections into the result directory,
        // which the test then inspects through the main selection file.
        parameters.put(ParamsDefinition.GET_SELECTION_PER_FEATURE, "true");
        parameters.put(ParamsDefinition.GRID_CELL_PTS_MIN, "10");
        parameters.put(ParamsDefinition.HISTOGRAM_CELL_PTS_MIN, "10");
        detector.detectFeatures("tree", "automated", dataSets, null, TestClouds.CRS, parameters, new TreeMap<String, Object>(), null);
        return result;
    }

    @Test
    void aSecondScanDoesNotMergeTheSelectionsOfTheFirst(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "tree.opc"), tree())));
        TreeDetector detector = new TreeDetector();
        // The first square (1 to 19) holds the whole tree, so a main selection file is written.
        assertTrue(MultisetWriteAdvanced.getProjectMainSelectionFile(scan(detector, dataSets, dir, "first", 1), false).exists());
        /* The second square holds no tree, so no selection is merged there. */
        assertFalse(MultisetWriteAdvanced.getProjectMainSelectionFile(scan(detector, dataSets, dir, "second", 14), false).exists());
    }

    @Test
    void noDataSetIsReported() throws Exception {
        // An empty dataset list with null parameters must make detectFeatures return null rather
        // than throw.
        assertNull(new TreeDetector().detectFeatures("tree", "semi_automated", new ArrayList<I_DataSet>(), null, TestClouds.CRS, null, null, null));
    }
}
