/*
 * Wraps the image coverage detection as a feature detector that accepts only its own feature type
 * with the "automated" method. Most query methods of the interface return null or false;
 * detectObjects is the working entry point. It checks the type and method, resets state, stores
 * the progress monitor, loads the parameter map into Params, then builds a Detector around this
 * instance, starts it and finishes the task monitor. The static mains start the tool environment,
 * run a job and exit with 0 on success or 1 on any exception: main reads parameters from
 * command-line arguments, main0 uses fixed values, main1 merges attribute files into a point
 * cloud.
 */
package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ImageCoverageDetector extends StandardDetector implements FeatureDetector {
	
	//	Parameters
	protected static String FEATURETYPE = DetectorManager.FEATURETYPE_IMAGE_COVERAGE;
	/**
	 * Message tag shared with ImageCoverageClassifier for its log lines.
	 */
	protected static String MODULE = "ImageCoverageDetector";
	/**
	 * Replaced by reset on every run; the Detector reaches it through this instance, for example
	 * the invalid value that ImageCoverageClassifier caches.
	 */
	protected Params params;

	public ImageCoverageDetector() {

		reset();
	}

	/**
	 * Gives each run fresh parameters and clears any point cloud kept from an earlier run.
	 */
	private void reset() {
		
		params = new Params();
		pointCloud = null;
	}

	public String getName() {

		return Settings.getLanguage("feature_detection.image_coverage.name",
				"Image Coverage Detection");
	}

	public String getFeatureName() {

		return Settings.getLanguage("feature_detection.image_coverage.feature_name",
				"Image Coverage");
	}

	public String getFeaturesName() {

		return Settings.getLanguage("feature_detection.image_coverage.features_name",
				"Image Coverages");
	}

	public String getFeatureType() {

		return FEATURETYPE;
	}

	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {

		return null;
	}

	public DetectionPropertyDefinition[] getDetectionPropertyList() {

		return params.getDetectionPropertyList();
	}

	public AttributeDefinition[] getAttributeDefinitionList(int currentMeasureIndex) {

		return null;
	}

	public boolean canDetectFeatures(String featureType, String detectionMethod) {

		// featureType is dereferenced directly, so a null type throws, while a null method simply
		// fails the test.
		if (featureType.equals(FEATURETYPE)
				&& "automated"
						.equals(detectionMethod))
			return true;

		return false;
	}

	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			String detectionMethod, ArrayList<I_DataSet> data,
			Object sourceFeature, String sourceDetectionMethod,
			Map<String, Object> parameters, Map<String, Object> preferedLoD,
			ProgressMonitor progressMonitor) throws Exception {

		// This path yields no feature list; detection runs through detectObjects instead.
		return null;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String detectionMethod,
			I_DataSet data, Object sourceFeature,
			String sourceDetectionMethod, Map<String, Object> parameters,
			Map<String, Object> preferedLoD, ProgressMonitor progressMonitor)
			throws Exception {

		return null;
	}

	public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
			ArrayList<SpatialInformationObject> vectorLayers,
			ArrayList<SpatialPoint> sensorPositions,
			ArrayList<SpatialLine> sensorViewLines,
			ArrayList<SpatialArea> sensorViewArea) {

		return null;
	}

	public boolean displayProgressbar() {

		return true;
	}

	public ArrayList<AttachmentObject> getAttachments(File selectionFile) {

		return null;
	}

	@Override
	public boolean detectObjects(String featureType, String detectionMethod,
			ArrayList<I_DataSet> dataSets, Map<String, Object> parameters,
			Map<String, Object> options, ProgressMonitor progressMonitor) throws Exception {

		// On an unsupported type or method nothing is reset and no work starts.
		if (!canDetectFeatures(featureType, detectionMethod)) {

			Message.print(MODULE, "Incorrect feature or detection method.");
			return false;
		}

		// Reset must come before setDetectionParameters, otherwise the new values would be
		// discarded by the fresh Params.
		reset();
		setProgressMonitor(progressMonitor);
		params.setDetectionParameters(parameters);

		// The Detector receives this instance so it can read params and report progress; the task
		// monitor is closed only after start returns.
		Detector detector = new Detector(this);
		detector.start();

		finishTaskMonitorFinal();

		return true;
	}
	
	public boolean createSelectionFile(I_DataSet dataSet, File selectionFile,
			SpatialBox area, ViewDefinition view,
			Map<String, Object> displayOptions, ProgressMonitor progressMonitor)
			throws Exception {

		return false;
	}
	
	@Override
	public boolean clearGround(File pointCloudFile, File groundSelectionFile,
			ViewDefinition view, Map<String, Object> options,
			ProgressMonitor progressMonitor) throws Exception {
		
		return false;
	}

	/**
	 * Runs a fixed job with hard-set run, area and target paths and a maximum distance of 200.0,
	 * passing null for the data sets, options and progress monitor.
	 */
	public static void main0(String[] args) throws Exception {
		
		try {
			long start = System.currentTimeMillis();

			Arguments arguments = new Arguments(args);

			Start.init(arguments);

			Map<String, Object> detectionParams = new TreeMap<String, Object>();
			detectionParams.put(ParamsDefinition.RUN_FILE_PATH, "D:\\DATA\\Terneuzen\\NL Terneuzen - UAS by Acme Survey\\orbit_mm_run.omr");
			detectionParams.put(ParamsDefinition.AREA_FILE_PATH, "D:\\DEV\\48 image coverage\\1.1\\terneuzen\\area1.ovf");
			detectionParams.put(ParamsDefinition.TARGET_DIR_PATH, "D:\\DEV\\48 image coverage\\1.1\\terneuzen\\area1");
			detectionParams.put(ParamsDefinition.MAX_DISTANCE, 200.0);


			ImageCoverageDetector def = new ImageCoverageDetector();
			def.detectObjects(FEATURETYPE, "automated", null,
					detectionParams, null, null);

			// Milliseconds divided by 1000. give seconds as a double, e.g. 12500 ms prints 12.5
			// sec.
			Message.print(MODULE, " _______ Execution time: " + (System.currentTimeMillis() - start)/1000. + " sec.");

			Start.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}

	/**
	 * Merges every entry of a directory as a float attribute file into a source point cloud and
	 * writes the result to a destination file.
	 */
	public static void main1(String[] args) throws Exception {

		try {
			long start = System.currentTimeMillis();

			Arguments arguments = new Arguments(args);

			Start.init(arguments);

			String addPointCloudPath = "D:\\DATA\\Terneuzen\\NL Terneuzen - MMS by Acme Survey\\pointcloud\\point_cloud.opc";
			String addChVPath = "D:\\DEV\\48 image coverage\\1.1\\terneuzenMMS\\total_result\\detected\\pointclouds\\temp_master";
			String dstPointCloudPath = "D:\\DEV\\48 image coverage\\1.1\\terneuzenMMS\\total_result\\detected\\pointclouds\\result_imcomplete.opa";

			File dir = new File(addChVPath);
			// File.list returns null when the path is not a readable directory; the loop then
			// throws and the catch below exits with 1.
			String chVList[] = dir.list();
			ArrayList<String> chVPos = new ArrayList<String>();
			for(String file: chVList){

				// Entries are joined to the directory with "/" rather than the platform separator.
				chVPos.add(addChVPath + "/" + file);
			}

			OPCFile.mergeAttributeFilesFloat4(addPointCloudPath, chVPos, dstPointCloudPath, null);

			Message.print(MODULE, " _______ Execution time: " + (System.currentTimeMillis() - start)/1000. + " sec.");

			Start.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}


	public static void main(String[] args) throws Exception {


		try {
			long start = System.currentTimeMillis();

			Arguments arguments = new Arguments(args);

			Start.init(arguments);

			Map<String, Object> detectionParams = new TreeMap<String, Object>();

			// Each key is read in its own try, so if getValue throws for one key it is left out of
			// the map and the remaining keys are still read.
			try {
				detectionParams.put(ParamsDefinition.RUN_FILE_PATH, arguments.getValue(ParamsDefinition.RUN_FILE_PATH));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.AREA_FILE_PATH, arguments.getValue(ParamsDefinition.AREA_FILE_PATH));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.TARGET_DIR_PATH, arguments.getValue(ParamsDefinition.TARGET_DIR_PATH));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.POINT_CLOUD_PATH, arguments.getValue(ParamsDefinition.POINT_CLOUD_PATH));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.VOXEL_SIZE, arguments.getValue(ParamsDefinition.VOXEL_SIZE));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.MAX_DISTANCE, arguments.getValue(ParamsDefinition.MAX_DISTANCE));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.THREADS, arguments.getValue(ParamsDefinition.THREADS));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.INVALID_VALUE, arguments.getValue(ParamsDefinition.INVALID_VALUE));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.POINTCLOUD_CRS, arguments.getValue(ParamsDefinition.POINTCLOUD_CRS));
			} catch (Exception e){};
			try {
				detectionParams.put(ParamsDefinition.DETECTOR_CRS, arguments.getValue(ParamsDefinition.DETECTOR_CRS));
			} catch (Exception e){};


			// No data sets, options or progress monitor are passed; the Detector works from the
			// parameter map alone.
			ImageCoverageDetector def = new ImageCoverageDetector();
			def.detectObjects(FEATURETYPE, "automated", null,
					detectionParams, null, null);

			Message.print(MODULE, " _______ Execution time: " + (System.currentTimeMillis() - start)/1000. + " sec.");

			Start.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}

}
