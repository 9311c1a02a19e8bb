package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.orbit.core.coordinate.system.CRSFactory;

/**
 * Coordinate reference system helpers of the detectors.
 */
public final class CRSUtils {

    private CRSUtils() {
    }

    /**
     * The WGS84 UTM zone CRS (326xx north, 327xx south) of a geographic position.
     * @param longitude the longitude in degrees
     * @param latitude the latitude in degrees
     * @return the CRS code, or null when the position is no longitude/latitude pair
     */
    public static String getUTMCRSCodeAt(double longitude, double latitude) {
        if (Double.isNaN(longitude) || Double.isNaN(latitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 360)
            return null;
        return String.valueOf(CRSFactory.getUTMCRSCodeAt(longitude, latitude));
    }
}
