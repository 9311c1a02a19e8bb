package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cross sections job on a flat road 20 m long and 10 m wide, with a path along its middle:
 * sections every 10 m, 6 m wide and 0.5 m thick, select the road points inside them.
 */
class CrossSectionsDetectorTest {

    @BeforeAll
    static void register() {
        TestClouds.registerDrivers();
    }

    @Test
    void theSelectionOfASectionHoldsTheRoadPointsInsideIt(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "road.opc"), new Points().grid(0, -5, 20, 5, 0.1, 0, 2));
        String path = TestClouds.writeVectors(new File(dir, "path.ovf"), 5, ModelDefinition.LINE, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                new Coord3dDouble[] { new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 0), new Coord3dDouble(TestClouds.X0 + 20, TestClouds.Y0, 0) }, false))));
        File target = new File(dir, "result");
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.PATH_FILEPATH, path);
        parameters.put(Params.TARGET_DIR, target.getPath());
        parameters.put(Params.WIDTH_OPTION, Params.WIDTH_OPTION_FIXED);
        parameters.put(Params.WIDTH_FIXED, 6.0);
        parameters.put(Params.THICKNESS, 0.5);
        parameters.put(Params.INTERVAL, 10.0);
        parameters.put(Params.CREATE_SECTIONS, true);
        parameters.put(Params.PREPARE_SECTIONS, true);
        parameters.put(Params.DETECT_PROFILES, false);
        new CrossSectionsDetector().detectObjects("cross_section", "automated", new ArrayList<I_DataSet>(Arrays.asList(TestClouds.dataSet(opc))),
                parameters, new TreeMap<String, Object>(), null);

        /* The second section lies across the road at 10 m. */
        String ops = MultisetWriteSimplified.getProjectSubFile(target, "sections", 2, "selection.ops").getPath();
        List<double[]> points = TestClouds.readPoints(opc, ops);
        assertFalse(points.isEmpty());
        for (double[] p : points)
            assertTrue(Math.abs(p[0] - 10) <= 0.3 && Math.abs(p[1]) <= 3.05, Arrays.toString(p));
    }
}
