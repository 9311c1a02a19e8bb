/*
 * Runs a semi-automated rails detection on a worker thread and reports the outcome to a
 * ControlPanel. The caller supplies the data type, viewer, viewport, parameter map and progress
 * monitor through setAttributes, then startAnalyze launches run on a new thread. Other threads
 * call busy and drawIntermediateResults, which read the volatile thread and drawer fields. run
 * closes the type's datasets and creates an intermediate-results drawer before calling the static
 * analyze. analyze checks the analyze directory and point cloud, adds path parameters and calls
 * the feature detector. run then reports success, cancel, stop or failure to the panel, clears its
 * state, reopens the datasets and re-renders.
 */
package com.torvibex.app.ext.rails.analyze;

import com.torvibex.app.ext.rails.control.ControlPanel;
import com.torvibex.app.ext.rails.datatype.RailsDataType;
import com.torvibex.app.ext.rails.model.RailDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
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
 * A thread to perform an analyzing "Rails" operation.
 *
 *  <p>Public methods of this class deals with a semi-automated "Rails" analysis.</p>
 *
 */

public final class AnalyzeRails implements Runnable {

    private ControlPanel panel;
    private RailsDataType type;
    private ViewerComponent viewer;
    private I_ViewportComponent viewport;
    private TreeMap<String, Object> parameters;
    private ProgressMonitor monitor;

    /**
     * Non-null from startAnalyze until run clears it; volatile so busy and drawIntermediateResults
     * on other threads see that change.
     */
    private volatile Thread thread;

    /**
     * Created at the start of run and stopped and nulled at its end or in its error path; volatile
     * because the drawing thread reads it.
     */
    private volatile DrawIntermediateResults intermediateResults;

    public AnalyzeRails(ControlPanel panel) {
        this.panel = panel;
    }

    /**
     * Must be called before startAnalyze, since run dereferences type, viewer, viewport and
     * monitor without null checks.
     */
    public final void setAttributes(RailsDataType type, ViewerComponent viewer, I_ViewportComponent viewport, TreeMap<String, Object> parameters, ProgressMonitor monitor) {
        this.type = type;
        this.viewer = viewer;
        this.viewport = viewport;
        this.parameters = parameters;
        this.monitor = monitor;
    }

