package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.system.client.I_DataSet;

/**
 * A layer drawing the objects of one model of a dataset with the legend of the dataset (or a
 * given legend), with extra modifiers for the objects and for their layouts (labels).
 */
public final class ModelLayer extends AbstractLayer {

    private String dataSetName;
    private final long modelId;
    private I_DataSet dataSet;
    private ModifierSet modifierSet;
    private ModifierSet layoutModifierSet;
    private final Legend legend;

    /**
     * @param dataSetName The name of the dataset.
     * @param modelId The model.
     * @param zModel The Z model of objects without Z (may be null).
     * @param modifierSet Modifiers on top of the legend (may be null).
     * @param legend The legend to draw with instead of the dataset legend (may be null).
     */
    public ModelLayer(String dataSetName, long modelId, ZModel zModel, ModifierSet modifierSet, Legend legend) {
        this.dataSetName = dataSetName;
        this.modelId = modelId;
        this.modifierSet = modifierSet;
        this.legend = legend;
        setZModel(zModel);
    }

    /** @return The model. */
    public long getModelId() {
        return modelId;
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

    /** @param layoutModifierSet The modifiers on top of the layouts (labels) of the legend (may be null). */
    public void setLayoutModifierSet(ModifierSet layoutModifierSet) {
        this.layoutModifierSet = layoutModifierSet;
    }

    @Override
    public boolean isVisibleModel(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition) {
        return modelDefinition.getId() == modelId && super.isVisibleModel(manager, dataSet, modelDefinition);
    }

    @Override
    public void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) throws Exception {
        if (modelDefinition.getId() != modelId) {
            return;
        }
        Legend l = legend != null ? legend : dataSet.getLegend();
        LegendSetup setup = l == null ? null : l.getForModel(modelId);
        ModifierSet[] sets = { setup == null ? null : setup.getModifierSet(), modifierSet };
        for (ModifierSet set : sets) {
            for (int i = 0; set != null && i < set.size(); i++) {
                set.get(i).addUsedModelAttributes(modelDefinition, attributes);
            }
        }
    }

    @Override
    public Layer copy() {
        ModelLayer copy = new ModelLayer(dataSetName, modelId, getZModel(), modifierSet == null ? null : modifierSet.copy(), legend);
        copy.dataSet = dataSet;
        copy.layoutModifierSet = layoutModifierSet == null ? null : layoutModifierSet.copy();
        copySettingsTo(copy);
        return copy;
    }

    @Override
    public Layer changeDataSetName(String newDataSetName) {
        ModelLayer copy = (ModelLayer) copy();
        copy.dataSetName = newDataSetName;
        copy.dataSet = null;
        return copy;
    }

    @Override
    public Layer render(RenderManager renderManager, ViewGraphics graphics) throws Exception {
        DataSet ds = DataSetLayer.findDataSet(renderManager, this, dataSetName);
        if (ds != null) {
            DataSetLayer.renderDataSet(renderManager, this, ds, legend, modifierSet, layoutModifierSet, modelId, null, graphics);
        }
        return this;
    }

    @Override
    public Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer buffer) throws Exception {
        return DataSetLayer.renderDisplayBuffer(renderManager, this, buffer);
    }

    @Override
    public String toString() {
        return "[ModelLayer:" + dataSetName + "," + modelId + "]";
    }
}
