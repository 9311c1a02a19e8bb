package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the rutting detection: reading points, geometry of the trajectory and the temporary
 * result files.
 */
public class Utils {

	/**
	 * The points of the point cloud within bounds, in the detector's CRS.
	 * @param detector the detector
	 * @param bounds the bounds in the detector's CRS
	 * @return the points, empty when none or the point cloud can't be read
	 */
	protected static List<Coord3dDouble> getCoordinates(RuttingDetector detector, SpatialBounds bounds) {
		List<Coord3dDouble> coordinates = PointCloudUtils.getCoordinatesBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS,
				detector.DETECTOR_CRS, bounds, 0.0, null, null);
		return coordinates == null ? new ArrayList<Coord3dDouble>() : coordinates;
	}

	/**
	 * The horizontal line across a line at a position, one unit long on each side.
	 * @param line the line
	 * @param position the parameter of the position on the line
	 * @return the perpendicular, from the left to the right of the line
	 */
	protected static OLine3D getPerpendicular(OLine3D line, double position) {
		OPoint3D p = line.getPoint(position);
		OPoint3D d = line.getDirection();
		double length = Math.sqrt(d.getX() * d.getX() + d.getY() * d.getY());
		double nx = length == 0 ? 1 : -d.getY() / length, ny = length == 0 ? 0 : d.getX() / length;
		return OLine3D.fromCoordinates(new Coord3dDouble(p.getX() + nx, p.getY() + ny, p.getZ()),
				new Coord3dDouble(p.getX() - nx, p.getY() - ny, p.getZ()));
	}

	/**
	 * @param bounds bounds
	 * @return their area in plan
	 */
	protected static double getArea(SpatialBounds bounds) {
		return bounds.getSizeX() * bounds.getSizeY();
	}

	/**
	 * Square sections of an area: the squares of its bounds that overlap it.
	 * @param area the area
	 * @param size the side of the squares
	 * @return the sections
	 */
	protected static SpatialBounds[] divideArea(SpatialArea area, double size) {
		SpatialBounds bounds = area.getBoundingBox();
		List<SpatialBounds> sections = new ArrayList<SpatialBounds>();
		int nx = Math.max(1, (int) Math.ceil(bounds.getSizeX() / size));
		int ny = Math.max(1, (int) Math.ceil(bounds.getSizeY() / size));
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				double x0 = bounds.getMinX() + i * size, y0 = bounds.getMinY() + j * size;
				SpatialBounds section = SpatialBounds.fromXY(x0, y0, Math.min(x0 + size, bounds.getMaxX()), Math.min(y0 + size, bounds.getMaxY()));
				if (area.hasOverlap(section)) sections.add(section);
			}
		}
		return sections.toArray(new SpatialBounds[sections.size()]);
	}

	/**
	 * A path with a text put before its extension.
	 * @param path the path, "a/b.opa"
	 * @param extension the text, "_1"
	 * @return "a/b_1.opa"
	 */
	protected static String addPathExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (dot <= slash) return path + extension;
		return path.substring(0, dot) + extension + path.substring(dot);
	}

	/**
	 * Removes the files that don't exist from a list.
	 * @param files the paths
	 */
	protected static void cleanListOfFiles(List<String> files) {
		if (files == null) return;
		for (Iterator<String> it = files.iterator(); it.hasNext();) {
			if (!new File(it.next()).exists()) it.remove();
		}
	}

	/**
	 * Deletes temporary files.
	 * @param files the paths
	 */
	protected static void deleteTemporaryFiles(List<String> files) {
		if (files == null) return;
		for (String path : files) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				Message.print(RuttingDetector.MODULE, "Cannot delete temporary file " + path);
			}
		}
	}

	/**
	 * Deletes the empty folders under a folder (the folder too when it ends empty).
	 * @param directory the folder
	 */
	protected static void deleteEmptyDirectories(File directory) {
		File[] children = directory.listFiles();
		if (children == null) return;
		for (File child : children) {
			if (child.isDirectory()) deleteEmptyDirectories(child);
		}
		children = directory.listFiles();
		if (children != null && children.length == 0) directory.delete();
	}
}
