package com.torvibex.app.ext.cc_insight.analyze;

import com.torvibex.app.ext.cc_insight.control.ControlPanel;
import com.torvibex.app.ext.cc_insight.datatype.CCInsightDataType;
import com.torvibex.detection.insight.InsightDetector;
import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.detection.insight.scene.model.ContextScene;
import com.torvibex.detection.insight.scene.model.ScenePointCloud;
import com.torvibex.detection.insight.sdk.ContextInsightsSDK;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class performs the analyzed jobs with the CC Insight extension.
 */
public final class AnalyzeCCInsight implements Runnable
{
    //Parent panel
    private ControlPanel controlPanel;

    //Data type and progress panel to perform analyzed jobs
    private CCInsightDataType dataType;
    private ProgressMonitor monitor;
    /**
     * Non-null from startAnalyze until run completes normally; busy() reads only this field.
     */
    private volatile Thread thread;

    /**
     * Constructor of AnalyzeCCInsight
     *
     * @param controlPanel The parent panel
     */
    public AnalyzeCCInsight(ControlPanel controlPanel)
    {
        this.controlPanel = controlPanel;
    }

    /**
     * Set the attributes of AnalyzeCCInsight.
     *
     * @param dataType The data type
     * @param monitor The progress monitor
     */
    public final void setAttributes(CCInsightDataType dataType, ProgressMonitor monitor)
    {
        // Must be called before startAnalyze, since run uses both values without a null check.
        this.dataType = dataType;
        this.monitor = monitor;
    }

