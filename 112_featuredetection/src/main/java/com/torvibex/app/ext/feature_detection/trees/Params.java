/*
 * Holds the settings of a tree detector that works on point clouds: trunk and crown slicing, a
 * trajectory corridor, ground scanning, grid and histogram cells, tree validation limits, output
 * flags and classification filters. The constructor calls reset so every field starts from a
 * default, and setDetectionParameters then overlays values from a string-keyed map. Each value is
 * read on its own, so a missing or unreadable entry usually keeps the value already held. The two
 * property-list methods export the current values as DetectionPropertyDefinition arrays, tagged
 * with an "output", "algorithm" or "filtering" category.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Params implements Parameters {
	
	/**
	 * Defaults to 1.0 in reset and appears in the "output" category of both property lists, not
	 * under "algorithm".
	 */
	protected double _offsetFromGround;
	
	protected double _searchRadius;
	
	protected double _trunkSliceThickness;
	
	protected double _trunkProxDist;

	protected double _crownSliceThickness;
	
	protected double _crownProxDist;
	
	protected double _crownMaxRadius;
	
	protected double _crownStep;
	
	protected double _crownMaxGap;
	
	/**
	 * Holds a calculation method name as text; defaults to ParamsDefinition.CROWN_DIAMETER_MEDIAN,
	 * and the property lists offer the choices from ParamsDefinition.getCalculationMethods().
	 */
	protected String _crownDiameterCalculation;
	
	protected double _relTrunkMax;
	
	protected double _relTrunkMin;
	
	/**
	 * Boolean read with the current value passed to Numbers.getBoolean together with the map text.
	 */
	protected boolean _getSelection;
	
	protected String _targetSelectionPath;
	
	protected boolean _getPointCloud;
	
	protected String _pointsOfInterestPath;
	
	/**
	 * Taken from the map by a direct cast rather than parsed from text, so the map must carry a
	 * SeedPointPointer[] object under this key.
	 */
	protected SeedPointPointer[] _seedPointPointers;
	
	protected String _areasOfInterestPath;
	
	/**
	 * May come from the map either as a Coordinate[] or as a single Coordinate, which is wrapped
	 * into a one-element array.
	 */
	protected Coordinate[] _testCoordinates;
	
	protected String _testCoordinatesCRS;
	
	protected String _targetDirPath;
	
	protected String _targetCRS;
	
	protected String _extensionDir;
	
	protected String _trajectoryPath;

	protected String _trajectoryAreasPath;
	
	protected double _trajectory_left_max;
	
	/**
	 * Declared as a boxed Double, unlike _trajectory_left_max; reset and setDetectionParameters
	 * assign plain numbers to it through autoboxing.
	 */
	protected Double _trajectory_left_min;
	
	protected double _trajectory_right_max;
	
	/**
	 * Boxed Double like _trajectory_left_min, filled the same way through autoboxing.
	 */
	protected Double _trajectory_right_min;
	
	protected double _trajectorySection;
	
	protected double _ground_from_trajectory;
	
	protected double _ground_scan_min;
	
	protected double _ground_scan_max;
	
	protected double _grid_cell_size;
	
	/**
	 * Integer count read through Numbers.getInteger, with the current value passed alongside the
	 * map text.
	 */
	protected int _grid_cell_pts_min;
	
	protected double _histogramCell;
	
	protected int _histogramPtsMin;
	
	protected double _trunkMaxDiam;
	
	protected double _distBetweenTrunksMin;
	
	protected boolean _validate_trees;

	protected double _trunk_height_min;

	protected double _trunk_offset_from_ground_max;

	protected double _tree_height_min;

	protected double _crown_diam_min;

	/**
	 * Stored in the form returned by Percents.convertFromPercent; getDetectionPropertyList turns
	 * it back with convertToPercent and shows it with a "%" unit.
	 */
	protected double _trunk_clean_neigh_percent;
	
	protected boolean _displayTreeHeight;
	
	protected boolean _displayTreeDiameter;
	
	protected boolean _displayTrunkHeight;
	
	protected boolean _displayTrunkDiameter;
	
	/**
	 * Set to true only by setTestCase; reset does not touch it, so once set it stays true for the
	 * life of the object.
	 */
	protected boolean _testingCase = false;
	
	/**
	 * Classification classes parsed by ParametersUtils from the raw key
	 * "detector.classification_classes_include"; null until a readable value arrives, and reset
	 * sets it back to null.
	 */
	protected Integer[] classificationInclude;
	/**
	 * Filled the same way from "detector.classification_classes_exclude" and also cleared by
	 * reset.
	 */
	protected Integer[] classificationExclude;
	
	/**
	 * An empty string read from the map is turned into null, so null is the only "not set" state.
	 */
	protected String _pointCloudSelection;
	
	/**
	 * Calling reset here means every field, apart from _testingCase, holds a defined default
	 * before any map is applied.
	 */
	public Params() {
		reset();
	}
	
	/**
	 * Each key is read in its own try block. A missing key makes get return null, and the toString
	 * call on it throws; an unparsable number throws inside Numbers. In both cases the exception
	 * is swallowed and that field keeps its prior value, while the other keys are still read. The
	 * cast-based keys, SEED_POINT_POINTERS and TEST_COORDINATES, behave differently, because
	 * casting null succeeds and assigns null.
	 */
	@Override
	public void setDetectionParameters(Map<String,Object> parameters) {
		try {_offsetFromGround = Numbers.getDouble(parameters.get(ParamsDefinition.OFFSET_FROM_GROUND).toString());} catch (Exception e) {}
		try {_searchRadius = Numbers.getDouble(parameters.get(ParamsDefinition.SEARCH_RADIUS).toString());} catch (Exception e) {}
		try {_trunkSliceThickness = Numbers.getDouble(parameters.get(ParamsDefinition.TRUNK_SLICE_THICKNESS).toString());} catch (Exception e) {}
		try {_trunkProxDist = Numbers.getDouble(parameters.get(ParamsDefinition.TRUNK_PROX_DIST).toString());} catch (Exception e) {}
		try {_crownSliceThickness = Numbers.getDouble(parameters.get(ParamsDefinition.CROWN_SLICE_THICKNESS).toString());} catch (Exception e) {}
		try {_crownProxDist = Numbers.getDouble(parameters.get(ParamsDefinition.CROWN_PROX_DIST).toString());} catch (Exception e) {}
		try {_crownMaxRadius = Numbers.getDouble(parameters.get(ParamsDefinition.CROWN_MAX_RADIUS).toString());} catch (Exception e) {}
		try {_crownStep = Numbers.getDouble(parameters.get(ParamsDefinition.CROWN_STEP).toString());} catch (Exception e) {}
		try {_crownMaxGap = Numbers.getDouble(parameters.get(ParamsDefinition.CROWN_MAX_GAP).toString());} catch (Exception e) {}
		// A readable but empty method name leaves the previous calculation method in place instead
		// of storing "".
		try {String calcMethod = parameters.get(ParamsDefinition.CROWN_DIAMETER_CALCULATION).toString();
		if (calcMethod!=null && !calcMethod.isEmpty()) {
			_crownDiameterCalculation = calcMethod;
		}} catch (Exception e) {}
		try {_relTrunkMax = Numbers.getDouble(parameters.get(ParamsDefinition.REL_TRUNK_MAX).toString());} catch (Exception e) {}
		try {_relTrunkMin = Numbers.getDouble(parameters.get(ParamsDefinition.REL_TRUNK_MIN).toString());} catch (Exception e) {}
		try {_getSelection = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_SELECTION_PER_FEATURE).toString(),_getSelection);} catch (Exception e) {}
		// Only a non-empty path replaces the stored one; an empty string keeps the previous path.
		try {String targetSelectionPath = parameters.get(ParamsDefinition.TARGET_SELECTION_PATH).toString();
		if (targetSelectionPath!=null && !targetSelectionPath.isEmpty()) {
			_targetSelectionPath = targetSelectionPath;
		}} catch (Exception e) {}
		
		try {_getPointCloud = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_POINT_CLOUD).toString(),_getPointCloud);} catch (Exception e) {}
		// Unlike the selection path above, this entry has no emptiness check, so an empty string
		// is stored as it is.
		try {_pointsOfInterestPath = parameters.get(ParamsDefinition.POINTS_OF_INTEREST).toString();} catch (Exception e) {}
		// If the key is missing, the cast of null succeeds and clears any previous seed pointers;
		// a value of another type throws ClassCastException, which is swallowed and leaves the
		// field unchanged.
		try {_seedPointPointers = (SeedPointPointer[])parameters.get(ParamsDefinition.SEED_POINT_POINTERS);} catch (Exception e) {}
		try {_areasOfInterestPath = parameters.get(ParamsDefinition.AREAS_OF_INTEREST).toString();} catch (Exception e) {}
		// First attempt: the map value is a Coordinate[]. A single Coordinate fails this cast and
		// the field is left as it was; a missing key sets the field to null.
		try {
			_testCoordinates = (Coordinate[])parameters.get(ParamsDefinition.TEST_COORDINATES);
		} catch (Exception e) {}
		// Second attempt: the map value is a single Coordinate. For example, passing one
		// Coordinate c makes the first cast fail, then this block stores {c}. Passing an array
		// makes this cast fail instead, so the array from the first block stays in place.
		try {
			Coordinate coord = (Coordinate)parameters.get(ParamsDefinition.TEST_COORDINATES);
			if (coord!=null) {
				_testCoordinates = new Coordinate[] {coord};
			}
		} catch (Exception e) {}
		try {_testCoordinatesCRS = parameters.get(ParamsDefinition.TEST_COORDINATES_CRS).toString();} catch (Exception e) {}
		try {_targetDirPath = parameters.get(ParamsDefinition.TARGET_DIRPATH).toString();} catch (Exception e) {}
		try {_targetCRS = parameters.get(ParamsDefinition.TARGET_CRS).toString();} catch (Exception e) {}
		try {_extensionDir = parameters.get(ParamsDefinition.EXTENSION_DIR).toString();} catch (Exception e) {}
		try {_trajectoryPath = parameters.get(ParamsDefinition.TRAJECTORY_PATH).toString();} catch (Exception e) {}
		try {_trajectoryAreasPath = parameters.get(ParamsDefinition.TRAJECTORY_AREAS_PATH).toString();} catch (Exception e) {}
		try {_trajectory_left_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_LEFT_MAX).toString());} catch (Exception e) {}
		// The parsed number is autoboxed into the Double field.
		try {_trajectory_left_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_LEFT_MIN).toString());} catch (Exception e) {}
		try {_trajectory_right_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_RIGHT_MAX).toString());} catch (Exception e) {}
		try {_trajectory_right_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_RIGHT_MIN).toString());} catch (Exception e) {}
		try {_trajectorySection = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_SECTION).toString());} catch (Exception e) {}
		try {_ground_from_trajectory = Numbers.getDouble(parameters.get(ParamsDefinition.GROUND_FROM_TRAJECTORY).toString());} catch (Exception e) {}
		try {_ground_scan_min = Numbers.getDouble(parameters.get(ParamsDefinition.GROUND_SCAN_MIN).toString());} catch (Exception e) {}
		try {_ground_scan_max = Numbers.getDouble(parameters.get(ParamsDefinition.GROUND_SCAN_MAX).toString());} catch (Exception e) {}
		try {_grid_cell_size = Numbers.getDouble(parameters.get(ParamsDefinition.GRID_CELL_SIZE).toString());} catch (Exception e) {}
		// The current count is passed to Numbers.getInteger together with the text read from the
		// map.
		try {_grid_cell_pts_min = Numbers.getInteger(parameters.get(ParamsDefinition.GRID_CELL_PTS_MIN).toString(),_grid_cell_pts_min);} catch (Exception e) {}
		try {_histogramCell = Numbers.getDouble(parameters.get(ParamsDefinition.HISTOGRAM_CELL_SIZE).toString());} catch (Exception e) {}
		try {_histogramPtsMin = Numbers.getInteger(parameters.get(ParamsDefinition.HISTOGRAM_CELL_PTS_MIN).toString(),_histogramPtsMin);} catch (Exception e) {}
		try {_trunkMaxDiam = Numbers.getDouble(parameters.get(ParamsDefinition.TRUNK_DIAM_MAX).toString());} catch (Exception e) {}
		try {_distBetweenTrunksMin = Numbers.getDouble(parameters.get(ParamsDefinition.DIST_BETWEEN_TRUNKS_MIN).toString());} catch (Exception e) {}
		try {_validate_trees = Numbers.getBoolean(parameters.get(ParamsDefinition.VALIDATE_TREES).toString(),_validate_trees);} catch (Exception e) {}
		try {_trunk_height_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRUNK_HEIGHT_MIN).toString());} catch (Exception e) {}
		try {_trunk_offset_from_ground_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRUNK_OFFSET_FROM_GROUND_MAX).toString());} catch (Exception e) {}
		try {_tree_height_min = Numbers.getDouble(parameters.get(ParamsDefinition.TREE_HEIGHT_MIN).toString());} catch (Exception e) {}
		try {_crown_diam_min = Numbers.getDouble(parameters.get(ParamsDefinition.CROWN_DIAM_MIN).toString());} catch (Exception e) {}
		try {_trunk_clean_neigh_percent = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.TRUNK_CLEAN_NEIGH_PERCENT).toString()));} catch (Exception e) {}

		try {_displayTreeHeight = Numbers.getBoolean(parameters.get(ParamsDefinition.DISPLAY_TREE_HEIGHT).toString(),_displayTreeHeight);} catch (Exception e) {}
		try {_displayTreeDiameter = Numbers.getBoolean(parameters.get(ParamsDefinition.DISPLAY_TREE_DIAMETER).toString(),_displayTreeDiameter);} catch (Exception e) {}
		try {_displayTrunkHeight = Numbers.getBoolean(parameters.get(ParamsDefinition.DISPLAY_TRUNK_HEIGHT).toString(),_displayTrunkHeight);} catch (Exception e) {}
		try {_displayTrunkDiameter = Numbers.getBoolean(parameters.get(ParamsDefinition.DISPLAY_TRUNK_DIAMETER).toString(),_displayTrunkDiameter);} catch (Exception e) {}
		
		// Uses literal key strings rather than ParamsDefinition constants; they must match the
		// property names declared at the end of both property lists.
		try {this.classificationInclude=ParametersUtils.getClassificationClasses(
				parameters.get("detector.classification_classes_include").toString());
		} catch (Exception e) {}
		try {this.classificationExclude=ParametersUtils.getClassificationClasses(
				parameters.get("detector.classification_classes_exclude").toString());
		} catch (Exception e) {}
		// A present but empty selection becomes null; a missing key throws on toString and keeps
		// the previous selection.
		try {
			this._pointCloudSelection = parameters.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
			if(_pointCloudSelection.isEmpty()){
				_pointCloudSelection=null;
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void reset() {
		_offsetFromGround = 1.0;
		_searchRadius = 0.5;
		_trunkSliceThickness = 0.2;
		_trunkProxDist = 0.03;
		_crownSliceThickness = 0.5;
		_crownProxDist = 0.15;
		_crownMaxRadius = 10.0;
		_crownStep = 0.5;
		_crownMaxGap = 0.5;
		_crownDiameterCalculation = ParamsDefinition.CROWN_DIAMETER_MEDIAN;
		_relTrunkMax = 2.0;
		_relTrunkMin = 0.5;
		_getSelection = false;
		_targetSelectionPath = null;
		_getPointCloud = false;

		_pointsOfInterestPath = null;
		_seedPointPointers = null;
		_areasOfInterestPath = null;
		_testCoordinates = null;
		_testCoordinatesCRS = null;
		_targetDirPath = null;
		_targetCRS = null;
		_extensionDir = null;

		_trajectoryPath = null;
		_trajectoryAreasPath = null;
		_trajectory_left_max = 10.0;
		// Assigning the literal 0.0 autoboxes it into the Double field.
		_trajectory_left_min = 0.0;
		_trajectory_right_max = 10.0;
		_trajectory_right_min = 0.0;
		_trajectorySection = 5.0;
		_ground_scan_min = 0.5;
		_ground_scan_max = 2.0;
		_ground_from_trajectory = 0.0;
		
		_grid_cell_size = 2.0;
		_grid_cell_pts_min = 50;
		_histogramCell = 0.1;
		_histogramPtsMin = 50;
		_trunkMaxDiam = 0.5;
		_distBetweenTrunksMin = 1.0;
		_validate_trees = false;
		_trunk_height_min = 1.0;
		_trunk_offset_from_ground_max = 1.0;
		_tree_height_min = 5.0;
		_crown_diam_min = 1.0;
		// Already in converted form, matching what setDetectionParameters stores after
		// Percents.convertFromPercent.
		_trunk_clean_neigh_percent = 0.5;
		
		_displayTreeHeight = true;
		_displayTreeDiameter = true;
		_displayTrunkHeight = true;
		_displayTrunkDiameter = true;
		
		this.classificationInclude = null;
		this.classificationExclude = null;
		this._pointCloudSelection=null;
	}
	
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		List<DetectionPropertyDefinition> def = new ArrayList<DetectionPropertyDefinition>();
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.OFFSET_FROM_GROUND, "7", _offsetFromGround, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.SEARCH_RADIUS, "7", _searchRadius, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.TREE_HEIGHT_MIN, "7", _tree_height_min, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.TRUNK_SLICE_THICKNESS, "7", _trunkSliceThickness, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.TRUNK_PROX_DIST, "7", _trunkProxDist, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.CROWN_SLICE_THICKNESS, "7", _crownSliceThickness, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.CROWN_PROX_DIST, "7", _crownProxDist, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.CROWN_MAX_RADIUS, "7", _crownMaxRadius, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.CROWN_STEP, "7", _crownStep, "m", true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.CROWN_MAX_GAP, "7", _crownMaxGap, "m", true));
		// This constructor form takes the list of allowed method names instead of a unit.
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.CROWN_DIAMETER_CALCULATION, "10", _crownDiameterCalculation, true,ParamsDefinition.getCalculationMethods()));
		// The relative trunk bounds are passed with a null unit, unlike the metre-valued entries
		// above.
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.REL_TRUNK_MAX, "7", _relTrunkMax, null, true));
		def.add(new DetectionPropertyDefinition("algorithm", ParamsDefinition.REL_TRUNK_MIN, "7", _relTrunkMin, null, true));
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.DISPLAY_TREE_HEIGHT, "1", _displayTreeHeight, null,true));
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.DISPLAY_TREE_DIAMETER, "1", _displayTreeDiameter, null,true));
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.DISPLAY_TRUNK_HEIGHT, "1", _displayTrunkHeight, null,true));
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.DISPLAY_TRUNK_DIAMETER, "1", _displayTrunkDiameter, null,true));
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.GET_SELECTION_PER_FEATURE, "1", _getSelection,null,true));
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.GET_POINT_CLOUD, "1", _getPointCloud,null,true));
		
		//Point cloud selection
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
		        "detector.classification_classes_title", "9", null, null, true));

		// The property name must equal the raw key that setDetectionParameters reads for
		// classificationInclude.
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
		        null, "detector.classification_classes_include", "104", "", null, true,true, null, null));
		
		// The property name must equal the raw key that setDetectionParameters reads for
		// classificationExclude.
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
		        null, "detector.classification_classes_exclude", "104", "", null, true,true, null, null));
		return def.toArray(new DetectionPropertyDefinition[def.size()]);
	}
	
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		List<DetectionPropertyDefinition> def = new ArrayList<DetectionPropertyDefinition>();
		
		def.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.OFFSET_FROM_GROUND, "7", _offsetFromGround, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.SEARCH_RADIUS, "7", _searchRadius, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.TRUNK_SLICE_THICKNESS, "7", _trunkSliceThickness, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.TRUNK_PROX_DIST, "7", _trunkProxDist, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.CROWN_SLICE_THICKNESS, "7", _crownSliceThickness, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.CROWN_PROX_DIST, "7", _crownProxDist, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.CROWN_MAX_RADIUS, "7", _crownMaxRadius, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.CROWN_STEP, "7", _crownStep, "m", true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.CROWN_MAX_GAP, "7", _crownMaxGap, "m", true));
		// Uses the longer constructor form so that the allowed calculation methods can be
		// attached.
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, ParamsDefinition.CROWN_DIAMETER_CALCULATION, "10", _crownDiameterCalculation, null, true,false,ParamsDefinition.getCalculationMethods(), null));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.REL_TRUNK_MAX, "7", _relTrunkMax, null, true));
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.REL_TRUNK_MIN, "7", _relTrunkMin, null, true));
		def.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.GET_SELECTION_PER_FEATURE, "1", _getSelection,null,true));
		// Exposes the selection path, which can be null after reset.
		def.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.TARGET_SELECTION_PATH, "9", _targetSelectionPath,null,false));
		// This entry uses the constructor without a mode tag.
		def.add(new DetectionPropertyDefinition("output", ParamsDefinition.GET_POINT_CLOUD, "1", _getPointCloud,null,true));

        def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.POINTS_OF_INTEREST, "9", _pointsOfInterestPath,null,false));
        // Passes the Coordinate[] itself as the value, with the type string "Coord3dDouble"; it is
        // null unless set through the map.
        def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TEST_COORDINATES, "Coord3dDouble", _testCoordinates,null,false));
        def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TEST_COORDINATES_CRS, "9", _testCoordinatesCRS,null,false));
        def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_DIRPATH, "9", _targetDirPath,null,false));
        def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_CRS, "9", _targetCRS,null,false));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_PATH, "9", _trajectoryPath,null,false));
		// The four trajectory extents go out as metres; the two min values are boxed Doubles, so
		// they reach the constructor as objects.
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_LEFT_MAX, "7", _trajectory_left_max, "m",false));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_LEFT_MIN, "7", _trajectory_left_min, "m",false));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_RIGHT_MAX, "7", _trajectory_right_max, "m",false));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_RIGHT_MIN, "7", _trajectory_right_min, "m",false));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_SECTION, "7", _trajectorySection, "m",false));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_FROM_TRAJECTORY, "7", _ground_from_trajectory, "m",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_SCAN_MIN, "7", _ground_scan_min, "m",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_SCAN_MAX, "7", _ground_scan_max, "m",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GRID_CELL_SIZE, "7", _grid_cell_size, "m",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GRID_CELL_PTS_MIN, "4", _grid_cell_pts_min, "#",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.HISTOGRAM_CELL_SIZE, "7", _histogramCell, "m",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.HISTOGRAM_CELL_PTS_MIN, "4", _histogramPtsMin, "#",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRUNK_DIAM_MAX, "7", _trunkMaxDiam, "m",true));
		def.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.DIST_BETWEEN_TRUNKS_MIN, "7", _distBetweenTrunksMin, "m",true));
		// The VALIDATE_TREES entry names four related properties: the trunk height, trunk offset,
		// tree height and crown diameter minimums that follow it. TRUNK_CLEAN_NEIGH_PERCENT is not
		// among them.
		def.add(new DetectionPropertyDefinition("semi_automated", "filtering", null, ParamsDefinition.VALIDATE_TREES, "1", _validate_trees, null,true,false,null,
				new String[] {ParamsDefinition.TRUNK_HEIGHT_MIN, ParamsDefinition.TRUNK_OFFSET_FROM_GROUND_MAX, ParamsDefinition.TREE_HEIGHT_MIN, ParamsDefinition.CROWN_DIAM_MIN}));
		def.add(new DetectionPropertyDefinition("semi_automated", "filtering", ParamsDefinition.TRUNK_HEIGHT_MIN, "7", _trunk_height_min, "m",true));
		def.add(new DetectionPropertyDefinition("semi_automated", "filtering", ParamsDefinition.TRUNK_OFFSET_FROM_GROUND_MAX, "7", _trunk_offset_from_ground_max, "m",true));
		def.add(new DetectionPropertyDefinition("semi_automated", "filtering", ParamsDefinition.TREE_HEIGHT_MIN, "7", _tree_height_min, "m",true));
		def.add(new DetectionPropertyDefinition("semi_automated", "filtering", ParamsDefinition.CROWN_DIAM_MIN, "7", _crown_diam_min, "m",true));
		// Converted back to percent so that the value shown matches the percent value that
		// setDetectionParameters expects in the map.
		def.add(new DetectionPropertyDefinition("semi_automated", "filtering", ParamsDefinition.TRUNK_CLEAN_NEIGH_PERCENT, "7", Percents.convertToPercent(_trunk_clean_neigh_percent), "%", true));
		
		//Point cloud selection
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
		        "detector.classification_classes_title", "9", null, null, true));

		
		// Its property name must match the raw key "detector.classification_classes_include" used
		// when reading the map.
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
		        null, "detector.classification_classes_include", "104", "", null, true,true, null, null));
		
		// Its property name must match the raw key "detector.classification_classes_exclude" used
		// when reading the map.
		def.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
		        null, "detector.classification_classes_exclude", "104", "", null, true,true, null, null));
		
		return def.toArray(new DetectionPropertyDefinition[def.size()]);
	}
	
	/**
	 * Turns on both the test flag and tree validation. A later reset restores _validate_trees to
	 * false but leaves _testingCase true, and a later map carrying VALIDATE_TREES can override the
	 * validation flag.
	 */
	protected void setTestCase() {
		_testingCase = true;
		_validate_trees = true;
	}
	
}
