/*
 * Builds a run with LocalProjectOpenTest.makeRun and lists the optimize object types that its
 * project reports. It then runs OptimizeRun.optimizeRun on the run file and lists the types again.
 * envelope must appear before the run and be gone after it. The CSV and OVF drivers are registered
 * before each test and removed after it.
 */
package com.torvibex.app.ext.panorama.util.optimize;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.LocalProjectOpenTest;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OptimizeRun on a run the test makes (photos with positions to import and a trajectory): the
 * missing parts of the run are listed, then made (here its display envelope).
 */
class OptimizeRunTest {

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

	private static List<String> types(final File run) throws Exception {
		// Each listing loads the project and unloads it in finally, so the second listing reads
		// the project afresh after the run.
		final ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
		try {
			final ArrayList<String> types = new ArrayList<String>();
			for (OptimizeObject object : OptimizeRun.getOptimizeObjects(serverProject.getProject())) types.add(object.getType());
			return types;
		} finally {
			serverProject.unloadProject();
		}
	}

	@Test
	void missingPartsOfTheRunAreMade() throws Exception {
		final File run = LocalProjectOpenTest.makeRun(dir);
		final List<String> before = types(run);
		// The second argument is passed as null.
		OptimizeRun.optimizeRun(new File(run, "orbit_mm_run.omr").getPath(), null);
		final List<String> after = types(run);
		assertTrue(before.contains("envelope"), "" + before);
		assertFalse(after.contains("envelope"), "" + after);
	}
}
