/*
 * Holds the volume detector's settings as fields that reset fills with defaults from the
 * constructor and setDetectionParameters then overlays from a map of values. The paths, target CRS
 * and reference use key names shared through DetectionParameters, while the cell size, threshold
 * and output flags use keys prefixed volume_detector. getDetectionPropertyList exposes the cell
 * size, the threshold and the volume-raster flag for editing, each with the field's current value.
 */
package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;

import java.awt.Color;
import java.util.Map;

/**
 * Parameters of the volume detection: where to write, the reference (a fixed height or a 3D
 * dataset), the fence, the raster cell size, the height threshold under which no cut or fill is
 * counted, the colours of the volume raster and the optional outputs.
 */
public class Params implements Parameters {

	protected String _targetDir;
	protected String _targetCRS;
	protected String _extensionDir;
	protected String _areaPath;
	protected String _reference3DatasetPath;
	protected double _referenceFixedHeight;
	protected double _pixelSize;
	protected double _threshold;
	protected Color _colorCut;
	protected Color _colorFill;
	protected boolean _getVolumeRaster;
	protected boolean _getSelection;
	protected boolean _getPointCloud;

	protected static final String TARGET_DIR = DetectionParameters.RESULTS_TARGET_DIRPATH;
	protected static final String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
	protected static final String EXTENSION_DIR = DetectionParameters.EXTENSION_DIRECTORY;
	protected static final String AREA_PATH = DetectionParameters.AREAS_PATH;
	protected static final String REFERENCE_3D_DATASET_PATH = DetectionParameters.VOLUME_REFERENCE_3D_DATASET_PATH;
	protected static final String REFERENCE_FIXED_HEIGHT = DetectionParameters.VOLUME_REFERENCE_FIXED_HEIGHT;
	protected static final String COLOR_CUT = DetectionParameters.VOLUME_COLOR_CUT;
	protected static final String COLOR_FILL = DetectionParameters.VOLUME_COLOR_FILL;
	protected static final String PIXEL_SIZE = "volume_detector.pixel_size";
	protected static final String THRESHOLD = "volume_detector.threshold";
	protected static final String GET_VOLUME_RASTER = "volume_detector.get_volume_raster";
	protected static final String GET_SELECTION = "volume_detector.get_selection";
	protected static final String GET_POINT_CLOUD = "volume_detector.get_point_cloud";

	/** The output key of the volume above the reference (fill). */
	protected static final String RESPONSE_POSITIVE_VOLUME = "volume_detector.positive_volume";
	/** The output key of the volume below the reference (cut). */
	protected static final String RESPONSE_NEGATIVE_VOLUME = "volume_detector.negative_volume";

	public Params() {
		reset();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		// There are no measure-function properties; null is returned rather than an empty array.
		return null;
	}

	/** The cell size and the threshold, editable; the optional outputs. */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		// Each entry carries the field's current value, so the list shows the effect of the last
		// reset or setDetectionParameters call. The selection and point-cloud output flags are set
		// only by key and are not offered here.
		return new DetectionPropertyDefinition[] {
				new DetectionPropertyDefinition("automated", "algorithm", PIXEL_SIZE, "7", _pixelSize, "m", true),
				new DetectionPropertyDefinition("automated", "algorithm", THRESHOLD, "7", _threshold, "m", true),
				new DetectionPropertyDefinition("automated", "output", GET_VOLUME_RASTER, "101", _getVolumeRaster, null, true),
		};
	}

	@Override
	public void setDetectionParameters(Map<String, Object> parameters) {
		if (parameters == null) return;
		/* Absent keys keep their current value. */
		_targetDir = string(parameters, TARGET_DIR, _targetDir);
		_targetCRS = string(parameters, TARGET_CRS, _targetCRS);
		_extensionDir = string(parameters, EXTENSION_DIR, _extensionDir);
		_areaPath = string(parameters, AREA_PATH, _areaPath);
		_reference3DatasetPath = string(parameters, REFERENCE_3D_DATASET_PATH, _reference3DatasetPath);
		// For typed fields the helper's fallback is null, and the field's current value goes to
		// the parser as its default. Keeping the old value on an absent or unparsable entry is
		// therefore left to Numbers and Colors.
		_referenceFixedHeight = Numbers.getDouble(string(parameters, REFERENCE_FIXED_HEIGHT, null), _referenceFixedHeight);
		_pixelSize = Numbers.getDouble(string(parameters, PIXEL_SIZE, null), _pixelSize);
		_threshold = Numbers.getDouble(string(parameters, THRESHOLD, null), _threshold);
		_colorCut = Colors.parseColor(string(parameters, COLOR_CUT, null), _colorCut);
		_colorFill = Colors.parseColor(string(parameters, COLOR_FILL, null), _colorFill);
		_getVolumeRaster = Numbers.getBoolean(string(parameters, GET_VOLUME_RASTER, null), _getVolumeRaster);
		_getSelection = Numbers.getBoolean(string(parameters, GET_SELECTION, null), _getSelection);
		_getPointCloud = Numbers.getBoolean(string(parameters, GET_POINT_CLOUD, null), _getPointCloud);
	}

	/**
	 * Any non-null entry is turned into text with toString, so a Double or Boolean in the map is
	 * parsed back from its string form. Only a missing key or a null value yields the fallback.
	 */
	private static String string(Map<String, Object> parameters, String key, String current) {
		Object value = parameters.get(key);
		return value == null ? current : value.toString();
	}

	@Override
	public void reset() {
		// Defaults are no paths or CRS, a reference height of 0.0, 0.5 m cells, a 0.0 threshold,
		// red for cut, blue for fill, and every optional output off. A later map that sets only
		// the cell size to 1.0 leaves the threshold at 0.0.
		_targetDir = null;
		_targetCRS = null;
		_extensionDir = null;
		_areaPath = null;
		_reference3DatasetPath = null;
		_referenceFixedHeight = 0.0;
		_pixelSize = 0.5;
		_threshold = 0.0;
		_colorCut = Color.RED;
		_colorFill = Color.BLUE;
		_getVolumeRaster = false;
		_getSelection = false;
		_getPointCloud = false;
	}
}
