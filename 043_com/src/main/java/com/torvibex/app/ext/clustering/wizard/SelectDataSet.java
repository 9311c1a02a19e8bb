/*
 * Wizard step that asks the user for one local dataset whose extent the cluster overlay will use.
 * A single dataset selection box lists only local datasets and reports each choice back here,
 * which fires a step-state event on the wizard. The step counts as completed once a dataset is
 * chosen and exposes it through getDataSet. It becomes enabled only after every prerequisite step
 * passed in is completed.
 */
package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.selection.DataSetSelectionBox;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class SelectDataSet implements DataSetSelectionBox.Filter,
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
    private JPanel panel;

    public SelectDataSet(I_Wizard wizard, I_WizardStep[] steps, Application application) {
        this.wizard = wizard;
        this.steps = steps;
        this.application = application;

        panel = WizardStyle.getPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Title
        WizardStyle.stepTitle(panel, getUserName());
        // DataSet
        WizardStyle.label(panel, OrbitComponents
                .createLabel(Settings.getLanguage("wizard.selectsource.select_extent.dataset", "Select Dataset for Cluster Overlay Extent:")), 10);
        dataSetBox = new DataSetSelectionBox(application.getDataSetList(), this);
        dataSetBox.setFilter(this);
        WizardStyle.component(panel, dataSetBox.getComponent(), 5, 0.5f);
    }


    public String getUserName() {
        return Settings.getLanguage("wizard.selectsource.select_extent", "Select Extent");
    }


    public String getDescription() {
        return Settings.getLanguage("wizard.selectsource.select_extent.description", "Select Cluster Overlay Extent by Dataset");
    }


    public JComponent getComponent() {
        return panel;
    }


    public JComponent getHelpComponent() {
        return null;
    }


    public boolean isEnabled() {
        // With steps null or empty the loop never fails, so the step is enabled; the first
        // incomplete entry returns false at once.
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
        // Unlike the two-level steps, the dataset comes straight from the dataset box.
        if (dataSetBox.getDataSet() != null) {
            return true;
        }
        return false;
    }


    public void activatedStep() {
    }


    public void dataSetSelected(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        // No other box depends on the dataset, so the only work is to let the wizard re-check
        // completion.
        wizard.getEventManager().fireStepStatesChange();
    }


    public I_DataSet getDataSet() {
        return dataSetBox.getDataSet();
    }


    public boolean displayDataSet(DataSetSelectionBox dataSetSelectionBox, I_DataSet dataSet) {
        // Non-local datasets are hidden from the box.
        return dataSet.isLocal();
    }
}
