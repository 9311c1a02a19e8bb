package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;

/**
 * A point measured in a point cloud: its position, the CRS of the position and the error
 * distance of the measurement (how far the found point lies from the ray that looked for it).
 */
public final class PointCloudMeasurement {

    /** The CRS of the position. */
    private String crs;
    /** The measured position. */
    private Coord3dDouble position;
    /** The error distance of the measurement. */
    private final double distance;

    /**
     * Creates a measurement.
     * @param crs the CRS of the position
     * @param position the measured position
     * @param distance the error distance of the measurement
     */
    public PointCloudMeasurement(String crs, Coordinate position, double distance) {
        this.crs = crs;
        this.position = new Coord3dDouble(position.getX(), position.getY(), position.getZ());
        this.distance = distance;
    }

    /**
     * Get the CRS of the position.
     * @return the CRS code
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Get the measured position.
     * @return the position, in {@link #getCRS()}
     */
    public Coord3dDouble getPosition() {
        return position;
    }

    /**
     * Get the error distance of the measurement.
     * @return the distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Express the position in another CRS; afterwards {@link #getCRS()} gives that CRS.
     * @param targetCRS the CRS code to transform to
     */
    public void transformTo(String targetCRS) {
        if ((targetCRS == null) || targetCRS.equals(crs)) {
            return;
        }
        position = new CRSTransform(crs, targetCRS).transform(position);
        crs = targetCRS;
    }
}
