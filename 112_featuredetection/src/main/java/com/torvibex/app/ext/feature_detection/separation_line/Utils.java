package com.torvibex.app.ext.feature_detection.separation_line;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the separation line detection: the centre of the start points, the ground points
 * around a position and writing the lines found.
 */
public class Utils {

	/**
	 * @param points positions
	 * @return their centre
	 */
	protected static Coord3dDouble getCenter(Coord3dDouble[] points) {
		double x = 0, y = 0, z = 0;
		for (Coord3dDouble c : points) {
			x += c.getX();
			y += c.getY();
			z += c.getZ();
		}
		return new Coord3dDouble(x / points.length, y / points.length, z / points.length);
	}

	/**
	 * The points of the detector's point cloud in a square around a position, in the detector's
	 * CRS.
	 * @param detector the detector
	 * @param center the position, null for none
	 * @param size the side of the square
	 * @return the points, null without a position or when the point cloud can't be read
	 */
	protected static List<SpatialPoint> getPointcloudPoints(SeparationLineDetector detector, Coord3dDouble center, double size) {
		if (center == null) return null;
		SpatialBounds bounds = SpatialBounds.fromCoordinate(center, 0.5 * size, 0.5 * size, 0.0);
		List<Coord3dDouble> coordinates = PointCloudUtils.getCoordinatesBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS,
				detector.DETECTOR_CRS, bounds, 0.0, null, null);
		if (coordinates == null) return null;
		List<SpatialPoint> points = new ArrayList<SpatialPoint>();
		for (Coord3dDouble c : coordinates) points.add(SpatialPoint.create(CoordinateModel.CM_3D, c));
		return points;
	}

	/**
	 * Writes the lines found to a vector file in a folder.
	 * @param features the lines
	 * @param directory the folder
	 * @param crs the CRS of the file
	 */
	protected static void print(List<DetectedFeature> features, String directory, String crs) {
		new File(directory).mkdirs();
		FileUtils.printFeatures(features, new File(directory, "separation_lines.ovf").getPath(), crs, null);
	}
}
