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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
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

    private static final CreatorExtension EXTENSION = new CreatorExtension();

    @BeforeAll
    static void register() throws Exception {
        TestClouds.registerDrivers();
        EXTENSION.register();
    }

    @AfterAll
    static void unregister() throws Exception {
        EXTENSION.unregister();
    }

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
        String opc = TestClouds.writeOpc(new File(dir, "slope.opc"), new Points().surface(0, 0, 10, 10, 0.25, (x, y) -> 0.5 * x, 0));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.dem_path", opc);
        parameters.put("creator.target_filename", new File(dir, "slope.omi").getPath());
        parameters.put("creator.target_crs", TestClouds.CRS);
        parameters.put("demcreator.pixel_size", 1.0);
        CreatorManager.findCreator(CreatorManager.TYPE_DEM).doAction(parameters, new TreeMap<String, Object>(), null);

        DEM dem = DEM.getDEM("slope", new File(dir, "slope.omi").getPath());
        assertTrue(dem != null && dem.isValid());
        Double z = dem.getDEMHeight(new Coord3dDouble(TestClouds.X0 + 4.2, TestClouds.Y0 + 5.2, 0), TestClouds.CRS);
        assertEquals(2.1, z, 0.4);
    }

    @Test
    void aTinOfAnArea(@TempDir File dir) throws Exception {
        SPath square = new SPath(CoordinateModel.CM_3D);
        square.moveTo(new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 1));
        square.lineTo(new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0, 1));
        square.lineTo(new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 10, 2));
        square.lineTo(new Coord3dDouble(TestClouds.X0, TestClouds.Y0 + 10, 2));
        square.close();
        String areas = TestClouds.writeVectors(new File(dir, "area.ovf"), 6, 2, new SpatialArea(square));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.areas_paths", new String[] { areas });
        parameters.put("creator.target_filename", new File(dir, "tin.ovf").getPath());
        CreatorManager.findCreator(CreatorManager.TYPE_TIN).doAction(parameters, new TreeMap<String, Object>(), null);
        assertEquals(2, MemoryDataSet.loadFile(new File(dir, "tin.ovf").getPath()).getModels()[0].getObjectCount());
    }

    @Test
    void areasBesideALineAndTheCentreLineOfTwo() throws Exception {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("creator.areas_from_line", new CRSSpatialObject(TestClouds.CRS, line(0, 0, 0, 20, 0, 0)));
        parameters.put("areas_from_line_creator.left", 2.0);
        parameters.put("areas_from_line_creator.right", 3.0);
        parameters.put("areas_from_line_creator.areas_thickness", 5.0);
        TreeMap<String, Object> response = new TreeMap<String, Object>();
        CreatorManager.findCreator(CreatorManager.TYPE_AREAS_FROM_LINE).doAction(parameters, response, null);
        DetectedFeature[] areas = (DetectedFeature[]) response.get("creator.response");
        assertTrue(areas.length >= 4, "areas " + areas.length);
        for (DetectedFeature area : areas)
            for (Coordinate c : area.getObject().getSpatialObject().listCoordinates())
                assertTrue(c.getY() - TestClouds.Y0 >= -3.01 && c.getY() - TestClouds.Y0 <= 2.01);

        FeatureCreator centre = CreatorManager.findCreator(CreatorManager.TYPE_CENTER_LINE);
        parameters = new TreeMap<String, Object>();
        parameters.put("creator.center_line", new CRSSpatialObject[] { new CRSSpatialObject(TestClouds.CRS, line(0, 0, 0, 20, 0, 0)),
                new CRSSpatialObject(TestClouds.CRS, line(0, 4, 0, 20, 4, 0)) });
        response = new TreeMap<String, Object>();
        centre.doAction(parameters, response, null);
        DetectedFeature middle = (DetectedFeature) response.get("creator.response");
        assertNotNull(middle);
        for (Coordinate c : middle.getObject().getSpatialObject().listCoordinates())
            assertEquals(2.0, c.getY() - TestClouds.Y0, 0.05);
        assertFalse(centre.doAction(new TreeMap<String, Object>(), new TreeMap<String, Object>(), null) == null);
    }
}
