package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.datakey.DataKey;

/**
 * Sphere volume: the center x, y, z and the radius, in tile coordinates.
 */
final class VolumeSphere extends Volume {

    private final double[] sphere;

    private VolumeSphere(double[] sphere) {
        this.sphere = sphere;
    }

    /**
     * Checks if the bounding volume is a sphere.
     * @param dataKey the bounding volume document
     * @return the sphere volume or null
     */
    static VolumeSphere checkVolume(DataKey dataKey) {
        double[] sphere = dataKey.getChildDoubleValues("sphere");
        return (sphere.length >= 4) ? new VolumeSphere(sphere) : null;
    }

    @Override
    public SpatialBounds getSpatialBounds(Transform3D transform, String crs) {
        double r = sphere[3];
        SpatialBounds bounds = SpatialBounds.fromXYZ(sphere[0] - r, sphere[1] - r, sphere[2] - r,
                sphere[0] + r, sphere[1] + r, sphere[2] + r);
        return bounds.transform3D(transform);
    }

    @Override
    public String toString() {
        return "[VolumeSphere:center=" + sphere[0] + "," + sphere[1] + "," + sphere[2] + ",radius=" + sphere[3] + "]";
    }
}
