package com.torvibex.app.ext.feature_detection.ridges;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Output helpers of the ridge detector.
 */
public class Utils {

    /**
     * Writes ridge features to the detector's debug target file, when one is set.
     * @param features the features (each in its own CRS, the first one's is used)
     * @param detector the detector
     */
    public static void print(ArrayList<DetectedFeature> features, RidgeDetector detector) {
        if (RidgeDetector.DEBUG_targetpath == null)
            return;
        if (features == null || features.isEmpty()) {
            Message.print(RidgeDetector.MODULE, "No ridges to write.");
            return;
        }
        FileUtils.printFeatures(features, RidgeDetector.DEBUG_targetpath, features.get(0).getObjectCRS(), null);
    }
}
