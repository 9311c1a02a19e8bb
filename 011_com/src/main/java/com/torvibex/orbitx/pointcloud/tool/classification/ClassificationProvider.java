/*
 * Wraps another provider and passes on only points whose classification attribute equals the given
 * code. Closing, rewinding, attribute queries and the point-count estimate go straight to the
 * wrapped provider. nextPoint pulls points from it until one matches or the stream ends, and
 * skipPoints is built on nextPoint.
 */
package com.torvibex.orbitx.pointcloud.tool.classification;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

/**
 * Provides the points of another provider that have one classification code.
 */
public final class ClassificationProvider implements PointCloudProvider {

    private final PointCloudProvider provider;
    private final int classCode;

    /** Provides the points of the given class. */
    public ClassificationProvider(PointCloudProvider provider, int classCode) {
        this.provider = provider;
        this.classCode = classCode;
    }

    /**
     * Closes the wrapped provider too, so it should not be used after this.
     */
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

    /** The estimate of the whole provider (an upper bound). */
    @Override
    public long getPointCountEstimate() throws Exception { return provider.getPointCountEstimate(); }

    @Override
    public CloudPoint nextPoint() throws Exception {
        CloudPoint point;
        // Points with no classification value, or an empty one, are passed over like non-matching
        // ones.
        while ((point = provider.nextPoint()) != null) {
            AttributeValue v = point.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
            if (v != null && !v.isEmpty() && v.asInt() == classCode) return point;
        }
        return null;
    }

    @Override
    public long skipPoints(long skip) throws Exception {
        long skipped = 0;
        while (skipped < skip && nextPoint() != null) skipped++;
        return skipped;
    }
}
