package com.torvibex.app.ext.image_coverage.analyze;

import com.torvibex.app.ext.image_coverage.control.ControlPanel;
import com.torvibex.app.ext.image_coverage.datatype.ImageCoverageDataType;
import com.torvibex.app.ext.image_coverage.model.ImageCoverageDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.overlay.IntermediateResultsUpdater;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class can control the analysis of an 'image coverage' feature detector 
 * in a different thread and displays while doing this a progress bar with the 
 * progress of this detection process.
 */

public final class AnalyzeImageCoverage implements Runnable {	
	private ControlPanel controlPanel;
	
	// Updater of the intermediate detection results
	private IntermediateResultsUpdater resultsUpdater;
	
	// The next fields are assigned in the method 'setAttributes'
	private ImageCoverageDataType dataType;
	private TreeMap<String, Object> parameters;
	/**
	 * All three fields are read by run without null checks, so setAttributes must be called before
	 * startAnalyze.
	 */
	private ProgressMonitor monitor;
	
    // The next field is assigned in the method 'startAnalyze'
	private volatile Thread thread;
	
	/**
	 * Constructor for objects of type AnalyzeImageCoverage.
	 * 
	 * @param controlPanel - the control panel
     */
	public AnalyzeImageCoverage(ControlPanel controlPanel) {		
		// The updater is created once and reused across runs. It needs the desktop's viewer group
		// to exist already.
		this.controlPanel = controlPanel;
		
		// Class to updates intermediate results while running analysis
		resultsUpdater = new IntermediateResultsUpdater(this.controlPanel.getDesktop().getViewingManager().getViewerGroup());
	}
	
	/**
	 * Sets the attributes.
	 * 
	 * @param dataType - the data type
	 * @param parameters - the save parameters
	 * @param monitor - the progress monitor
	 */
	public final void setAttributes(ImageCoverageDataType dataType,
									TreeMap<String, Object> parameters,
									ProgressMonitor monitor) {
		this.dataType = dataType;
		this.parameters = parameters;
		this.monitor = monitor;
	}
	
	/**
	 * Writes all important parameters that must be used in a computation for automated 
	 * 'image coverage' object detection.
	 * 
	 * @param parameters - the parameters to write
	 * @param analyzeFilename - the analyzed filename
	 * @param targetWriteDirectory - the target write directory
	 * @param targetCRS - the target CRS
	 * @param areasOfInterestFilename - the areas of interest filename
	 * @param extensionDirectoryPath - the extension directory path
	 */
	protected static void writeImportantParameters(TreeMap<String, Object> parameters, String analyzeFilename,
												   File targetWriteDirectory, String targetCRS,
												   String areasOfInterestFilename, String extensionDirectoryPath) {
		// The analyzed filename
		parameters.put("detector.project_location", analyzeFilename);
		
		// The target write directory
		parameters.put("detectedFeatures.results_target_dirpath", targetWriteDirectory);
		
		// The target CRS
		parameters.put("detector.results_target_crs", targetCRS);
		
		// The extension directory path
		if (extensionDirectoryPath != null)
			parameters.put("detector.extension_directory", extensionDirectoryPath);
		
		// The areas of interest filename
		if (areasOfInterestFilename != null)
			parameters.put("detector.areas_path", areasOfInterestFilename);
	}
	
