package com.torvibex.orbit.core.coordinate;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * A Z model that is a horizontal plane at a fixed height.
 */
public final class ZModelHorizontal implements ZModel {
    private final double fixedZ;

    /**
     * Creates the model at a height.
     */
    public ZModelHorizontal(double fixedZ) {
        this.fixedZ = fixedZ;
    }

    /**
     * Gets the height of the plane.
     */
    public double getFixedZ() {
        return fixedZ;
    }

    /**
     * Returns the height of the plane, whatever the coordinate.
     */
    @Override
    public double getCoordinateZ(Coord3dDouble coordinate) {
        return fixedZ;
    }
}
