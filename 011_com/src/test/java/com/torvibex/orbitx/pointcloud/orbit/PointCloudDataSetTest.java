/*
 * Writes test grids to OPC files and opens them in two ways. The first opens the file directly as
 * a PointCloudDataSet, checks its count, bounds, multi-resolution flag and attribute model, then
 * walks its model block by block. The second opens the file by name through an initialized
 * extension manager and an Orbit client. In both tests the source provider is closed after writing
 * and before the file is opened.
 */
package com.torvibex.orbitx.pointcloud.orbit;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.mutable.MInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A point cloud file opened as a data set: its points come as objects of one model, tile by tile.
 */
class PointCloudDataSetTest {

    @Test
    void pointsAreReadAsObjects(@TempDir File dir) throws Exception {
        File grid = new File(dir, "cloud.testgrid");
        // 20 x 10 x 2 = 400 points, and x runs from 500 to 500 + 19 x 0.5 = 509.5, which the next
        // assertions check.
        Files.write(grid.toPath(), "origin.x=500\norigin.y=800\ncount.x=20\ncount.y=10\ncount.z=2\nspacing=0.5\n".getBytes("UTF-8"));
        File opc = new File(dir, "cloud.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, new Properties(), null));
        source.close();

        PointCloudDataSet dataSet = new PointCloudDataSet(opc.getPath());
        assertEquals(400, dataSet.getObjectCount());
        assertEquals(509.5, dataSet.getBounds().getMaxX(), 1e-3);
        assertTrue(PointCloudDataSet.isMultiResolution(dataSet));
        // Attribute set 0 holds Intensity at index 1; the loop below reads index 0 as a packed
        // color.
        assertEquals("Intensity", dataSet.getModelDefinitions()[0].getAttributeSet(0).get(1).getName());

        // The whole model, block by block: every point once, in the bounds, with its color.
        ModelIterator models = dataSet.getModel(1L, null, true, true, null);
        // Ids go into a set so that a point delivered by two blocks would leave fewer than 400
        // distinct ids.
        HashSet<Long> ids = new HashSet<Long>();
        int colored = 0;
        for (Model m; (m = models.nextBlock()) != null; ) {
            for (int i = 0; i < m.getObjectCount(); i++) {
                SpatialInformationObject o = m.getObject(i);
                ids.add(o.getObjectId());
                double x = ((SpatialPoint) o.getSpatialObject()).getCoordinate(0).getX();
                // Every point must fall inside the x bounds reported by the data set.
                assertTrue(x >= 500 && x <= 509.5, "x " + x);
                // Only the low 24 RGB bits are tested; a point counts as colored when any of them
                // is set.
                if ((((MInteger) o.getAttributeSetAt(0).getRawObject(0)).get() & 0xffffff) != 0) colored++;
            }
        }
        // The iterator is closed before the data set it reads from.
        models.close();
        assertEquals(400, ids.size());
        assertTrue(colored > 0);
        dataSet.close();
    }

    @Test
    void opensByFileNameThroughTheRegisteredDriver(@TempDir File dir) throws Exception {
        File grid = new File(dir, "cloud.testgrid");
        // 4 x 5 x 1 = 20 points, the count the client must report.
        Files.write(grid.toPath(), "origin.x=500\norigin.y=800\ncount.x=4\ncount.y=5\ncount.z=1\nspacing=1\n".getBytes("UTF-8"));
        File opc = new File(dir, "cloud.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, new Properties(), null));
        source.close();

        // Extensions are initialized before the client is created, so the client can open the .opc
        // path by name.
        com.torvibex.tool.extension.ExtensionManager.initialize();
        com.torvibex.orbit.system.client.I_OrbitClient client = com.torvibex.orbit.system.client.OrbitClientFactory.create();
        client.open();
        try {
            com.torvibex.orbit.system.client.I_DataSet cloud = client.openDataSet(opc.getPath());
            assertEquals(20, cloud.getObjectCount());
            // The CRS given to writeFile is the one the data set description reports.
            assertEquals("28992", cloud.getDataSetDescription().getCRS());
        } finally {
            // Closing in finally releases the client even when an assertion fails.
            client.close();
        }
    }
}
