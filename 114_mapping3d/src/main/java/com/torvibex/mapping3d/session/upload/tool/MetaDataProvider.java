package com.torvibex.mapping3d.session.upload.tool;

import java.util.Properties;

/**
 * Reads the metadata of a resource from its files before it is uploaded. An implementation has a
 * public constructor without arguments, so it can be loaded by class name.
 */
public interface MetaDataProvider {

    /**
     * Reads the metadata of a resource.
     *
     * @param resourcePath the main file (or folder) of the resource
     * @param initialMetaData the metadata the resource already has, or null for a new resource
     * @return the metadata, name to value
     */
    Properties getResourceMetaData(String resourcePath, Properties initialMetaData);
}
