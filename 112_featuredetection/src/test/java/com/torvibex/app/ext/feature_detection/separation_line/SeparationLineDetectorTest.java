/*
 * Drives SeparationLineDetector the way the measure function does: Start.init first sets the
 * system path to the temporary directory, then a semi-automated breakline detection runs from a
 * click. kerb builds the street from two test grid files, joins them through a GroupProvider into
 * one OPC file with CRS 28992, and wraps the file in a proxy data set. The tests check that the
 * kerb is followed along its length, that repeated runs each give one line, and that flat ground
 * gives nothing.
 */
package com.torvibex.app.ext.feature_detection.separation_line;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The separation line detector as the measure function runs it: a click on a kerb between a road
 * and a 15 cm higher pavement follows the kerb along the street.
 */
class SeparationLineDetectorTest {

    /**
     * A fresh directory per test serves both as the system path given to Start.init and as storage
     * for the grid and OPC files.
     */
    @TempDir
    Path dir;

    /** A road 5 m wide at height 0 and a pavement beside it at 0.15 m, both 10 m long. */
    private ArrayList<I_DataSet> kerb() throws Exception {
        // The road grid has 50 by 100 points at 0.1 m from (500, 800), so x runs 500 to 504.9 at
        // height 0. The pavement grid starts at x 505.05 at height 0.15, which puts the 15 cm step
        // close to x 505.
        String[] grids = {"origin.x=500\norigin.y=800\ncount.x=50\ncount.y=100\nspacing=0.1\n",
                "origin.x=505.05\norigin.y=800\norigin.z=0.15\ncount.x=50\ncount.y=100\nspacing=0.1\n"};
        PointCloudProvider[] providers = new PointCloudProvider[grids.length];
        for (int i = 0; i < grids.length; i++) {
            File grid = dir.resolve("part" + i + ".testgrid").toFile();
            Files.write(grid.toPath(), grids[i].getBytes("UTF-8"));
            // StandardReaders chooses a provider for each .testgrid file from its path.
            providers[i] = StandardReaders.getProvider(grid.getPath(), null);
        }
        String opc = dir.resolve("street.opc").toString();
        // The two grids are read as one source, written to a single OPC file tagged 28992, and the
        // source is closed once the file is written.
        PointCloudProvider source = new GroupProvider(providers);
        OPCFile.writeFile(opc, "28992", source, new Properties(), null);
        source.close();
        // Registers the CRS for the file path as well, next to the code written into the OPC.
        DataSetCRS.setResourceCRS(opc, "28992");
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        // The proxy answers getDataSetName with the OPC path and returns null for every other
        // method, so the detector can only reach the cloud through that name.
        dataSets.add((I_DataSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_DataSet.class},
                (p, method, args) -> method.getName().equals("getDataSetName") ? opc : null));
        return dataSets;
    }

    @Test
    void followsAKerbFromAClick() throws Exception {
        // Start.init runs before the detector is built, with the temporary directory as system
        // path.
        Start.init(new String[] {"-systempath:" + dir});
        SeparationLineDetector detector = new SeparationLineDetector();
        // The detector must accept breaklines in semi_automated mode, as the measure function
        // asks.
        assertTrue(detector.canDetectFeatures(DetectorManager.FEATURETYPE_BREAKLINE, "semi_automated"));
        // The click (505, 805, 0.1) lies on the step, halfway along the 10 m street.
        ArrayList<DetectedFeature> lines = detector.detectFeatures(DetectorManager.FEATURETYPE_BREAKLINE, "semi_automated", kerb(),
                new Coord3dDouble(505.0, 805.0, 0.1), "28992", new TreeMap<String, Object>(), null, null);
        assertEquals(1, lines.size());
        Coordinate[] vertices = lines.get(0).getObject().getSpatialObject().listCoordinates();
        assertTrue(vertices.length >= 2);
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Coordinate c : vertices) {
            /* Along the kerb, on the kerb. */
            assertEquals(505.0, c.getX(), 0.2);
            minY = Math.min(minY, c.getY());
            maxY = Math.max(maxY, c.getY());
        }
        // The vertices must span more than 7 of the street's 10 m in y, so the line is followed
        // beyond the click.
        assertTrue(maxY - minY > 7.0, "followed " + (maxY - minY) + " m");
    }

    @Test
    void aSecondClickGivesOnlyItsOwnLine() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        SeparationLineDetector detector = new SeparationLineDetector();
        // Two identical runs on one detector instance must each return exactly one line, so the
        // first result does not carry over into the second.
        ArrayList<DetectedFeature> first = detector.detectFeatures(DetectorManager.FEATURETYPE_BREAKLINE, "semi_automated", kerb(),
                new Coord3dDouble(505.0, 805.0, 0.1), "28992", new TreeMap<String, Object>(), null, null);
        ArrayList<DetectedFeature> second = detector.detectFeatures(DetectorManager.FEATURETYPE_BREAKLINE, "semi_automated", kerb(),
                new Coord3dDouble(505.0, 805.0, 0.1), "28992", new TreeMap<String, Object>(), null, null);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    void findsNoLineOnFlatGround() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        SeparationLineDetector detector = new SeparationLineDetector();
        // x 502 lies in the middle of the flat road, 3 m from the step, so no breakline is found
        // and the list is empty.
        ArrayList<DetectedFeature> lines = detector.detectFeatures(DetectorManager.FEATURETYPE_BREAKLINE, "semi_automated", kerb(),
                new Coord3dDouble(502.0, 805.0, 0.0), "28992", new TreeMap<String, Object>(), null, null);
        assertTrue(lines.isEmpty());
        /* No start point: reported, nothing detected. */
        assertNull(detector.detectFeatures(DetectorManager.FEATURETYPE_BREAKLINE, "semi_automated", kerb(), null, "28992",
                new TreeMap<String, Object>(), null, null));
        // Fixes the model type text used for detector features.
        assertEquals("feature_add_detector", DetectionFeature.MODEL_TYPE_DETECTOR);
    }
}
