package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parameters of the road clearance detection: the areas or lines of interest and the trajectory,
 * how results are grouped (clusters of clearance pixels or ranges: one result per area or line),
 * the ground reference the clearance is measured from, the pixel grid and slices the points are
 * sorted in, and the optional outputs.
 */
public class Params implements Parameters {

	/** The group-by value of clusters of clearance pixels, as the clearance checker stores it. */
	public static final String GROUP_BY_METHOD_CLUSTERS = DetectionParameters.GROUP_BY_CLUSTERS;
	/** The group-by value of ranges (one clearance per area or line of interest). */
	public static final String GROUP_BY_METHOD_RANGES = DetectionParameters.GROUP_BY_RANGES;

	/** The ground is the lowest dense slice of the points of a pixel. */
	public static final String GROUND_REFERENCE_BY_POINTCLOUD = DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD;
	/** The ground is the first dense slice of the points of a pixel below the trajectory. */
	public static final String GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY = DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY;
	/** The ground is the trajectory plus an offset. */
	public static final String GROUND_REFERENCE_BY_TRAJECTORY = DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_TRAJECTORY;
	/** The ground is a fixed height. */
	public static final String GROUND_REFERENCE_BY_FIXED_HEIGHT = DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_FIXED_HEIGHT;
	/** The ground is the lines of interest themselves. */
	public static final String GROUND_REFERENCE_BY_LINES_OF_INTEREST = DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_LINES_OF_INTEREST;

	/** The reference option of one area (or one line) grouped in clusters. */
	public static final String CLUSTER_OF_POINTS = DetectionParameters.CLEARANCE_CLUSTER_OF_POINTS;
	/** The reference option of several areas of interest. */
	public static final String AREAS_OF_INTEREST = DetectionParameters.CLEARANCE_AREAS_OF_INTEREST;
	/** The reference option of lines of interest. */
	public static final String LINES_OF_INTEREST = DetectionParameters.CLEARANCE_LINES_OF_INTEREST;

	/** The method of the detection properties (the detector variant). */
	protected static final String METHOD = "clearance";

	protected static final String TARGET_DIR = DetectionParameters.RESULTS_TARGET_DIRPATH;
	protected static final String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
	protected static final String EXTENSION_DIR = DetectionParameters.EXTENSION_DIRECTORY;
	protected static final String TRAJECTORY_PATH = DetectionParameters.TRAJECTORY_PATH;
	protected static final String AREAS_PATH = DetectionParameters.AREAS_PATH;
	protected static final String LINES_PATH = DetectionParameters.LINES_PATH;
	protected static final String GROUP_BY = DetectionParameters.GROUP_BY;
	protected static final String GROUND_REFERENCE = DetectionParameters.CLEARANCE_GROUND_REFERENCE;
	protected static final String FIXED_GROUND_HEIGHT = DetectionParameters.FIXED_GROUND_HEIGHT;
	protected static final String GROUND_MARGIN = DetectionParameters.GROUND_MARGIN;
	protected static final String PIXEL_SIZE = DetectionParameters.POINTCLOUD_PIXEL_SIZE;
	protected static final String LINE_POINT_DISTANCE = DetectionParameters.LINE_POINTS_DIST;
	protected static final String CLASSIFICATION_INCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_INCLUDE;
	protected static final String CLASSIFICATION_EXCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_EXCLUDE;
	protected static final String MISSING_SAMPLE = "road_clearance.missing_sample";
	protected static final String SLICE_THICKNESS = "road_clearance.slice_thickness";
	protected static final String SLICE_PTS_MIN_PIXEL = "road_clearance.slice_pts_min_pixel";
	protected static final String OFFSET_FROM_TRAJECTORY = "road_clearance.offset_from_trajectory";
	protected static final String SECTIONS_SIZE = "road_clearance.sections_size";
	protected static final String CLEARANCE_MIN = "road_clearance.clearance_min";
	protected static final String CLEARANCE_MAX = "road_clearance.clearance_max";
	protected static final String CLEARANCE_PIXELS_MIN = "road_clearance.clearance_pixels_min";
	protected static final String PIXEL_PTS_MIN = "road_clearance.pixel_pts_min";
	protected static final String LINE_CONTEXT_RADIUS = "road_clearance.line_context_radius";
	protected static final String LINE_CONTEXT_CLEARANCE_PTS_MIN = "road_clearance.line_context_clearance_pts_min";
	protected static final String PRINT_RASTER_FILES = "road_clearance.print_raster_files";
	protected static final String PRINT_SELECTION_FILES = "road_clearance.print_selection_files";
	protected static final String PRINT_ATTRIBUTE_FILES = "road_clearance.print_attribute_files";
	protected static final String PRINT_VECTORS = "road_clearance.print_vectors";

