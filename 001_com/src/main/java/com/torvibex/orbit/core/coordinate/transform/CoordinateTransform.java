package com.torvibex.orbit.core.coordinate.transform;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A transform of coordinates.
 */
public abstract class CoordinateTransform {
    /**
     * Transforms a coordinate into another one (which may be the same object); a target without Z
     * receives X and Y only.
     */
    public abstract void transformTo(Coordinate source, Coordinate target);

    /** Returns a transformed copy of a coordinate, of the same class. */
    public Coordinate transform(Coordinate source) {
        Coordinate target = source.copy();
        transformTo(source, target);
        return target;
    }
}
