/*
 * Runs a four-step wizard that selects a theme, edits its information, edits its attributes and
 * then applies the update. start builds the steps in dependency order: the select step is passed
 * to every later step, the data step to the attribute and update steps, and the attribute step to
 * the update step. Each step can therefore read what the user chose earlier. Only the update step
 * is kept in a field, so setEnabledLastStep can toggle it. cancel performs the teardown, and
 * finish reuses it before repainting the map.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.EditeerDataStap;
import com.torvibex.app.ext.inventory_suite.thema.EditeerStap;
import com.torvibex.app.ext.inventory_suite.thema.EditeerThemaStap;
import com.torvibex.app.ext.inventory_suite.thema.SelecteerThemaEditeerStap;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * allows to edit a theme.
 */
public class ThemeEditWizard implements I_Wizard {

    private InventorySuiteClient inventorySuiteClient;
    private WizardStepList stepList;
    private WizardEventManager eventManager;
    /**
     * Assigned in start and null before the first start, so setEnabledLastStep must not be called
     * earlier.
     */
    private EditeerStap editStap;
    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * inventarisatie suite motor wizard, enables editing Themes.
     *
     * @param inventorySuiteClient
     *            the implemented class for this purpose.
     */
    public ThemeEditWizard(InventorySuiteClient inventorySuiteClient) {
        this.inventorySuiteClient = inventorySuiteClient;
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();
        keystrokeWizard = new NavigationKeystrokeWizard(this.inventorySuiteClient.getKeyboardManager(), this);
    }

    /**
     * Starts the wizard.
     */
    @Override
    public void start() {
        // create the steps

	// Select
        final String selectStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.select.name",
                "Select theme");
        final String selectStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.select.tooltip",
                "Select a theme");
        // Created first because every later step takes it as a constructor argument.
        SelecteerThemaEditeerStap selectStap = new SelecteerThemaEditeerStap(inventorySuiteClient, this, selectStapName,
                selectStapTip);

        // edit
        final String editDataStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.edit.data.name",
                "Information");
        final String editDataStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.edit.data.tooltip",
                "Edit the theme information");
        // Receives the select step, so it can work on the theme chosen there.
        EditeerDataStap editDataStap = new EditeerDataStap(inventorySuiteClient, this, editDataStapName,
                editDataStapTip, selectStap);

        // edit
        final String editStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.edit.attributes.name",
                "Edit attributes");
        final String editStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.edit.attributes.tooltip",
                "Edit the attributes information");
        // Needs both the selection and the information step, so it is built after them.
        EditeerThemaStap editThemaStap = new EditeerThemaStap(inventorySuiteClient, this, editStapName,
                editStapTip, selectStap, editDataStap);

	// update
        final String addStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.update.name",
                "Update");
        final String addStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.update.tooltip",
                "Update the theme");
        // Built last, with all three earlier steps; it is the only step stored in a field.
        editStap = new EditeerStap(inventorySuiteClient, this, addStapName,
                addStapTip, selectStap, editDataStap, editThemaStap);

        
        // Initializeer de wizard. Voeg de stappen toe.
        stepList.clear();
        // Walk order is index 0 to 3: select, information, attributes, update; the clear above
        // keeps a restart from doubling the list.
        stepList.add(selectStap);
        stepList.add(editDataStap);
        stepList.add(editThemaStap);
        stepList.add(editStap);
        // Index 0 is set before the configuration change fires, so the change is announced with
        // the select step current.
        stepList.setStepIndex(0);
		getEventManager().fireStepConfigurationChange();

        getEventManager().fireCanCancel(true);
        // Finish starts disabled; nothing in this class enables it.
        getEventManager().fireCanFinish(false);
        keystrokeWizard.addKeystrokes();
    }

    public void nextComponent() {
        // Steps forward by one, for example from index 2 (attributes) to 3 (update); range
        // handling is left to WizardStepList.
        getStepList().setStepIndex(getStepList().getStepIndex() + 1);
    }

    public void previousComponent() {
        getStepList().setStepIndex(getStepList().getStepIndex() - 1);
    }

    /**
     * Enable or disable the last step.
     *
     * @param state
     *            whether the last step is enabled
     */
    public void setEnabledLastStep(boolean state) {
        // Toggles only the update step, then fires a configuration change so listeners see the new
        // state.
        editStap.setEnabled(state);
        getEventManager().fireStepConfigurationChange();
    }

    @Override
    public void cancel() {
        // Finish reuses this method; no theme data is touched here, only the wizard's own state.
        stepList.clear();
        inventorySuiteClient.getWorkspace().setWizard(null);
        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void finish() {
        cancel();
        // The map is repainted after the wizard is detached.
        inventorySuiteClient.repaintMap();
    }

    @Override
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_EDIT_THEME;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.user.name",
                "Edit theme");
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    @Override
    public JComponent getComponent() {
        return keystrokeWizard.getWizardComponent();
    }

    @Override
    public JComponent getHelpComponent() {
        // no help by default.
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }
}
