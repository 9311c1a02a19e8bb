/*
 * Holds the rail detector's settings as public fields that callers read directly, and moves them
 * to and from a property map. The constructor calls reset, so every field starts at its default.
 * setDetectionParameters then overwrites only the fields whose keys are in the map, and
 * getDetectionPropertyList reports the current values of the few settings shown to users. Calling
 * reset again discards all values set from a map.
 */
package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.Numbers;

import java.io.File;
import java.util.Map;

/**
 * Parameters of the rail detection (plain and embedded rails): the track geometry (gauge, rail
 * head width and height), the search windows along the track, the optional trajectory that guides
 * the search and what is printed as result. Distances are in metres.
 */
public class Params implements Parameters {

	/**
	 * Paths and selection filters; all of these are null after reset and are only filled from a
	 * map.
	 */
	public String _targetDir;
	public String _pointCloudSelection;
	public String _trajectoryPath;
	public Integer[] classificationInclude;
	public Integer[] classificationExclude;
	public CRSCoordinate _snappedCenterCoordinate;

	/**
	 * Track geometry; after reset _railTrackWidth is 0.07 and _distanceTracks is 1.435 (m).
	 */
	public double _railTrackWidth;
	/**
	 * Boxed, unlike its neighbours; reset always gives it a value, and setDetectionParameters
	 * unboxes it when handing it to number as the fallback, so it must never be left null.
	 */
	public Double _distanceTracks;
	public double _variation_dist_tracks_max;
	public double _trackThickness;
	public double _railTrackContext;
	public double _diff_z_min;
	public boolean _getEmbeddedRail;
	public double _repos_ground_margin_embedded;

	public double _segmentLength;
	public double _planeThickness;
	public double _marginWindows;
	public double _marginWindowsZ;
	public double _trackProxDist;
	public double _repos_tracks_step;
	public double _repos_tracks_step_max;
	public int _missedSegmentsMax;
	public double _trajectoryStep;
	public boolean _trajectoryFixedOffset;
	public boolean _snappedRail;

	public double _distPrintPoints;
	public double _smoothMargin;
	public String _selectionTrackPoint;
	public boolean _printRailLeft;
	public boolean _printRailRight;
	public boolean _printCentralLine;
	public boolean _printCenterLineAsPoints;

	public Params() {
		reset();
	}

	/**
	 * @return true when a trajectory file guides the detection
	 */
	public boolean hasTrajectory() {
		// The file system is checked on every call, so the result can change if the file is
		// created or deleted between calls; an empty or null path gives false without touching the
		// disk.
		return _trajectoryPath != null && _trajectoryPath.length() > 0 && new File(_trajectoryPath).exists();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		// Returns the same list as getDetectionPropertyList, built afresh from the current field
		// values.
		return getDetectionPropertyList();
	}

