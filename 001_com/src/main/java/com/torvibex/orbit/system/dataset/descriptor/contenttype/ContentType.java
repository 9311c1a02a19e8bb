package com.torvibex.orbit.system.dataset.descriptor.contenttype;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.MetaMappings;

/**
 * Resource operation storing the content type (data type) of a dataset, such as "TIN".
 */
public final class ContentType implements ResourceOperation {

    private DataKey dataKey;

    private MetaMappings metaMappings;

    @Override
    public final String getName() {
        return "ContentType";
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
            dataSetDescription.setDataType(value);
        }
    }

    @Override
    public final DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
        String value = dataSetDescription.getDataType();
        if ((value == null) || (value.length() == 0)) return null;
        return new DataKey[] {new DataKey("ContentType", value)};
    }

    @Override
    public final void offsetModelIds(long offset) {
    }

    /** Reads the value of this operation from the descriptor of a resource, or null. */
    private static String readValue(String resourcePath) throws Exception {
        ResourceDescriptor resourceDescriptor = ResourceDescriptor.read(resourcePath);
        if (resourceDescriptor == null) return null;
        for (ResourceOperation operation : resourceDescriptor.getOperations()) {
            if (operation instanceof ContentType) {
                return (((ContentType) operation).metaMappings).process(operation.getAllProperties().getValue());
            }
        }
        return null;
    }

    /**
     * Reads the content type stored for a resource.
     * @param resourcePath Path of the resource, or of its descriptor
     * @return The content type, or null if none is stored
     * @throws Exception If the descriptor cannot be read
     */
    public static String getDataType(String resourcePath) throws Exception {
        return readValue(resourcePath);
    }

    /**
     * Stores the content type of a resource in its descriptor, creating the descriptor if needed.
     * @param resourcePath Path of the resource
     * @param dataType Content type to store
     * @throws Exception If the descriptor cannot be read or written
     */
    public static void setResourceDataType(String resourcePath, String dataType) throws Exception {
        ResourceDescriptor resourceDescriptor = ResourceDescriptor.read(resourcePath);
        if (resourceDescriptor == null) {
            DataSetDescription dataSetDescription = new DataSetDescription("dummy");
            dataSetDescription.setDataType(dataType);
            ResourceDescriptor.writeFile(resourcePath, dataSetDescription, new ModelDefinition[0]);
            return;
        }
        boolean found = false;
        for (ResourceOperation operation : resourceDescriptor.getOperations()) {
            if (operation instanceof ContentType) {
                operation.getAllProperties().setValue(dataType);
                found = true;
            }
        }
        if (!found) {
            ContentType contentType = new ContentType();
            contentType.initialize(new DataKey("ContentType", dataType), ResourceDescriptor.getMetaMappings(resourcePath));
            resourceDescriptor.addOperation(contentType);
        }
        resourceDescriptor.write();
    }
}
