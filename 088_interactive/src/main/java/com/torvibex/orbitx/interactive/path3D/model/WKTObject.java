package com.torvibex.orbitx.interactive.path3D.model;

/**
 * A path written as well-known text, with the GPS times of its start and end.
 */
public final class WKTObject {

    private final String wkt;
    private final double startGPSTime;
    private final double endGPSTime;

    /**
     * @param wkt the path as WKT (may be null)
     * @param startGPSTime GPS time at the start of the path
     * @param endGPSTime GPS time at the end of the path
     */
    public WKTObject(String wkt, double startGPSTime, double endGPSTime) {
        this.wkt = wkt;
        this.startGPSTime = startGPSTime;
        this.endGPSTime = endGPSTime;
    }

    /** Get the path as WKT. */
    public String getWKT() {
        return wkt;
    }

    /** Get the GPS time at the start of the path. */
    public double getStartGPSTime() {
        return startGPSTime;
    }

    /** Get the GPS time at the end of the path. */
    public double getEndGPSTime() {
        return endGPSTime;
    }
}
