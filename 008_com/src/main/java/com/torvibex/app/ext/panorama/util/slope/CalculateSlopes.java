/*
 * Computes a slope percentage for each line object of a vector dataset from a point cloud, and
 * writes the objects with the result attributes to a new dataset. main and runTool turn
 * command-line arguments into options. run loads the dataset, builds a local metric CRS around its
 * centre, opens the point cloud and hands each object to processObject. processObject cuts a thin
 * vertical slice of cloud points around the midpoint of the segment between the object's first two
 * path coordinates, and keeps one recording pass via filterSinglePass. calculateSlope then fits a
 * line in the slice plane and stores slope, error and counts in the copied object's first
 * attribute set; the point cloud reader is shared by all objects and closed only after the target
 * is saved.
 */
package com.torvibex.app.ext.panorama.util.slope;

import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.GeometryFile;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class CalculateSlopes {

	private CalculateSlopes() {
		// Private constructor - this is a static only class.
	}

	/**
	 * Attribute names looked up in the first attribute set of a model definition. ID supplies the
	 * object label used in logs and debug file names; the rest are result attributes, written only
	 * when the definition already has them.
	 */
	public static final String ID = "id";
	public static final String RMSE = "rmse";
	public static final String MSE = "mse";
	public static final String SLOPE_ABS = "slope_abs";
	public static final String POINT_COUNT = "point_count";
	public static final String POINT_COUNT_TOTAL = "point_count_total";
	public static final String SLOPE = "slope";

	/**
	 * Turns the slice points into 2D profile coordinates and fits a line when at least
	 * slope_points_min_count points exist. It writes the results into object, whose first
	 * attribute set must follow type. Returns the slope in percent, or -999 when no line is
	 * fitted; cloud_points_size is stored unchanged as the total count.
	 */
	private static double calculateSlope(
			/*final*/ ModelDefinition type, 
			SpatialInformationObject object,
			final String object_id,
			final OLine2D object_line,
			/*final*/ ArrayList<OPoint3D> slope_cloud_points,
			final int cloud_points_size, 
			final boolean store_intermediate_results,
			final String debug_dir_name,
			final int slope_points_min_count
	) throws Exception {

		// Get slope points
		ArrayList<OPoint2D> slope_points = new ArrayList<OPoint2D>();
		if (slope_cloud_points.size() > 0) {
			// Heights are measured from the lowest slice point, so profile y values start at 0;
			// this shift does not change the fitted slope.
			double z_ref = slope_cloud_points.get(0).getZ();
			for (final OPoint3D coord : slope_cloud_points) {
				if (coord.getZ() < z_ref)
					z_ref = coord.getZ();
			}
			for (final OPoint3D pc : slope_cloud_points) {
				// x is the distance from the slice start to the point's foot on the slice line;
				// since processObject keeps only points projecting within the line, x runs from 0
				// to the slice length.
				OPoint2D projection = object_line.getPoint(object_line.getProjection(pc.to2D()));
				double x_in_slice = projection.getDistance(object_line.getPoint0());
				double y_in_slice = pc.getZ() - z_ref;
				slope_points.add(new OPoint2D(x_in_slice, y_in_slice, false));
			}
		}
		if (store_intermediate_results) {
			final String path_slope_points = debug_dir_name + "slope_points_" + object_id + ".ovf";
			GeometryFile.writePointFile2D(path_slope_points, slope_points, false);
		}
		Message.print("CalculateSlopes", "Found " + slope_points.size() + " slope points");

		// Calculate the best fitting line through the points
		double slope_absolute = -999.0;
		double rmse = 0;
		{
			// Fewer points than the minimum skip the fit, which leaves the marker values in place.
			OLine2D best_slope_line = slope_points.size() >= slope_points_min_count ? OLine2D.getBestLine(slope_points) : null;
			if (best_slope_line != null) {
				final OPoint2D difference = best_slope_line.getDifference();
				// Percent slope from the fitted direction: a run of 2.0 with a rise of 0.1 gives
				// 100 × 0.1 / 2.0 = 5. The sign follows the direction of the fitted line, and a
				// zero x difference makes the double division infinite or NaN.
				slope_absolute = 100.0 * (difference.getY() / difference.getX());
				Message.print("CalculateSlopes", "The slope is " + slope_absolute + " (from " + slope_points.size() + " points)");

				if (store_intermediate_results) {
					ArrayList<OPoint2D> slope_line_points = new ArrayList<OPoint2D>();
					{
						// Two points of the fitted line, chosen through getPointAtX at 0 and 1,
						// are written so the line can be drawn over the slice points.
						double x_min = best_slope_line.getPointAtX(0.0);
						slope_line_points.add(best_slope_line.getPoint(x_min));
						double x_max = best_slope_line.getPointAtX(1.0);
						slope_line_points.add(best_slope_line.getPoint(x_max));
					}
					final String path_slope_line = debug_dir_name + "slope_line_" + object_id + ".ovf";
					GeometryFile.writePointFile2D(path_slope_line, slope_line_points, false);
				}

				for (final OPoint2D point : slope_points) {
					// Perpendicular residuals are scaled by 1000 before squaring, which gives
					// millimetres when the metric CRS is in metres.
					final double distance = 1000.0 * best_slope_line.getDistance(point);
					rmse += distance * distance;
				}
				// Root mean square of the residuals: scaled residuals of 2 and 4 give sqrt((4 +
				// 16) / 2) ≈ 3.16.
				rmse /= slope_points.size();
				rmse = Math.sqrt(rmse);

				if (store_intermediate_results) {
					// Repeats the same residuals per point with a running sum; the last line
					// equals the rmse computed above.
					final String rmse_file = debug_dir_name + "slope_errors_" + object_id + ".txt";
					BufferedWriter bw = new BufferedWriter(new FileWriter(rmse_file));
					double rmse_sum = 0.0;
					for (int i = 0; i < slope_points.size(); ++i) {
						final double distance = 1000.0 * best_slope_line.getDistance(slope_points.get(i));
						rmse_sum += distance * distance;
						final String line = "P[" + (i + 1) + "]: e=" + distance + ", e^2=" + (distance * distance) + ", sum=" + rmse_sum;
						bw.write(line);
						bw.newLine();
					}
					bw.write("rmse=" + Math.sqrt(rmse_sum / slope_points.size()));
					bw.newLine();
					bw.close();
				}

			}
		}

		// Store the slope in the attributes
		{
			// Each result is written only if the definition has an attribute of that name. The
			// index found in type is used directly on the object's first attribute set, so both
			// must share one layout; values pass through valueFromString as decimal text.
			final int slope_att_index = type.getAttributeSet(0).indexOf(SLOPE);
			if (slope_att_index >= 0) {
				final AttributeDefinition definition = type.getAttributeSet(0).get(slope_att_index);
				object.getAttributeSetAt(0).setRawObject(slope_att_index, definition.valueFromString("" + slope_absolute));
			}
		}
		{
			final int slope_att_abs_index = type.getAttributeSet(0).indexOf(SLOPE_ABS);
			if (slope_att_abs_index >= 0) {
				final AttributeDefinition definition = type.getAttributeSet(0).get(slope_att_abs_index);
				object.getAttributeSetAt(0).setRawObject(slope_att_abs_index, definition.valueFromString("" + Math.abs(slope_absolute)));
			}
		}
		{
			// The error goes under rmse, or under mse when no rmse attribute exists; either way
			// the stored value is the root mean square.
			int mse_index = type.getAttributeSet(0).indexOf(RMSE);
			if (mse_index < 0) {
				mse_index = type.getAttributeSet(0).indexOf(MSE);
			}
			if (mse_index >= 0) {
				final AttributeDefinition definition = type.getAttributeSet(0).get(mse_index);
				object.getAttributeSetAt(0).setRawObject(mse_index, definition.valueFromString("" + rmse));
			}
		}
		{
			// point_count is the number of points used for the fit after the single-pass filter;
			// point_count_total is whatever count the caller passed.
			final int num_points_index = type.getAttributeSet(0).indexOf(POINT_COUNT);
			if (num_points_index >= 0) {
				final AttributeDefinition definition = type.getAttributeSet(0).get(num_points_index);
				object.getAttributeSetAt(0).setRawObject(num_points_index, definition.valueFromString("" + slope_points.size()));
			}
		}
		{
			final int num_points_all_index = type.getAttributeSet(0).indexOf(POINT_COUNT_TOTAL);
			if (num_points_all_index >= 0) {
				final AttributeDefinition definition = type.getAttributeSet(0).get(num_points_all_index);
				object.getAttributeSetAt(0).setRawObject(num_points_all_index, definition.valueFromString("" + cloud_points_size));
			}
		}

		return slope_absolute;
	}

	/**
	 * Keeps only the points of the busiest recording pass, judged by GPS time. The input list
	 * itself is returned when it is empty, when any point lacks a GPS time, when all times lie
	 * within time_gap_seconds, or when only one pass is found.
	 */
	private static ArrayList<CloudPoint> filterSinglePass(
			final ArrayList<CloudPoint> point_cloud,
			final double time_gap_seconds) {
		final double TIME_SPAN_THRESHOLD = time_gap_seconds; // Don't filter anything if all data recorded in less time
		if (point_cloud.size() == 0) {
			return point_cloud;
		}

		final ArrayList<Double> times = new ArrayList<>();
		for (final CloudPoint cp : point_cloud) {
			// Get the timestamp
			AttributeValue time = cp.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
			if (time == null) { // Cancel if there is no GPS time
				return point_cloud;
			}
			times.add(time.getFloat8());
		}

		// Sorted times let passes be built in one sweep and give the extent from the first and
		// last entries.
		Collections.sort(times);
		final double time_min = times.get(0);
		final double time_max = times.get(times.size() - 1);
		final double time_span = time_max - time_min;
		Message.print("CalculateSlopes", "Found a time extent of " + time_span + " seconds in " + times.size() + " points");
		if (time_span < TIME_SPAN_THRESHOLD) {
			return point_cloud;
		}

		// There seems to be enough time data. Split the data into different passes
		ArrayList<Range> passes = new ArrayList<>();
		{
			Range current_pass = null; 
			// A new pass starts when a time lies more than time_gap_seconds after the current
			// pass's first time, so passes are windows of at most that length. With a gap of 15,
			// times 0, 5, 14, 16 and 40 give passes [0,14], [16,16] and [40,40].
			for (int i = 0; i < times.size(); ++i) {
				final double time = times.get(i);
				if (current_pass == null || time > current_pass.getMin() + time_gap_seconds) {
					current_pass = Range.create(time, time);
					passes.add(current_pass);
				} else {
					current_pass.add(time);
				}
			}
			if (passes.size() < 2) {
				return point_cloud;
			}
			Message.print("CalculateSlopes", "Found " + passes.size() + " passes with a gap of " + time_gap_seconds + " seconds:");
		}
		Range best_pass = null;
		int best_pass_count = 0;
		// Each pass is scored by counting the sorted times it contains; with strict >, the
		// earliest pass wins ties.
		for (int i = 0; i < passes.size(); ++i) {
			Range pass = passes.get(i);
			int points_in_range = 0;
			for (int j = 0; j < times.size(); ++j) {
				if (pass.contains(times.get(j))) {
					++points_in_range;
				}
			}
			Message.print("CalculateSlopes", "Pass " + i + ": " + points_in_range + " (time " + (pass.getMin() - passes.get(0).getMin()) + ")");
			if (points_in_range > best_pass_count) {
				best_pass_count = points_in_range;
				best_pass = pass;
			}
		}
		if (best_pass == null) {
			return point_cloud;
		}

		ArrayList<CloudPoint> point_cloud_filtered = new ArrayList<>();
		// Every point had a GPS time in the first loop, so no null check is repeated here.
		for (final CloudPoint cp : point_cloud) {
			// Get the timestamp
			AttributeValue time = cp.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
			if (best_pass.contains(time.getFloat8())) {
				point_cloud_filtered.add(cp);
			}
		}
		Message.print("CalculateSlopes", "Filtered " + point_cloud_filtered.size() + " single-pass points out of " + point_cloud.size() + " (" + passes.size() + " passes)");
		return point_cloud_filtered;
	}

	/**
	 * Copies one input object into model_out and computes its slope from a slice of the point
	 * cloud. The slice is slice_length long along the first path segment, centred on its midpoint,
	 * slice_thickness wide across it and z_range tall around the mean height of its ends, all in
	 * the metric CRS.
	 */
	private static void processObject(
			/*final*/ ModelDefinition type, 
			SpatialInformationObject object_in, 
			Model model_out,
			final CRSTransform metric_to_source_transform,
			final PointCloudReaderMR source_cloud,
			final CRSTransform source_to_metric_transform,
			final double slice_thickness,
			final double slice_length,
			final double z_range,
			final boolean store_intermediate_results,
			final String debug_dir_name,
			final int slope_points_min_count
			) throws Exception {
		// Objects without a geometry or path are skipped before the copy, so they are absent from
		// the output model.
		if (object_in.getSpatialObject() == null)
			return;
		if (object_in.getSpatialObject().getPath() == null)
			return;
		// The label starts as the object id, is replaced by the id attribute when present, then by
		// the system object id attribute when present, which therefore takes precedence.
		String object_id = "" + object_in.getObjectId();
		{
			final int obj_id_index = type.getAttributeSet(0).indexOf(ID);
			if (obj_id_index >= 0) {
				object_id = "" + object_in.getAttributeSetAt(0).getRawObject(type.getAttributeSet(0).indexOf(ID));
			}
		}
		{
			final int obj_id_index = SystemAttributes.getIndexOfOgObjId(type.getAttributeSet(0));
			if (obj_id_index >= 0) {
				object_id = "" + object_in.getAttributeSetAt(0).getRawObject(SystemAttributes.getIndexOfOgObjId(type.getAttributeSet(0)));
			}
		}
		Message.print("CalculateSlopes", "Processing object " + type.getId() + ":" + object_in.getObjectId() + " with id '" + object_id + "'");
		SpatialInformationObject object_out = object_in.copy(true);
		// The copy gets the next sequential id in the output model, so ids are renumbered from the
		// input.
		object_out.setObjectId(model_out.getObjectCount());
		model_out.addObject(object_out, true);

		String metric_crs = metric_to_source_transform.getTargetCRS();

		// A copy of the path is transformed so the input object's geometry stays untouched; run
		// built metric_to_source_transform from the dataset CRS to the metric CRS, which is its
		// target CRS.
		SPath path = object_in.getSpatialObject().getPath().copy(true);
		path.transform(metric_to_source_transform, false);
		OLine3D line = OLine3D.fromCoordinates(path.getCoordinate(0), path.getCoordinate(1));
		// The slice is slice_length long and centered on the midpoint of the line
		final Coordinate line_point_start = line.getPoint(0.5 - 0.5 * slice_length / line.getLength()).getCoordinate();
		// With a 4 m segment and slice length 1, the parameters are 0.5 ± 0.125, so the slice
		// spans 1.5 m to 2.5 m from the segment start.
		final Coordinate line_point_end = line.getPoint(0.5 + 0.5 * slice_length / line.getLength()).getCoordinate();

		// Create a bounding box for the line
		SpatialBounds line_bbox = new SpatialBounds();
		// The box pads both slice ends by slice_thickness plus 1 in x and y, so it covers the
		// slice at any orientation; it only chooses which tiles to read.
		line_bbox.addXY(line_point_start.getX() - (slice_thickness + 1.0), line_point_start.getY() - (slice_thickness + 1.0));
		line_bbox.addXY(line_point_start.getX() + (slice_thickness + 1.0), line_point_start.getY() + (slice_thickness + 1.0));
		line_bbox.addXY(line_point_end.getX() - (slice_thickness + 1.0), line_point_end.getY() - (slice_thickness + 1.0));
		line_bbox.addXY(line_point_end.getX() + (slice_thickness + 1.0), line_point_end.getY() + (slice_thickness + 1.0));

		// The slice line in 2d
		final OLine2D slice_line_2d_metric = new OLine2D(OPoint2D.fromCoordinate(line_point_start, false), OPoint2D.fromCoordinate(line_point_end, false), false);

		// Only points within z_range around the center height of the slice are used
		double z_center = 0.5 * (line_point_start.getZ() + line_point_end.getZ());
		// With ends at heights 10.0 and 10.4 and z_range 1, points between 9.7 and 10.7 are kept.
		double z_min = z_center - 0.5 * z_range;
		double z_max = z_center + 0.5 * z_range;
		Message.print("CalculateSlopes", "The z range is " + z_min + ".." + z_max);
		ArrayList<CloudPoint> slope_cloud_points_source = new ArrayList<>(); // source means the CRS is the source cloud CRS
		CloudPointList cloud_points_read = new CloudPointList(null);
		int cloud_points_size = 0; // This variable is to keep track of how much data was read - cloud_points_read will be repeatedly cleared
		{
			OPoint2D check_point_2d = OPoint2D.create();
			// Read the tiles that intersect the bbox
			for (TileIndex tile : source_cloud.getTileIndexesBox2D(source_cloud.getFileCRS(), metric_crs, line_bbox, 0.0)) {
				cloud_points_read.clear(); // Clear old values
				source_cloud.readTilePoints(tile, ReadRequest.getGeometryAndAttributes(), cloud_points_read);
				cloud_points_size += cloud_points_read.getList().size();
				// Loop over every point that was read and filter out some points
				for (final CloudPoint cp : (ArrayList<CloudPoint>) (ArrayList) cloud_points_read.getList()) {
					// Each point is transformed to the metric CRS for the tests, but the original
					// CloudPoint in the cloud CRS is what gets kept.
					Coord3dDouble check_point = source_to_metric_transform.transform(cp.getCoordinate());
					check_point_2d.setX(check_point.getX());
					check_point_2d.setY(check_point.getY());
					// Filter out everything outside the z range
					if (check_point.getZ() < z_min)
						continue;
					else if (check_point.getZ() > z_max)
						continue;
					// The projection parameter is 0 at the slice start and 1 at its end; points
					// beyond either end are dropped, as are points more than half the thickness
					// from the line.
					double distance_along = slice_line_2d_metric.getProjection(check_point_2d);
					if (distance_along < 0.0)
						continue;
					else if (distance_along > 1.0)
						continue;
					double distance_span = slice_line_2d_metric.getPoint(distance_along).getDistance(check_point_2d);
					if (distance_span > 0.5 * slice_thickness)
						continue;
					slope_cloud_points_source.add(cp);
				}
			}
		}
		Message.print("CalculateSlopes", "Read " + cloud_points_size + " cloud points");
		// The slice count before the single-pass filter is what calculateSlope stores as the total
		// point count.
		final int slice_points_size = slope_cloud_points_source.size();
		// A 15 second pass gap is used for every object.
		slope_cloud_points_source = filterSinglePass(slope_cloud_points_source, 15.0);
		Message.print("CalculateSlopes", "Found " + slope_cloud_points_source.size() + " slice points");

		// Transform the slice points into the metric CRS for the slope calculation
		ArrayList<OPoint3D> slope_points_metric = new ArrayList<>();
		// slope_cloud_points_metric holds the points' own coordinates from getOPoint3D, which is
		// why its debug file is described with the point cloud CRS.
		ArrayList<OPoint3D> slope_cloud_points_metric = new ArrayList<>();
		for (final CloudPoint cp : slope_cloud_points_source) {
			final Coordinate point = cp.getCoordinate();
			final Coord3dDouble point_transformed = source_to_metric_transform.transform(point);
			slope_points_metric.add(OPoint3D.fromCoordinate(point_transformed, false));
			slope_cloud_points_metric.add(cp.getOPoint3D());
		}

		if (store_intermediate_results) {
			final String path_cloud_points = debug_dir_name + "slice_points_" + object_id + ".ovf";
			GeometryFile.writePointFile3D(path_cloud_points, slope_cloud_points_metric, false);
			// Attach a description with the point cloud CRS
			DetectionUtils.createDescription(path_cloud_points, source_to_metric_transform.getSourceCRS());
		}

		// The output model's definition is passed because object_out belongs to that model and its
		// attribute indices must match.
		calculateSlope(model_out.getDefinition(), object_out, object_id, slice_line_2d_metric, slope_points_metric, slice_points_size, store_intermediate_results, debug_dir_name, slope_points_min_count);
	}

	/**
	 * Loads the source dataset, opens the point cloud and writes a target dataset with one copied
	 * model per input model, each holding the processed objects. The metric CRS is a local plane
	 * centred on the dataset's 2D bounds, so thickness, length and height options are in its
	 * units.
	 */
	public static void run(
			final String point_cloud_file, 
			final String source_file,
			final String target_file, 
			final Properties options,
			final ProgressMonitor progress)
					throws Exception {
		Message.print("CalculateSlopes", "Calculating slopes");
		Message.print("CalculateSlopes", "The pointcloud file is '" + point_cloud_file + "'");
		Message.print("CalculateSlopes", "The source file is '" + source_file + "'");
		Message.print("CalculateSlopes", "The target file is '" + target_file + "'");
		Message.print("CalculateSlopes", "The options are '" + options + "'");

		MemoryDataSet source_data_set = MemoryDataSet.loadFile(source_file);
		final String source_crs = source_data_set.getDataSetDescription().getCRS();
		final String metric_crs = LocalGeoGraphicPlane.createMetricCRS(source_crs, source_data_set.getBounds().getCenter2D());
		final CRSTransform metric_to_source_transform = new CRSTransform(source_crs, metric_crs);
		Message.print("CalculateSlopes", "Opened source dataset '" + source_file + "'");
		Message.print("CalculateSlopes", "Dataset CRS is '" + source_crs + "'");
		Message.print("CalculateSlopes", "Metric CRS is '" + metric_crs + "'");

		// The reader opened here is closed in the finally block even when processing or saving
		// throws.
		PointCloudReaderMR point_cloud = OPCFile.createReader(point_cloud_file, null);
		try {
		Message.print("CalculateSlopes", "Opened pointcloud '" + point_cloud_file + "'");
		Message.print("CalculateSlopes", "Pointcloud CRS is '" + point_cloud.getFileCRS() + "'");
		final CRSTransform source_to_metric_transform = new CRSTransform(point_cloud.getFileCRS(), metric_crs);

		// Read the options
		final double slice_thickness = Double.parseDouble(options.getProperty("sliceThickness", "0.1"));
		final double slice_length = Double.parseDouble(options.getProperty("sliceLength", "1.0"));
		final double z_range = Double.parseDouble(options.getProperty("zRange", "1.0"));
		// Only the text true, in any case and with surrounding spaces allowed, turns on
		// intermediate files.
		final boolean store_intermediate_results = options.getProperty("intermediateFiles", "false").trim().equalsIgnoreCase("true");
		final int slope_points_min_count = Integer.parseInt(options.getProperty("minimumPoints", "25")); // Calculate the slope only if this many points are found
		Message.print("CalculateSlopes", "The slice thickness is " + slice_thickness);
		Message.print("CalculateSlopes", "The z range is " + z_range);
		Message.print("CalculateSlopes", "Save intermediate files? " + store_intermediate_results);
		Message.print("CalculateSlopes", "The minimum number of points is " + slope_points_min_count);
		// Prefix for intermediate files: the target's directory, a slash, the name from
		// FileSystem.getName(target_file, false) and an underscore. Each file adds its kind and
		// the object label, as in prefix + "slope_points_" + label + ".ovf".
		final String debug_dir_name = FileSystem.getParentFile(target_file) + "/" + FileSystem.getName(target_file, false) + "_";

		Model[] models_result = new Model[source_data_set.getModels().length];

		for (int m = 0; m < source_data_set.getModels().length; ++m) {
			final Model model_in = source_data_set.getModels()[m];

			// Copy the model
			Model model_out = Model.create(model_in.getDefinition().copy());

			models_result[m] = model_out;

			// Calculate!
			List<SpatialInformationObject> objects = model_in.listObjects();
			final int num_of_objects = objects.size();
			if (progress != null) {
				// A new progress task starts for each model, counted in objects.
				progress.newTask("Calculating slopes", 0, num_of_objects);
			}
			for (int target_index = 0; target_index < num_of_objects; ++target_index) {
				if (progress != null) {
					// Cancelling breaks only this model's loop; the next model checks again, and
					// the dataset is still saved with the objects copied so far.
					if (progress.shouldCancel()) {
						Message.printWarning("CalculateSlopes", "Calculating slopes should stop!");
						break;
					}
					progress.positionWithMessage(target_index, "" + (target_index + 1) + "/" + num_of_objects + " slopes calculated");
				}

				SpatialInformationObject object = objects.get(target_index);

				processObject(
						model_in.getDefinition(),
						object,
						model_out,
						metric_to_source_transform,
						point_cloud,
						source_to_metric_transform,
						slice_thickness,
						slice_length,
						z_range,
						store_intermediate_results,
						debug_dir_name,
						slope_points_min_count
						);
			}

		}

		Message.print("CalculateSlopes", "Writing target dataset '" + target_file + "'");
		// All models are written together, once every model has been processed.
		final MemoryDataSet result_data_set = new MemoryDataSet(
				new DataSetDescription(target_file), 
				DataSetPermissions.FULL, 
				models_result, 
				null, 
				target_file,
				new Properties(),
				null
				);
		result_data_set.saveFile(target_file, false, false);

		} finally {
			point_cloud.close();
		}

		Message.print("CalculateSlopes", "Calculated slopes");
	}

	/**
	 * Packs the five option strings under the keys run reads; Properties rejects null values with
	 * a NullPointerException, so each argument must be non-null.
	 */
	public static Properties getOptions(
			final String slice_thickness,
			final String slice_length,
			final String z_range,
			final String store_intermediate_files,
			final String slope_points_min_count
			) {
		Properties options = new Properties();
		options.setProperty("sliceThickness", slice_thickness);
		options.setProperty("sliceLength", slice_length);
		options.setProperty("zRange", z_range);
		options.setProperty("intermediateFiles", store_intermediate_files);
		options.setProperty("minimumPoints", slope_points_min_count);
		return options;
	}

	/**
	 * Validates arguments and runs the calculation. Returns null on success, or a message for the
	 * first missing argument or missing input file, or for any exception thrown by run. The target
	 * file only has to be named, not to exist.
	 */
	public static String runTool(final ArrayList<String> args, final ArrayList<String> output, final ProgressMonitor progress) {
		try {
			final Arguments arguments = new Arguments(args.toArray(new String[0]));

			final String point_cloud_file = arguments.getValue("pointCloudFile", "").trim();
			if (point_cloud_file.length() == 0) {
				return "Missing argument 'pointCloudFile'";
			}
			if (!FileSystem.exists(point_cloud_file)) {
				return "Pointcloud file '" + point_cloud_file + "' not found";
			}

			final String source_file = arguments.getValue("sourceFile", "").trim();
			if (source_file.length() == 0) {
				return "Missing argument 'sourceFile'";
			}
			if (!FileSystem.exists(source_file)) {
				return "Source file '" + source_file + "' not found";
			}

			final String target_file = arguments.getValue("targetFile", "").trim();
			if (target_file.length() == 0) {
				return "Missing argument 'targetFile'";
			}

			// Blank or absent option arguments fall back to the default constants, so getOptions
			// always receives non-empty strings.
			String slice_thickness = arguments.getValue("sliceThickness", "").trim();
			if (slice_thickness.length() == 0) {
				slice_thickness = "" + SLICE_THICKNESS;
			}
			String slice_length = arguments.getValue("sliceLength", "").trim();
			if (slice_length.length() == 0) {
				slice_length = "" + SLICE_LENGTH;
			}
			String z_range = arguments.getValue("zRange", "" + Z_RANGE).trim();
			if (z_range.length() == 0) {
				z_range = "" + Z_RANGE;
			}
			String store_intermediate_files = arguments.getValue("intermediateFiles", "" + INTERMEDIATE_FILES).trim();
			if (store_intermediate_files.length() == 0) {
				store_intermediate_files = "" + INTERMEDIATE_FILES;
			}
			String slope_points_min_count = arguments.getValue("minimumPoints", "").trim();
			if (slope_points_min_count.length() == 0) {
				slope_points_min_count = "" + MINIMUM_POINTS;
			}

			Properties options = getOptions(slice_thickness, slice_length, z_range, store_intermediate_files, slope_points_min_count);
			run(point_cloud_file, source_file, target_file, options, progress);

		} catch (Exception e) {
			Message.printError("CalculateSlopes", e, "Error while calculating slopes");
			return "Error while calculating slopes: " + e.getMessage();
		}
		return null;
	}

	/**
	 * Same as the three-argument runTool, without progress reporting or cancellation.
	 */
	public static String runTool(final ArrayList<String> args, final ArrayList<String> output) {
		return runTool(args, output, null);
	}

	/**
	 * Defaults used by runTool for absent options; run repeats them as its own fallback strings.
	 */
	public static final double SLICE_THICKNESS = 0.1;
	public static final double SLICE_LENGTH = 1.0;
	public static final double Z_RANGE = 1.0;
	public static final int MINIMUM_POINTS = 25;
	public static final boolean INTERMEDIATE_FILES = false;

	/**
	 * Command-line entry: initialises through Start.init and calls LicenseManager.assertInhouse
	 * before running. Exits with 2 when runTool returns an error message, 1 when an exception
	 * escapes, and 0 otherwise.
	 */
	public static void main(final String[] args) {
		try {
			Start.init(args);

			LicenseManager.assertInhouse();

			final ArrayList<String> args_list = new ArrayList<>();
			for (final String arg : args) {
				args_list.add(arg);
			}

			final String error = runTool(args_list, new ArrayList<String>());
			if (error != null) {
				System.out.println(error);
				System.exit(2);
			}
			Start.exit(0);
		} catch (final Exception e) {
			Message.printError("CalculateSlopes", e, "Error creating calculating slopes");
			Start.exit(1);
		}
	}

}
