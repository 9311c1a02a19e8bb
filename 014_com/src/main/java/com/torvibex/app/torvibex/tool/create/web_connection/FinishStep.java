package com.torvibex.app.torvibex.tool.create.web_connection;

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
 * Last step of the web connection wizard: the tile map file is written on finish, and the
 * properties of the new dataset may be opened afterwards.
 */
public class FinishStep implements I_WizardStep {

    private final I_Wizard wizard;
    private final ToolAction openPropertiesAction;
    private final String userName = Settings.getLanguage("uif.webresource.wizard.finish.username", "Finish");
    private final String title = Settings.getLanguage("uif.webresource.wizard.finish.title", "Create Web Resource");
    private final String description = Settings.getLanguage("uif.webresource.wizard.finish.description",
            "Press Finish to create the web resource and add it to the dataset list.");
    private final JCheckBox openPropertiesCheckBox;
    private JPanel panel;
    private boolean accessible;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     * @param openPropertiesAction the action opening the properties of the new dataset (may be null)
     */
    public FinishStep(I_Wizard wizard, ToolAction openPropertiesAction) {
        this.wizard = wizard;
        this.openPropertiesAction = openPropertiesAction;
        this.openPropertiesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "uif.webresource.wizard.finish.openproperties", "Open the dataset properties afterwards"), false);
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
