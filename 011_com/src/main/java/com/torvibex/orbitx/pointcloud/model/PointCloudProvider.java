package com.torvibex.orbitx.pointcloud.model;

/**
 * A sequential source of cloud points (a file, a reader or a filter over another provider).
 */
public interface PointCloudProvider {

    /** Releases the resources of the provider. */
    void close();

    /** Restarts the point sequence at the first point. */
    void rewind() throws Exception;

    /** The reader behind this provider, or null when the points don't come from a reader. */
    PointCloudReader hasReader();

    /** The attributes of the provided points. */
    PointAttribute[] getPointAttributes() throws Exception;

    /** True if the points carry data with the given attribute name. */
    boolean hasPointData(String name) throws Exception;

    /** The estimated number of points, or -1 if unknown. */
    long getPointCountEstimate() throws Exception;

    /**
     * The next point, or null at the end. Providers may return the same point object each time,
     * overwritten: callers copy what they keep.
     */
    CloudPoint nextPoint() throws Exception;

    /** Skips up to the given number of points and returns the number skipped. */
    long skipPoints(long skip) throws Exception;
}
