package com.torvibex.orbitx.pointcloud.util;

/**
 * Listens to changes of the options of a {@link PointCloudReadOptionsPanel}.
 */
public interface PointCloudReadOptionsListener {

    /** Called when a read option changed. */
    void readPropertyChanged();
}
