package com.torvibex.app.ext.clearance_checker.analyze;

import com.torvibex.app.ext.clearance_checker.control.ControlPanel;
import com.torvibex.app.ext.clearance_checker.datatype.ClearanceCheckerDataType;
import com.torvibex.app.ext.clearance_checker.model.ClearanceDetector;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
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
import java.util.Map;
import java.util.TreeMap;

/**
 * Checks the clearances of a project in a thread of its own: the road clearance detector gets the
 * point cloud, the reference geometry of the project (one area or line, or the areas or lines of
 * interest), the trajectory when the ground reference needs it, the group-by method and the ground
 * reference, and writes its results in the analyze directory, which the control panel then shows.
 */
public final class AnalyzeClearanceChecker implements Runnable {

    private final ControlPanel controlPanel;
    private ClearanceCheckerDataType dataType;
    private TreeMap<String, Object> attributes;
    private ViewerComponent viewer;
    private I_ViewportComponent viewport;
    private ProgressMonitor monitor;
    private volatile Thread thread;
    private volatile DrawIntermediateResults intermediateResults;

    /** @param controlPanel The control panel told of the outcome. */
    public AnalyzeClearanceChecker(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Set what the next analysis runs on.
     *
     * @param dataType The project.
     * @param viewer The 3D viewer showing the intermediate results (may be null).
     * @param viewport The 2D viewport showing the intermediate results (may be null).
     * @param parameters The detector parameters.
     * @param monitor The progress monitor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAttributes(ClearanceCheckerDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport, Map parameters,
            ProgressMonitor monitor) {
        this.dataType = dataType;
        this.viewer = viewer;
        this.viewport = viewport;
        this.attributes = new TreeMap<String, Object>();
        if (parameters != null) this.attributes.putAll(parameters);
        this.monitor = monitor;
    }

    /**
     * Check the clearances of a project.
     *
     * @param controlPanel The control panel of the project.
     * @param dataType The project.
     * @param parameters The detector parameters; the project's inputs are added to them.
     * @param monitor The progress monitor.
     * @return True when the detector ran; false (logged) when an input is missing or it failed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean analyze(ControlPanel controlPanel, ClearanceCheckerDataType dataType, Map parameters, ProgressMonitor monitor) {
        try {
            Message.print("AnalyzeClearanceChecker", "-- Start analyzing --");
            File analyzeDirectory = dataType.getAnalyzeDirectory();
            if (analyzeDirectory == null || !analyzeDirectory.exists()) {
                Message.printError("AnalyzeClearanceChecker", "Directory for saving files does not exist!");
                return false;
            }
            I_DataSet pointCloud = dataType.getPointCloudDataSet();
            if (pointCloud == null) {
                Message.printError("AnalyzeClearanceChecker", "No point cloud dataset available!");
                return false;
            }
            /* The reference geometry of the range option. */
            File areasFile = null;
            File linesFile = null;
            if (dataType.optionArea()) {
                areasFile = FenceController.getFenceFile(dataType.getAreaDirectory(), null);
            } else if (dataType.optionMultipleAreas()) {
                areasFile = ClearanceCheckerDataType.getAreasOfInterestFile(dataType.getAreaDirectory());
            } else if (dataType.optionPath()) {
                linesFile = PathController.getPathFile(dataType.getLineDirectory());
            } else if (dataType.optionMultiplePaths()) {
                linesFile = ClearanceCheckerDataType.getLinesOfInterestFile(dataType.getLineDirectory());
            }
            if ((areasFile == null || !areasFile.exists()) && (linesFile == null || !linesFile.exists())) {
                Message.printError("AnalyzeClearanceChecker", "No area or line of interest available!");
                return false;
            }
            /* The trajectory, when the ground reference is taken from it. */
            File trajectoryFile = PathController.getPathFile(dataType.getTrajectDirectory());
            if (dataType.isTrajectoryNecessary() && (trajectoryFile == null || !trajectoryFile.exists())) {
                Message.printError("AnalyzeClearanceChecker", "No trajectory available!");
                return false;
            }
            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);
            TreeMap<String, Object> attributes = new TreeMap<String, Object>();
            if (parameters != null) attributes.putAll(parameters);
            ClearanceCheckerDataType.writeImportantParameters(dataType, attributes);
            attributes.put(DetectionParameters.RESULTS_TARGET_DIRPATH, analyzeDirectory.getPath());
            attributes.put(DetectionParameters.EXTENSION_DIRECTORY, dataType.getExtensionDirectory().getPath());
            if (areasFile != null && areasFile.exists()) attributes.put(DetectionParameters.AREAS_PATH, areasFile.getPath());
            if (linesFile != null && linesFile.exists()) attributes.put(DetectionParameters.LINES_PATH, linesFile.getPath());
            if (dataType.isTrajectoryNecessary()) attributes.put(DetectionParameters.TRAJECTORY_PATH, trajectoryFile.getPath());
            PropertiesUtils.printParameters(attributes);

            ClearanceDetector detector = dataType.getDetector();
            if (monitor != null) monitor.newIndeterminateTask("Analyzing " + detector.getLabel());
            ArrayList<I_DataSet> operands = new ArrayList<I_DataSet>();
            operands.add(pointCloud);
            boolean done = detector.getFeatureDetector().detectObjects(detector.getFeatureType(), ClearanceDetector.METHOD, operands,
                    attributes, new TreeMap<String, Object>(), monitor);
            Message.print("AnalyzeClearanceChecker", "- Analysis done : " + done);
            if (done) {
                DetectionUtils.checkLegendFilesSimplified(dataType.getExtensionDirectory(), detector.getFeatureType(), analyzeDirectory);
                /* The date of the analysis goes in the project file. */
                dataType.saveProjectFile(true);
            }
            return done;
        } catch (Exception e) {
            Message.printError("AnalyzeClearanceChecker", e, "Error while analyzing");
        }
        return false;
    }

    /** The analysis: datasets closed, clearances checked, outcome told, results shown. */
    @Override
    public void run() {
        try {
            dataType.closeDataSets();
            controlPanel.enabledComponents();
            if (viewer != null && viewport != null)
                intermediateResults = new DrawIntermediateResults(viewer.getMapViewer(), viewport, dataType.getDetector().getFeatureDetector());
            boolean done = analyze(controlPanel, dataType, attributes, monitor);
            if (!done) controlPanel.failedAnalyzing();
            else if (monitor != null && monitor.shouldCancel()) controlPanel.cancelledAnalyzing();
            else if (monitor != null && monitor.shouldStop()) controlPanel.stoppedAnalyzing();
            else controlPanel.finishedAnalyzing();
        } catch (Exception e) {
            Message.printError("AnalyzeClearanceChecker", e, "Error while analyzing");
        } finally {
            if (intermediateResults != null) intermediateResults.stopTimer();
            intermediateResults = null;
            thread = null;
            try {
                dataType.openDataSets();
                dataType.createClearanceResults();
                controlPanel.setResultsPanel();
                controlPanel.enabledComponents();
                controlPanel.refreshTab();
            } catch (Exception e) {
                Message.printError("AnalyzeClearanceChecker", e, "Error while showing the results");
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
        if (thread != null && results != null) results.drawIntermediateResults(graphics, view);
    }

    /** @return True while an analysis runs. */
    public boolean busy() {
        return thread != null;
    }

    /** Start the analysis set by {@link #setAttributes} in a thread of its own. */
    public void startAnalyze() {
        thread = new Thread(this, "AnalyzeClearanceChecker");
        thread.start();
    }
}
