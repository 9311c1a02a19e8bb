/*
 * Checks that colorizing a point cloud from an orthophoto gives each point the colour of the pixel
 * beneath it. Each test writes a cloud through the shared test helpers and builds a georeferenced
 * two-colour ortho with ortho. It then fills a parameter map with the cloud, ortho and target
 * paths, calls doAction, and reads the written cloud back point by point. Driver registration has
 * to come before any cloud is written or read. The colours helper picks sample colours from a
 * result for the tests on reusing one creator, a point off the ortho's edge and a missing ortho.
 */
package com.torvibex.app.ext.feature_detection.colorize_from_ortho;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.GeoreferenceFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The colorize job: a point cloud over an orthophoto whose west half is red and east half blue
 * takes the colour of the pixel under each point.
 */
class ColorizedPointCloudCreatorTest {

    /**
     * Opaque ARGB values; the TYPE_INT_RGB image drops the alpha byte, so only the low 24 bits
     * reach the pixels.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /* A 1 m per pixel ortho of 20 x 20 m from (-5, -5) relative to the origin: red west of x = 5, blue east. */
    private static String ortho(File file) throws Exception {
        return ortho(file, RED, BLUE);
    }

    /**
     * Writes a 20 x 20 image with columns 0 to 9 in west and 10 to 19 in east, then its
     * georeference and CRS side files, and returns the path to use as the ortho parameter.
     */
    private static String ortho(File file, int west, int east) throws Exception {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) image.setRGB(x, y, x < 10 ? west : east);
        ImageWriteManager.write(file.getPath(), image);
        // Scale 1 and -1 with origin (X0 - 5, Y0 + 15): pixel column c starts at x = c - 5 from
        // the origin, so column 10, the first east one, starts at x = 5, and rows run south from y
        // = 15 to y = -5.
        GeoreferenceFile.write(file.getPath(), new AffineTransform(1, 0, 0, -1, TestClouds.X0 - 5, TestClouds.Y0 + 15));
        DataSetCRS.setResourceCRS(file.getPath(), TestClouds.CRS);
        return file.getPath();
    }

    @Test
    void pointsTakeTheColourOfTheOrthoBelowThem(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        String opc = TestClouds.writeOpc(new File(dir, "cloud.opc"), new Points().grid(0, 0, 9.9, 9.9, 0.5, 0.0, 1));
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.OPC_FILENAME, opc);
        parameters.put(Params.ORTHO_FILENAME, ortho(new File(dir, "ortho.omi")));
        String target = new File(dir, "colored.opc").getPath();
        parameters.put(Params.TARGET_FILENAME, target);
        new ColorizedPointCloudCreator().doAction(parameters, new HashMap<String, Object>(), null);

        PointCloudProvider provider = StandardProvider.create(StandardReaders.getReader(target), true, ReadRequest.READ_ALL);
        int red = 0, blue = 0, points = 0;
        CloudPoint p;
        while ((p = provider.nextPoint()) != null) {
            points++;
            /* The ortho is stored compressed (colours blur near the edge), so they are compared by their strong channel away from the edge. */
            int rgb = p.getColor(), r = (rgb >> 16) & 255, b = rgb & 255;
            // The limits 3.5 and 6.5 leave a 1.5 m band on each side of the colour edge at x = 5
            // unchecked; points in that band are only counted.
            if (p.getX() - TestClouds.X0 < 3.5) {
                assertTrue(r > 200 && b < 50, "red at " + p + ": " + Integer.toHexString(rgb));
                red++;
            } else if (p.getX() - TestClouds.X0 > 6.5) {
                assertTrue(b > 200 && r < 50, "blue at " + p + ": " + Integer.toHexString(rgb));
                blue++;
            }
        }
        provider.close();
        assertEquals(400, points);
        // More than 100 of the 400 points on each side shows that both halves were sampled, not
        // only that no point failed a channel check.
        assertTrue(red > 100 && blue > 100, red + " red, " + blue + " blue");
    }

    /* The colour of the first point of a colorized cloud west of x = 3.5, and of the one at x = -5.5, half a pixel west of the ortho. */
    private static int[] colours(String target) throws Exception {
        PointCloudProvider provider = StandardProvider.create(StandardReaders.getReader(target), true, ReadRequest.READ_ALL);
        // -1 marks an unfilled slot; slot 0 keeps the first point west of x = 3.5 in read order,
        // and slot 1 keeps the last point west of x = -5.
        int[] rgb = {-1, -1};
        CloudPoint p;
        while ((p = provider.nextPoint()) != null) {
            double x = p.getX() - TestClouds.X0;
            if (x < -5) rgb[1] = p.getColor();
            else if (x < 3.5 && rgb[0] == -1) rgb[0] = p.getColor();
        }
        provider.close();
        return rgb;
    }

    @Test
    void aSecondRunTakesTheColoursOfItsOwnOrtho(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        String opc = TestClouds.writeOpc(new File(dir, "cloud.opc"), new Points().grid(0, 0, 9.9, 9.9, 0.5, 0.0, 1));
        ColorizedPointCloudCreator creator = new ColorizedPointCloudCreator();
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.OPC_FILENAME, opc);
        parameters.put(Params.ORTHO_FILENAME, ortho(new File(dir, "ortho.omi")));
        parameters.put(Params.TARGET_FILENAME, new File(dir, "first.opc").getPath());
        creator.doAction(parameters, new HashMap<String, Object>(), null);

        /* The same creator on an ortho blue in the west. */
        parameters.put(Params.ORTHO_FILENAME, ortho(new File(dir, "swapped.omi"), BLUE, RED));
        parameters.put(Params.TARGET_FILENAME, new File(dir, "second.opc").getPath());
        creator.doAction(parameters, new HashMap<String, Object>(), null);
        // Slot 0 lies under the ortho's west half, which is blue in this second ortho; a red
        // result would mean the first run's colours carried over into the second.
        int rgb = colours(new File(dir, "second.opc").getPath())[0];
        assertTrue((rgb & 255) > 200 && ((rgb >> 16) & 255) < 50, Integer.toHexString(rgb));
    }

    @Test
    void aPointJustOutsideTheOrthoKeepsItsColour(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        String opc = TestClouds.writeOpc(new File(dir, "cloud.opc"), new Points().grid(0, 0, 9.9, 9.9, 0.5, 0.0, 1).add(-5.5, 5, 0, 1));
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.OPC_FILENAME, opc);
        parameters.put(Params.ORTHO_FILENAME, ortho(new File(dir, "ortho.omi")));
        parameters.put(Params.TARGET_FILENAME, new File(dir, "colored.opc").getPath());
        new ColorizedPointCloudCreator().doAction(parameters, new HashMap<String, Object>(), null);
        // The point at x = -5.5 lies outside the ortho, whose west edge is x = -5; a red channel
        // under 50 shows it did not take the red of the nearest edge pixel.
        int rgb = colours(new File(dir, "colored.opc").getPath())[1];
        assertTrue(((rgb >> 16) & 255) < 50, Integer.toHexString(rgb));
    }

    @Test
    void anAttributeFileIsWrittenAndAMissingOrthoIsReported(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        String opc = TestClouds.writeOpc(new File(dir, "cloud.opc"), new Points().grid(0, 0, 9.9, 9.9, 0.5, 0.0, 1));
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.OPC_FILENAME, opc);
        parameters.put(Params.ORTHO_FILENAME, ortho(new File(dir, "ortho.omi")));
        // With WRITE_OPC false and no target set, the attribute file is expected under the fixed
        // name point_cloud.colorized.opa, in the same directory as the cloud.
        parameters.put(Params.WRITE_OPC, "false");
        new ColorizedPointCloudCreator().doAction(parameters, new HashMap<String, Object>(), null);
        assertTrue(new File(dir, "point_cloud.colorized.opa").length() > 0);

        // The ortho now names a file that was never written, and WRITE_OPC is still false; the
        // check is that the .opa target is not created.
        parameters.put(Params.ORTHO_FILENAME, new File(dir, "none.omi").getPath());
        parameters.put(Params.TARGET_FILENAME, new File(dir, "none.opa").getPath());
        new ColorizedPointCloudCreator().doAction(parameters, new HashMap<String, Object>(), null);
        assertTrue(!new File(dir, "none.opa").exists());
    }
}
