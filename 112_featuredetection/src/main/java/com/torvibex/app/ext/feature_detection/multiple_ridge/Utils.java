package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * Output helpers of the multiple ridge detector.
 */
public class Utils {

    /** Prints a message when asked to. */
    public static void print(boolean print, String message) {
        if (print)
            Message.print(MultipleRidgeDetector.MODULE, message);
    }

    /**
     * Writes features to "multiple_ridges.ovf" in a folder.
     * @param features the features
     * @param targetDir the folder, or null for none
     * @param crs the CRS of the features
     */
    public static void print(ArrayList<DetectedFeature> features, String targetDir, String crs) {
        if (targetDir == null || features == null || features.isEmpty())
            return;
        FileUtils.printFeatures(features, new File(targetDir, "multiple_ridges.ovf").getAbsolutePath(), crs, null);
    }

    /**
     * Writes points to "multiple_ridges_points.ovf" in a folder.
     * @param points the points
     * @param targetDir the folder, or null for none
     * @param crs the CRS of the points
     * @param targetCRS the CRS to write them in
     */
    public static void print(List<Coord3dDouble> points, String targetDir, String crs, String targetCRS) {
        if (targetDir == null || points == null || points.isEmpty())
            return;
        FileUtils.printCoordinates(points, new File(targetDir, "multiple_ridges_points.ovf").getAbsolutePath(), crs, targetCRS);
    }
}
