/*
 * Runs an automated feature detector on a background thread in one of two modes, chosen by the
 * setAttributes overload called last: a full analysis when a viewer component is given, or a test
 * around one coordinate when it is null. A caller sets the attributes and then starts the thread.
 * run then dispatches to the static analyze or runTest, both of which fill the shared parameters
 * map through setParameters before calling the detector. The volatile thread field marks a run in
 * progress and is cleared only inside run; busy, busyTest and drawIntermediateResults read it from
 * other threads. Progress and results go back through the control panel as enable, label and
 * dataset open/close calls before and after detection.
 */
package com.torvibex.app.ext.automated_feature_extraction.analyze;

import com.torvibex.app.ext.automated_feature_extraction.control.ControlPanel;
import com.torvibex.app.ext.automated_feature_extraction.datatype.AutomatedFeatureExtractionDataType;
import com.torvibex.app.ext.automated_feature_extraction.model.AutomatedDetector;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.test.TestUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs an automated feature detection, either as a full analyze or as a test
 * 
 */
public final class AnalyzeAutomatedDetection implements Runnable {

	/**
	 * Receives every UI state change of a run, and its desktop supplies the feature detection
	 * manager that analyze fills with results.
	 */
	private ControlPanel controlPanel;
	private AutomatedFeatureExtractionDataType dataType;
	
	// Test variables - viewerComponent & viewportComponent == null if a test is done.
	private ViewerComponent viewerComponent;
	/**
	 * Null together with viewerComponent in test mode; in analysis mode run renders it at the end
	 * and hands it to the intermediate-results drawer.
	 */
	private I_ViewportComponent viewportComponent;	
	/**
	 * Owned by the caller and changed in place: setParameters and runTest add path, trim and
	 * test-coordinate keys to this same map.
	 */
	private TreeMap<String, Object> parameters;
	private ProgressMonitor monitor;
	
	// Thread variables
	private volatile Thread thread;
	/**
	 * Created only in analysis mode by run, then stopped and set to null when analyze returns or
	 * fails, so a painting thread sees null once drawing must end.
	 */
	private volatile DrawIntermediateResults drawIntermediateResults;

	/**
 	 * Constructor AnalyzeAutomatedDetection
 	 */
	public AnalyzeAutomatedDetection(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}	
	
	/**
	 * Set the attributes needed for the analyze
	 */
	public final void setAttributes(AutomatedFeatureExtractionDataType automatedFeatureExtractionDataType, ViewerComponent viewerComponent, I_ViewportComponent viewportComponent, 
			TreeMap<String, Object> parameters, ProgressMonitor monitor) {
		// A non-null viewerComponent here is what makes run take the analysis branch.
		this.dataType = automatedFeatureExtractionDataType;
		this.viewerComponent = viewerComponent;
		this.viewportComponent = viewportComponent;
		this.parameters = parameters;
		this.monitor = monitor;
	}

	/**
	 * Set the attributes needed for the test - There are no a viewerComponent & viewportComponent
	 */
	public final void setAttributes(AutomatedFeatureExtractionDataType automatedFeatureExtractionDataType, TreeMap<String, Object> parameters, ProgressMonitor monitor) {
		this.dataType = automatedFeatureExtractionDataType;
		// Null viewer and viewport select the test branch in run and make busyTest true while the
		// thread lives.
		this.viewerComponent = null;
		this.viewportComponent = null;
		this.parameters = parameters;
		this.monitor = monitor;
	}
		
	/**
	 * Draw the intermediate results
	 */
	public final boolean drawIntermediateResults(Graphics2D graphics, ViewDefinition definition) {
		// Intermediate results - If drawIntermediateResults == null, there are no future intermediate results...
		if (thread != null) {
			// Read once into a local so that run clearing the field between the null check and the
			// call cannot cause a NullPointerException.
			DrawIntermediateResults draw = drawIntermediateResults;
			if (draw != null) {
				draw.drawIntermediateResults(graphics, definition);
			}
			// True whenever a thread is active, even with no drawer (test mode, or before run
			// creates it), so the caller can tell a run is in progress.
			return true;
		}		
		return false;
	}
		
