package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.render.ObjectRenderer;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;

/**
 * A layer drawing the objects of a dataset with its legend (or a given legend), with extra
 * modifiers on top of those of the legend.
 */
public class DataSetLayer extends AbstractLayer {

    private String dataSetName;
    private I_DataSet dataSet;
    private ModifierSet modifierSet;
    private Legend legend;
    private CoordinateTransform coordinateTransform;

    /**
     * @param dataSetName The name of the dataset.
     */
    public DataSetLayer(String dataSetName) {
        this(dataSetName, (ModifierSet) null);
    }

    /**
     * @param dataSetName The name of the dataset.
     * @param modifierSet Modifiers on top of the legend (may be null).
     */
    public DataSetLayer(String dataSetName, ModifierSet modifierSet) {
        this.dataSetName = dataSetName;
        this.modifierSet = modifierSet;
    }

    /**
     * @param dataSetName The name of the dataset.
     * @param legend The legend to draw with instead of the dataset legend.
     */
    public DataSetLayer(String dataSetName, Legend legend) {
        this.dataSetName = dataSetName;
        this.legend = legend;
    }

    /**
     * @param dataSet The dataset.
     */
    public DataSetLayer(I_DataSet dataSet) {
        this(dataSet, null, null);
    }

    /**
     * @param dataSet The dataset.
     * @param zModel The Z model of objects without Z (may be null).
     * @param modifierSet Modifiers on top of the legend (may be null).
     */
    public DataSetLayer(I_DataSet dataSet, ZModel zModel, ModifierSet modifierSet) {
        this.dataSetName = dataSet.getDataSetName();
        this.dataSet = dataSet;
        this.modifierSet = modifierSet;
        setZModel(zModel);
    }

    @Override
    public String getDataSetName() {
        return dataSetName;
    }

    @Override
    public DataSet getDataSet() {
        return dataSet;
    }

    /** @param dataSet The dataset drawn (may be null to look it up by name). */
    public void setDataSet(I_DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** @return The modifiers on top of the legend (may be null). */
    public ModifierSet getModifierSet() {
        return modifierSet;
    }

    /** @param modifierSet The modifiers on top of the legend (may be null). */
    public void setModifierSet(ModifierSet modifierSet) {
        this.modifierSet = modifierSet;
    }

    /**
     * Sets the transform from the dataset CRS to the view CRS, instead of the one derived from
     * their CRS codes.
     * @param transform The transform (null to derive it).
     */
    public void setCoordinateTransform(CoordinateTransform transform) {
        this.coordinateTransform = transform;
    }

    /** @return The legend drawn with instead of the dataset legend (may be null). */
    public Legend getLegend() {
        return legend;
    }

    @Override
    public void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) throws Exception {
        Legend l = legend != null ? legend : dataSet.getLegend();
        LegendSetup setup = l == null ? null : l.getForModel(modelDefinition.getId());
        if (setup == null) {
            return;
        }
        for (int i = 0; i < setup.getModifierSet().size(); i++) {
            setup.getModifierSet().get(i).addUsedModelAttributes(modelDefinition, attributes);
        }
        if (modifierSet != null) {
            for (int i = 0; i < modifierSet.size(); i++) {
                modifierSet.get(i).addUsedModelAttributes(modelDefinition, attributes);
            }
        }
    }

    @Override
    public Layer copy() {
        DataSetLayer copy = new DataSetLayer(dataSetName, modifierSet == null ? null : modifierSet.copy());
        copy.dataSet = dataSet;
        copy.legend = legend;
        copy.coordinateTransform = coordinateTransform;
        copySettingsTo(copy);
        return copy;
    }

    @Override
    public Layer changeDataSetName(String newDataSetName) {
        DataSetLayer copy = (DataSetLayer) copy();
        copy.dataSetName = newDataSetName;
        copy.dataSet = null;
        return copy;
    }

    @Override
    public Layer render(RenderManager renderManager, ViewGraphics graphics) throws Exception {
        DataSet ds = findDataSet(renderManager, this, dataSetName);
        if (ds != null) {
            renderDataSet(renderManager, this, ds, legend, modifierSet, null, -1L, coordinateTransform, graphics);
        }
        return this;
    }

