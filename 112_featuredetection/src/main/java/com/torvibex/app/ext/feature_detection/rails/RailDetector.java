package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class extends {@link StandardDetector} and is responsible to detect
 * rails.
 * 
 * <p>
 * To run the module, it needs 2 or 3 starting points to determine the first
 * sections of a rail.
 * 
 * <p>
 * It returns an ArrayList containing feature objects
 * {@link com.torvibex.detection.DetectedFeature}, each feature represents one
 * rail. For the attribute definition, look at {@link Rail}.
 * 
 */

public final class RailDetector extends StandardDetector implements
		FeatureDetector {

	public static final String MODULE = "DetectorRails";

	public static final String FEATURE_TYPE = DetectorManager.FEATURETYPE_RAIL;
	/**
	 * detectFeatures checks against this value, so a caller must pass exactly this string.
	 */
	public static final String DETECTION_METHOD = "semi_automated";
	
	/**
	 * Rails detected by the module.
	 */
	protected List<Rail> detectedRails;
	protected List<SingleRail> detectedSingleRails;
	protected ArrayList<DetectedFeature> detectedFeatures;

	/**
	 * runDetection creates at most one of these three per call.
	 */
	protected Detector railsDetector;
	protected DetectorWithTrajectory railsDetectorWithTrajectory;
	protected com.torvibex.app.ext.feature_detection.rails_embedded.RailDetector embeddedDetector;
	protected SingleRailDetector singleRailDetector;

	/**
	 * Created here so that getAttributeDefinitionList and the property lists work before any
	 * detection has run.
	 */
	protected Params params = new Params();

	public RailDetector() {
	}

	/**
	 * Runs the detection with starting points and user parameters.
	 * 
	 * @param startPoints
	 *            starting points, transformed in place to the
	 *            {@link #DETECTOR_CRS} (i.e. {@value #DETECTOR_CRS}).
	 * @param startPointsCRS
	 *            the CRS of the starting points.
	 * @param detectionParameters
	 * @throws Exception
	 */
	private void runDetection(Coord3dDouble[] startPoints, String startPointsCRS,
			Map<String, Object> detectionParameters) throws Exception {

		Message.print(MODULE, "Starting rail detection.");

		// Transform the start points to DETECTOR_CRS.
		for (int i = 0; i < startPoints.length; i++) {
			// The elements of the caller's array are replaced, so the caller sees the transformed
			// points afterwards. Reassigning startPoints further down only changes the local
			// reference.
			startPoints[i] = CRSTransform.transformCoordinate(
					startPoints[i], startPointsCRS, DETECTOR_CRS);
		}

		// The trajectory path takes all start points as given; the 0.2 check and the two- or
		// three-point choice apply only without a trajectory.
		if (params.hasTrajectory()) {
			// detection with user trajectory
			this.railsDetectorWithTrajectory = new DetectorWithTrajectory(this);
			this.railsDetectorWithTrajectory.detect(startPoints, detectionParameters);
		}
		else {
			// check length between third point and second point. if third point too close then we consider only two points.
			if (startPoints.length > 2 && CoordinateUtils.distance3D(startPoints[2], startPoints[1]) <= 0.2) {
				Message.print(MODULE, "Do a single rail measurement because the third user coordinate is too close to the second user coordinate.");
				startPoints = new Coord3dDouble[] {startPoints[0], startPoints[1]};
			}

			// With one start point, or more than three, no detector is created and no rail is
			// added, and the result is an empty list.
			if (startPoints.length == 3) {
				// 3 points detection
				railsDetector = new Detector(this);
				railsDetector.detect(startPoints, detectionParameters);
			}
			else if (startPoints.length == 2) {
				// 2 points detection
				this.singleRailDetector = new SingleRailDetector(this);
				this.singleRailDetector.detect(startPoints, detectionParameters);
			}
		}

		Message.print(MODULE, "Closing pointcloud.");
		// The point cloud is closed after every run, so later work needs setPointCloudAndLocalCRS
		// again, as extendDetection does.
		pointCloud.close();
	}

	/**
	 * Carries on the running detection in the given point cloud, starting from
	 * the extended coordinates.
	 */
	private void extendDetection(Coord3dDouble[] extendedCoordinates, String dataSetName) throws Exception {
		Message.print(MODULE, "Extend rail detection.");
		// The rail and the extended coordinates stay in the detector CRS of the detection.
		String detectorCRS = DETECTOR_CRS;
		setPointCloudAndLocalCRS(dataSetName);
		DETECTOR_CRS = detectorCRS;
		if (this.railsDetector != null)
			this.railsDetector.extendDetection(extendedCoordinates);
		if (this.railsDetectorWithTrajectory != null)
			this.railsDetectorWithTrajectory.extendDetection(extendedCoordinates);
		if (this.singleRailDetector != null)
			this.singleRailDetector.extendDetection(extendedCoordinates);
	}

	/**
	 * Collects the detected features in the {@link #detectedFeatures}.
	 */

	private void collectFeatures() {
		// New features are appended to the list that already exists.
		if (detectedFeatures == null)
			detectedFeatures = new ArrayList<DetectedFeature>();

		if (detectedRails != null) {
			for (Rail r : detectedRails) {
				// A double rail can give several features, depending on its print flags, while a
				// single rail always gives exactly one.
				detectedFeatures.addAll(Arrays.asList(r.getFeatures(
						DETECTOR_CRS, POINTCLOUD_CRS,
						DetectionFeature.MODEL_TYPE_DETECTOR)));
			}
		}
		
		if (detectedSingleRails != null) {
			for (SingleRail r : detectedSingleRails) {
				detectedFeatures.add(r.getFeature(
						DETECTOR_CRS, POINTCLOUD_CRS,
						DetectionFeature.MODEL_TYPE_DETECTOR));
			}
		}
	}

	/**
	 * Collects the detected features.
	 * 
	 * @return the detected features, or an empty list if there are none.
	 */

	private ArrayList<DetectedFeature> getDetectedFeatures() {
		if (detectedFeatures == null)
			return new ArrayList<DetectedFeature>();
		else {
			Message.print(MODULE,
					"Number of features to return: " + detectedFeatures.size());
			// This is the field itself, not a copy, so a caller that changes the list changes the
			// detector's results.
			return detectedFeatures;
		}
	}

	/**
	 * Sets the detectors and the stored results to null. When detectFeatures is called
	 * several times, features could be computed several times. Therefore we
	 * need to clean previous results before doing a new detection.
	 */

	private void resetDetection() {
		// Params is rebuilt so that flags from a previous call, such as the embedded or print
		// options, do not carry over.
		railsDetector = null;
		railsDetectorWithTrajectory = null;
		singleRailDetector = null;
		embeddedDetector = null;
		detectedRails = null;
		detectedSingleRails = null;
		detectedFeatures = null;
		// re-initialize parameters object
		params = new Params();
	}

	/**
	 * Adds a rail to the local list.
	 */

	protected final void addRail(Rail rail) {
		if (detectedRails == null)
			detectedRails = new ArrayList<Rail>();
		// Feature IDs start at 1 and follow the order in which rails are added. They count within
		// this list only, so IDs of rails and of single rails can repeat.
		rail.setFeatureID(detectedRails.size() + 1);
		// The print flags are copied from the current params at the moment the rail is added.
		rail.setLinesToPrint(params._printRailLeft, params._printRailRight,
				params._printCentralLine, params._printCenterLineAsPoints);
		detectedRails.add(rail);
	}
	
	protected final void addSingleRail(SingleRail rail) {
		if (detectedSingleRails == null)
			detectedSingleRails = new ArrayList<SingleRail>();
		rail.setFeatureID(detectedSingleRails.size() + 1);

		detectedSingleRails.add(rail);
	}

	/**
	 * Can detectFeatures rails.
	 * 
	 * @param featureType
	 * @param detectionMethod
	 * @return true, if the RailsDetector can detectFeatures rails ; false,
	 *         otherwise.
	 */

	@Override
	public final boolean canDetectFeatures(String featureType,
			String detectionMethod) {
		// Both the feature type and the detection method must match for this detector to accept
		// the request.
		if (!Strings.equals(featureType, FEATURE_TYPE))
			return false;

		if (Strings.equals(detectionMethod, DETECTION_METHOD))
			return true;
		else
			return false;
	}

	/**
	 * Uses the FeatureDetector functionalities to detect rails.
	 * 
	 * @param featureType
	 * @param detectionMethod
	 * @param dataSets
	 * @param startPointsObject
	 * @param startPointsCRS
	 * @param detectionParameters
	 * @param userParameters
	 * @param progressMonitor
	 * @return the result of the detection as {@link ArrayList} of
	 *         {@link DetectedFeature}.
	 * @throws Exception
	 */
	@Override
	public final ArrayList<DetectedFeature> detectFeatures(String featureType,
			String detectionMethod, ArrayList<I_DataSet> dataSets,
			Object startPointsObject, String startPointsCRS,
			Map<String, Object> detectionParameters,
			Map<String, Object> userParameters, ProgressMonitor progressMonitor)
			throws Exception {
		// Clean detection object
		resetDetection();

		setProgressMonitor(progressMonitor);

		// Every early exit returns null rather than an empty list. Callers must tell null apart
		// from a detection that found nothing.
		if (dataSets == null || dataSets.size() == 0) {
			Message.print(MODULE, "No dataset found.");
			return null;
		} else if (!detectionMethod.equals(DETECTION_METHOD)) {
			Message.print(MODULE, "Incorrect detection method.");
			return null;
		}

		Coord3dDouble[] startPoints = null;
		// get starting points
		try {
			// A start point object that is not a Coord3dDouble array throws ClassCastException
			// here, and the method then returns null.
			startPoints = (Coord3dDouble[]) startPointsObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (startPoints == null || startPoints.length == 0) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}

		// get detection parameters
		params.setDetectionParameters(detectionParameters);

		if (params._getEmbeddedRail) {
			// Detection with embedded detectors
			this.embeddedDetector = new com.torvibex.app.ext.feature_detection.rails_embedded.RailDetector();
			// The embedded detector receives the original start point object and CRS,
			// untransformed, and its result is returned as it is.
			return this.embeddedDetector.detectFeatures(featureType, detectionMethod, dataSets, startPointsObject, startPointsCRS, detectionParameters, userParameters, progressMonitor);
		}
		else {
			// Is one point is in a point cloud, then do the detection on that point cloud
			// A point is not linked to a point cloud if it is outside of the point cloud bounds.
			String dataSetCRS;
			boolean[] isDetected = new boolean[dataSets.size()];
			Arrays.fill(isDetected, false);
			// The detector CRS of the first detection. Every later point cloud keeps it, so that all
			// rails and the extended coordinates stay in one CRS.
			String detectorCRS = null;
			for (int i = 0; i < dataSets.size(); i++) {
				String dataSetName = dataSets.get(i).getDataSetName();
				dataSetCRS = DataSetCRS.getResourceCRS(dataSetName);

				// Only the first start point decides the data set. It is transformed to that data
				// set's CRS just for this bounds test, and each data set that contains it runs a
				// full detection and is marked as used.
				if (dataSets.get(i).getBounds().contains3D(CRSTransform.transformCoordinate(startPoints[0], startPointsCRS, dataSetCRS))) {
					// Found the pointcloud where the user wants to detect rails
					setPointCloudAndLocalCRS(dataSetName);
					if (detectorCRS != null)
						DETECTOR_CRS = detectorCRS;
					// clip the point cloud with bounds of selection geometry, if there is one
					clipToSelection(params._pointCloudSelection);
					runDetection(startPoints, startPointsCRS, userParameters);
					// The start points are now in DETECTOR_CRS, transformed in place.
					startPointsCRS = DETECTOR_CRS;
					detectorCRS = DETECTOR_CRS;
					isDetected[i] = true;
				}
			}

			// extend detection if there more than one pointcloud provided by the user
			if (dataSets.size() > 1) {
				// Check for extended rail coordinates from starting rail points
				boolean extendedAgain = true;
				// The first pass gives every data set not yet used one extension run and marks it,
				// so the next pass finds none unmarked and the loop ends.
				while (extendedAgain) {
					Coord3dDouble[] extendedCoordinates = null;
					// The extension starts from the rail of the three-point detector if there is
					// one, otherwise from the single-rail detector. The trajectory detector is not
					// asked here, and extendedCoordinates stays null when neither of the two is
					// set.
					if (railsDetector != null) {
						extendedCoordinates = this.railsDetector.getRail().getExtendStartCoordinates(this.params._segmentLength);
					}
					else if (this.singleRailDetector != null)
						extendedCoordinates = this.singleRailDetector.getRail().getExtendStartCoordinates(this.params._segmentLength);

					// now check for extended rails in all other point clouds
					extendedAgain = false;
					// run detection for point clouds not used
					for (int i = 0; i < dataSets.size(); i++) {
						if (!isDetected[i]) {
							String dataSetName = dataSets.get(i).getDataSetName();

							setPointCloudAndLocalCRS(dataSetName);
							if (detectorCRS != null)
								DETECTOR_CRS = detectorCRS;
							// clip the point cloud with bounds of selection geometry, if there is one
							clipToSelection(params._pointCloudSelection);

							extendDetection(extendedCoordinates, dataSetName);

							isDetected[i] = true;
							// in this case, it is possible that the rail was very long and detected in the neighboring point cloud. need to double check.
							extendedAgain = true;
						}
					}
				}
			}

			collectFeatures();

			// The features are collected before the cancel check, but a cancelled run still
			// returns null.
			if (monitorCancel())
				return null;

			ArrayList<DetectedFeature> roads = getDetectedFeatures();

			finishTaskMonitorFinal();

			return roads;
		}
	}

	/**
	 * Uses the FeatureDetector functionalities to detect rails.
	 * 
	 * @param featureType
	 * @param dataSet
	 * @param startPointsObject
	 * @param startPointsCRS
	 * @param detectionParameters
	 * @param userParameters
	 * @param progressMonitor
	 * @return the result of the detection as {@link ArrayList} of
	 *         {@link DetectedFeature}.
	 * @throws Exception
	 */
	@Override
	public final ArrayList<DetectedFeature> detectFeatures(String featureType,
			I_DataSet dataSet, Object startPointsObject, String startPointsCRS,
			Map<String, Object> detectionParameters,
			Map<String, Object> userParameters, ProgressMonitor progressMonitor)
			throws Exception {
		// Clean detection object
		resetDetection();

		setProgressMonitor(progressMonitor);

		if (dataSet == null) {
			Message.print(MODULE, "No dataset found.");
			return null;
		} else if (!featureType.equals(DETECTION_METHOD)) {
			Message.print(MODULE, "Incorrect detection method.");
			return null;
		}

		Coord3dDouble[] startPoints = null;

		// get starting points
		try {
			startPoints = (Coord3dDouble[]) startPointsObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (startPoints == null || startPoints.length == 0) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}

		
		// get detection parameters
		params.setDetectionParameters(detectionParameters);
		
		if (params._getEmbeddedRail) {
			// Detection with embedded detectors
			embeddedDetector = new com.torvibex.app.ext.feature_detection.rails_embedded.RailDetector();
			return this.embeddedDetector.detectFeatures(
					featureType, 
					dataSet,
					startPointsObject,
					startPointsCRS,
					detectionParameters,
					userParameters,
					progressMonitor);
		}
		else {		
			// With a single data set there is no bounds test and no extension; detection runs
			// directly on this point cloud.
			setPointCloudAndLocalCRS(dataSet.getDataSetName());
			// clip the point cloud with bounds of selection geometry, if there is one
			clipToSelection(params._pointCloudSelection);
			runDetection(startPoints, startPointsCRS, userParameters);
			
			collectFeatures();
	
			if (monitorCancel())
				return null;
	
			ArrayList<DetectedFeature> roads = getDetectedFeatures();
	
			finishTaskMonitorFinal();
	
			return roads;
		}
	}

	/**
	 * Returns the rail step by step.
	 * 
	 * @param detectedFeature
	 * @param pointCloudSpatialRelations
	 * @param pointCloudIndexes
	 * @param pointCloudTrajectories
	 * @param pointCloudSplitters
	 * @return the CRS in which the results are returned.
	 */

	@Override
	public final String getIntermediateResults(
			ArrayList<DetectedFeature> detectedFeature,
			ArrayList<SpatialInformationObject> pointCloudSpatialRelations,
			ArrayList<SpatialPoint> pointCloudIndexes,
			ArrayList<SpatialLine> pointCloudTrajectories,
			ArrayList<SpatialArea> pointCloudSplitters) {
		
		// After an embedded detection, the embedded detector alone supplies the intermediate
		// results and their CRS.
		if (this.embeddedDetector != null) {
			return this.embeddedDetector.getIntermediateResults(
					detectedFeature, pointCloudSpatialRelations, pointCloudIndexes,
					pointCloudTrajectories, pointCloudSplitters);
		}

		// The detectors that did not run are null. The NullPointerException this throws is
		// swallowed by the catch, so only the detectors that ran add their results to the lists.
		try {
			railsDetector.getRail().getIntermediateResults(detectedFeature, pointCloudSpatialRelations,
					pointCloudIndexes, pointCloudTrajectories, pointCloudSplitters);
		} catch (Exception e) {
			// Some details have not been detected in the detection.
			// It is not important
		}

		try {
			railsDetectorWithTrajectory.getRail().getIntermediateResults(detectedFeature, pointCloudSpatialRelations,
					pointCloudIndexes, pointCloudTrajectories, pointCloudSplitters);
		} catch (Exception e) {
			// Some details have not been detected in the detection.
			// It is not important
		}
		
		try {
			singleRailDetector.getRail().getIntermediateResults(detectedFeature, pointCloudSpatialRelations,
					pointCloudIndexes, pointCloudTrajectories, pointCloudSplitters);
		} catch (Exception e) {
			// Some details have not been detected in the detection.
			// It is not important
		}

		return DETECTOR_CRS;
	}

	// -------------------------------------------------------------------------------------------------------

	@Override
	public final boolean detectObjects(String featureType,
			String detectionMethod, ArrayList<I_DataSet> dataSets,
			Map<String, Object> detectionParameters,
			Map<String, Object> userParameters, ProgressMonitor progressMonitor)
			throws Exception {
		return true;
	}

	@Override
	public final boolean displayProgressbar() {
		return false;
	}

	// Methods for the FeatureManager

	@Override
	public final AttributeDefinition[] getAttributeDefinitionList(int type) {
		// This depends on the params of the last detection. With the embedded flag set,
		// embeddedDetector must already have been created by a detection.
		if (params._getEmbeddedRail)
			return embeddedDetector.getAttributeDefinitionList(type);
		else
			return Rail.getAttributeDefinitionList(type);
	}

	@Override
	public final boolean createSelectionFile(I_DataSet dataSet,
			File resultFolder, SpatialBox area,
			ViewDefinition viewDefinition, Map<String, Object> generalInfo,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	@Override
	public final boolean clearGround(File resultFolder, File pointCloudFile,
			ViewDefinition viewDefinition, Map<String, Object> generalInfo,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/**
	 * Methods to get the name of the rails detector.
	 */
	@Override
	public final String getName() {
		return Settings.getLanguage("feature_detection.rail.name",
				"Rail Detector");
	}

	@Override
	public final String getFeatureName() {
		return Settings.getLanguage("feature_detection.rail.feature_name",
				"Rail");
	}

	@Override
	public final String getFeaturesName() {
		return Settings.getLanguage("feature_detection.rail.features_name",
				"Rails");
	}

	@Override
	public final ArrayList<AttachmentObject> getAttachments(File resultFolder) {
		return null;
	}

	@Override
	public final String getFeatureType() {
		return DetectorManager.FEATURETYPE_RAIL;
	}

	protected final void printCoordinates(List<Coord3dDouble> coordinates, String suffix) {
		if (coordinates == null || coordinates.isEmpty())
			return;
		// outputPath must be set and must contain a dot; otherwise this throws. For example,
		// "out/result.ovf" with the suffix "_left" gives "out/result_left.ovf".
		FileUtils.printCoordinates(coordinates, this.outputPath.substring(0, this.outputPath.lastIndexOf(".")) + suffix + ".ovf", DETECTOR_CRS, null);
	}

	/**
	 * The debug ovf output file. (xyz)
	 */
	String outputPath = null;

	protected final void printCoordinate(List<Coord3dDouble> coordinates) {
		// Same naming rule as printCoordinates, with the fixed suffix "_debug". Each call writes
		// to the same file.
		FileUtils.printCoordinates(coordinates, this.outputPath.substring(0, this.outputPath.lastIndexOf(".")) + "_debug.ovf", DETECTOR_CRS, null);
	}

	@Override
	public final DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}

	@Override
	public final DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}


	public static void mainNORMAL(String[] args) {
		try {
			// initialize Orbit core
			Start.init(new Arguments(args));
			System.currentTimeMillis();

			// register detector extension to TorviBex
			new DetectorExtension().register();

			// initialize the detector
			FeatureDetector detector = new RailDetector();
			String inputPath = "D:\\DEV\\5 rails\\8.2\\sample_site\\test_0.ovf";
			String outputPath = "D:\\DEV\\5 rails\\8.2\\sample_site\\test_0_result.ovf";
			// create a list of coordinate nodes for the detector
			Coord3dDouble[] startPoints = FileUtils.getCoordinates3DFromFile(inputPath);
			String startPointsCRS = DataSetCRS.getResourceCRS(inputPath);
			
			// define detection parameters
			Map<String, Object> detectionParameters = new HashMap<String, Object>();

			// Only the given keys are set here; every other parameter keeps the value Params gives
			// it.
			detectionParameters.put(ParamsDefinition.REPOS_TRACKS_STEP_MAX, 0.3);
			detectionParameters.put(ParamsDefinition.DIFF_Z_MIN, 0.03);

			// start detection
			System.out.println(" *********** START ");
			List<DetectedFeature> features = detector.detectFeatures(
					RailDetector.DETECTION_METHOD, (I_DataSet) null,
					startPoints, startPointsCRS, detectionParameters, null,
					null);
			System.out.println(" *********** RESULT = " + features.size());

			// print all detected features to a file
			FileUtils.printFeatures(features, outputPath, startPointsCRS, null);

			// no errors, shutdown gracefully
			Start.exit(0);
		} catch (Exception e) {

			// if something goes wrong, shutdown immediately with an error code
			Message.printError(MODULE, e, "Error while detecting rails.");
			Start.exit(1);
		}
	}

	public static void main(String[] args) {
		try {
			// initialize Orbit core
			Start.init(new Arguments(args));
			System.currentTimeMillis();

			// register detector extension to TorviBex
			new DetectorExtension().register();

			// initialize the detector
			FeatureDetector detector = new RailDetector();
			String inputPath = "D:\\DEV\\5 rails\\8.1\\embedded\\test.ovf";
			String outputPath = "D:\\DEV\\5 rails\\8.1\\embedded\\result.ovf";
			// create a list of coordinate nodes for the detector
			Coord3dDouble[] startPoints = FileUtils.getCoordinates3DFromFile(inputPath);
			String startPointsCRS = DataSetCRS.getResourceCRS(inputPath);
			
			// define detection parameters
			Map<String, Object> detectionParameters = new HashMap<String, Object>();

			// With this flag the whole detection is delegated to the embedded rail detector.
			detectionParameters.put(ParamsDefinition.EMBEDDED_RAIL, true);
			detectionParameters.put(ParamsDefinition.PRINT_CENTRAL_LINE, true);
			detectionParameters.put(ParamsDefinition.PRINT_CENTRAL_LINE_AS_POINTS, true);

			// start detection
			System.out.println(" *********** START ");
			List<DetectedFeature> features = detector.detectFeatures(
					RailDetector.DETECTION_METHOD, (I_DataSet) null,
					startPoints, startPointsCRS, detectionParameters, null,
					null);
			System.out.println(" *********** RESULT = " + features.size());

			// print all detected features to a file
			FileUtils.printFeatures(features, outputPath, startPointsCRS, null);

			// no errors, shutdown gracefully
			Start.exit(0);
		} catch (Exception e) {

			// if something goes wrong, shutdown immediately with an error code
			Message.printError(MODULE, e, "Error while detecting rails.");
			Start.exit(1);
		}
	}

	public static void main0(String[] args) {
		try {
			System.out.println("JEY BABY ");
			// initialize Orbit core
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			
			String src_path = null;
			String target_path = null;
			String trajectory_path = null;
			// A missing source or target argument is only reported and the run goes on; the
			// trajectory argument may be left out without any message.
			try {
				src_path = arguments.getValue("pointcloud"); // input LAS
			}
			catch (Exception e) {
				System.out.println(" ERROR: could not get source file");
			}
			try {
				target_path = arguments.getValue("target"); // output OVF
			}
			catch (Exception e) {
				System.out.println(" ERROR: could not get target file");
			}
			try {
				trajectory_path = arguments.getValue(ParamsDefinition.TRAJECTORY_PATH);
			}
			catch (Exception e) {
				// the trajectory is optional
			}
				
			// create a list of coordinate nodes for the detector
			String startPointsPath = arguments.getValue("startpoints");
			Coord3dDouble[] startPoints = FileUtils.getCoordinates3DFromFile(startPointsPath);
			String startPointsCRS = DataSetCRS.getResourceCRS(startPointsPath);
			
			if (src_path == null) Utils.print(true, "point cloud path == null");
			else Utils.print(true, "point cloud path == " + src_path);
			if (target_path == null) Utils.print(true, "target path == null");
			else Utils.print(true, "taregt path == " + target_path);
			if (startPoints == null) Utils.print(true, "start points == null");
			else Utils.print(true, "start points == " + startPoints.length);
			if (trajectory_path == null) Utils.print(true, "trajecotry == null");
			else Utils.print(true, "trajecotry == " + trajectory_path);
	
			// register detector extension to TorviBex
			new DetectorExtension().register();
	
			// initialize the detector
			RailDetector detector = new RailDetector();
	
			Map<String, Object> detectionParameters = new TreeMap<String, Object>();
			Map<String, Object> userParameters = new TreeMap<String, Object>();
				
			detectionParameters.put(ParamsDefinition.SELECTION_TRACK_POINT, ParamsDefinition.SELECTION_TRACK_POINT_CENTER);
			
			// A null trajectory path is stored under this key when the argument was not given.
			detectionParameters.put(ParamsDefinition.TRAJECTORY_PATH, trajectory_path);
	
			detectionParameters.put(ParamsDefinition.LINE_POINTS_DIST, 5.0d);
				
			detectionParameters.put(ParamsDefinition.MISSED_SEGMENTS_MAX, 3);
	
			// Setting outputPath is what lets printCoordinates and printCoordinate derive their
			// debug file names.
			detector.outputPath = target_path;
			RailDetector.debugOutput = true;
	
			// start detection
			Utils.print(true, "Start detection.");
			List<DetectedFeature> features = detector.detectFeatures(
					RailDetector.DETECTION_METHOD, (I_DataSet)null,
					startPoints, startPointsCRS, detectionParameters, userParameters,
					null);
			if (features != null) {
				Utils.print(true, "End detection. Number of rails: " + features.size());
			}
	
			if (debugOutput) {
				// save as ovf the detected curves (i.e. the center lines)
				Utils.print(features, detector);
			}
		
			// no errors, shutdown gracefully
			Message.print(MODULE, "Done");
			Start.exit(0);
		}
		catch (Exception e) {
			// if something goes wrong, shutdown immediately with an error code
			Message.printError(MODULE, e, "Error while detecting rails.");
			Start.exit(1);
		}
	}
	
	private static boolean debugOutput = true;

}
