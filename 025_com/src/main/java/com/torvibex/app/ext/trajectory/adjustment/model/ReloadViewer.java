/*
 * Holds a saved view for a viewer: pan, tilt and field-of-view angles, plus a 3D position whose
 * coordinate system is named by a string. The fields are set once in the constructor and only read
 * afterwards, and getViewPosition pairs the position with that name.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;

public final class ReloadViewer {

    private double pan, tilt, fov;
    private OPoint3D position;
    private String crsName;

    public ReloadViewer(double pan, double tilt, double fov, OPoint3D position, String crsName) {
        this.pan = pan;
        this.tilt = tilt;
        this.fov = fov;
        this.position = position;
        this.crsName = crsName;
    }

    public final double getPan() {
        return pan;
    }

    public final double getTilt() {
        return tilt;
    }

    public final double getFov() {
        return fov;
    }

    /**
     * Reads the height straight from the stored point, so a viewer built with a null position
     * throws here.
     */
    public final double getZ() {
        return position.getZ();
    }

    /**
     * Builds a new Coord3dDouble from the point's x, y and z on every call and tags it with
     * crsName, so callers never receive the stored OPoint3D itself.
     */
    public final CRSCoordinate getViewPosition() {
        Coord3dDouble coordinate = new Coord3dDouble(position.getX(), position.getY(), position.getZ());
        return new CRSCoordinate(crsName, coordinate);
    }

}