    @Override
    public Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer buffer) throws Exception {
        return renderDisplayBuffer(renderManager, this, buffer);
    }

    // ***************************************************************************
    // Rendering of dataset models, shared with ModelLayer

    /** Finds the dataset of a layer: the one it holds, else the one of the render manager. */
    static DataSet findDataSet(RenderManager renderManager, Layer layer, String name) throws Exception {
        DataSet ds = layer.getDataSet();
        if (ds == null) {
            DataSetGroup group = renderManager.getDataSetManager();
            ds = group == null ? null : group.findDataSet(name);
        }
        if (ds == null) {
            Message.printWarning("DataSetLayer", "Dataset '" + name + "' not found");
        }
        return ds;
    }

    /** Renders a layer into a display buffer: the view buffer of a mono display, or each eye. */
    static Layer renderDisplayBuffer(RenderManager renderManager, Layer layer, DisplayBuffer buffer) throws Exception {
        if (buffer instanceof DisplayBufferMono) {
            ViewGraphics g = new ViewGraphics(((DisplayBufferMono) buffer).getViewBuffer());
            try {
                layer.render(renderManager, g);
            } finally {
                g.dispose();
            }
        } else if (buffer instanceof DisplayBufferStereo) {
            DisplayBufferStereo stereo = (DisplayBufferStereo) buffer;
            for (int eye = 0; eye < 2; eye++) {
                ViewDefinition view = eye == 0 ? stereo.getLeftViewDefinition() : stereo.getRightViewDefinition();
                RenderManager eyeManager = renderManager.copyForView(view);
                ViewGraphics g = new ViewGraphics(eye == 0 ? stereo.getLeftViewBuffer() : stereo.getRightViewBuffer());
                try {
                    layer.render(eyeManager, g);
                } finally {
                    g.dispose();
                }
            }
        }
        return layer;
    }

    /**
     * Renders the models of a dataset with a legend.
     * @param modelId The model to render, or -1 for all.
     */
    static void renderDataSet(RenderManager renderManager, AbstractLayer layer, DataSet ds, Legend layerLegend,
        ModifierSet modifierSet, ModifierSet layoutModifierSet, long modelId, CoordinateTransform transform,
        ViewGraphics graphics) throws Exception {
        if (!layer.isVisibleDataSet(renderManager, ds)) {
            return;
        }
        Legend legend = layerLegend != null ? layerLegend : ds.getLegend();
        if (legend == null) {
            Message.printWarning("DataSetLayer", "Dataset '" + ds.getDataSetName() + "' has no legend");
            return;
        }
        ViewDefinition view = renderManager.getViewDefinition();
        CoordinateTransform ct = transform != null ? transform : ViewTransform.createForDataSet(ds.getDataSetDescription(), view.getCRS());
        layer.prepareForCheckingVisibility(renderManager);
        renderManager.setCurrentLayer(layer);
        renderManager.setCurrentCoordinateTransform(ct);
        try {
            ModelDefinition[] definitions = legend.sortModelDefinitions(ds.getModelDefinitions());
            for (ModelDefinition md : definitions) {
                if (renderManager.isInterrupted()) {
                    return;
                }
                if (modelId >= 0 && md.getId() != modelId) {
                    continue;
                }
                if (!layer.isVisibleModel(renderManager, ds, md)) {
                    continue;
                }
                LegendSetup setup = legend.getForModel(md.getId());
                if (setup == null) {
                    continue;
                }
                ScaleRange scaleLimits = setup.getScaleLimits();
                if (scaleLimits != null && !scaleLimits.isVisible(view)) {
                    continue;
                }
                setup.prepareForRendering(renderManager);
                if (modifierSet != null) {
                    setup.prepareForModifierSet(modifierSet, renderManager);
                }
                if (layoutModifierSet != null) {
                    for (int i = 0; i < setup.getLayoutSetupCount(); i++) {
                        setup.getLayoutSetup(i).getRenderer().prepareForModifierSet(renderManager, layoutModifierSet);
                    }
                }
                ModelIterator iterator = ds.getModel(md.getId(), view, false, true, (AttributeNameList) null);
                try {
                    ObjectRenderer.renderModelIterator(renderManager, ds, iterator, setup, true, true, ct, layer.getZModel(), graphics);
                } finally {
                    iterator.close();
                }
            }
        } finally {
            renderManager.setCurrentLayer(null);
            renderManager.setCurrentCoordinateTransform(null);
        }
    }

    @Override
    public String toString() {
        return "[DataSetLayer:" + dataSetName + "]";
    }
}
