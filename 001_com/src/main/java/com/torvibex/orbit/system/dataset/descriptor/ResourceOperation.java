package com.torvibex.orbit.system.dataset.descriptor;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.MetaMappings;

/**
 * One operation of a {@link ResourceDescriptor}: a setting stored beside a resource (its CRS,
 * content type, user name...) that adjusts the dataset description or model definitions read
 * from the resource. Operations are created by name with a public no-argument constructor.
 */
public interface ResourceOperation {

    /**
     * @return Name of the operation, also the name of its key in the descriptor file
     */
    String getName();

    /**
     * @param name Key name read from a descriptor file
     * @return True if this operation reads keys of that name
     */
    boolean acceptsName(String name);

    /**
     * Sets the stored properties of the operation.
     * @param dataKey Key read from the descriptor file
     * @param metaMappings Meta mappings of the resource, for the values that use them
     */
    void initialize(DataKey dataKey, MetaMappings metaMappings);

    /**
     * @return Key holding the properties of the operation
     */
    DataKey getAllProperties();

    /**
     * @param dataSetDescription Description of the dataset
     * @return True if the operation adjusts the dataset description
     */
    boolean isDataSetOperation(DataSetDescription dataSetDescription);

    /**
     * @param modelDefinition Definition of a model
     * @return True if the operation adjusts that model definition
     */
    boolean isModelOperation(ModelDefinition modelDefinition);

    /**
     * Applies the operation.
     * @param dataSetDescription Description to adjust (null when only models are adjusted)
     * @param modelDefinitions Model definitions to adjust
     * @throws Exception If the operation cannot be applied
     */
    void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) throws Exception;

    /**
     * Builds the keys that store what a description and its models hold for this operation.
     * @param dataSetDescription Description of the dataset
     * @param modelDefinitions Definitions of the models
     * @return Keys to store, or null when there is nothing to store
     */
    DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions);

    /**
     * Shifts the model identifiers the operation refers to, as when models of several datasets
     * are merged.
     * @param offset Value added to each model identifier
     */
    void offsetModelIds(long offset);
}
