package com.torvibex.app.ext.panorama.trajectory;

/**
 * One point of a trajectory: the position of the vehicle (in the CRS of its trajectory), the
 * GPS time it passed there, the error of the position and the offsets a trajectory adjustment
 * applied to it.
 */
public final class TPoint {
    /** Position. */
    public double x;
    public double y;
    public double z;
    /** Error of the position (same unit as the position); 0 when unknown. */
    public double e;
    /** Offsets of the trajectory adjustment; 0 when not adjusted. */
    public double ta_dx;
    public double ta_dy;
    public double ta_dz;
    /** GPS time as read (kept as text so no precision is lost), or null. */
    private String gpsTime;

    /**
     * Create a point.
     * @param x position x
     * @param y position y
     * @param z position z
     * @param e error of the position
     * @param gpsTime GPS time as text, or null
     */
    public TPoint(double x, double y, double z, double e, String gpsTime) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.e = e;
        this.gpsTime = gpsTime;
    }

    /**
     * Get the GPS time.
     * @return the GPS time as text, or null when the point has none
     */
    public final String getGPSTime() {
        return gpsTime;
    }

    /**
     * Tell if the point has a GPS time.
     * @return true when the GPS time is a non-blank text
     */
    public final boolean hasTimestamp() {
        return gpsTime != null && gpsTime.trim().length() != 0;
    }

    @Override
    public final String toString() {
        return "TPoint[" + x + "," + y + "," + z + " e=" + e + " t=" + gpsTime + "]";
    }
}
