/*
 * Runs a line-of-sight feature detection on a point cloud in a background thread and reports the
 * outcome to the ControlPanel. The caller first passes the data type, viewer, viewport, attribute
 * map and progress monitor to setAttributes, then calls startAnalyze. run closes the data type's
 * data sets, calls the static analyze, reports cancel, stop, finish or failure, then reopens the
 * data sets and re-renders. While the thread field is set, busy returns true and
 * drawIntermediateResults paints the detector's partial results through a drawer created for that
 * run.
 */
package com.torvibex.app.ext.line_of_sight.analyze;

import com.torvibex.app.ext.line_of_sight.control.ControlPanel;
import com.torvibex.app.ext.line_of_sight.datatype.LineOfSightDataType;
import com.torvibex.app.ext.line_of_sight.model.LineOfSightDetector;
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
 * This class analyzes a line of sight from the datatype.
 *
 */
public final class AnalyzeLineOfSight implements Runnable {

    private ControlPanel controlPanel;
    private LineOfSightDataType dataType;
    private TreeMap<String,Object> attributes;
    private ViewerComponent viewer;
    private I_ViewportComponent viewport;
    private ProgressMonitor monitor;
    /**
     * Set by startAnalyze and cleared by run when it ends; volatile so that other threads calling
     * busy or drawIntermediateResults see the change as soon as run clears it.
     */
    private volatile Thread thread;

    /**
     * Exists only during a run; volatile because run creates and clears it while another thread
     * may be painting with it.
     */
    private volatile DrawIntermediateResults intermediateResults;

