/*
 * Checks LineOfSightClassifier, which writes a visibility flag for a cloud point into an
 * AttributeValue, working with a ViewWindowClassifier and a LineOfSightDetector. The helper sets
 * up one viewer and one target and asks whether the target point is visible past a given list of
 * obstacle points. The single test compares no obstacles with one obstacle near the sight line.
 */
package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Line of sight: a target 10 m ahead and 4 m up, straight along X from the viewer, is visible
 * with nothing in between, and hidden by a point 3 cm beside the sight line halfway.
 */
class LineOfSightClassifierTest {

    private static boolean visible(List<OPoint3D> obstacles) throws Exception {
        LineOfSightDetector detector = new LineOfSightDetector();
        // Both CRS fields are set to the test CRS, so the viewer, target, window and obstacles are
        // all given in one frame.
        detector.POINTCLOUD_CRS = TestClouds.CRS;
        detector.DETECTOR_CRS = TestClouds.CRS;
        Coord3dDouble viewer = new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 1.5);
        Coord3dDouble target = new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0, 5.5);
        /* The view window: a 2 m square around the target, seen along the sight line. */
        Coordinate[] window = new Coordinate[4];
        // For i = 0 to 3 the corner formula gives (9, -1), (11, -1), (11, 1) and (9, 1) relative
        // to X0, Y0: a 2 m square, walked around its edge and centred under the target at (10, 0).
        for (int i = 0; i < 4; i++)
            window[i] = new Coord3dDouble(TestClouds.X0 + 9 + 2 * ((i + 1) / 2 % 2), TestClouds.Y0 - 1 + 2 * (i / 2), 0);
        ViewWindowClassifier windowClassifier = new ViewWindowClassifier(new SpatialArea(SPath.fromPart(SPart.fromCoordinates(window, true))),
                new ViewPosition(1, viewer, 60, 60, 0, 0, 0, null), OLine3D.fromCoordinates(viewer, target), null, true, detector);
        LineOfSightClassifier classifier = new LineOfSightClassifier(windowClassifier, obstacles, OPoint3D.fromCoordinate(viewer, false), detector);
        // The value starts false, so a true result must come from the classifier.
        AttributeValue value = new AttributeValue(false);
        // The point being classified is the target itself.
        classifier.getFormulaValue(null, null, CloudPoint.create(0, target.getX(), target.getY(), target.getZ(), 0, 0), value);
        return value.getBoolean();
    }

    @Test
    void aPointBesideTheSightLineHidesATargetStraightAhead() throws Exception {
        assertTrue(visible(new ArrayList<OPoint3D>()));
        // At x = 5 the sight line, rising from 1.5 m to 5.5 m, is at 3.5 m, so this obstacle sits
        // at the midpoint height only 3 cm to the side, and that is enough to hide the target.
        assertFalse(visible(Arrays.asList(new OPoint3D(TestClouds.X0 + 5, TestClouds.Y0 + 0.03, 3.5, false))));
    }
}
