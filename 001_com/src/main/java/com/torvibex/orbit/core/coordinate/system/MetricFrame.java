package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * A linear metric frame around a center in a CRS: offsets from the center in metres along the
 * axes of the CRS (degrees scaled at the center for geographic CRSs, units converted otherwise).
 */
public final class MetricFrame {
    private final Coord3dDouble center;
    private final double scaleX;
    private final double scaleY;
    private final double scaleZ;

    /**
     * Creates the frame.
     *
     * @throws IllegalArgumentException when the CRS cannot be found
     */
    public MetricFrame(String crs, Coord3dDouble center) {
        CRS c = CRSFactory.getCRS(crs);
        if (c == null) throw new IllegalArgumentException("MetricFrame : Unknown CRS '" + crs + "'");
        this.center = center.copy();
        Axis[] axes = c.getAxes();
        if (c.isGeoGraphic()) {
            LocalGeoGraphicPlane plane = new LocalGeoGraphicPlane(crs, center.getX(), center.getY());
            scaleX = plane.getMeterPerDegLon();
            scaleY = plane.getMeterPerDegLat();
        } else {
            scaleX = Registry.getUnit(axes[0].getUnitCode()).toStandard(1.0);
            scaleY = Registry.getUnit(axes[Math.min(1, axes.length - 1)].getUnitCode()).toStandard(1.0);
        }
        CRS vertical = c.getVerticalComponent();
        scaleZ = vertical == null ? 1.0 : Registry.getUnit(vertical.getAxes()[0].getUnitCode()).toStandard(1.0);
    }

    /** Converts an X into metres from the center. */
    public double toMetricX(double x) {
        return (x - center.getX()) * scaleX;
    }

    /** Converts a Y into metres from the center. */
    public double toMetricY(double y) {
        return (y - center.getY()) * scaleY;
    }

    /** Converts a Z into metres from the center. */
    public double toMetricZ(double z) {
        return (z - center.getZ()) * scaleZ;
    }

    /** Converts metres from the center into an X. */
    public double fromMetricX(double x) {
        return center.getX() + x / scaleX;
    }

    /** Converts metres from the center into a Y. */
    public double fromMetricY(double y) {
        return center.getY() + y / scaleY;
    }

    /** Converts metres from the center into a Z. */
    public double fromMetricZ(double z) {
        return center.getZ() + z / scaleZ;
    }

    /** Converts bounds into metres from the center. */
    public SpatialBounds toMetric(SpatialBounds bounds) {
        return SpatialBounds.fromXYZ(toMetricX(bounds.getMinX()), toMetricY(bounds.getMinY()), toMetricZ(bounds.getMinZ()),
                toMetricX(bounds.getMaxX()), toMetricY(bounds.getMaxY()), toMetricZ(bounds.getMaxZ()));
    }
}
