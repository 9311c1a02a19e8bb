package com.torvibex.orbitx.dataconversion;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.datakey.DataKey;

/**
 * Creates models of the target dataset of a data conversion from the source datasets. A creator
 * is named by its "Class" key in a conversion file; it needs a public no-argument constructor,
 * is opened with its key, asked for its models and closed when the conversion ends.
 */
public interface I_ModelCreator {

    /**
     * Set up the creator from its key in a conversion file.
     * @param key The "ModelCreator" key, with the "Class" child and the creator's own settings
     * @throws Exception When the settings are invalid
     */
    void open(DataKey key) throws Exception;

    /**
     * Write the settings of the creator, so that {@link #open} reads them back.
     * @param key The "ModelCreator" key to add the settings to
     * @throws Exception When the settings cannot be written
     */
    void addProperties(DataKey key) throws Exception;

    /**
     * Create the target models.
     * @param group Group holding the opened (and filtered) source datasets
     * @return The created models, never null
     * @throws Exception When the models cannot be created
     */
    Model[] createModels(DataSetGroup group) throws Exception;

    /**
     * Release what the creator holds; called once the target dataset has been saved.
     */
    void close();
}