    public AnalyzeLineOfSight(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    public void setAttributes(LineOfSightDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport, TreeMap<String,Object> attributes,
                              ProgressMonitor monitor) {
        this.dataType = dataType;
        this.viewer = viewer;
        this.viewport = viewport;
        this.attributes = attributes;
        this.monitor = monitor;
    }

    /**
     * Returns true whenever an analysis thread exists, even if no drawer is ready yet; the field
     * is copied to a local first because run can set it to null between the check and the call.
     */
    public boolean drawIntermediateResults(Graphics2D graphics, ViewDefinition view) {
        if (thread != null) {
            DrawIntermediateResults currentDrawer = intermediateResults;
            if (currentDrawer != null) currentDrawer.drawIntermediateResults(graphics,view);
            return true;
        }
        return false;
    }

    /**
     * Any exception is logged and turned into false, as are a missing analyze directory and a
     * missing point cloud data set.
     */
    public static boolean analyze(ControlPanel controlPanel, LineOfSightDataType dataType, TreeMap<String,Object> attributes,
                                ProgressMonitor monitor) {
        try {

            Message.print("AnalyzeLineOfSight","-- Start analyzing --");

            File directoryAnalyze = dataType.getAnalyzeDirectory();
            if (!directoryAnalyze.exists()) {
                Message.printError("AnalyzeLineOfSight","Directory for saving files not exists!");
                return false;
            }

            Message.print("AnalyzeLineOfSight","We have a directory for saving the files.");

            // The directory is cleared only after it is known to exist, so files of an earlier run
            // are removed before the detector writes new ones.
            DetectionUtils.clearAnalyzeDirectory(directoryAnalyze);

            I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();

            if (pointCloudDataSet == null) {
                Message.printError("AnalyzeLineOfSight","No point cloud dataset available!");
                return false;
            }

            Message.print("AnalyzeLineOfSight","We have a point cloud dataset.");
            Message.print("AnalyzeLineOfSight","Point Cloud location = "+pointCloudDataSet.getDataSetName());
            Message.print("AnalyzeLineOfSight","Target CRS = "+pointCloudDataSet.getDataSetDescription().getCRS());

            LineOfSightDetector detector = dataType.getDetector();
            String label = detector.getLabel();

            // The task has no step count; its text is "Analyzing " followed by the detector label.
            monitor.newIndeterminateTask("Analyzing "+label);

            FeatureDetector featureDetector = detector.getFeatureDetector();
            String featureType = detector.getFeatureType();

            Message.print("AnalyzeLineOfSight", "Feature type = "+featureType);

            // Creates the list of operand datasets.

            ArrayList<I_DataSet> operands = new ArrayList<>();
            // The detector receives exactly one operand, the point cloud data set.
            operands.add(pointCloudDataSet);

            // Creating detected objects.
            TreeMap<String,Object> detectedFeatures = new TreeMap<>();

            // The detection parameters are added to the given attributes.
            attributes.put("detectedFeatures.results_target_dirpath",dataType.getAnalyzeDirectory().getPath());
            // These entries are written into the caller's map and stay there after the call;
            // detector.points_path is only added when the seed points option is on, and otherwise
            // any earlier value for that key is left untouched.
            attributes.put("detector.extension_directory",dataType.getExtensionDirectory().getPath());
            if (dataType.optionSeedPoints()) {
                attributes.put("detector.points_path",dataType.getPointsOfInterestFile().getPath());
            }

            PropertiesUtils.printParameters(attributes);

            // Detecting features.
            boolean detected = featureDetector.detectObjects(featureType, "automated", operands, attributes, detectedFeatures, monitor);

            Message.print("AnalyzeLineOfSight","- Detected objects : "+detected);

            // Legend files are checked whatever the detection result, while the detection flag
            // alone decides the return value.
            DetectionUtils.checkLegendFilesSimplified(dataType.getExtensionDirectory(), featureType, directoryAnalyze);

            return detected;

        } catch (Exception e) {
            Message.printError("AnalyzeLineOfSight",e,"Error while analyzing");
        }
        return false;
    }

    @Override
    public void run() {

        try {
            // The data sets stay closed for the whole analysis and are reopened at the end of both
            // the normal path and the exception path.
            dataType.closeDataSets();
            controlPanel.enabledComponents();
            controlPanel.setDetectedObjectsLabel();

            LineOfSightDetector detector = dataType.getDetector();

            FeatureDetector featureDetector = detector.getFeatureDetector();

            // The drawer is built from the map viewer, the viewport and the feature detector, so
            // that drawIntermediateResults can paint partial output while detection runs.
            intermediateResults = new DrawIntermediateResults(viewer.getMapViewer(),viewport, featureDetector);

            boolean analyze = analyze(controlPanel, dataType, attributes, monitor);

            if (analyze) {
                // A true result is refined by the monitor: cancel is checked before stop, so a
                // monitor reporting both counts as cancelled, while a false result always reports
                // a failure.
                if (monitor.shouldCancel()) controlPanel.cancelledAnalyzing();
                else if (monitor.shouldStop()) controlPanel.stoppedAnalyzing();
                else controlPanel.finishedAnalyzing();
            }
            else controlPanel.failedAnalyzing();

            if (intermediateResults != null) {
                intermediateResults.stopTimer();
                intermediateResults = null;
            }

            // thread is cleared before the components are refreshed, so busy already returns false
            // when enabledComponents and setDetectedObjectsLabel run.
            thread = null;
            controlPanel.enabledComponents();
            controlPanel.setDetectedObjectsLabel();
            dataType.openDataSets();
            viewer.render();
            viewport.render();
        }
        catch (Exception e) {
            Message.printError("AnalyzeLineOfSight",e,"Error while analyzing");
            // Cleanup only happens if the normal path had not yet cleared thread; an exception
            // raised after that point, such as during rendering, is only logged.
            if (thread != null) {
                if (intermediateResults != null) {
                    intermediateResults.stopTimer();
                    intermediateResults = null;
                }
                thread = null;
                controlPanel.failedAnalyzing();
                controlPanel.enabledComponents();
                controlPanel.setDetectedObjectsLabel();
                dataType.openDataSets();
            }
        }
    }

    public boolean busy() {
        return thread != null;
    }

    public void startAnalyze() {
        // thread is assigned before start, so busy reports true from the moment this returns;
        // setAttributes must be called beforehand because run reads every field it sets.
        thread = new Thread(this,"AnalyzeLineOfSight");
        thread.start();
    }
}
