/*
 * Presents the images of image space 0 of a single-image database as one read-only 2D model of
 * spatial images. getContent builds that model the first time it is needed, under the object's
 * monitor: it opens every image, pairs it with its transform, and gives it id i+1 with no
 * attributes. Every bounds and object query goes through getContent, while the object count asks
 * the database directly without opening any image. close marks the dataset closed, closes the
 * opened images and drops the model. Editing, content replacement and legends are refused.
 */
package com.torvibex.orbitx.driver.geoimage;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialImage;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.tool.image.database.ImageObject;
import com.torvibex.orbit.tool.image.database.ImageSpace;
import com.torvibex.orbit.tool.image.database.SingleImageDatabase;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Read-only dataset of the georeferenced images of an image database: one model whose objects
 * are the images of the most detailed level, as spatial images. The images are opened when the
 * objects are first asked for, and closed with the dataset.
 */
public final class GeoImageDataSet extends AbstractDataSet {

    private final String name;
    /**
     * Source of the images; only image space 0 is used.
     */
    private final SingleImageDatabase database;
    /**
     * The single model this dataset serves; every query for another model id gets null, -1 or an
     * empty result.
     */
    private final ModelDefinition modelDefinition;
    /**
     * Replaceable through setDataSetDescription; the driver sets the CRS on the instance returned
     * here.
     */
    private DataSetDescription description;
    /* The image objects, null until first read. */
    private Model content;
    /**
     * Set by close and returned by isClosed; it is never cleared.
     */
    private boolean closed;

    /**
     * @param name Name of the dataset
     * @param database The image database
     */
    public GeoImageDataSet(String name, SingleImageDatabase database) {
        this.name = name;
        this.database = database;
        this.description = new DataSetDescription(name);
        // One model of images (spatial object type 3) covering areas.
        this.modelDefinition = new ModelDefinition(ModelDefinition.DEFAULT_MODEL_ID, ModelDefinition.DEFAULT_MODEL_NAME,
                CoordinateModel.CM_2D, 3, ModelDefinition.AREA);
    }

    /* The model of the images, opening them on first use. */
    private synchronized Model getContent() throws Exception {
        // The closed state is checked first, on every call, before any image is opened.
        checkClosed();
        if (content == null) {
            ImageSpace space = database.getImageSpace(0);
            Model model = Model.create(modelDefinition);
            for (int i = 0; i < space.getImageCount(); i++) {
                ImageObject image = space.getImage(i);
                // Every image of the space is opened here at once, not image by image as objects
                // are asked for.
                SpatialImage spatialImage = new SpatialImage(CoordinateModel.CM_2D, image.openImage(), image.getTransform());
                // Object ids are image indexes plus one, so the third image has id 3.
                model.addObject(new SpatialInformationObject(i + 1, spatialImage, new AttributeSet[0]), false);
            }
            Message.print("GeoImageDataSet", "Opened " + model.getObjectCount() + " images of dataset '" + name + "'");
            // The model is stored only after all images have been added, so a failure part way
            // leaves content null and the next call starts over.
            content = model;
        }
        return content;
    }

    @Override
    public String getDataSetName() {
        return name;
    }

    @Override
    public DataSetDescription getDataSetDescription() throws Exception {
        return description;
    }

    @Override
    public void setDataSetDescription(DataSetDescription description) throws Exception {
        this.description = description;
    }

    @Override
    public DataSetPermissions getDataSetPermissions() throws Exception {
        return DataSetPermissions.NO_EDITING;
    }

    @Override
    public ModelDefinition[] getModelDefinitions() throws Exception {
        return new ModelDefinition[] {modelDefinition};
    }

    @Override
    public long getObjectCount() throws Exception {
        // Taken from the database, so counting does not open the images.
        return database.getImageSpace(0).getImageCount();
    }

    @Override
    public long getModelObjectCount(long modelId) throws Exception {
        // -1 marks a model id this dataset does not have.
        return (modelId == modelDefinition.getId()) ? getObjectCount() : -1;
    }

