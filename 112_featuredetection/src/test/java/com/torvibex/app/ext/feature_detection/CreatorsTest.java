/*
 * Runs each feature creator as the program does: the creator extension registers them once for the
 * class, and each test finds a creator by type through CreatorManager, fills a TreeMap of
 * parameters, and calls doAction. It then checks the files written to a temporary folder, or the
 * "creator.response" entry of the response map. All coordinates are given relative to
 * TestClouds.X0 and Y0, and the checks subtract those again. The creators are unregistered after
 * the last test.
 */
package com.torvibex.app.ext.feature_detection;

import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.app.ext.feature_detection.dem.DEM;
import com.torvibex.app.ext.feature_detection.detection.CreatorExtension;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.area.Areas;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The creators as the program runs them: registered by their extension and found by type, they
 * make a DEM of a point cloud, a TIN of an area, areas beside a line and the centre line between
 * two lines.
 */
class CreatorsTest {

    /**
     * One instance both registers and unregisters, so the two class-level calls act on the same
     * extension object.
     */
    private static final CreatorExtension EXTENSION = new CreatorExtension();

    @BeforeAll
    static void register() throws Exception {
        // The OVF driver is added before registering, since the TIN and vector tests write and
        // read .ovf files.
        TestClouds.registerDrivers();
        EXTENSION.register();
    }

    @AfterAll
    static void unregister() throws Exception {
        EXTENSION.unregister();
    }

