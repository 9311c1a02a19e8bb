/*
 * SelectionLayer draws a chosen set of objects from one dataset, highlighted in one color.
 * setSelectedObjects stores the dataset name and keeps only the references to that dataset. render
 * then finds the dataset and its view transform. For each selected model, it prepares the legend
 * setup with a highlight modifier set built from the color and draws just the selected objects
 * read through the model iterator. The layer is cosmetic and not selectable, so
 * LayerList.findObjects passes over it.
 */
package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;

import java.awt.Color;

/**
 * A layer drawing selected objects of a dataset highlighted in a color.
 */
public final class SelectionLayer extends AbstractLayer {

    /** The default highlight color. */
    private static final Color DEFAULT_COLOR = Color.RED;

    private Color color;
    private String dataSetName;
    /**
     * Starts empty, so render draws nothing until setSelectedObjects is called.
     */
    private ObjectReference[] selection = new ObjectReference[0];

    /** Creates a selection layer highlighting in red. */
    public SelectionLayer() {
        this(DEFAULT_COLOR);
    }

    /**
     * @param color The highlight color.
     */
    public SelectionLayer(Color color) {
        this.color = color;
    }

    /**
     * Sets the color in which the selected objects are highlighted.
     * @param color The highlight color.
     */
    public void setSelectionColor(Color color) {
        this.color = color;
    }

    /**
     * Sets the objects to highlight.
     * @param dataSetName The dataset of the objects.
     * @param references The objects (references to other datasets are ignored).
     */
    public void setSelectedObjects(String dataSetName, ObjectReference[] references) {
        this.dataSetName = dataSetName;
        // The same name is stored and used as the filter, so every reference kept belongs to the
        // dataset that render will look up.
        this.selection = ObjectReference.listDataSet(references, dataSetName);
    }

    @Override
    public boolean isCosmetic() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getDataSetName() {
        return dataSetName;
    }

    @Override
    public void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) throws Exception {
        // Attributes come only from the dataset legend's setup for the model, not from the
        // highlight set; with no legend or no setup for the model, nothing is added.
        Legend legend = dataSet.getLegend();
        LegendSetup setup = legend == null ? null : legend.getForModel(modelDefinition.getId());
        for (int i = 0; setup != null && i < setup.getModifierSet().size(); i++) {
            setup.getModifierSet().get(i).addUsedModelAttributes(modelDefinition, attributes);
        }
    }

    @Override
    public Layer copy() {
        SelectionLayer copy = new SelectionLayer(color);
        copy.dataSetName = dataSetName;
        // The array is cloned, but the references in it are shared with this layer.
        copy.selection = selection.clone();
        copySettingsTo(copy);
        return copy;
    }

    @Override
    public Layer changeDataSetName(String newDataSetName) {
        // Unlike copy, the selection is not carried over: the new layer keeps the color and
        // settings but starts with an empty selection.
        SelectionLayer copy = new SelectionLayer(color);
        copy.dataSetName = newDataSetName;
        copySettingsTo(copy);
        return copy;
    }

    @Override
    public Layer render(RenderManager renderManager, ViewGraphics graphics) throws Exception {
        if (dataSetName == null || selection.length == 0) {
            return this;
        }
        DataSet ds = DataSetLayer.findDataSet(renderManager, this, dataSetName);
        // The setups used for highlighting come from the dataset legend, so a dataset without one
        // draws nothing.
        if (ds == null || ds.getLegend() == null) {
            return this;
        }
        ViewDefinition view = renderManager.getViewDefinition();
        CoordinateTransform ct = ViewTransform.createForDataSet(ds.getDataSetDescription(), view.getCRS());
        // The current layer and transform stay set for the whole drawing and are reset in the
        // finally block, even when drawing throws.
        renderManager.setCurrentLayer(this);
        renderManager.setCurrentCoordinateTransform(ct);
        try {
            for (long modelId : ObjectReference.getModels(selection, dataSetName)) {
                LegendSetup setup = ds.getLegend().getForModel(modelId);
                ModelDefinition md = ds.getModelDefinition(modelId);
                // Models of the selection that have no legend setup or no model definition are
                // skipped.
                if (setup == null || md == null) {
                    continue;
                }
                // The setup is prepared for rendering first and then for the highlight modifier
                // set in the layer color.
                setup.prepareForRendering(renderManager);
                setup.prepareForModifierSet(setup.createHighlightModifierSet(color, 1.0), renderManager);
                ModelIterator iterator = ds.getModel(modelId, view, false, true, (AttributeNameList) null);
                try {
                    long[] ids = ObjectReference.getObjects(selection, dataSetName, modelId);
                    for (SpatialInformationObject object : ObjectReference.getModelIteratorObjects(iterator, ids)) {
                        // Entries from the iterator may be null; those are skipped.
                        if (object != null) {
                            setup.renderSpatialObject(renderManager, ds, md, object, getZModel(), graphics);
                        }
                    }
                } finally {
                    // Closed even when drawing an object throws, before the next model is read.
                    iterator.close();
                }
            }
        } finally {
            renderManager.setCurrentLayer(null);
            renderManager.setCurrentCoordinateTransform(null);
        }
        return this;
    }

    @Override
    public Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer buffer) throws Exception {
        return DataSetLayer.renderDisplayBuffer(renderManager, this, buffer);
    }
}
