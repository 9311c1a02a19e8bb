package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.ObjectDataMask;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.operation.ObjectOperation;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of datasets read from a resource: the closed check, and defaults for datasets whose
 * models are not stored in blocks and whose object operations read the models.
 */
public abstract class AbstractDataSet implements DataSet {

    /** Creates the dataset. */
    protected AbstractDataSet() {
    }

    /**
     * Throws when the dataset is closed.
     * @throws IllegalStateException when closed
     */
    protected final void checkClosed() {
        if (isClosed())
            throw new IllegalStateException("AbstractDataSet : Dataset '" + getDataSetName() + "' is closed");
    }

    /** Finds the definition among {@link #getModelDefinitions()}. */
    public ModelDefinition getModelDefinition(long modelId) throws Exception {
        return ModelDefinition.find(getModelDefinitions(), modelId);
    }

    /** Reads the whole model, with spatial objects and all attributes. */
    public ModelIterator getModelContent(long modelId) throws Exception {
        return getModel(modelId, (ViewDefinition)null, true, true, null);
    }

    /** @return false: the models are not stored in blocks */
    public boolean hasModelBlocks(long modelId) throws Exception {
        return false;
    }

    /** @return null: the models are not stored in blocks */
    public ArrayList<String> listModelBlocks(long modelId, ViewDefinition view, CRSSpatialBounds bounds) throws Exception {
        return null;
    }

    /** Throws: the models are not stored in blocks. */
    public SpatialBounds getModelBlockBounds(long modelId, String blockId) throws Exception {
        throw noBlocks(modelId, blockId);
    }

    /** Throws: the models are not stored in blocks. */
    public long getModelBlockObjectCount(long modelId, String blockId) throws Exception {
        throw noBlocks(modelId, blockId);
    }

    /** Throws: the models are not stored in blocks. */
    public Model getModelBlock(long modelId, String blockId) throws Exception {
        throw noBlocks(modelId, blockId);
    }

    private IllegalArgumentException noBlocks(long modelId, String blockId) {
        return new IllegalArgumentException("AbstractDataSet : Model " + modelId + " of dataset '" + getDataSetName()
                + "' has no block '" + blockId + "'");
    }

    public Object runObjectOperation(long modelId, List<ObjectRestriction> restrictions, ObjectDataMask mask, ObjectOperation operation,
            Object[] arguments) throws Exception {
        return runObjectOperation(this, modelId, restrictions, mask, operation, arguments);
    }

    /**
     * Runs an object operation on a dataset by reading the model block by block: the first id,
     * spatial and attribute restrictions are handed to the dataset, the others are tested on
     * each object. The operation stops early when it asks to.
     * @param dataSet the dataset
     * @param modelId the model id
     * @param restrictions the restrictions, may be null or empty
     * @param mask the object data the operation needs, null for all
     * @param operation the operation
     * @param arguments the arguments handed to the operation
     * @return the result of the operation; null for an unknown model
     * @throws Exception when reading or the operation fails
     */
    public static Object runObjectOperation(DataSet dataSet, long modelId, List<ObjectRestriction> restrictions, ObjectDataMask mask,
            ObjectOperation operation, Object[] arguments) throws Exception {
        ModelDefinition definition = dataSet.getModelDefinition(modelId);
        if (definition == null)
            return null;
        /* Split the restrictions. */
        ObjectIdRestriction objectIdRestriction = null;
        SpatialRestriction spatialRestriction = null;
        AttributeRestriction attributeRestriction = null;
        ArrayList<ObjectRestriction> others = new ArrayList<ObjectRestriction>();
        if (restrictions != null) {
            for (ObjectRestriction r : restrictions) {
                if (r instanceof ObjectIdRestriction && objectIdRestriction == null)
                    objectIdRestriction = (ObjectIdRestriction)r;
                else if (r instanceof SpatialRestriction && spatialRestriction == null)
                    spatialRestriction = (SpatialRestriction)r;
                else if (r instanceof AttributeRestriction && attributeRestriction == null)
                    attributeRestriction = (AttributeRestriction)r;
                else if (r != null)
                    others.add(r);
            }
        }
        boolean spatial = mask == null || mask.needsSpatial();
        boolean attributes = mask == null || mask.needsAttributes();
        ModelIterator iterator = dataSet.getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, spatial, attributes,
                mask == null ? null : mask.getAttributeNames());
        if (iterator == null)
            return null;
        /* Run the operation block by block. */
        Object state = operation.startObjectProcessing(dataSet, definition, arguments);
        try {
            Model block;
            while ((block = iterator.nextBlock()) != null) {
                ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>(block.getObjectCount());
                for (int i = 0; i < block.getObjectCount(); i++) {
                    SpatialInformationObject object = block.getObject(i);
                    boolean accepted = true;
                    for (int j = 0; j < others.size() && accepted; j++)
                        accepted = others.get(j).checkObject(dataSet, definition, object);
                    if (accepted)
                        objects.add(object);
                }
                if (operation.processObjects(dataSet, definition, new InsertOrderObjectList(objects), arguments, state))
                    break;
            }
        } finally {
            iterator.close();
        }
        return operation.stopObjectProcessing(dataSet, definition, arguments, state);
    }
}
