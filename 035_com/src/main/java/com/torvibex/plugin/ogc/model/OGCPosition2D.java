package com.torvibex.plugin.ogc.model;

/**
 * A geographic position: a longitude and a latitude in degrees.
 */
public final class OGCPosition2D {
    /** Longitude in degrees. */
    private final double longitude;
    /** Latitude in degrees. */
    private final double latitude;

    /**
     * Creates a position.
     * @param longitude Longitude in degrees.
     * @param latitude Latitude in degrees.
     */
    public OGCPosition2D(final double longitude, final double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Gets the longitude.
     * @return The longitude in degrees.
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Gets the latitude.
     * @return The latitude in degrees.
     */
    public double getLatitude() {
        return this.latitude;
    }
}
