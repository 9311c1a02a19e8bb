/*
 * Exposes one WMS layer as a read-only data set whose content is at most one georeferenced image.
 * A caller passes an image and its world extent to setImage, which replaces the object list with
 * one image object placed by an affine transform. Every model and object query then returns that
 * whole list, ignoring ids, restrictions and view definitions. Bounds come from the layer for the
 * CRS named in the current description, so description and layer must be set before getBounds is
 * used. Change, content and non-null legend writes throw, and close only sets a flag.
 */
package com.torvibex.plugin.wms.orbit;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ServerDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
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
import com.torvibex.plugin.wms.model.WMSLayer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The WMSDataSet class implements the {@code ServerDataSet} interface
 * to access an OGC WMS layer.
 */
public final class WMSDataSet extends AbstractDataSet implements ServerDataSet {

    //////////////////////////////////////////////////////////////////
    // ATTRIBUTES
    //////////////////////////////////////////////////////////////////

    /* group this data set belongs to */
    private WMSDataSetGroup group;

    /* this data set's WMS layer */
    private WMSLayer layer;

    /* description of this data set */
    private DataSetDescription description;

    /* model definition of this data set */
    private ModelDefinition modelDefinition;

    /* is this data set closed? */
    private boolean closed;

    /* this data set's name in the server */
    private String externalName;

    /* this data set's image objects */
    private List<SpatialInformationObject> objects;

    //////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    //////////////////////////////////////////////////////////////////

    WMSDataSet(WMSDataSetGroup group, WMSLayer layer, DataSetDescription description) {
        this.group = group;
        this.layer = layer;
        this.description = description;
        // getModelDefinition matches requests against this definition's id, and setImage takes the
        // coordinate model for its image from it.
        modelDefinition = new ModelDefinition(1, "Model", CoordinateModel.CM_2D, 3, 2);
        // Starts empty, so counts are 0 and every query returns no objects until setImage is
        // called.
        objects = new ArrayList<SpatialInformationObject>();
    }

    //////////////////////////////////////////////////////////////////
    // CONTENT MANAGEMENT METHODS
    //////////////////////////////////////////////////////////////////

    /**
     * Sets the image content of this data set.
     *
     * @param image  the image to set
     * @param bounds the extent of the image in real-world coordinates, given as two
     *               opposite corners: X1, Y1, X2, Y2
     */
    public final void setImage(BufferedImage image, double[] bounds) {

        // An image with zero width or height gives infinite or NaN pixel sizes below, since the
        // division is done in double arithmetic.
        double width = image.getWidth();
        double height = image.getHeight();

        // Normalizing with min and max lets the corners arrive in either order; bounds {10, 50, 0,
        // 40} give minX 0, minY 40, maxX 10 and maxY 50.
        double minX = Math.min(bounds[0],bounds[2]);
        double minY = Math.min(bounds[1],bounds[3]);
        double maxX = Math.max(bounds[0],bounds[2]);
        double maxY = Math.max(bounds[1],bounds[3]);

        // Pixel height is negative because image rows grow downward while world Y grows upward; a
        // 100x50 image over the example extent gives pixelWidth 10/100 = 0.1 and pixelHeight
        // -10/50 = -0.2.
        double pixelWidth = (maxX - minX) / width;
        double pixelHeight = -(maxY - minY) / height;

        // The anchor is the top-left world corner: minY + (maxY - minY) equals maxY, 50 in the
        // example, so pixel row 0 lies on the top edge.
        double anchorX = minX;
        double anchorY = minY + (maxY - minY);

        WrapperBufferedImage wrappedImage = new WrapperBufferedImage(image);
        // The matrix maps pixel (col, row) to world (anchorX + col*pixelWidth, anchorY +
        // row*pixelHeight); in the example pixel (100, 50) reaches (10, 40), the bottom-right
        // corner.
        AffineTransform localTransform = new AffineTransform(pixelWidth, 0, 0, pixelHeight, anchorX, anchorY);
        SpatialImage spatialImage =
                new SpatialImage(modelDefinition.getCoordinateModel(), wrappedImage, localTransform);

        // Clearing first keeps at most one image, so each call replaces the previous one; the
        // object always gets id 0 and no attribute sets.
        objects.clear();
        objects.add(new SpatialInformationObject(0, spatialImage, new AttributeSet[0]));

    }

    //////////////////////////////////////////////////////////////////
    // SETTER & GETTERS
    //////////////////////////////////////////////////////////////////

    /**
     * Returns this data set's WMS layer.
     *
     * @return WMS layer
     */
    final WMSLayer getLayer() {
        return layer;
    }

    /**
     * Returns this data sets's description.
     *
     * @return data set description
     */
    final DataSetDescription getDescription() {
        return description;
    }

    //////////////////////////////////////////////////////////////////
    // TORVIBEX METHODS
    //////////////////////////////////////////////////////////////////

    @Override
    public final String getDataSetName() {
        // Delegates to the description, so replacing it through setDataSetDescription also changes
        // this name and getResourceName.
        return description.getDataSetName();
    }

    @Override
    public final DataSetDescription getDataSetDescription() throws Exception {
        return description;
    }

    @Override
    public final void setDataSetDescription(DataSetDescription description)
            throws Exception {
        // Also changes the CRS that getBounds looks up in the layer.
        this.description = description;
    }

