/*
 * Finds the lowest road clearances in point clouds, using areas or lines of interest read from
 * files. detectObjects checks the feature type and variant, resets state and loads the options
 * into params. It then fills in a missing target CRS, from the areas file, then the lines file,
 * then the point cloud. For each dataset it selects the point cloud and runs startDetection.
 * startDetection picks the method by the group-by option: per cluster, one ClearancePerCluster
 * call per area or line with progress updates, or by ranges, one static ClearancePerArea or
 * ClearancePerLine call on the whole file. Points passed to addIntermediateResult build up in a
 * shared list that getIntermediateResults hands back.
 */
package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RoadClearancesDetector extends StandardDetector implements FeatureDetector {

	/**
	 * Module tag that prefixes every Message.print here and is passed to FileUtils when reading
	 * files.
	 */
	protected static String MODULE = "ClearanceChecker";

	/**
	 * Replaced by initialize and filled from the options in detectObjects, which may also set
	 * _targetCRS afterwards.
	 */
	protected Params params;
	/**
	 * Holds the points given to addIntermediateResult; initialize empties it, so it covers one
	 * detectObjects call across all its datasets.
	 */
	private List<SpatialPoint> intermediateResults;


	public RoadClearancesDetector() {
		// Creating params here lets the property-list getters work before any detection has run.
		initialize();
	}

	/**
	 * Needs pointCloud and the CRS fields set by setPointCloudAndLocalCRS beforehand; the areas
	 * and lines branches can both run in one call.
	 */
	protected void startDetection() throws Exception {
		String pathTrajectoryLocal, dataset__targetCRS, areasPath, linesPath, groupByMethod;

		pathTrajectoryLocal = params._trajectoryPath;
		dataset__targetCRS  = params._targetCRS;
		areasPath           = params._areasPath;
		linesPath           = params._linesPath;
		groupByMethod       = params._groupByMethod;


		/*
		 * Checks input parameters.
		 */
		if (pathTrajectoryLocal==null)  Message.print(MODULE, "No trajectory line received.");

		//------------------------------------------------------------------------------
		// The list of areas are imported then each of them is checked for the clearance
		//------------------------------------------------------------------------------
		if (areasPath!=null) {

			// A group-by value that matches neither constant skips this branch without a message.
			if (Strings.equals(groupByMethod, Params.GROUP_BY_METHOD_CLUSTERS)) {

				Message.print(MODULE, "Check lowest clearance per cluster.");

				ClearancePerCluster clrCls = new ClearancePerCluster(this);

				List<SpatialArea> areas = FileUtils.getAreas(MODULE, areasPath);
				String areas__targetCRS = DataSetCRS.getResourceCRS(areasPath);

				// Share of progress per area: with 4 areas it is 0.25 and the monitor is set to 0,
				// 0.25, 0.5 and 0.75 before each one; with no areas the loop body never runs.
				double progressPercent = 1.0 / areas.size();


				// The monitor's stop or cancel state ends the loop before the next area.
				for (int indexArea=0; indexArea<areas.size() && !monitorStopOrCancel(); indexArea++) {

					updateMonitorTo(indexArea*progressPercent);

					// A failure on one area is printed, and the loop goes on with the next area.
					try {
						clrCls.checkClearances(areas.get(indexArea), areas__targetCRS,
											   pathTrajectoryLocal, dataset__targetCRS );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (Strings.equals(groupByMethod, Params.GROUP_BY_METHOD_RANGES)) {
				Message.print(MODULE, "Check lowest clearance per area.");

				// Passes the file path rather than the loaded areas, and this detector as context.
				ClearancePerArea.checkClearances(params._areasPath, pathTrajectoryLocal, dataset__targetCRS, this);
			}
		}	

		//--------------------------------------------------------------------------------
		// The list of lines are imported then clearances are checked along them
		//--------------------------------------------------------------------------------
		if (linesPath!=null) {

			if (Strings.equals(groupByMethod, Params.GROUP_BY_METHOD_CLUSTERS)) {

				Message.print(MODULE, "Check lowest clearance per cluster.");

				ClearancePerCluster clrCls = new ClearancePerCluster(this);
				List<SpatialLine> lines = FileUtils.getLines(MODULE, linesPath);
				String lines__targetCRS = DataSetCRS.getResourceCRS(linesPath);

				// Same progress split as for areas, here per line.
				double progressPercent = 1.0 / lines.size();


				for (int indexLine=0; indexLine<lines.size() && !monitorStopOrCancel(); indexLine++) {

					updateMonitorTo(indexLine*progressPercent);

					// As with areas, an exception on one line does not stop the other lines.
					try {
						clrCls.checkClearances(lines.get(indexLine), lines__targetCRS,
											   pathTrajectoryLocal, dataset__targetCRS );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (Strings.equals(groupByMethod, Params.GROUP_BY_METHOD_RANGES)) {
				Message.print(MODULE, "Check lowest clearance along lines of interest.");

				ClearancePerLine.checkClearances(params._linesPath, pathTrajectoryLocal, dataset__targetCRS, this);
			}
		}	
		// Runs also after a cancel, since the loops only stop early.
		finishTaskMonitor();
	}

	/**
	 * Queries the point cloud inside the given 2D bounds, then keeps the points whose X and Y fall
	 * inside the area's path; Z is not tested. Returns null when the query finds no points, and an
	 * empty list when points lie in the bounds but none in the polygon.
	 */
	protected List<Coord3dDouble> getCoordinates(SpatialArea area, SpatialBounds bounds) throws Exception{
		List<Coord3dDouble> coordinates = null;
		List<Coord3dDouble> result = null;
		SPath  path;
		try {
			// The bounds query uses a margin of 0.0. Any exception from it is passed on to the
			// caller.
			coordinates = PointCloudUtils.getCoordinatesBounds2D(
					pointCloud, POINTCLOUD_CRS, DETECTOR_CRS, bounds, 0.0,
					params.classificationInclude, params.classificationExclude);
		}catch (Exception e) {
			throw e;
		}


		if(coordinates == null || coordinates.isEmpty())
			return null;

		result = new ArrayList<>();
		path   = area.getPath();

		for(Coord3dDouble c:coordinates){
			if(path.contains(c.getX(), c.getY()))
				result.add(c);

		}



		return result;

	}



	/**
	 * Works like the overload above, but takes the query bounds from the area itself.
	 */
	protected List<Coord3dDouble> getCoordinates(SpatialArea area) throws Exception{
		List<Coord3dDouble> coordinates = null;
		List<Coord3dDouble> result = null;
		SpatialBounds bounds;
		SPath  path;
		bounds =  area.getBounds();
		try {
			coordinates = PointCloudUtils.getCoordinatesBounds2D(
					pointCloud, POINTCLOUD_CRS, DETECTOR_CRS, bounds, 0.0,
					params.classificationInclude, params.classificationExclude);
		}catch (Exception e) {
			throw e;
		}


		if(coordinates == null || coordinates.isEmpty())
			return null;

		result = new ArrayList<>();
		path   = area.getPath();

		for(Coord3dDouble c:coordinates){
			if(path.contains(c.getX(), c.getY()))
				result.add(c);

		}



		return result;

	}



	private void initialize() {
		// Replaces params and the result list, so options and points from an earlier run are
		// dropped.
		params = new Params();
		intermediateResults = new ArrayList<>();
	}


	@Override
	public boolean canDetectFeatures(String featureType, String detectorVariant) {
		// Both must match: the road-clearance feature type and the variant "clearance".
		if (Strings.equals(featureType, DetectorManager.FEATURETYPE_ROAD_CLEARANCE) &&
				Strings.equals("clearance", detectorVariant))
			return true;

		return false;
	}


	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectorVariant, ArrayList<I_DataSet> clouds,
			Object targetPath, String targetCrs, Map<String, Object> detectedFeaturessOptions,
			Map<String, Object> globalOptions, ProgressMonitor progressMonitor) throws Exception {
		return null;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet cloud, Object targetPath,
			String targetCrs, Map<String, Object> detectedFeaturesOptions, Map<String, Object> globalOptions,
			ProgressMonitor progressMonitor) throws Exception {
		return null;
	}

	@Override
	public boolean detectObjects(String featureType, String detectorVariant, ArrayList<I_DataSet> clouds,
			Map<String, Object> detectedFeaturessOptions, Map<String, Object> globalOptions,
			ProgressMonitor progressMonitor) throws Exception {

		// An unsupported type or variant returns true without doing any work.
		if (!canDetectFeatures(featureType, detectorVariant))
			return true;

		// Must come before setDetectionParameters, because initialize replaces params.
		initialize();

		setProgressMonitor(progressMonitor);

		params.setDetectionParameters(detectedFeaturessOptions);

		/*
		 * Output Coordinate Reference System is the input areas CRS if no other target CRS was indicated by the user
		 */
		if (params._targetCRS==null && (params._targetCRS==null && params._areasPath !=null)) {
			try {
				params._targetCRS = DataSetCRS.getResourceCRS(params._areasPath);
			} catch (Exception e) {}

			if(params._targetCRS!=null)
				Message.print(MODULE, "No target CRS received, using areas of interest CRS.");
		}

		/*
		 * Output Coordinate Reference System is the input lines CRS if no other target CRS was indicated by the user
		 */
		if (params._targetCRS==null && (params._targetCRS==null && params._linesPath!=null)) {
			try {
				params._targetCRS = DataSetCRS.getResourceCRS(params._linesPath);
			} catch (Exception e) {}

			if(params._targetCRS!=null)
				Message.print(MODULE, "No target CRS received, using line of interest CRS.");
		}


		// Params and the target CRS are already set when a null dataset list ends the call here.
		if (clouds == null) {
			Message.print(MODULE, "No data set received.");
			return true;
		}

		for (int iCloud=0; iCloud<clouds.size(); iCloud++) {
			String cloudName;

			cloudName = clouds.get(iCloud).getDataSetName();
			if (cloudName==null) Message.print(MODULE, "DataSet " + iCloud + ": dataset name is null.");

			// Called even when the name is null; the null is only reported above.
			setPointCloudAndLocalCRS(cloudName);
			
			// The first dataset's CRS is kept for later datasets, because _targetCRS is no longer
			// null after this.
			if (params._targetCRS==null)
				params._targetCRS = POINTCLOUD_CRS;

			// Runs once per dataset; the results build up in the shared list because initialize
			// ran only once.
			startDetection();
		}


		return true;
	}


	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int flags) {
		// The same attributes from ClearanceCluster are reported whatever the group-by method.
		return ClearanceCluster.getAttributeDefinitionList();
	}


	@Override
	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_ROAD_CLEARANCE;
	}


	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> outputFeature,
			ArrayList<SpatialInformationObject> outputFeatureInfo, ArrayList<SpatialPoint> outputPoint,
			ArrayList<SpatialLine> outputPolyline, ArrayList<SpatialArea> outputPolygon) {
		// Copies every collected point into the caller's list and returns DETECTOR_CRS as the CRS
		// those points are in.
		for (SpatialPoint pt : intermediateResults) {
			outputPoint.add(pt);
		}

		String targetCRS;
		targetCRS = DETECTOR_CRS;

		return targetCRS;
	}


	@Override
	public boolean displayProgressbar() {
		return true;
	}


	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.road_clearance.name", "Road Clearance Detector");
	}


	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.road_clearance.feature_name", "Road Clearance");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.road_clearance.features_name", "Road Clearances");
	}

	@Override
	public ArrayList<AttachmentObject> getAttachments(File resourceFile) {
		return null;
	}


	@Override
	public boolean createSelectionFile(I_DataSet pointCloud, File inputOVFFile, SpatialBox selectedBox,
			ViewDefinition view, Map<String, Object> detectedFeaturesOptions, ProgressMonitor progressMonitor)
					throws Exception {
		return false;
	}


	@Override
	public boolean clearGround(File pointcloudGroundFile, File inputOVFFile, ViewDefinition view,
			Map<String, Object> globalOptions, ProgressMonitor progressMonitor) throws Exception {
		return false;
	}


	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		// The preference panel uses the measure-function property list, not the full detection
		// list below.
		return params.getDetectionPropertyListMeasureFunction();
	}
	


	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}
	
	protected void addIntermediateResult(SpatialPoint point) {
		intermediateResults.add(point);
	}

	
	/**
	 * The main function allows to test and run the detector: the point cloud is given with
	 * -pointcloud:FILE, the areas or lines of interest, the target directory and the other
	 * parameters with their keys (-detector.areas_path:FILE, -detector.group_by:ranges, ...).
	 */
	public static void main(String[] args) {

		long startTmsp;
		startTmsp = System.currentTimeMillis();

		try {
			Arguments iArguments;

			iArguments = new Arguments(args);

			// Start.init reads the arguments before extensions are set up.
			Start.init(iArguments);
			// The drivers of the datasets (OVF, point clouds) register with the extensions.
			ExtensionManager.initialize();

			RoadClearancesDetector detector = new RoadClearancesDetector();

			String pointCloud = iArguments.getValue("pointcloud");
			// Turns the -detector.* arguments into the options map that detectObjects passes to
			// params.
			Map<String, Object> detectedFeaturesOptions = Params.getParameters(iArguments);

			ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			// With no point cloud the list stays empty, so detectObjects runs no dataset and the
			// count printed is 0.
			if (pointCloud != null) dataSets.add(client.openDataSet(pointCloud));
			else Message.print(MODULE, "No point cloud given (-pointcloud:FILE).");

			// A null progress monitor and an empty global options map are passed.
			detector.detectObjects(DetectorManager.FEATURETYPE_ROAD_CLEARANCE, "clearance", dataSets,
					detectedFeaturesOptions, new TreeMap<String, Object>(), null);
			Message.print(MODULE, "Lowest clearance points found: " + detector.intermediateResults.size());
			client.close();

			// Elapsed milliseconds divided by 1000d gives seconds, e.g. 2500 ms prints 2.5.
			System.out.println ( " **** Execution time: " + ((System.currentTimeMillis() - startTmsp) / 1000d));

			// Exit code 0 after a normal run; any exception above prints its stack trace and exits
			// with 1.
			Start.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}

	}



}
