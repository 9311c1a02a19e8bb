package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A model of heights for vertical CRSs: which horizontal and vertical CRSs it joins, and how a
 * height of the model relates to the height above the ellipsoid.
 */
public abstract class VerticalModel {
    /** Gets the codes of the horizontal CRSs the model can be used with. */
    public abstract int[] getHorizontalCRSCodes();

    /** Gets the codes of the vertical CRSs of the model. */
    public abstract int[] getVerticalCRSCodes();

    /**
     * Converts the ellipsoidal height of a coordinate, given in a horizontal CRS, into a height
     * of the model.
     */
    public abstract double toModelHeight(CRS horizontalCRS, Coordinate coordinate) throws Exception;

    /**
     * Converts the model height of a coordinate, given in a horizontal CRS, into an ellipsoidal
     * height.
     */
    public abstract double fromModelHeight(CRS horizontalCRS, Coordinate coordinate) throws Exception;

    /** Tells if the model can be used with a horizontal CRS. */
    public boolean isValid(CRS baseCRS) {
        if (baseCRS == null) return false;
        for (int code : getHorizontalCRSCodes()) if (code == baseCRS.getCode()) return true;
        return false;
    }
}
