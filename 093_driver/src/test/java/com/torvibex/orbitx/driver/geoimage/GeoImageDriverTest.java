package com.torvibex.orbitx.driver.geoimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.GeoreferenceFile;

import java.awt.geom.AffineTransform;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DEM raster (OMI with its world file and CRS), as the detectors write it, opened through the
 * standard drivers.
 */
class GeoImageDriverTest {

    @TempDir
    Path dir;

    @Test
    void opensAnOmiRasterWithItsGeoreference() throws Exception {
        /* A 4 x 3 DEM of 2 m cells, its world file and its CRS. */
        String file = dir.resolve("dem.omi").toString();
        AffineTransform transform = new AffineTransform(2.0, 0.0, 0.0, -2.0, 1000.0, 2000.0);
        float[] heights = new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        assertNull(ImageWriteManager.writeRasterFloat32(file, 4, 3, heights, -9999, transform, null));
        GeoreferenceFile.write(file, transform);
        DataSetCRS.setResourceCRS(file, "31370");

        /* Opened through the standard drivers, as the program registers them. */
        ExtensionManager.initialize();
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            assertEquals(1, dataSet.getObjectCount());
            assertEquals("31370", dataSet.getDataSetDescription().getCRS());
            SpatialBounds bounds = dataSet.getBounds();
            assertEquals(1000.0, bounds.getMinX(), 1e-9);
            assertEquals(1008.0, bounds.getMaxX(), 1e-9);
            assertEquals(1994.0, bounds.getMinY(), 1e-9);
            assertEquals(2000.0, bounds.getMaxY(), 1e-9);
        } finally {
            dataSet.close();
        }
    }
}
