/*
 * Runs a contour-line detection on a background thread and reports the outcome to the
 * ControlPanel. The caller sets the inputs with setAttributes and then calls startAnalyze. run
 * closes the datasets, builds a DrawIntermediateResults for the viewer, and calls the static
 * analyze, which clears the analysis directory, fills the parameter map with output, extension and
 * optional fence paths, and passes the single point cloud dataset to the feature detector. While
 * thread is non-null, busy returns true and drawIntermediateResults paints the drawer's partial
 * results. thread and drawer are volatile so that reads from other threads see the worker's
 * updates.
 */
package com.torvibex.app.ext.contour_lines2.analyze;

import com.torvibex.app.ext.contour_lines2.control.ControlPanel;
import com.torvibex.app.ext.contour_lines2.datatype.ContourLinesDataType;
import com.torvibex.app.ext.contour_lines2.model.ContourLinesDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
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
 * Analyze Contour Lines class (contour_lines2).
 *
 */
public final class AnalyzeContourLines implements Runnable {
	/**
	 * Control Panel (contour_lines2).
	 */
	private ControlPanel panel;
	/**
	 * Feature Data Type (contour_lines2).
	 */
	private ContourLinesDataType dataType;
	/**
	 * Viewer Component (contour_lines2).
	 */
	private ViewerComponent viewer;
	/**
	 * Viewport Component (contour_lines2).
	 */
	private I_ViewportComponent viewport;
	/**
	 * Tree Map (contour_lines2).
	 */
	private TreeMap<String, Object> parameters;
	/**
	 * Progress Monitor (contour_lines2).
	 */
	private ProgressMonitor monitor;
	/**
	 * Thread (contour_lines2).
	 */
	private volatile Thread thread;
	/**
	 * Draw Intermediate Results (contour_lines2).
	 */
	private volatile DrawIntermediateResults drawer;
	
	/**
	 * Constructor (contour_lines2).
	 */
	public AnalyzeContourLines(final ControlPanel panel) {
		super();
		this.panel = panel;
	}
	
	/**
	 * Set the attributes (contour_lines2).
	 * 
	 * @param dataType  : Feature Data Type (contour_lines2) (I)
	 * @param viewer    : Viewer Component (contour_lines2) (I)
	 * @param viewport  : Viewport Component (contour_lines2) (I)
	 * @param parameters  : Tree Map (contour_lines2) (I)
	 * @param monitor   : Progress Monitor (contour_lines2) (I)
	 */
	public final void setAttributes(final ContourLinesDataType dataType,
			                        final ViewerComponent viewer,
			                        final I_ViewportComponent viewport,
			                        final TreeMap<String, Object> parameters,
                                    final ProgressMonitor monitor) {
		this.dataType = dataType;
		this.viewer = viewer;
		this.viewport = viewport;
		this.parameters = parameters;
		this.monitor = monitor;
	}
	
