package com.torvibex.orbit.tool.height;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * Ground at one height, in the CRS of the rays.
 */
public final class FixedHeightModel extends HeightModel {
    private final double height;

    /** Creates the model. */
    public FixedHeightModel(double height) {
        this.height = height;
    }

    /** Gets the height. */
    public double getHeight() {
        return height;
    }

    /** Gets where the ray reaches the height ahead of its first point, or null when it never does. */
    @Override
    public OPoint3D getRayIntersection(String crs, OLine3D ray) {
        double dz = ray.getPoint1().getZ() - ray.getPoint0().getZ();
        if (OLine3D.isNearZero(dz)) return null;
        double t = (height - ray.getPoint0().getZ()) / dz;
        return t < 0 ? null : ray.getPoint(t);
    }
}
