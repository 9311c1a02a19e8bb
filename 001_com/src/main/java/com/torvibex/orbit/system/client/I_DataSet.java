package com.torvibex.orbit.system.client;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetProperties;
import com.torvibex.orbit.core.dataset.StreamDataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeSetHolder;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;

import java.util.ArrayList;

/**
 * A dataset opened in an {@link I_OrbitClient}. Reads and changes go through operations run by the
 * dataset server (group) the dataset belongs to, and the client's listeners are told of changes.
 * Its models can also be read as a stream.
 */
public interface I_DataSet extends StreamDataSet {

    /**
     * @return The client the dataset is open in
     */
    I_OrbitClient getOrbitClient();

    /**
     * @return The server (group) holding the dataset
     */
    DataSetGroup getDataSetServer();

    /**
     * @return Location of the server holding the dataset
     */
    DataSetLocation getDataSetLocation();

    /**
     * @return True if the dataset is held by the local server
     */
    boolean isLocal();

    /**
     * @return True if models and attributes may be changed
     */
    boolean isStructureEditable();

    /**
     * @return True if objects may be changed
     */
    boolean isContentEditable();

    /**
     * @return True if the legend may be changed
     */
    boolean isDisplayEditable();

    /**
     * @return Name shown to the user: the user name of the description, else the dataset name
     */
    String getUserName();

    /**
     * Reads a whole model.
     * @param modelId Model identifier
     * @return The model, or null if there is no such model
     * @throws Exception If the model cannot be read
     */
    Model getModel(long modelId) throws Exception;

    /**
     * Reads the part of a model shown in a view.
     * @param modelId Model identifier
     * @param viewDefinition View (null for the whole model)
     * @return The model, or null if there is no such model
     * @throws Exception If the model cannot be read
     */
    Model getModel(long modelId, ViewDefinition viewDefinition) throws Exception;

    /**
     * @return All the models, read whole
     * @throws Exception If the models cannot be read
     */
    Model[] getModels() throws Exception;

    /**
     * Replaces all the models; the change can be undone.
     * @param models New models
     * @throws Exception If the models cannot be set
     */
    void setModels(Model[] models) throws Exception;

    /**
     * Replaces all the models.
     * @param models New models
     * @param allowUndo True to keep the change undoable, false to save it at once
     * @throws Exception If the models cannot be set
     */
    void setModels(Model[] models, boolean allowUndo) throws Exception;

    /**
     * Writes the dataset to its resource.
     * @throws Exception If the dataset cannot be written
     */
    void save() throws Exception;

    /**
     * @return File the legend was read from or saved to, or null
     */
    String getLegendFileName();

    /**
     * @param legendFileName File the legend was read from or saved to
     */
    void setLegendFileName(String legendFileName);

    /**
     * Finds the objects matching an attribute restriction.
     * @param restriction Restriction to match
     * @return The objects found
     * @throws Exception If the objects cannot be read
     */
    ObjectHolder[] findObjects(AttributeRestriction restriction) throws Exception;

    /**
     * Finds the objects an object filter does not reject.
     * @param filter Filter to pass
     * @return The objects found
     * @throws Exception If the objects cannot be read
     */
    ObjectHolder[] filterObjects(ObjectFilter filter) throws Exception;

    /**
     * Reads one object.
     * @param modelId Model of the object
     * @param objectId Identifier of the object
     * @return The object, or null if it does not exist
     * @throws Exception If the object cannot be read
     */
    SpatialInformationObject readObject(long modelId, long objectId) throws Exception;

    /**
     * Reads referenced objects of this dataset.
     * @param references Object references
     * @return The objects found
     * @throws Exception If the objects cannot be read
     */
    ObjectHolder[] getObjects(ObjectReference[] references) throws Exception;

    /**
     * Reads referenced objects of this dataset.
     * @param references Object references
     * @param lenient True to skip missing objects, false to fail on them
     * @return The objects found
     * @throws Exception If the objects cannot be read
     */
    ObjectHolder[] getObjects(ObjectReference[] references, boolean lenient) throws Exception;

    /**
     * Reads one referenced object.
     * @param reference Object reference
     * @return The object, or null if it was not found
     * @throws Exception If the object cannot be read
     */
    ObjectHolder getObject(ObjectReference reference) throws Exception;

    /**
     * Gets the bounds of referenced objects.
     * @param references Object references
     * @return Minimum and maximum corners, or null if the bounds are not valid
     * @throws Exception If the objects cannot be read
     */
    Coord2dDouble[] getBounds(ObjectReference[] references) throws Exception;

    /**
     * Reads one attribute of objects of a model.
     * @param modelId Model of the objects
     * @param objectIds Identifiers of the objects
     * @param setName Attribute set of the attribute
     * @param attributeName Attribute to read
     * @return One value for each object
     * @throws Exception If the values cannot be read
     */
    Object[] getAttributes(long modelId, long[] objectIds, String setName, String attributeName) throws Exception;

    /**
     * Reads the rows of one attribute set of objects of a model, each with the id of its object.
     * @param modelId Model of the objects
     * @param objectIds Identifiers of the objects
     * @param setName Attribute set to read
     * @param maximumRecords Largest number of rows to return
     * @return The rows in object order, or null if there are more than maximumRecords
     * @throws Exception If the model is not in the dataset or the objects cannot be read
     */
    default AttributeSetHolder[] getAttributeSets(long modelId, long[] objectIds, String setName, int maximumRecords) throws Exception {
        ModelDefinition definition = getModelDefinition(modelId);
        if (definition == null)
            throw new IllegalArgumentException("I_DataSet : Model " + modelId + " not found in dataset '" + getDataSetName() + "'");
        /* Rows of every object found, stopping once the maximum is passed. */
        ArrayList<AttributeSetHolder> holders = new ArrayList<AttributeSetHolder>();
        for (SpatialInformationObject object : getObjects(modelId, objectIds, null)) {
            for (AttributeSet set : object.getNamedAttributeSets(this, definition, setName)) {
                if (holders.size() >= maximumRecords)
                    return null;
                holders.add(new AttributeSetHolder(object.getObjectId(), set));
            }
        }
        return holders.toArray(new AttributeSetHolder[0]);
    }

    /**
     * Applies changes, checking the permissions they need.
     * @param changes Changes to apply
     * @param allowUndo True to keep the changes undoable, false to save them at once
     * @return The changes that undo the applied ones
     * @throws Exception If the changes cannot be applied
     */
    DataSetChangeList change(DataSetChangeList changes, boolean allowUndo) throws Exception;

    /**
     * Tells the client's listeners that the dataset changed.
     */
    void fireChangeEvent();

    /**
     * @return True if changes were saved that cannot be undone since the dataset was opened or saved
     */
    boolean hasChanged();

    /**
     * Runs an operation on the server holding the dataset.
     * @param operation Operation to run
     * @return Result of the operation
     * @throws Exception If the operation fails
     */
    DataSetOperationResult runOperation(DataSetOperation operation) throws Exception;

    /**
     * @return Properties of the dataset resource
     * @throws Exception If the properties cannot be read
     */
    DataSetProperties getDataSetProperties() throws Exception;
}