	/**
	 * Draw intermediate results (contour_lines2).
	 * 
	 * @param graphics2D     : Graphics 2D (contour_lines2) (I)
	 * @param viewDefinition : View Definition (contour_lines2) (I)
	 * @return boolean
	 */
	public final boolean drawIntermediateResults(final Graphics2D graphics2D, final ViewDefinition viewDefinition) {
		// thread is set from startAnalyze until run finishes, so true means an analysis is under
		// way even before the drawer exists or after it has been dropped.
		if(thread != null) {
			// The volatile field is read once, so a null assigned by run between the check and the
			// call cannot reach the call.
			final DrawIntermediateResults currentDrawer = drawer;
			if(currentDrawer != null) {
				currentDrawer.drawIntermediateResults(graphics2D, viewDefinition);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Analyze contour lines (contour_lines2).
	 * 
	 * @param panel     : Control Panel (contour_lines2) (I)
	 * @param dataType  : Feature Data Type (contour_lines2) (I)
	 * @param parameters: Tree Map (contour_lines2) (M)
	 * @param monitor   : Progress Monitor (contour_lines2) (I)
	 * @return boolean
	 */
	public static boolean analyze(final ControlPanel panel,
			                      final ContourLinesDataType dataType,
			                      final TreeMap<String, Object> parameters,
			                      final ProgressMonitor monitor) {
		try {
			Message.print("AnalyzeContourLines", "-- Start analyzing --");
			final File analyzeDirectory = dataType.getAnalyzeDirectory();
			// The output directory is not created here; if it is missing, analyze fails before the
			// detector is touched.
			if(!analyzeDirectory.exists()) {
				Message.printError("AnalyzeContourLines", "Directory for saving files not exists!");
				return false;
			} else {
				Message.print("AnalyzeContourLines", "We have a directory for saving the files.");
			}
			// Earlier results are removed so the directory holds only this run's output.
			DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);
			I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
			if(pointCloudDataSet == null) {
				Message.printError("AnalyzeContourLines", "No point cloud dataset available!");
				return false;
			} else {
				Message.print("AnalyzeContourLines", "We have a point cloud dataset.");
				Message.print("AnalyzeContourLines", "Point Cloud location = " + pointCloudDataSet.getDataSetName());
				Message.print("AnalyzeContourLines", "Target CRS = " + pointCloudDataSet.getDataSetDescription().
						                                                                 getCRS());
			}
			ContourLinesDetector detector = dataType.getDetector();
			// The task is indeterminate because no progress fraction is computed here; the same
			// monitor is also handed to the detector.
			monitor.newIndeterminateTask("Analyzing...");
			FeatureDetector featureDetector = detector.getFeatureDetector();
			String featureType = detector.getFeatureType();
			Message.print("AnalyzeContourLines", "Feature type = " + featureType);
			final ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
			dataSets.add(pointCloudDataSet);
			final TreeMap<String, Object> resultDataSets = new TreeMap<String, Object>();
			// These puts overwrite any same-named keys in the caller's map, which is changed in
			// place and keeps the entries after the call.
			parameters.put("detectedFeatures.results_target_dirpath",
					       dataType.getAnalyzeDirectory().
					       getPath());
			parameters.put("detector.extension_directory",
					       dataType.getExtensionDirectory().
					       getPath());
			// The areas path is added only when the area option is on and a fence file actually
			// exists; otherwise the key keeps whatever value the map already had.
			if(dataType.optionArea()) {
				final File fenceFile = FenceController.getFenceFile(dataType.getAreaDirectory(), null);
				if(fenceFile != null && fenceFile.exists()) {
					parameters.put("detector.areas_path",
					               fenceFile.
						           getPath());
				}
			}
			PropertiesUtils.printParameters(parameters);
			// The returned flag becomes analyze's result, which run uses to choose between
			// failedAnalyzing and the finish states.
			boolean detectedObjects = featureDetector.detectObjects(featureType,
                                                                    "automated",
                                                                    dataSets,
                                                                    parameters,
                                                                    resultDataSets,
                                                                    monitor);
			Message.print("AnalyzeContourLines", "- Detected objects : " + detectedObjects);
			// Runs only after detection returns normally; an exception skips it and makes analyze
			// return false.
			DetectionUtils.checkLegendFilesSimplified(dataType.getExtensionDirectory(),
					                                  featureType,
					                                  analyzeDirectory);
			return detectedObjects;
		} catch(final Exception e) {
			// Any exception is logged and turned into false here instead of reaching run.
			Message.printError("AnalyzeContourLines", e, "Error while analyzing");
			return false;
		}
	}
	
	@Override
	public final void run() {
		try {
			// The datasets stay closed while the analysis runs and are reopened at the end.
			dataType.closeDataSets();
			panel.enabledComponents();
			panel.setDetectedObjectsLabel();
			final ContourLinesDetector detector = dataType.getDetector();
			final FeatureDetector featureDetector = detector.getFeatureDetector();
			// Created before analyze so that drawIntermediateResults can paint partial results
			// while detection runs.
			drawer = new DrawIntermediateResults(viewer.getMapViewer(), viewport, featureDetector, true);
			final boolean success = analyze(panel, dataType, parameters, monitor);
			// A successful run is split by the monitor flags with cancel checked first: if both
			// cancel and stop are set, the panel sees a cancel.
			if(success) {
				if (monitor.shouldCancel()) {
					panel.cancelledAnalyzing();
				} else if (monitor.shouldStop()) {
					panel.stoppedAnalyzing();
				} else {
					panel.finishedAnalyzing();
				}
			} else {
				panel.failedAnalyzing();
			}
			// The drawer's timer is stopped and the drawer dropped before thread is cleared, so a
			// repaint that still sees a live thread finds either a running drawer or none.
			if(drawer != null) {
				drawer.stopTimer();
				drawer = null;
			}
			// From here on, busy and drawIntermediateResults return false.
			thread = null;
			panel.enabledComponents();
			panel.setDetectedObjectsLabel();
			dataType.openDataSets();
			// Rendering after thread is cleared means drawIntermediateResults no longer paints
			// during this redraw.
			viewer.render();
			viewport.render();
		} catch(final Exception e) {
			Message.printError("AnalyzeContourLines", e, "Error while analyzing");
			// Cleanup runs only if the exception came before thread was cleared; an exception in
			// the final refresh and rendering steps is only logged.
			if(thread != null) {
				if(drawer != null) {
					drawer.stopTimer();
					drawer = null;
				}
				thread = null;
				panel.failedAnalyzing();
				panel.enabledComponents();
				panel.setDetectedObjectsLabel();
				dataType.openDataSets();
			}
		}
	}
	
	/**
	 * Check if a thread runs (contour_lines2).
	 * 
	 * @return boolean
	 */
	public final boolean busy() {
		if(thread != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Start the thread (contour_lines2).
	 */
	public final void startAnalyze() {
		// thread is assigned before start, so busy is already true when run begins; setAttributes
		// must be called first, since run reads every field it sets.
		thread = new Thread(this, "AnalyzeContourLines");
		thread.start();
	}
}
