/*
 * Holds the settings of the rutting detection. The constructor calls reset to fill every field
 * with its default, and setDetectionParameters then overwrites only the keys found in the map, so
 * the defaults stay in place for anything the map leaves out. Map values pass through string,
 * number and flag, which turn each value into text and hand the current value to Numbers as the
 * fallback. getDetectionPropertyList shows five of the fields with their current values, so it
 * reflects the latest map. Other classes of the package read the protected fields directly, for
 * example the windows and ground band in SingleTrajectoryReader.
 */
package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;

import java.util.Map;

/**
 * Parameters of the rutting detection: the trajectory and the strips beside it (or areas of
 * interest) that are scanned, the angle measured (across the trajectory, along it or absolute),
 * the angle from which a slope is rutting, the grid of the measures and the outputs.
 */
public class Params implements Parameters {

	protected String _targetDirectory;
	protected String _targetCRS;
	protected String _extensionDir;
	protected String _trajectoryPath;
	protected String _trajectoryAreasPath;
	protected String _areasOfInterestPath;
	protected double _marginLeftMin;
	protected double _marginLeftMax;
	protected double _marginRightMin;
	protected double _marginRightMax;
	protected double _trajectorySectionSize;
	protected int _angleOfInterest;
	protected double _rutting_minAngle;
	protected double _gridCellSize;
	protected double _winParallel;
	protected double _winPerpend;
	protected int _minNumPtsContext;
	protected double _groundOffset;
	protected double _groundThickness;
	protected boolean _getClusters;
	protected int _clustering_minNumCells;
	protected boolean _saveOPAPerArea;
	protected boolean _saveOPAAllAreas;
	protected boolean _saveOPSPerArea;
	protected boolean _saveOPSPerCluster;
	protected boolean _saveOPSRutting;

	/**
	 * Starting from reset means a map given later only needs the keys it changes.
	 */
	public Params() {
		reset();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		// No measure-function properties are declared, so callers get null and not an empty array.
		return null;
	}

