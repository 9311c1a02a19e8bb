package com.torvibex.orbitx.uif.resourcebrowser.resource;

import com.torvibex.tool.io.FileStore;

/**
 * A server giving access to the files of resources it recognises by their identifier (for
 * instance a cloud storage "prefix://project/instance"): opening a resource gives the name of its
 * main file, readable through the file store of the resource.
 */
public abstract class ResourceFileServer {

    /**
     * @param resourceIdentifier the identifier of a resource
     * @return true if this server opens the resource
     */
    public abstract boolean canOpenResource(String resourceIdentifier);

    /**
     * Opens a resource.
     *
     * @param resourceIdentifier the identifier of the resource
     * @param addToFileSystem true to add the file store of the resource to the file system
     * @param readOnly true for read-only access
     * @return the name of the main file of the resource
     * @throws Exception when the resource cannot be opened
     */
    public abstract String openResource(String resourceIdentifier, boolean addToFileSystem, boolean readOnly)
            throws Exception;

    /**
     * Closes the resource opened last.
     */
    public abstract void closeResource();

    /**
     * @return the file store of the open resource
     */
    public abstract FileStore getFileStore();

    /**
     * @return the identifier of the open resource
     */
    public abstract String getResourceIdentifier();
}
