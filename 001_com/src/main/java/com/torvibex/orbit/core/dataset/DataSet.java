package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectDataMask;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.operation.ObjectOperation;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A dataset: a description, models of objects, and a legend to draw them. Models may be read
 * whole or block by block, and restricted by object id, location or attribute values.
 */
public interface DataSet {
    /** @return the dataset name */
    String getDataSetName();

    /** @return the description of the dataset */
    DataSetDescription getDataSetDescription() throws Exception;

    /** @param description the new description */
    void setDataSetDescription(DataSetDescription description) throws Exception;

    /** @return what may be changed in the dataset */
    DataSetPermissions getDataSetPermissions() throws Exception;

    /** @return the definitions of the models */
    ModelDefinition[] getModelDefinitions() throws Exception;

    /** @return the definition of a model, or null for an unknown id */
    ModelDefinition getModelDefinition(long modelId) throws Exception;

    /** @return the number of objects of all models */
    long getObjectCount() throws Exception;

    /** @return the number of objects of a model, -1 for an unknown id */
    long getModelObjectCount(long modelId) throws Exception;

    /** @return the bounds of all objects */
    SpatialBounds getBounds() throws Exception;

    /** @return the bounds of the objects of a model, or null for an unknown id */
    SpatialBounds getModelBounds(long modelId) throws Exception;

    /**
     * Reads the objects of a model seen in a view.
     * @param modelId the model id
     * @param view the view, or null for all objects
     * @param spatial true to read the spatial objects
     * @param attributes true to read the attribute sets
     * @param attributeNames the attributes to read, or null for all
     * @return the iterator over the blocks of the model, or null for an unknown id
     */
    ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception;

    /**
     * Reads the objects of a model passing restrictions (null ones are ignored).
     * @return the iterator over the blocks of the model, or null for an unknown id
     */
    ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception;

    /** @return all objects of a model, block by block, or null for an unknown id */
    ModelIterator getModelContent(long modelId) throws Exception;

    /** @return true when the model is stored in blocks that can be read one by one */
    boolean hasModelBlocks(long modelId) throws Exception;

    /**
     * Lists the blocks of a model seen in a view or overlapping bounds.
     * @return the block ids, or null when the model has no blocks
     */
    ArrayList<String> listModelBlocks(long modelId, ViewDefinition view, CRSSpatialBounds bounds) throws Exception;

    /** @return the bounds of a block */
    SpatialBounds getModelBlockBounds(long modelId, String blockId) throws Exception;

    /** @return the number of objects of a block */
    long getModelBlockObjectCount(long modelId, String blockId) throws Exception;

    /** @return the objects of a block */
    Model getModelBlock(long modelId, String blockId) throws Exception;

    /** @return the objects of a model passing an attribute restriction, seen in a view (null for all) */
    SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception;

    /** @return the objects of a model with the given ids, seen in a view (null for all) */
    SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception;

    /** @return the objects of a model passing the restrictions (null ones are ignored) */
    SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction) throws Exception;

    /**
     * Runs an operation over the objects of a model passing restrictions.
     * @param modelId the model id
     * @param restrictions the restrictions, may be empty
     * @param mask the object data the operation needs
     * @param operation the operation
     * @param arguments the arguments handed to the operation
     * @return the result of the operation
     */
    Object runObjectOperation(long modelId, List<ObjectRestriction> restrictions, ObjectDataMask mask, ObjectOperation operation,
            Object[] arguments) throws Exception;

    /** @return true when changes can be applied */
    boolean canApplyChanges() throws Exception;

    /**
     * Applies changes.
     * @return the changes undoing them
     */
    DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception;

    /** @return true when the whole content can be replaced */
    boolean canSetContent() throws Exception;

    /** Replaces, or with append adds to, the content by that of another dataset. */
    void setContent(DataSet dataSet, boolean append, StatusList status) throws Exception;

    /** @return the legend, or null */
    Legend getLegend() throws Exception;

    /** @param legend the new legend */
    void setLegend(Legend legend) throws Exception;

    /** @return the name of the resource holding the dataset */
    String getResourceName() throws Exception;

    /** @return information on the resource, or null */
    Properties getResourceInfo() throws Exception;

    /** @return the descriptor of the resource, or null */
    ResourceDescriptor getResourceDescriptor() throws Exception;

    /** @return the manager of the attribute tables joined to the models */
    AttributeTableManager getAttributeTableManager() throws Exception;

    /** Closes the dataset. */
    void close() throws Exception;

    /** @return true once closed */
    boolean isClosed();
}
