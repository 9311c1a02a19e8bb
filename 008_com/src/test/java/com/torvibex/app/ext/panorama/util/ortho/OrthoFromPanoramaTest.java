/*
 * Builds a run on disk and gives both of its panoramas the same 64 x 32 image, blue in the upper
 * half and red in the lower half. It then imports the photo positions into the loaded project and
 * asks OrthoFromPanoramaAndCameraHeight for an ortho with 0.5 m pixels, a 4 m photo radius and a 2
 * m camera height. The ortho file written next to the run is read back and checked for its width
 * and for red ground under the first photo.
 */
package com.torvibex.app.ext.panorama.util.ortho;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.LocalProjectOpenTest;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.status.StatusList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ortho of a run the test makes (two panoramas 10 m apart, 2 m above a red ground under a
 * blue sky): the ground around the photos is drawn from the lower half of the panoramas.
 */
class OrthoFromPanoramaTest {

	@TempDir
	Path dir;

	/**
	 * The CSV and OVF drivers are added before each test so the run's files can be read, and
	 * removed after it so later tests start without them.
	 */
	@BeforeEach
	void drivers() {
		ResourceDriverManager.addDriver(CSVDriver.class.getName());
		ResourceDriverManager.addDriver(OVFDriver.class.getName());
	}

	@AfterEach
	void removeDrivers() {
		ResourceDriverManager.removeDriver(CSVDriver.class.getName());
		ResourceDriverManager.removeDriver(OVFDriver.class.getName());
	}

	@Test
	void orthoFromCameraHeightShowsTheGround() throws Exception {
		final File run = LocalProjectOpenTest.makeRun(dir);
		final BufferedImage panorama = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		// Rows 0 to 15 are sky (0x0000FF) and rows 16 to 31 are ground (0xFF0000), so only looking
		// below the horizon gives red.
		for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) panorama.setRGB(x, y, y < 16 ? 0x0000FF : 0xFF0000);
		for (String id : new String[] {"P1", "P2"}) ImageIO.write(panorama, "jpg", new File(run, "panorama1/original/" + id + ".jpg"));
		final ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
		try {
			final Project project = serverProject.getProject();
			final StatusList problems = new StatusList();
			ImportPhotoPositions2.importPhotos("panorama1", project, new Properties(), problems, null);
			// The project's resources are reset after the import, before the ortho reads them.
			project.getType().resetResources();

			final Properties properties = new Properties();
			properties.setProperty(OrthoFromPanoramaAndCameraHeight.ORTHO_CRS, "32631");
			properties.setProperty(OrthoFromPanoramaAndCameraHeight.ORTHO_PIXELSIZE, "0.5");
			properties.setProperty(OrthoFromPanoramaAndCameraHeight.PHOTO_RADIUS, "4");
			properties.setProperty(OrthoFromPanoramaAndCameraHeight.CAMERA_HEIGHT, "2");
			OrthoFromPanoramaAndCameraHeight.createOrtho(project, properties, null);
		} finally {
			// The project is unloaded even when the ortho fails, and before the output file is
			// opened below.
			serverProject.unloadProject();
		}
		final File ortho = new File(run, "panorama1_ortho/ortho.omi");
		assertTrue(ortho.exists());
		final BufferedImage image = ImageReadManager.readBufferedImage(ortho.getPath());
		// Each photo covers a 4 m radius, an 8 m tile, and the centres are 10 m apart: 10 + 8 = 18
		// m at 0.5 m per pixel gives 36 pixels.
		assertEquals(36, image.getWidth(), "two 8 m tiles 10 m apart");
		/* The ground under the first photo (the middle of its 8 m tile) is red. */
		final int rgb = image.getRGB(8, image.getHeight() / 2);
		// Pixel column 8 is 4 m from the left edge, the centre of the first tile. The red channel
		// must be above 120 and blue below 60; the bounds are loose because the JPEG panoramas
		// blur the pure colors.
		assertTrue(((rgb >> 16) & 0xFF) > 120 && (rgb & 0xFF) < 60, "ground " + Integer.toHexString(rgb));
	}
}
