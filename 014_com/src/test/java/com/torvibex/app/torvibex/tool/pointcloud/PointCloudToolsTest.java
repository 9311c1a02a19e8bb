/*
 * Feeds synthetic .testgrid sources, small property files that describe regular point grids, to
 * OptimizePointCloud and reads the results back through StandardReaders. One test merges two grids
 * into one OPC and then converts a box of it to LAS with ConvertPointCloudSidePanel.convert. The
 * other test splits the points by class into one OPC per class. It also checks that an unreadable
 * source makes compute return false.
 */
package com.torvibex.app.torvibex.tool.pointcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.progress.ProgressMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Optimizing and converting point clouds, as their panels run them: grids of points written to
 * an OPC (merged, or split by class), and a box of an OPC converted to LAS.
 */
class PointCloudToolsTest {

    @TempDir
    Path dir;

    /* A 10 x 10 grid of points 1 m apart in two layers (classes 0 and 1). */
    private String grid(String name, double x) throws Exception {
        Path file = dir.resolve(name + ".testgrid");
        // Each file gives 10 x 10 x 2 = 200 points, so the two grids merge into 400.
        Files.writeString(file, "origin.x=" + x + "\norigin.y=0\ncount.x=10\ncount.y=10\ncount.z=2\nspacing=1\n");
        return file.toString();
    }

    /**
     * Closes the reader even if getPointCount throws.
     */
    private static long count(String file) throws Exception {
        PointCloudReader reader = StandardReaders.getReader(file);
        try {
            return reader.getPointCount();
        } finally {
            reader.close();
        }
    }

    @Test
    void optimizesPointCloudsIntoOneOpcAndConvertsABoxOfIt() throws Exception {
        String target = dir.resolve("site.opc").toString();
        // Source and target CRS are both 28992; compute returns true on success.
        assertTrue(new OptimizePointCloud(new String[] {grid("west", 0), grid("east", 100)}, "28992", "28992", target,
                new Properties(), true, false, null, null, new ProgressMonitor()).compute());
        assertEquals(400, count(target));
        // The CRS is read back from the written OPC.
        assertEquals("28992", DataSetCRS.getResourceCRS(target));

        /* The lower layer of the west grid, inside x 0..4.5, y 0..4.5. */
        String las = dir.resolve("part.las").toString();
        // The center (2.25, 2.25, 0) with half-extents 2.25, 2.25 and 0.25 gives the box x 0..4.5,
        // y 0..4.5, z -0.25..0.25, which holds only the lower layer.
        SpatialBox box = new SpatialBox("28992", new OPoint3D(2.25, 2.25, 0, false), 2.25, 2.25, 0.25);
        // A null return means the conversion succeeded.
        assertNull(ConvertPointCloudSidePanel.convert(target, null, box, null, null, las, new Properties(), false, false, null, null));
        PointCloudProvider points = StandardReaders.getProvider(las, null);
        int n = 0;
        // Reads points until nextPoint returns null, counting each one and checking that it lies
        // inside the box.
        for (CloudPoint p; (p = points.nextPoint()) != null; n++) {
            assertTrue(p.getX() <= 4.5 && p.getY() <= 4.5, p.toString());
        }
        points.close();
        // x and y take the values 0 to 4 inside 4.5, so 5 x 5 = 25 points.
        assertEquals(25, n);
        assertEquals("28992", DataSetCRS.getResourceCRS(las));
    }

    @Test
    void splitsThePointsByClassIntoOneOpcEach() throws Exception {
        String target = dir.resolve("site.opc").toString();
        assertTrue(new OptimizePointCloud(new String[] {grid("west", 0)}, "28992", null, target, new Properties(), false, true,
                null, null, null).compute());
        // Each class is one 10 x 10 layer; the file names add _class and a three-digit class
        // number to the stem of the target.
        assertEquals(100, count(dir.resolve("site_class000.opc").toString()));
        assertEquals(100, count(dir.resolve("site_class001.opc").toString()));
        // When splitting, no merged site.opc is written.
        assertTrue(Files.notExists(dir.resolve("site.opc")));
        /* An unreadable source fails without a result. */
        Files.writeString(dir.resolve("broken.las"), "no points");
        // A LAS file holding only text makes compute return false instead of throwing.
        assertTrue(!new OptimizePointCloud(new String[] {dir.resolve("broken.las").toString()}, null, null,
                dir.resolve("broken.opc").toString(), null, false, false, null, null, null).compute());
    }
}
