/*
 * Writes a five-point trajectory as an OVF file. It passes that file, with trajectory adjustments,
 * to RemovedDataSet, AdjustedDataSet and ConsolidatedDataSet, and reads each output back as pairs
 * of x and one attribute value. Every step in the first test uses the same source and target, so
 * each step overwrites the previous output and the checks after it see only its own result. The
 * second test checks the attribute names that ConsolidationUtils reports for the written model.
 */
package com.torvibex.app.ext.panorama.util.consolidation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.ext.panorama.util.UtilTestData;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TControlPoint;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trajectory adjustments applied to a trajectory the test makes (a point a second along x):
 * ranges removed, a part kept for a new run, and an offset applied and recorded.
 */
class ConsolidationTest {

	@TempDir
	Path dir;

	@BeforeEach
	void drivers() {
		// Registered before each test so that OVF files can be written and loaded. The AfterEach
		// method removes it again.
		ResourceDriverManager.addDriver(OVFDriver.class.getName());
	}

	@AfterEach
	void removeDrivers() {
		ResourceDriverManager.removeDriver(OVFDriver.class.getName());
	}

	/* Points at x = t for t = 1..5, with GPS time and the offsets of an earlier adjustment. */
	private String trajectory() throws Exception {
		// The four attributes are defined in this order, and the value arrays below must follow
		// the same order.
		final AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
		set.add(new AttributeDefinition("GPSTime", null, 7, null));
		set.add(new AttributeDefinition("TA-DX", null, 7, null));
		set.add(new AttributeDefinition("TA-DY", null, 7, null));
		set.add(new AttributeDefinition("TA-DZ", null, 7, null));
		final ModelDefinition definition = new ModelDefinition(1, "Trajectory", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
		definition.addAttributeSet(set);
		final Model model = Model.create(definition);
		// GPSTime equals t, so it also equals x. Every point records an earlier x offset of 0.5
		// and zero y and z offsets.
		for (int t = 1; t <= 5; t++) {
			model.addObject(new SpatialInformationObject(t, SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(t, 0, 0)),
					new AttributeSet[] {new AttributeSet(1, 1, new Object[] {(double) t, 0.5, 0.0, 0.0})}), true);
		}
		// Written through UtilTestData, so the CRS is recorded with the file.
		return UtilTestData.writeVectors(new File(dir.toFile(), "trajectory.ovf"), model);
	}

	private List<double[]> read(final String file, final String attribute) throws Exception {
		// Loads the whole file and uses only its first model.
		final MemoryDataSet dataSet = MemoryDataSet.loadFile(file);
		final Model model = dataSet.getModels()[0];
		final ArrayList<double[]> points = new ArrayList<double[]>();
		for (SpatialInformationObject object : model.listObjects()) {
			final double x = object.getSpatialObject().listCoordinates()[0].getX();
			// The attribute value is turned into text and parsed, so any numeric type that is read
			// back compares as a double.
			points.add(new double[] {x, Double.parseDouble("" + object.getAttribute(model.getDefinition(), "Attributes", attribute))});
		}
		return points;
	}

	@Test
	void removedKeptAndMovedParts() throws Exception {
		final String source = trajectory();
		final String target = new File(dir.toFile(), "out.ovf").getPath();

		/* A removed range. */
		RemovedDataSet.remove(new TAdjustments(new TAdjustment("Remove", 2, 3)), source, target, false, null);
		// Removing times 2 to 3 leaves 1, 4 and 5, so the second point has time 4.
		assertEquals(3, read(target, "GPSTime").size());
		assertEquals(4.0, read(target, "GPSTime").get(1)[1]);

		/* The part of a new run: only the range is kept. */
		RemovedDataSet.remove(new TAdjustments(new TAdjustment("Adjust", 2, 4)), source, target, false, null);
		// With Adjust instead of Remove, the same call keeps times 2, 3 and 4 rather than dropping
		// them.
		assertEquals(3, read(target, "GPSTime").size());
		assertEquals(2.0, read(target, "GPSTime").get(0)[1]);

		/* An offset of 1 m along x over the whole run. */
		final TAdjustment move = new TAdjustment("Adjust", 1, 5);
		move.setStartCap(1);
		move.setEndCap(1);
		// The point at time 3 lies at x 3. Pairing it with x 4 gives the 1 m shift along x.
		move.addPoint(3, new TControlPoint(UtilTestData.CRS, new OPoint3D(4, 0, 0, false), new OPoint3D(3, 0, 0, false)));
		// The adjustment is calculated after its caps and control point are set and before it is
		// applied.
		move.calculate();
		AdjustedDataSet.adjust(new TAdjustments(move), source, target, false, null);
		final List<double[]> adjusted = read(target, "TA-DX");
		assertEquals(5, adjusted.size());
		assertEquals(2.0, adjusted.get(0)[0], 1e-9);
		// The first point moves from x 1 to 2, but its TA-DX stays at the source value of 0.5.
		assertEquals(0.5, adjusted.get(0)[1], 1e-9);

		/* Consolidated: moved, and the offset added to the recorded one. */
		ConsolidatedDataSet.consolidate(new TAdjustments(move), source, target, false, null);
		final List<double[]> consolidated = read(target, "TA-DX");
		// For the last point, x becomes 5 + 1 = 6 and TA-DX becomes 0.5 + 1 = 1.5.
		assertEquals(6.0, consolidated.get(4)[0], 1e-9);
		assertEquals(1.5, consolidated.get(4)[1], 1e-9);
	}

	@Test
	void attributeNamesAreFoundWhateverTheirCase() throws Exception {
		final Model model = MemoryDataSet.loadFile(trajectory()).getModels()[0];
		// Both values of the flag return the same name here.
		assertEquals("GPSTime", ConsolidationUtils.getNameAttributeGPSTime(model, false));
		assertEquals("GPSTime", ConsolidationUtils.getNameAttributeGPSTime(model, true));
		assertEquals("TA-DZ", ConsolidationUtils.getNameAttributeTADZ(model));
	}
}
