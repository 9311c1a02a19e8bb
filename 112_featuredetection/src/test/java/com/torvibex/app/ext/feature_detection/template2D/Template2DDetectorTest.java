package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fine adjustment of a template projection: a projection lying below its points is moved up
 * onto them; and its match score stays a number when one side's points are all equally bright.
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

    /** The match of a 1 x 1 projection over points inside it and in a ring 0.1 outside it. */
    private static double match(int inside1, int inside2, int outside1, int outside2) {
        List<CloudPoint> points = new ArrayList<CloudPoint>();
        for (int i = 0; i < 9; i++) {
            double a = 0.2 + 0.075 * i;
            points.add(CloudPoint.create(0, a, 0.4, 0, 0, i % 2 == 0 ? inside1 : inside2));
            points.add(CloudPoint.create(0, a, 0.6, 0, 0, i % 2 == 0 ? inside1 : inside2));
            points.add(CloudPoint.create(0, a, -0.1, 0, 0, i % 2 == 0 ? outside1 : outside2));
            points.add(CloudPoint.create(0, a, 1.1, 0, 0, i % 2 == 0 ? outside1 : outside2));
        }
        TemplateProjection projection = new TemplateProjection(square(0, 0, 1, 1), "t");
        projection.analyze(points, 0.3, 100);
        return projection.getMatch();
    }

    @Test
    void theMatchStaysANumberWhenOneSideIsUniform() {
        /* Inside all 500: none is above the inside mean. Outside 200 and 300: all below the
           inside mean, the 200s below the outside mean, so the outside side scores 1. */
        assertEquals(0.5, match(500, 500, 200, 300), 1e-9);
        /* Outside all 200: none is below the outside mean; inside the 600s are bright. */
        assertEquals(0.5, match(400, 600, 200, 200), 1e-9);
    }
}