    /**
     * Takes flat x, y, z triples relative to the origin; the first triple starts the path and each
     * later one adds a segment. For example, line(0, 0, 0, 20, 0, 0) is a 20 m segment along X. A
     * length that is not a multiple of 3 ends in an index error.
     */
    private static SpatialLine line(double... xyz) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int i = 0; i < xyz.length; i += 3) {
            Coord3dDouble c = new Coord3dDouble(TestClouds.X0 + xyz[i], TestClouds.Y0 + xyz[i + 1], xyz[i + 2]);
            if (i == 0)
                path.moveTo(c);
            else
                path.lineTo(c);
        }
        return new SpatialLine(path);
    }

    @Test
    void aDemOfASlope(@TempDir File dir) throws Exception {
        // The plane z = 0.5 x over a 10 m square, sampled every 0.25 m, gives 41 by 41 points of
        // class 0.
        String opc = TestClouds.writeOpc(new File(dir, "slope.opc"), new Points().surface(0, 0, 10, 10, 0.25, (x, y) -> 0.5 * x, 0));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.dem_path", opc);
        parameters.put("creator.target_filename", new File(dir, "slope.omi").getPath());
        parameters.put("creator.target_crs", TestClouds.CRS);
        parameters.put("demcreator.pixel_size", 1.0);
        CreatorManager.findCreator(CreatorManager.TYPE_DEM).doAction(parameters, new TreeMap<String, Object>(), null);

        DEM dem = DEM.getDEM("slope", new File(dir, "slope.omi").getPath());
        assertTrue(dem != null && dem.isValid());
        // On the plane, x = 4.2 gives 0.5 * 4.2 = 2.1. The 0.4 tolerance is more than the 0.25 m
        // the slope changes over half a 1 m pixel.
        Double z = dem.getDEMHeight(new Coord3dDouble(TestClouds.X0 + 4.2, TestClouds.Y0 + 5.2, 0), TestClouds.CRS);
        assertEquals(2.1, z, 0.4);

        /* Without a target CRS the metric CRS of the point cloud is kept. */
        parameters.remove("creator.target_crs");
        // A second target file, so its CRS is read from a file written without a target CRS.
        parameters.put("creator.target_filename", new File(dir, "kept.omi").getPath());
        CreatorManager.findCreator(CreatorManager.TYPE_DEM).doAction(parameters, new TreeMap<String, Object>(), null);
        assertEquals(TestClouds.CRS, DataSetCRS.getResourceCRS(new File(dir, "kept.omi").getPath()));
    }

    @Test
    void aTinOfAnArea(@TempDir File dir) throws Exception {
        SPath square = new SPath(CoordinateModel.CM_3D);
        square.moveTo(new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 1));
        square.lineTo(new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0, 1));
        square.lineTo(new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 10, 2));
        square.lineTo(new Coord3dDouble(TestClouds.X0, TestClouds.Y0 + 10, 2));
        square.close();
        // The square's corners are at heights 1, 1, 2 and 2, so it is not flat.
        String areas = TestClouds.writeVectors(new File(dir, "area.ovf"), 6, 2, new SpatialArea(square));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.areas_paths", new String[] { areas });
        parameters.put("creator.target_filename", new File(dir, "tin.ovf").getPath());
        CreatorManager.findCreator(CreatorManager.TYPE_TIN).doAction(parameters, new TreeMap<String, Object>(), null);
        // One quadrilateral triangulates into two triangles, so the TIN model holds two objects.
        assertEquals(2, MemoryDataSet.loadFile(new File(dir, "tin.ovf").getPath()).getModels()[0].getObjectCount());
    }

    @Test
    void areasBesideALineAndTheCentreLineOfTwo() throws Exception {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.areas_from_line", new CRSSpatialObject(TestClouds.CRS, line(0, 0, 0, 20, 0, 0)));
        parameters.put("areas_from_line_creator.left", 2.0);
        parameters.put("areas_from_line_creator.right", 3.0);
        // With a thickness of 5 m, the 20 m line is cut into pieces 5 m long, hence at least four
        // areas below.
        parameters.put("areas_from_line_creator.areas_thickness", 5.0);
        TreeMap<String, Object> response = new TreeMap<String, Object>();
        CreatorManager.findCreator(CreatorManager.TYPE_AREAS_FROM_LINE).doAction(parameters, response, null);
        DetectedFeature[] areas = (DetectedFeature[]) response.get("creator.response");
        assertTrue(areas.length >= 4, "areas " + areas.length);
        // Left is positive Y, so every corner must lie between 3 m right (-3) and 2 m left (+2),
        // with 0.01 m of slack.
        for (DetectedFeature area : areas)
            for (Coordinate c : area.getObject().getSpatialObject().listCoordinates())
                assertTrue(c.getY() - TestClouds.Y0 >= -3.01 && c.getY() - TestClouds.Y0 <= 2.01);

        FeatureCreator centre = CreatorManager.findCreator(CreatorManager.TYPE_CENTER_LINE);
        parameters = new TreeMap<String, Object>();
        // Two parallel lines at Y 0 and Y 4, so their centre line must run at Y 2.
        parameters.put("creator.center_line", new CRSSpatialObject[] { new CRSSpatialObject(TestClouds.CRS, line(0, 0, 0, 20, 0, 0)),
                new CRSSpatialObject(TestClouds.CRS, line(0, 4, 0, 20, 4, 0)) });
        response = new TreeMap<String, Object>();
        centre.doAction(parameters, response, null);
        DetectedFeature middle = (DetectedFeature) response.get("creator.response");
        assertNotNull(middle);
        for (Coordinate c : middle.getObject().getSpatialObject().listCoordinates())
            assertEquals(2.0, c.getY() - TestClouds.Y0, 0.05);
        // Even with no input lines, doAction must return a non-null value.
        assertFalse(centre.doAction(new TreeMap<String, Object>(), new TreeMap<String, Object>(), null) == null);
    }

    /* An area with its corners on the plane z = 1 + 0.1 x + 0.05 y. */
    private static SpatialArea planeArea(double... xy) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int i = 0; i < xy.length; i += 2) {
            // Each corner is lifted onto the plane; for example, corner (10, 10) gets 1 + 1 + 0.5
            // = 2.5.
            Coord3dDouble c = new Coord3dDouble(TestClouds.X0 + xy[i], TestClouds.Y0 + xy[i + 1], 1 + 0.1 * xy[i] + 0.05 * xy[i + 1]);
            if (i == 0)
                path.moveTo(c);
            else
                path.lineTo(c);
        }
        path.close();
        return new SpatialArea(path);
    }

    @Test
    void aDemOfATinHasHeightsInAllItsTriangles(@TempDir File dir) throws Exception {
        /* The TIN of a square and an L, made into a DEM without filling gaps. */
        SpatialArea square = planeArea(0, 0, 10, 0, 10, 10, 0, 10);
        // The L covers three 10 m cells: two along the bottom (x 20 to 40) and one above the first
        // (y 10 to 20).
        SpatialArea ell = planeArea(20, 0, 40, 0, 40, 10, 30, 10, 30, 20, 20, 20);
        String areas = TestClouds.writeVectors(new File(dir, "areas.ovf"), 6, 2, square, ell);
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.areas_paths", new String[] { areas });
        parameters.put("creator.target_filename", new File(dir, "tin.ovf").getPath());
        CreatorManager.findCreator(CreatorManager.TYPE_TIN).doAction(parameters, new TreeMap<String, Object>(), null);
        parameters = new TreeMap<String, Object>();
        parameters.put("creator.dem_path", new File(dir, "tin.ovf").getPath());
        parameters.put("creator.target_filename", new File(dir, "tin.omi").getPath());
        parameters.put("demcreator.pixel_size", 1.0);
        // Without gap filling, pixels outside the triangles keep the invalid height, which the
        // loop checks.
        parameters.put("demcreator.fill_gaps", false);
        CreatorManager.findCreator(CreatorManager.TYPE_DEM).doAction(parameters, new TreeMap<String, Object>(), null);

        /* Every sample inside the shapes has the height of the plane, every one outside is invalid. */
        DEM dem = DEM.getDEM("tin", new File(dir, "tin.omi").getPath());
        double[] samples = dem.getRasterSamples();
        int inside = 0;
        for (int i = 0; i < samples.length; i++) {
            // Samples are stored row by row, so index i is column i % width and row i / width,
            // mapped to the world by the DEM's transform.
            Point2D p = dem.getPixelsToWorldTransformation().transform(new Point2D.Double(i % dem.getRasterWidth(), i / dem.getRasterWidth()), null);
            double x = p.getX() - TestClouds.X0, y = p.getY() - TestClouds.Y0;
            boolean in = square.getPath().contains(p.getX(), p.getY()) || ell.getPath().contains(p.getX(), p.getY());
            // Every edge of both shapes lies on a multiple of 10 m, so samples on those lines are
            // skipped: which side they belong to is not decided.
            boolean edge = Math.abs(x - Math.rint(x / 10) * 10) < 1e-6 || Math.abs(y - Math.rint(y / 10) * 10) < 1e-6;
            if (edge)
                continue;
            // Inside a shape a sample must equal the plane height; outside it must be the invalid
            // height.
            assertEquals(in ? 1 + 0.1 * x + 0.05 * y : dem.getInvalidHeight(), samples[i], 1e-6, "at " + x + ", " + y);
            inside += in ? 1 : 0;
        }
        // Each 10 m cell keeps 9 by 9 samples off the 10 m lines: 81 for the square, plus 81 for
        // each of the L's three cells.
        assertEquals(81 + 2 * 81 + 81, inside);
    }

    /* The surfaces of the areas beside a line: those left of it (centre at positive Y), those right of it, those across it. */
    private static double[][] areaSurfaces(SpatialLine line, Object... settings) throws Exception {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.areas_from_line", new CRSSpatialObject(TestClouds.CRS, line));
        // A thickness of 10 cuts the line into pieces 10 m long; the settings arrive as name and
        // value pairs under the creator's prefix.
        parameters.put("areas_from_line_creator.areas_thickness", 10.0);
        for (int i = 0; i < settings.length; i += 2)
            parameters.put("areas_from_line_creator." + settings[i], settings[i + 1]);
        TreeMap<String, Object> response = new TreeMap<String, Object>();
        CreatorManager.findCreator(CreatorManager.TYPE_AREAS_FROM_LINE).doAction(parameters, response, null);
        DetectedFeature[] areas = (DetectedFeature[]) response.get("creator.response");
        double[][] sides = { {}, {}, {} };
        for (DetectedFeature area : areas) {
            SpatialArea object = (SpatialArea) area.getObject().getSpatialObject();
            double y = object.getBounds().getCenter3D().getY() - TestClouds.Y0;
            // The side comes from the Y of the bounds centre: above 0.5 is left, below -0.5 is
            // right, and anything between straddles the line.
            int side = y > 0.5 ? 0 : y < -0.5 ? 1 : 2;
            // Each side's array grows by one for every area, keeping the creator's order.
            sides[side] = Arrays.copyOf(sides[side], sides[side].length + 1);
            sides[side][sides[side].length - 1] = Math.round(Areas.calculatePathSurfaceArea(object.getPath()));
        }
        return sides;
    }

    @Test
    void areasBesideALineAreAsWideAsSet() throws Exception {
        /* A straight line of 40 m in pieces of 10 m: left 0 to 5 m and right 0 to 3 m, or both sides 2 m as one. */
        SpatialLine straight = line(0, 0, 0, 40, 0, 0);
        // Four 10 m pieces; left 0 to 5 m gives 10 * 5 = 50 m², and right 0 to 3 m gives 10 * 3 =
        // 30 m².
        double[][] sides = areaSurfaces(straight, "width_type", 1, "left_min", 0.0, "left_max", 5.0, "right_min", 0.0, "right_max", 3.0);
        assertEquals("[50.0, 50.0, 50.0, 50.0][30.0, 30.0, 30.0, 30.0]", Arrays.toString(sides[0]) + Arrays.toString(sides[1]));
        // With width type 0, one area spans 2 m each side: 10 * 4 = 40 m², and its centre lies on
        // the line.
        sides = areaSurfaces(straight, "width_type", 0, "left", 2.0, "right", 2.0);
        assertEquals("[40.0, 40.0, 40.0, 40.0]", Arrays.toString(sides[2]));
        /* A line with a right-angle bend to the left, 1 to 3 m left and 0 to 2 m right: the pieces at the bend meet on its bisector. */
        sides = areaSurfaces(line(0, 0, 0, 20, 0, 0, 20, 20, 0), "width_type", 1, "left_min", 1.0, "left_max", 3.0, "right_min", 0.0, "right_max", 2.0);
        // Pieces of the second leg run along Y, so their side by centre Y means little; all
        // surfaces are pooled and sorted. Away from the bend, a 2 m band gives 10 * 2 = 20. At the
        // bend the inner band (1 to 3 m) is cut on the bisector to edges of 9 and 7 m: 8 * 2 = 16.
        // The outer band (0 to 2 m) grows to edges of 10 and 12 m: 11 * 2 = 22.
        double[] all = Arrays.stream(sides).flatMapToDouble(Arrays::stream).sorted().toArray();
        assertEquals("[16.0, 16.0, 20.0, 20.0, 20.0, 20.0, 22.0, 22.0]", Arrays.toString(all));
    }

    @Test
    void theCentreLineOfTwoLinesOfPiecesShorterThanTheStep() throws Exception {
        /* Two lines 8 m long and 4 m apart, in pieces of 0.4 m: a point every metre in the middle. */
        double[] a = new double[63], b = new double[63];
        // 21 vertices every 0.4 m from 0 to 8 m, so 63 values; a stays at Y 0 and b is at Y 4.
        for (int i = 0; i <= 20; i++) {
            a[3 * i] = b[3 * i] = 0.4 * i;
            b[3 * i + 1] = 4;
        }
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.center_line", new CRSSpatialObject[] { new CRSSpatialObject(TestClouds.CRS, line(a)),
                new CRSSpatialObject(TestClouds.CRS, line(b)) });
        TreeMap<String, Object> response = new TreeMap<String, Object>();
        CreatorManager.findCreator(CreatorManager.TYPE_CENTER_LINE).doAction(parameters, response, null);
        DetectedFeature middle = (DetectedFeature) response.get("creator.response");
        assertNotNull(middle);
        Coordinate[] coordinates = middle.getObject().getSpatialObject().listCoordinates();
        // 8 m with a point every metre gives about nine points; 7 to 9 are accepted.
        assertTrue(coordinates.length >= 7 && coordinates.length <= 9, coordinates.length + " points");
        for (Coordinate c : coordinates)
            assertEquals(2.0, c.getY() - TestClouds.Y0, 0.05);
    }
}
