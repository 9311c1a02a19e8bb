package com.torvibex.app.ext.feature_detection.vertical_profile;

import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;

import org.junit.jupiter.api.Test;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The profile movement job: a curb profile measured again 1 m further along the road, 0.6 m
 * sideways, gives the window movement of 0.6 m (0.06 plane units of 10 m) on the second profile.
 */
class MovementDetectorTest {

    /* A step 1 m high at x = 5 + shift, in the vertical plane y = const. */
    private static ArrayList<OPoint3D> curb(double y, double shift) {
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        for (double x = 2; x <= 8; x += 0.05)
            points.add(new OPoint3D(x + shift, y, x < 5 ? 0 : 1, false));
        for (double z = 0; z <= 1; z += 0.05)
            points.add(new OPoint3D(5 + shift, y, z, false));
        return points;
    }

    private static OPlane3D plane(double y) {
        return new OPlane3D(new OPoint3D(0, y, 0, false), new OPoint3D(10, y, 0, false), new OPoint3D(0, y, 10, false));
    }

    @Test
    void theWindowFollowsTheProfile() {
        Rectangle2D window = new Rectangle2D.Double(0.2, -0.05, 0.6, 0.2);
        Point2D movement = new MovementDetector().detectMovement(plane(0), curb(0, 0), window, plane(1), curb(1, 0.6), window, null, null, null);
        assertEquals(0.06, movement.getX(), 1e-9);
        assertEquals(0.0, movement.getY(), 1e-9);
        assertEquals(new Rectangle2D.Double(0.26, -0.05, 0.6, 0.2), Grid.move(window, movement));
    }
}
