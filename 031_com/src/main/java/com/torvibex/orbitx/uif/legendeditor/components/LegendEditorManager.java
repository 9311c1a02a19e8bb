package com.torvibex.orbitx.uif.legendeditor.components;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Holds the legend being edited (a copy of the legend of a data set) and the selected model,
 * and keeps the parts of the legend editor informed. The copy is written back to the data set
 * by {@link #applyLegend(boolean)}.
 */
public final class LegendEditorManager implements I_ModifierSetEditorListener, SequencePanel.SelectionListener {

    private final UIFDesktop desktop;
    private final Component parentComponent;
    private final EditorContext context;
    private final ArrayList<I_LegendEditorComponent> components = new ArrayList<I_LegendEditorComponent>();
    private final SequencePanel sequencePanel;

    private I_DataSet dataSet;
    private Legend legend;
    private Long modelId;

    /**
     * @param desktop the desktop of the application
     * @param parentComponent the component dialogs of the editor are shown over
     */
    public LegendEditorManager(UIFDesktop desktop, Component parentComponent) {
        this.desktop = desktop;
        this.parentComponent = parentComponent;
        this.context = new EditorContext(desktop.getViewportComponent());
        this.context.addListener(this);
        this.sequencePanel = new SequencePanel(this);
        this.sequencePanel.addSelectionListener(this);
    }

    public UIFDesktop getDesktop() {
        return desktop;
    }

    /** Get the component dialogs of the editor are shown over. */
    public Component getParentComponent() {
        return parentComponent;
    }

    /** Get the context shared by the modifier set editors of the legend editor. */
    public EditorContext getModifierSetEditorContext() {
        return context;
    }

    /** Get the panel ordering the models of the legend. */
    public SequencePanel getSequencePanel() {
        return sequencePanel;
    }

    /** Register a part of the editor; it is told of every change from now on. */
    public void addEditorComponent(I_LegendEditorComponent component) {
        components.add(component);
    }

    /** Get the data set edited (may be null). */
    public I_DataSet getDataSet() {
        return dataSet;
    }

    /** Get the legend being edited (may be null). */
    public Legend getLegend() {
        return legend;
    }

    /** Get the setup of the selected model (null when no model is selected). */
    public LegendSetup getLegendSetup() {
        if (legend == null || modelId == null) {
            return null;
        }
        return legend.getForModel(modelId.longValue());
    }

    /** Get the definition of the selected model (null when no model is selected). */
    public ModelDefinition getModelDefinition() {
        if (dataSet == null || modelId == null) {
            return null;
        }
        try {
            return dataSet.getModelDefinition(modelId.longValue());
        } catch (Exception e) {
            Message.printError("LegendEditorManager", e, "Error while getting the model definition");
            return null;
        }
    }

    /**
     * Edit the legend of a data set: a copy of its legend, or a default legend when it has none.
     * The first model of the legend is selected.
     */
    public void setDataSet(I_DataSet dataSet) {
        this.dataSet = dataSet;
        this.legend = null;
        this.modelId = null;
        if (dataSet != null && !dataSet.isClosed()) {
            try {
                Legend current = dataSet.getLegend();
                legend = (current != null) ? current.copy()
                        : Legend.createDefault(dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
                if (legend.size() > 0) {
                    modelId = Long.valueOf(legend.get(legend.size() - 1).getModelId());
                }
            } catch (Exception e) {
                Message.printError("LegendEditorManager", e, "Error while reading the legend of '"
                        + dataSet.getDataSetName() + "'");
            }
        }
        sequencePanel.updateSequenceList();
        for (I_LegendEditorComponent component : copyComponents()) {
            component.dataSetChanged();
            component.legendChanged();
            component.modelChanged();
            component.modifierSetChanged();
        }
    }

    /** Select a model of the legend (null for none). */
    private void selectModel(Long modelId) {
        if (modelId == null ? this.modelId == null : modelId.equals(this.modelId)) {
            return;
        }
        this.modelId = modelId;
        for (I_LegendEditorComponent component : copyComponents()) {
            component.modelChanged();
            component.modifierSetChanged();
        }
    }

    /**
     * Write the edited legend to the data set, which then draws with it. Only a data set whose
     * display can be edited takes it.
     *
     * @param save true to also write it to the legend file of the data set, when it has one
     */
    public void applyLegend(boolean save) {
        if (dataSet == null || legend == null || dataSet.isClosed()) {
            return;
        }
        for (I_LegendEditorComponent component : copyComponents()) {
            component.applyRequested();
        }
        if (!dataSet.isDisplayEditable()) {
            Message.printWarning("LegendEditorManager", "The legend of '" + dataSet.getDataSetName() + "' cannot be edited");
            return;
        }
        try {
            dataSet.setLegend(legend.copy());
            String fileName = dataSet.getLegendFileName();
            if (save && fileName != null) {
                LegendStore.writeLegend(fileName, legend.getName(), legend, false);
            }
        } catch (Exception e) {
            Message.printError("LegendEditorManager", e, "Error while applying the legend of '"
                    + dataSet.getDataSetName() + "'");
        }
    }

    /** The sequence panel selected a model. */
    @Override
    public void modelSelected(Long modelId) {
        selectModel(modelId);
    }

    /**
     * A modifier set editor changed a modifier: the parts are told when it belongs to the
     * selected model's style.
     */
    @Override
    public void modifierChanged(I_ModifierSetEditor editor, String name) {
        LegendSetup setup = getLegendSetup();
        if (setup == null || editor.getModifierSet() != setup.getModifierSet()) {
            return;
        }
        for (I_LegendEditorComponent component : copyComponents()) {
            component.modifierChanged(name);
        }
    }

    private I_LegendEditorComponent[] copyComponents() {
        return components.toArray(new I_LegendEditorComponent[0]);
    }

}
