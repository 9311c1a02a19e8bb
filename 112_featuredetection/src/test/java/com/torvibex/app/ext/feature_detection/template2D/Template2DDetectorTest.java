package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPath;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fine adjustment of a template projection: a projection lying below its points is moved up
 * onto them.
 */
class Template2DDetectorTest {

    private static SPath square(double x0, double y0, double x1, double y1) {
        return Utils.getSPath(new Coord2dDouble[] { new Coord2dDouble(x0, y0), new Coord2dDouble(x1, y0),
                new Coord2dDouble(x1, y1), new Coord2dDouble(x0, y1) });
    }

    @Test
    void theProjectionMovesUpOntoItsPoints() {
        /* A 1 x 1 projection over a narrow column of points from y 0.575 to 1.225: only a shift
           up by 0.25 or more takes them all in. Rotations are left out. */
        List<Coord2dDouble> points = new ArrayList<Coord2dDouble>();
        for (int row = 0; row < 13; row++) {
            points.add(new Coord2dDouble(0.475, 0.575 + 0.05 * row));
            points.add(new Coord2dDouble(0.525, 0.575 + 0.05 * row));
        }
        Template2DDetector detector = new Template2DDetector();
        detector.params._maxAngle = 0;
        TemplateProjection adjusted = ProjectionUtils.adjustProjection(new TemplateProjection(square(0, 0, 1, 1), "t"), points, detector);
        for (Coord2dDouble p : points)
            assertTrue(adjusted.getSPath().contains(p.getX(), p.getY()), "point " + p.getX() + ", " + p.getY() + " outside");
    }
}
