package com.torvibex.app.ext.clash_detection2.analyze;

import com.torvibex.app.ext.clash_detection2.control.ControlPanel;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.model.ClashDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Detects the clashes of a project in a thread of its own: the clash detector gets the point
 * cloud, the trajectory and the shape moved along it, and writes the clashes found in the
 * analyze directory, which the control panel then shows.
 */
public final class AnalyzeClashDetection implements Runnable {

	private final ControlPanel controlPanel;
	private ClashDetectionDataType dataType;
	private TreeMap<String, Object> attributes;
	private ViewerComponent viewer;
	private I_ViewportComponent viewport;
	private ProgressMonitor monitor;
	private volatile Thread thread;
	private volatile DrawIntermediateResults intermediateResults;

	/**
	 * @param controlPanel The control panel told of the outcome.
	 */
	public AnalyzeClashDetection(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}

	/**
	 * Set what the next analysis runs on.
	 *
	 * @param dataType The project.
	 * @param viewer The 3D viewer showing the intermediate results (may be null).
	 * @param viewport The 2D viewport showing the intermediate results (may be null).
	 * @param parameters The detector parameters (saved parameters of the project).
	 * @param monitor The progress monitor.
	 */
	public void setAttributes(ClashDetectionDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport,
			TreeMap<String, String> parameters, ProgressMonitor monitor) {
		this.dataType = dataType;
		this.viewer = viewer;
		this.viewport = viewport;
		this.attributes = new TreeMap<String, Object>();
		if (parameters != null) this.attributes.putAll(parameters);
		this.monitor = monitor;
	}

	/**
	 * Detect the clashes of a project.
	 *
	 * @param controlPanel The control panel of the project.
	 * @param dataType The project.
	 * @param attributes The detector parameters; the project's inputs are added to them.
	 * @param monitor The progress monitor.
	 * @return True when the detector reports detected objects; false (logged) otherwise.
	 */
	public static boolean analyze(ControlPanel controlPanel, ClashDetectionDataType dataType, TreeMap<String, Object> attributes,
			ProgressMonitor monitor) {
		try {
			Message.print("AnalyzeClashDetection", "-- Start analyzing --");
			/* The analyze directory must exist; its previous results are removed. */
			File analyzeDirectory = dataType.getAnalyzeDirectory();
			if ((analyzeDirectory == null) || !analyzeDirectory.exists()) {
				Message.printError("AnalyzeClashDetection", "Directory for saving files does not exist!");
				return false;
			}
			DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);
			I_DataSet pointCloud = dataType.getPointCloudDataSet();
			if (pointCloud == null) {
				Message.printError("AnalyzeClashDetection", "No point cloud dataset available!");
				return false;
			}
			/* The trajectory and the shape moved along it are needed. */
			File trajectory = dataType.getTrajectFile();
			if ((trajectory == null) || !trajectory.exists()) {
				Message.printError("AnalyzeClashDetection", "No trajectory available!");
				return false;
			}
			File shape = dataType.getShapeFile();
			if ((shape == null) || !shape.exists()) {
				Message.printError("AnalyzeClashDetection", "No shape available!");
				return false;
			}
			attributes.put("detectedFeatures.results_target_dirpath", analyzeDirectory.getPath());
			attributes.put("detector.extension_directory", dataType.getExtensionDirectory().getPath());
			attributes.put("detector.trajectory_path", trajectory.getPath());
			attributes.put("detector.shape_path", shape.getPath());
			PropertiesUtils.printParameters(attributes);

			ClashDetector detector = dataType.getDetector();
			if (monitor != null) monitor.newIndeterminateTask("Analyzing " + detector.getLabel());
			ArrayList<I_DataSet> operands = new ArrayList<I_DataSet>();
			operands.add(pointCloud);
			boolean detected = detector.getFeatureDetector().detectObjects(detector.getFeatureType(), ClashDetector.METHOD, operands,
					attributes, new TreeMap<String, Object>(), monitor);
			Message.print("AnalyzeClashDetection", "- Detected objects : " + detected);
			/* The legend of the results, once there are results. */
			if (detected) DetectionUtils.checkLegendFilesSimplified(dataType.getExtensionDirectory(), detector.getFeatureType(), analyzeDirectory);
			return detected;
		} catch (Exception e) {
			Message.printError("AnalyzeClashDetection", e, "Error while analyzing");
		}
		return false;
	}

	/**
	 * The analysis: datasets closed, clashes detected, outcome told, results shown.
	 */
	@Override
	public void run() {
		try {
			dataType.closeDataSets();
			controlPanel.enabledComponents();
			if ((viewer != null) && (viewport != null))
				intermediateResults = new DrawIntermediateResults(viewer.getMapViewer(), viewport, dataType.getDetector().getFeatureDetector());
			boolean detected = analyze(controlPanel, dataType, attributes, monitor);
			if (!detected) controlPanel.failedAnalyzing();
			else if (monitor.shouldCancel()) controlPanel.cancelledAnalyzing();
			else if (monitor.shouldStop()) controlPanel.stoppedAnalyzing();
			else controlPanel.finishedAnalyzing();
		} catch (Exception e) {
			Message.printError("AnalyzeClashDetection", e, "Error while analyzing");
		} finally {
			/* Not busy any more: the panel shows the results of the project. */
			if (intermediateResults != null) intermediateResults.stopTimer();
			intermediateResults = null;
			thread = null;
			try {
				dataType.openDataSets();
				controlPanel.setDetectedObjectsLabel();
				controlPanel.enabledComponents();
				controlPanel.renderViewers(true);
			} catch (Exception e) {
				Message.printError("AnalyzeClashDetection", e, "Error while showing the results");
			}
		}
	}

	/**
	 * Draw what the detector found so far, while an analysis runs.
	 *
	 * @param graphics The graphics of the view.
	 * @param view The view drawn.
	 */
	public void drawIntermediateResults(Graphics2D graphics, ViewDefinition view) {
		DrawIntermediateResults results = intermediateResults;
		if ((thread != null) && (results != null)) results.drawIntermediateResults(graphics, view);
	}

	/**
	 * @return True while an analysis runs.
	 */
	public boolean busy() {
		return thread != null;
	}

	/**
	 * Start the analysis set by {@link #setAttributes} in a thread of its own.
	 */
	public void startAnalyze() {
		thread = new Thread(this, "AnalyzeClashDetection");
		thread.start();
	}
}