	/**
	 * Get the project file for a certain feature type
	 */
	private final static String getProjectFile(String featureType, AutomatedFeatureExtractionDataType dataType, String pointCloudLocation) {
		// Get the project file
		String projectFile = null;
		// Only traffic signs get a project file; every other feature type yields null, and
		// setParameters then leaves out detector.project_location.
		if (featureType.equals(DetectorManager.FEATURETYPE_TRAFFIC_SIGN)) {
			projectFile = PanoramaExtensionUtils.getProjectFile(dataType.getApplication(), pointCloudLocation);
		}
		
		return projectFile;
	}
	
	/**
	 * Set the analyze parameters
	 */
	private final static void setParameters(String featureType, TreeMap<String, Object> parameters, AutomatedFeatureExtractionDataType dataType, String projectFile) {
		// New parameters
		parameters.put("detectedFeatures.results_target_dirpath", dataType.getAnalyzeDirectory().getPath());
		// Result file names are given without a directory; the directory key set just above holds
		// the analyze directory, which runTest later swaps for the test directory.
		parameters.put("detector.ops_all_path", "detected_features.ops");
		parameters.put("detector.results_path", "detected_features.ovf");
		parameters.put("detector.candidate_path", "candidate_features.ovf");
		parameters.put("detector.extension_directory", dataType.getExtensionDirectory().getPath());
		// Only needed for traffic signs
		if (featureType.equals(DetectorManager.FEATURETYPE_TRAFFIC_SIGN)) {			
			// Traffic signs and 2D templates both take the path file from the trajectory directory
			// under the same key; other feature types get no trajectory key.
			File trajectFile = PathController.getPathFile(dataType.getTrajectDirectory());
			parameters.put("detector.trajectory_path", trajectFile.getPath());
		}
		if (projectFile != null) {
			parameters.put("detector.project_location", projectFile);
		}
		// Only needed for 2D Templating
		if (featureType.equals(DetectorManager.FEATURETYPE_TEMPLATE_2D)) {			
			File trajectFile = PathController.getPathFile(dataType.getTrajectDirectory());
			parameters.put("detector.trajectory_path", trajectFile.getPath());
		}
		// Only if we have trimming (toggle)
		TrimDetection trimdetection = dataType.getTrimDetection();
		// Trimming is optional; when present it writes its own keys into the same map, and because
		// it runs last it overwrites any equal key set above.
		if (trimdetection != null) {
			trimdetection.getParameters(parameters);
		}
	}

	/**
	 * Copy the legend file to the analyze directory
	 */
	private final static void copyLegendFile(File sourceDirectorySource, String featureType, File targetDirectory, File objectFile) throws Exception {
		// Get the default style file from the source and put it at the results location
		if (objectFile.exists()) {
			// The legend is looked up by result file name and feature type, so results and
			// candidates can each have their own style; a missing source legend only logs a
			// warning.
			String objectFileName = objectFile.getName();
			File sourceLegendFile = AutomatedFeatureExtractionDataType.getSourceLegendFile(sourceDirectorySource, objectFileName, featureType);
			if (sourceLegendFile != null) {
				Message.print("AnalyzeAutomatedDetection", "Copy source legend file '" + sourceLegendFile.getPath() + "' to location");
				File legendFile = AutomatedFeatureExtractionDataType.getTargetLegendFile(targetDirectory, objectFileName);
				Files.copyFile(sourceLegendFile, legendFile, null);
			}
			else {
				Message.printWarning("AnalyzeAutomatedDetection", "No legend file available on location " + sourceDirectorySource);
			}
		}
	}
	
