package com.torvibex.orbitx.uif.viewer.viewing;

import java.awt.Component;

/**
 * Returns the name of the point cloud dataset that a 3D viewing component targets.
 */
public interface ViewDataSetListener {
    /**
     * Find the target dataset for points in 3D viewing mode.
     *
     * @param component Component
     * @return String
     */
    String findPrimaryPointCloudDataSet(Component component);
}
