/*
 * Builds a small OPC file with a classification attribute from a test grid, puts a class-to-color
 * table beside it, runs the classification color formula, and reads the file back through the
 * color attribute file the formula returns. The steps depend on order: the OPC file must be
 * written and its CRS set, and the colors table must be on disk, before the formula runs. The
 * reader then needs the returned colors path to apply the colors.
 */
package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The color formula run over an OPC file: each point gets the color of its class from the
 * classification colors file, stored in a color attribute file that the reader then applies.
 */
class ColorCalculatorTest {

    @Test
    void pointsAreColoredByClass(@TempDir File dir) throws Exception {
        // 6 x 6 x 3 points; each layer is a class (0, 1, 2).
        File grid = new File(dir, "classes.testgrid");
        // 6 x 6 x 3 gives the 108 points counted at the end.
        Files.write(grid.toPath(), "count.x=6\ncount.y=6\ncount.z=3\nspacing=0.5\n".getBytes("UTF-8"));
        File opc = new File(dir, "classes.opc");
        Properties options = new Properties();
        // The classification must be stored in the OPC file, or the formula has no class to color
        // by and the loop cannot read it back.
        options.setProperty("write.attribute." + StandardAttributes.CLASSIFICATION.getName(), "true");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // The test expects null from a successful write.
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, options, null));
        source.close();
        // Registers the same CRS code that was passed to writeFile for the new file.
        DataSetCRS.setResourceCRS(opc.getPath(), "28992");
        // Each line holds a class and then red, green and blue, so class 0 maps to 255 0 0, which
        // is expected[0] = 0xff0000.
        Files.write(new File(dir, "classes.classification.colors.ini").toPath(),
                    "0 255 0 0\n1 0 255 0\n2 0 0 255\n".getBytes("UTF-8"));

        String colors = ColorCalculator.createColorAttributeFileByClassification(opc.getPath(), false, null);
        // The color attribute file is written next to the OPC file and named after it.
        assertEquals(new File(dir, "classes.attribute.Color.opa").getPath(), colors);

        PointCloudProvider points = StandardProvider.create(OPCFile.createReader(opc.getPath(), colors), true,
                                                            ReadRequest.READ_ALL);
        int[] expected = { 0xff0000, 0x00ff00, 0x0000ff };
        int n = 0;
        for (CloudPoint p; (p = points.nextPoint()) != null; n++) {
            int c = p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt();
            // The mask drops the top byte so only RGB is compared; for example, a class 1 point
            // must read 0x00ff00.
            assertEquals(expected[c], p.getColor() & 0xffffff, "class " + c);
        }
        points.close();
        // Checks that every point was visited, not just that the points seen had the right colors.
        assertEquals(108, n);
    }
}