	/**
	 * Analyze with an automated feature detector
	 * Note : We did not use the preference manager to get the properties file
	 */
	public final static boolean analyze(ControlPanel controlPanel, AutomatedFeatureExtractionDataType dataType, 
			TreeMap<String, Object> parameters, ProgressMonitor monitor) {		
		// - Catch errors
		try {
			// Start concept
			Message.print("AnalyzeAutomatedDetection", "-- Start analyzing --");
			
			// 1. Check if we have a directory for saving the files
	        File targetDirectory = dataType.getAnalyzeDirectory();
	        // Fails before anything is cleared when the analyze directory is missing.
	        if (!targetDirectory.exists()) {
	        	Message.printError("AnalyzeAutomatedDetection", "Directory for saving files not exists!");
	        	return false;
	        }
			Message.print("AnalyzeAutomatedDetection", "We have a directory for saving the files.");
			
			// 2. Clear the analyze directory
			DetectionUtils.clearAnalyzeDirectory(targetDirectory);
	        
	        // 3. Get the point cloud
	 		I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
	 		// By this point the analyze directory has already been cleared, so a failure here
	 		// still leaves it empty.
	 		if (pointCloudDataSet == null) {
	 			Message.printError("AnalyzeAutomatedDetection", "No point cloud dataset available!");	 			
	 			return false;
	 		}
	 		Message.print("AnalyzeAutomatedDetection", "We have a point cloud dataset.");
 			String pointCloudLocation = pointCloudDataSet.getDataSetName();
 			
	 		// - Print the point cloud location and CRS
	 		Message.print("AnalyzeAutomatedDetection", "Point Cloud location = " + pointCloudLocation);
	 		String pointCloudCRS = pointCloudDataSet.getDataSetDescription().getCRS();
	 		Message.print("AnalyzeAutomatedDetection", "Target CRS = " + pointCloudCRS);
	 			 			
	 		// 4. Get the automated feature detector
	 		AutomatedDetector automatedDetector = dataType.getDetector();
	 		// The progress task is indeterminate and labelled with the detector's label, because
	 		// detectFeatures reports no fixed amount of work.
	 		monitor.newIndeterminateTask("Analyzing " + automatedDetector.getLabel());
	 		FeatureDetector featureDetector = automatedDetector.getFeatureDetector();
 			String featureType = automatedDetector.getFeatureType();	 			
 			Message.print("AnalyzeAutomatedDetection", "Feature type = " + featureType);
	 		
	 		// 5. Project File - If needed
	 		String projectFile = getProjectFile(featureType, dataType, pointCloudLocation);	
			Message.print("AnalyzeAutomatedDetection", "Project File = " + projectFile);	

	 		// 6. Search area - If needed
	 	    SpatialArea area = null;
	 	    String areaCRS = null;
	 	    // The spatial area applies only to feature types other than traffic sign and 2D
	 	    // template; for a pole, the data type's area and CRS are passed, while a 2D template
	 	    // sends null for both to the detector.
	 	    boolean useArea = (!featureType.equals(DetectorManager.FEATURETYPE_TRAFFIC_SIGN) &&
	 	    		!featureType.equals(DetectorManager.FEATURETYPE_TEMPLATE_2D)) ? true: false;
			if (useArea) {
				area = dataType.getSpatialArea();				
		 		areaCRS = dataType.getAreaCRS();	 		
			}
			Message.print("AnalyzeAutomatedDetection", "Search area = " + area);	
			Message.print("AnalyzeAutomatedDetection", "Search area CRS = " + areaCRS);	
			
			// 7. Analyze
	 		// - Checks of parameters			
	 		ArrayList detectedFeatures = null;
	 		TreeMap<String, Object> options = new TreeMap<String, Object>();
	 		// Called before printing and detection so the printed parameters are exactly those the
	 		// detector receives.
	 		setParameters(featureType, parameters, dataType, projectFile);
 			PropertiesUtils.printParameters(parameters);
 			
 			// - Run the feature detector		
 			String detectorID = "automated";
			// options starts empty and is handed to the detector; analyze never reads it back,
			// whereas runTest builds its message from it.
			detectedFeatures = featureDetector.detectFeatures(detectorID, pointCloudDataSet, area, areaCRS, parameters, options, monitor);			

			// 8. Add the detected features in the manager (if there are features detected)
			if (detectedFeatures != null) {
				Message.print("AnalyzeAutomatedDetection", "- Number of detected features : " + detectedFeatures.size());
				// If the detector produced an imagery subfolder in the analyze directory, its
				// absolute path goes along as the orientation directory; otherwise null is passed.
				File imagesSubDirectory = new File(targetDirectory, "imagery");	
				String orientationDirectoryPath = null;
				if (imagesSubDirectory.exists()) {
					orientationDirectoryPath = imagesSubDirectory.getAbsolutePath();
				}
				// Detected features are registered with the desktop's manager under their feature
				// type.
				controlPanel.getDesktop().getFeatureDetectionManager().addDetectedFeatures(featureType, detectedFeatures, orientationDirectoryPath);
			}
			else {
				Message.print("AnalyzeAutomatedDetection", "- No detected features found");
			}
							
			// 9. Copy the legend file
			File detectedFeaturesLocation = dataType.getResultsFile();
			// Legends are copied even when no features were detected; copyLegendFile does nothing
			// for a result file that does not exist.
			copyLegendFile(dataType.getExtensionDirectory(), featureType, targetDirectory, detectedFeaturesLocation);
			File candidateFeaturesLocation = dataType.getCandidatesFile();
			copyLegendFile(dataType.getExtensionDirectory(), featureType, targetDirectory, candidateFeaturesLocation);				
 			File detectedAreasLocation = dataType.getDetectedAreasFile();
			File sourceDirectoryAreas = dataType.getExtensionDirectory();
			if (detectedAreasLocation.exists()) {
				String detectedAreasFileName = detectedAreasLocation.getName();
				// Detected areas use the lookup without a feature type, so their legend is inlined
				// here instead of going through copyLegendFile.
				File sourceLegendFile = AutomatedFeatureExtractionDataType.getSourceLegendFile(sourceDirectoryAreas, detectedAreasFileName);
				if (sourceLegendFile != null) {
					Message.print("AnalyzeAutomatedDetection", "Copy source legend file '" + sourceLegendFile.getPath() + "' to location");
					File legendFile = AutomatedFeatureExtractionDataType.getTargetLegendFile(targetDirectory, detectedAreasFileName);
					Files.copyFile(sourceLegendFile, legendFile, null);
				}
				else {
					Message.printWarning("AnalyzeAutomatedDetection", "No legend file available on location " + sourceDirectoryAreas);
				}
			}

	        // 10. Return
	        return true;
		}

		// - Catch
		catch (Exception e) {
			// Any exception becomes false, which run turns into failedAnalyzing.
			Message.printError("AnalyzeAutomatedDetection", e, "Error while analyzing");
			return false;
		}
	}	
	
