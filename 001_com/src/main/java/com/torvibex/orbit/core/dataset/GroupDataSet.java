package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;

import java.util.ArrayList;

/**
 * A dataset of a dataset group: calls go to the dataset, and operations are run by the group.
 * It also answers the object queries of a client dataset: objects by reference, their bounds
 * and attribute values, and objects passing a filter.
 */
public abstract class GroupDataSet extends WrapperDataSet {
    private DataSetGroup group;
    private DataSet dataSet;

    /**
     * @param group the group holding the dataset
     * @param dataSet the dataset
     */
    protected GroupDataSet(DataSetGroup group, DataSet dataSet) {
        if (group == null)
            throw new IllegalArgumentException("GroupDataSet : The dataset group is null");
        if (dataSet == null)
            throw new IllegalArgumentException("GroupDataSet : The dataset is null");
        this.group = group;
        this.dataSet = dataSet;
    }

    protected final DataSet getWrappedDataSet() {
        return dataSet;
    }

    /** Closes the wrapper and forgets the group and the dataset. */
    @Override
    public void close() throws Exception {
        super.close();
        group = null;
        dataSet = null;
    }

    /**
     * Runs an operation through the group.
     * @return the result
     */
    public DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        checkOpen();
        return group.runOperation(operation);
    }

    /** @return the properties of the resource of the dataset */
    public DataSetProperties getDataSetProperties() throws Exception {
        checkOpen();
        return new DataSetProperties(dataSet.getResourceInfo());
    }

    /**
     * Reads the objects of references to this dataset; references to other datasets are left
     * out.
     * @param references the references
     * @param lenient true to leave out objects that are not found, false to throw
     * @return the objects, in reference order
     */
    public ObjectHolder[] getObjects(ObjectReference[] references, boolean lenient) throws Exception {
        checkOpen();
        String name = getDataSetName();
        ArrayList<ObjectHolder> holders = new ArrayList<ObjectHolder>();
        for (ObjectReference reference : ObjectReference.listDataSet(references, name)) {
            SpatialInformationObject[] found = dataSet.getObjects(reference.getModelId(), new long[] {reference.getObjectId()}, null);
            if (found.length == 0) {
                if (!lenient)
                    throw new IllegalArgumentException("GroupDataSet : Object " + reference + " not found");
                continue;
            }
            holders.add(new ObjectHolder(name, reference.getModelId(), found[0]));
        }
        return holders.toArray(new ObjectHolder[0]);
    }

    /** @return the bounds of the objects of references to this dataset that are found */
    protected final SpatialBounds getObjectBounds(ObjectReference[] references) throws Exception {
        SpatialBounds bounds = new SpatialBounds();
        for (ObjectHolder holder : getObjects(references, true))
            bounds.add(holder.getObject().getSpatialObjectBounds());
        return bounds;
    }

    /**
     * Reads an attribute of objects: the first value of each.
     * @return one value per object id, null for objects not found or without value
     */
    protected final Object[] getAttributeValues(long modelId, long[] objectIds, String setName, String attributeName) throws Exception {
        checkOpen();
        ModelDefinition definition = dataSet.getModelDefinition(modelId);
        if (definition == null)
            throw new IllegalArgumentException("GroupDataSet : Model " + modelId + " not found in dataset '" + getDataSetName() + "'");
        Object[] values = new Object[objectIds.length];
        SpatialInformationObject[] objects = dataSet.getObjects(modelId, objectIds, null);
        for (int i = 0; i < objectIds.length; i++) {
            for (SpatialInformationObject object : objects) {
                if (object.getObjectId() == objectIds[i]) {
                    values[i] = object.getNamedAttributeValue(this, definition, setName, attributeName);
                    break;
                }
            }
        }
        return values;
    }

    /**
     * Finds the objects passing a filter, model by model.
     * @param filter the filter
     * @return the objects
     */
    public ObjectHolder[] filterObjects(ObjectFilter filter) throws Exception {
        checkOpen();
        ArrayList<ObjectHolder> holders = new ArrayList<ObjectHolder>();
        if (!filter.filterDataSet(this))
            return new ObjectHolder[0];
        for (ModelDefinition definition : getModelDefinitions()) {
            if (!filter.filterModel(this, definition))
                continue;
            ModelIterator iterator = getModelContent(definition.getId());
            if (iterator == null)
                continue;
            try {
                Model block;
                while ((block = iterator.nextBlock()) != null) {
                    for (int i = 0; i < block.getObjectCount(); i++) {
                        SpatialInformationObject object = block.getObject(i);
                        if (filter.filterObject(this, definition, object))
                            holders.add(new ObjectHolder(getDataSetName(), definition.getId(), object));
                    }
                }
            } finally {
                iterator.close();
            }
        }
        return holders.toArray(new ObjectHolder[0]);
    }
}
