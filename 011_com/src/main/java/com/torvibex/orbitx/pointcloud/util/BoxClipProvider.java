package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;

/**
 * Provides the points of another provider that lie inside an oriented box (in the point CRS). With
 * the Z category "2D" the box clips on its X and Y axes only.
 */
public final class BoxClipProvider extends FilterProvider {

    /** Box corner 0 and its three edge vectors. */
    private final OPoint3D corner;
    private final OPoint3D[] edges;

    /** The number of box axes tested (2 or 3). */
    private final int axes;

    /** Clips the points of a provider to a box. */
    public BoxClipProvider(PointCloudProvider provider, String zCategory, SpatialBox box) {
        super(provider);
        // Corners 1, 2 and 4 lie one edge away from corner 0 along X, Y and Z.
        this.corner = box.getRibCenterPoint(0);
        this.edges = new OPoint3D[] { box.getRibCenterPoint(1).subtract(corner),
                                      box.getRibCenterPoint(2).subtract(corner),
                                      box.getRibCenterPoint(4).subtract(corner) };
        this.axes = "2D".equalsIgnoreCase(zCategory) ? 2 : 3;
    }

    @Override
    boolean accept(CloudPoint point) {
        double dx = point.getX() - corner.getX();
        double dy = point.getY() - corner.getY();
        double dz = point.getZ() - corner.getZ();
        for (int i = 0; i < axes; i++) {
            OPoint3D e = edges[i];
            double t = dx * e.getX() + dy * e.getY() + dz * e.getZ();
            if (t < 0 || t > e.getSquaredLength()) return false;
        }
        return true;
    }
}
