package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * The state of one density check of {@link DensityDetector}: where its sample points start in the
 * point cloud, how many were read, the local origin and scale that turn them into metric
 * coordinates, their bounds and the cell size found for the target density.
 */
final class DensityCheck {

    /** Index of the first sample point in the point cloud. */
    long startIndex;

    /** Number of sample points read. */
    int pointCount;

    /** Bounds of the (local metric) sample points. */
    SpatialBounds bounds;

    /** Origin subtracted from the sample coordinates. */
    double originX;
    double originY;
    double originZ;

    /** Scale from coordinate units to meters. */
    double scaleX;
    double scaleY;
    double scaleZ;

    /** The cell size found. */
    double cellSize;

    /** Number of occupied cells at the last tested cell size. */
    int cellCount;

    DensityCheck() {
        this.bounds = new SpatialBounds();
        this.scaleX = 1.0;
        this.scaleY = 1.0;
        this.scaleZ = 1.0;
    }
}