	/**
	 * Analyze an image coverage.
	 * 
	 * @param dataType - the data type to analyze
	 * @param parameters - the save parameters
	 * @param updater - the intermediate results updater
	 * @param monitor - the progress monitor for this analysis
	 * 
	 * @return true if objects are detected, false if not
	 */
	public static boolean analyze(ImageCoverageDataType dataType, 
								  TreeMap<String, Object> parameters,
								  IntermediateResultsUpdater updater, 
								  ProgressMonitor monitor) {
		
		// Any exception, such as a null directory or data set from dataType, is logged and
		// reported as false, just like a run that detects nothing.
		try {
			Message.print("AnalyzeImageCoverage", "-- Start analyzing --");
			
			// Get the filename of the project which must be analyzed
			String analyzeFilename = dataType.getProjectFileName();
			Message.print("AnalyzeImageCoverage", "Project filename = " + analyzeFilename);
			
			// Get the target write directory
			File targetWriteDirectory = dataType.getTargetWriteDirectory();
			
			// An existing target directory is cleared of earlier results before detection. A
			// missing one is created with mkdir, which makes only the last path level.
			Message.print("AnalyzeImageCoverage", "Target write directory = " + targetWriteDirectory.getAbsolutePath());
			
			// Test if the target write directory exists
			if (!targetWriteDirectory.exists()) {
				// Create the target write directory
				targetWriteDirectory.mkdir();
			} else {
				// Clear previous resulting files from the target write directory
				DetectionUtils.clearAnalyzeDirectory(targetWriteDirectory);
			}
			
			// Get the target CRS
			String targetCRS = dataType.getTargetCRS();
			
			Message.print("AnalyzeImageCoverage", "Target CRS = " + targetCRS);
			
			// Get the filename of the areas of interest (to apply)
			String areasOfInterestFilename = dataType.saveAreasOfInterest();
			
			Message.print("AnalyzeImageCoverage", "File with areas of interest = " + areasOfInterestFilename);
			
			// Get the point cloud data set
			I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
			
			// The data set name is read here, so a null point cloud data set lands in the catch
			// block.
			Message.print("AnalyzeImageCoverage", "Point Cloud dataset to use = " + pointCloudDataSet.getDataSetName());
			
			// Get the image coverage detector
			ImageCoverageDetector detector = dataType.getDetector();
			
			// Get the feature detector
			FeatureDetector featureDetector = detector.getFeatureDetector();
			
			// Get the feature type to detect
			String featureType = detector.getFeatureType();
			
			Message.print("AnalyzeImageCoverage", "Feature type = " + featureType);
			
			// Get the method to detect
			String method = "automated";
			
			Message.print("AnalyzeImageCoverage", "Method = " + method);
			
			// Get the data sets
			ArrayList<I_DataSet> dataSets = new ArrayList<>();
			
			// Only the point cloud data set is handed to the detector.
			dataSets.add(pointCloudDataSet);
			
			// Write all important parameters
			writeImportantParameters(parameters, analyzeFilename, 
									 targetWriteDirectory, targetCRS, 
									 areasOfInterestFilename, 
									 dataType.getExtensionDirectory().getPath());
			
			// Print all parameters
			PropertiesUtils.printParameters(parameters);
			
			// Indicate the detection results
			TreeMap<String, Object> detectionResults = new TreeMap<String, Object>();
			
			// Start results updater if any
			if (updater != null) updater.start(featureDetector);
			
			// detectionResults is local and is not returned; callers see only the boolean outcome.
			boolean detectedObjects = featureDetector.detectObjects(featureType, method, dataSets, parameters, detectionResults, monitor);
			
			Message.print("AnalyzeImageCoverage", "- Detected objects : " + detectedObjects);
			
			if (!detectedObjects)
				return false;
			else
				return true;
		
		} catch (Exception e) {
			Message.printError("AnalyzeImageCoverage", e, "Error while analyzing");
			
			return false;
		}
	}
		
	@Override
	public final void run() {
		// The data sets are closed before detection and reopened at the end. The results updater
		// is stopped in finally whether or not an exception occurs.
		try {
			boolean analyzed;
			
			// Close the data sets 
			dataType.closeDataSets();
			
			// Update the enabled state of the swing components
			controlPanel.enabledComponents();
			
			// Set the results label
			controlPanel.setResultsLabel();
			
			// Start the analysis
			analyzed = analyze(dataType, parameters, resultsUpdater, monitor);
			
			// A true result is still split by monitor state. Cancel takes priority over stop, and
			// only a run that is neither cancelled nor stopped counts as finished.
			if (analyzed) {
				if (monitor.shouldCancel())
					controlPanel.cancelledAnalyzing();
				else if (monitor.shouldStop())
					controlPanel.stoppedAnalyzing();
				else controlPanel.finishedAnalyzing();
			} else controlPanel.failedAnalyzing();
			
			// No more analysis
			thread = null;
			
			// Update the enabled state of the swing components
			controlPanel.enabledComponents();
			  
			// Set the results label
			controlPanel.setResultsLabel();
			
			// Open the data sets again
			dataType.openDataSets();
			
		} catch (Exception e) {
			Message.printError("AnalyzeImageCoverage", e, "Error while analyzing");
		
		} finally {
			// Stop results updater
			resultsUpdater.stop();			
		}
	}	
	
	/**
	 * Busy analyzing.
	 * 
	 * @return true if busy, false if not
	 */
	public final boolean busy() {
		// run clears thread before the second enabledComponents call, so the panel already sees
		// busy as false when it updates.
		if (thread != null) return true;		
		return false;
	}
	
	/**
	 * Starts a thread that do the in-background analysis.
	 */	
	public final void startAnalyze() {
		// Each call starts a new thread and replaces the reference that busy inspects.
		thread = new Thread(this, "AnalyzeImageCoverage");
		thread.start();
	}		
}
