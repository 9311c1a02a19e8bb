package com.torvibex.orbit.system.dataset.descriptor;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.attribute.AddFunctionAttribute;
import com.torvibex.orbit.system.dataset.descriptor.classification.Classifications;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.descriptor.metadata.MetadataProperties;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.orbit.system.dataset.descriptor.username.DataSetUserName;
import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * The resource descriptor: a '.ord' file beside a resource ("roads.shp" has "roads.ord") whose
 * keys store settings of the dataset, each read by a {@link ResourceOperation} of the same name.
 */
public final class ResourceDescriptor {

    /**
     * The operation types, in the order their keys are written.
     */
    private static final Class<?>[] OPERATION_TYPES = {
        DataSetUserName.class, ContentType.class, DataSetCRS.class, DataSetTags.class,
        MetadataProperties.class, Classifications.class, AddFunctionAttribute.class
    };

    private final String path;
    private final ArrayList<ResourceOperation> operations = new ArrayList<ResourceOperation>();

    private ResourceDescriptor(String path) {
        this.path = path;
    }

    /**
     * Gets the descriptor path of a resource.
     * @param resourcePath Path of the resource, or of its descriptor
     * @return Path of the '.ord' file
     */
    private static String getDescriptorPath(String resourcePath) {
        return FileSystem.replaceExtension(new ExtendedResourceName(resourcePath).getResourceName(), "ord");
    }

    /**
     * Gets the meta mappings of a resource: those of the settings, plus "&lt;DATASETDIR&gt;" for
     * the folder of the resource.
     * @param resourcePath Path of the resource
     * @return The meta mappings
     */
    public static MetaMappings getMetaMappings(String resourcePath) {
        MetaMappings metaMappings = new MetaMappings(Settings.getMetaMappings());
        String parent = FileSystem.getParentFile(new ExtendedResourceName(resourcePath).getResourceName());
        if (parent != null) {
            metaMappings.set("<DATASETDIR>", parent);
        }
        return metaMappings;
    }

    /** Creates an operation of each known type. */
    private static ResourceOperation[] createOperations() throws Exception {
        ResourceOperation[] types = new ResourceOperation[OPERATION_TYPES.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (ResourceOperation) OPERATION_TYPES[i].getDeclaredConstructor().newInstance();
        }
        return types;
    }

    /**
     * Reads the descriptor of a resource.
     * @param resourcePath Path of the resource, or of its '.ord' file
     * @return The descriptor, or null if the resource has none
     * @throws Exception If the file cannot be read
     */
    public static ResourceDescriptor read(String resourcePath) throws Exception {
        String descriptorPath = getDescriptorPath(resourcePath);
        if (!FileSystem.fileExists(descriptorPath)) {
            return null;
        }
        ResourceDescriptor descriptor = new ResourceDescriptor(descriptorPath);
        MetaMappings metaMappings = getMetaMappings(descriptorPath);
        DataKey[] keys = DataKeyStore.readFile(descriptorPath);
        for (DataKey key : keys) {
            ResourceOperation operation = null;
            for (ResourceOperation candidate : createOperations()) {
                if (candidate.acceptsName(key.getName())) {
                    operation = candidate;
                    break;
                }
            }
            // Keys of unknown operations are skipped, and dropped when the file is written again
            if (operation == null) {
                Message.printWarning("ResourceDescriptor", "Unknown operation '" + key.getName() + "' in '" + descriptorPath + "'");
                continue;
            }
            operation.initialize(key, metaMappings);
            descriptor.operations.add(operation);
        }
        return descriptor;
    }

