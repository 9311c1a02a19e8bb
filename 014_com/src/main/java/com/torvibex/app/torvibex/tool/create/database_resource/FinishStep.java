package com.torvibex.app.torvibex.tool.create.database_resource;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Last step of the database resource wizard. The table and its resource are written on finish; the
 * properties of the new dataset may be opened afterwards. A table column named as one of the
 * columns the resource adds itself (object id, spatial columns) blocks the finish.
 */
public class FinishStep implements I_WizardStep {

    private final I_Wizard wizard;
    private final DatabaseResourceWizard resourceWizard;
    private final ToolAction openPropertiesAction;
    private final String userName = Settings.getLanguage("uif.databaseresource.wizard.finish.username", "Finish");
    private final String title = Settings.getLanguage("uif.databaseresource.wizard.finish.title", "Create Resource");
    private final String description = Settings.getLanguage("uif.databaseresource.wizard.finish.description",
            "Press Finish to create the database resource and add it to the dataset list.");
    private final String requiredMessage = Settings.getLanguage("uif.databaseresource.wizard.finish.required",
            "An attribute has the name of a required column; rename or remove it first.");
    private final JCheckBox openPropertiesCheckBox;
    private final JLabel messageLabel;
    private JPanel panel;
    private boolean accessible;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     * @param resourceWizard the wizard whose attribute list is checked before finishing
     * @param openPropertiesAction the action opening the properties of the new dataset (may be null)
     */
    public FinishStep(I_Wizard wizard, DatabaseResourceWizard resourceWizard, ToolAction openPropertiesAction) {
        this.wizard = wizard;
        this.resourceWizard = resourceWizard;
        this.openPropertiesAction = openPropertiesAction;
        this.openPropertiesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "uif.databaseresource.wizard.finish.openproperties", "Open the dataset properties afterwards"), false);
        this.messageLabel = OrbitComponents.createLabel("");
    }

    /**
     * @return the action opening the properties of the new dataset
     */
    public ToolAction getOpenPropertiesAction() {
        return openPropertiesAction;
    }

    /**
     * @return true if the user asked to open the properties of the new dataset
     */
    public boolean isOpenPropertiesChecked() {
        return openPropertiesAction != null && openPropertiesCheckBox.isSelected();
    }

    /**
     * Reset the step: the properties are not opened unless asked.
     */
    public void clearStep() {
        openPropertiesCheckBox.setSelected(false);
        messageLabel.setText("");
    }

    /**
     * Make the step reachable or not; it follows the completion of the resource step.
     *
     * @param accessible true when the step can be reached
     */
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
        // Built once, on the first call.
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, title);
            WizardStyle.text(panel, description, 8);
            if (openPropertiesAction != null) {
                WizardStyle.component(panel, openPropertiesCheckBox);
            }
            WizardStyle.component(panel, messageLabel);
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

    /**
     * Finishing is allowed only when no attribute takes the name of a required column.
     */
    @Override
    public void activatedStep() {
        boolean clash = resourceWizard.checkExistingRequiredAttributes();
        messageLabel.setText(clash ? requiredMessage : "");
        wizard.getEventManager().fireCanFinish(accessible && !clash);
    }
}
