/*
 * Wizard step that lets the user pick a dataset, then one of its models, then one of that model's
 * attribute sets for clustering. The three selection boxes form a chain: each choice is passed
 * into the next box and unlocks its combo, and each change fires a step-state event on the wizard.
 * The step is enabled only once every prerequisite step is completed. It counts as completed once
 * all three choices are present, and later steps read them through getDataSet, getModel and
 * getAttributeSet.
 */
package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.selection.AttributeSetSelectionBox;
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

public final class SelectAttributeSet implements AttributeSetSelectionBox.Listener,
        DataSetModelSelectionBox.Listener, DataSetSelectionBox.Filter,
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
    private AttributeSetSelectionBox attributeSetBox;
    private JPanel panel;

    public SelectAttributeSet(I_Wizard wizard, I_WizardStep[] steps, Application application) {
        this.wizard = wizard;
        this.steps = steps;
        this.application = application;

        panel = WizardStyle.getPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Title
        WizardStyle.stepTitle(panel, getUserName());
        // DataSet
        WizardStyle.label(panel, OrbitComponents
                .createLabel(Settings.getLanguage("wizard.selectsource.dataset", "Select Dataset to be clustered:")), 10);
        dataSetBox = new DataSetSelectionBox(application.getDataSetList(), this);
        dataSetBox.setFilter(this);
        WizardStyle.component(panel, dataSetBox.getComponent(), 5, 0.5f);
        // Model
        WizardStyle.label(panel, OrbitComponents
                .createLabel(Settings.getLanguage("wizard.selectsource.model", "Select Model:")), 15);
        modelBox = new DataSetModelSelectionBox(this);
        // The model and attribute-set combos start disabled so the user has to choose top-down;
        // the listener callbacks unlock each level once the level above it is filled.
        modelBox.getComboBox().setEnabled(false);
        WizardStyle.component(panel, modelBox.getComponent(), 5, 0.5f);
        // Attribute Set
        WizardStyle.label(panel, OrbitComponents
                .createLabel(Settings.getLanguage("wizard.selectsource.attributeset", "Select the Attribute Set to be clustered:")), 15);
        attributeSetBox = new AttributeSetSelectionBox(this);
        attributeSetBox.getComboBox().setEnabled(false);
        WizardStyle.component(panel, attributeSetBox.getComponent(), 5, 0.5f);
        // End Space
        WizardStyle.label(panel, OrbitComponents.createLabel(" "), 10);
    }


    public String getUserName() {
        return Settings.getLanguage("wizard.selectsource.name", "Select Source");
    }


    public String getDescription() {
        return Settings.getLanguage("wizard.selectsource.description", "Select the source dataset and model");
    }


    public JComponent getComponent() {
        return panel;
    }


    public JComponent getHelpComponent() {
        return null;
    }


    public boolean isEnabled() {
        // A null or empty array leaves the step enabled; otherwise the first incomplete step, e.g.
        // the second of two, makes this return false.
        if (steps != null) {
            for (int i = 0; i < steps.length; i++) {
                if (!steps[i].isCompleted()) {
                    return false;
                }
            }
        }
        return true;
    }


    public boolean isCompleted() {
        // The dataset is read from the model box, not the dataset box, so it is the one the chosen
        // model belongs to.
        if (modelBox.getDataSet() != null && modelBox.getModel() != null
                && attributeSetBox.getAttributeSetDefinition() != null) {
            return true;
        }
        return false;
    }


    public void activatedStep() {
    }


    public void dataSetSelected(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        modelBox.setDataSet(dataSet);
        modelBox.getComboBox().setEnabled(dataSet != null);
        // An attribute set chosen for the previous dataset's model would no longer match, so the
        // box is cleared and locked until a new model is picked.
        attributeSetBox.clearModel();
        attributeSetBox.getComboBox().setEnabled(false);
        // Signals that isCompleted may have changed, since the model and attribute set were just
        // reset.
        wizard.getEventManager().fireStepStatesChange();
    }


    public void modelSelected(DataSetModelSelectionBox dataSetModelSelectionBox, I_DataSet dataSet,
            ModelDefinition modelDefinition) {
        attributeSetBox.setModel(dataSet, modelDefinition);
        // A null model keeps the attribute-set combo locked, which also keeps isCompleted false.
        attributeSetBox.getComboBox().setEnabled(modelDefinition != null);
        wizard.getEventManager().fireStepStatesChange();
    }


    public void attributeSetSelected(AttributeSetSelectionBox attributeSetSelectionBox, I_DataSet dataSet,
            ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition) {
        // No box depends on the attribute set, so the only work is to let the wizard re-check step
        // states.
        wizard.getEventManager().fireStepStatesChange();
    }


    public I_DataSet getDataSet() {
        return modelBox.getDataSet();
    }


    public ModelDefinition getModel() {
        return modelBox.getModel();
    }


    public AttributeSetDefinition getAttributeSet() {
        return attributeSetBox.getAttributeSetDefinition();
    }


    public boolean displayDataSet(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        // Only local datasets are offered in the dataset list.
        return dataSet.isLocal();
    }
}
