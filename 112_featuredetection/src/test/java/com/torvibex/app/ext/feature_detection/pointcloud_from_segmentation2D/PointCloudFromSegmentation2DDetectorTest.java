/*
 * Drives the point cloud from segmentation detector over a street cloud holding a vertical board,
 * with a planar 64 by 48 photo 10 m from it. The board's pixel rectangle is found by projecting
 * two opposite corners through the photo, and a grey segmentation image marks it with class 2. The
 * detector gets the photo, the segmentation paths and one label configuration per detector through
 * the parameter map, and its selections are read back by walking the target folder for class_N.ops
 * files and the cluster file. detectBoard rebuilds the first scene with several segmentation files
 * and labels; another test imports photo positions into a run project and finds one photo by name.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.tool.status.StatusList;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.multiset.MultisetServiceAdvanced;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Point cloud from a 2D segmentation: the pixels of a board labelled "sign" in the segmentation of
 * a photo facing it select the points of the board (class_N selection and point cloud) and make
 * one cluster; without segmentations nothing is selected; a photo of a mapping run is found by its
 * name.
 */
class PointCloudFromSegmentation2DDetectorTest {

    @Test
    void theLabelledPixelsSelectTheBoard(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, -10, 20, 20, 0.25, 0.0, 2);
        // The board lies at y=4 from x 9.6 to 10.4 and z 0.05 to 2 at 0.05 spacing, 17 by 40 = 680
        // points; the 1e-9 slack keeps the last row and column.
        for (double x = 9.6; x <= 10.4 + 1e-9; x += 0.05) for (double z = 0.05; z <= 2 + 1e-9; z += 0.05) points.add(x, 4, z, 1);
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), points);
        PhotoProjection photo = new PhotoProjection(new PlanarCamera("cam", 64, 48, 0.5, 0.5, 0.01, 0.0002), TestClouds.CRS,
                new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 - 6, 1, false), 0, 0, 0);

        /* Class 2 ("sign") on the pixels of the board, 0 (background) elsewhere. */
        Point2D.Double low = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 9.6, TestClouds.Y0 + 4, 0.05, false));
        // Low and high are opposite corners of the board. The min and max below do not depend on
        // which corner projects to the smaller pixel x or y.
        Point2D.Double high = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10.4, TestClouds.Y0 + 4, 2, false));
        // A single-band grey image, so each sample holds the class id directly.
        BufferedImage segmentation = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) {
            // Bounds are inclusive, so a pixel is marked when its integer position falls inside
            // the projected rectangle.
            boolean board = x >= Math.min(low.x, high.x) && x <= Math.max(low.x, high.x) && y >= Math.min(low.y, high.y) && y <= Math.max(low.y, high.y);
            segmentation.getRaster().setSample(x, y, 0, board ? 2 : 0);
        }
        File png = new File(dir, "photo_seg_0.png");
        ImageIO.write(segmentation, "png", png);
        // Detector 0, named "signs", maps value 0 to background and value 2 to "sign".
        SegmentationConfigObject config = new SegmentationConfigObject(0, "signs");
        config.addLabel(0, "background");
        config.addLabel(2, "sign");
        ArrayList<SegmentationConfigObject> configs = new ArrayList<>();
        configs.add(config);

        File target = new File(dir, "result");
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.TARGET_DIR_PATH, target.getPath());
        // One entry pairs the photo with its list of segmentation files.
        parameters.put(Params.IMAGE_SEGMENTATIONS, new ImageSegmentation[] {new ImageSegmentation(photo, new String[] {png.getPath()})});
        parameters.put(Params.IMAGE_SEGMENTATIONS_CONFIG, configs);
        /* Along the corner rays of the photo: the footprint reaches about 11 m ahead, past the board. */
        parameters.put(Params.MAX_SEARCH_DISTANCE, 14.0);
        /* Points hidden behind nearer selected points (the ground just behind the board) are left out. */
        parameters.put(Params.SELECT_BY_LINE_OF_SIGHT, true);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        assertTrue(new PointCloudFromSegmentation2DDetector().detectObjects(DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT, "automated",
                dataSets, parameters, null, null));

        List<File> selections;
        try (Stream<java.nio.file.Path> files = Files.walk(target.toPath())) {
            // Any class_2.ops anywhere under the target counts, since the detector chooses the
            // subfolders.
            selections = files.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals("class_2.ops")).collect(Collectors.toList());
        }
        assertEquals(1, selections.size());
        List<double[]> selected = TestClouds.readPoints(opc, selections.get(0).getPath());
        // More than 300 of the 680 board points must be selected.
        assertTrue(selected.size() > 300, selected.size() + " points");
        // p[1] is the y value, in the same local terms the points were added with; every selected
        // point must sit on the board at y=4, so no ground point slips in.
        for (double[] p : selected) assertEquals(4.0, p[1], 0.01, "selected point off the board");
        File clusters = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT, target);
        // The board's selection forms one cluster object in the detected file.
        assertEquals(1, MemoryDataSet.loadFile(clusters.getPath()).getModels()[0].listObjects().size());
    }

    @Test
    void aClassIdOfTwoDetectorsKeepsBothSelections(@TempDir File dir) throws Exception {
        /* Detector 0 calls class 2 "sign", detector 1 calls it "board": two selections, both kept. */
        File target = detectBoard(dir, new String[] {"photo_seg_0.png", "photo_seg_1.png"}, "sign", "board");
        // Both detectors use class id 2 under different labels, and both selections must be
        // written.
        assertEquals(2, classSelections(target).size());
    }

    @Test
    void anUnreadableSegmentationLeavesTheOthers(@TempDir File dir) throws Exception {
        /* The first segmentation file is missing; the board is still selected from the second. */
        File target = detectBoard(dir, new String[] {"missing_seg_0.png", "photo_seg_0.png"}, "sign");
        // The missing first file does not stop the run: exactly one class_2.ops comes from the
        // readable file.
        assertEquals(Collections.singletonList("class_2.ops"), classSelections(target));
    }

    /** The names of the class selections written in the target folder. */
    private static List<String> classSelections(File target) throws Exception {
        try (Stream<java.nio.file.Path> files = Files.walk(target.toPath())) {
            // File names only, from any depth below the target.
            return files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("class_") && n.endsWith(".ops")).collect(Collectors.toList());
        }
    }

    /** The scene of the first test; the segmentation is written under the given names that start with "photo", one detector per label. */
    private static File detectBoard(File dir, String[] segmentations, String... labels) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, -10, 20, 20, 0.25, 0.0, 2);
        // Same board of 680 points as in the first test.
        for (double x = 9.6; x <= 10.4 + 1e-9; x += 0.05) for (double z = 0.05; z <= 2 + 1e-9; z += 0.05) points.add(x, 4, z, 1);
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), points);
        PhotoProjection photo = new PhotoProjection(new PlanarCamera("cam", 64, 48, 0.5, 0.5, 0.01, 0.0002), TestClouds.CRS,
                new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 - 6, 1, false), 0, 0, 0);
        Point2D.Double low = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 9.6, TestClouds.Y0 + 4, 0.05, false));
        Point2D.Double high = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10.4, TestClouds.Y0 + 4, 2, false));
        BufferedImage segmentation = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) {
            boolean board = x >= Math.min(low.x, high.x) && x <= Math.max(low.x, high.x) && y >= Math.min(low.y, high.y) && y <= Math.max(low.y, high.y);
            segmentation.getRaster().setSample(x, y, 0, board ? 2 : 0);
        }
        String[] paths = new String[segmentations.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new File(dir, segmentations[i]).getPath();
            // Names not starting with "photo" still go into the path list, but no image is written
            // for them, so the file is missing.
            if (segmentations[i].startsWith("photo")) ImageIO.write(segmentation, "png", new File(paths[i]));
        }
        ArrayList<SegmentationConfigObject> configs = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // Detector i is named after its label plus "s" and maps class 2 to that label.
            SegmentationConfigObject config = new SegmentationConfigObject(i, labels[i] + "s");
            config.addLabel(0, "background");
            config.addLabel(2, labels[i]);
            configs.add(config);
        }
        File target = new File(dir, "result");
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.TARGET_DIR_PATH, target.getPath());
        parameters.put(Params.IMAGE_SEGMENTATIONS, new ImageSegmentation[] {new ImageSegmentation(photo, paths)});
        parameters.put(Params.IMAGE_SEGMENTATIONS_CONFIG, configs);
        // Unlike the first test, the line-of-sight option is not set here.
        parameters.put(Params.MAX_SEARCH_DISTANCE, 14.0);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        assertTrue(new PointCloudFromSegmentation2DDetector().detectObjects(DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT, "automated",
                dataSets, parameters, null, null));
        return target;
    }

    @Test
    void aPhotoOfTheRunIsFoundByItsName(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        // The CSV driver is registered because the photo locations are imported from a CSV file.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        /* A run: a point cloud, and two panoramas over it with their positions imported. */
        File run = new File(dir, "run1");
        // Ground grid plus one extra point at (0, 0, 4), under the run folder as
        // pointcloud/point_cloud.opc.
        TestClouds.writeOpc(new File(run, "pointcloud/point_cloud.opc"), new Points().grid(-5, -5, 15, 5, 1, 0, 2).add(0, 0, 4, 2));
        Files.write(new File(run, "orbit_mm_run.omr").toPath(), "version=3\n".getBytes());
        new File(run, "panorama1/original").mkdirs();
        // Two blank 64 by 32 photos, P1 and P2, in panorama1/original.
        for (String id : new String[] {"P1", "P2"}) ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(run, "panorama1/original/" + id + ".jpg"));
        File locations = new File(run, "panorama1/import/import_locations.csv");
        locations.getParentFile().mkdirs();
        // Semicolon-separated with CRLF line ends; P2 stands 10 m east of P1, and both have pan
        // 90, tilt 0 and roll 0.
        Files.write(locations.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitFileName;OrbitOrientationPan;OrbitOrientationTilt;OrbitOrientationRoll\r\n"
                + TestClouds.X0 + ";" + TestClouds.Y0 + ";2;P1;P1;90;0;0\r\n" + (TestClouds.X0 + 10) + ";" + TestClouds.Y0 + ";2;P2;P2;90;0;0\r\n").getBytes());
        // The CSV file gets the test CRS as its resource CRS.
        DataSetCRS.setResourceCRS(locations.getPath(), TestClouds.CRS);
        String omr = new File(run, "orbit_mm_run.omr").getPath();
        ServerProject project = ServerProject.loadProject(omr);
        StatusList problems = new StatusList();
        // The positions of panorama1 are imported into the loaded project, and the project is
        // unloaded before the lookup; the import must report no problems.
        ImportPhotoPositions2.importPhotos("panorama1", project.getProject(), new Properties(), problems, null);
        project.unloadProject();
        assertEquals(0, problems.size(), "" + problems);

        PhotoProjection photo = Utils.getPhotoByName(omr, "P2");
        assertNotNull(photo, "P2 not found");
        // The found photo's x equals X0 + 10, which proves it is P2 and not P1.
        assertEquals(TestClouds.X0 + 10, photo.getPosition().getX(), 1e-6);
    }

    @Test
    void withoutSegmentationsNothingIsSelected(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        // A plain ground cloud, and no segmentation parameters at all.
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), new Points().grid(0, 0, 5, 5, 0.5, 0.0, 2));
        File target = new File(dir, "result");
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.TARGET_DIR_PATH, target.getPath());
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        assertTrue(new PointCloudFromSegmentation2DDetector().detectObjects(DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT, "automated",
                dataSets, parameters, null, null));
        // The run succeeds but leaves the target folder absent or empty.
        assertTrue(!target.exists() || target.list().length == 0);
        // An empty layer list must succeed as well.
        assertTrue(new PointCloudFromSegmentation2DDetector().detectObjects(DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT, "automated",
                new ArrayList<I_DataSet>(), parameters, null, null));
    }
}
