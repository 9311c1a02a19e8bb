package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionManager;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;

/**
 * Class to manage feature detection operation
 */
public final class FeatureDetectionManager {


    /** If set to 'true' show detection tab */
    private boolean showDetectionTab = false;

    /** Returns 'true' if the Detection tab is shown */
    public final boolean getShowDetectionTab() {
        return showDetectionTab;
    }

    /** Set whether or not to show detection tab */
    public final void setShowDetectionTab(boolean startup, boolean show) {
        // The flag changes only when Start.isStartupBeta accepts this feature at the given startup
        // stage; otherwise the previous value (initially false) stays.
        if (Start.isStartupBeta(startup, "Feature Detection tab"))
            showDetectionTab = show;
    }


    // *******************************************************************
    // * Feature detection - related operations
    // *******************************************************************/

    /**
     * Add all detected features (if any) to the detection manager
     * @param plugInName Name of the plug-in that performed detection
     * @param detectedFeatures The detected features
     * @param tag Additional information passed to the detection manager
     */
    public final void addDetectedFeatures(String plugInName, ArrayList<DetectedFeature> detectedFeatures, String tag) {
        // While the Detection tab is hidden, the features are silently dropped and never reach the
        // DetectionManager.
        if (showDetectionTab)
            DetectionManager.addDetectedFeatures(plugInName, detectedFeatures, tag);
    }


}
