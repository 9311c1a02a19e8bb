package com.torvibex.orbitx.interactive.path3D.pointcloud;

import java.io.File;

/**
 * Keeps the linked point cloud that {@link PointCloudComponent} adds and removes.
 */
public interface IPointCloudListener {

    /** Return true when a data type is open. */
    boolean hasDataType();

    /** Return true when a point cloud is linked. */
    boolean hasLinkPointCloud();

    /**
     * Link a point cloud.
     * @return null, or an error message
     */
    String addPointCloud(File file);

    /** Remove the linked point cloud. */
    void removePointCloud();

    /** The linked point cloud has changed: refresh the views. */
    void refreshPointCloud();
}