	/** The main settings of the method "rutting". */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		// Each entry carries the field's current value, so calling this after
		// setDetectionParameters shows the applied settings and not the defaults.
		return new DetectionPropertyDefinition[] {
				new DetectionPropertyDefinition("rutting", "algorithm", ParamsDefinition.MIN_ANGLE, "7", _rutting_minAngle, "deg", true),
				new DetectionPropertyDefinition("rutting", "algorithm", ParamsDefinition.GRID_CELL_SIZE, "7", _gridCellSize, "m", true),
				new DetectionPropertyDefinition("rutting", "algorithm", ParamsDefinition.MARGIN_LEFT_MAX, "7", _marginLeftMax, "m", true),
				new DetectionPropertyDefinition("rutting", "algorithm", ParamsDefinition.MARGIN_RIGHT_MAX, "7", _marginRightMax, "m", true),
				new DetectionPropertyDefinition("rutting", "output", ParamsDefinition.GET_CLUSTERS, "101", _getClusters, null, true),
		};
	}

	@Override
	public void setDetectionParameters(Map<String, Object> p) {
		// A null map changes no field.
		if (p == null) return;
		/* Absent keys keep their current value. */
		_targetDirectory = string(p, ParamsDefinition.TARGET_DIRECTORY, _targetDirectory);
		_targetCRS = string(p, ParamsDefinition.TARGET_CRS, _targetCRS);
		_extensionDir = string(p, ParamsDefinition.EXTENSION_DIRECTORY, _extensionDir);
		_trajectoryPath = string(p, ParamsDefinition.TRAJECTORY_PATH, _trajectoryPath);
		_trajectoryAreasPath = string(p, ParamsDefinition.TRAJECTORY_AREAS_PATH, _trajectoryAreasPath);
		_areasOfInterestPath = string(p, ParamsDefinition.AREAS_OF_INTEREST_PATH, _areasOfInterestPath);
		_marginLeftMin = number(p, ParamsDefinition.MARGIN_LEFT_MIN, _marginLeftMin);
		_marginLeftMax = number(p, ParamsDefinition.MARGIN_LEFT_MAX, _marginLeftMax);
		_marginRightMin = number(p, ParamsDefinition.MARGIN_RIGHT_MIN, _marginRightMin);
		_marginRightMax = number(p, ParamsDefinition.MARGIN_RIGHT_MAX, _marginRightMax);
		_trajectorySectionSize = number(p, ParamsDefinition.TRAJECTORY_SECTION_SIZE, _trajectorySectionSize);
		// The cast truncates, so 2.7 becomes 2 (ABSOLUTE_ANGLE); SingleTrajectoryReader measures
		// the angle across the trajectory for any value other than FORWARD_ANGLE or
		// ABSOLUTE_ANGLE.
		_angleOfInterest = (int) number(p, ParamsDefinition.ANGLE_OF_INTEREST, _angleOfInterest);
		_rutting_minAngle = number(p, ParamsDefinition.MIN_ANGLE, _rutting_minAngle);
		_gridCellSize = number(p, ParamsDefinition.GRID_CELL_SIZE, _gridCellSize);
		_winParallel = number(p, ParamsDefinition.WIN_PARALLEL, _winParallel);
		_winPerpend = number(p, ParamsDefinition.WIN_PERPENDICULAR, _winPerpend);
		// SingleTrajectoryReader needs at least max(3, this value) points in a window, so values
		// below 3 act as 3.
		_minNumPtsContext = (int) number(p, ParamsDefinition.MIN_POINTS_CONTEXT, _minNumPtsContext);
		_groundOffset = number(p, ParamsDefinition.GROUND_OFFSET, _groundOffset);
		_groundThickness = number(p, ParamsDefinition.GROUND_THICKNESS, _groundThickness);
		_getClusters = flag(p, ParamsDefinition.GET_CLUSTERS, _getClusters);
		_clustering_minNumCells = (int) number(p, ParamsDefinition.CLUSTERING_MIN_CELLS, _clustering_minNumCells);
		_saveOPAPerArea = flag(p, ParamsDefinition.SAVE_OPA_PER_AREA, _saveOPAPerArea);
		_saveOPAAllAreas = flag(p, ParamsDefinition.SAVE_OPA_ALL_AREAS, _saveOPAAllAreas);
		_saveOPSPerArea = flag(p, ParamsDefinition.SAVE_OPS_PER_AREA, _saveOPSPerArea);
		_saveOPSPerCluster = flag(p, ParamsDefinition.SAVE_OPS_PER_CLUSTER, _saveOPSPerCluster);
		_saveOPSRutting = flag(p, ParamsDefinition.SAVE_OPS_RUTTING, _saveOPSRutting);
	}

	/**
	 * An absent key or a null value keeps the current value; any other object, such as a Double or
	 * a Boolean, is used through its toString.
	 */
	private static String string(Map<String, Object> p, String key, String current) {
		Object value = p.get(key);
		return value == null ? current : value.toString();
	}

	/**
	 * Passing null here turns an absent key into a null string, which leaves the choice of the
	 * current value to Numbers.getDouble.
	 */
	private static double number(Map<String, Object> p, String key, double current) {
		return Numbers.getDouble(string(p, key, null), current);
	}

	private static boolean flag(Map<String, Object> p, String key, boolean current) {
		return Numbers.getBoolean(string(p, key, null), current);
	}

	/** Strips 0 to 2 m beside the trajectory, rutting from 5 degrees across it, 0.25 m cells. */
	@Override
	public void reset() {
		_targetDirectory = null;
		_targetCRS = null;
		_extensionDir = null;
		_trajectoryPath = null;
		_trajectoryAreasPath = null;
		_areasOfInterestPath = null;
		// Strips reach from 0 to 2 m on each side of the trajectory.
		_marginLeftMin = 0.0;
		_marginLeftMax = 2.0;
		_marginRightMin = 0.0;
		_marginRightMax = 2.0;
		_trajectorySectionSize = 20.0;
		// By default the angle is measured across the trajectory.
		_angleOfInterest = RuttingClassifier.RUTTING_ANGLE;
		_rutting_minAngle = 5.0;
		_gridCellSize = 0.25;
		// With both windows at 0.5, SingleTrajectoryReader buckets its points in 0.5 m squares,
		// max(0.01, max(0.5, 0.5)).
		_winParallel = 0.5;
		_winPerpend = 0.5;
		_minNumPtsContext = 5;
		// Ground band in SingleTrajectoryReader: the trajectory height plus 2.0 ± 0.25, which
		// gives 1.75 to 2.25 above the projected trajectory point.
		_groundOffset = 2.0;
		_groundThickness = 0.5;
		_getClusters = true;
		_clustering_minNumCells = 2;
		// By default only the rutting selection is saved; the other outputs are off.
		_saveOPAPerArea = false;
		_saveOPAAllAreas = false;
		_saveOPSPerArea = false;
		_saveOPSPerCluster = false;
		_saveOPSRutting = true;
	}
}
