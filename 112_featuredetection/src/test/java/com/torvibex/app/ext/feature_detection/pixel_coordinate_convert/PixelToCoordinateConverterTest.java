/*
 * Runs the pixel to coordinate converter on a synthetic street: a ground grid with a vertical
 * board of points at x=10, seen from a panorama 5 m away at the board's y. The convert helper puts
 * the target folder, the target spatial type and one annotation into the parameter map, runs
 * detectObjects, and reads back the objects of the file the job wrote in that folder. Pixels are
 * found by projecting known 3D points through the same photo, so every expected value follows from
 * the scene geometry. One test round-trips the class filter of Params, and the last starts the
 * command-line entry point in a child JVM.
 */
package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.detection.multiset.MultisetServiceAdvanced;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pixel to coordinate job: in a panorama taken 5 m from a board, the pixel of the board becomes
 * a point on the board and the pixel rectangle around it a 3D box of the board; an annotation of the
 * sky converts to nothing and is listed with its error.
 */
class PixelToCoordinateConverterTest {

    private static final String PANORAMA = "P1";

    /**
     * Each call needs its own folder, because the result file is located from the folder and the
     * feature type alone; only the objects of the first model of that file are returned.
     */
    private static List<SpatialInformationObject> convert(File dir, I_DataSet dataSet, PhotoProjection photo, int type, PixelObject... objects) throws Exception {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.TARGET_DIR_PATH, dir.getPath());
        parameters.put(ParamsDefinition.TARGET_SPATIAL_TYPE, type);
        // All pixel objects go into one annotation on panorama P1.
        parameters.put(ParamsDefinition.IMAGE_ANNOTATIONS, new ImageAnnotation[] {new ImageAnnotation(photo, objects, PANORAMA, false)});
        ArrayList<I_DataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        assertTrue(new PixelToCoordinateConverter().detectObjects(DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT, "automated",
                dataSets, parameters, null, null));
        File result = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT, dir);
        return MemoryDataSet.loadFile(result.getPath()).getModels()[0].listObjects();
    }

    @Test
    void aPixelOfABoardBecomesAPointAndItsRectangleABox(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, 0, 20, 8, 0.5, 0.0, 2);
        // The board: a wall of points at x=10 spanning y 3.6 to 4.4 and z 0.2 to 4 at 0.04
        // spacing; the 1e-9 slack keeps the last row and column.
        for (double y = 3.6; y <= 4.4 + 1e-9; y += 0.04) for (double z = 0.2; z <= 4 + 1e-9; z += 0.04) points.add(10, y, z, 1);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "street.opc"), points));
        // The camera sits at (5, 4, 2) in local terms, 5 m from the board at the same y and at the
        // height of the pole pixel's point (10, 4, 2).
        PhotoProjection photo = new PhotoProjection(new PanoramaCamera("cam", 0, 2048, 1024, 0.5, 0.5), TestClouds.CRS,
                new OPoint3D(TestClouds.X0 + 5, TestClouds.Y0 + 4, 2, false), 0, 0, 0);
        Point2D.Double pole = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 + 4, 2, false));
        // Points at z=3.9 and z=0.3 on the board give the pixel rows used for the rectangle below.
        Point2D.Double top = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 + 4, 3.9, false));
        Point2D.Double bottom = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 + 4, 0.3, false));
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("Label", "pole");

        // Type 1 asks for points. The second object uses pixel row 5, near the top edge of the
        // panorama, where the view holds no points, so only one of the two objects converts.
        List<SpatialInformationObject> converted = convert(new File(dir, "points"), dataSet, photo, 1, new PixelObject(pole, attributes),
                new PixelObject(new Point2D.Double(pole.x, 5), attributes));
        assertEquals(1, converted.size());
        Coordinate c = converted.get(0).getSpatialObject().listCoordinates()[0];
        assertEquals(10.0, c.getX() - TestClouds.X0, 0.1);
        assertEquals(4.0, c.getY() - TestClouds.Y0, 0.1);
        // Height gets a looser tolerance (0.3) than the horizontal position (0.1).
        assertEquals(2.0, c.getZ(), 0.3);
        // Beyond the result file, the folder must hold at least one further file.
        assertTrue(new File(dir, "points").list().length > 1);

        // The rectangle spans the rows of z=3.9 and z=0.3 on the board, and 30 pixels across from
        // 15 left of the smaller of the two columns.
        Rectangle2D.Double rectangle = new Rectangle2D.Double(Math.min(top.x, bottom.x) - 15, top.y, 30, bottom.y - top.y);
        // Type 7 asks for boxes; a separate "boxes" folder keeps the point run's result file out
        // of this read.
        converted = convert(new File(dir, "boxes"), dataSet, photo, 7, new PixelObject(rectangle, attributes));
        assertEquals(1, converted.size());
        SpatialBounds box = converted.get(0).getSpatialObject().getBounds();
        assertEquals(10.0, box.getCenterX() - TestClouds.X0, 0.2);
        // The box must cover nearly the full 0.3 to 3.9 height of the rectangle, down below 0.6
        // and up above 3.5.
        assertTrue(box.getMinZ() < 0.6 && box.getMaxZ() > 3.5, box.toString());
    }

    @Test
    void theSavedClassFilterReadsBack() {
        Params saved = new Params();
        saved.classificationInclude = new Integer[] {2, 6};
        Params read = new Params();
        // Round trip: the options that getWriteOptions produces are fed back through
        // setDetectionParameters into a fresh Params.
        read.setDetectionParameters(saved.getWriteOptions());
        assertArrayEquals(new Integer[] {2, 6}, read.classificationInclude);
    }

    @Test
    void theTestEntryPointRunsOnThePointCloudOfTheProject(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        File run = new File(dir, "run1");
        TestClouds.writeOpc(new File(run, "pointcloud/point_cloud.opc"), new Points().grid(0, 0, 5, 5, 0.5, 0.0, 2));
        File omr = new File(run, "orbit_mm_run.omr");
        // A minimal run project holding only a version line, placed beside
        // pointcloud/point_cloud.opc in the run folder.
        Files.write(omr.toPath(), "version=3\n".getBytes());
        File target = new File(dir, "result");
        /* The entry point ends the program, so it runs in a program of its own. */
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), PixelToCoordinateConverter.class.getName(),
                "-project:" + omr, "-image:P1", "-camerax:" + TestClouds.X0, "-cameray:" + TestClouds.Y0, "-cameraz:2",
                "-cameracrs:" + TestClouds.CRS, "-" + ParamsDefinition.TARGET_DIR_PATH + ":" + target)
                .directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot block on a full pipe; the text
        // also serves as the message of both assertions.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required, and the target folder must then hold at least one file.
        assertEquals(0, process.waitFor(), output);
        assertTrue(target.list().length > 0, output);
    }
}
