/*
 * Writes a generated point cloud and a one-rectangle ramp model with UtilTestData, then runs the
 * slope tools in order. CreateParallelSegments cuts the rectangle into segments along it,
 * CreateCrossSegments adds a segment across each one, and CalculateSlopes reads the cloud and
 * writes the segments with their slope attribute filled in. Each step reads the file the previous
 * step wrote, so the calls must come in that order. The first test checks segment geometry and
 * slopes on a dense cloud; the second checks the value written when a segment has too few points
 * under it.
 */
package com.torvibex.app.ext.panorama.util.slope;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.ext.panorama.util.UtilTestData;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The slope tool chain on a point cloud the test makes (a road rising 5 % towards the east): the
 * rectangle of a ramp is cut into segments along it, crossed by segments across it, and
 * CalculateSlopes measures the slope of each segment from the points under it.
 */
class SlopeToolsTest {

	@TempDir
	Path dir;

	/**
	 * The OVF driver is registered for each test so the vector files can be written and loaded.
	 */
	@BeforeEach
	void drivers() {
		ResourceDriverManager.addDriver(OVFDriver.class.getName());
	}

	@AfterEach
	void removeDrivers() {
		ResourceDriverManager.removeDriver(OVFDriver.class.getName());
	}

	/* A rectangle 4 m along x and 0.8 m across, on the road. */
	private static Model ramp() {
		final AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
		set.add(new AttributeDefinition("id", null, 8, null));
		// The SLOPE and POINT_COUNT fields are the ones CalculateSlopes fills in; the object below
		// starts with both null.
		set.add(new AttributeDefinition(CalculateSlopes.SLOPE, null, 7, null));
		set.add(new AttributeDefinition(CalculateSlopes.POINT_COUNT, null, 7, null));
		final ModelDefinition definition = new ModelDefinition(1, "Ramps", CoordinateModel.CM_3D, 2, ModelDefinition.AREA);
		definition.addAttributeSet(set);
		final Model model = Model.create(definition);
		final SPart part = new SPart(CoordinateModel.CM_3D);
		// The corners follow the road: z 10.0 at x 100 and 10.2 at x 104, a 0.2 m rise over 4 m (5
		// %). y runs from 199.6 to 200.4, centred on 200.
		part.moveTo(CoordinateModel.CM_3D.createXYZ(100, 199.6, 10.0));
		part.lineTo(CoordinateModel.CM_3D.createXYZ(104, 199.6, 10.2));
		part.lineTo(CoordinateModel.CM_3D.createXYZ(104, 200.4, 10.2));
		part.lineTo(CoordinateModel.CM_3D.createXYZ(100, 200.4, 10.0));
		part.close();
		model.addObject(new SpatialInformationObject(1, new SpatialArea(SPath.fromPart(part)),
				new AttributeSet[] {new AttributeSet(1, 1, new Object[] {"R1", null, null})}), true);
		return model;
	}

	private static List<SpatialInformationObject> objects(final String file) throws Exception {
		// Objects of the first model, in stored order; the tests rely on that order when they
		// index the list.
		return MemoryDataSet.loadFile(file).getModels()[0].listObjects();
	}

	private static double slope(final SpatialInformationObject object, final ModelDefinition definition) {
		// The attribute is turned into text and parsed, so any numeric type it was stored as reads
		// the same.
		return Double.parseDouble("" + object.getAttribute(definition, "Attributes", CalculateSlopes.SLOPE));
	}

