/*
 * Forwards every DataSet call to the dataset a subclass returns from getWrappedDataSet, so a
 * subclass overrides only the calls it changes and inherits plain delegation for the rest. Most
 * forwarders go through wrapped(), which checks the wrapper's own closed flag before asking the
 * subclass for its target, so after close() they throw IllegalStateException without reaching the
 * wrapped dataset. getDataSetName skips that check so it can name the dataset in that very message
 * and in toString. Closing only sets the flag; the wrapped dataset is never closed here, and
 * isClosed reports the wrapper's flag alone.
 */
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
 * A dataset passing every call to another dataset, for subclasses that change some of them.
 * Closing the wrapper does not close the wrapped dataset, which belongs to whoever opened it.
 */
public abstract class WrapperDataSet implements DataSet {
    /**
     * Written only by close() and never reset, so a closed wrapper stays closed; it says nothing
     * about whether the wrapped dataset is open.
     */
    private boolean closed;

    /** Creates the wrapper. */
    protected WrapperDataSet() {
    }

    /** @return the wrapped dataset */
    protected abstract DataSet getWrappedDataSet() throws Exception;

    /**
     * Throws when the wrapper is closed.
     * @throws IllegalStateException when closed
     */
    protected final void checkOpen() {
        // isClosed() is public and not final, so a subclass that overrides it changes what this
        // check sees. The message calls getDataSetName, which does not call checkOpen, so building
        // the message cannot recurse back here.
        if (isClosed())
            throw new IllegalStateException("WrapperDataSet : Dataset '" + getDataSetName() + "' is closed");
    }

    /* The wrapped dataset, after checking that the wrapper is open. */
    private DataSet wrapped() throws Exception {
        // The check comes first so that, once the wrapper is closed, no call reaches
        // getWrappedDataSet and none reaches the wrapped dataset.
        checkOpen();
        return getWrappedDataSet();
    }

    /**
     * Unlike the other forwarders this does not check the closed state: checkOpen builds its
     * message from this name, so checking here would make a closed wrapper recurse between the two
     * methods.
     */
    public String getDataSetName() {
        try {
            return getWrappedDataSet().getDataSetName();
        } catch (Exception e) {
            // getWrappedDataSet may throw a checked Exception but this method declares none, so
            // any failure to reach the target is rethrown unchecked, keeping the cause.
            throw new IllegalStateException("WrapperDataSet : No wrapped dataset", e);
        }
    }

    /**
     * From here on each method forwards through wrapped(), passing arguments and results
     * unchanged; an exception thrown by the wrapped dataset reaches the caller as it is.
     */
    public DataSetDescription getDataSetDescription() throws Exception {
        return wrapped().getDataSetDescription();
    }

    public void setDataSetDescription(DataSetDescription description) throws Exception {
        wrapped().setDataSetDescription(description);
    }

    public DataSetPermissions getDataSetPermissions() throws Exception {
        return wrapped().getDataSetPermissions();
    }

    public ModelDefinition[] getModelDefinitions() throws Exception {
        return wrapped().getModelDefinitions();
    }

    public ModelDefinition getModelDefinition(long modelId) throws Exception {
        return wrapped().getModelDefinition(modelId);
    }

    /**
     * Counts and bounds come from the wrapped dataset's own answers and do not go through
     * getModel, so a subclass that changes which objects a model yields must override these too or
     * they will disagree with what it reads.
     */
    public long getObjectCount() throws Exception {
        return wrapped().getObjectCount();
    }

    public long getModelObjectCount(long modelId) throws Exception {
        return wrapped().getModelObjectCount(modelId);
    }

    public SpatialBounds getBounds() throws Exception {
        return wrapped().getBounds();
    }

    public SpatialBounds getModelBounds(long modelId) throws Exception {
        return wrapped().getModelBounds(modelId);
    }

    public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        return wrapped().getModel(modelId, view, spatial, attributes, attributeNames);
    }

    public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        return wrapped().getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, spatial, attributes, attributeNames);
    }

    /**
     * A subclass changing model content must override this along with both getModel forms and the
     * three getObjects forms, since each reads the wrapped dataset directly.
     */
    public ModelIterator getModelContent(long modelId) throws Exception {
        return wrapped().getModelContent(modelId);
    }

    public boolean hasModelBlocks(long modelId) throws Exception {
        return wrapped().hasModelBlocks(modelId);
    }

    public ArrayList<String> listModelBlocks(long modelId, ViewDefinition view, CRSSpatialBounds bounds) throws Exception {
        return wrapped().listModelBlocks(modelId, view, bounds);
    }

    public SpatialBounds getModelBlockBounds(long modelId, String blockId) throws Exception {
        return wrapped().getModelBlockBounds(modelId, blockId);
    }

    public long getModelBlockObjectCount(long modelId, String blockId) throws Exception {
        return wrapped().getModelBlockObjectCount(modelId, blockId);
    }

    public Model getModelBlock(long modelId, String blockId) throws Exception {
        return wrapped().getModelBlock(modelId, blockId);
    }

    public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception {
        return wrapped().getObjects(modelId, attributeRestriction, view);
    }

    public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception {
        return wrapped().getObjects(modelId, objectIds, view);
    }

    public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction) throws Exception {
        return wrapped().getObjects(modelId, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    public Object runObjectOperation(long modelId, List<ObjectRestriction> restrictions, ObjectDataMask mask, ObjectOperation operation,
            Object[] arguments) throws Exception {
        return wrapped().runObjectOperation(modelId, restrictions, mask, operation, arguments);
    }

    public boolean canApplyChanges() throws Exception {
        return wrapped().canApplyChanges();
    }

    /**
     * The changes are applied to the wrapped dataset itself, so they are visible to every other
     * holder of that dataset, not only through this wrapper.
     */
    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception {
        return wrapped().applyChanges(changes, applyToRemote, status);
    }

    public boolean canSetContent() throws Exception {
        return wrapped().canSetContent();
    }

    public void setContent(DataSet dataSet, boolean append, StatusList status) throws Exception {
        wrapped().setContent(dataSet, append, status);
    }

    public Legend getLegend() throws Exception {
        return wrapped().getLegend();
    }

    public void setLegend(Legend legend) throws Exception {
        wrapped().setLegend(legend);
    }

    public String getResourceName() throws Exception {
        return wrapped().getResourceName();
    }

    public Properties getResourceInfo() throws Exception {
        return wrapped().getResourceInfo();
    }

    public ResourceDescriptor getResourceDescriptor() throws Exception {
        return wrapped().getResourceDescriptor();
    }

    public AttributeTableManager getAttributeTableManager() throws Exception {
        return wrapped().getAttributeTableManager();
    }

    /** Closes the wrapper only. */
    public void close() throws Exception {
        // Only the flag changes: the wrapped dataset stays open for whoever holds it, and calling
        // close again has no further effect.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        // Goes through getDataSetName, which skips the closed check, so a closed wrapper can still
        // be printed; it throws only when the wrapped dataset cannot be reached.
        return "[" + getClass().getSimpleName() + ":name='" + getDataSetName() + "']";
    }
}
