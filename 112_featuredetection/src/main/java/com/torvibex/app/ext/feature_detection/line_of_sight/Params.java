/*
 * Holds the line-of-sight detection settings. reset sets the defaults: null paths and CRS, a
 * search distance of 50.0, a radius of 0.05, a thickness of 0.1 and false flags.
 * setDetectionParameters then overwrites each field from the map under its key constant, each in
 * its own try block, so a missing key or a value that fails to parse leaves that field as it was.
 * The classifiers read the radius and thickness from here.
 */
package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;

import java.util.Map;

public class Params implements Parameters {
	
	protected String _targetDir;
	protected String _targetCRS;
	protected String _extensionDir;
	protected String _positionsFilename;
	/**
	 * Filled from the FOV_CIRCLE key.
	 */
	boolean _circlePerimeter;
	
	protected double _searchDistanceMax;
	protected double _lineOfSightRadius;
	protected double _objectThickness;
	
	protected boolean _getSelection;
	
	/**
	 * Map keys read by setDetectionParameters and written by the detector's main methods.
	 */
	protected static String TARGET_DIR = "detectedFeatures.results_target_dirpath";
	protected static String TARGET_CRS = "detector.results_target_crs"; 
	protected static String EXTENSION_DIR = "detector.extension_directory";
	protected static String POSITION_FILENAME = "detector.points_path";
	
	protected static String POSITION = "line_of_sight_detector.position";
	protected static String POSITION_CRS = "line_of_sight_detector.position_crs";
	protected static String FOV_CIRCLE = "line_of_sight_detector.fov_circle";
	protected static String SEARCH_DISTANCE_MAX = "line_of_sight_detector.search_distance_max";
	protected static String LINE_OF_SIGHT_RADIUS = "line_of_sight_detector.line_of_sight_radius";
	protected static String OBJECT_THICKNESS = "line_of_sight_detector.object_thickness";
	protected static String GET_SELECTION = "line_of_sight_detector.get_selection";

	/**
	 * Starts with the defaults, so an empty parameter map still gives usable values.
	 */
	public Params() {
		reset();
	}
	
	
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		return null;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return null;
	}
	
	@Override
	public void setDetectionParameters(Map<String, Object> parameters) {
		try {
		// A missing key gives null from get, so toString throws; the empty catch keeps the current
		// value.
		_targetDir = parameters.get(TARGET_DIR).toString();
		}
		catch (Exception e){ 
		}
		try {
			
			_targetCRS = parameters.get(TARGET_CRS).toString();
		}
		catch (Exception e){ 
		}
		try {
		_extensionDir = parameters.get(EXTENSION_DIR).toString();
		}
		catch (Exception e){ 
		}
		try {
		_positionsFilename = parameters.get(POSITION_FILENAME).toString();
		}
		catch (Exception e){ 
		}
		try {
		// The current value is passed as the fallback, so an unreadable flag keeps it.
		_circlePerimeter = Numbers.getBoolean(parameters.get(FOV_CIRCLE).toString(), _circlePerimeter);
		}
		catch (Exception e){ 
		}
		try {
		// Any exception from getDouble is caught, leaving the previous distance in place.
		_searchDistanceMax = Numbers.getDouble(parameters.get(SEARCH_DISTANCE_MAX).toString());
		}
		catch (Exception e){ 
		}
		try {
		_lineOfSightRadius = Numbers.getDouble(parameters.get(LINE_OF_SIGHT_RADIUS).toString());
		}
		catch (Exception e){ 
		}
		try {
		_objectThickness = Numbers.getDouble(parameters.get(OBJECT_THICKNESS).toString());
		}
		catch (Exception e){ 
		}
		try {
		_getSelection = Numbers.getBoolean(parameters.get(GET_SELECTION).toString(), _getSelection);
		}
		catch (Exception e){
		}
	}	

	@Override
	public void reset() {
		_targetDir = null;
		_targetCRS = null;
		_extensionDir = null;
		_positionsFilename = null;
		_circlePerimeter = false;
		
		_searchDistanceMax = 50.0;
		// LineOfSightClassifier2 raises any radius below 0.2 to 0.2, so this default only takes
		// effect in LineOfSightClassifier.
		_lineOfSightRadius = 0.05;
		_objectThickness = 0.1;
		_getSelection = false;
	}
	
}
