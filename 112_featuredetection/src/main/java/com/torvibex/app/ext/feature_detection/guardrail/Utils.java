package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Logging and debug output of the guardrail detection.
 */
public class Utils {

    /**
     * Logs a line when asked to and the detector runs from its main.
     * @param display whether the caller wants the line logged
     * @param text the line
     */
    protected static void print(boolean display, String text) {
        if (display && GuardrailDetector.debugMode) Message.print(GuardrailDetector.MODULE, text);
    }

    /**
     * Writes coordinates of the detector CRS as points to a data set in the point cloud CRS.
     * @param detector the detector with the CRSs
     * @param path the data set to write, nothing is written for null
     * @param coordinates the coordinates
     */
    protected static void print(GuardrailDetector detector, String path, List<Coord3dDouble> coordinates) {
        if (path == null || coordinates == null || coordinates.isEmpty()) return;
        List<Coord3dDouble> transformed = new ArrayList<>();
        for (Coord3dDouble c : coordinates) {
            transformed.add(Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(c, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS)));
        }
        FileUtils.printCoordinates(transformed, path, detector.POINTCLOUD_CRS, null);
    }
}
