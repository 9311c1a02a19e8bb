package com.torvibex.app.ext.feature_detection.separation_line;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;

import java.util.Map;
import java.util.TreeMap;

/**
 * Parameters of the separation line (ground break line) detection: the size of the ground piece
 * read around each position, the step of the line, the smallest height jump across the line and
 * the longest line followed.
 */
public class Params implements Parameters {

	protected String _pointCloudSelection;
	protected double _segmentSize;
	protected double _stepSize;
	protected double _heightJumpMin;
	protected double _maxLength;

	protected static final String POINT_CLOUD_SELECTION = "detector.point_cloud_selection";
	protected static final String SEGMENT_SIZE = "separation_line_detector.segment_size";
	protected static final String STEP_SIZE = "separation_line_detector.step_size";
	protected static final String HEIGHT_JUMP_MIN = "separation_line_detector.height_jump_min";
	protected static final String MAX_LENGTH = "separation_line_detector.max_length";

	private static final String[] KEYS = {POINT_CLOUD_SELECTION, SEGMENT_SIZE, STEP_SIZE, HEIGHT_JUMP_MIN, MAX_LENGTH};

	public Params() {
		reset();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		return getDetectionPropertyList();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return new DetectionPropertyDefinition[] {
				new DetectionPropertyDefinition("semi_automated", "algorithm", SEGMENT_SIZE, "7", _segmentSize, "m", true),
				new DetectionPropertyDefinition("semi_automated", "algorithm", STEP_SIZE, "7", _stepSize, "m", true),
				new DetectionPropertyDefinition("semi_automated", "algorithm", HEIGHT_JUMP_MIN, "7", _heightJumpMin, "m", true),
				new DetectionPropertyDefinition("semi_automated", "algorithm", MAX_LENGTH, "7", _maxLength, "m", true),
		};
	}

	@Override
	public void setDetectionParameters(Map<String, Object> p) {
		if (p == null) return;
		/* Absent keys keep their current value. */
		Object selection = p.get(POINT_CLOUD_SELECTION);
		if (selection != null) _pointCloudSelection = selection.toString();
		_segmentSize = number(p, SEGMENT_SIZE, _segmentSize);
		_stepSize = number(p, STEP_SIZE, _stepSize);
		_heightJumpMin = number(p, HEIGHT_JUMP_MIN, _heightJumpMin);
		_maxLength = number(p, MAX_LENGTH, _maxLength);
	}

	private static double number(Map<String, Object> p, String key, double current) {
		Object value = p.get(key);
		return value == null ? current : Numbers.getDouble(value.toString(), current);
	}

	/** 2 m pieces, 0.5 m steps, a jump of 5 cm, lines up to 100 m. */
	@Override
	public void reset() {
		_pointCloudSelection = null;
		_segmentSize = 2.0;
		_stepSize = 0.5;
		_heightJumpMin = 0.05;
		_maxLength = 100.0;
	}

	/**
	 * The parameters given on a command line ("-key:value").
	 * @param arguments the command line
	 * @return the values of the known keys that are given
	 */
	protected static TreeMap<String, Object> getParameters(Arguments arguments) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		for (String key : KEYS) {
			String value = arguments.getValue(key);
			if (value != null) map.put(key, value);
		}
		return map;
	}
}
