package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The last step of the create wizard: the data set is created on finish, and its properties may
 * be opened afterwards.
 */
public final class FinishStep implements I_WizardStep {

    private final I_Wizard wizard;
    private final ToolAction openPropertiesAction;
    private final String userName;
    private final String description;
    private final JCheckBox openPropertiesCheckBox;
    private JPanel panel;
    private boolean accessible;

    /**
     * @param wizard the wizard
     * @param openPropertiesAction the action opening the properties of the selected data set
     */
    public FinishStep(I_Wizard wizard, ToolAction openPropertiesAction) {
        this.wizard = wizard;
        this.openPropertiesAction = openPropertiesAction;
        this.userName = Settings.getLanguage("uif.createwizard.finish.username", "Finish");
        this.description = Settings.getLanguage("uif.createwizard.finish.description",
                "Press Finish to create the dataset and add it to the dataset list.");
        this.openPropertiesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "uif.createwizard.finish.openproperties", "Open the dataset properties afterwards"), false);
    }

    /** Get the action opening the properties of the created data set. */
    public ToolAction getOpenPropertiesAction() {
        return openPropertiesAction;
    }

    /** Return true if the user asked to open the properties of the created data set. */
    public boolean isOpenPropertiesChecked() {
        return openPropertiesAction != null && openPropertiesCheckBox.isSelected();
    }

    /** Reset the step: the properties are not opened unless asked. */
    public void clearStep() {
        openPropertiesCheckBox.setSelected(false);
    }

    /** Make the step reachable or not (it needs a completed data set step). */
    public void setAccessible(boolean accessible) {
        if (this.accessible != accessible) {
            this.accessible = accessible;
            wizard.getEventManager().fireStepStatesChange();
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
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, userName);
            WizardStyle.text(panel, description, 8);
            if (openPropertiesAction != null) {
                WizardStyle.component(panel, openPropertiesCheckBox);
            }
        }
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return accessible;
    }

    @Override
    public boolean isCompleted() {
        return accessible;
    }

    @Override
    public void activatedStep() {
        wizard.getEventManager().fireCanFinish(accessible);
    }

}
