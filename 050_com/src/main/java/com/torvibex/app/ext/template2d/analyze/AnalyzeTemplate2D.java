package com.torvibex.app.ext.template2d.analyze;

import com.torvibex.app.ext.template2d.control.ControlPanel;
import com.torvibex.app.ext.template2d.datatype.Template2DDataType;
import com.torvibex.app.ext.template2d.model.Template2DDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.detection.util.test.TestUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * Wrapper/Helper for activating objects detection.
 * 
 */

public final class AnalyzeTemplate2D implements Runnable {

	/**
	 * One instance runs either a test or an analysis. Which one runs depends only on whether the
	 * last setAttributes call gave a viewer.
	 */
	private ControlPanel controlPanel;

	// Attributes  and other project information
	private Template2DDataType dataType;
	private ViewerComponent viewer;
	private I_ViewportComponent viewport;
	private TreeMap<String, Object> parameters;
	private ProgressMonitor monitor;
	/**
	 * This is set by startAnalyze/startTest and cleared at the end of run(). busy(), busyTest()
	 * and drawIntermediateResults() all read it.
	 */
	private volatile Thread thread;

	private volatile DrawIntermediateResults intermediateResults;


	/**
	 * Constructor
	 * 
	 * @param controlPanel
	 */
	public AnalyzeTemplate2D(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}

	/**
	 * Should be called before any call to analyze().
	 * 
	 * @param dataType
	 * @param viewer
	 *            A map viewer in order to get intermediate results
	 * @param monitor A monitor for progress
	 */
	public final void setAttributes(Template2DDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport, TreeMap<String, Object> parameters, ProgressMonitor monitor) {

		// A non-null viewer puts run() in analysis mode. That mode also renders the viewer and
		// viewport when it finishes.
		this.dataType = dataType;
		this.viewer = viewer;
		this.viewport = viewport;
		this.parameters = parameters;
		this.monitor = monitor;

	}

	/**
	 * Should be called before any call to analyze() for test.
	 * 
	 * @param dataType
	 * @param parameters
	 * @param monitor A monitor for progress
	 */
	public final void setAttributes(Template2DDataType dataType, TreeMap<String, Object> parameters, ProgressMonitor monitor) {

		// A null viewer puts run() in test mode. busyTest() is true only while a run in this mode
		// is active.
		this.dataType = dataType;
		this.viewer = null;
		this.viewport = null;
		this.parameters = parameters;
		this.monitor = monitor;
	}

	/**
	 * Draw the intermediate detection results if any (drawn in image panel).
	 * 
	 * @param g2
	 * @return true if drawing was done.
	 */
	public final boolean drawIntermediateResults(Graphics2D g2, ViewDefinition viewDef) {

		// This returns true for the whole of a run, even when there is no drawer to paint. That is
		// the case throughout a test run, which never creates one.
		if (thread != null) {

			DrawIntermediateResults currentDrawer = intermediateResults;
			if (currentDrawer != null) {
				currentDrawer.drawIntermediateResults(g2, viewDef);
			}
			return true;
		}

		return false;
	}

	/**
	 * Add detection parameters to the parameters map.
	 * 
	 * @param parameters
	 */
	private static void addDetectionParameters(Template2DDataType dataType, TreeMap<String, Object> parameters) {

		//
		// Add target directory
		//
		parameters.put("detectedFeatures.results_target_dirpath", dataType.getAnalyzeDirectory().getPath());

		//
		// Extension directory
		//
		parameters.put("detector.extension_directory", dataType.getExtensionDirectory().getPath());

		// Options are checked in priority order: area, then path, then seed points. The first one
		// set adds its file key and returns, so at most one source key is added. The target and
		// extension directory keys are always written.
		if (dataType.optionArea()) {
			File fenceFile = FenceController.getFenceFile(dataType.getAreaDirectory(), null);
			parameters.put("detector.areas_path", fenceFile.getPath());
			return;
		}

		if (dataType.optionPath()) {
			File pathFile = PathController.getPathFile(dataType.getTrajectDirectory());
			parameters.put("detector.trajectory_path", pathFile.getPath());

			// The trim detection gets the map only with the path option, and only when one is set.
			TrimDetection trimDetection = dataType.getTrimDetection();
			if(trimDetection != null) {
				trimDetection.getParameters(parameters);
			}
			return;
		}

		if(dataType.optionSeedPoints()) {
			File seedFile = dataType.getPointsOfInterestFile();
			parameters.put("detector.points_path", seedFile.getPath());
		}
	}

