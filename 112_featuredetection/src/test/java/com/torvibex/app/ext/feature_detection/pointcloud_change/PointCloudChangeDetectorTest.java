/*
 * Runs the point cloud change detector on two clouds built from test grid descriptions: a before
 * cloud with the ground grid only, and an after cloud with the same grid plus a small block. The
 * cloud helper writes each description to a file, opens it through the standard readers, merges
 * the providers with a GroupProvider into one OPC file and records the CRS on that file. The
 * before cloud reaches the detector as a layer wrapped in a proxy data set; the after cloud goes
 * in as a path parameter. Counts come back through the results map, files through the target
 * folder, and Start.init runs first with the temp folder as system path.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_change;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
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
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Point cloud change as the point cloud change extension runs it: a ground grid scanned before,
 * and again with a new object standing on it; the new object's points are the added change.
 */
class PointCloudChangeDetectorTest {

    /**
     * JUnit injects a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    /** A point cloud file made of test grids. */
    private String cloud(String name, String... grids) throws Exception {
        PointCloudProvider[] providers = new PointCloudProvider[grids.length];
        for (int i = 0; i < grids.length; i++) {
            // The name plus index keeps the grid files of one cloud apart.
            File grid = dir.resolve(name + i + ".testgrid").toFile();
            Files.write(grid.toPath(), grids[i].getBytes("UTF-8"));
            providers[i] = StandardReaders.getProvider(grid.getPath(), null);
        }
        String opc = dir.resolve(name + ".opc").toString();
        PointCloudProvider source = new GroupProvider(providers);
        // The same CRS code goes into the OPC file and, at the next step but one, onto the file as
        // a resource CRS.
        OPCFile.writeFile(opc, "28992", source, new Properties(), null);
        // The merged source is closed once writeFile has read it.
        source.close();
        DataSetCRS.setResourceCRS(opc, "28992");
        return opc;
    }

    private static I_DataSet dataSet(String path) {
        // Only getDataSetName answers, with the cloud path; every other method returns null, and a
        // null return for a primitive return type would make the proxy throw a
        // NullPointerException.
        return (I_DataSet) Proxy.newProxyInstance(PointCloudChangeDetectorTest.class.getClassLoader(), new Class<?>[] {I_DataSet.class},
                (p, method, args) -> method.getName().equals("getDataSetName") ? path : null);
    }

    /**
     * A 40 by 40 ground grid at 0.25 spacing from (500, 800), reaching 509.75 on both axes.
     */
    private static final String GROUND = "origin.x=500\norigin.y=800\ncount.x=40\ncount.y=40\nspacing=0.25\n";
    /**
     * A 4 by 4 by 4 block, 64 points, at 0.2 spacing from (504, 804, 1.3), so it spans 504 to
     * 504.6 and z 1.3 to 1.9, above the ground and inside its extent.
     */
    private static final String OBJECT = "origin.x=504\norigin.y=804\norigin.z=1.3\ncount.x=4\ncount.y=4\ncount.z=4\nspacing=0.2\n";

    @Test
    void findsTheObjectAddedOnTheGround() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        String before = cloud("before", GROUND);
        String after = cloud("after", GROUND, OBJECT);
        File target = dir.resolve("analyze").toFile();
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("detectedFeatures.results_target_dirpath", target.getPath());
        parameters.put("detector.point_cloud_path", after);
        // No file is written at this areas path, and the run must still succeed.
        parameters.put("detector.areas_path", dir.resolve("no_fence.ovf").toString());
        ArrayList<I_DataSet> layers = new ArrayList<I_DataSet>();
        layers.add(dataSet(before));
        Map<String, Object> results = new TreeMap<String, Object>();

        PointCloudChangeDetector detector = new PointCloudChangeDetector();
        assertTrue(detector.canDetectFeatures(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated"));
        assertTrue(detector.detectObjects(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated", layers, parameters, results, null));

        // All 64 block points are added, none are removed since the ground is in both clouds, and
        // they form a single cluster.
        assertEquals(64, results.get("added_points"));
        assertEquals(0, results.get("removed_points"));
        assertEquals(1, results.get("clusters"));
        /* The files the extension opens: the added points and the cluster outlines. */
        File added = MultisetReadAdvanced.getProjectPointCloudFile(target, false, "change_detected_added.opc");
        PointCloudReaderMR reader = OPCReader.openFile(added.getPath(), false);
        // The added cloud starts at x=504, the block's origin, so no ground point was taken in as
        // added.
        assertEquals(504.0, reader.getPointBounds().getMinX(), 1e-3);
        reader.close();
        assertTrue(MultisetReadAdvanced.getProjectVectorFile(target, false, "change_voxel_clusters.ovf").isFile());
    }

    @Test
    void reportsAMissingOrEmptyInput() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        String before = cloud("before", GROUND);
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("detectedFeatures.results_target_dirpath", dir.resolve("analyze").toString());
        ArrayList<I_DataSet> layers = new ArrayList<I_DataSet>();
        layers.add(dataSet(before));
        PointCloudChangeDetector detector = new PointCloudChangeDetector();
        /* No cloud to compare with. */
        assertFalse(detector.detectObjects(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated", layers, parameters, null, null));
        /* No point cloud at all. */
        parameters.put("detector.point_cloud_path", before);
        // The comparison cloud is set now, but the layer list is empty, so the run still fails.
        assertFalse(detector.detectObjects(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated", new ArrayList<I_DataSet>(),
                parameters, null, null));
        /* The same cloud twice: no change, no cluster. */
        Map<String, Object> results = new TreeMap<String, Object>();
        // The before cloud is compared with itself; the run succeeds with no clusters. The two
        // failing calls pass a null results map.
        assertTrue(detector.detectObjects(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated", layers, parameters, results, null));
        assertEquals(0, results.get("clusters"));
    }
}
