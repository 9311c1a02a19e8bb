/*
 * Runs SeedPointDetector in automated mode over point cloud selections and reads the seed points
 * back. The first test writes a cloud with two cylinders, selects one of them, and passes that
 * selection with an extra area attribute alongside an empty selection. It then loads the vector
 * file named by TARGET_FILENAME and checks the seed's position and attributes. The second test
 * checks that getIntermediateResults reports the seed after a run.
 */
package com.torvibex.app.ext.feature_detection.seed_points;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The seed point job: each selected object of a point cloud (a tree's points) gives a seed point
 * in its middle, the offset above its lowest point, with the object's attributes; a selection
 * without points gives none.
 */
class SeedPointDetectorTest {

    @Test
    void oneSeedPointASelectedObject(@TempDir File dir) throws Exception {
        // Drivers are registered before any cloud or selection file is written in both tests.
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, 0, 20, 10, 0.5, 0.0, 2).cylinder(5, 5, 0.2, 0.5, 4, 0.25, 5).cylinder(15, 5, 0.2, 0.5, 4, 0.25, 5);
        String opc = TestClouds.writeOpc(new File(dir, "trees.opc"), points);
        // The selection keeps points left of local x 10 that lie above z 0.1, which is the first
        // cylinder without the ground beneath it.
        String tree = TestClouds.writeSelection(opc, new File(dir, "tree.ops"), p -> p.getX() - TestClouds.X0 < 10 && p.getZ() > 0.1);
        // A selection that keeps no point; it must give no seed.
        String none = TestClouds.writeSelection(opc, new File(dir, "none.ops"), p -> false);
        AttributeDefinition areaId = new AttributeDefinition("AreaId", null, 4, null);
        PointCloudSelectionPointer pointer = new PointCloudSelectionPointer(tree);
        // Attaches AreaId = 55 to this selection; it comes back as the third raw attribute value
        // of the seed.
        pointer.addAttribute(areaId, 55);

        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        // Two selections are passed, but only one seed is expected, because the second selection
        // is empty.
        parameters.put(Params.SELECTION_POINTERS, new PointCloudSelectionPointer[] { pointer, new PointCloudSelectionPointer(none) });
        parameters.put(Params.TARGET_FILENAME, new File(dir, "seeds.ovf").getPath());
        // With offset 1.0, the expected seed height of 1.5 puts the lowest selected point at 0.5.
        parameters.put(Params.Z_OFFSET, 1.0);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        // detectObjects returns true and writes the seeds to the target file, which is read back
        // below.
        assertTrue(new SeedPointDetector().detectObjects("seed_point", "automated", dataSets, parameters, new TreeMap<String, Object>(), null));

        // The seeds are read from the first model of the written file.
        List<SpatialInformationObject> seeds = MemoryDataSet.loadFile(new File(dir, "seeds.ovf").getPath()).getModels()[0].listObjects();
        assertEquals(1, seeds.size());
        Coordinate c = seeds.get(0).getSpatialObject().listCoordinates()[0];
        // The seed sits on the axis of the selected cylinder, (5, 5) in local metres.
        assertEquals(5.0, c.getX() - TestClouds.X0, 0.01);
        assertEquals(5.0, c.getY() - TestClouds.Y0, 0.01);
        assertEquals(1.5, c.getZ(), 0.01);
        Object[] values = seeds.get(0).getAttributeSetAt(0).getRawObjects();
        // The first value is the selection file path and the third is the AreaId attached to the
        // pointer.
        assertEquals(tree, values[0]);
        assertEquals(55, ((Number) values[2]).intValue());
    }

    @Test
    void theSeedPointIsShownAfterTheRun(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        // One cylinder with no ground; the selection below keeps all of its points.
        String opc = TestClouds.writeOpc(new File(dir, "tree.opc"), new Points().cylinder(5, 5, 0.2, 0.5, 4, 0.25, 5));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.SELECTION_POINTERS, new PointCloudSelectionPointer[] {
                new PointCloudSelectionPointer(TestClouds.writeSelection(opc, new File(dir, "tree.ops"), p -> true)) });
        // Z_OFFSET is not set here, so whatever the detector uses without it applies.
        parameters.put(Params.TARGET_FILENAME, new File(dir, "seeds.ovf").getPath());
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        SeedPointDetector detector = new SeedPointDetector();
        assertTrue(detector.detectObjects("seed_point", "automated", dataSets, parameters, new TreeMap<String, Object>(), null));
        ArrayList<SpatialPoint> shown = new ArrayList<SpatialPoint>();
        // Only the third list argument is filled; it receives the seed points of the last run.
        detector.getIntermediateResults(null, null, shown, null, null);
        assertEquals(1, shown.size());
    }
}
