package com.torvibex.orbit.system.dataset.driver;

import com.torvibex.tool.itemio.ItemInput;

/**
 * A container of named resources, such as the entries of a zip archive.
 */
public interface ResourcePool {

    /**
     * @return Names of all resources in the pool, in container order
     * @throws Exception If the pool cannot be listed
     */
    String[] listResources() throws Exception;

    /**
     * @param name Resource name
     * @return True if the pool holds the resource
     */
    boolean hasResource(String name);

    /**
     * @param name Resource name
     * @return Size of the resource in bytes, or -1 if it is not in the pool
     */
    long getResourceSize(String name);

    /**
     * Opens a resource for reading.
     * @param name Resource name
     * @return Input of the resource, or null if it is not in the pool
     * @throws Exception If the resource cannot be read
     */
    ItemInput readResource(String name) throws Exception;

    /**
     * Closes an input returned by readResource.
     * @param input Input to close
     * @throws Exception If closing fails
     */
    void closeRead(ItemInput input) throws Exception;

    /**
     * Closes the pool and releases its container.
     * @throws Exception If closing fails
     */
    void close() throws Exception;
}