	/** The keys read from a command line. */
	private static final String[] KEYS = {TARGET_DIR, TARGET_CRS, EXTENSION_DIR, TRAJECTORY_PATH, AREAS_PATH, LINES_PATH,
			GROUP_BY, GROUND_REFERENCE, FIXED_GROUND_HEIGHT, GROUND_MARGIN, PIXEL_SIZE, LINE_POINT_DISTANCE,
			CLASSIFICATION_INCLUDE, CLASSIFICATION_EXCLUDE, MISSING_SAMPLE, SLICE_THICKNESS, SLICE_PTS_MIN_PIXEL,
			OFFSET_FROM_TRAJECTORY, SECTIONS_SIZE, CLEARANCE_MIN, CLEARANCE_MAX, CLEARANCE_PIXELS_MIN, PIXEL_PTS_MIN,
			LINE_CONTEXT_RADIUS, LINE_CONTEXT_CLEARANCE_PTS_MIN, PRINT_RASTER_FILES, PRINT_SELECTION_FILES,
			PRINT_ATTRIBUTE_FILES, PRINT_VECTORS};

	/* The ground references; a property listing all of them is off unless its reference option is chosen. */
	private static final String[] ALL_GROUND_REFERENCES = {GROUND_REFERENCE_BY_POINTCLOUD,
			GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY, GROUND_REFERENCE_BY_TRAJECTORY,
			GROUND_REFERENCE_BY_FIXED_HEIGHT, GROUND_REFERENCE_BY_LINES_OF_INTEREST};

	protected String _targetDirPath;
	protected String _targetCRS;
	protected String _extensionDirectory;
	protected String _trajectoryPath;
	protected String _areasPath;
	protected String _linesPath;
	protected String _groupByMethod;
	protected String _ground_reference;
	/** The ground height of the fixed-height reference; never null. */
	protected Double _fixedGroundHeight;
	/** Margin between the trajectory and the ground, and the band above the lowest clearance kept in a cluster. */
	protected double _groundMargin;
	protected double _offsetFromTrajectory;
	protected double _missingSample;
	protected double _pixelSize;
	protected double _sectionsSize;
	protected double _sliceThickness;
	protected int _slicePtsMinPixel;
	protected int _pixelPtsMin;
	/** The lowest height above the ground that counts as a clearance (lower points are on the road). */
	protected double _clearanceMin;
	/** The highest clearance reported; 0 reports any. */
	protected double _clearanceMax;
	protected int _clearancePixelsMin;
	protected double _linePointDistance;
	protected double _lineContextRadius;
	protected int _lineContextClearancePtsMin;
	protected boolean _printRasterFiles;
	protected boolean _printSelectionFiles;
	protected boolean _printAttributeFiles;
	protected boolean _printVectors;
	protected Integer[] classificationInclude;
	protected Integer[] classificationExclude;

	public Params() {
		reset();
	}

