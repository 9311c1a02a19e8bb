package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;

/**
 * Provides the points of another provider that a filter accepts.
 */
abstract class FilterProvider implements PointCloudProvider {

    /** The filtered provider. */
    private final PointCloudProvider provider;

    FilterProvider(PointCloudProvider provider) {
        this.provider = provider;
    }

    /** True if the point is provided. */
    abstract boolean accept(CloudPoint point) throws Exception;

    @Override
    public void close() { provider.close(); }

    @Override
    public void rewind() throws Exception { provider.rewind(); }

    /** No reader: not all of its points are provided. */
    @Override
    public PointCloudReader hasReader() { return null; }

    @Override
    public PointAttribute[] getPointAttributes() throws Exception { return provider.getPointAttributes(); }

    @Override
    public boolean hasPointData(String name) throws Exception { return provider.hasPointData(name); }

    /** The estimate of the filtered provider (an upper bound). */
    @Override
    public long getPointCountEstimate() throws Exception { return provider.getPointCountEstimate(); }

    @Override
    public CloudPoint nextPoint() throws Exception {
        CloudPoint point;
        while ((point = provider.nextPoint()) != null) {
            if (accept(point)) return point;
        }
        return null;
    }

    @Override
    public long skipPoints(long skip) throws Exception {
        return StandardProvider.doLazySkipPoints(this, skip);
    }
}
