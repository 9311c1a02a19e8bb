/*
 * Builds a cube of 1000 points (10 layers of a 10 × 10 grid with 0.1 m spacing inside a 1 m cube)
 * plus one lone point far away. It selects all points and runs VoxelDetector with a voxel size of
 * 0.5 and a minimum of 2 points. It then loads the written OVF file and checks the voxel objects
 * and their counts.
 */
package com.torvibex.app.ext.feature_detection.voxels_from_pointcloud;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The voxel job: a selected object (a 1 m cube of points) becomes the voxels its points fill,
 * each with its point count; voxels with fewer points than the minimum are left out.
 */
class VoxelDetectorTest {

    @Test
    void aSelectedCubeBecomesItsVoxels(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points();
        // z runs 0.05, 0.15, … 0.95, giving 10 layers. Each layer is a grid from 0.05 to 0.95 at
        // 0.1 spacing, 100 points, so the cube holds 1000 points.
        for (double z = 0.05; z < 1; z += 0.1)
            points.grid(0.05, 0.05, 0.95, 0.95, 0.1, z, 1);
        // The lone point at (8, 8) falls into a voxel with 1 point, below the minimum of 2.
        points.add(8, 8, 0.5, 1);
        String opc = TestClouds.writeOpc(new File(dir, "cube.opc"), points);
        // The predicate keeps every point, so the selection covers the cube and the lone point.
        String all = TestClouds.writeSelection(opc, new File(dir, "all.ops"), p -> true);

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.SELECTION_POINTERS, new PointCloudSelectionPointer[] { new PointCloudSelectionPointer(all) });
        parameters.put(Params.TARGET_FILENAME, new File(dir, "voxels.ovf").getPath());
        // With 0.5 m voxels the 1 m cube splits into 2 × 2 × 2 = 8 voxels of 125 points each.
        parameters.put(Params.VOXEL_SIZE, "0.5");
        parameters.put(Params.VOXEL_PTS_MIN, "2");
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        assertTrue(new VoxelDetector().detectObjects("voxel_from_pointcloud", "automated", dataSets, parameters, null, null));

        List<SpatialInformationObject> voxels = MemoryDataSet.loadFile(new File(dir, "voxels.ovf").getPath()).getModels()[0].listObjects();
        /* Eight voxels of the cube; the lone point is below the minimum. */
        assertEquals(8, voxels.size());
        int count = 0;
        for (SpatialInformationObject v : voxels)
            count += ((Number) v.getAttributeSetAt(0).getRawObjects()[3]).intValue();
        assertEquals(1000, count);
    }
}
