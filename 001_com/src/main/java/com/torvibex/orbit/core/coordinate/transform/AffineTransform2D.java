package com.torvibex.orbit.core.coordinate.transform;

import com.torvibex.orbit.core.coordinate.Coordinate;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A coordinate transform by a 2D affine transform of X and Y, with an optional Z offset.
 */
public final class AffineTransform2D extends CoordinateTransform {
    private final AffineTransform transform;
    private final double zOffset;

    private AffineTransform2D(AffineTransform transform, double zOffset) {
        this.transform = new AffineTransform(transform);
        this.zOffset = zOffset;
    }

    /**
     * Creates the transform.
     *
     * @param zOffset added to Z, or null to keep Z
     */
    public static AffineTransform2D fromAffineTransform(AffineTransform transform, Double zOffset) {
        return new AffineTransform2D(transform, zOffset == null ? 0.0 : zOffset);
    }

    /** Gets a copy of the affine transform. */
    public AffineTransform getAffineTransform() {
        return new AffineTransform(transform);
    }

    @Override
    public void transformTo(Coordinate source, Coordinate target) {
        Point2D.Double p = new Point2D.Double(source.getX(), source.getY());
        double z = source.getZ();
        transform.transform(p, p);
        target.setX(p.x);
        target.setY(p.y);
        target.setZ(z + zOffset);
    }
}
