/*
 * Applies a 3D matrix transform to coordinates. Each one is wrapped in a mutable point, the point
 * is transformed in place, and the result is copied into the target.
 */
package com.torvibex.orbit.core.coordinate.transform;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;

/**
 * A coordinate transform by a 3D matrix.
 */
public final class CoordinateTransform3D extends CoordinateTransform {
    private final Transform3D transform;

    /** Creates the transform. */
    public CoordinateTransform3D(Transform3D transform) {
        this.transform = transform;
    }

    /** Gets the matrix. */
    public Transform3D getTransform() {
        return transform;
    }

    @Override
    public void transformTo(Coordinate source, Coordinate target) {
        // The point is created mutable because the transform writes its result back into the same
        // point.
        OPoint3D p = OPoint3D.fromCoordinate(source, true);
        transform.transform(p, p);
        // Copying only at the end lets the target be the same object as the source.
        p.copyToCoordinate(target);
    }
}
