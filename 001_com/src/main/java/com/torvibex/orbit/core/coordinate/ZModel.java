package com.torvibex.orbit.core.coordinate;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * Gives the Z to use for a coordinate when rendering or picking.
 */
public interface ZModel {
    /**
     * Returns the Z of the model at a coordinate.
     */
    double getCoordinateZ(Coord3dDouble coordinate);
}