    public final DataSetPermissions getDataSetPermissions() throws Exception {
        // Obtained from WMSDataSetGroup's static createPermissions on each call rather than held
        // per data set.
        return WMSDataSetGroup.createPermissions();
    }

    public final ModelDefinition[] getModelDefinitions() throws Exception {
        // Wraps the one definition in a fresh one-element array on each call.
        return new ModelDefinition[]{modelDefinition};
    }

    public final ModelDefinition getModelDefinition(long modelId)
            throws Exception {
        // Any id other than this definition's yields null, which callers have to handle.
        if (Numbers.equalsLong(modelId, modelDefinition.getId())) {
            return modelDefinition;
        } else {
            return null;
        }
    }

    public final long getObjectCount() throws Exception {
        // Either 0 before setImage or 1 after it, since setImage keeps a single object.
        return objects.size();
    }

    public final long getModelObjectCount(long modelId) throws Exception {
        // Same count whatever modelId is given, as there is only one model.
        return objects.size();
    }

    @Override
    public final SpatialBounds getBounds() throws Exception {
        // The layer may lack bounds for the description's CRS; then a message is printed and null
        // is returned instead of an exception.
        String crs = description.getCRS();
        SpatialBounds bounds = layer.getBoundsForCRS(crs);
        if (bounds == null) {
            Message.print("WMSDataSet", "WMS layer '" + layer.getName() +
                    "' has no bounds in CRS '" + description.getCRS() + "'");
        }
        return bounds;
    }

    public final SpatialBounds getModelBounds(long modelId)
            throws Exception {
        // Every model id gets the layer bounds for the CRS, not the extent last passed to
        // setImage.
        return getBounds();
    }

    public final ModelIterator getModel(long modelId, ViewDefinition viewDefinition,
                                        boolean internalData, boolean unchangedAttributes, AttributeNameList attributeNames)
            throws Exception {
        // A new Model is built from the current objects on each call, so the iterator reflects
        // whatever image setImage last set; the view definition, flags and attribute names are not
        // used.
        Model model = Model.create(modelDefinition);
        for (SpatialInformationObject object : objects) {
            model.addObject(object, true);
        }
        return new SingleModelIterator(model);
    }

    public final ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction,
                                        SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction,
                                        boolean internalData, boolean unchangedAttributes, AttributeNameList attributeNames)
            throws Exception {
        // Gives the same result as the view-based overload; every restriction is ignored.
        Model model = Model.create(modelDefinition);
        for (SpatialInformationObject object : objects) {
            model.addObject(object, true);
        }
        return new SingleModelIterator(model);
    }

    public final SpatialInformationObject[] getObjects(long modelId, long[] ids, ViewDefinition viewDefinition)
            throws Exception {
        // Returns all objects regardless of ids; the array is new but holds the same object
        // instances this data set keeps.
        return objects.toArray(new SpatialInformationObject[0]);
    }

    public final SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction,
                                                       ViewDefinition viewDefinition) throws Exception {
        return objects.toArray(new SpatialInformationObject[0]);
    }

    public final SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction,
                                                       SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction)
            throws Exception {
        return objects.toArray(new SpatialInformationObject[0]);
    }

    public final boolean canApplyChanges() throws Exception {
        // False matches applyChanges and setContent, which always throw.
        return false;
    }

    public final DataSetChangeList applyChanges(DataSetChangeList dataSetChangeList, boolean applyToLinks,
                                                StatusList statusList) throws Exception {
        throw new RuntimeException("WMSDataSet : Cannot apply changes to the content of a WMS dataset");
    }

    public final boolean canSetContent() throws Exception {
        return false;
    }

    public final void setContent(DataSet dataSet, boolean setLegend, StatusList statusList)
            throws Exception {
        throw new RuntimeException("WMSDataSet : Cannot set the content of a WMS dataset");
    }

    public final Legend getLegend() throws Exception {
        return null;
    }

    public final void setLegend(Legend legend) throws Exception {
        // Null is accepted as a no-op, consistent with getLegend returning null; any other legend
        // throws.
        if (legend != null)
            throw new RuntimeException("WMSDataSet : Cannot set the legend of a WMS dataset");
    }

    public final String getResourceName() throws Exception {
        return getDataSetName();
    }

    public final Properties getResourceInfo() throws Exception {
        // No resource info or descriptor is provided; callers receive null from both methods.
        return null;
    }

    public final ResourceDescriptor getResourceDescriptor() throws Exception {
        return null;
    }

    public final AttributeTableManager getAttributeTableManager() throws Exception {
        // Attribute tables are handled by the shared LocalAttributeTableManager instance.
        return LocalAttributeTableManager.getInstance();
    }

    @Override
    public final void close() throws Exception {
        // Only marks the data set closed; objects and layer stay in place, and no method here
        // reads the flag except isClosed.
        closed = true;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final String getExternalName() {
        // Null until setExternalName is called, as nothing else in this class assigns it.
        return externalName;
    }

    public final void setExternalName(String name) {
        this.externalName = name;
    }

    @Override
    public final DataSetGroup getServerDataSetGroup() throws Exception {
        // Returns the group given at construction.
        return group;
    }

}
