package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.client.I_DataSet;

/**
 * A point cloud data set of a mapping resource, opened on this machine, in which points seen
 * from a photo are measured.
 */
public final class LocalPointCloud {

    /** The point cloud data set. */
    private final I_DataSet dataSet;

    /**
     * Creates the point cloud of a data set.
     * @param dataSet the point cloud data set
     */
    public LocalPointCloud(I_DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Measure the point of the cloud seen from a position in a direction (a photo position and the
     * pan and tilt of a pixel of the photo).
     * @param crs the CRS of the position, in which the measurement is given
     * @param position the position the ray starts at
     * @param panAngle the pan angle of the ray
     * @param tiltAngle the tilt angle of the ray
     * @return the measurement, null when the ray meets no point
     * @throws Exception when the point cloud can't be read
     */
    public PointCloudMeasurement getIntersection(String crs, Coord3dDouble position, double panAngle, double tiltAngle) throws Exception {
        return PointCloudIntersection.getIntersection(new DataSet[] { dataSet }, crs, position, panAngle, tiltAngle);
    }
}
