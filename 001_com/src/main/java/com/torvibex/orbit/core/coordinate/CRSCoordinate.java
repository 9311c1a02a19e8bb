package com.torvibex.orbit.core.coordinate;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;

/**
 * A 3D coordinate with the code of its CRS.
 */
public final class CRSCoordinate {
    private final String crs;
    private final Coord3dDouble coordinate;

    /**
     * Creates the coordinate; a 3D coordinate is held as given, any other is copied into a 3D one
     * (Z 0 when it has none).
     */
    public CRSCoordinate(String crs, Coordinate coordinate) {
        this.crs = crs;
        this.coordinate = coordinate instanceof Coord3dDouble ? (Coord3dDouble) coordinate : Coord3dDouble.fromCoordinate(coordinate);
    }

    /** Gets the CRS code. */
    public String getCRS() {
        return crs;
    }

    /** Gets the coordinate, as held. */
    public Coord3dDouble getCoordinate() {
        return coordinate;
    }

    /** Returns a copy. */
    public CRSCoordinate copy() {
        return new CRSCoordinate(crs, coordinate.copy());
    }

    /**
     * Returns the coordinate transformed into another CRS, as a new object.
     *
     * @throws IllegalArgumentException when the transform fails
     */
    public CRSCoordinate transformTo(String targetCRS) {
        Coord3dDouble result = coordinate.copy();
        if (crs != null && targetCRS != null && !crs.equals(targetCRS)) Transform.transform(crs, coordinate, targetCRS, result);
        return new CRSCoordinate(targetCRS, result);
    }

    @Override
    public String toString() {
        return coordinate + " [" + crs + "]";
    }
}
