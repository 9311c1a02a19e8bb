package com.torvibex.app.ext.kerneldensity;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * First step: the source of the kernel density, a model of a dataset open in the application.
 * The density is made of the centroids of the model's objects. The dataset selected in the
 * dataset list is proposed first.
 */
public class SourceStep implements I_WizardStep, ActionListener {

    private final String userName = Settings.getLanguage("kerneldensity.wizard.step1.username", "Source");
    private final String description = Settings.getLanguage("kerneldensity.wizard.step1.description", "Select the source of the kernel density");

    private final I_Wizard wizard;
    private final DataSetList dataSetList;
    private final Application application;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    private JPanel component;
    private JComboBox<ItemHolder> dataSetCombo;
    private JComboBox<ItemHolder> modelCombo;
    private boolean completed;

    /**
     * Create the step.
     *
     * @param wizard      the wizard of the step
     * @param dataSetList the dataset list of the application (may be null)
     * @param application the application whose datasets are offered
     */
    public SourceStep(I_Wizard wizard, DataSetList dataSetList, Application application) {
        this.wizard = wizard;
        this.dataSetList = dataSetList;
        this.application = application;
    }

    /**
     * Add a listener told when the source is chosen or no longer chosen.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * @return the dataset chosen, or null
     */
    public I_DataSet getDataSet() {
        ItemHolder holder = (dataSetCombo == null) ? null : (ItemHolder) dataSetCombo.getSelectedItem();
        return (holder == null) ? null : (I_DataSet) holder.getObject();
    }

    /**
     * @return the id of the model chosen, or -1 when none is chosen
     */
    public long getModelId() {
        ItemHolder holder = (modelCombo == null) ? null : (ItemHolder) modelCombo.getSelectedItem();
        return (holder == null) ? -1L : ((ModelDefinition) holder.getObject()).getId();
    }

    /** Fill the dataset combo with the datasets of the application, the selected one first chosen. */
    private void fillDataSets() {
        I_DataSet previous = getDataSet();
        DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
        ItemHolder chosen = null;
        String selectedName = selectedDataSetName();
        for (I_DataSet dataSet : application.getOrbitClient().listDataSets()) {
            ItemHolder holder = new ItemHolder(dataSet, dataSet.getDataSetName());
            model.addElement(holder);
            /* The previous choice stays; else the dataset selected in the list. */
            if ((dataSet == previous) || ((chosen == null) && dataSet.getDataSetName().equals(selectedName))) {
                chosen = holder;
            }
        }
        if (chosen != null) {
            model.setSelectedItem(chosen);
        }
        dataSetCombo.setModel(model);
        fillModels();
    }

    /** The name of the dataset selected in the dataset list, or null. */
    private String selectedDataSetName() {
        if (dataSetList == null) {
            return null;
        }
        DataSetListItem item = dataSetList.getSelected();
        return (item instanceof DataSetItem) ? ((DataSetItem) item).getDataSetName() : null;
    }

    /** Fill the model combo with the models of the chosen dataset. */
    private void fillModels() {
        DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
        I_DataSet dataSet = getDataSet();
        if (dataSet != null) {
            try {
                for (ModelDefinition definition : dataSet.getModelDefinitions()) {
                    model.addElement(new ItemHolder(definition, definition.getName()));
                }
            } catch (Exception e) {
                Message.printError("SourceStep", e, "Unable to list the models of dataset '" + dataSet.getDataSetName() + "'");
            }
        }
        modelCombo.setModel(model);
        updateState();
    }

    /** The step is completed once a dataset and a model are chosen; the listeners are told. */
    private void updateState() {
        completed = (getDataSet() != null) && (getModelId() >= 0);
        for (Listener listener : listeners) {
            listener.sourceSet(completed);
        }
        wizard.getEventManager().fireStepStatesChange();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == dataSetCombo) {
            fillModels();
        } else if (e.getSource() == modelCombo) {
            updateState();
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        if (component == null) {
            component = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(component);
            WizardStyle.stepTitle(component, description);
            dataSetCombo = OrbitComponents.createComboBox();
            dataSetCombo.addActionListener(this);
            modelCombo = OrbitComponents.createComboBox();
            modelCombo.addActionListener(this);
            WizardStyle.subTitle(component, Settings.getLanguage("kerneldensity.wizard.step1.dataset", "Dataset"));
            WizardStyle.component(component, dataSetCombo);
            WizardStyle.subTitle(component, Settings.getLanguage("kerneldensity.wizard.step1.model", "Model"));
            WizardStyle.component(component, modelCombo);
            fillDataSets();
        }
        return component;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    /** The datasets are listed again each time the step is shown. */
    @Override
    public void activatedStep() {
        getComponent();
        fillDataSets();
    }

    /**
     * Listener of the source choice.
     */
    public interface Listener {

        /**
         * The source was chosen, or is no longer chosen.
         *
         * @param set true when a dataset and a model are chosen
         */
        void sourceSet(boolean set);
    }
}
