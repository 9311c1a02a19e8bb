/*
 * Caches models by resource location and block name for repeated photo lookups, in a two-level
 * sorted map. Both get and set create the inner map on demand.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.model.Model;

import java.util.TreeMap;

/**
 * Contains cheap in-memory caches to support fast "find closest photo" lookups.
 */
public class FindPhotoContext {

    private TreeMap<String, TreeMap<String, Model>> resourceBlocks;

    /**
     * Constructor.
     */
    public FindPhotoContext() {
        resourceBlocks = new TreeMap<>();
    }

    /**
     * Gets a resource block
     */
    public Model getResourceBlock(String resourceLocation, String blockName) {
        // A lookup for an unknown location still adds an empty inner map for it, and it returns
        // null when the block is missing.
        if (resourceBlocks.containsKey(resourceLocation) == false) {
            resourceBlocks.put(resourceLocation, new TreeMap<>());
        }
        TreeMap<String, Model> resource = resourceBlocks.get(resourceLocation);
        Model model = resource.get(blockName);
        return (model);
    }

    /**
     * Sets a resource block.
     */
    public void setResourceBlock(String resourceLocation, String blockName, Model model) {
        if (resourceBlocks.containsKey(resourceLocation) == false) {
            resourceBlocks.put(resourceLocation, new TreeMap<>());
        }
        TreeMap<String, Model> resource = resourceBlocks.get(resourceLocation);
        resource.put(blockName, model);
    }

    /**
     * Close (free resources).
     */
    public void close() {
        this.resourceBlocks.clear();
        // The map reference is dropped, so close must be the last call: any later get or set would
        // dereference null.
        this.resourceBlocks = null;
    }
}