    @Override
    public SpatialBounds getBounds() throws Exception {
        return getContent().getBounds().copy();
    }

    @Override
    public SpatialBounds getModelBounds(long modelId) throws Exception {
        // null marks a model id this dataset does not have.
        return (modelId == modelDefinition.getId()) ? getBounds() : null;
    }

    /** All images are given whatever the view; the flags and attribute names do not apply to images. */
    @Override
    public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames)
            throws Exception {
        // The other getModel overload relies on this null to skip wrapping.
        if (modelId != modelDefinition.getId())
            return null;
        return new SingleModelIterator(getContent());
    }

    @Override
    public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        ModelIterator iterator = getModel(modelId, (ViewDefinition) null, spatial, attributes, attributeNames);
        // Without any restriction the plain iterator is returned. Otherwise RestrictedModel
        // filters it.
        if (iterator == null || (objectIdRestriction == null && spatialRestriction == null && attributeRestriction == null))
            return iterator;
        return new RestrictedModel(this, iterator, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception {
        if (modelId != modelDefinition.getId())
            return new SpatialInformationObject[0];
        // attributeRestriction is dereferenced without a null check, so callers must pass one for
        // this model id.
        return attributeRestriction.getModelObjects(this, getContent());
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception {
        ArrayList<SpatialInformationObject> found = new ArrayList<SpatialInformationObject>();
        if (modelId == modelDefinition.getId()) {
            Model model = getContent();
            // Ids with no object are skipped silently. Found objects keep the order of objectIds.
            for (long id : objectIds) {
                SpatialInformationObject object = model.findObject(id);
                if (object != null)
                    found.add(object);
            }
        }
        return found.toArray(new SpatialInformationObject[0]);
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction) throws Exception {
        if (modelId != modelDefinition.getId())
            return new SpatialInformationObject[0];
        return getContent().filterObjects(this, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    @Override
    public boolean canApplyChanges() throws Exception {
        return false;
    }

    @Override
    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception {
        // canApplyChanges returns false, and this throws on every call.
        throw new RuntimeException("GeoImageDataSet : Cannot change the images of dataset '" + name + "'");
    }

    @Override
    public boolean canSetContent() throws Exception {
        return false;
    }

    @Override
    public void setContent(DataSet dataSet, boolean append, StatusList status) throws Exception {
        throw new RuntimeException("GeoImageDataSet : Cannot set the content of dataset '" + name + "'");
    }

    @Override
    public Legend getLegend() throws Exception {
        return null;
    }

    @Override
    public void setLegend(Legend legend) throws Exception {
        // A null legend is accepted as a no-op, which matches getLegend always returning null.
        if (legend != null)
            throw new RuntimeException("GeoImageDataSet : Cannot set the legend of dataset '" + name + "'");
    }

    @Override
    public String getResourceName() throws Exception {
        return name;
    }

    @Override
    public Properties getResourceInfo() throws Exception {
        return null;
    }

    @Override
    public ResourceDescriptor getResourceDescriptor() throws Exception {
        return null;
    }

    @Override
    public AttributeTableManager getAttributeTableManager() throws Exception {
        // The images have no attributes, so the shared local table manager is returned.
        return LocalAttributeTableManager.getInstance();
    }

    /** Closes the opened images. */
    @Override
    public synchronized void close() throws Exception {
        // closed is set before any image is closed, so the dataset counts as closed even if an
        // image close throws.
        closed = true;
        if (content != null) {
            // Objects are taken by index. The cast holds because getContent adds only SpatialImage
            // objects.
            for (int i = 0; i < content.getObjectCount(); i++) {
                StandardImage image = ((SpatialImage) content.getObject(i).getSpatialObject()).getImage();
                if (image != null)
                    image.close(false);
            }
            // Dropping the model means getContent would have to rebuild it, which the closed check
            // is called first to test.
            content = null;
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
