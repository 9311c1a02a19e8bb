/*
 * Builds the files that the util tests read. A list of points is streamed through an in-memory
 * provider into an OPC point cloud. Models are wrapped in a read-only memory data set and written
 * as a vector file. Photo records become spherical projections in a photo project file. Each
 * writer records the shared CRS constant for the path it wrote and returns that path, so a test
 * can pass it straight on. readPoints turns a point cloud back into x, y, z and 24-bit color
 * arrays that assertions can compare.
 */
package com.torvibex.app.ext.panorama.util;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Data the util tests make: point clouds, vector files and photo position files. */
public final class UtilTestData {

	/** A metric CRS (Dutch national grid). */
	public static final String CRS = "28992";

	/**
	 * Only static helpers are offered, so no instance is ever made.
	 */
	private UtilTestData() {
	}

	/* A provider of given points (x, y, z), gray. */
	private static final class ListProvider implements PointCloudProvider {
		/**
		 * There is one color attribute. The same array is returned by getPointAttributes, searched
		 * by hasPointData and attached in nextPoint, so all three agree.
		 */
		private static final PointAttribute[] ATTRIBUTES = {StandardAttributes.COLOR};
		/**
		 * Each entry must hold at least three values, read as x, y, z, and any further values are
		 * ignored. The caller's list is kept by reference, so later changes to it show in later
		 * reads.
		 */
		private final List<double[]> points;
		/**
		 * Holds the list position of the next point to hand out. nextPoint and skipPoints advance
		 * it, and rewind sets it back to zero.
		 */
		private int next;

		ListProvider(final List<double[]> points) {
			this.points = points;
		}

		@Override
		public void close() {
		}

		@Override
		public void rewind() {
			// Lets a consumer read the whole list again from the first point.
			next = 0;
		}

		@Override
		public PointCloudReader hasReader() {
			// There is no reader behind this provider, because its points come only from the list.
			return null;
		}

		@Override
		public PointAttribute[] getPointAttributes() {
			return ATTRIBUTES;
		}

		@Override
		public boolean hasPointData(final String name) {
			return PointAttribute.hasAttributeName(ATTRIBUTES, name);
		}

		@Override
		public long getPointCountEstimate() {
			// The estimate is exact, because the whole list is known in advance.
			return points.size();
		}

		@Override
		public CloudPoint nextPoint() {
			// A null result ends the stream, and readers loop until they receive it.
			if (next >= points.size()) return null;
			final double[] p = points.get(next);
			// The list position is passed first and is also set as the index just below. Every
			// point gets the same fixed gray color.
			final CloudPoint point = CloudPoint.create(next, p[0], p[1], p[2], 0x808080, 0);
			// The post-increment gives the point the current position and then moves next on.
			point.setIndex(next++);
			// The color attribute value repeats the gray color given to create.
			point.setAttributes(ATTRIBUTES, new AttributeValue[] {AttributeValue.createColor(0x808080)});
			return point;
		}

		@Override
		public long skipPoints(final long skip) {
			// The skip is clamped to the points that are left. For example, with 5 points, next at
			// 3 and a skip of 10, skipped is 2 and next ends at 5.
			final long skipped = Math.min(skip, points.size() - next);
			next += (int) skipped;
			return skipped;
		}
	}

	/** Writes points as an OPC point cloud in {@link #CRS}. */
	public static String writeOpc(final File file, final List<double[]> points) throws Exception {
		// Creates the parent folders first, because tests pass paths such as
		// pointcloud/point_cloud.opc inside a run folder that does not exist yet.
		file.getParentFile().mkdirs();
		// A non-null result is an error. It is turned into an exception so that the test stops
		// here instead of reading a missing file.
		final Object error = OPCFile.writeFile(file.getPath(), CRS, new ListProvider(points), new Properties(), null);
		if (error != null) throw new RuntimeException("OPC not written: " + error);
		// Records the CRS for the written path as well, in addition to the CRS already given to
		// the writer.
		DataSetCRS.setResourceCRS(file.getPath(), CRS);
		return file.getPath();
	}

	/** Reads the points of a point cloud: x, y, z and RGB color. */
	public static List<double[]> readPoints(final String file) throws Exception {
		final ArrayList<double[]> result = new ArrayList<double[]>();
		final PointCloudReader reader = StandardReaders.getReader(file);
		final PointCloudProvider provider = StandardProvider.create(reader, true, ReadRequest.READ_ALL);
		// Color is masked to its low 24 bits, which drops alpha, so a red point compares equal to
		// 0xFF0000.
		CloudPoint p;
		while ((p = provider.nextPoint()) != null) result.add(new double[] {p.getX(), p.getY(), p.getZ(), p.getColor() & 0xFFFFFF});
		provider.close();
		return result;
	}

	/** Writes models as a vector file in {@link #CRS}. */
	public static String writeVectors(final File file, final Model... models) throws Exception {
		// Wraps the models in a data set flagged NO_EDITING and named after the file.
		final MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.NO_EDITING, models, null);
		// The CRS is set on the description before writing, so it is stored with the data set.
		dataSet.getDataSetDescription().setCRS(CRS);
		OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
		DataSetCRS.setResourceCRS(file.getPath(), CRS);
		return file.getPath();
	}

	/** A spherical camera projection at a position, without rotation. */
	public static PhotoProjection panorama(final int width, final double x, final double y, final double z,
			final double pan) {
		// width / 2 is passed beside width, which matches the 2:1 images the tests create, for
		// example 64 and 32. pan is passed through, and the two angles after it are zero.
		return new PhotoProjection(new PanoramaCamera("cam", 0, width, width / 2, 0.5, 0.5), CRS,
				new OPoint3D(x, y, z, false), pan, 0, 0);
	}

	/** Writes a photo position file of panoramas: {photo id, x, y, z} each, file name = photo id. */
	public static String writePhotoPositions(final File file, final int width, final Object[]... photos) throws Exception {
		file.getParentFile().mkdirs();
		// The project is created at the target path with the standard photo model definition.
		final PhotoProject project = new PhotoProject(file.getPath(), CRS, PhotoProject.createModelDefinition());
		for (Object[] photo : photos) {
			// Each entry is cast to String and Double, so coordinates must be written as doubles
			// such as 100.0, because an Integer throws ClassCastException. The id is used both as
			// the name and as the file, and every photo gets pan 0.
			project.addPhoto((String) photo[0], "", (String) photo[0], "0",
					panorama(width, (Double) photo[1], (Double) photo[2], (Double) photo[3], 0));
		}
		// The project is written once, after all photos have been added.
		project.writeToFile(file.getPath());
		return file.getPath();
	}

	/** The coordinate model of the tests' vectors. */
	public static CoordinateModel cm() {
		// All tests share one 3D coordinate model.
		return CoordinateModel.CM_3D;
	}
}
