package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;

import java.util.Comparator;

/**
 * Orders blocks by the 2D distance of their centers to a point, closest first.
 */
final class SortByDistance implements Comparator<DataSetBlock> {

    private final String blockCRS;
    private final String pointCRS;
    private final OPoint3D point;

    /**
     * @param blockCRS The CRS of the block bounds
     * @param pointCRS The CRS of the point
     * @param point The point (null sorts nothing)
     */
    SortByDistance(String blockCRS, String pointCRS, OPoint3D point) {
        this.blockCRS = blockCRS;
        this.pointCRS = pointCRS;
        this.point = point;
    }

    private double distance(DataSetBlock block) {
        OPoint3D center = CRSTransform.transformPoint(block.bounds.getCenterPoint3D(), blockCRS, pointCRS);
        return center.getDistance2D(point);
    }

    @Override
    public int compare(DataSetBlock a, DataSetBlock b) {
        if (point == null)
            return 0;
        return Double.compare(distance(a), distance(b));
    }
}
