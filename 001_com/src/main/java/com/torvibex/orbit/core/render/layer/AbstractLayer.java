/*
 * Base of layers, keeping one object filter, Z model and color filter per layer and answering the
 * other layer queries with defaults (not cosmetic, selectable, no dataset or data type). The three
 * visibility checks share one rule: a layer without filter, or a dataset that is not an I_DataSet,
 * shows everything; otherwise only an explicit Boolean.FALSE from the filter hides.
 * prepareForCheckingVisibility must run before those checks, as DataSetLayer.renderDataSet does
 * before its model loop.
 */
package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.support.GrayscaleColorFilter;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;

/**
 * Base of layers: keeps the object filter, Z model and color filter of the layer, and checks
 * datasets, models and objects against the object filter.
 */
public abstract class AbstractLayer implements Layer {

    /**
     * Null means every dataset, model and object passes the visibility checks.
     */
    private ObjectFilter objectFilter;
    /**
     * Passed by DataSetLayer.renderDataSet to the object renderer for objects lacking their own Z.
     */
    private ZModel zModel;
    private GrayscaleColorFilter colorFilter;

    @Override
    public boolean isCosmetic() {
        return false;
    }

    @Override
    public boolean isDataTypeLayer() {
        return false;
    }

    @Override
    public DataSet getDataSet() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public DataSetLocation getDataTypeLocation() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isViewFilling() {
        return false;
    }

    /** @return The object filter (may be null). */
    public final ObjectFilter getObjectFilter() {
        return objectFilter;
    }

    @Override
    public void setObjectFilter(ObjectFilter filter) {
        this.objectFilter = filter;
    }

    /** @return The Z model (may be null). */
    public final ZModel getZModel() {
        return zModel;
    }

    @Override
    public void setZModel(ZModel zModel) {
        this.zModel = zModel;
    }

    /** @return The color filter (may be null). */
    public final GrayscaleColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public void setColorFilter(GrayscaleColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    /** Copies the filters and Z model to another layer. */
    protected final void copySettingsTo(AbstractLayer layer) {
        // Assigns references, so both layers share the same filter and Z model instances
        // afterwards.
        layer.objectFilter = objectFilter;
        layer.zModel = zModel;
        layer.colorFilter = colorFilter;
    }

    @Override
    public void prepareForCheckingVisibility(RenderManager manager) {
        // Gives the filter the dataset manager of this rendering; without it the filter checks
        // below run uninitialized.
        if (objectFilter != null) {
            objectFilter.initialize(manager.getDataSetManager());
        }
    }

    @Override
    public boolean isVisibleDataSet(RenderManager manager, DataSet dataSet) {
        // A null filter answer counts as visible; for example, TRUE or null shows the dataset,
        // only FALSE hides it.
        return objectFilter == null || !(dataSet instanceof I_DataSet)
            || objectFilter.filterDataSet((I_DataSet) dataSet) != Boolean.FALSE;
    }

    @Override
    public boolean isVisibleModel(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition) {
        // Same rule per model; renderDataSet skips a hidden model before opening its iterator.
        return objectFilter == null || !(dataSet instanceof I_DataSet)
            || objectFilter.filterModel((I_DataSet) dataSet, modelDefinition) != Boolean.FALSE;
    }

    @Override
    public boolean isVisible(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition,
        SpatialInformationObject object, SPath path, SpatialBounds bounds) {
        // Path and bounds go unused here; only the object itself reaches the filter.
        return objectFilter == null || !(dataSet instanceof I_DataSet)
            || objectFilter.filterObject((I_DataSet) dataSet, modelDefinition, object) != Boolean.FALSE;
    }
}