	/**
	 * Make a test in another directory
	 */
	private final static String runTest(AutomatedFeatureExtractionDataType dataType, TreeMap<String, Object> parameters, ProgressMonitor monitor) {		
		// - Catch errors
		try {
			// Start concept
			Message.print("AnalyzeAutomatedDetection", "-- Start testing --");
			
			// 1. Check if we have a directory for saving the files
	        File testDirectory = dataType.getTestDirectory();
	        // Each early return string becomes the test message that run saves and shows in a
	        // popup unless the run was cancelled.
	        if (!testDirectory.exists()) {
	        	Message.printError("AnalyzeAutomatedDetection", "Directory for saving files not exists!");
	        	return "No test directory found!";
	        }
			Message.print("AnalyzeAutomatedDetection", "We have a directory for saving the files.");
			// Called only after the existence check above has passed.
			dataType.deleteTestDirectory();
	        
			// 2. Check test coordinate
	 		CRSCoordinate testCoordinate = dataType.getTestCoordinate();
	 		// A test cannot run without a coordinate, so this is checked before the point cloud.
	 		if (testCoordinate == null) {
	 			Message.printError("AnalyzeAutomatedDetection", "No test coordinate available!");	 			
	 			return "No test coordinate available!";
	 		}
	 		Message.print("AnalyzeAutomatedDetection", "We have a test coordinate.");

	 		// 3. Get the point cloud
	 		I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
	 		if (pointCloudDataSet == null) {
	 			Message.printError("AnalyzeAutomatedDetection", "No point cloud dataset available!");
	 			return "No point cloud dataset available!";
	 		}
	 		Message.print("AnalyzeAutomatedDetection", "We have a point cloud dataset.");
 			String pointCloudLocation = pointCloudDataSet.getDataSetName();
 			
	 		// - Print the point cloud location and CRS
	 		Message.print("AnalyzeAutomatedDetection", "Point Cloud location = " + pointCloudLocation);
	 		String pointCloudCRS = pointCloudDataSet.getDataSetDescription().getCRS();
	 		Message.print("AnalyzeAutomatedDetection", "Target CRS = " + pointCloudCRS);
	 			 			
	 		// 4. Get the automated feature detector
	 		AutomatedDetector automatedDetector = dataType.getDetector();
	 		FeatureDetector featureDetector = automatedDetector.getFeatureDetector();
 			String featureType = automatedDetector.getFeatureType();
			Message.print("AnalyzeAutomatedDetection", "Feature type = " + featureType);
	 		
	 		// 5. Project File - Sometimes necessary
	 		String projectFile = getProjectFile(featureType, dataType, pointCloudLocation);	
			Message.print("AnalyzeAutomatedDetection", "Project File = " + projectFile);		
			
			// 6. New parameters - Necessary for the test
 			setParameters(featureType, parameters, dataType, projectFile);
 			// setParameters has just stored the analyze directory under this key, so the search
 			// finds it and points results at the test directory instead. Replacing an existing
 			// key's value does not structurally change a TreeMap, so the loop raises no
 			// ConcurrentModificationException, and break ends it.
 			Set<String> keySet = parameters.keySet();			
 			Message.print("AnalyzeAutomatedDetection", "* IMPORTANT : Set new target directory when testing.");
 			for (String key : keySet) {
 				if (key.equals("detectedFeatures.results_target_dirpath")) {
 					Message.print("AnalyzeAutomatedDetection", "detectedFeatures.results_target_dirpath" + " --> " + testDirectory.getPath());
 					parameters.put("detectedFeatures.results_target_dirpath", testDirectory.getPath());
 					break; 				
 				}
 			}

	 		// 7. Search area - Sometimes necessary
	 	    SpatialArea area = null;
	 	    String areaCRS = null;
	 	    // Same rule as in analyze: only types other than traffic sign and 2D template pass a
	 	    // search area.
	 	    boolean useArea = (!featureType.equals(DetectorManager.FEATURETYPE_TRAFFIC_SIGN) &&
	 	    		!featureType.equals(DetectorManager.FEATURETYPE_TEMPLATE_2D)) ? true: false;
			if (useArea) {
				area = dataType.getSpatialArea();				
		 		areaCRS = dataType.getAreaCRS();	 		
			}
			Message.print("AnalyzeAutomatedDetection", "Search area = " + area);	
			Message.print("AnalyzeAutomatedDetection", "Search area CRS = " + areaCRS);	
						
			// 8. Test coordinate - Necessary
			Coord3dDouble testCoord = testCoordinate.getCoordinate().copy();
			String testCoordCRS = testCoordinate.getCRS();
			Message.print("AnalyzeAutomatedDetection", "* IMPORTANT : Set new test coordinate.");
			Message.print("AnalyzeAutomatedDetection", "detector.test_coordinates" + " --> " + testCoord + " (" + "CRS=" + testCoordCRS + ")");
 			parameters.put("detector.test_coordinates", testCoord);
 			parameters.put("detector.test_coordinates_crs", testCoordCRS);

	 		// 9. Print the parameters
			PropertiesUtils.printParameters(parameters);
			
			// 10. Save the parameters file inside the test location
			TestUtils.saveParametersFile(testDirectory, parameters);

	 		// 11. Test - Detect features
	 		ArrayList detectedFeatures = null;
	 		TreeMap<String, Object> options = new TreeMap<String, Object>();			
 			String detectorID = "automated";
			detectedFeatures = featureDetector.detectFeatures(detectorID, pointCloudDataSet, area, areaCRS, parameters, options, monitor);			

			// 12. Future checking and message
			String message;
			// Null or empty results take the not-ok message built from the options the detector
			// may have filled; otherwise the ok message is returned.
			if (detectedFeatures == null || detectedFeatures.size() <= 0) {
				message = "No detected features found!";
				Message.print("AnalyzeAutomatedDetection", "- " + message);
				return TestUtils.getTestMessageIfNotOk(options);
			}
			Message.print("AnalyzeAutomatedDetection", "- Number of detected features : " + detectedFeatures.size());	
			message = TestUtils.getTestMessageIfOk(options);
			return message;
		}

		// - Catch
		catch (Exception e) {
			Message.printError("AnalyzeAutomatedDetection", e, "Error while testing");
			// This text becomes the test message shown to the user.
			String message = "Intern error";
			return message;
		}
	}	
	
