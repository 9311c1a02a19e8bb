package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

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
 * sections every 10 m, 6 m wide and 0.5 m thick, select the road points inside them; the height
 * filter of a section keeps its lowest cluster of points.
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

    @Test
    void theHeightFilterKeepsTheLowestClusterOfOneMorePointThanTheMinimum() {
        /* Four points on the road and four on a roof 1 m above, in one 0.1 m window of the section
         * plane; a cluster needs more than 3 points (the default), so the road cluster is kept. */
        List<CloudPoint> points = new ArrayList<CloudPoint>();
        for (double z : new double[] { 0, 0.02, 0.04, 0.06, 1.0, 1.02, 1.04, 1.06 })
            points.add(CloudPoint.create(points.size(), points.size() % 2 * 0.05, 0, z, 0, 0));
        OPlane3D plane = PlaneUtils.normalizePlane(new OPlane3D(new OPoint3D(0, 0, 0, true), new OPoint3D(1, 0, 0, true), new OPoint3D(0, 0, 1, true)));
        HeightFilter filter = HeightFilter.filterByHeight(points, plane, new CrossSectionsDetector());
        assertTrue(filter.checkCoordinate(new Coord3dDouble(0.05, 0, 0.04)));
        assertFalse(filter.checkCoordinate(new Coord3dDouble(0.05, 0, 1.04)));
    }
}
