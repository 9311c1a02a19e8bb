/*
 * Wraps another provider and changes point positions with a coordinate transform. nextPoint copies
 * each point's X, Y and Z into one reused coordinate, transforms that coordinate onto itself and
 * writes the result back into the same point object. All other calls go straight to the wrapped
 * provider, and skipPoints needs no transform because skipped points are never returned.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;

/**
 * Provides the points of another provider with their positions transformed (a CRS change or any
 * other coordinate transform). The points are changed in place.
 */
public final class TransformationProvider implements PointCloudProvider {

    private final PointCloudProvider provider;
    private final CoordinateTransform transform;
    /**
     * This coordinate is reused by every nextPoint call, which avoids an allocation per point. Its
     * value only matters within one call.
     */
    private final Coord3dDouble position = new Coord3dDouble(0, 0, 0);

    /** Transforms the points of a provider. */
    public TransformationProvider(PointCloudProvider provider, CoordinateTransform transform) {
        this.provider = provider;
        this.transform = transform;
    }

    @Override
    public void close() { provider.close(); }

    @Override
    public void rewind() throws Exception { provider.rewind(); }

    /** No reader: the reader's positions are not the provided ones. */
    @Override
    public PointCloudReader hasReader() { return null; }

    @Override
    public PointAttribute[] getPointAttributes() throws Exception { return provider.getPointAttributes(); }

    @Override
    public boolean hasPointData(String name) throws Exception { return provider.hasPointData(name); }

    @Override
    public long getPointCountEstimate() throws Exception { return provider.getPointCountEstimate(); }

    @Override
    public CloudPoint nextPoint() throws Exception {
        CloudPoint point = provider.nextPoint();
        // The end of the wrapped stream passes through unchanged.
        if (point == null) return null;
        position.setX(point.getX());
        position.setY(point.getY());
        position.setZ(point.getZ());
        // The source and the target are the same object, so the transform writes over the input
        // coordinate.
        transform.transformTo(position, position);
        point.setX(position.getX());
        point.setY(position.getY());
        point.setZ(position.getZ());
        return point;
    }

    @Override
    public long skipPoints(long skip) throws Exception { return provider.skipPoints(skip); }
}
