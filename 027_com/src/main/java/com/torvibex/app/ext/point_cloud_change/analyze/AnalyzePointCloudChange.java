package com.torvibex.app.ext.point_cloud_change.analyze;

import com.torvibex.app.ext.point_cloud_change.control.ControlPanel;
import com.torvibex.app.ext.point_cloud_change.datatype.PointCloudChangeDataType;
import com.torvibex.app.ext.point_cloud_change.model.PointCloudChangeDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.pointcloud.PointCloudComponent;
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
 * Runs one detection on a background thread; setAttributes must be called before startAnalyze, and
 * a non-null thread field marks the analysis as busy.
 */
public final class AnalyzePointCloudChange implements Runnable {

    // Control panel.
    private ControlPanel panel;

    // Point cloud change data type.
    private PointCloudChangeDataType dataType;

    // Viewer component and Viewport.
    private ViewerComponent viewer;
    private I_ViewportComponent viewport;

    // The parameters.
    private TreeMap<String, Object> parameters;

    // ProgressMonitor.
    private ProgressMonitor monitor;

    // Thread and DrawIntermediateResults.
    private volatile Thread thread;
    private volatile DrawIntermediateResults drawer;

    /**
     * Creates a new AnalyzePointCloudChange.
     *
     * @param panel Control panel.
     */
    public AnalyzePointCloudChange(ControlPanel panel) {

        this.panel = panel;
    }

    /**
     * Set the config.
     *
     * @param dataType  Point cloud change data type.
     * @param viewer    Viewer component.
     * @param viewport  Viewport.
     * @param parameters   The parameters.
     * @param monitor   ProgressMonitor.
     */
    public final void setAttributes(PointCloudChangeDataType dataType, ViewerComponent viewer,
                                    I_ViewportComponent viewport, TreeMap<String, Object> parameters,
                                    ProgressMonitor monitor) {

        this.dataType = dataType;
        this.viewer = viewer;
        this.viewport = viewport;
        this.parameters = parameters;
        // References are kept, not copied; analyze later adds path entries to the caller's
        // parameters map.
        this.monitor = monitor;
    }