	/**
	 * Do the detection.
	 * 
	 * This is the core code of the detection process, called by a thread.
	 * 
	 * @param controlPanel
	 * @param dataType
	 * @param parameters
	 * @param monitor
	 * @return true if successful
	 */
	public static boolean analyze(ControlPanel controlPanel, Template2DDataType dataType, TreeMap<String, Object> parameters, ProgressMonitor monitor) {

		try {
			//
			// Start
			//
			Message.print("AnalyzeTemplate2D", "-- Start analyzing --");

			//
			// Get the computation directory (could not exists)
			//
			File analyzeDirectory = dataType.getAnalyzeDirectory();
			// Analysis stops here rather than creating the missing directory.
			if(analyzeDirectory.exists() == false) {

				Message.printError("AnalyzeTemplate2D", "Directory for saving files not exists!");
				return false;
			}
			Message.print("AnalyzeTemplate2D", "We have a directory for saving the files.");

			//
			// Clear the computation directory
			//
			DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);

			//
			// Get the point cloud dataset (not null)
			//
			I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
			// The analyze directory has already been cleared by now, so a missing dataset still
			// leaves it empty.
			if(pointCloudDataSet == null) {

				Message.printError("AnalyzeTemplate2D", "No point cloud dataset available!");
				return false;
			}
			Message.print("AnalyzeTemplate2D", "We have a point cloud dataset.");
			Message.print("AnalyzeTemplate2D", "Point Cloud location = " + pointCloudDataSet.getDataSetName());
			Message.print("AnalyzeTemplate2D", "Target CRS = " + pointCloudDataSet.getDataSetDescription().getCRS());

			//
			// Get detector
			//
			Template2DDetector labelDetector = dataType.getDetector();

			// The monitor must be non-null here, because it is used before any check.
			monitor.newIndeterminateTask("Analyzing " + labelDetector.getLabel());

			FeatureDetector featureDetector = labelDetector.getFeatureDetector();

			//
			// Get the detector type set before launching the detector
			//
			String featureTypeString = labelDetector.getFeatureType();
			Message.print("AnalyzeTemplate2D", "Feature type = " + featureTypeString);

			//
			// Data sets to analyze
			//
			ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
			dataSets.add(pointCloudDataSet);

			// This receives whatever entities the detector fills in. In analysis it is not read
			// afterwards.
			TreeMap entities = new TreeMap();

			//
			// Add detection parameters
			//
			addDetectionParameters(dataType, parameters);
			PropertiesUtils.printParameters(parameters);

			//
			// Set the detection level
			//
			String detectionLevel = "semi_automated"; // default
			// The level is "automated" when the area or path option is set. It is "semi_automated"
			// otherwise, which covers seed points and no option at all.
			if(dataType.optionArea() || dataType.optionPath()) {
				detectionLevel = "automated";
			}

			//
			// DO THE OBJECT DETECTION NOW !
			//
			boolean detected = featureDetector.detectObjects(featureTypeString, detectionLevel, dataSets, parameters, entities, monitor);

			Message.print("AnalyzeTemplate2D", "- Detected objects : " + detected);

			//
			// Check if we have valid legend files 
			// for objects on the map. Add default when legend not found.
			//
			DetectionUtils.checkLegendFilesAdvanced(dataType.getExtensionDirectory(), 
					featureTypeString,
					analyzeDirectory,
					null);

			// The legend check above ran whatever detectObjects returned. The result passed back
			// is the detector's alone.
			return detected;
		}
		catch (Exception e) {
			// Any exception yields false, so run() reports failedAnalyzing.
			Message.printError("AnalyzeTemplate2D", e, "Error while analyzing");
		}