	@Test
	void slopesOfTheSegmentsOfARamp() throws Exception {
		final List<double[]> road = new ArrayList<double[]>();
		// A grid every 0.02 m: x 100 to 104 (201 columns), y 199.5 to 200.5 (51 rows). z rises
		// 0.05 per metre of x, so x 102 gives z 10.1.
		for (int ix = 0; ix <= 200; ix++) {
			for (int iy = -25; iy <= 25; iy++) {
				final double x = 100 + ix * 0.02;
				road.add(new double[] {x, 200 + iy * 0.02, 10 + 0.05 * (x - 100)});
			}
		}
		final String cloud = UtilTestData.writeOpc(new File(dir.toFile(), "road.opc"), road);
		final String rectangles = UtilTestData.writeVectors(new File(dir.toFile(), "ramps.ovf"), ramp());

		/* Two segments of 2 m along the middle of the ramp. */
		final String segments = new File(dir.toFile(), "segments.ovf").getPath();
		// A 4 m ramp cut into 2 m pieces gives 2 segments.
		assertEquals(2, CreateParallelSegments.run(rectangles, segments, CreateParallelSegments.getOptions("2.0"), null));
		final List<SpatialInformationObject> along = objects(segments);
		final Coordinate[] first = along.get(0).getSpatialObject().getPath().listCoordinates();
		// The first segment runs along the centre line y 200 from x 100 to x 102.
		assertEquals(100.0, first[0].getX(), 1e-6);
		assertEquals(102.0, first[1].getX(), 1e-6);
		assertEquals(200.0, first[1].getY(), 1e-6);

		/* Each segment and its crossing segment. */
		final String crosses = new File(dir.toFile(), "crosses.ovf").getPath();
		// Four objects: each of the two segments followed by its crossing segment.
		assertEquals(4, CreateCrossSegments.run(segments, crosses, new Properties(), null));
		final Coordinate[] cross = objects(crosses).get(1).getSpatialObject().getPath().listCoordinates();
		// Object 1 crosses the first segment at its middle, x 101, and runs 2 m in y.
		assertEquals(101.0, cross[0].getX(), 1e-6);
		assertEquals(101.0, cross[1].getX(), 1e-6);
		assertEquals(2.0, Math.abs(cross[1].getY() - cross[0].getY()), 1e-6);

		/* The slopes: 5 % along the road, flat across it. */
		final String result = new File(dir.toFile(), "slopes.ovf").getPath();
		// The crossed segments, not the plain ones, are measured, so the result alternates along
		// and across.
		CalculateSlopes.run(cloud, crosses, result, CalculateSlopes.getOptions("0.1", "1.0", "1.0", "false", "25"), null);
		final MemoryDataSet slopes = MemoryDataSet.loadFile(result);
		final ModelDefinition definition = slopes.getModels()[0].getDefinition();
		final List<SpatialInformationObject> measured = slopes.getModels()[0].listObjects();
		assertEquals(4, measured.size());
		// Slopes are checked in percent: along the road 0.05 m per metre gives 5.0; the crossing
		// segment lies level in y, so 0.0. The tolerance is 0.1.
		assertEquals(5.0, slope(measured.get(0), definition), 0.1);
		assertEquals(0.0, slope(measured.get(1), definition), 0.1);
		assertEquals(5.0, slope(measured.get(2), definition), 0.1);
	}

	@Test
	void tooFewPointsGiveNoSlope() throws Exception {
		final List<double[]> sparse = new ArrayList<double[]>();
		// Five points 1 m apart on the line y 200, at a constant height of 10.
		for (int ix = 0; ix <= 4; ix++) sparse.add(new double[] {100 + ix, 200, 10});
		final String cloud = UtilTestData.writeOpc(new File(dir.toFile(), "sparse.opc"), sparse);
		final String rectangles = UtilTestData.writeVectors(new File(dir.toFile(), "ramps.ovf"), ramp());
		final String segments = new File(dir.toFile(), "segments.ovf").getPath();
		// Segments of 4 m keep the whole ramp as one segment, which is measured directly with no
		// crossing step.
		CreateParallelSegments.run(rectangles, segments, CreateParallelSegments.getOptions("4.0"), null);
		final String result = new File(dir.toFile(), "slopes.ovf").getPath();
		CalculateSlopes.run(cloud, segments, result, CalculateSlopes.getOptions("0.1", "1.0", "1.0", "false", "25"), null);
		final MemoryDataSet slopes = MemoryDataSet.loadFile(result);
		// -999 is the slope written for the segment when the points under it do not suffice.
		assertEquals(-999.0, slope(slopes.getModels()[0].getObject(0), slopes.getModels()[0].getDefinition()), 1e-9);
	}
}