    /**
     * Returns true whenever a run is active, even if the drawer is still null or already cleared.
     * The drawer is copied into a local first, so run nulling the field between the check and the
     * call cannot cause a NullPointerException.
     */
    public final boolean drawIntermediateResults(Graphics2D graphics, ViewDefinition viewDefinition) {
        if (this.thread != null) {
            DrawIntermediateResults currentDrawer = this.intermediateResults;
            if (currentDrawer != null) {
                currentDrawer.drawIntermediateResults(graphics, viewDefinition);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the analyze directory is missing, when there is no point-cloud dataset,
     * or when any exception is thrown; otherwise it returns the feature detector's result.
     */
    public static boolean analyze(ControlPanel panel, RailsDataType type, TreeMap<String, Object> parameters,
                                  ProgressMonitor monitor) {
        try {
            Message.print("AnalyzeRails", "-- Start analyzing --");

            File analyzeDirectory = type.getAnalyzeDirectory();
            if (!(analyzeDirectory.exists())) {
                Message.printError("AnalyzeRails", "Directory for saving files not exists!");
                return false;
            } else {
                Message.print("AnalyzeRails", "We have a directory for saving the files.");
            }

            // Clearing comes after the existence check, so earlier results are removed only from a
            // directory known to exist.
            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);

            I_DataSet pointCloudDataSetI;
            if ((pointCloudDataSetI = type.getPointCloudDataSet()) == null) {
                Message.printError("AnalyzeRails", "No point cloud dataset available!");
                return false;
            } else {
                Message.print("AnalyzeRails", "We have a point cloud dataset.");
            }
            Message.print("AnalyzeRails", "Point Cloud location = " + pointCloudDataSetI.getDataSetName());
            Message.print("AnalyzeRails", "Target CRS = " + pointCloudDataSetI.getDataSetDescription().getCRS());

            RailDetector detector = type.getDetector();
            monitor.newIndeterminateTask("Analyzing " + detector.getLabel());
            FeatureDetector featureDetector = detector.getFeatureDetector();
            String featureTypeName = detector.getFeatureType();
            Message.print("AnalyzeRails", "Feature type = " + featureTypeName);

            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            dataSets.add(pointCloudDataSetI);

            TreeMap<String, Object> newParameters = new TreeMap<String, Object>();

            // These keys are written into the caller's own map, overwriting any previous values,
            // so they remain in it after analyze returns.
            parameters.put("detectedFeatures.results_target_dirpath", type.getAnalyzeDirectory().getPath());
            parameters.put("detector.extension_directory", type.getExtensionDirectory().getPath());
            parameters.put("detector.trajectory_path", PathController.getPathFile(type.getTrajectDirectory()).getPath());
            TrimDetection trimDetection;
            // Trim detection is optional; when present it adds its own entries to the same map
            // before the parameters are printed and passed on.
            if ((trimDetection = type.getTrimDetection()) != null) {
                trimDetection.getParameters(parameters);
            }

            PropertiesUtils.printParameters(parameters);

            boolean detected = featureDetector.detectObjects(featureTypeName, "semi_automated", dataSets, parameters, newParameters, monitor);

            Message.print("AnalyzeRails", "- Detected objects : " + detected);

            // The legend check runs after detection whether or not anything was detected.
            DetectionUtils.checkLegendFilesAdvanced(type.getExtensionDirectory(), featureTypeName, analyzeDirectory, null);

            return detected;

        } catch (Exception e) {
            Message.printError("AnalyzeRails", e, "Error while analyzing");
            return false;
        }
    }

    @Override
    public final void run() {

        boolean reopened = false;
        try {
            // Datasets stay closed while detection runs and are reopened either at the end of the
            // normal path or in the catch block.
            this.type.closeDataSets();

            this.panel.enabledComponents();

            this.panel.setDetectedObjectsLabel();
            this.panel.setCandidateObjectsLabel();

            FeatureDetector featureDetector;
            RailDetector detector = type.getDetector();
            featureDetector = detector.getFeatureDetector();
            this.intermediateResults = new DrawIntermediateResults(this.viewer.getMapViewer(), this.viewport, featureDetector);

            boolean detected;
            // Cancel and stop are checked only after a successful analyze; an unsuccessful analyze
            // always reports failure, whatever the monitor says.
            if (detected = AnalyzeRails.analyze(panel, this.type, this.parameters, this.monitor)) {

                if (monitor.shouldCancel()) {
                    this.panel.cancelledAnalyzing();
                } else if (monitor.shouldStop()) {
                    this.panel.stoppedAnalyzing();
                } else {
                    this.panel.finishedAnalyzing();
                }
            } else {

                this.panel.failedAnalyzing();
            }

            if (this.intermediateResults != null) {
                this.intermediateResults.stopTimer();
                this.intermediateResults = null;
            }

            // After this line the catch block can no longer tell a running analysis from a
            // finished one, so it falls back to the reopened flag.
            this.thread = null;

            this.panel.enabledComponents();
            this.panel.setDetectedObjectsLabel();
            this.panel.setCandidateObjectsLabel();
            // The flag is set before openDataSets. If reopening or rendering then throws, the
            // catch does not reopen a second time, while a throw from the panel calls just above
            // still leads to a reopen.
            reopened = true;
            this.type.openDataSets();
            this.viewer.render();
            this.viewport.render();

        } catch (Exception e) {
            Message.printError("AnalyzeRails", e, "Error while analyzing");
            // A non-null thread means the failure came before the normal clean-up, so the catch
            // repeats that clean-up and reports failure.
            if (this.thread != null) {
                if (this.intermediateResults != null) {
                    this.intermediateResults.stopTimer();
                    this.intermediateResults = null;
                }
                this.thread = null;
                this.panel.failedAnalyzing();
                this.panel.enabledComponents();
                this.panel.setDetectedObjectsLabel();
                this.panel.setCandidateObjectsLabel();
                this.type.openDataSets();
            } else if (!reopened) {
                // A panel update threw after the thread was cleared: the datasets are still closed.
                this.type.openDataSets();
            }
        }
    }

    public final boolean busy() {
        return this.thread != null;
    }

    public final void startAnalyze() {
        // The thread is assigned before start, so busy already returns true when this method
        // returns.
        this.thread = new Thread(this, "AnalyzeRails");
        this.thread.start();
    }

}
