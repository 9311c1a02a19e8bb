package com.torvibex.orbitx.uif.cloud_upload.manager;

import java.util.Properties;

/**
 * Listener of the cloud upload manager: an extension that owns uploadable resources
 * (mappings, assets, generic files) answers the manager's questions about them.
 */
public interface ICloudUploadListener
{
    /**
     * Returns the resources of an upload type that can be uploaded.
     *
     * @param defaultContentType the upload type (Generic, Mapping, Asset)
     * @param stopJobs true if the jobs must be stopped before the end of the process
     * @return the resources, or null when this listener does not handle the type
     */
    UploadResource[] getUploadResources(String defaultContentType, boolean stopJobs);

    /**
     * Returns the metadata of a resource to upload.
     *
     * @param path the resource path
     * @param dataType the upload type of the resource
     * @param defaultContentType the default content type
     * @return the metadata, or null when this listener does not handle the resource
     */
    Properties getMetaData(String path, String dataType, String defaultContentType);

    /**
     * Tells that a resource has been registered in the cloud.
     *
     * @param glassboxPath the glassbox path
     * @param dataPath the data path
     * @param dataType the upload type of the resource
     * @param contentType the content type
     */
    void resourceRegistered(String glassboxPath, String dataPath, String dataType, String contentType);

    /**
     * Shows a resource in the data manager.
     *
     * @param asset true if this resource is an asset, false if it is a file
     * @param filePath the path of the file
     * @param dataType the upload type of the resource
     */
    void showResource(boolean asset, String filePath, String dataType);
}