    /**
     * Writes the descriptor of a resource from a description and its model definitions,
     * replacing any existing one.
     * @param resourcePath Path of the resource, or of its '.ord' file
     * @param dataSetDescription Description of the dataset
     * @param modelDefinitions Definitions of the models
     * @throws Exception If the file cannot be written
     */
    public static void writeFile(String resourcePath, DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) throws Exception {
        ArrayList<DataKey> keys = new ArrayList<DataKey>();
        for (ResourceOperation operation : createOperations()) {
            DataKey[] operationKeys = operation.getProperties(dataSetDescription, modelDefinitions);
            if (operationKeys == null) continue;
            for (DataKey key : operationKeys) {
                keys.add(key);
            }
        }
        String descriptorPath = getDescriptorPath(resourcePath);
        DataKeyStore.writeFile(descriptorPath, "Resource descriptor", keys.toArray(new DataKey[0]));
        Message.print("ResourceDescriptor", "Wrote resource descriptor '" + descriptorPath + "'");
    }

    /**
     * Writes this descriptor back to its file.
     * @return True once written
     * @throws Exception If the file cannot be written
     */
    public final boolean write() throws Exception {
        DataKey[] keys = new DataKey[operations.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = operations.get(i).getAllProperties();
        }
        DataKeyStore.writeFile(path, "Resource descriptor", keys);
        return true;
    }

    /**
     * @return Operations of the descriptor, in file order
     */
    public final ResourceOperation[] getOperations() {
        return operations.toArray(new ResourceOperation[0]);
    }

    /**
     * Adds an operation at the end of the descriptor.
     * @param operation Operation to add
     */
    public final void addOperation(ResourceOperation operation) {
        operations.add(operation);
    }

    /**
     * Applies the dataset operations to a description.
     * @param dataSetDescription Description to adjust
     * @param strict True to stop at the first failing operation, false to log it and go on
     * @throws Exception If an operation fails in strict mode
     */
    public final void processDataSetDescription(DataSetDescription dataSetDescription, boolean strict) throws Exception {
        for (ResourceOperation operation : operations) {
            if (!operation.isDataSetOperation(dataSetDescription)) continue;
            try {
                operation.run(dataSetDescription, new ModelDefinition[0]);
            } catch (Exception e) {
                if (strict) throw e;
                Message.printError("ResourceDescriptor", e, "Error while applying operation '" + operation.getName() + "' of '" + path + "'");
            }
        }
    }

    /**
     * Applies the model operations to model definitions; each operation gets the definitions it
     * concerns.
     * @param modelDefinitions Definitions to adjust
     * @param strict True to stop at the first failing operation, false to log it and go on
     * @throws Exception If an operation fails in strict mode
     */
    public final void processModelDefinitions(ModelDefinition[] modelDefinitions, boolean strict) throws Exception {
        for (ResourceOperation operation : operations) {
            ArrayList<ModelDefinition> concerned = new ArrayList<ModelDefinition>();
            for (ModelDefinition modelDefinition : modelDefinitions) {
                if (operation.isModelOperation(modelDefinition)) concerned.add(modelDefinition);
            }
            if (concerned.isEmpty()) continue;
            try {
                operation.run(null, concerned.toArray(new ModelDefinition[0]));
            } catch (Exception e) {
                if (strict) throw e;
                Message.printError("ResourceDescriptor", e, "Error while applying operation '" + operation.getName() + "' of '" + path + "'");
            }
        }
    }

    /**
     * Applies the model operations to one model definition.
     * @param modelDefinition Definition to adjust
     * @param strict True to stop at the first failing operation, false to log it and go on
     * @throws Exception If an operation fails in strict mode
     */
    public final void processModelDefinition(ModelDefinition modelDefinition, boolean strict) throws Exception {
        processModelDefinitions(new ModelDefinition[] {modelDefinition}, strict);
    }

    /**
     * Applies every operation to a description and its model definitions; the first failing
     * operation stops the run.
     * @param dataSetDescription Description to adjust
     * @param modelDefinitions Definitions to adjust
     * @throws Exception If an operation fails
     */
    public final void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) throws Exception {
        processDataSetDescription(dataSetDescription, true);
        processModelDefinitions(modelDefinitions, true);
    }

    @Override
    public final String toString() {
        return "[ResourceDescriptor:path='" + path + "',operations=" + operations.size() + "]";
    }
}
