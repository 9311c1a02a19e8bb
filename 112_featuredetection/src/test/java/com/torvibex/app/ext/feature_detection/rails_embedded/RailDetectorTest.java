/*
 * Builds an embedded trajectory rail from the start points alone, with no data set since the
 * detector gets null. The points are passed through createGenericSegment, then finalizeRail and
 * setLinesToPrint. The test checks that exactly two features come out, one on each rail.
 */
package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.rails.ParamsDefinition;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The embedded rail job: a trajectory rail built from the three start points alone (left rail,
 * left rail 5 m on, right rail) has its left and right line on the two rails.
 */
class RailDetectorTest {

    @Test
    void aTrajectoryRailBuiltFromTheStartPointsAloneKeepsItsLeftAndRightLines() {
        // The first and third points sit on the left and right rail at y 2; the second is 5 m
        // further along the left rail and sets the line end at y 7.
        Coord3dDouble[] start = {new Coord3dDouble(TestClouds.X0 + 1.0, TestClouds.Y0 + 2, 0.15),
                new Coord3dDouble(TestClouds.X0 + 1.0, TestClouds.Y0 + 7, 0.15), new Coord3dDouble(TestClouds.X0 + 2.505, TestClouds.Y0 + 2, 0.15)};
        DetectorEmbeddedTrajectory detector = new DetectorEmbeddedTrajectory(null);
        detector.createGenericSegment(start);
        RailEmbedded rail = detector.getRail();
        rail.finalizeRail(ParamsDefinition.SELECTION_TRACK_POINT_CENTER, 1.0, 0.05);
        // With only the first two flags true, exactly two line features are expected.
        rail.setLinesToPrint(true, true, false, false);
        DetectedFeature[] features = rail.getFeatures(TestClouds.CRS, TestClouds.CRS, DetectionFeature.MODEL_TYPE_DETECTOR);
        assertEquals(2, features.length);
        double[] x = {1.0, 2.505};
        for (int i = 0; i < 2; i++) {
            Coordinate[] line = features[i].getObject().getSpatialObject().listCoordinates();
            for (Coordinate c : line) assertEquals(x[i], c.getX() - TestClouds.X0, 1e-6);
            // Every line, including the right one that has no start point of its own at y 7, must
            // end at y 7 like the left rail.
            assertEquals(7.0, line[line.length - 1].getY() - TestClouds.Y0, 1e-6);
        }
    }
}