    /**
     * Draw potential intermediate results while processing.
     *
     * @param graphics Graphic component.
     * @param view     The ViewDefinition.
     * @return true if results are displayed
     */
    public final boolean drawIntermediateResults(Graphics2D graphics, ViewDefinition view) {

        // Returns true for the whole time the thread field is set, even before the drawer exists,
        // so callers can tell an analysis is running.
        if (thread != null) {
            final DrawIntermediateResults currentDrawer = drawer;
            if (currentDrawer != null) {
                currentDrawer.drawIntermediateResults(graphics, view);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Do the analysis.
     *
     * @param panel      The control panel.
     * @param dataType   The data type.
     * @param parameters The parameters to use
     * @param monitor    The monitor.
     * @return true if detection was successful
     */
    public static boolean analyze(ControlPanel panel,
                                  PointCloudChangeDataType dataType, TreeMap<String, Object> parameters,
                                  ProgressMonitor monitor) {

        // Never throws: every exception is logged and reported as false.
        try {
            // Message for start analysis.
            Message.print(AnalyzePointCloudChange.class.getSimpleName(), "-- Start analyzing --");

            // 1.) Check and clear the analyze directory.
            File analyzeDirectory = dataType.getAnalyzeDirectory();
            // The directory is not created here; if it is missing, nothing is cleared and the
            // analysis fails.
            if (!analyzeDirectory.exists()) {
                Message.printError(AnalyzePointCloudChange.class.getSimpleName(),
                        "Directory for saving files not exists!");
                return false;
            }
            Message.print(AnalyzePointCloudChange.class.getSimpleName(),
                    "We have a directory for saving the files.");
            // Earlier results are cleared before the dataset check, so a missing dataset still
            // wipes the previous output.
            DetectionUtils.clearAnalyzeDirectory(analyzeDirectory);

            // Verify something is available
            I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
            if (pointCloudDataSet == null) {
                Message.printError(AnalyzePointCloudChange.class.getSimpleName(),
                        "No point cloud dataset available!");
                return false;
            }

            Message.print(AnalyzePointCloudChange.class.getSimpleName(), "We have a point cloud dataset.");
            Message.print(AnalyzePointCloudChange.class.getSimpleName(), "Point Cloud location = " +
                    pointCloudDataSet.getDataSetName());
            Message.print(AnalyzePointCloudChange.class.getSimpleName(), "Target CRS = " +
                    pointCloudDataSet.getDataSetDescription().getCRS());

            // 2.) Get the detector and detect.
            // Get detector.
            PointCloudChangeDetector detector = dataType.getDetector();
            monitor.newIndeterminateTask(detector.getLabel());
            FeatureDetector featureDetector = detector.getFeatureDetector();
            // Define parameters for analysis.
            String featureType = detector.getFeatureType();
            Message.print(AnalyzePointCloudChange.class.getSimpleName(), "Feature type = "
                    + featureType);

            // 3.) Detect and print.
            // Get layers.

            ArrayList<I_DataSet> layers = new ArrayList<>();
            layers.add(pointCloudDataSet);

            // Analyze them
            TreeMap<String, Object> resultFiles = new TreeMap<>();
            // These four keys overwrite any values already in the map under the same names.
            parameters.put("detectedFeatures.results_target_dirpath", dataType.getAnalyzeDirectory().getPath());
            parameters.put("detector.extension_directory", dataType.getExtensionDirectory().getPath());
            File pointCloudPath = PointCloudComponent.getPointCloudFile(dataType.getPointCloudDirectory());
            parameters.put("detector.point_cloud_path", PointCloudComponent.getLinkPointCloudFile(pointCloudPath));
            parameters.put("detector.areas_path", FenceController.getFenceFile(dataType.getAreaDirectory(), null).getPath());

            PropertiesUtils.printParameters(parameters);
            boolean detected = featureDetector.detectObjects(featureType, "automated", layers, parameters, resultFiles, monitor);
            Message.print(AnalyzePointCloudChange.class.getSimpleName(), "- Detected objects : " + detected);

            // 4.) Check the legend files.
            DetectionUtils.checkLegendFilesAdvanced(dataType.getExtensionDirectory(),
                    featureType, analyzeDirectory, null);
            File[] subResultFiles = PointCloudChangeDataType.getSubResultFiles(analyzeDirectory);
            DetectionUtils.checkLegendSubResultFiles(dataType.getExtensionDirectory(), subResultFiles, false);

            return detected;
        } catch (Exception e) {
            Message.printError(AnalyzePointCloudChange.class.getSimpleName(), e, "Error while analyzing");
            return false;
        }
    }

    /**
     * Run the analysis.
     */
    @Override
    public final void run() {

        // Datasets are closed before detection so cached layers are dropped, and they are reopened
        // after the results are written.
        try {
            // Closes the layers (to remove from cache)
            dataType.closeDataSets();

            // Disables and enables the control panel components.
            panel.enabledComponents();
            // The thread field is still set here, so the panel sees the analysis as running.
            panel.setDetectedObjectsLabel();

            // Create drawer.
            PointCloudChangeDetector detector = dataType.getDetector();
            FeatureDetector featureDetector = detector.getFeatureDetector();
            drawer = new DrawIntermediateResults(viewer.getMapViewer(),
                    viewport, featureDetector);

            // Do analysis.
            boolean detected = analyze(panel, dataType, parameters, monitor);
            // Cancel and stop are checked only after a successful detection; a false result is
            // always reported as failed.
            if (detected) {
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

            // Removes drawer.
            if (drawer != null) {
                drawer.stopTimer();
                drawer = null;
            }

            // Removes thread.
            thread = null;

            // Disables and enables the control panel components.
            panel.enabledComponents();
            panel.setDetectedObjectsLabel();

            // Refresh layers.
            dataType.openDataSets();

            // Refresh the viewer component and viewport.
            viewer.render();
            viewport.render();
        } catch (Exception e) {
            Message.printError(AnalyzePointCloudChange.class.getSimpleName(), e, "Error while analyzing");
            if (thread != null) {
                if (drawer != null) {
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
     * Check if the thread is busy.
     *
     * @return true if the analysis thread is busy.
     */
    public final boolean busy() {

        // True from startAnalyze until run clears the field near its end.
        if (thread != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start to analyze.
     */
    public final void startAnalyze() {

        // Assigned before start so busy() is true at once; callers check busy() first, since a
        // second call replaces the field while the first thread is still running.
        thread = new Thread(this, AnalyzePointCloudChange.class.getSimpleName());
        thread.start();
    }

}
