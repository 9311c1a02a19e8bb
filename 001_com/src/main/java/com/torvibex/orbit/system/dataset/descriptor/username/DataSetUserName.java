package com.torvibex.orbit.system.dataset.descriptor.username;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.MetaMappings;

/**
 * Resource operation storing the user name (display name) of a dataset.
 */
public final class DataSetUserName implements ResourceOperation {

    private DataKey dataKey;

    private MetaMappings metaMappings;

    @Override
    public final String getName() {
        return "DataSetUserName";
    }

    @Override
    public final boolean acceptsName(String name) {
        return Strings.equalsIgnoreCase(name, getName());
    }

    @Override
    public final void initialize(DataKey dataKey, MetaMappings metaMappings) {
        this.dataKey = dataKey;
        this.metaMappings = metaMappings;
    }

    @Override
    public final DataKey getAllProperties() {
        return dataKey;
    }

    @Override
    public final boolean isDataSetOperation(DataSetDescription dataSetDescription) {
        return true;
    }

    @Override
    public final boolean isModelOperation(ModelDefinition modelDefinition) {
        return false;
    }

    @Override
    public final void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
        // A null description makes this a no-op; the value goes through the meta mappings.
        if (dataSetDescription != null) {
            String value = metaMappings.process(dataKey.getValue());
            dataSetDescription.setUserName(value);
        }
    }

    @Override
    public final DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
        String value = (dataSetDescription.hasDefaultUserName() ? null : dataSetDescription.getUserName());
        if ((value == null) || (value.length() == 0)) return null;
        return new DataKey[] {new DataKey("DataSetUserName", value)};
    }

    @Override
    public final void offsetModelIds(long offset) {
    }

    /** Reads the value of this operation from the descriptor of a resource, or null. */
    private static String readValue(String resourcePath) throws Exception {
        ResourceDescriptor resourceDescriptor = ResourceDescriptor.read(resourcePath);
        if (resourceDescriptor == null) return null;
        for (ResourceOperation operation : resourceDescriptor.getOperations()) {
            if (operation instanceof DataSetUserName) {
                return (((DataSetUserName) operation).metaMappings).process(operation.getAllProperties().getValue());
            }
        }
        return null;
    }

    /**
     * Reads the display name stored for a resource.
     * @param resourcePath Path of the resource, or of its descriptor
     * @return The display name, or null if none is stored
     * @throws Exception If the descriptor cannot be read
     */
    public static String getDisplayName(String resourcePath) throws Exception {
        return readValue(resourcePath);
    }
}
