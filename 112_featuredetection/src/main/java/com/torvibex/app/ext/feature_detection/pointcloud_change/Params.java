package com.torvibex.app.ext.feature_detection.pointcloud_change;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;

import java.util.Map;
import java.util.TreeMap;

/**
 * Parameters of the point cloud change detection: the point cloud to compare with, the optional
 * areas of interest, the voxel size of the comparison and the smallest change cluster kept.
 */
public class Params implements Parameters {

	protected String _targetDir;
	protected String _extensionDir;
	protected String _pointCloudPath;
	protected String _areasPath;
	protected double _voxelSize;
	protected int _minClusterPoints;

	protected static final String TARGET_DIR = "detectedFeatures.results_target_dirpath";
	protected static final String EXTENSION_DIR = "detector.extension_directory";
	protected static final String POINT_CLOUD_PATH = "detector.point_cloud_path";
	protected static final String AREAS_PATH = "detector.areas_path";
	protected static final String VOXEL_SIZE = "pointcloud_change_detector.voxel_size";
	protected static final String MIN_CLUSTER_POINTS = "pointcloud_change_detector.min_cluster_points";

	/** The keys read from a command line. */
	private static final String[] KEYS = {TARGET_DIR, EXTENSION_DIR, POINT_CLOUD_PATH, AREAS_PATH, VOXEL_SIZE,
			MIN_CLUSTER_POINTS};

	public Params() {
		reset();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		return null;
	}

	/** The voxel size and the smallest cluster, both editable in the automated method. */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return new DetectionPropertyDefinition[] {
				new DetectionPropertyDefinition("automated", "algorithm", VOXEL_SIZE, "7", _voxelSize, "m", true),
				new DetectionPropertyDefinition("automated", "algorithm", MIN_CLUSTER_POINTS, "4", _minClusterPoints, null, true),
		};
	}

	@Override
	public void setDetectionParameters(Map<String, Object> parameters) {
		if (parameters == null) return;
		/* Absent keys keep their current value. */
		_targetDir = string(parameters, TARGET_DIR, _targetDir);
		_extensionDir = string(parameters, EXTENSION_DIR, _extensionDir);
		_pointCloudPath = string(parameters, POINT_CLOUD_PATH, _pointCloudPath);
		_areasPath = string(parameters, AREAS_PATH, _areasPath);
		_voxelSize = Numbers.getDouble(string(parameters, VOXEL_SIZE, null), _voxelSize);
		_minClusterPoints = (int) Numbers.getDouble(string(parameters, MIN_CLUSTER_POINTS, null), _minClusterPoints);
	}

	private static String string(Map<String, Object> parameters, String key, String current) {
		Object value = parameters.get(key);
		return value == null ? current : value.toString();
	}

	@Override
	public void reset() {
		_targetDir = null;
		_extensionDir = null;
		_pointCloudPath = null;
		_areasPath = null;
		_voxelSize = 0.5;
		_minClusterPoints = 10;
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
