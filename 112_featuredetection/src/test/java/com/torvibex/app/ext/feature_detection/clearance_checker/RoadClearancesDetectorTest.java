/*
 * Tests the road clearance detector against one synthetic scene, then tests its parts on
 * hand-built pixels. Before each test, two text grid files, a road and a deck, are read through
 * StandardReaders and combined by a GroupProvider into a single OPC file with a CRS set. The run
 * helper calls detectObjects on that cloud, values reads one attribute back from a result vector
 * file, and points takes the lowest clearance points from getIntermediateResults. The later tests
 * call Pixel, ClusterPixel, ClearanceCluster, ClearanceUtils, Utils and Params directly, with no
 * cloud involved.
 */
package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The road clearance detector as the clearance checker runs it: a road 20 m long and 6 m wide with
 * a bridge deck 4.5 m over its middle 4 m; the clearance under the deck is found per cluster, per
 * area of interest and along a line of interest.
 */
class RoadClearancesDetectorTest {

    /**
     * 201 × 61 points at 0.1 m spacing give a road 20 m by 6 m, from x 500 to 520 and y 800 to
     * 806.
     */
    private static final String ROAD = "origin.x=500\norigin.y=800\ncount.x=201\ncount.y=61\nspacing=0.1\n";
    /**
     * 41 columns at 0.1 m give a deck 4 m long, from x 508 to 512, over the road's full 6 m width
     * at height 4.5.
     */
    private static final String DECK = "origin.x=508\norigin.y=800\norigin.z=4.5\ncount.x=41\ncount.y=61\nspacing=0.1\n";

    @TempDir
    Path dir;

    /**
     * The path of the combined road and deck cloud, set anew before each test.
     */
    private String opc;

