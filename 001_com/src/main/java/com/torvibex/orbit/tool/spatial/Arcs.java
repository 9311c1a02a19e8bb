package com.torvibex.orbit.tool.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Elliptic arcs and ellipses as paths of chords. Angles are in radians, counterclockwise.
 */
public final class Arcs {
    /** Chords on a full turn. */
    private static final int STEPS_PER_TURN = 72;

    private Arcs() {
    }

    /**
     * Creates an open elliptic arc.
     *
     * @param rotation angle of the primary axis from the X axis
     * @param primaryAxis semi-axis along the rotated X axis
     * @param secondaryAxis semi-axis along the rotated Y axis
     * @param startAngle angle of the start on the ellipse
     * @param sweepAngle angle swept from the start, negative for clockwise
     */
    public static SPath createArc(CoordinateModel model, Coordinate center, double rotation, double primaryAxis,
                                  double secondaryAxis, double startAngle, double sweepAngle) {
        int steps = Math.max(1, (int) Math.ceil(Math.abs(sweepAngle) / (2 * Math.PI) * STEPS_PER_TURN));
        Coordinate[] points = new Coordinate[steps + 1];
        for (int i = 0; i <= steps; i++) {
            points[i] = point(model, center, rotation, primaryAxis, secondaryAxis, startAngle + sweepAngle * i / steps);
        }
        SPart part = SPart.fromCoordinates(points, false);
        part.changeCoordinateModel(model);
        return SPath.fromPart(part);
    }

    /**
     * Creates a closed ellipse.
     *
     * @param rotation angle of the primary axis from the X axis
     */
    public static SPath createEllipse(CoordinateModel model, Coordinate center, double rotation, double primaryAxis, double secondaryAxis) {
        Coordinate[] points = new Coordinate[STEPS_PER_TURN];
        for (int i = 0; i < STEPS_PER_TURN; i++) {
            points[i] = point(model, center, rotation, primaryAxis, secondaryAxis, 2 * Math.PI * i / STEPS_PER_TURN);
        }
        SPart part = SPart.fromCoordinates(points, true);
        part.changeCoordinateModel(model);
        return SPath.fromPart(part);
    }

    private static Coordinate point(CoordinateModel model, Coordinate center, double rotation, double a, double b, double angle) {
        double x = a * Math.cos(angle), y = b * Math.sin(angle);
        double c = Math.cos(rotation), s = Math.sin(rotation);
        return model.createXYZ(center.getX() + x * c - y * s, center.getY() + x * s + y * c, center.getZ());
    }
}
