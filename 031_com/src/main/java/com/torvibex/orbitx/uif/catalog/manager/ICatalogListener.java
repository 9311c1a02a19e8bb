package com.torvibex.orbitx.uif.catalog.manager;

/**
 * Listener that adds resources to the catalog on request of the {@link CatalogManager}.
 */
public interface ICatalogListener {

    /**
     * Add a resource to the catalog.
     * @param fullPath - the full path of the resource
     * @param directory - the directory (or application name) the resource is added under
     * @param autoDiscover - true to let the catalog discover the resource (and report errors
     * in a dialog)
     */
    void addToCatalog(String fullPath, String directory, boolean autoDiscover);
}
