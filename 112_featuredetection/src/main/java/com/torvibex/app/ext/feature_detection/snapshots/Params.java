/*
 * Holds the snapshot detector's settings and gives them defaults on construction through reset. It
 * describes them as DetectionPropertyDefinition entries built from the current values, and reads
 * them back from a key-to-value map. The same static name constants serve as the definition keys
 * and the map keys, so a value stored under a definition's key reaches the matching field.
 * setDetectionParameters replaces only the fields whose key is present and convertible; every
 * other field keeps what reset or an earlier call left.
 */
package com.torvibex.app.ext.feature_detection.snapshots;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.SnapshotPointer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields are protected and mutable. reset restores every one of them, including the project path,
 * extension directory and snapshot pointers, which are otherwise set only from the map.
 */
public class Params implements Parameters {
	
	//current parameter values
	protected String _projectPath;
	protected String _extensionDir;
	/**
	 * Set only from the "detector.snapshot_pointers" map entry and null after reset.
	 */
	protected SnapshotPointer[] _snapshotPointers;
	protected boolean _usePlanarPhotoDataset;
	protected boolean _usePanoramaPhotoDataset;
	protected String  _cameraName;
	protected double  _distanceToPositionMin;
	protected double  _distanceToPositionMax;
	/**
	 * The pixel and meter sizes share the SNAPSHOT_WIDTH and SNAPSHOT_HEIGHT keys, so
	 * setDetectionParameters stores one map value in both, truncated to int for the pixel fields.
	 */
	protected int     _snapshotWidthPix;
	protected int     _snapshotHeightPix;
	protected int     _snapshotQuality;
	/**
	 * Chooses which unit code the resolution entry shows. Only the codes RESOLUTION_UNIT_PIX or
	 * RESOLUTION_UNIT_METER change it.
	 */
	protected boolean _resolutionInMeters;
	protected double  _snapshotWidthMeters;
	protected double  _snapshotHeightMeters;
	protected int     _nSnapshots;
	protected boolean _includeOverlays;
	protected Color   _overlaysColor;
	protected float   _overlaysStroke;
	protected boolean _useDrivingDirection;
	/**
	 * _center, _left and _right hold one of the FORWARD, BACKWARD or NONE codes.
	 */
	protected int     _center;
	protected int     _left;
	protected int     _right;
	protected int     _angleCenterMax;
	protected int     _angleLeftRightMax;
	protected int     _angleUpMax;
	protected int     _angleDownMax;
	/**
	 * Holds one of the TOP, MIDDLE or BOTTOM codes.
	 */
	protected int     _focusPosition;
	protected double  _margin;
	
	//parameter name for the plugin
	protected static String USE_PLANAR_PHOTODATASET = "snapshot_detector.use_planar_photodataset";
	protected static String USE_PANORAMA_PHOTODATASET = "snapshot_detector.use_panorama_photodataset";
	protected static String CAMERA_NAME = "snapshot_detector.camera_name";
	protected static String DISTANCE_TO_POSITION_MIN = "snapshot_detector.distance_to_position_min";
	protected static String DISTANCE_TO_POSITION_MAX = "snapshot_detector.distance_to_position_max";
	protected static String SNAPSHOT_WIDTH = "detector.snapshot_width";
	protected static String SNAPSHOT_HEIGHT = "detector.snapshot_height";
	protected static String RESOLUTION_UNIT = "detector.resolution_unit";
	/**
	 * Codes stored under RESOLUTION_UNIT, which getDetectionPropertyList offers as the "Pixels"
	 * and "Meters" choices.
	 */
	protected static int RESOLUTION_UNIT_PIX = 0;
	protected static int RESOLUTION_UNIT_METER = 1;
	protected static String SNAPSHOT_QUALITY = "detector.snapshot_quality";
	protected static String SNAPSHOTS_NUMBER = "snapshot_detector.snapshots_number";
	protected static String INCLUDE_OVERLAYS = "detector.include_overlays";
	protected static String OVERLAYS_COLOR = "detector.overlays_color";
	protected static String OVERLAYS_STROKE = "detector.overlays_stroke";
	protected static String USE_DRIVING_DIRECTION = "snapshot_detector.use_driving_direction";
	protected static String CENTER = "snapshot_detector.center";
	protected static String LEFT = "snapshot_detector.left";
	protected static String RIGHT = "snapshot_detector.right";
	/**
	 * Codes for the CENTER, LEFT and RIGHT entries, offered through getDrivingDirectionChoices.
	 */
	protected static int FORWARD = 0;
	protected static int BACKWARD = 1;
	protected static int NONE = 2;
	protected static String ANGLE_CENTER_MAX = "snapshot_detector.angle_center_max";
	protected static String ANGLE_LEFT_RIGHT_MAX = "snapshot_detector.angle_horizontal_max";
	protected static String ANGLE_UP_MAX = "snapshot_detector.angle_up_max";
	protected static String ANGLE_DOWN_MAX = "snapshot_detector.angle_down_max";
	protected static String FOCUS_POSITION = "snapshot_detector.focus_position";
	/**
	 * Codes for the FOCUS_POSITION entry.
	 */
	protected static int TOP = 0;
	protected static int MIDDLE = 1;
	protected static int BOTTOM = 2;
	protected static String MARGIN = "snapshot_detector.focus_position_margin";
	
