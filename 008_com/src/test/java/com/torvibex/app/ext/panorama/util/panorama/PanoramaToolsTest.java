/*
 * Builds a test panorama of four equal column bands and checks two tools against a panorama
 * projection made by UtilTestData. PlanarsFromPanorama must write planar views 90 degrees of pan
 * apart, and the centre of each must fall in the same band as the color the projection shows on
 * the horizon at that pan. ReprojectPanorama must remove a 90 degree rotation: the result, seen
 * through an unrotated projection, must show what the rotated one shows at the same headings.
 * colorTowards turns a heading into a pixel color, and quarter turns a color into its band, so
 * slightly shifted JPEG colors still compare.
 */
package com.torvibex.app.ext.panorama.util.panorama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.util.OvtAsOvfDriver;
import com.torvibex.app.ext.panorama.util.UtilTestData;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Planar images cut from a panorama the test makes (four colored quarters): each planar looks
 * at the quarter of its pan. And a rotated panorama redrawn without its rotation.
 */
class PanoramaToolsTest {

	/**
	 * Band colors in column order; quarters() and quarter() both index this table, so its order
	 * and length drive both.
	 */
	private static final int[] QUARTERS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

	@TempDir
	Path dir;

	@BeforeEach
	void drivers() {
		ResourceDriverManager.addDriver(OVFDriver.class.getName());
		ResourceDriverManager.addDriver(OvtAsOvfDriver.class.getName());
	}

	@AfterEach
	void removeDrivers() {
		ResourceDriverManager.removeDriver(OVFDriver.class.getName());
		ResourceDriverManager.removeDriver(OvtAsOvfDriver.class.getName());
	}

	/* A panorama of four colored quarters of columns. */
	private static BufferedImage quarters(final int width) {
		final BufferedImage image = new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB);
		// 4 * x / width picks the band: for width 400, x 0..99 gives 0, 100..199 gives 1 and
		// 300..399 gives 3. The height is width / 2.
		for (int y = 0; y < width / 2; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, QUARTERS[4 * x / width]);
		return image;
	}

	/* The color a projection shows towards a heading (on the horizon). */
	private static int colorTowards(final BufferedImage image, final PhotoProjection projection, final double pan) {
		final OPoint3D p = projection.getPosition();
		// The target lies 10 m away at the camera's own height: x grows with sin(pan) and y with
		// cos(pan), so pan 0 looks along +y and pan 90 along +x.
		final OPoint3D world = new OPoint3D(p.getX() + 10 * Math.sin(Math.toRadians(pan)), p.getY() + 10 * Math.cos(Math.toRadians(pan)),
				p.getZ(), false);
		final BufferPixelPosition pixel = BufferPixelPosition.create();
		projection.getPixelPositionWorld(world, pixel, true);
		// The alpha bits are masked off so the result compares with plain 0xRRGGBB values.
		return image.getRGB(pixel.getXi(), pixel.getYi()) & 0xFFFFFF;
	}

	/* The quarter whose color is closest. */
	private static int quarter(final int rgb) {
		// Sums the squared differences of the blue, green and red bytes (shifts 0, 8, 16) for each
		// band and keeps the smallest; on a tie the earlier band wins.
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int q = 0; q < QUARTERS.length; q++) {
			double distance = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				final int d = ((rgb >> shift) & 0xFF) - ((QUARTERS[q] >> shift) & 0xFF);
				distance += d * d;
			}
			if (distance < bestDistance) {
				bestDistance = distance;
				best = q;
			}
		}
		return best;
	}

	@Test
	void planarsLookAtTheQuarterOfTheirPan() throws Exception {
		final File run = dir.resolve("run/panorama1").toFile();
		final String positions = UtilTestData.writePhotoPositions(new File(run, "locations.ovt"), 400,
				new Object[] {"P1", 100.0, 200.0, 12.0});
		final BufferedImage panorama = quarters(400);
		new File(run, "original").mkdirs();
		ImageIO.write(panorama, "jpg", new File(run, "original/P1.jpg"));
		final String output = new File(run, "planars").getPath();

		// The call must report success; its images are read back below under the names
		// P1_60_<pan>_0.jpg.
		assertTrue(PlanarsFromPanorama.createPlanars(positions, null, output, null, 4, 0, 60, 32, 32, "", false, false, null));

		final List<String> list = Files.readAllLines(new File(output, "images.csv").toPath());
		// images.csv must hold five lines for the four planars checked below.
		assertEquals(5, list.size());
		// Same width and position as the photo positions written above, so it predicts what each
		// pan should show.
		final PhotoProjection projection = UtilTestData.panorama(400, 100, 200, 12, 0);
		for (int pan = 0; pan < 360; pan += 90) {
			final BufferedImage planar = ImageIO.read(new File(output, "P1_60_" + pan + "_0.jpg"));
			assertEquals(32, planar.getWidth());
			final int expected = colorTowards(panorama, projection, pan);
			// Bands are compared rather than exact colors because both the panorama and the planar
			// went through JPEG.
			assertEquals(quarter(expected), quarter(planar.getRGB(16, 16) & 0xFFFFFF), "pan " + pan);
		}
	}

	@Test
	void rotationsAreRemoved() {
		final BufferedImage panorama = quarters(200);
		final PhotoProjection rotated = UtilTestData.panorama(200, 0, 0, 0, 90);
		// Works on the image in memory, so no file or driver takes part in this test.
		final BufferedImage result = ReprojectPanorama.reproject(panorama, new OPoint3D(90, 0, 0, false), 0.5, 0.5, null);
		final PhotoProjection straight = UtilTestData.panorama(200, 0, 0, 0, 0);
		// Pans 45, 135, 225 and 315 aim at band centres, far from the edges, so rounding to whole
		// pixels cannot change the color; no JPEG is involved, so exact equality holds.
		for (int pan = 45; pan < 360; pan += 90) {
			assertEquals(colorTowards(panorama, rotated, pan), colorTowards(result, straight, pan), "pan " + pan);
		}
	}
}
