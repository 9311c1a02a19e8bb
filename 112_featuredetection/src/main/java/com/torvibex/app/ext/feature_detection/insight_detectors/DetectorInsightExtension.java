/*
 * Hooks three job-creator classes into the shared detector registry by their fully qualified class
 * names. register adds them and logs one message. unregister removes the same three names without
 * logging. The manager is given only names, so it is the manager that must find and create the
 * classes.
 */
package com.torvibex.app.ext.feature_detection.insight_detectors;

import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;

public class DetectorInsightExtension implements Extension {
    private String name = "DetectorInsightExtension";
    
    /**
     * Gets the description of the extension.
     *
     * @return the description
     */
    public String getDescription() {
        return "ContextCapture Insight detectors extension";
    }

    /**
     * Registers Detector.
     *
     * @throws Exception
     */
    public void register() throws Exception {

        // Registration order here follows the calls; unregister removes the same names, so both
        // lists must be kept in step when a creator is added.
        InsightDetectorManager.addDetector(Objects2DJobCreator.class.getName());
        InsightDetectorManager.addDetector(Segmentation2DJobCreator.class.getName());
        InsightDetectorManager.addDetector(Segmentation3DJobCreator.class.getName());
        
        Message.print(name, "Insight detectors registered.");       
    }

    /**
     * Unregisters Detector.
     *
     * @throws Exception
     */
    public void unregister() throws Exception {
        
        InsightDetectorManager.removeDetector(Objects2DJobCreator.class.getName());
        InsightDetectorManager.removeDetector(Segmentation2DJobCreator.class.getName());
        InsightDetectorManager.removeDetector(Segmentation3DJobCreator.class.getName());
    }

}
