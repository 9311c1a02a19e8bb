package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinate and output helpers of the light cone detection.
 */
public class Utils {

    /**
     * Transforms coordinates between CRSs; null entries stay null.
     * @param coordinates the coordinates
     * @param fromCRS their CRS
     * @param toCRS the CRS to transform to
     * @return new coordinates
     */
    protected static Coord3dDouble[] transformCRS(Coord3dDouble[] coordinates, String fromCRS, String toCRS) {
        Coord3dDouble[] result = new Coord3dDouble[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            if (coordinates[i] != null) result[i] = CRSTransform.transformCoordinate(coordinates[i], fromCRS, toCRS);
        }
        return result;
    }

    /**
     * Logs a line when asked to.
     * @param display whether the caller wants the line logged
     * @param text the line
     */
    protected static void print(boolean display, String text) {
        if (display) Message.print(LightConeDetector.MODULE, text);
    }

    /**
     * Writes coordinates of the detector CRS as points to the result file of a test run, in the
     * point cloud CRS; nothing is written when no result file is set.
     * @param coordinates the coordinates
     * @param detector the detector with the CRSs
     */
    protected static void print(List<Coord3dDouble> coordinates, LightConeDetector detector) {
        if (LightConeDetector.resultPath == null || coordinates == null || coordinates.isEmpty()) return;
        List<Coord3dDouble> transformed = new ArrayList<>();
        for (Coord3dDouble c : coordinates) {
            transformed.add(CRSTransform.transformCoordinate(c, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS));
        }
        FileUtils.printCoordinates(transformed, LightConeDetector.resultPath, detector.POINTCLOUD_CRS, null);
    }
}
