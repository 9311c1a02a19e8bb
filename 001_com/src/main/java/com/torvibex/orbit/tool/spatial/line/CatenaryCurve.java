package com.torvibex.orbit.tool.spatial.line;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.spath.SPart;

/**
 * A catenary z = a cosh((u - m) / a) + c in the vertical plane through two end points, where u is
 * the horizontal distance from the start toward the end.
 */
public final class CatenaryCurve {
    /** Chords of the part. */
    private static final int STEPS = 64;

    private final OPoint3D start;
    private final double dirX;
    private final double dirY;
    private final double span;
    private final double a;
    private final double m;
    private final double c;

    /** Creates the curve. */
    CatenaryCurve(OPoint3D start, double dirX, double dirY, double span, double a, double m, double c) {
        this.start = start.asImmutable();
        this.dirX = dirX;
        this.dirY = dirY;
        this.span = span;
        this.a = a;
        this.m = m;
        this.c = c;
    }

    private OPoint3D pointAt(double u) {
        return new OPoint3D(start.getX() + u * dirX, start.getY() + u * dirY, a * Math.cosh((u - m) / a) + c, false);
    }

    /** Gets the lowest point between the two ends. */
    public OPoint3D getMinimumPoint() {
        return pointAt(Math.max(0, Math.min(span, m)));
    }

    /** Gets the curve from start to end as a 3D part of chords. */
    public SPart getPart() {
        Coordinate[] points = new Coordinate[STEPS + 1];
        for (int i = 0; i <= STEPS; i++) {
            OPoint3D p = pointAt(span * i / STEPS);
            points[i] = new Coord3dDouble(p.getX(), p.getY(), p.getZ());
        }
        return SPart.fromCoordinates(points, false);
    }
}
