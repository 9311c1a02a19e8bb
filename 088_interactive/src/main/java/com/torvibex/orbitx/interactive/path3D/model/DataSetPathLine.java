package com.torvibex.orbitx.interactive.path3D.model;

import com.torvibex.orbit.core.geom.OLine3D;

/**
 * One straight line of a path with its CRS and, when known, the GPS times (as texts) at which
 * the trajectory passed its two ends.
 */
public final class DataSetPathLine {

    private final OLine3D line;
    private final String crs;
    /** GPS time at the start of the line (null when unknown). */
    private final String gpsTime1;
    /** GPS time at the end of the line (null when unknown). */
    private final String gpsTime2;

    /**
     * Create a path line with GPS times.
     * @param line the line
     * @param crs CRS of the line
     * @param gpsTime1 GPS time at the start
     * @param gpsTime2 GPS time at the end
     */
    public DataSetPathLine(OLine3D line, String crs, String gpsTime1, String gpsTime2) {
        this.line = line;
        this.crs = crs;
        this.gpsTime1 = gpsTime1;
        this.gpsTime2 = gpsTime2;
    }

    /**
     * Create a path line without GPS times.
     * @param line the line
     * @param crs CRS of the line
     */
    public DataSetPathLine(OLine3D line, String crs) {
        this(line, crs, null, null);
    }

    /** Get the line. */
    public OLine3D getLine() {
        return line;
    }

    /** Get the CRS of the line. */
    public String getCRS() {
        return crs;
    }

    /** Get the GPS time at the start (null when unknown). */
    public String getGPSTime1() {
        return gpsTime1;
    }

    /** Get the GPS time at the end (null when unknown). */
    public String getGPSTime2() {
        return gpsTime2;
    }
}
