/*
 * Holds the settings of the 3D template detection: template and result folders, search distance,
 * fit tolerance, angle step, the least matches, and whether selection files are written. The
 * constructor calls reset, which fills in the defaults. setDetectionParameters then overwrites
 * only the keys that are present in a map. getParameters builds such a map from a command line,
 * and getDetectionPropertyList publishes four of the current values as editable properties.
 */
package com.torvibex.app.ext.feature_detection.template3D;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;

import java.util.Map;
import java.util.TreeMap;

/**
 * Parameters of the 3D template detection: the folder of the templates, how far from the start
 * point to search, the distance at which a point fits a template line, the matches a projection
 * must reach and the result files.
 */
public class Params implements Parameters {

	protected String _templatesDir;
	protected String _resultsDir;
	protected double _searchDistance;
	protected double _tolerance;
	protected double _angleStep;
	/**
	 * The least share, from 0 to 1, of a template's samples that must have a point near them,
	 * matched against Projection's match IN.
	 */
	protected double _minMatchIN;
	protected double _minMatchOUT;
	protected String _detected_features_ovfpath;
	protected boolean _create_selection_allfeatures;
	protected String _selection_allfeatures_opspath;
	protected boolean _create_selection_perfeature;
	protected String _selection_perfeature_dirpath;

	protected static final String TEMPLATES_DIR = "templatedetector.templates_dirpath";
	protected static final String RESULTS_DIR = "detectedFeatures.results_target_dirpath";
	protected static final String SEARCH_DISTANCE = "templatedetector.search_distance";
	protected static final String TOLERANCE = "templatedetector.tolerance";
	protected static final String ANGLE_STEP = "templatedetector.angle_step";
	protected static final String MIN_MATCH_IN = "templatedetector.min_match_in";
	protected static final String MIN_MATCH_OUT = "templatedetector.min_match_out";
	protected static final String CREATE_OPS_ALL = "detector.create_ops_all";
	protected static final String CREATE_OPS_EACH = "detector.create_ops_each";

	/**
	 * These are the keys getParameters looks for on a command line; a key read in
	 * setDetectionParameters must also be listed here to be settable from the command line.
	 */
	private static final String[] KEYS = {TEMPLATES_DIR, RESULTS_DIR, SEARCH_DISTANCE, TOLERANCE, ANGLE_STEP, MIN_MATCH_IN,
			MIN_MATCH_OUT, CREATE_OPS_ALL, CREATE_OPS_EACH};

	public Params() {
		// Without this call the fields would start at Java's zero, null and false values rather
		// than at the defaults.
		reset();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		return getDetectionPropertyList();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		// The definitions are built again on each call from the fields, so they show any values
		// set by setDetectionParameters.
		return new DetectionPropertyDefinition[] {
				new DetectionPropertyDefinition("semi_automated", "algorithm", SEARCH_DISTANCE, "7", _searchDistance, "m", true),
				new DetectionPropertyDefinition("semi_automated", "algorithm", TOLERANCE, "7", _tolerance, "m", true),
				new DetectionPropertyDefinition("semi_automated", "algorithm", MIN_MATCH_IN, "7", _minMatchIN, null, true),
				new DetectionPropertyDefinition("semi_automated", "algorithm", MIN_MATCH_OUT, "7", _minMatchOUT, null, true),
		};
	}

	@Override
	public void setDetectionParameters(Map<String, Object> p) {
		// A null map leaves every value as it is.
		if (p == null) return;
		/* Absent keys keep their current value. */
		_templatesDir = string(p, TEMPLATES_DIR, _templatesDir);
		_resultsDir = string(p, RESULTS_DIR, _resultsDir);
		// An absent key yields a null string, and the current value is passed as the fallback, so
		// for example _searchDistance stays 1.0 when the key is missing.
		_searchDistance = Numbers.getDouble(string(p, SEARCH_DISTANCE, null), _searchDistance);
		_tolerance = Numbers.getDouble(string(p, TOLERANCE, null), _tolerance);
		_angleStep = Numbers.getDouble(string(p, ANGLE_STEP, null), _angleStep);
		_minMatchIN = Numbers.getDouble(string(p, MIN_MATCH_IN, null), _minMatchIN);
		_minMatchOUT = Numbers.getDouble(string(p, MIN_MATCH_OUT, null), _minMatchOUT);
		_create_selection_allfeatures = Numbers.getBoolean(string(p, CREATE_OPS_ALL, null), _create_selection_allfeatures);
		_create_selection_perfeature = Numbers.getBoolean(string(p, CREATE_OPS_EACH, null), _create_selection_perfeature);
	}

	/**
	 * Non-string values go through toString, so a Double 0.1 becomes "0.1" and is parsed back by
	 * the Numbers calls.
	 */
	private static String string(Map<String, Object> p, String key, String current) {
		Object value = p.get(key);
		return value == null ? current : value.toString();
	}

	/** Templates of the folder templates3D, 0.05 m fit, at least 70 % of each template met. */
	@Override
	public void reset() {
		_templatesDir = "templates3D";
		_resultsDir = ".";
		_searchDistance = 1.0;
		_tolerance = 0.05;
		_angleStep = 5.0;
		// With 0.7, a projection needs at least 70 of every 100 sampled template points to be met.
		_minMatchIN = 0.7;
		_minMatchOUT = 0.5;
		_detected_features_ovfpath = "result.ovf";
		_create_selection_allfeatures = false;
		_selection_allfeatures_opspath = "selection.ops";
		_create_selection_perfeature = false;
		_selection_perfeature_dirpath = "selections";
	}

	/**
	 * The parameters given on a command line ("-key:value").
	 * @param arguments the command line
	 * @return the values of the known keys that are given
	 */
	protected static Map<String, Object> getParameters(Arguments arguments) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		for (String key : KEYS) {
			String value = arguments.getValue(key);
			// Keys absent from the command line are left out of the map, so setDetectionParameters
			// keeps their current values.
			if (value != null) map.put(key, value);
		}
		return map;
	}
}