	/** The settings a user changes most: the track geometry, the segment length and the outputs. */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		String m = RailDetector.DETECTION_METHOD;
		// Each entry carries the current field value, so the list reflects the last reset or map
		// applied; the entries are grouped as algorithm settings first, then output settings.
		return new DetectionPropertyDefinition[] {
				new DetectionPropertyDefinition(m, "algorithm", ParamsDefinition.DISTANCE_TRACKS, "7", _distanceTracks, "m", true),
				new DetectionPropertyDefinition(m, "algorithm", ParamsDefinition.RAIL_TRACK_WIDTH, "7", _railTrackWidth, "m", true),
				new DetectionPropertyDefinition(m, "algorithm", ParamsDefinition.SEGMENT_LENGTH, "7", _segmentLength, "m", true),
				new DetectionPropertyDefinition(m, "algorithm", ParamsDefinition.MISSED_SEGMENTS_MAX, "4", _missedSegmentsMax, null, true),
				new DetectionPropertyDefinition(m, "algorithm", ParamsDefinition.EMBEDDED_RAIL, "101", _getEmbeddedRail, null, true),
				new DetectionPropertyDefinition(m, "output", ParamsDefinition.LINE_POINTS_DIST, "7", _distPrintPoints, "m", true),
				new DetectionPropertyDefinition(m, "output", ParamsDefinition.PRINT_CENTRAL_LINE, "101", _printCentralLine, null, true),
		};
	}

	@Override
	public void setDetectionParameters(Map<String, Object> p) {
		// A null map changes nothing, not even to defaults.
		if (p == null) return;
		/* Absent keys keep their current value. */
		_targetDir = string(p, ParamsDefinition.TARGET_DIR, _targetDir);
		_pointCloudSelection = string(p, ParamsDefinition.POINT_CLOUD_SELECTION, _pointCloudSelection);
		_trajectoryPath = string(p, ParamsDefinition.TRAJECTORY_PATH, _trajectoryPath);
		// The class lists are replaced only when their key is present; otherwise the earlier
		// arrays, null after reset, stay.
		String include = string(p, ParamsDefinition.CLASSIFICATION_INCLUDE, null);
		if (include != null) classificationInclude = ParametersUtils.getClassificationClasses(include);
		String exclude = string(p, ParamsDefinition.CLASSIFICATION_EXCLUDE, null);
		if (exclude != null) classificationExclude = ParametersUtils.getClassificationClasses(exclude);
		// A CRSCoordinate is taken as it is; a plain Coordinate is paired with the CRS text under
		// its own key, which is null when that key is absent; any other value leaves the earlier
		// coordinate in place.
		Object snapped = p.get(ParamsDefinition.SNAPPED_CENTER_COORDINATE);
		if (snapped instanceof CRSCoordinate) {
			_snappedCenterCoordinate = (CRSCoordinate) snapped;
		} else if (snapped instanceof Coordinate) {
			_snappedCenterCoordinate = new CRSCoordinate(string(p, ParamsDefinition.SNAPPED_CENTER_COORDINATE_CRS, null), (Coordinate) snapped);
		}
		_railTrackWidth = number(p, ParamsDefinition.RAIL_TRACK_WIDTH, _railTrackWidth);
		_distanceTracks = number(p, ParamsDefinition.DISTANCE_TRACKS, _distanceTracks);
		_variation_dist_tracks_max = number(p, ParamsDefinition.VARIATION_DIST_TRACKS_MAX, _variation_dist_tracks_max);
		_trackThickness = number(p, ParamsDefinition.TRACK_THICKNESS, _trackThickness);
		_railTrackContext = number(p, ParamsDefinition.RAIL_TRACK_CONTEXT, _railTrackContext);
		_diff_z_min = number(p, ParamsDefinition.DIFF_Z_MIN, _diff_z_min);
		_getEmbeddedRail = flag(p, ParamsDefinition.EMBEDDED_RAIL, _getEmbeddedRail);
		_repos_ground_margin_embedded = number(p, ParamsDefinition.REPOS_GROUND_MARGIN_EMBEDDED, _repos_ground_margin_embedded);
		_segmentLength = number(p, ParamsDefinition.SEGMENT_LENGTH, _segmentLength);
		_planeThickness = number(p, ParamsDefinition.PLANE_THICKNESS, _planeThickness);
		_marginWindows = number(p, ParamsDefinition.MARGIN_WINDOWS, _marginWindows);
		_marginWindowsZ = number(p, ParamsDefinition.MARGIN_WINDOWS_Z, _marginWindowsZ);
		_trackProxDist = number(p, ParamsDefinition.TRACK_PROX_DIST, _trackProxDist);
		_repos_tracks_step = number(p, ParamsDefinition.REPOS_TRACKS_STEP, _repos_tracks_step);
		_repos_tracks_step_max = number(p, ParamsDefinition.REPOS_TRACKS_STEP_MAX, _repos_tracks_step_max);
		// The parsed double is truncated toward zero, so a value of 2.9 gives 2 and -0.5 gives 0.
		_missedSegmentsMax = (int) number(p, ParamsDefinition.MISSED_SEGMENTS_MAX, _missedSegmentsMax);
		_trajectoryStep = number(p, ParamsDefinition.TRAJECTORY_STEP, _trajectoryStep);
		_trajectoryFixedOffset = flag(p, ParamsDefinition.TRAJECTORY_FIXED_OFFSET, _trajectoryFixedOffset);
		_snappedRail = flag(p, ParamsDefinition.SNAPPED_RAIL, _snappedRail);
		_distPrintPoints = number(p, ParamsDefinition.LINE_POINTS_DIST, _distPrintPoints);
		_smoothMargin = number(p, ParamsDefinition.SMOOTH_MARGIN, _smoothMargin);
		_selectionTrackPoint = string(p, ParamsDefinition.SELECTION_TRACK_POINT, _selectionTrackPoint);
		_printRailLeft = flag(p, ParamsDefinition.PRINT_RAIL_LEFT, _printRailLeft);
		_printRailRight = flag(p, ParamsDefinition.PRINT_RAIL_RIGHT, _printRailRight);
		_printCentralLine = flag(p, ParamsDefinition.PRINT_CENTRAL_LINE, _printCentralLine);
		_printCenterLineAsPoints = flag(p, ParamsDefinition.PRINT_CENTRAL_LINE_AS_POINTS, _printCenterLineAsPoints);
	}

	private static String string(Map<String, Object> p, String key, String current) {
		// A key mapped to null is treated like an absent key, so it cannot clear a field; any
		// other value is turned into text with toString.
		Object value = p.get(key);
		return value == null ? current : value.toString();
	}

	private static double number(Map<String, Object> p, String key, double current) {
		// Every number passes through its text form, so a Double and a String holding a number
		// reach Numbers alike, with the current value handed over as the fallback.
		return Numbers.getDouble(string(p, key, null), current);
	}

	private static boolean flag(Map<String, Object> p, String key, boolean current) {
		// Flags take the same text route as numbers, with the current flag as the fallback.
		return Numbers.getBoolean(string(p, key, null), current);
	}

	/** Standard gauge track, 5 m segments, the centre of the rail heads printed every metre. */
	@Override
	public void reset() {
		_targetDir = null;
		_pointCloudSelection = null;
		_trajectoryPath = null;
		classificationInclude = null;
		classificationExclude = null;
		_snappedCenterCoordinate = null;
		_railTrackWidth = 0.07;
		_distanceTracks = 1.435;
		_variation_dist_tracks_max = 0.05;
		_trackThickness = 0.15;
		_railTrackContext = 0.3;
		_diff_z_min = 0.05;
		_getEmbeddedRail = false;
		_repos_ground_margin_embedded = 0.1;
		_segmentLength = 5.0;
		_planeThickness = 0.2;
		_marginWindows = 0.3;
		_marginWindowsZ = 0.5;
		_trackProxDist = 0.1;
		_repos_tracks_step = 0.01;
		_repos_tracks_step_max = 0.2;
		_missedSegmentsMax = 2;
		_trajectoryStep = 5.0;
		_trajectoryFixedOffset = true;
		_snappedRail = false;
		_distPrintPoints = 1.0;
		_smoothMargin = 0.05;
		// The track point selection defaults to the centre constant of ParamsDefinition rather
		// than to null like the other text settings.
		_selectionTrackPoint = ParamsDefinition.SELECTION_TRACK_POINT_CENTER;
		// Both rails are printed by default, but the central line is not, neither as a line nor as
		// points.
		_printRailLeft = true;
		_printRailRight = true;
		_printCentralLine = false;
		_printCenterLineAsPoints = false;
	}
}
