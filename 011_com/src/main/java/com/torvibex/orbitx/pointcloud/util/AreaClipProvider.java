package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;

import java.awt.geom.Area;

/**
 * Provides the points of another provider that lie inside a 2D area (in the point CRS).
 */
public final class AreaClipProvider extends FilterProvider {

    private final Area area;

    /** Clips the points of a provider to an area. */
    public AreaClipProvider(PointCloudProvider provider, Area area) {
        super(provider);
        this.area = area;
    }

    @Override
    boolean accept(CloudPoint point) {
        return area.contains(point.getX(), point.getY());
    }
}
