package com.torvibex.app.ext.rutting.analyze;

import com.torvibex.app.ext.rutting.control.ControlPanel;
import com.torvibex.app.ext.rutting.datatype.RuttingDataType;
import com.torvibex.app.ext.rutting.model.RuttingDetector;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.trim.TrajectoryAreas;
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
 * A class used to analyze and draw rutting results
 */
public final class AnalyzeRutting implements Runnable {
    /**
     * The corresponding control panel
     */
    private ControlPanel controlPanel;

    /**
     * The data type
     */
    private RuttingDataType dataType;

    /**
     * Draw intermediate results
     */
    private volatile DrawIntermediateResults intermediateResults;

    /**
     * The viewer component of the Point Cloud
     */
    private ViewerComponent viewer;

    /**
     * The viewport component of the Point Cloud
     */
    private I_ViewportComponent viewport;

    /**
     * The progress monitor
     */
    private ProgressMonitor monitor;

    /**
     * The thread
     */
    private volatile Thread thread;

    /**
     * Create an AnalyzeRutting object
     *
     * @param controlPanel The user interface Control Panel.
     */
    public AnalyzeRutting(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Set the parameters.
     *
     * @param dataType The data type.
     * @param viewer   The viewer component of the Point Cloud
     * @param viewport The viewport component of the Point Cloud
     * @param monitor  The progress monitor
     */
    public void setAttributes(RuttingDataType dataType, ViewerComponent viewer, I_ViewportComponent viewport,
                              ProgressMonitor monitor) {
        // Must be called before startAnalyze. run reads all four fields and gets a
        // NullPointerException if they are unset.
        this.dataType = dataType;
        this.viewer = viewer;
        this.viewport = viewport;
        this.monitor = monitor;
    }

    /**
     * Draw intermediate results. Called from a paint graphic
     *
     * @param g                Graphics2D
     * @param viewDefinition   The current view definition
     * @return true if drawing, else false
     */
    public boolean drawIntermediateResults(Graphics2D g, ViewDefinition viewDefinition) {
        // A non-null thread means an analysis is running. This returns true even while
        // intermediateResults is not yet created or is already cleared, in which case nothing is
        // painted.
        if (thread != null) {
            DrawIntermediateResults currentDrawer = intermediateResults;
            if (currentDrawer != null)
                currentDrawer.drawIntermediateResults(g, viewDefinition);
            return true;
        }
        return false;
    }

    /**
     * Analyze all the areas of the trajectory
     *
     * @param controlPanel The user interface Control Panel.
     * @param rd           The data type
     * @param monitor      The progress monitor
     * @return boolean
     */
    public static boolean analyze(ControlPanel controlPanel, RuttingDataType rd, ProgressMonitor monitor) {
        // Every missing input and every exception ends in a logged error and false. This method
        // never throws.
        try {
            Message.print("AnalyzeRutting", "-- Start analyzing --");

            //Check analyzes files and directory
            File resultsDirectory = rd.getAnalyzeDirectory();

            //If the directory is not exists, print error and return false
            if (!resultsDirectory.exists()) {
                Message.printError("AnalyzeRutting", "Directory for saving files not exists!");
                return false;
            } else
                Message.print("AnalyzeRutting", "We have a directory for saving the files.");
            // The directory is emptied before the point cloud, detector and trajectory checks. A
            // run that then returns false has still cleared the previous results.
            DetectionUtils.clearAnalyzeDirectory(resultsDirectory);

            //Check the point cloud. If it not available, print error and return false.
            I_DataSet pointCloudDataSet = rd.getPointCloudDataSet();
            if (pointCloudDataSet == null) {
                Message.printError("AnalyzeRutting", "No point cloud dataset available!");
                return false;
            } else {
                Message.print("AnalyzeRutting", "We have a point cloud dataset.");
                Message.print("AnalyzeRutting", "Point Cloud location = "
                        + pointCloudDataSet.getDataSetName());
            }

            //Check rutting detector. If it not available, print error and return false
            RuttingDetector rd2 = rd.getDetector();
            if (rd2 == null) {
                Message.printError("AnalyzeRutting", "No rutting detector available!");
                return false;
            }

            //Check feature detector. If it not available, print error and return false
            FeatureDetector fd = rd2.getFeatureDetector();
            if (fd == null) {
                Message.printError("AnalyzeRutting", "No feature detector available!");
                return false;
            }

            //Check the trajectory
            File pathFile = PathController.getPathFile(rd.getTrajectDirectory());
            if (pathFile == null) {
                Message.printError("AnalyzeRutting", "No trajectory available!");
                return false;
            }
            String featureType = fd.getFeatureType();
            Message.print("AnalyzeRutting", "Feature type = " + featureType);

            //Write the detection type
            String detectionType = "rutting";

            //Read the saved parameters
            File ff = rd.getParametersFile();
            // Saved parameters are the base. The puts below replace any saved values under the
            // same keys.
            TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(ff.getPath());

            //Set the target folder and the project files
            params.put("detectedFeatures.results_target_dirpath", rd.getAnalyzeDirectory().getPath());
            params.put("detector.extension_directory", rd.getExtensionDirectory().getPath());
            //Multi areas option used? Find the areas of interest
            if (rd.optionMultipleAreas())
                params.put("detector.areas_path", rd.getAreasOfInterestFile().getPath());

            //Find the trajectory
            File f2 = PathController.getPathFile(rd.getTrajectDirectory());
            if (f2 != null)
                params.put("detector.trajectory_path", f2.getPath());

            //Check the trajectory areas file
            File f3 = TrajectoryAreas.getFilePathAreas(rd.getTrajectDirectory());
            if (f3 != null) {
                params.put("detector.trajectory_areas_path", f3.getPath());
            }

            //Take the results file name
            String resName = rd.getOPAFile().getPath();
            params.put("detector.results_target_filename", resName);

            //Take the project trim detection interval
            TrimDetection trimDetection = rd.getTrimDetection();
            // Optional. When no trim detection is set, params carries no trim interval.
            if (trimDetection != null)
                trimDetection.getParameters(params);

            //Print the parameters
            PropertiesUtils.printParameters(params);

            //Save the project file
            rd.saveProjectFile(true);

            //Detect rutting along the road
            monitor.newIndeterminateTask("Analyzing " + rd2.getLabel());

            //The point cloud data sets to analyze
            ArrayList<I_DataSet> pointCloudDataSets = new ArrayList<>();
            // detectObjects takes a list, so the single point cloud is wrapped in one.
            pointCloudDataSets.add(pointCloudDataSet);

            //Detect the Orbit Point Cloud object
            Message.print("AnalyzeRutting", "- Detected objects : " + fd.detectObjects(featureType,
                    detectionType,
                    pointCloudDataSets,
                    params, new TreeMap<>(), monitor));

            //Check the legend files of the detected features
            DetectionUtils.checkLegendFilesSimplified(rd.getExtensionDirectory(),
                    featureType, resultsDirectory);

            //Check the legend files corresponding to the sub results files of the detected features
            File[] subResultFiles = RuttingDataType.getSubResultFiles(resultsDirectory);
            // Legend checks run only after detection returns. An exception in detection skips them
            // and yields false.
            DetectionUtils.checkLegendSubResultFiles(rd.getExtensionDirectory(), subResultFiles, false);
            return true;
        } catch (Exception e) {
            Message.printError("AnalyzeRutting", e, "Error while analyzing");
            return false;
        }
    }

    /**
     * Run the analysis
     */
    public void run() {
        // The rutting data sets stay closed for the whole analysis and are reopened only after the
        // outcome is reported.
        try {
            //Close the opened point cloud in the rutting data type
            dataType.closeDataSets();

            //Clear the point cloud selection panel. Update the component panel attributes and used components
            controlPanel.clearPointCloudSelectionPanel();
            controlPanel.enabledComponents();

            //Update the results panel in Control Panel
            controlPanel.setResultsPanel();
            controlPanel.refreshTab();
            controlPanel.clearPointCloudAttributeRenderParameters();

            //Get the detector and the feature detector
            RuttingDetector rd = dataType.getDetector();
            FeatureDetector fd = rd.getFeatureDetector();
            // Created before analyze so paint calls during the run have intermediate results to
            // draw.
            intermediateResults = new DrawIntermediateResults(
                    viewer.getMapViewer(),
                    viewport, fd);

            //Analyze
            boolean b = analyze(controlPanel, dataType, monitor);

            //Finished, cancelled or failed
            if (b) {
                // analyze returning true does not mean completion. Cancel is checked before stop,
                // so a monitor reporting both is treated as cancelled.
                if (monitor.shouldCancel()) controlPanel.cancelledAnalyzing();
                else if (monitor.shouldStop()) controlPanel.stoppedAnalyzing();
                else controlPanel.finishedAnalyzing();
            } else controlPanel.failedAnalyzing();

            //Stop drawing intermediate results
            if (intermediateResults != null) {
                // The timer is stopped and the reference cleared before thread is reset. A paint
                // call that read the drawer just before may still use it, and then draws nothing.
                intermediateResults.stopTimer();
                intermediateResults = null;
            }

            //Clear the thread
            thread = null;

            //Re-open the data sets the rutting type
            dataType.openDataSets();

            //Update the Control Panel
            controlPanel.enabledComponents();
            controlPanel.setResultsPanel();
            controlPanel.refreshTab();
            controlPanel.setMergeProjectsComponents();

            //Render the viewers
            controlPanel.renderViewers(false);
        } catch (Exception e) {
            Message.printError("AnalyzeRutting", e, "Error while analyzing");
            if (thread != null) {
                if (intermediateResults != null) {
                    intermediateResults.stopTimer();
                    intermediateResults = null;
                }
                thread = null;
                controlPanel.failedAnalyzing();
                dataType.openDataSets();
                controlPanel.enabledComponents();
                controlPanel.setResultsPanel();
                controlPanel.refreshTab();
                controlPanel.setMergeProjectsComponents();
            }
        }
    }

    /**
     * Is there an analyzed started or about to start
     *
     * @return boolean
     */
    public boolean busy() {
        // True from startAnalyze until run clears the field after the outcome is reported. That is
        // before the data sets are reopened and the panel is refreshed.
        if (thread != null) return true;
        else return false;
    }

    /**
     * Start
     */
    public void startAnalyze() {
        // No busy check is made here, so callers must test busy() first. A second call starts
        // another thread and overwrites the field.
        thread = new Thread(this, "AnalyzeRutting");
        thread.start();
    }
}
