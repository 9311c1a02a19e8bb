package com.torvibex.orbit.core.geom;

/**
 * A chain of 3D transforms built step by step. Each step added with {@link #preConcatenate} is
 * applied before the steps added earlier, so the last step added acts first on a point.
 */
public final class LTransform3D {
    private Transform3D transform;

    /** Creates the identity chain. */
    public LTransform3D() {
        this.transform = Transform3D.createIdentity();
    }

    /** Adds a step applied before the current chain. */
    public void preConcatenate(Transform3D step) {
        transform = Transform3D.multiply2(transform, step);
    }

    /** Transforms a point into a mutable point (which may be the same). */
    public void transform(OPoint3D source, OPoint3D target) {
        transform.transform(source, target);
    }
}