	/** The clearance detector shows no settings in the preference panel. */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		return null;
	}

	/**
	 * The settings of the method "clearance". Each lists as disable options the ground references
	 * it does not serve; those that serve one reference option (the road_clearances keys the
	 * clearance checker gives) list all ground references and that option, so they are on only
	 * with it.
	 */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		String[] byPointCloud = {GROUND_REFERENCE_BY_TRAJECTORY, GROUND_REFERENCE_BY_FIXED_HEIGHT, GROUND_REFERENCE_BY_LINES_OF_INTEREST};
		String[] byTrajectory = {GROUND_REFERENCE_BY_POINTCLOUD, GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY,
				GROUND_REFERENCE_BY_FIXED_HEIGHT, GROUND_REFERENCE_BY_LINES_OF_INTEREST};
		String[] byFixedHeight = {GROUND_REFERENCE_BY_POINTCLOUD, GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY,
				GROUND_REFERENCE_BY_TRAJECTORY, GROUND_REFERENCE_BY_LINES_OF_INTEREST};
		String[] onLines = onlyWith(LINES_OF_INTEREST);
		String[] onAreas = onlyWith(CLUSTER_OF_POINTS, AREAS_OF_INTEREST);
		List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", onAreas, PIXEL_SIZE, "7", _pixelSize, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", onAreas, SECTIONS_SIZE, "7", _sectionsSize, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", onAreas, PIXEL_PTS_MIN, "4", _pixelPtsMin, null, true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", byPointCloud, SLICE_THICKNESS, "7", _sliceThickness, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", byPointCloud, SLICE_PTS_MIN_PIXEL, "4", _slicePtsMinPixel, null, true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", byPointCloud, GROUND_MARGIN, "7", _groundMargin, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", byTrajectory, OFFSET_FROM_TRAJECTORY, "7", _offsetFromTrajectory, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", byFixedHeight, FIXED_GROUND_HEIGHT, "7", _fixedGroundHeight, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", onLines, LINE_POINT_DISTANCE, "7", _linePointDistance, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", onLines, LINE_CONTEXT_RADIUS, "7", _lineContextRadius, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "algorithm", onLines, LINE_CONTEXT_CLEARANCE_PTS_MIN, "4", _lineContextClearancePtsMin, null, true));
		list.add(new DetectionPropertyDefinition(METHOD, "filtering", CLEARANCE_MIN, "7", _clearanceMin, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "filtering", CLEARANCE_MAX, "7", _clearanceMax, "m", true));
		list.add(new DetectionPropertyDefinition(METHOD, "filtering", onAreas, CLEARANCE_PIXELS_MIN, "4", _clearancePixelsMin, null, true));
		list.add(new DetectionPropertyDefinition(METHOD, "output", PRINT_SELECTION_FILES, "101", _printSelectionFiles, null, true));
		list.add(new DetectionPropertyDefinition(METHOD, "output", PRINT_ATTRIBUTE_FILES, "101", _printAttributeFiles, null, true));
		list.add(new DetectionPropertyDefinition(METHOD, "output", onAreas, PRINT_RASTER_FILES, "101", _printRasterFiles, null, true));
		return list.toArray(new DetectionPropertyDefinition[list.size()]);
	}

	/* All ground references followed by the reference options that keep a property on. */
	private static String[] onlyWith(String... referenceOptions) {
		String[] options = new String[ALL_GROUND_REFERENCES.length + referenceOptions.length];
		System.arraycopy(ALL_GROUND_REFERENCES, 0, options, 0, ALL_GROUND_REFERENCES.length);
		System.arraycopy(referenceOptions, 0, options, ALL_GROUND_REFERENCES.length, referenceOptions.length);
		return options;
	}

	@Override
	public void setDetectionParameters(Map<String, Object> p) {
		if (p == null) return;
		/* Absent keys keep their current value. */
		_targetDirPath = string(p, TARGET_DIR, _targetDirPath);
		_targetCRS = string(p, TARGET_CRS, _targetCRS);
		_extensionDirectory = string(p, EXTENSION_DIR, _extensionDirectory);
		_trajectoryPath = string(p, TRAJECTORY_PATH, _trajectoryPath);
		_areasPath = string(p, AREAS_PATH, _areasPath);
		_linesPath = string(p, LINES_PATH, _linesPath);
		_groupByMethod = string(p, GROUP_BY, _groupByMethod);
		_ground_reference = string(p, GROUND_REFERENCE, _ground_reference);
		_fixedGroundHeight = number(p, FIXED_GROUND_HEIGHT, _fixedGroundHeight);
		_groundMargin = number(p, GROUND_MARGIN, _groundMargin);
		_offsetFromTrajectory = number(p, OFFSET_FROM_TRAJECTORY, _offsetFromTrajectory);
		_missingSample = number(p, MISSING_SAMPLE, _missingSample);
		_pixelSize = number(p, PIXEL_SIZE, _pixelSize);
		_sectionsSize = number(p, SECTIONS_SIZE, _sectionsSize);
		_sliceThickness = number(p, SLICE_THICKNESS, _sliceThickness);
		_slicePtsMinPixel = (int) number(p, SLICE_PTS_MIN_PIXEL, _slicePtsMinPixel);
		_pixelPtsMin = (int) number(p, PIXEL_PTS_MIN, _pixelPtsMin);
		_clearanceMin = number(p, CLEARANCE_MIN, _clearanceMin);
		_clearanceMax = number(p, CLEARANCE_MAX, _clearanceMax);
		_clearancePixelsMin = (int) number(p, CLEARANCE_PIXELS_MIN, _clearancePixelsMin);
		_linePointDistance = number(p, LINE_POINT_DISTANCE, _linePointDistance);
		_lineContextRadius = number(p, LINE_CONTEXT_RADIUS, _lineContextRadius);
		_lineContextClearancePtsMin = (int) number(p, LINE_CONTEXT_CLEARANCE_PTS_MIN, _lineContextClearancePtsMin);
		_printRasterFiles = flag(p, PRINT_RASTER_FILES, _printRasterFiles);
		_printSelectionFiles = flag(p, PRINT_SELECTION_FILES, _printSelectionFiles);
		_printAttributeFiles = flag(p, PRINT_ATTRIBUTE_FILES, _printAttributeFiles);
		_printVectors = flag(p, PRINT_VECTORS, _printVectors);
		/* An empty class list clears the filter. */
		if (p.containsKey(CLASSIFICATION_INCLUDE))
			classificationInclude = ParametersUtils.getClassificationClasses(string(p, CLASSIFICATION_INCLUDE, null));
		if (p.containsKey(CLASSIFICATION_EXCLUDE))
			classificationExclude = ParametersUtils.getClassificationClasses(string(p, CLASSIFICATION_EXCLUDE, null));
	}

	private static String string(Map<String, Object> p, String key, String current) {
		Object value = p.get(key);
		return value == null ? current : value.toString();
	}

	private static double number(Map<String, Object> p, String key, double current) {
		return Numbers.getDouble(string(p, key, null), current);
	}

	private static boolean flag(Map<String, Object> p, String key, boolean current) {
		return Numbers.getBoolean(string(p, key, null), current);
	}

	/**
	 * Clusters measured from the lowest dense slice of each 0.5 m pixel, 10 cm slices of at least
	 * 3 points, clearances from 0.5 m up, areas cut in 100 m sections, lines sampled every metre.
	 */
	@Override
	public void reset() {
		_targetDirPath = null;
		_targetCRS = null;
		_extensionDirectory = null;
		_trajectoryPath = null;
		_areasPath = null;
		_linesPath = null;
		_groupByMethod = GROUP_BY_METHOD_CLUSTERS;
		_ground_reference = GROUND_REFERENCE_BY_POINTCLOUD;
		_fixedGroundHeight = 0.0;
		_groundMargin = 0.2;
		_offsetFromTrajectory = 0.0;
		_missingSample = -9999.0;
		_pixelSize = 0.5;
		_sectionsSize = 100.0;
		_sliceThickness = 0.1;
		_slicePtsMinPixel = 3;
		_pixelPtsMin = 3;
		_clearanceMin = 0.5;
		_clearanceMax = 0.0;
		_clearancePixelsMin = 2;
		_linePointDistance = 1.0;
		_lineContextRadius = 0.5;
		_lineContextClearancePtsMin = 3;
		_printRasterFiles = false;
		_printSelectionFiles = false;
		_printAttributeFiles = false;
		_printVectors = true;
		classificationInclude = null;
		classificationExclude = null;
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
			if (value != null) map.put(key, value);
		}
		return map;
	}
}
