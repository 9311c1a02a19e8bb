package com.torvibex.app.torvibex.tool.create.database_resource;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.uif.datasetproperties.create.AttributeEditor2;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Second step of the database resource wizard: the attributes (columns) of the new table. It opens
 * with the attributes the preset chosen in the resource step needs (symbol, measure and detection
 * attributes); the user may add, change and remove attributes.
 */
public class ConfigurationStep implements I_WizardStep {

    private final String userName = Settings.getLanguage("uif.databaseresource.wizard.configuration.username", "Attributes");
    private final String title = Settings.getLanguage("uif.databaseresource.wizard.configuration.title", "Attribute Component");
    private final String description = Settings.getLanguage("uif.databaseresource.wizard.configuration.description",
            "List the attributes of the new table");
    private final I_Wizard wizard;
    private final ResourceStep resourceStep;
    // Spaces are not allowed in column names.
    private final AttributeEditor2 attributeEditor = new AttributeEditor2(true);
    private JPanel panel;
    private boolean accessible;
    // The preset the list was last filled for.
    private String filledPreset;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     * @param resourceStep the step choosing the preset and spatial type of the resource
     */
    public ConfigurationStep(I_Wizard wizard, ResourceStep resourceStep) {
        this.wizard = wizard;
        this.resourceStep = resourceStep;
    }

    /**
     * Create the windows of the attribute editor, owned by a window.
     *
     * @param parent the owner window
     */
    public void createWindow(Window parent) {
        attributeEditor.createWindow(parent);
    }

    /**
     * @return the attributes listed by the user (AttributeDefinition elements)
     */
    public ArrayList<AttributeDefinition> getAttributeList() {
        return new ArrayList<AttributeDefinition>(attributeEditor.getAttributeList());
    }

    /**
     * Reset the list to the attributes of the chosen preset.
     */
    public void clearStep() {
        fillFromPreset();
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

    /* Fill the editor with the attributes of the preset. */
    private void fillFromPreset() {
        attributeEditor.setEditor(resourceStep.isSymbolsDataSetSelected(), resourceStep.isStandardDataSetSelected(),
                resourceStep.getSelectedFeatureDetector(), resourceStep.getSpatialType());
        filledPreset = currentPreset();
    }

    /* A text telling the preset chosen in the resource step apart from others. */
    private String currentPreset() {
        return resourceStep.isSymbolsDataSetSelected() + "/" + resourceStep.isStandardDataSetSelected() + "/"
                + resourceStep.getSelectedFeatureDetector() + "/" + resourceStep.getSpatialType();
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
            JPanel editorPanel = OrbitComponents.createPanel();
            editorPanel.add(attributeEditor.getComponent());
            WizardStyle.component(panel, editorPanel);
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
     * When another preset was chosen in the resource step the list follows it; otherwise the
     * user's changes are kept.
     */
    @Override
    public void activatedStep() {
        if (!currentPreset().equals(filledPreset)) {
            fillFromPreset();
        }
    }
}
