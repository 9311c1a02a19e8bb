package com.torvibex.tool.resource;

/**
 * Implemented by objects (data sets, readers) that may read their data over the network.
 */
public interface UsesRemoteResources {

    /**
     * Does the object read remote resources?
     *
     * @return true if some of its data comes from the network
     */
    boolean hasRemoteResources();
}
