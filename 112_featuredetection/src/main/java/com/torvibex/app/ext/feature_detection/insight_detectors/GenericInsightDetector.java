/*
 * Runs one detection job from start to finish for any job creator that passes itself in. It first
 * checks that the processing engine is installed and its window is showing, then reads the output
 * directory. Next it writes the job's Python script when the job type needs one, asks the creator
 * for its command-line arguments, and submits the job. Finally it polls until the job ends.
 * Failures before submission put a text under "response" in the results map and return false. The
 * job type and project directory are kept in fields for the duration of the call.
 */
package com.torvibex.app.ext.feature_detection.insight_detectors;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.insight.InsightDetector;
import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.detection.insight.sdk.ContextInsightsDetectors;
import com.torvibex.detection.insight.sdk.ContextInsightsSDK;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class GenericInsightDetector {

    protected static String MODULE="GenericInsightDetector";
    
    /**
     * Scene files are renamed to this fixed name by Lines3DJobCreator before its directory is
     * passed to the job.
     */
    protected static String CONTEXT_SCENE_FILENAME ="ContextScene.xml";
    
    /**
     * Both fields are overwritten on each startDetection call, so one instance should run one
     * detection at a time.
     */
    protected String _jobType;
    protected String _projectDir = null;

    /**
     * Constructor
     */
    public GenericInsightDetector(){ }
    
    /**
     * Start the detection.
     * 
     * @param detector
     * @param jobType
     * @param parameters
     * @param results parameters output
     * @param progressMonitor
     * @throws Exception
     */
    public boolean startDetection(InsightDetector detector, String jobType,
            Map<String, Object> parameters, Map<String, Object> results, ProgressMonitor progressMonitor)
            throws Exception 
    {

        // Both environment checks run before any field is set or directory created, so a refused
        // call leaves nothing on disk.
        if(!ContextInsightsSDK.isContextCaptureCenterInstalled()){ 
            Message.print(MODULE, "Error: ContextCapture Center has not been installed.");
            results.put("response", "ContextCapture Center has not been installed.");
            return false;
        }
        
        if(!ContextInsightsSDK.isContextCaptureEngineWindowShowing()){ 
            Message.print(MODULE, "Error: ContextCapture Center is not running.");
            results.put("response", "ContextCapture Center is not running.");
            return false;
        }

        if (progressMonitor != null) {
            // The 0–100 range matches the percentages that waitForJobProcessing passes to
            // position().
            progressMonitor.newTask("Running", 0, 100);
        }

        _jobType = jobType;

        try {
            // A missing OUTPUT_DIR entry is reported and stops the detection.
            _projectDir = parameters.get(InsightDetectorParameters.OUTPUT_DIR).toString();
        } 
        catch (Exception err) {
            Message.print(MODULE, "Error: output directory has not been set.");
            results.put("response", "Output directory has not been set.");
            return false;
        }
       
        // mkdirs creates any missing parent folders too; its result is not checked, so a directory
        // that cannot be created surfaces later when the script is written or the job runs.
        File f = new File(_projectDir);
        if(!f.exists()) {
            f.mkdirs();
        }
            
        Properties envProperties = ContextInsightsSDK.createEnvironment();
        String scriptFileName = null;
        ArrayList<String> jobArgs = null;
        
        // Passed empty to submitJob and then to the status poll, so it carries whatever submitJob
        // stores about the job into the later status queries.
        Properties p = new Properties();
        
        // Detect objects
        if (_jobType == InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT) {
            // The script is written before getJobArguments is called; the two orthophoto types
            // below write none and leave scriptFileName null.
            scriptFileName = Objects2DJobCreator.createPythonScript(_projectDir);
            jobArgs = detector.getJobArguments();
        }
        // 2D surface and line segmentation
        else if (_jobType == InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION) {
            scriptFileName = Segmentation2DJobCreator.createPythonScript(_projectDir);
            jobArgs = detector.getJobArguments();
        }
        // 3D surface and line segmentation
        else if (_jobType == InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION) {
            scriptFileName = Segmentation3DJobCreator.createPythonScript(_projectDir);
            jobArgs = detector.getJobArguments();
        }
        else if (_jobType == InsightDetectorManager.JOB_TYPE_ORTHOPHOTO_SEGMENTED) {
            // No script is created for this job type
            jobArgs = detector.getJobArguments();
        }
        else if (_jobType == InsightDetectorManager.JOB_TYPE_ORTHOPHOTO_DSM_SEGMENTED) {
            // No script is created for this job type
            jobArgs = detector.getJobArguments();
        }
        else if (_jobType == InsightDetectorManager.JOB_TYPE_LINES_3D) {
            scriptFileName = Lines3DJobCreator.createPythonScript(_projectDir);
            jobArgs = detector.getJobArguments();       
        }


        // Each argument is logged on its own line, so a flag and its value show as two separate
        // entries.
        for(String arg:jobArgs)
            Message.print(MODULE, "Job arguments: " + arg);
        
        ContextInsightsDetectors.submitJob(_jobType, _projectDir, scriptFileName,
                        jobArgs, envProperties, p, true);
        
        for (Enumeration e = p.elements(); e.hasMoreElements(); ) {
            e.nextElement();
        }
        
        // Wait for the job processing
        boolean isCompleted = InsightDetectorUtils.waitForJobProcessing(MODULE, 
                p, envProperties, progressMonitor);
        // Completion only decides which message is logged; the method still returns true, so true
        // means the job was submitted and waited on, not that it succeeded.
        if (isCompleted) {
            Message.print(MODULE, "Successuly completed AI job.");
        }
        else
            Message.print(MODULE, "AI job not completed.");

        // The script is deleted only after the wait, because the submitted job may still read it
        // while running.
        FileUtils.deleteFile(scriptFileName);
        
        if (progressMonitor != null) {
            progressMonitor.finishTask();
        }
        
        return true;
    }
    
}
