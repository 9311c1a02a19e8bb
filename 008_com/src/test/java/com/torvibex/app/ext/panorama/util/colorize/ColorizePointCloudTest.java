/*
 * Builds a run folder by hand and runs ColorizePointCloud on its run file path. The folder holds a
 * street point cloud, a position file with two panoramas, and one solid-color image per panorama.
 * The first test checks that each point takes the color of the nearer panorama. The second checks
 * that a missing image ends the run with a message, and the third checks ClosestPhotoList on its
 * own. The drivers are registered before each test and removed after it, so a registration does
 * not outlive its test.
 */
package com.torvibex.app.ext.panorama.util.colorize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.app.ext.panorama.util.OvtAsOvfDriver;
import com.torvibex.app.ext.panorama.util.UtilTestData;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A run the test makes (a point cloud of a street and two panoramas, one red and one blue)
 * colored by ColorizePointCloud: each point takes the color of the closest panorama.
 */
class ColorizePointCloudTest {

	@TempDir
	Path dir;

	@BeforeEach
	void drivers() {
		// These drivers are needed to open the run's vector files. The AfterEach method below
		// removes both again.
		ResourceDriverManager.addDriver(OVFDriver.class.getName());
		ResourceDriverManager.addDriver(OvtAsOvfDriver.class.getName());
	}

	@AfterEach
	void removeDrivers() {
		ResourceDriverManager.removeDriver(OVFDriver.class.getName());
		ResourceDriverManager.removeDriver(OvtAsOvfDriver.class.getName());
	}

	private static void image(final File file, final Color color) throws Exception {
		// The image is 64 by 32, matching the width given to writePhotoPositions. It is filled
		// with one color, so any pixel a point projects to gives that same color.
		final BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color.getRGB());
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	@Test
	void pointsTakeTheColorOfTheClosestPanorama() throws Exception {
		// The run folder does not exist yet, and the writers below create its subfolders.
		final File run = dir.resolve("run").toFile();
		final List<double[]> street = new ArrayList<double[]>();
		// 31 x values (95 to 125) times 5 y values (198 to 202) gives 155 points at z 10, which
		// lies 2 m below the cameras.
		for (int x = 95; x <= 125; x++) for (int y = 198; y <= 202; y++) street.add(new double[] {x, y, 10});
		UtilTestData.writeOpc(new File(run, "pointcloud/point_cloud.opc"), street);
		// The cameras stand at x 100 and x 120 on the street's middle line, y 200.
		UtilTestData.writePhotoPositions(new File(run, "panorama1/locations.ovt"), 64,
				new Object[] {"P1", 100.0, 200.0, 12.0}, new Object[] {"P2", 120.0, 200.0, 12.0});
		// Each image is named after its photo id and placed in the original folder.
		image(new File(run, "panorama1/original/P1.png"), Color.RED);
		image(new File(run, "panorama1/original/P2.png"), Color.BLUE);

		final Properties config = new Properties();
		// Without this setting the run looks for .jpg images, as missingImageStopsTheRun shows.
		config.setProperty(ColorizePointCloud.PROP_IMAGE_ORIGINAL_EXTENSION, ".png");
		final String target = new File(run, "colored.opc").getPath();
		config.setProperty(ColorizePointCloud.PROP_TARGET_FILENAME, target);
		// A null result means the run ended without an error.
		assertNull(new ColorizePointCloud(new File(run, "orbit_mm_run.omr").getPath(), config, null).run(null));

		int red = 0, blue = 0;
		for (double[] p : UtilTestData.readPoints(target)) {
			// x 110 is equally far from both cameras, so it is skipped. x 95 to 109 gives 15
			// columns nearer P1 and x 111 to 125 gives 15 columns nearer P2, each with 5 rows,
			// hence 75 points of each color.
			final int expected = p[0] < 110 ? 0xFF0000 : 0x0000FF;
			if (p[0] == 110) continue;
			assertEquals(expected, (int) p[3], "point at x " + p[0]);
			if (expected == 0xFF0000) red++;
			else blue++;
		}
		assertEquals(15 * 5, red);
		assertEquals(15 * 5, blue);
	}

	@Test
	void missingImageStopsTheRun() throws Exception {
		final File run = dir.resolve("run").toFile();
		final List<double[]> street = new ArrayList<double[]>();
		// A single point lies directly under P1.
		street.add(new double[] {100, 200, 10});
		UtilTestData.writeOpc(new File(run, "pointcloud/point_cloud.opc"), street);
		UtilTestData.writePhotoPositions(new File(run, "panorama1/locations.ovt"), 64, new Object[] {"P1", 100.0, 200.0, 12.0});
		final String error = new ColorizePointCloud(new File(run, "orbit_mm_run.omr").getPath(), new Properties(), null).run(null);
		// No extension is configured and no image exists, so the message must name the default
		// P1.jpg.
		assertEquals(true, error.contains("P1.jpg") && error.contains("not found"), error);
	}

	@Test
	void closestPhotoListKeepsTheNearestPhotos() {
		// The list is built around the origin with a limit of 2, and it still reports size 2 after
		// four additions.
		final ClosestPhotoList list = new ClosestPhotoList(new Coord2dDouble(0, 0), 2);
		for (int i = 0; i < 4; i++) {
			final PhotoHolder holder = new PhotoHolder(null, i, null);
			// For i from 0 to 3, the holders sit at x 40, 30, 20 and 10.
			holder.position = new Coord3dDouble(10 * (4 - i), 0, 0);
			list.addPhoto(holder);
		}
		assertEquals(2, list.size());
		// The two holders kept are the ones nearest the origin, i 3 and i 2. From x 25, i 2 is 5
		// away and i 3 is 15 away, so they come back in the order 2, 3.
		final PhotoHolder[] closest = list.getClosestPhotos(new Coord2dDouble(25, 0));
		assertEquals(2, closest[0].index);
		assertEquals(3, closest[1].index);
	}
}
