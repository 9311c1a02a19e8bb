package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.datakey.DataKey;

/**
 * Geographic region volume: west, south, east and north in radians, then the minimum and maximum
 * heights in meters above the WGS84 ellipsoid.
 */
final class VolumeRegion extends Volume {

    /** The CRS of the region corners when no tile CRS is given (geocentric WGS84). */
    private static final String DEFAULT_CRS = "4978";
    /** Samples per side of the region, so that the curved edges are covered. */
    private static final int SAMPLES = 3;

    private final double[] region;

    private VolumeRegion(double[] region) {
        this.region = region;
    }

    /**
     * Checks if the bounding volume is a region.
     * @param dataKey the bounding volume document
     * @return the region volume or null
     */
    static VolumeRegion checkVolume(DataKey dataKey) {
        double[] region = dataKey.getChildDoubleValues("region");
        return (region.length >= 6) ? new VolumeRegion(region) : null;
    }

    @Override
    public SpatialBounds getSpatialBounds(Transform3D transform, String crs) {
        String target = (crs == null) ? DEFAULT_CRS : crs;
        SpatialBounds bounds = new SpatialBounds();
        for (int i = 0; i < SAMPLES; i++) {
            for (int j = 0; j < SAMPLES; j++) {
                double lon = Math.toDegrees(region[0] + (region[2] - region[0]) * i / (SAMPLES - 1));
                double lat = Math.toDegrees(region[1] + (region[3] - region[1]) * j / (SAMPLES - 1));
                for (int k = 4; k <= 5; k++) {
                    bounds.addPoint(CRSTransform.transformPoint(new OPoint3D(lon, lat, region[k], false), "4326", target));
                }
            }
        }
        return bounds.transform3D(transform);
    }

    @Override
    public String toString() {
        return "[VolumeRegion:west=" + region[0] + ",south=" + region[1] + ",east=" + region[2] + ",north=" + region[3]
                + ",minHeight=" + region[4] + ",maxHeight=" + region[5] + "]";
    }
}
