package com.torvibex.detection;

import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Map;

/**
 * A detector that finds the movement of points between two vertical profiles.
 */
public interface ProfileMovementDetector {

    /**
     * Detect the movement between a window of a first profile and a window of a second profile.
     *
     * @param plane1      plane of the first profile
     * @param points1     points of the first profile
     * @param window1     window in the first profile (plane coordinates)
     * @param plane2      plane of the second profile
     * @param points2     points of the second profile
     * @param window2     window in the second profile (plane coordinates)
     * @param properties  properties of the detection, or null
     * @param preferences preferences of the detection, or null
     * @param progress    progress monitor, or null
     * @return movement in plane coordinates, or null when none was found
     */
    Point2D detectMovement(OPlane3D plane1, ArrayList<OPoint3D> points1, Rectangle2D window1,
                           OPlane3D plane2, ArrayList<OPoint3D> points2, Rectangle2D window2,
                           Map<String, Object> properties, Map<String, Object> preferences,
                           ProgressMonitor progress);
}
