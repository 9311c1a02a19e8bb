/*
 * Wizard step that picks an overlay: a local dataset and then one of its models. The dataset box
 * reports each choice here, which passes the dataset to the model box and unlocks its combo. Each
 * dataset or model change fires a step-state event on the wizard. The step is completed once the
 * model box holds both a dataset and a model, which later steps read through getDataSet and
 * getModel. It is enabled only when all prerequisite steps are completed.
 */
package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.selection.DataSetModelSelectionBox;
import com.torvibex.orbitx.uif.util.selection.DataSetSelectionBox;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class SelectModel implements DataSetModelSelectionBox.Listener, DataSetSelectionBox.Filter,
        DataSetSelectionBox.Listener, I_WizardStep {

    private I_Wizard wizard;
    /**
     * Prerequisite steps checked by isEnabled; a null array means there are none.
     */
    private I_WizardStep[] steps;

    /**
     * Only used in the constructor to fetch the dataset list.
     */
    private Application application;

    private DataSetSelectionBox dataSetBox;
    private DataSetModelSelectionBox modelBox;
    private JPanel panel;

    public SelectModel(I_Wizard wizard, I_WizardStep[] steps, Application application) {
        this.wizard = wizard;
        this.steps = steps;
        this.application = application;

        panel = WizardStyle.getPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Title
        WizardStyle.stepTitle(panel, getUserName());
        // DataSet
        WizardStyle.label(panel, OrbitComponents
                .createLabel(Settings.getLanguage("wizard.selectsource.select_overlay.dataset", "Select Dataset:")), 10);
        dataSetBox = new DataSetSelectionBox(application.getDataSetList(), this);
        dataSetBox.setFilter(this);
        WizardStyle.component(panel, dataSetBox.getComponent(), 5, 0.5f);
        // Model
        WizardStyle.label(panel, OrbitComponents
                .createLabel(Settings.getLanguage("wizard.selectsource.select_overlay.model", "Select Model:")), 15);
        modelBox = new DataSetModelSelectionBox(this);
        // Stays locked until a non-null dataset arrives in dataSetSelected.
        modelBox.getComboBox().setEnabled(false);
        WizardStyle.component(panel, modelBox.getComponent(), 5, 0.5f);
    }


    public String getUserName() {
        return Settings.getLanguage("wizard.selectsource.select_overlay", "Select Overlay");
    }


    public String getDescription() {
        return Settings.getLanguage("wizard.selectsource.select_overlay.description", "Select the overlay dataset and model");
    }


    public JComponent getComponent() {
        return panel;
    }


    public JComponent getHelpComponent() {
        return null;
    }


    public boolean isEnabled() {
        if (steps != null) {
            // Stops at the first incomplete prerequisite; a null or empty array leaves the step
            // enabled.
            for (int i = 0; i < steps.length; i++) {
                if (!steps[i].isCompleted()) {
                    return false;
                }
            }
        }
        return true;
    }


    public boolean isCompleted() {
        // Both values come from the model box, so the dataset returned is the one the model was
        // listed for.
        if (modelBox.getDataSet() != null && modelBox.getModel() != null) {
            return true;
        }
        return false;
    }


    public void activatedStep() {
    }


    public void dataSetSelected(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        modelBox.setDataSet(dataSet);
        // A null dataset choice locks the model combo again.
        modelBox.getComboBox().setEnabled(dataSet != null);
        wizard.getEventManager().fireStepStatesChange();
    }


    public boolean displayDataSet(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        return dataSet.isLocal();
    }


    public void modelSelected(DataSetModelSelectionBox dataSetModelSelectionBox, I_DataSet dataSet,
            ModelDefinition modelDefinition) {
        // Only needed to refresh step states, as no further box depends on the model.
        wizard.getEventManager().fireStepStatesChange();
    }


    public I_DataSet getDataSet() {
        return modelBox.getDataSet();
    }


    public ModelDefinition getModel() {
        return modelBox.getModel();
    }
}