    @BeforeEach
    void road() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        TestClouds.registerDrivers();
        String[] grids = {ROAD, DECK};
        PointCloudProvider[] providers = new PointCloudProvider[grids.length];
        // Each grid text is written to a .testgrid file and opened as a provider by its path.
        for (int i = 0; i < grids.length; i++) {
            File grid = dir.resolve("part" + i + ".testgrid").toFile();
            Files.write(grid.toPath(), grids[i].getBytes("UTF-8"));
            providers[i] = StandardReaders.getProvider(grid.getPath(), null);
        }
        opc = dir.resolve("road.opc").toString();
        // Both providers are merged into one source and written as a single OPC file; the source
        // is closed only after writing, and the CRS is then recorded for the new file.
        PointCloudProvider source = new GroupProvider(providers);
        OPCFile.writeFile(opc, TestClouds.CRS, source, new Properties(), null);
        source.close();
        DataSetCRS.setResourceCRS(opc, TestClouds.CRS);
    }

    /* The area of interest over the whole road but its edges. */
    private String area() throws Exception {
        // A closed ring from x 501 to 519 and y 800.5 to 805.5, so the area is 18 m long and stays
        // 0.5 to 1 m inside the road's edges.
        SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(501, 800.5, 0), new Coord3dDouble(519, 800.5, 0),
                new Coord3dDouble(519, 805.5, 0), new Coord3dDouble(501, 805.5, 0)}, true));
        return TestClouds.writeVectors(dir.resolve("areas.ovf").toFile(), 6, ModelDefinition.AREA, new SpatialArea(path));
    }

    /* A line of interest along the middle of the road. */
    private String line() throws Exception {
        // Runs from x 502 to 518 at y 803, the middle of the road's 800 to 806 span, so the line
        // is 16 m long.
        SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(502, 803, 0), new Coord3dDouble(518, 803, 0)}, true));
        return TestClouds.writeVectors(dir.resolve("lines.ovf").toFile(), 5, ModelDefinition.LINE, new SpatialLine(path));
    }

    /**
     * Every scenario must report success from detectObjects; the detector is returned so its
     * intermediate results can be read.
     */
    private RoadClearancesDetector run(Map<String, Object> options) throws Exception {
        RoadClearancesDetector detector = new RoadClearancesDetector();
        ArrayList<I_DataSet> clouds = new ArrayList<I_DataSet>();
        clouds.add(TestClouds.dataSet(opc));
        assertTrue(detector.detectObjects(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, "clearance", clouds, options,
                new TreeMap<String, Object>(), null));
        return detector;
    }

    private Map<String, Object> options(File target, String groupBy) {
        Map<String, Object> options = new TreeMap<String, Object>();
        options.put(DetectionParameters.RESULTS_TARGET_DIRPATH, target.getPath());
        options.put(DetectionParameters.GROUP_BY, groupBy);
        return options;
    }

    /* The values of one attribute of the objects of a result file. */
    private static List<Object> values(File target, String file, String attribute) throws Exception {
        // The file path is built from the target folder and the file name; only the first model
        // and its first attribute set are read, one raw value per object in list order.
        Model model = MemoryDataSet.loadFile(MultisetWriteAdvanced.getProjectVectorFile(target, false, file).getPath()).getModels()[0];
        AttributeSetDefinition set = model.getDefinition().getAttributeSet(0);
        int index = set.indexOf(attribute);
        List<Object> values = new ArrayList<Object>();
        for (SpatialInformationObject o : model.listObjects())
            values.add(o.getAttributeSetAt(0).getRawObjects()[index]);
        return values;
    }

    private static List<SpatialPoint> points(RoadClearancesDetector detector) {
        ArrayList<SpatialPoint> points = new ArrayList<SpatialPoint>();
        // The third of the five lists receives the lowest clearance points; the other four are
        // discarded.
        detector.getIntermediateResults(new ArrayList<>(), new ArrayList<>(), points, new ArrayList<>(), new ArrayList<>());
        return points;
    }

    @Test
    void findsTheClearanceUnderTheDeckAsACluster() throws Exception {
        File target = dir.resolve("clusters").toFile();
        Map<String, Object> options = options(target, Params.GROUP_BY_METHOD_CLUSTERS);
        options.put(DetectionParameters.AREAS_PATH, area());
        // These two flags turn on the selection and raster outputs that the end of this test
        // checks.
        options.put("road_clearance.print_selection_files", "true");
        options.put("road_clearance.print_raster_files", "true");

        RoadClearancesDetector detector = run(options);

        /* One object: its centre under the deck, 4.5 m over the road. */
        List<SpatialPoint> found = points(detector);
        assertEquals(1, found.size());
        Coordinate center = found.get(0).listCoordinates()[0];
        // The centre comes back in the detector's CRS and is transformed to the cloud's CRS before
        // being compared with x 510, the middle of the 508 to 512 deck.
        Coordinate inCloud = Utils.transform(new Coord3dDouble(center.getX(), center.getY(), center.getZ()), detector.DETECTOR_CRS, detector.POINTCLOUD_CRS);
        assertEquals(510.0, inCloud.getX(), 0.5);
        assertEquals(4.5, inCloud.getZ(), 0.05);
        List<Object> clearances = values(target, "clearance_min_lines.ovf", FeatureAttributes.CLEARANCE_Z_ATTRIBUTE.getName());
        assertEquals(1, clearances.size());
        assertEquals(4.5, (Double) clearances.get(0), 0.01);
        /* The selection holds the deck's underside, and the clearance raster is written. */
        List<double[]> selected = TestClouds.readPoints(opc, MultisetWriteAdvanced.getProjectMainSelectionFile(target, false).getPath());
        // The deck holds 41 × 61 = 2501 points, so more than 1000 selected shows that a large part
        // of it was kept.
        assertTrue(selected.size() > 1000, selected.size() + " points");
        for (double[] p : selected) {
            assertEquals(4.5, p[2], 1e-3);
            // Adding TestClouds.X0 back to the first read value must place every selected point
            // within the deck's x range of 508 to 512.
            assertTrue(p[0] + TestClouds.X0 >= 508.0 - 1e-6 && p[0] + TestClouds.X0 <= 512.0 + 1e-6);
        }
        assertTrue(MultisetWriteAdvanced.getProjectRasterFile(target, false, "clearance.omi").exists());
    }

    @Test
    void findsTheLowestClearanceOfAnAreaAndAlongALine() throws Exception {
        File target = dir.resolve("ranges").toFile();
        Map<String, Object> options = options(target, Params.GROUP_BY_METHOD_RANGES);
        options.put(DetectionParameters.AREAS_PATH, area());
        options.put(DetectionParameters.LINES_PATH, line());

        RoadClearancesDetector detector = run(options);

        /* The area and the line each give their lowest clearance point. */
        assertEquals(2, points(detector).size());
        assertEquals(4.5, (Double) values(target, "clearance_per_area.ovf", FeatureAttributes.CLEARANCE_Z_MINIMUM_ATTRIBUTE.getName()).get(0), 0.01);
        /* The deck covers 4 of the area's 18 m. */
        double percentage = (Double) values(target, "clearance_per_area.ovf", FeatureAttributes.AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_ATTRIBUTE.getName()).get(0);
        // The deck's 4 m over the area's 18 m give 100 × 4 / 18 ≈ 22.2 %, accepted within 5
        // percentage points.
        assertEquals(100.0 * 4 / 18, percentage, 5.0);
        assertEquals(4.5, (Double) values(target, "clearance_per_line.ovf", FeatureAttributes.CLEARANCE_Z_MINIMUM_ATTRIBUTE.getName()).get(0), 0.01);
        /* Points every metre along the line; those under the deck (x 508 to 512) have the clearance. */
        assertEquals(16, values(target, "clearance_line_coordinates.ovf", FeatureAttributes.ID_ATTRIBUTE.getName()).size());
        // Positions at x 508, 509, 510, 511 and 512 lie under the deck, which gives the count of
        // 5.
        assertEquals(5, (int) (Integer) values(target, "clearance_per_line.ovf", FeatureAttributes.CLEARANCE_POINTS_COUNT_ATTRIBUTE.getName()).get(0));
    }

    @Test
    void keepsTheSpacingAlongALineWithAShortSegment() throws Exception {
        File target = dir.resolve("short").toFile();
        Map<String, Object> options = options(target, Params.GROUP_BY_METHOD_RANGES);
        /* The line of interest with vertices 5.3 m and 5.6 m along it: the 0.3 m segment holds no point. */
        SPath path = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(502, 803, 0), new Coord3dDouble(507.3, 803, 0),
                new Coord3dDouble(507.6, 803, 0), new Coord3dDouble(518, 803, 0)}, true));
        options.put(DetectionParameters.LINES_PATH, TestClouds.writeVectors(dir.resolve("lines.ovf").toFile(), 5, ModelDefinition.LINE, new SpatialLine(path)));

        run(options);

        /* The points still lie every metre from the start of the line. */
        String file = MultisetWriteAdvanced.getProjectVectorFile(target, false, "clearance_line_coordinates.ovf").getPath();
        Model model = MemoryDataSet.loadFile(file).getModels()[0];
        assertEquals(16, model.listObjects().size());
        for (SpatialInformationObject o : model.listObjects()) {
            Coordinate c = o.getSpatialObject().listCoordinates()[0];
            // Each point's x in the cloud CRS minus 502 must lie within 0.1 of a whole metre; for
            // example, a point restarted at the vertex 5.3 m along would fail.
            double along = Utils.transform(new Coord3dDouble(c.getX(), c.getY(), c.getZ()), DataSetCRS.getResourceCRS(file), TestClouds.CRS).getX() - 502;
            assertEquals(Math.round(along), along, 0.1, "point " + along + " m along the line");
        }
    }

    @Test
    void dropsClearancesAboveTheMaximumAndReportsMissingInput() throws Exception {
        File target = dir.resolve("max").toFile();
        Map<String, Object> options = options(target, Params.GROUP_BY_METHOD_RANGES);
        options.put(DetectionParameters.AREAS_PATH, area());
        // The maximum is passed as a string and lies below the deck's 4.5 m, so the only clearance
        // in the scene is dropped.
        options.put("road_clearance.clearance_max", "4.0");

        RoadClearancesDetector detector = run(options);

        /* Over the 4 m maximum: no lowest point, the area without a clearance. */
        assertTrue(points(detector).isEmpty());
        // -9999.0 stands for no value in the area's minimum clearance attribute.
        assertEquals(-9999.0, (Double) values(target, "clearance_per_area.ovf", FeatureAttributes.CLEARANCE_Z_MINIMUM_ATTRIBUTE.getName()).get(0), 1e-9);

        /* An areas file without areas, and no point cloud at all. */
        String empty = TestClouds.writeVectors(dir.resolve("empty.ovf").toFile(), 6, ModelDefinition.AREA);
        // An areas file with no areas and a null cloud make checkClearances return false.
        assertFalse(ClearancePerArea.checkClearances(empty, null, TestClouds.CRS, detector));
        // With null clouds, detectObjects still returns true.
        assertTrue(new RoadClearancesDetector().detectObjects(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, "clearance", null,
                options, new TreeMap<String, Object>(), null));
        /* Another variant is not this detector's. */
        assertFalse(detector.canDetectFeatures(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, "automated"));
    }

    /**
     * Builds a 0.5 m pixel with one point per given height, each nudged 0.01 m along x, and sets
     * its ground after the points are added.
     */
    private static Pixel pixel(double groundZ, double... z) {
        Pixel p = new Pixel(SpatialBounds.fromXY(0, 0, 0.5, 0.5));
        for (int i = 0; i < z.length; i++)
            p.addTo(new Coord3dDouble(0.1 + 0.01 * i, 0.2, z[i]));
        p.setGroundZ(groundZ);
        return p;
    }

    @Test
    void measuresAPixelOverItsGroundAndIgnoresNoise() {
        RoadClearancesDetector detector = new RoadClearancesDetector();
        /* A lone point (a bird, noise) at 2 m, points at 0.3 m on the road, the deck at 4.5 m. */
        Pixel p = pixel(0.0, 0, 0, 0, 0.3, 0.3, 0.3, 2.0, 4.5, 4.52, 4.55, 4.7);
        assertEquals(4.5, p.calculateZRoadClearance(detector, 3), 1e-9);
        assertEquals(3, p.getClearanceCoordinates().size());
        // With ground 0, the range is the highest height, 4.7.
        assertEquals(4.7, p.calculateZRange(-9999), 1e-9);
        /* Without a ground, or over a missing ground, nothing is measured. */
        assertEquals(-9999.0, pixel(-9999.0, 4.5, 4.5, 4.5).calculateZRoadClearance(detector, 3), 1e-9);
        Pixel empty = new Pixel(SpatialBounds.fromXY(0, 0, 1, 1));
        assertEquals(-9999.0, empty.calculateZRoadClearance(detector, 1), 1e-9);
        assertFalse(empty.hasClearance());
        /* A fixed height as ground (the design level, 0.5 m over the scanned road). */
        Map<String, Object> map = new TreeMap<String, Object>();
        // Selecting the fixed-height ground reference makes getGroundHeight return the fixed
        // value, which is given as the string "0.5".
        map.put(DetectionParameters.CLEARANCE_GROUND_REFERENCE, DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_FIXED_HEIGHT);
        map.put(DetectionParameters.FIXED_GROUND_HEIGHT, "0.5");
        detector.params.setDetectionParameters(map);
        Pixel[] grid = {pixel(0.0, 0, 0, 0, 4.5, 4.5, 4.5), null};
        double[] ground = ClearanceUtils.getGroundHeight(null, grid, null, 0.0, detector);
        // The pixel gets 0.5, and the null grid entry gets -9999.
        assertEquals(0.5, ground[0], 1e-9);
        assertEquals(-9999.0, ground[1], 1e-9);
        // The pixel was built with ground 0.0, yet its clearance is now 4.5 − 0.5 = 4.0, so the
        // fixed height replaced that ground.
        assertEquals(4.0, grid[0].calculateZRoadClearance(detector, 3), 1e-9);
    }

    @Test
    void groupsPixelsIntoObjectsAndMergesTouchingOnes() {
        RoadClearancesDetector detector = new RoadClearancesDetector();
        /* Two objects: 3 pixels side by side, and 1 pixel 5 m away. */
        Pixel[] grid = new Pixel[4];
        // Pixel centres are 0.5 m apart for the first three and 5 m beyond the third for the last,
        // so with 0.5 m widths the first three touch.
        double[] x = {0.25, 0.75, 1.25, 6.25};
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new Pixel(SpatialBounds.fromXY(x[i] - 0.25, 0, x[i] + 0.25, 0.5));
            for (int k = 0; k < 3; k++) {
                grid[i].addTo(new Coord3dDouble(x[i], 0.25, 0.0));
                // Each pixel gets three points at 0 and three at 4.0 + 0.5 i, that is 4.0, 4.5,
                // 5.0 and 5.5.
                grid[i].addTo(new Coord3dDouble(x[i], 0.25, 4.0 + 0.5 * i));
            }
            grid[i].setGroundZ(0.0);
            grid[i].calculateZRoadClearance(detector, 3);
        }
        // With 1.0 as the distance, the touching trio forms one cluster and the far pixel another.
        List<ClusterPixel> clusters = ClusterPixel.clusterPixels(grid, 1.0);
        assertEquals(2, clusters.size());
        // The three-pixel cluster is picked by size, so the test does not depend on the order of
        // the clusters.
        ClusterPixel bridge = clusters.get(0).getPixels().size() == 3 ? clusters.get(0) : clusters.get(1);
        bridge.setClusterZClearance();
        // The cluster clearance is the lowest of 4.0, 4.5 and 5.0.
        assertEquals(4.0, bridge.getClusterZClearance(-9999), 1e-9);
        /* The underside kept is the band of 0.6 m over the lowest clearance: the first two pixels. */
        bridge.clusterClearanceCoordinates(0.6, detector);
        // The band from 4.0 to 4.6 takes the pixels at 4.0 and 4.5, three coordinates each, giving
        // 6; the pixel at 5.0 falls outside.
        assertEquals(6, bridge.getClearanceCoordinates().size());
        // With 2 passed, the three-pixel cluster is not noise and the one-pixel cluster is.
        assertFalse(bridge.checkIfNoise(2));
        assertTrue(clusters.get(0) == bridge ? clusters.get(1).checkIfNoise(2) : clusters.get(0).checkIfNoise(2));
        /* Two halves of one object cut by a section border are merged; a far one is not. */
        ClusterPixel left = new ClusterPixel(), right = new ClusterPixel(), far = new ClusterPixel();
        left.addPixel(grid[0]);
        right.addPixel(grid[1]);
        far.addPixel(grid[3]);
        for (ClusterPixel c : new ClusterPixel[] {left, right, far}) {
            List<Coord3dDouble> all = new ArrayList<Coord3dDouble>();
            for (Pixel p : c.getPixels())
                all.addAll(p.getClearanceCoordinates());
            c.setClearanceCoordinates(all);
        }
        List<ClearanceCluster> list = new ArrayList<ClearanceCluster>();
        list.add(new ClearanceCluster(left));
        list.add(new ClearanceCluster(far));
        // The two halves are not neighbours in the list, so merging must compare every pair rather
        // than only neighbours.
        list.add(new ClearanceCluster(right));
        List<ClearanceCluster> merged = Utils.mergeClearances(list, 1.0);
        assertEquals(2, merged.size());
        assertEquals(2, merged.get(0).getCluster().getPixels().size());
        // The merged pair keeps the lower clearance of 4.0 and 4.5.
        assertEquals(4.0, merged.get(0).getClearance(-9999), 1e-9);
        // A cluster with no pixels has no lowest point and returns null.
        assertNull(new ClearanceCluster(new ClusterPixel()).getLowestZClearancePoint());
    }

    @Test
    void readsTheSettingsTheClearanceCheckerGives() {
        Params params = new Params();
        /* The group-by and ground reference values the clearance checker stores. */
        assertEquals("clusters", Params.GROUP_BY_METHOD_CLUSTERS);
        assertEquals("ranges", Params.GROUP_BY_METHOD_RANGES);
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put(DetectionParameters.GROUP_BY, "ranges");
        map.put(DetectionParameters.CLEARANCE_GROUND_REFERENCE, "by_trajectory");
        map.put(DetectionParameters.POINTCLOUD_PIXEL_SIZE, "0.25");
        // Keys can also be given as raw strings.
        map.put("road_clearance.slice_pts_min_pixel", "5");
        // The list "7, 12", written with a space, must still parse to two classes.
        map.put(DetectionParameters.CLASSIFICATION_CLASSES_EXCLUDE, "7, 12");
        params.setDetectionParameters(map);
        assertEquals(Params.GROUP_BY_METHOD_RANGES, params._groupByMethod);
        assertEquals(Params.GROUND_REFERENCE_BY_TRAJECTORY, params._ground_reference);
        assertEquals(0.25, params._pixelSize, 1e-9);
        assertEquals(5, params._slicePtsMinPixel);
        assertEquals(2, params.classificationExclude.length);
        /* Absent keys keep their value; the fixed ground height is never null. */
        assertEquals(0.0, params._fixedGroundHeight, 1e-9);
        /* Settings of one reference option are off unless that option (a road_clearances key) is chosen. */
        for (DetectionPropertyDefinition d : params.getDetectionPropertyList()) {
            // Only LINE_POINTS_DIST is checked for its disable options, but every property must
            // belong to the "clearance" method.
            if (d.getName().equals(DetectionParameters.LINE_POINTS_DIST))
                assertTrue(Arrays.asList(d.getDisableOptions()).contains(DetectionParameters.CLEARANCE_LINES_OF_INTEREST));
            assertEquals("clearance", d.getMethod());
        }
        /* Slices and medians of points. */
        List<Coord3dDouble> pts = new ArrayList<Coord3dDouble>();
        for (double z : new double[] {3, 1, 2, 10})
            pts.add(new Coord3dDouble(0, 0, z));
        // Sorted, the heights are 1, 2, 3 and 10; with an even count the median averages the
        // middle two, (2 + 3) / 2 = 2.5.
        assertEquals(2.5, Utils.getMedianZ(pts), 1e-9);
        // The slice from 1 to 3 drops the point at 10, and its median is 2.
        assertEquals(2.0, Utils.getMedianZ(Utils.getHorizontalSlice(pts, 1, 3)), 1e-9);
        // An empty list has no median and gives NaN.
        assertTrue(Double.isNaN(Utils.getMedianZ(new ArrayList<Coord3dDouble>())));
        Pixel[] grid = {pixel(0, 1, 2), pixel(0, 1, 2, 3)};
        // The first pixel has only 2 points, fewer than 3, so its grid entry is set to null in
        // place.
        Utils.checkMinNumPts(grid, 3);
        assertNull(grid[0]);
    }
}