		return false;
	}

	/**
	 * Do the test.
	 * 
	 * This is the core code of the detection process, called by a thread.
	 * 
	 * @param dataType
	 *          the extension dataset
	 * @param parameters
	 *          the parameters
	 * @param monitor
	 *          the progress monitor
	 * 
	 * @return a message
	 */
	private static String runTest(Template2DDataType dataType, TreeMap<String, Object> parameters, ProgressMonitor monitor) {

		try {
			//
			// Start
			//
			Message.print("AnalyzeTemplate2D", "-- Start testing --");

			//
			// Get the test directory (could not exists)
			//
			File testDirectory = dataType.getTestDirectory();
			// Failures here return a text, because the caller stores the returned string and shows
			// it as the test message.
			if(testDirectory.exists() == false) {

				Message.printError("AnalyzeTemplate2D", "Directory for saving files not exists!");
				return "No test directory found!";
			}
			Message.print("AnalyzeTemplate2D", "We have a directory for saving the files.");

			//
			// Delete the test directory existing content
			//
			dataType.deleteTestDirectory();

			//
			// Get the coordinate for test (not null)
			//
			CRSCoordinate testCoordinate = dataType.getTestCoordinate();
			// The test directory content is already deleted before this check, so a missing
			// coordinate still leaves it empty.
			if(testCoordinate == null) {

				Message.printError("AnalyzeTemplate2D", "No test coordinate available!");
				return "No test coordinate available!";
			}
			Message.print("AnalyzeTemplate2D", "We have a test coordinate.");

			//
			// Get the point cloud dataset (not null)
			//
			I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
			if(pointCloudDataSet == null) {

				Message.printError("AnalyzeTemplate2D", "No point cloud dataset available!");
				return "No point cloud dataset available!";
			}
			Message.print("AnalyzeTemplate2D", "We have a point cloud dataset.");
			Message.print("AnalyzeTemplate2D", "Point Cloud location = " + pointCloudDataSet.getDataSetName());
			Message.print("AnalyzeTemplate2D", "Target CRS = " + pointCloudDataSet.getDataSetDescription().getCRS());

			//
			// Get detector
			//
			Template2DDetector labelDetector = dataType.getDetector();

			FeatureDetector featureDetector = labelDetector.getFeatureDetector();

			//
			// Get the detector type set before launching the detector
			//
			String featureTypeString = labelDetector.getFeatureType();
			Message.print("AnalyzeTemplate2D", "Feature type = " + featureTypeString);

			//
			// Add some detection parameters depending on the options selected.
			//
			addDetectionParameters(dataType, parameters);

			//
			// Set target dir path with test directory
			//
			{
				// addDetectionParameters always writes the target key, so this loop always finds
				// it. It points the target at the test directory instead of the analyze directory.
				// Putting a new value for an existing TreeMap key is not a structural change, and
				// the loop breaks right after, so the iteration stays valid.
				Set<String> keys = parameters.keySet();

				Message.print("AnalyzeTemplate2D", "* IMPORTANT : Set new target directory when testing.");
				for (String key : keys) {

					if(key.equals("detectedFeatures.results_target_dirpath")) {

						Message.print("AnalyzeTemplate2D", "detectedFeatures.results_target_dirpath --> " + testDirectory.getPath());

						// Override the parameter for target directory
						parameters.put("detectedFeatures.results_target_dirpath", testDirectory.getPath());
						break;
					}
				}
			}

			//
			// Data sets to analyze
			//
			ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
			dataSets.add(pointCloudDataSet);

			TreeMap entities = new TreeMap();

			//
			// Add the test coordinates as a new parameter
			//
			{
				// The copy keeps the parameter from sharing the coordinate object held by the test
				// coordinate. Casting through Object compiles whatever copy() is declared to
				// return. A value that is not a Coord3dDouble throws ClassCastException, which the
				// catch below turns into "Intern error".
				Coord3dDouble coord = (Coord3dDouble) (Object) testCoordinate.getCoordinate().copy();
				
				String crsString = testCoordinate.getCRS();
				
				Message.print("AnalyzeTemplate2D", "* IMPORTANT : Set new test coordinate.");
				Message.print("AnalyzeTemplate2D", "detector.test_coordinates --> " + coord + " (CRS=" + crsString + ")");

				parameters.put("detector.test_coordinates", coord);
				parameters.put("detector.test_coordinates_crs", crsString);
			}


			//
			// Set the detection level
			//
			String detectionLevel = "semi_automated";
			if(dataType.optionArea() || dataType.optionPath()) {
				detectionLevel = "automated";
			}

			//
			// Print some relevant parameters for the test
			//
			PropertiesUtils.printParameters(parameters);
			
			//
			// Save the parameters file on disk
			//
			TestUtils.saveParametersFile(testDirectory, parameters);

			//
			// DO THE OBJECT DETECTION !
			//
			boolean detected = featureDetector.detectObjects(featureTypeString, detectionLevel, dataSets, parameters, entities, monitor);

			Message.print("AnalyzeTemplate2D", "- Detect objects : " + detected);

			if (detected) {

				//
				// Add the selection file for the point cloud data set in side bar
				//
				dataType.setPointCloudSelectionSideBar(pointCloudDataSet, MultisetReadAdvanced.getProjectMainSelectionFile(testDirectory, false));

				Message.print("AnalyzeTemplate2D", "- Found detected features!");

				// The selection file is registered in the side bar only when detection succeeded.
				return TestUtils.getTestMessageIfOk(entities);
			}
			else {

				Message.print("AnalyzeTemplate2D", "- No detected features found!");

				return TestUtils.getTestMessageIfNotOk(entities);
			}

		}
		catch (Exception e) {
			Message.printError("AnalyzeTemplate2D", e, "Error while testing");
		}

		// This is reached only after an exception.
		return "Intern error";
	}

	@Override
	public final void run() {

		try  {

			//
			// Test ?
			//
			if(viewer == null) {

				controlPanel.setTestComponents();
				controlPanel.enabledComponents();

				String message = runTest(dataType, parameters, monitor);

				// Cancellation is read once. When cancelled, neither the stored message nor the
				// popup is updated.
				boolean testCancelled = monitor.shouldCancel();
				if(testCancelled == false) {
					TestUtils.setTestMessage(dataType.getProjectDirectory(), message);
				}

				//
				// Start/Stop test
				//
				thread = null;

				// The thread has been cleared just before, so busy() and busyTest() already report
				// false when the components are refreshed.
				controlPanel.setTestComponents();
				controlPanel.enabledComponents();

				//
				// Show the message in a popup unless cancelled
				//
				if(testCancelled == false) {
					TestUtils.showPopupWithTestMessage(dataType.getProjectDirectory());
				}

				return;
			}

			//
			// Analyze and draw intermediate results
			//

			//
			// Reset attributes view
			//
			dataType.closeDataSets();
			controlPanel.enabledComponents();
			controlPanel.setDetectedObjectsLabel();
			controlPanel.setCandidateObjectsLabel();

			/**
			 * Create the drawer for intermediate results.
			 */
			Template2DDetector labelDetector = dataType.getDetector();
			FeatureDetector featureDetector = labelDetector.getFeatureDetector();
			// The drawer is created before analyze() so drawIntermediateResults can paint while
			// detection runs. It uses the same detector that analyze() will run.
			intermediateResults = new DrawIntermediateResults(viewer.getMapViewer(), viewport, featureDetector);

			boolean detected = analyze(controlPanel, dataType, parameters, monitor);

			// Cancel is checked before stop, and both only after a true result. A cancelled run
			// whose detector returned false is reported as failed.
			if (detected) {
				boolean analyzeCancelled = monitor.shouldCancel();
				if (analyzeCancelled) {
					controlPanel.cancelledAnalyzing();
				}
				else {
					boolean analyzeStopped = monitor.shouldStop();
					if (analyzeStopped) {
						controlPanel.stoppedAnalyzing();
					}
					else {
						controlPanel.finishedAnalyzing();
					}
				}
			}
			else {
				controlPanel.failedAnalyzing();
			}

			//
			// Start/Stop analyzing
			//

			if(intermediateResults != null) {
				// The timer is stopped and the drawer dropped before the thread is cleared.
				intermediateResults.stopTimer();
				intermediateResults = null;
			}

			thread = null;

			controlPanel.enabledComponents();
			controlPanel.setDetectedObjectsLabel();
			controlPanel.setCandidateObjectsLabel();

			//
			// Show attributes of detected objects and refresh map
			//
			dataType.openDataSets();
			viewer.render();
			viewport.render();
		}
		catch (Exception e) {
			Message.printError("AnalyzeTemplate2D", e, "Error while analyzing");
			if(thread != null) {
				if(intermediateResults != null) {
					intermediateResults.stopTimer();
					intermediateResults = null;
				}
				thread = null;
				if(viewer == null) {
					controlPanel.setTestComponents();
					controlPanel.enabledComponents();
				}
				else {
					controlPanel.failedAnalyzing();
					controlPanel.enabledComponents();
					controlPanel.setDetectedObjectsLabel();
					controlPanel.setCandidateObjectsLabel();
					dataType.openDataSets();
				}
			}
		}
	}

	public final boolean busy() {
		if(thread != null) {
			return true;
		}
		return false;
	}

	public final boolean busyTest() {
		if((viewer == null) && (thread != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Both start methods are identical. The mode comes from setAttributes, not from which method
	 * is called.
	 */
	public final void startAnalyze() {

		// Analyze thread
		thread = new Thread(this, "AnalyzeTemplate2D");
		thread.start();
	}

	public final void startTest() {

		// Test thread
		thread = new Thread(this, "AnalyzeTemplate2D");
		thread.start();
	}

}
