package com.torvibex.orbitx.dataconversion;

import com.torvibex.tool.datakey.DataKey;

/**
 * Creates the spatial objects (geometry) of the objects of a target model in a data conversion. A
 * creator is named by its "Class" key in a conversion file and needs a public no-argument
 * constructor; see {@link DataConversion#makeSpatialObjectCreator}.
 */
public interface I_SpatialObjectCreator {

    /**
     * Set up the creator from its key in a conversion file.
     * @param key The creator's key, with the "Class" child and the creator's own settings
     * @throws Exception When the settings are invalid
     */
    void open(DataKey key) throws Exception;
}
