package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.geom.OPoint3D;

import java.util.ArrayList;

/**
 * One measured point, made of the viewer-measurements (one per viewer) that pick it. Subclasses
 * tell how the world position follows from them: the 3D cursor of one viewer, or the intersection
 * of the rays of several viewers.
 */
public abstract class PointMeasurement {

    private final ArrayList<ViewerMeasurement> measurements = new ArrayList<ViewerMeasurement>();

    /**
     * Add a viewer-measurement.
     *
     * @param measurement The viewer-measurement
     * @param copy        true to keep a copy, false to keep the measurement by reference
     */
    public final void add(ViewerMeasurement measurement, boolean copy) {
        measurements.add(copy ? measurement.copy() : measurement);
    }

    /**
     * @return the number of viewer-measurements
     */
    public final int size() {
        return measurements.size();
    }

    /**
     * @param index Index of the viewer-measurement
     * @return the viewer-measurement at index
     */
    public final ViewerMeasurement get(int index) {
        return measurements.get(index);
    }

    /**
     * Compute the world position of the point.
     *
     * @param crs       The CRS of the result
     * @param position  OUT: the position in crs
     * @param precision OUT: the estimated error, x = XYZ, y = XY and z = Z
     * @return false if no position can be computed
     */
    public abstract boolean getPosition(String crs, OPoint3D position, OPoint3D precision);
}
