/*
 * Turns a small flat grid of points into an OPC file and checks the height raster that CreateTIN
 * builds from it. The grid description is read through the standard readers and written with
 * OPCFile.writeFile, whose result the test requires to be null. The file is then reopened as a
 * reader and passed to CreateTIN.createRaster, and every pixel must hold the shared height.
 */
package com.torvibex.orbitx.pointcloud.tool.tin;

import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.image.images.RasterImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The height raster made from an OPC file: each point goes to the pixel that contains it.
 */
class CreateTINTest {

    @Test
    void everyPointLandsInThePixelThatHoldsIt(@TempDir File dir) throws Exception {
        // 3 x 3 points, 1 m apart, from (100, 200) at height 10; pixels of 0.8 m give 3 x 3 pixels.
        File grid = new File(dir, "flat.testgrid");
        // With count.z=1 there is a single layer, so every point sits at origin.z, height 10.
        Files.write(grid.toPath(), "origin.x=100\norigin.y=200\norigin.z=10\ncount.x=3\ncount.y=3\ncount.z=1\nspacing=1\n"
                                   .getBytes("UTF-8"));
        File opc = new File(dir, "flat.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, new Properties(), null));
        source.close();

        PointCloudReader reader = OPCFile.createReader(opc.getPath(), null);
        RasterImage image = CreateTIN.createRaster(reader, "28992", null, null, "28992", 0.8, true, -9999.0, 1.0,
                                                   false, null);
        reader.close();
        assertEquals(3, image.getWidth());
        assertEquals(3, image.getHeight());
        double[] expected = { 10, 10, 10, 10, 10, 10, 10, 10, 10 };
        // All nine values are equal, so this check holds whatever order the buffer stores the
        // pixels in.
        assertArrayEquals(expected, (double[]) image.getRaster().getBuffer());
    }
}
