package com.torvibex.orbitx.pointcloud.util;

/**
 * Listens to changes of the options of a {@link PointCloudWriteOptionsPanel}.
 */
public interface PointCloudWriteOptionsListener {

    /** Called when a write option changed. */
    void propertyChanged();
}
