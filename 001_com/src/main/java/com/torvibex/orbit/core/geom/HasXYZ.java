package com.torvibex.orbit.core.geom;

/**
 * Something with X, Y and Z values.
 */
public interface HasXYZ {
    /** Gets X. */
    double getX();

    /** Gets Y. */
    double getY();

    /** Gets Z. */
    double getZ();
}