	public Params() {
		// reset runs first so every field holds its default before any map arrives.
		reset();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		// Returns null rather than an array, so no measure-function properties come from this
		// class.
		return null;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		// Each definition receives the current field value, so a list built after
		// setDetectionParameters shows the values last received.
		List<DetectionPropertyDefinition> list = new ArrayList<>();
		
		List<ItemHolder> resolutionUnits = new ArrayList<>();
		resolutionUnits.add(new ItemHolder(RESOLUTION_UNIT_PIX, "Pixels"));
		resolutionUnits.add(new ItemHolder(RESOLUTION_UNIT_METER, "Meters"));
		// Shows the code matching _resolutionInMeters, with "Pixels" and "Meters" as the choices.
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, RESOLUTION_UNIT, "10", _resolutionInMeters ? RESOLUTION_UNIT_METER : RESOLUTION_UNIT_PIX, null, true, false, resolutionUnits, null));
		// The width and height entries carry the pixel fields; the meter fields are not passed to
		// any definition.
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, SNAPSHOT_WIDTH, "7", _snapshotWidthPix, null, true, true, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, SNAPSHOT_HEIGHT, "7", _snapshotHeightPix, null, true, true, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, SNAPSHOT_QUALITY, "4",_snapshotQuality, "%", true, false, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, SNAPSHOTS_NUMBER, "4", _nSnapshots, null, true, false, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, DISTANCE_TO_POSITION_MIN, "7", _distanceToPositionMin, "m", true, false, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, DISTANCE_TO_POSITION_MAX, "7", _distanceToPositionMax, "m", true, false, null, null));
		// The last argument lists the keys of the seven entries that follow. Each of those entries
		// names the use_driving_direction key as its third argument, which ties them to this
		// switch.
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, USE_DRIVING_DIRECTION, "1", _useDrivingDirection, null, true, false, null,
				new String[] {CENTER, LEFT, RIGHT, ANGLE_CENTER_MAX, ANGLE_LEFT_RIGHT_MAX, ANGLE_UP_MAX, ANGLE_DOWN_MAX}));
		// Each call to getDrivingDirectionChoices builds a new list, so the three direction
		// entries share no list object.
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, CENTER, "10", _center, null, true, true, getDrivingDirectionChoices(), null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, LEFT, "10", _left, null, true, true, getDrivingDirectionChoices(), null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, RIGHT, "10", _right, null, true, true, getDrivingDirectionChoices(), null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, ANGLE_CENTER_MAX, "4", _angleCenterMax, null, true, true, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, ANGLE_LEFT_RIGHT_MAX, "4", _angleLeftRightMax, null, true, true, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, ANGLE_UP_MAX, "4", _angleUpMax, null, true, true, null, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {"snapshot_detector.use_driving_direction"}, ANGLE_DOWN_MAX, "4", _angleDownMax, null, true, true, null, null));
		List<ItemHolder> focusPositions = new ArrayList<>();
		focusPositions.add(new ItemHolder(TOP, "Top"));
		focusPositions.add(new ItemHolder(MIDDLE, "Middle"));
		focusPositions.add(new ItemHolder(BOTTOM, "Bottom"));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, FOCUS_POSITION, "10", _focusPosition, null, true, false, focusPositions, null));
		list.add(new DetectionPropertyDefinition("automated", "algorithm", null, MARGIN, "7", _margin, "%", true, false, null, null));
		
		return list.toArray(new DetectionPropertyDefinition[list.size()]);
	}

	@Override
	public void setDetectionParameters(Map<String, Object> map) {
		// Every received entry is logged before parsing, including keys that are later ignored or
		// fail to convert.
		Message.print(SnapshotDetector.MODULE, "Detection parameters received:");
		for(String key : map.keySet()) {
			Message.print(SnapshotDetector.MODULE, "-- "+key + " > " + map.get(key));
		}
		
		// Each field is read in its own try block. A missing key makes map.get return null, and
		// calling toString on it throws a NullPointerException that is caught, so the field keeps
		// its value and the remaining keys are still read.
		try {
			this._projectPath = map.get("detector.project_location").toString();
		} catch (Exception ex) {}
		
		try {
			this._extensionDir = map.get("detector.extension_directory").toString();
		} catch (Exception ex) {}
		
		try {
			// Unlike the other fields, a missing key sets this field to null, because casting null
			// succeeds. A value of another type throws a ClassCastException that is caught,
			// leaving the previous array.
			this._snapshotPointers = (SnapshotPointer[]) map.get("detector.snapshot_pointers");
		} catch (Exception ex) {}
		
		try {
			this._usePlanarPhotoDataset = Numbers.getBoolean(map.get(USE_PLANAR_PHOTODATASET).toString(), _usePlanarPhotoDataset);
		} catch (Exception ex) {}
		
		try {
			this._usePanoramaPhotoDataset = Numbers.getBoolean(map.get(USE_PANORAMA_PHOTODATASET).toString(), _usePanoramaPhotoDataset);
		} catch (Exception ex) {}
		
		try {
			String cameraName;
			// An empty name leaves the previous camera name in place.
			if((cameraName = map.get(CAMERA_NAME).toString()) != null && !cameraName.isEmpty()) {
				this._cameraName = cameraName;
			}
		} catch (Exception ex) {}
		
		try {
			this._distanceToPositionMin = Numbers.getDouble(map.get(DISTANCE_TO_POSITION_MIN).toString());
		} catch (Exception ex) {}
		
		try {
			this._distanceToPositionMax = Numbers.getDouble(map.get(DISTANCE_TO_POSITION_MAX).toString());
		} catch (Exception ex) {}
		
		try {
			// The value is parsed as a double and truncated. For example, "640.9" stores 640.
			this._snapshotWidthPix = (int) Numbers.getDouble(map.get(SNAPSHOT_WIDTH).toString());
		} catch (Exception ex) {}
		
		try {
			this._snapshotHeightPix = (int) Numbers.getDouble(map.get(SNAPSHOT_HEIGHT).toString());
		} catch (Exception ex) {}
		
		try {
			this._snapshotQuality = Numbers.getInteger(map.get(SNAPSHOT_QUALITY).toString(), _snapshotQuality);
		} catch (Exception ex) {}
		
		try {
			// Only codes 0 and 1 change the flag. A code such as 5 leaves it as it was.
			int res = Numbers.getInteger(map.get(RESOLUTION_UNIT).toString(), 0);
			if(res == RESOLUTION_UNIT_PIX) {
				this._resolutionInMeters = false;
			}
			if(res == RESOLUTION_UNIT_METER) {
				this._resolutionInMeters = true;
			}
		} catch (Exception ex) {}
		
		try {
			// Reads the same key as the pixel width, this time without truncation: "2.5" gives 2.5
			// here and 2 in _snapshotWidthPix.
			this._snapshotWidthMeters = Numbers.getDouble(map.get(SNAPSHOT_WIDTH).toString());
		} catch (Exception ex) {}
		
		try {
			this._snapshotHeightMeters = Numbers.getDouble(map.get(SNAPSHOT_HEIGHT).toString());
		} catch (Exception ex) {}
		
		try {
			this._nSnapshots = Numbers.getInteger(map.get(SNAPSHOTS_NUMBER).toString(), _nSnapshots);
		} catch (Exception ex) {}
		
		try {
			this._includeOverlays = Numbers.getBoolean(map.get(INCLUDE_OVERLAYS).toString(), _includeOverlays);
		} catch (Exception ex) {}
		
		try {
			// A null value keeps the previous color. A value that is not a Color throws a
			// ClassCastException that is caught.
			Color color = (Color) map.get(OVERLAYS_COLOR);
			if(color != null) {
				this._overlaysColor = color;
			}
		} catch (Exception ex) {}
		
		try {
			this._overlaysStroke = Numbers.getFloat(map.get(OVERLAYS_STROKE).toString(), _overlaysStroke);
		} catch (Exception ex) {}
		
		try {
			this._useDrivingDirection = Numbers.getBoolean(map.get(USE_DRIVING_DIRECTION).toString(), _useDrivingDirection);
		} catch (Exception ex) {}
		
		try {
			this._center = Numbers.getInteger(map.get(CENTER).toString(), _center);
		} catch (Exception ex) {}
		
		try {
			this._left = Numbers.getInteger(map.get(LEFT).toString(), _left);
		} catch (Exception ex) {}
		
		try {
			this._right = Numbers.getInteger(map.get(RIGHT).toString(), _right);
		} catch (Exception ex) {}
		
		try {
			this._angleCenterMax = Numbers.getInteger(map.get(ANGLE_CENTER_MAX).toString(), _angleCenterMax);
		} catch (Exception ex) {}
		
		try {
			this._angleLeftRightMax = Numbers.getInteger(map.get(ANGLE_LEFT_RIGHT_MAX).toString(), _angleLeftRightMax);
		} catch (Exception ex) {}
		
		try {
			this._angleUpMax = Numbers.getInteger(map.get(ANGLE_UP_MAX).toString(), _angleUpMax);
		} catch (Exception ex) {}
		
		try {
			this._angleDownMax = Numbers.getInteger(map.get(ANGLE_DOWN_MAX).toString(), _angleDownMax);
		} catch (Exception ex) {}
		
		try {
			this._focusPosition = Numbers.getInteger(map.get(FOCUS_POSITION).toString(), _focusPosition);
		} catch (Exception ex) {}
		
		try {
			this._margin = Numbers.getDouble(map.get(MARGIN).toString());
		} catch (Exception ex) {}
	}

	@Override
	public void reset() {
		// The constructor relies on this to seed every field. The three values that come only from
		// the map go back to null.
		this._projectPath = null;
		this._extensionDir = null;
		this._snapshotPointers = null;
		this._usePlanarPhotoDataset = true;
		this._usePanoramaPhotoDataset = true;
		this._cameraName = null;
		// Distances default to a 0 to 20 range; their definitions carry the unit "m".
		this._distanceToPositionMin = 0;
		this._distanceToPositionMax = 20;
		this._snapshotWidthPix = DetectionParameters.SNAPSHOT_WIDTH_PIX_DEFAULT;
		this._snapshotHeightPix = DetectionParameters.SNAPSHOT_HEIGHT_PIX_DEFAULT;
		this._snapshotQuality = DetectionParameters.SNAPSHOT_QUALITY_DEFAULT;
		this._resolutionInMeters = false;
		// A 2 by 2 size is the default for when the meter unit is chosen.
		this._snapshotWidthMeters = 2;
		this._snapshotHeightMeters = 2;
		this._nSnapshots = 3;
		this._includeOverlays = true;
		this._overlaysColor = DetectionParameters.OVERLAYS_COLOR_DEFAULT;
		this._overlaysStroke = 2;
		// Driving direction starts switched off, with all three directions set to FORWARD.
		this._useDrivingDirection = false;
		this._center =  FORWARD;
		this._left = FORWARD;
		this._right = FORWARD;
		this._angleCenterMax = 20;
		this._angleLeftRightMax = 60;
		this._angleUpMax = 45;
		this._angleDownMax = 45;
		this._focusPosition = MIDDLE;
		this._margin = 0;
	}
	
	/**
	 * Pairs each direction code with its display label, in the order Forward, Backward, None.
	 */
	private static List<ItemHolder> getDrivingDirectionChoices() {
		List<ItemHolder> list = new ArrayList<>();
		list.add(new ItemHolder(FORWARD, "Forward"));
		list.add(new ItemHolder(BACKWARD, "Backward"));
		list.add(new ItemHolder(NONE, "None"));
		return list;
	}

}
