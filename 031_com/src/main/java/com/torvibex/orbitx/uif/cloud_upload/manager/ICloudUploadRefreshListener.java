package com.torvibex.orbitx.uif.cloud_upload.manager;

/**
 * Listener told by the cloud upload manager that the uploadable resources have changed.
 */
public interface ICloudUploadRefreshListener
{
    /**
     * Reloads the uploadable resources.
     */
    void refreshUploadResources();
}