    /**
     * Analyze the given information.
     * Return the error message if there is some problem, null if everything is OK.
     *
     * @param controlPanel My JPanel parent
     * @param dataType The analyzed data type
     * @param monitor The associated monitor
     * @return The obtained error message (or null)
     */
    public static String analyze(ControlPanel controlPanel, CCInsightDataType dataType, ProgressMonitor monitor)
    {
        // Every exception becomes the message "Error", so callers only ever get a string or null.
        try
        {
            Message.print("AnalyzeCCInsight", "-- Start analyzing --");

            //Check if Context Capture Engine is started
            if (!ContextInsightsSDK.isContextCaptureEngineWindowShowing())
            {
                Message.printError("AnalyzeCCInsight", "No Context Capture Engine started!");

                return "Failed: No CC Engine";
            }

            //Get the parameters
            String targetLocation = dataType.getTargetLocation();
            Message.print("AnalyzeCCInsight", "Target location : " + targetLocation);
            InsightDetector insightDetector = dataType.getInsightDetector();
            String jobType = insightDetector.getJobType();
            Message.print("AnalyzeCCInsight", "Job type = " + jobType);

            String detectorLocation = dataType.getDetectorLocation();
            Message.print("AnalyzeCCInsight", "Detector location = " + detectorLocation);
            String omrFileName = dataType.getOmrFileName();
            Message.print("AnalyzeCCInsight", "Omr filename : " + omrFileName);
            String opcFileName = dataType.getOpcFileName();
            Message.print("AnalyzeCCInsight", "Opc filename : " + opcFileName);

            //Create and check the ContextScene
            ContextScene contextScene = CCInsightDataType.createContextScene(jobType, omrFileName, opcFileName);
            String error;
            // The check's result is kept in error and returned unchanged as the failure message.
            if ((error = CCInsightDataType.checkContextScene(jobType, contextScene)) != null)
            {
                Message.printError("AnalyzeCCInsight", "Check context scene is not OK!");

                return error;
            }

            //Create or get the job directory
            File jobDirectory = CCInsightDataType.createJobDirectory(targetLocation);
            // Stops before any scene or oci file is written.
            if (jobDirectory == null)
            {
                Message.printError("AnalyzeCCInsight", "Can't get the job directory!");

                return "No job directory!";
            }

            //Get the ContextScene file (based on jobDirectory)
            File contextSceneFile = InsightUtil.getContextSceneFile(jobDirectory);
            Message.print("AnalyzeCCInsight", "ContextScene file : " + contextSceneFile);

            //Create the ContextScene file
            String contextSceneFilePath = contextSceneFile.getPath();
            // The scene file must exist before detection, because its path is passed in the map as
            // insight_detector.scene_path.
            if ((error = CCInsightDataType.createContextSceneFile(contextSceneFilePath, contextScene)) != null)
            {
                Message.printError("AnalyzeCCInsight", "Can't create the ContextScene file!");

                return error;
            }

            //Create the oci file
            boolean ociFile = CCInsightDataType.createOciFile(jobDirectory, jobType, detectorLocation, omrFileName, opcFileName);
            if (!ociFile)
            {
                Message.printError("AnalyzeCCInsight", "Can't create the oci file!");

                return "No OCI file created!";
            }

            //Get the extension directory
            File extensionDirectory = dataType.getExtensionDirectory();

            //Get the crs of the first point cloud (in the scene)
            String crsPointCloud = null;
            // Only segmentation jobs read a CRS; an empty point cloud collection throws here and
            // ends in the generic "Error" result.
            if (jobType.equals(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION))
            {
                ScenePointCloud currentPointCloud = contextScene.getPointCloudCollection().get(0);
                crsPointCloud = currentPointCloud.getCRS();
            }

            Map map = new TreeMap<>();
            map.put("insight_detector.scene_path", contextSceneFilePath);
            map.put("insight_detector.output_dirpath", jobDirectory.getPath());
            map.put("insight_detector.detector_dirpath", detectorLocation);
            map.put("detector.extension_directory", extensionDirectory.getPath());

            //Add the crs if necessary
            if (crsPointCloud != null)
            {
                // The key is absent for other job types and for a cloud without CRS.
                map.put("detector.results_target_crs", crsPointCloud);
            }

            //Start the detection
            Map mapCallback = new TreeMap<>();
            // mapCallback starts empty and is not read after the call.
            boolean detected = insightDetector.startDetection(jobType, map, mapCallback, monitor);
            Message.print("AnalyzeCCInsight", "- Detected : " + detected);
            if (!detected)
            {
                return "No detected results!";
            }

            //Set the job directory
            Message.print("AnalyzeCCInsight", "Job directory = " + jobDirectory.getPath());
            // Recorded only after detection succeeds; run clears it beforehand, so a failed run
            // leaves no stale directory.
            dataType.setSuccessfullyJobDirectory(jobDirectory);

            //Handle the obtained result file (if necessary)
            if (jobType.equals(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION) ||
                jobType.equals(InsightDetectorManager.JOB_TYPE_OBJECTS_3D) ||
                jobType.equals(InsightDetectorManager.JOB_TYPE_LINES_3D))
            {
                //The point cloud result file
                File resultFilePointCloud = dataType.getResultFilePointCloud();
                if (resultFilePointCloud != null)
                {
                    Message.print("AnalyzeCCInsight", "Result file = " + resultFilePointCloud.getPath());

                    //olg file: copy the olg file from the extension directory next to the result file if it exists
                    File olgFile = new File(extensionDirectory, resultFilePointCloud.getName());
                    String olgFilePath = olgFile.getPath();
                    String olgExtension = Files.replaceExtension(olgFilePath, "olg");
                    if (FileSystem.exists(olgExtension))
                    {
                        File source = new File(olgExtension);
                        String filePathLasGResult = Files.replaceExtension(resultFilePointCloud.getPath(), "olg");
                        File lasOlgFile = new File(filePathLasGResult);
                        Files.copyFile(source, lasOlgFile, null);
                    }

                    //Check if a crs transformation has been done, if yes reset the converted crs
                    String resultCRS = DataSetCRS.getResourceCRS(resultFilePointCloud.getAbsolutePath());
                    for (ScenePointCloud currentPointCloud : (ArrayList<ScenePointCloud>)(ArrayList)contextScene.getPointCloudCollection())
                    {
                        if (currentPointCloud.isCRSConverted() )
                        {
                            //The resultCRS is the converted CRS of currentPointCloud
                            String convertedCRS = currentPointCloud.getCRS();
                            // The result file is only reset when its CRS equals this cloud's
                            // converted CRS.
                            if (Strings.equals(resultCRS, convertedCRS))
                            {
                                try
                                {
                                    //Get & set the original CRS
                                    String originalCRS = currentPointCloud.getOriginalCRS();
                                    DataSetCRS.setResourceCRS(resultFilePointCloud.getAbsolutePath(), originalCRS);
                                    // Stops at the first matching cloud; returning here gives the
                                    // same result as falling through.
                                    return null;
                                }
                                catch (Exception ex)
                                {
                                    //Ignored: keep the converted CRS
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A missing result file is only logged; the analysis still counts as
                    // successful.
                    Message.printError("AnalyzeCCInsight", "No result file!");
                }
            }
            else
            {
                //The result file
                File resultFile = dataType.getResultFile();
                if (resultFile != null)
                {
                    Message.print("AnalyzeCCInsight", "Result file = " + resultFile.getPath());
                }
                else
                {
                    Message.printError("AnalyzeCCInsight", "No result file!");
                }
            }

            return null;
        }
        catch (Exception ex)
        {
            Message.printError("AnalyzeCCInsight", ex, "Error while analyzing");

            return "Error";
        }
    }

    @Override
    public final void run()
    {
        try
        {
            //Clear the job directory (to not re-open old analyzed products during the next step)
            this.dataType.clearSuccessfullyJobDirectory();

            //Update the state of the components of the control panel
            this.controlPanel.enabledComponents();

            //Wait until finished
            String error;
            // Cancel is tested before stop, so it wins when both are requested.
            if ((error = analyze(this.controlPanel, this.dataType, this.monitor)) == null)
            {
                //No error: notify the control panel that the execution is done (with a correct result)
                if (this.monitor.shouldCancel())
                {
                    this.controlPanel.cancelledAnalyzing();
                }
                else if (this.monitor.shouldStop())
                {
                    this.controlPanel.stoppedAnalyzing();
                }
                else
                {
                    this.controlPanel.finishedAnalyzing();
                }
            }
            else
            {
                //Error: notify the control panel that the execution is failed
                this.controlPanel.failedAnalyzing();

                //Set message
                this.monitor.setMessage(error);
            }

            //Release variables
            this.thread = null;

            //Update the state of the components of the control panel
            this.controlPanel.enabledComponents();
        }
        catch (Exception ex)
        {
            // Exceptions from the control panel callbacks are only logged; if one occurs before
            // the thread field is cleared, busy() keeps returning true.
            Message.printError("AnalyzeCCInsight", ex, "Error while analyzing");
        }
    }

    /**
     * Return true if the analyze is busy, false otherwise.
     *
     * @return True if the analyze is busy, false otherwise
     */
    public final boolean busy()
    {
        if (this.thread != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Start the analysis.
     */
    public final void startAnalyze()
    {
        // Callers check busy() first; calling again replaces the stored thread while the earlier
        // one keeps running.
        this.thread = new Thread(this, "AnalyzeCCInsight");
        this.thread.start();
    }
}
