/*
 * Builds a run with LocalProjectOpenTest.makeRun and edits its import CSV so that one photo sits 1
 * m higher. It then imports the positions and calculates pan and tilt from them. Both photos must
 * come out with pan 90 and tilt atan2(1, 10), about 5.71 degrees. The project is unloaded in
 * finally, even when a check fails.
 */
package com.torvibex.app.ext.panorama.util.orientation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.ext.panorama.project.LocalProjectOpenTest;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The orientation of the photos of a run the test makes, calculated from their positions: the
 * second photo is 10 m east of the first, 1 m higher, so both look east, 5.7 degrees up.
 */
class RunOrientationTest {

	@TempDir
	Path dir;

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
	void panAndTiltFollowThePositions() throws Exception {
		final File run = LocalProjectOpenTest.makeRun(dir);
		final File locations = new File(run, "panorama1/import/import_locations.csv");
		final String csv = new String(java.nio.file.Files.readAllBytes(locations.toPath()), "UTF-8");
		// Raises the row at 600010, 5700000 from height 52 to 53. This gives the 1 m rise over 10
		// m that the tilt check expects.
		java.nio.file.Files.write(locations.toPath(), csv.replace("600010;5700000;52;", "600010;5700000;53;").getBytes("UTF-8"));
		final ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
		try {
			final Project project = serverProject.getProject();
			ImportPhotoPositions2.importPhotos("panorama1", project, new Properties(), new StatusList(), null);
			// Resources are reset after the import and before the Panorama data set is read below.
			project.getType().resetResources();

			// The result counts the photos given angles, and both are expected.
			assertEquals(2, PanTiltFromPositions.calculate(project, true, true));
			final I_DataSet panoramas = project.getDataSet("Panorama");
			for (String id : new String[] {"P1", "P2"}) {
				final var photo = Project.findPhotoInDataSet(panoramas, id);
				// Both photos, including the last one, get the same pan and tilt.
				assertEquals(90.0, project.getNorthPanAngle(photo), 1e-6);
				assertEquals(Math.toDegrees(Math.atan2(1, 10)), project.getNorthTiltAngle(photo), 1e-6);
			}
			// getPan(1, 0) is 90 and getPan(0, 1) is 0, so a step along the first argument gives
			// the pan of 90 seen above.
			assertArrayEquals(new double[] {90.0, 0.0}, new double[] {PanTiltFromPositions.getPan(1, 0), PanTiltFromPositions.getPan(0, 1)});
		} finally {
			serverProject.unloadProject();
		}
	}
}
