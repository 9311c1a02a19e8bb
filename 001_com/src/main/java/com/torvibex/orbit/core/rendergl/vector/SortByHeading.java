package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.tool.Angles;

import java.util.Comparator;

/**
 * Orders blocks by how far their centers are from the view heading (pan), the ones straight ahead
 * first; equal headings go by distance.
 */
final class SortByHeading implements Comparator<DataSetBlock> {

    private final String blockCRS;
    private final ViewProjection projection;

    /**
     * @param blockCRS The CRS of the block bounds
     * @param projection The view projection
     */
    SortByHeading(String blockCRS, ViewProjection projection) {
        this.blockCRS = blockCRS;
        this.projection = projection;
    }

    private OPoint3D relativeCenter(DataSetBlock block) {
        OPoint3D center = CRSTransform.transformPoint(block.bounds.getCenterPoint3D(), blockCRS, projection.getCRS());
        return center.subtract(projection.getOrigin());
    }

    @Override
    public int compare(DataSetBlock a, DataSetBlock b) {
        OPoint3D ra = relativeCenter(a), rb = relativeCenter(b);
        double da = Math.abs(Angles.deg180(projection.getPan() - ViewProjection.getPanAngle(ra)));
        double db = Math.abs(Angles.deg180(projection.getPan() - ViewProjection.getPanAngle(rb)));
        int c = Double.compare(da, db);
        return (c != 0) ? c : Double.compare(ra.getLength(), rb.getLength());
    }
}
