package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.HashMap;

/**
 * Passes the objects that a layer of a layer list shows in a view and whose bounds, in the view
 * system, overlap a rectangle of that system. It holds layers and a view, so it is used in the process that
 * made it and has no stored properties.
 */
public final class LayerListFilter extends ObjectFilter {
    private final LayerList layers;
    private final ViewDefinition view;
    private RenderManager renderManager;
    private final SpatialBounds bounds;
    private final HashMap<String, String> dataSetCRSs = new HashMap<String, String>();

    /**
     * @param layers the layers
     * @param view the view
     * @param renderManager the render manager checking visibility, or null for one made for the view
     * @param min a corner of the rectangle, in the view system
     * @param max the opposite corner
     */
    public LayerListFilter(LayerList layers, ViewDefinition view, RenderManager renderManager, Coord2dDouble min, Coord2dDouble max) {
        this.layers = layers;
        this.view = view;
        this.renderManager = renderManager;
        this.bounds = SpatialBounds.fromCoordinates(min, max);
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, new DataPropertyDefinition[0], null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException {
        throw new PropertyNotFoundException(definition);
    }

    /** Prepares the layers for checking what they show. */
    @Override
    public void initialize(DataSetGroup group) {
        super.initialize(group);
        if (renderManager == null)
            renderManager = RenderManager.createForView(view);
        for (int i = 0; i < layers.size(); i++)
            layers.get(i).prepareForCheckingVisibility(renderManager);
    }

    private RenderManager manager() {
        if (renderManager == null)
            initialize(getGroup());
        return renderManager;
    }

    @Override
    public boolean filterDataSet(DataSet dataSet) {
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (dataSet.getDataSetName().equalsIgnoreCase(layer.getDataSetName()) && layer.isVisibleDataSet(manager(), dataSet))
                return true;
        }
        return false;
    }

    @Override
    public boolean filterModel(DataSet dataSet, ModelDefinition model) {
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (dataSet.getDataSetName().equalsIgnoreCase(layer.getDataSetName()) && layer.isVisibleModel(manager(), dataSet, model))
                return true;
        }
        return false;
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        SpatialObject geometry = SpatialObjectFilter.inCRS(dataSet, object, view.getCRS(), dataSetCRSs);
        if (geometry == null)
            return false;
        SpatialBounds objectBounds = geometry.getBounds();
        if (!objectBounds.hasOverlap2D(bounds))
            return false;
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (dataSet.getDataSetName().equalsIgnoreCase(layer.getDataSetName())
                    && layer.isVisible(manager(), dataSet, model, object, geometry.getPath(), objectBounds))
                return true;
        }
        return false;
    }
}