	/**
	 * Run the analyze
	 */
	@Override
	public final void run() {
		// - Catch errors
		try {
			// TEST
			if (viewerComponent == null) {
				// The UI is updated while thread is still set, so busyTest reports true during the
				// test.
				controlPanel.setTestComponents();
				controlPanel.enabledComponents();
				String message = runTest(dataType, parameters, monitor);
				// Read once so that saving the message and showing the popup agree; a cancelled
				// test saves and shows nothing.
				boolean canceled = monitor.shouldCancel();
				if (!canceled) {
					TestUtils.setTestMessage(dataType.getProjectDirectory(), message);
				}

				// - Stop the test
				thread = null;
				controlPanel.setTestComponents();
				controlPanel.enabledComponents();

				// - Show popup
				if (!canceled) {
					TestUtils.showPopupWithTestMessage(dataType.getProjectDirectory());					
				}
				
				// - Return
				return;
			}
			
			// 1. Remove other available layers
			controlPanel.closeDataSet(dataType.getCandidatesFile());
			controlPanel.closeDataSet(dataType.getResultsFile());
			controlPanel.closeDataSet(dataType.getDetectedAreasFile());
			
			// 2. Clear the point cloud selection panel
		    controlPanel.clearPointCloudSelectionPanel();
		
			// 3. Update the enabled state of the components
			controlPanel.enabledComponents();

			// 4. Intermediate results
 			AutomatedDetector automatedDetector = dataType.getDetector();
 			FeatureDetector featureDetector = automatedDetector.getFeatureDetector(); 			
 			// Created before analyze starts so intermediate results can be drawn on the map viewer
 			// and viewport during detection.
 			this.drawIntermediateResults = new DrawIntermediateResults(this.viewerComponent.getMapViewer(), this.viewportComponent, featureDetector);		

			// 5. Start concept
 			boolean success = analyze(controlPanel, dataType, parameters, monitor);			
			// A successful return is split by the monitor state, with cancel checked before stop,
			// so a run both cancelled and stopped counts as cancelled.
			if (success) {
				if (monitor.shouldCancel()) {
					controlPanel.cancelledAnalyzing();
				}
				else if (monitor.shouldStop()) {
					controlPanel.stoppedAnalyzing();
				}
				else {
					controlPanel.finishedAnalyzing();				
				}
			}
			else {
				controlPanel.failedAnalyzing();
			}
			
			// 6. Stop the intermediate results
	 		if (drawIntermediateResults != null) {
	 			drawIntermediateResults.stopTimer();
	 			drawIntermediateResults = null;
	 		}
			
			// 7. Stop the analyze
			thread = null;
			controlPanel.enabledComponents();
			
			// 8. Set labels for the new available detected objects
			controlPanel.setDetectedObjectsLabel();
			controlPanel.setCandidatesObjectsLabel();

			// 9. Open the candidate and detected features layers
			controlPanel.openDataSet(dataType.getCandidatesFile(), false);
			controlPanel.openDataSet(dataType.getResultsFile(), true);
			controlPanel.openDataSet(dataType.getDetectedAreasFile(), false);

			// 10. Repaint maps and 3D view
			this.viewerComponent.render();
			this.viewportComponent.render();				
		}

		// - Catch
		catch(Exception e) {
			Message.printError("AnalyzeAutomatedDetection", e, "Error while analyzing");
			// Cleanup runs only if thread is still set, meaning the failure came before run's
			// normal reset; an exception after thread was cleared makes no further UI calls.
			if (thread != null) {
				if (drawIntermediateResults != null) {
					drawIntermediateResults.stopTimer();
					drawIntermediateResults = null;
				}
				thread = null;
				if (viewerComponent == null) {
					controlPanel.setTestComponents();
					controlPanel.enabledComponents();
				}
				else {
					controlPanel.failedAnalyzing();
					controlPanel.enabledComponents();
					controlPanel.setDetectedObjectsLabel();
					controlPanel.setCandidatesObjectsLabel();
					controlPanel.openDataSet(dataType.getCandidatesFile(), false);
					controlPanel.openDataSet(dataType.getResultsFile(), true);
					controlPanel.openDataSet(dataType.getDetectedAreasFile(), false);
				}
			}
		}
	}
	
	/**
	 * Is the thread busy?
	 */
	public final boolean busy() {
		// True from startAnalyze or startTest until run clears the field.
		if (thread != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is the thread busy with a test?
	 */
	public final boolean busyTest() {
		// A live thread with no viewer component means the test branch is running.
		if (this.viewerComponent == null && thread != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Start the thread	of the analyze
	 */
	public final void startAnalyze() {
		// startAnalyze and startTest are the same; the mode comes from the setAttributes overload,
		// and each call starts a new thread without checking busy.
		thread = new Thread(this, "AnalyzeAutomatedDetection");
		thread.start();
	}
	
	/**
	 * Start the thread - This is a test!
	 */
	public final void startTest() {
		thread = new Thread(this, "AnalyzeAutomatedDetection");
		thread.start();		
	}	
	
}
