package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;

/**
 * ViewingPointCloudSelectionListener listen to changes in the
 * ViewingPointCloudSelection.
 */
public interface ViewingPointCloudSelectionListener {

    /**
     * Refresh point cloud selection parameters
     *
     * @param pointCloudFile Point cloud file or null
     * @param parameters Point cloud selection parameters or null for clear
     */
    public void refreshPointCloudSelectionParameters(String pointCloudFile,
                                                     PointCloudSelectionParameters parameters);

    /**
     * Changed primary point cloud data set
     */
    public void changedPrimaryPointCloudDataSet();
}
