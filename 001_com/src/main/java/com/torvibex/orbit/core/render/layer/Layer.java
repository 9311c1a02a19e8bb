package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.support.GrayscaleColorFilter;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Something drawn in a view: a dataset, a model of a dataset, a data type or a custom drawing.
 */
public interface Layer {

    /** @return True if the layer only decorates the view (not a source of selectable data). */
    boolean isCosmetic();

    /** @return True if the layer draws a data type rather than a dataset. */
    boolean isDataTypeLayer();

    /** @return The name of the dataset drawn (may be null). */
    String getDataSetName();

    /** @return The dataset drawn, when the layer holds it (may be null). */
    DataSet getDataSet();

    /** @return The data type drawn (null if the layer draws no data type). */
    DataType getDataType();

    /** @return The location of the data type drawn (null if none). */
    DataSetLocation getDataTypeLocation();

    /** @return True if objects of the layer can be selected. */
    boolean isSelectable();

    /** @return True if the layer covers the whole view (such as a photo). */
    boolean isViewFilling();

    /**
     * Prepares the visibility checks of a rendering.
     * @param manager The render manager.
     */
    void prepareForCheckingVisibility(RenderManager manager);

    /**
     * @param manager The render manager.
     * @param dataSet A dataset.
     * @return True if the layer draws the dataset.
     */
    boolean isVisibleDataSet(RenderManager manager, DataSet dataSet);

    /**
     * @param manager The render manager.
     * @param dataSet A dataset.
     * @param modelDefinition A model of the dataset.
     * @return True if the layer draws the model.
     */
    boolean isVisibleModel(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition);

    /**
     * @param manager The render manager.
     * @param dataSet A dataset.
     * @param modelDefinition A model of the dataset.
     * @param object An object of the model.
     * @param path The geometry of the object in view coordinates (may be null).
     * @param bounds The bounds of the object in view coordinates (may be null).
     * @return True if the layer draws the object.
     */
    boolean isVisible(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition,
        SpatialInformationObject object, SPath path, SpatialBounds bounds);

    /**
     * Adds the attributes the layer needs to draw a model.
     * @param attributes The list to add to.
     * @param dataSet The dataset.
     * @param modelDefinition The model.
     * @throws Exception on error.
     */
    void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) throws Exception;

    /** @param filter The filter of the objects drawn (null for all). */
    void setObjectFilter(ObjectFilter filter);

    /** @param zModel The Z model of objects without Z (null to use their own). */
    void setZModel(ZModel zModel);

    /** @param colorFilter The filter of the colors drawn (null for none). */
    void setColorFilter(GrayscaleColorFilter colorFilter);

    /** @return A copy. */
    Layer copy();

    /**
     * @param newDataSetName The name of another dataset.
     * @return A copy drawing another dataset.
     */
    Layer changeDataSetName(String newDataSetName);

    /**
     * Draws the layer.
     * @param renderManager The render manager.
     * @param graphics The graphics.
     * @return The layer drawn.
     * @throws Exception on error.
     */
    Layer render(RenderManager renderManager, ViewGraphics graphics) throws Exception;

    /**
     * Draws the layer into a display buffer.
     * @param renderManager The render manager.
     * @param buffer The display buffer.
     * @return The layer drawn.
     * @throws Exception on error.
     */
    Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer buffer) throws Exception;
}
