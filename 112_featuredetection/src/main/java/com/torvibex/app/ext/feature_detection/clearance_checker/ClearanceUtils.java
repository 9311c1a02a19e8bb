package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * The stages of a pixel grid of the clearance detection, each with its optional raster (OMI)
 * file: the height range of the points of each pixel, the ground height, and the clearance.
 */
public final class ClearanceUtils {

	private ClearanceUtils() {
	}

	/**
	 * Works out the height range of the points of each pixel, and writes it as a raster.
	 * @param pixels the pixel grid, row by row
	 * @param width the pixels in a row
	 * @param height the rows
	 * @param imageToMap the pixel to map transform of the raster
	 * @param crs the CRS of the raster
	 * @param fileName the raster file, or null to write none
	 * @param progress the share of the progress bar of this stage
	 * @param detector the detector with the parameters and the progress monitor
	 */
	public static void createZRangeOMI(Pixel[] pixels, int width, int height, AffineTransform imageToMap, String crs,
			String fileName, double progress, RoadClearancesDetector detector) {
		double missing = detector.params._missingSample;
		double[] samples = new double[pixels.length];
		for (int i = 0; i < pixels.length && !detector.monitorStopOrCancel(); i++) {
			if (i % 100 == 0 && i != 0)
				detector.updateMonitorBy(100 * (progress / pixels.length));
			samples[i] = pixels[i] == null ? missing : pixels[i].calculateZRange(missing);
		}
		writeRaster(samples, width, height, missing, imageToMap, crs, fileName, detector);
	}

	/**
	 * Finds the ground height of each pixel by the ground reference of the parameters. The
	 * references that need a trajectory, and the lines of interest (which an area has not), use
	 * the point cloud when there is no trajectory.
	 * @param area the area of the grid (detector CRS)
	 * @param pixels the pixel grid
	 * @param trajectory the trajectory, or null
	 * @param progress the share of the progress bar of this stage
	 * @param detector the detector with the parameters
	 * @return the ground height of each pixel; the missing sample where unknown
	 */
	public static double[] getGroundHeight(SpatialArea area, Pixel[] pixels, Trajectory trajectory, double progress,
			RoadClearancesDetector detector) {
		double missing = detector.params._missingSample;
		String reference = detector.params._ground_reference;
		if (trajectory == null && (Strings.equals(reference, Params.GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY)
				|| Strings.equals(reference, Params.GROUND_REFERENCE_BY_TRAJECTORY))) {
			Message.print(RoadClearancesDetector.MODULE, "No trajectory: the ground is taken from the point cloud.");
			reference = Params.GROUND_REFERENCE_BY_POINTCLOUD;
		}
		/* Step. The ground of each pixel. */
		if (Strings.equals(reference, Params.GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY)) {
			trajectory.getZGroundFromTrajectoryAndPointcloud(area, pixels, progress, detector);
		} else if (Strings.equals(reference, Params.GROUND_REFERENCE_BY_TRAJECTORY)) {
			trajectory.getZFloorFromTrajectoryOnly(area, pixels, progress, detector);
		} else if (Strings.equals(reference, Params.GROUND_REFERENCE_BY_FIXED_HEIGHT)) {
			for (Pixel p : pixels)
				if (p != null)
					p.setGroundZ(detector.params._fixedGroundHeight);
		} else {
			for (int i = 0; i < pixels.length && !detector.monitorStopOrCancel(); i++) {
				if (i % 100 == 0 && i != 0)
					detector.updateMonitorBy(100 * (progress / pixels.length));
				if (pixels[i] != null)
					setGroundFromPointCloud(pixels[i], missing, detector.params._sliceThickness, detector.params._slicePtsMinPixel);
			}
		}
		/* Step. The heights found. */
		double[] ground = new double[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			Double z = pixels[i] == null ? null : pixels[i].getZGround();
			ground[i] = (z == null || z.isNaN()) ? missing : z.doubleValue();
		}
		return ground;
	}

	/*
	 * The ground of a pixel from its points: the median height of the lowest slice with enough
	 * points.
	 */
	private static void setGroundFromPointCloud(Pixel pixel, double missing, double sliceThickness, int minPts) {
		List<Coord3dDouble> coordinates = pixel.getCoordinates();
		SpatialBounds bounds = PointsUtils.getBounds(coordinates);
		if (bounds.isInvalid() || sliceThickness <= 0) {
			pixel.setGroundZ(missing);
			return;
		}
		for (double minZ = bounds.getMinZ(); minZ <= bounds.getMaxZ(); minZ += sliceThickness) {
			List<Coord3dDouble> slice = Utils.getHorizontalSlice(coordinates, minZ, minZ + sliceThickness);
			if (slice.size() >= minPts) {
				pixel.setGroundCoordinates(slice);
				pixel.setGroundZ(Utils.getMedianZ(slice));
				return;
			}
		}
		pixel.setGroundZ(missing);
	}

	/**
	 * Writes the ground heights as a raster.
	 * @param ground the ground height of each pixel, row by row
	 * @param width the pixels in a row
	 * @param height the rows
	 * @param imageToMap the pixel to map transform of the raster
	 * @param crs the CRS of the raster
	 * @param fileName the raster file, or null to write none
	 * @param detector the detector with the parameters
	 */
	public static void createZFloorOMI(double[] ground, int width, int height, AffineTransform imageToMap, String crs,
			String fileName, RoadClearancesDetector detector) {
		writeRaster(ground, width, height, detector.params._missingSample, imageToMap, crs, fileName, detector);
	}

	/**
	 * Works out the clearance of each pixel over its ground, and writes it as a raster.
	 * @param pixels the pixel grid, row by row, with their ground
	 * @param width the pixels in a row
	 * @param height the rows
	 * @param imageToMap the pixel to map transform of the raster
	 * @param crs the CRS of the raster
	 * @param fileName the raster file, or null to write none
	 * @param progress the share of the progress bar of this stage
	 * @param detector the detector with the parameters
	 */
	public static void createZRoadClearanceOMI(Pixel[] pixels, int width, int height, AffineTransform imageToMap, String crs,
			String fileName, double progress, RoadClearancesDetector detector) {
		double missing = detector.params._missingSample;
		double[] samples = new double[pixels.length];
		for (int i = 0; i < pixels.length && !detector.monitorStopOrCancel(); i++) {
			if (i % 100 == 0 && i != 0)
				detector.updateMonitorBy(100 * (progress / pixels.length));
			samples[i] = pixels[i] == null ? missing : pixels[i].calculateZRoadClearance(detector, detector.params._slicePtsMinPixel);
		}
		writeRaster(samples, width, height, missing, imageToMap, crs, fileName, detector);
	}

	/* Writes a raster and its description file; a failure is reported and the detection goes on. */
	private static void writeRaster(double[] samples, int width, int height, double missing, AffineTransform imageToMap,
			String crs, String fileName, RoadClearancesDetector detector) {
		if (fileName == null)
			return;
		try {
			RasterImage.writeImage(RasterImage.createImage(samples, width, height, missing, imageToMap), fileName);
			MultisetWriteUtil.createOrdFile(detector.params._extensionDirectory, fileName, crs);
		} catch (Exception e) {
			Message.printError(RoadClearancesDetector.MODULE, e, "Raster not written: " + fileName);
		}
	}
}
