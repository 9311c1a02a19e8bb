/*
 * Provides the wizard step where the user reviews the columns of an existing table in an attribute
 * editor. The editor is created lazily in getComponent. Because of that, getComponent must run
 * before any method that uses the editor: getAttributeList, createWindow, clearStep and
 * activatedStep. When the step is entered from step index 0, the editor is reloaded with the
 * columns from the resource step. Leaving and coming back from a later step keeps the user's
 * edits. The attribute list it returns leaves out the object-ID attribute and the spatial
 * attributes.
 */
package com.torvibex.app.torvibex.tool.create.database_connection;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.tool.sql.OrbitSQL;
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

public class ConfigurationStep implements I_WizardStep {

    private final String logName = "ConfigurationStep";
    private String userName = Settings.getLanguage("uif.databaseconnection.wizard.configuration.username", "Attributes");
    private String title = Settings.getLanguage("uif.databaseconnection.wizard.configuration.title", "Attribute Component");
    private String description = Settings.getLanguage("uif.databaseconnection.wizard.configuration.description", "Overview attributes in existing table");
    private boolean enabled;
    private boolean completed;
    private I_Wizard wizard;
    private JPanel panel;
    private ResourceStep resourceStep;
    private AttributeEditor2 attributeEditor;

    public ConfigurationStep(I_Wizard wizard, ResourceStep resourceStep) {
        this.wizard = wizard;
        this.resourceStep = resourceStep;
    }

    public ArrayList<AttributeDefinition> getAttributeList() {
        // The editor's list is copied into a new one, so the filtering never changes the editor's
        // own list.
        ArrayList<AttributeDefinition> gotAttrDefs = attributeEditor.getAttributeList();
        ArrayList<AttributeDefinition> attrDefs = new ArrayList<AttributeDefinition>();
        // Removes the OGOBJID attribute and the spatial attributes
        for (int i = 0; i < gotAttrDefs.size(); i++) {
            AttributeDefinition attrDef = gotAttrDefs.get(i);
            String attributeName = attrDef.getName();
            // Keeps an attribute only if it is neither the object-ID attribute nor spatial. For
            // example, with three attributes where the first is the object ID and the second is
            // spatial, only the third is returned; the original order is kept.
            if (!SystemAttributes.isNameOgObjId(attributeName)) {
                if (!OrbitSQL.isSpatialAttribute(attributeName)) {
                    attrDefs.add(attrDef);
                }
            }
        }
        return attrDefs;
    }

    public void createWindow(Window parent) {
        // The editor exists only after getComponent has run.
        attributeEditor.createWindow(parent);
    }

    public void clearStep() {
        attributeEditor.clearEditor();
    }

    public void setAccessible(boolean value) {
        // Enabled and completed always receive the same value, so the step is either fully open or
        // fully closed.
        enabled = value;
        completed = value;
        // Telling the event manager lets the wizard refresh how it shows each step's state.
        wizard.getEventManager().fireStepStatesChange();
    }

    // implements the I_WizardStep interface
    public String getUserName() {
        return userName;
    }

    public String getDescription() {
        return description;
    }

    public JComponent getComponent() {
        // The panel is built on the first call and reused after that. The attribute editor is
        // created inside this block, so it does not exist before the step is first shown.
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, title);
            WizardStyle.text(panel, description, 8);
            attributeEditor = new AttributeEditor2(true, true);
            JPanel panelEditor = OrbitComponents.createPanel();
            panelEditor.add(attributeEditor.getComponent());
            WizardStyle.component(panel, panelEditor);
        }
        return panel;
    }

    public JComponent getHelpComponent() {
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void activatedStep() {
        // Columns are reloaded only when the previous step was index 0, the resource step.
        // Arriving from index 2 leaves the editor's content untouched.
        int stepIndex = wizard.getStepList().getPreviousStepIndex();
        switch (stepIndex) {
            case 0:
                attributeEditor.setEditor(resourceStep.getColumns());
                break;
            default:
                break;
        }
    }
}
