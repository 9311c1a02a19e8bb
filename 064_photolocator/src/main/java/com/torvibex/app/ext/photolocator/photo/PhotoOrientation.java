package com.torvibex.app.ext.photolocator.photo;

import com.torvibex.tool.Angles;

/**
 * Converts the direction of a photo between the compass angle of EXIF (degrees clockwise from
 * north) and the orbit angle (degrees counter-clockwise from the x axis, east), both in [0, 360).
 */
public final class PhotoOrientation {

    private PhotoOrientation() {
    }

    /**
     * @param exifAngle A compass angle, e.g. 0 for north, 90 for east.
     * @return The orbit angle, e.g. 90 for north, 0 for east.
     */
    public static double exifToOrbit(double exifAngle) {
        return Angles.deg(90.0 - exifAngle);
    }

    /**
     * @param orbitAngle An orbit angle, e.g. 90 for north.
     * @return The compass angle, e.g. 0 for north.
     */
    public static double orbitToExif(double orbitAngle) {
        return Angles.deg(90.0 - orbitAngle);
    }

    /**
     * The orbit angle looked along from one point to another (map coordinates, y up).
     *
     * @return The angle in [0, 360), 0 when the points are the same.
     */
    public static double orbitAngle(double fromX, double fromY, double toX, double toY) {
        if (fromX == toX && fromY == toY) {
            return 0.0;
        }
        return Angles.deg(Math.toDegrees(Math.atan2(toY - fromY, toX - fromX)));
    }
}
