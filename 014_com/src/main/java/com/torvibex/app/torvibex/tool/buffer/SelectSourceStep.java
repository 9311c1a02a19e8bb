package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.FenceTool;
import com.torvibex.orbitx.uif.util.selection.DataSetModelSelectionBox;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Buffer wizard step choosing what is buffered: the fence drawn on the map (source 1), the
 * selected objects (source 3) or a model of a dataset (source 4). The step is complete when the
 * chosen source holds something.
 */
public class SelectSourceStep extends AbstractWizardStep implements FenceTool.Listener, DataSetModelSelectionBox.Listener,
        ActionListener {

    /** The fence is buffered. */
    public static final int SOURCE_FENCE = 1;
    /** The selected objects are buffered. */
    public static final int SOURCE_SELECTION = 3;
    /** A model of a dataset is buffered. */
    public static final int SOURCE_DATASET = 4;

    /**
     * Told which source is chosen.
     */
    public interface Listener {

        /**
         * @param source the chosen source (SOURCE_FENCE, SOURCE_SELECTION or SOURCE_DATASET)
         */
        void sourceSet(int source);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final ObjectList objectList;
    private final FenceTool fenceTool;
    private final JRadioButton fenceRadio;
    private final JRadioButton selectionRadio;
    private final JRadioButton dataSetRadio;
    private final DataSetModelSelectionBox dataSetBox;

    /**
     * @param wizard the buffer wizard
     * @param toolAction the action that opened the wizard
     * @param dataSetList the list of datasets to choose from
     * @param objectList the selected objects
     * @param fenceTool the fence tool whose fence may be buffered
     * @param dataSetEditor the dataset editor of the map
     * @param application the application
     * @param name the name of the wizard
     */
    public SelectSourceStep(I_Wizard wizard, ToolAction toolAction, DataSetList dataSetList, ObjectList objectList,
            FenceTool fenceTool, DataSetEditor dataSetEditor, Application application, String name) {
        super(wizard, Settings.getLanguage("uif.bufferwizard.source.username", "Source"),
                Settings.getLanguage("uif.bufferwizard.source.title", "Select what to buffer"));
        this.objectList = objectList;
        this.fenceTool = fenceTool;

        fenceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.source.fence", "Fence"));
        selectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.source.selection",
                "Selected objects"));
        dataSetRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.source.dataset",
                "All objects of a dataset"));
        ButtonGroup group = new ButtonGroup();
        group.add(fenceRadio);
        group.add(selectionRadio);
        group.add(dataSetRadio);
        fenceRadio.setSelected(true);
        fenceRadio.addActionListener(this);
        selectionRadio.addActionListener(this);
        dataSetRadio.addActionListener(this);

        dataSetBox = new DataSetModelSelectionBox(dataSetList, this, true);
        dataSetBox.setHideImageTypes(true);
        dataSetBox.setHidePointCloudTypes(true);

        JPanel choices = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        choices.add(fenceRadio, VerticalLayout.place(0));
        choices.add(selectionRadio, VerticalLayout.place(5));
        choices.add(dataSetRadio, VerticalLayout.place(5));
        choices.add(dataSetBox.getComboBox(), VerticalLayout.place(2));

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, Settings.getLanguage("uif.bufferwizard.source.description",
                "Buffer the fence, the selected objects or a whole dataset."), 5);
        WizardStyle.component(panel, choices);
        setComponent(panel);
    }

    /**
     * @param listener told which source is chosen
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Start the step: the current source is announced.
     */
    public void start() {
        sourceChanged();
    }

    /**
     * Forget the chosen dataset.
     */
    public void clear() {
        dataSetBox.clearDataSet();
        checkCompleted();
    }

    @Override
    public void activatedStep() {
        super.activatedStep();
        sourceChanged();
    }

    /**
     * @return the chosen source (SOURCE_FENCE, SOURCE_SELECTION or SOURCE_DATASET)
     */
    public int getSource() {
        if (selectionRadio.isSelected()) {
            return SOURCE_SELECTION;
        }
        if (dataSetRadio.isSelected()) {
            return SOURCE_DATASET;
        }
        return SOURCE_FENCE;
    }

    /**
     * @return the chosen dataset (dataset source), or null
     */
    public I_DataSet getSelectedDataset() {
        return dataSetBox.getDataSet();
    }

    /**
     * @return the chosen model (dataset source), or null
     */
    public ModelDefinition getSelectedModelDefinition() {
        return dataSetBox.getModel();
    }

    /**
     * @return the selected objects
     */
    public ObjectList getSelection() {
        return objectList;
    }

    /**
     * @return the fence tool
     */
    public FenceTool getFenceTool() {
        return fenceTool;
    }

    @Override
    public void changedFence(FenceTool tool) {
        checkCompleted();
    }

    @Override
    public void modelSelected(DataSetModelSelectionBox modelBox, I_DataSet dataSet, ModelDefinition model) {
        sourceChanged();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        sourceChanged();
    }

    /** Announce the source and update the state. */
    private void sourceChanged() {
        dataSetBox.getComboBox().setEnabled(dataSetRadio.isSelected());
        int source = getSource();
        for (Listener listener : listeners) {
            listener.sourceSet(source);
        }
        checkCompleted();
    }

    /** The step is complete when the chosen source holds something. */
    private void checkCompleted() {
        int source = getSource();
        boolean complete;
        if (source == SOURCE_SELECTION) {
            complete = objectList.size() > 0;
        }
        else if (source == SOURCE_DATASET) {
            complete = getSelectedDataset() != null && getSelectedModelDefinition() != null;
        }
        else {
            complete = fenceTool.getObject() != null;
        }
        setCompleted(complete);
    }
}
