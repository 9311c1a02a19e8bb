package com.torvibex.app.ext.feature_detection.pointcloud_change;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Helpers of the change detection: messages, reading the points of a cloud and writing points as a
 * point cloud file.
 */
public class Utils {

	/**
	 * Prints a message of the detector when asked.
	 * @param print true to print
	 * @param msg the message
	 */
	protected static void print(boolean print, String msg) {
		if (print) {
			System.out.println(msg);
		}
	}

	/**
	 * All points of a point cloud, in its own CRS.
	 * @param reader the point cloud
	 * @param crs its CRS
	 * @return the points, empty when it holds none
	 */
	protected static List<CloudPoint> getAllPoints(PointCloudReaderMR reader, String crs) throws Exception {
		SpatialBounds bounds = reader.getPointBounds();
		if (bounds == null) return new ArrayList<CloudPoint>();
		List<CloudPoint> points = PointCloudUtils.getCloudPointsBounds3D(reader, crs, crs, bounds, 0.0, null, null);
		return points == null ? new ArrayList<CloudPoint>() : points;
	}

	/**
	 * Writes points as an OPC point cloud.
	 * @param points the points, all with the same attributes
	 * @param path the target file
	 * @param crs the CRS of the points
	 * @param attributes the attributes of the points
	 * @param monitor the progress monitor, may be null
	 */
	protected static void writePointCloud(List<CloudPoint> points, String path, String crs, PointAttribute[] attributes,
			ProgressMonitor monitor) throws Exception {
		OPCFile.writeFile(path, crs, new ListProvider(points, attributes), new Properties(), monitor);
	}

	/** Provides the points of a list. */
	private static final class ListProvider implements PointCloudProvider {
		private final List<CloudPoint> points;
		private final PointAttribute[] attributes;
		private int next;

		ListProvider(List<CloudPoint> points, PointAttribute[] attributes) {
			this.points = points;
			this.attributes = attributes == null ? new PointAttribute[0] : attributes;
		}

		public void close() { next = points.size(); }
		public void rewind() { next = 0; }
		public PointCloudReader hasReader() { return null; }
		public PointAttribute[] getPointAttributes() { return attributes; }
		public boolean hasPointData(String name) { return PointAttribute.hasAttributeName(attributes, name); }
		public long getPointCountEstimate() { return points.size(); }
		public CloudPoint nextPoint() { return next < points.size() ? points.get(next++) : null; }
		public long skipPoints(long skip) {
			long skipped = Math.max(0, Math.min(skip, points.size() - next));
			next += (int) skipped;
			return skipped;
		}
	}
}
