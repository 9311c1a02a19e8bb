/*
 * Runs a one-step wizard in which the user picks a theme to remove. The selection step is built
 * fresh on each start and is held only by the step list. start loads that single step at index 0,
 * announces the configuration, allows cancel while leaving finish disabled, and registers the
 * navigation keystrokes. cancel and finish share the same teardown, which clears the steps,
 * detaches the wizard from the workspace and unregisters the keystrokes; finish also repaints the
 * map.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.SelecteerThemaVerwijderStap;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * allows to remove a theme.
 */
public class ThemeDeleteWizard implements I_Wizard {

    private InventorySuiteClient inventorySuiteClient;
    private WizardStepList stepList;
    private WizardEventManager eventManager;
    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * inventarisatie suite motor wizard, enables removing Themes.
     *
     * @param inventorySuiteClient
     *            the implemented class for this purpose.
     */
    public ThemeDeleteWizard(InventorySuiteClient inventorySuiteClient) {
        this.inventorySuiteClient = inventorySuiteClient;
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();
        // Keys are bound through the client's keyboard manager and are active only between start
        // and cancel or finish.
        keystrokeWizard = new NavigationKeystrokeWizard(this.inventorySuiteClient.getKeyboardManager(), this);
    }

    /**
     * Starts the wizard.
     */
    @Override
    public void start() {
        // create the steps

	// Select theme to remove
        final String removeStapName = Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.step.select.name",
                "Select theme");
        final String removeStapTip = Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.step.select.tooltip",
                "Select a theme");
        // Not kept in a field, so once stepList.clear() runs, the wizard holds no reference to it.
        SelecteerThemaVerwijderStap removeStap = new SelecteerThemaVerwijderStap(inventorySuiteClient, this, removeStapName,
                removeStapTip);

        // Initialize the wizard. Add the steps.
        stepList.clear();
        // The clear above makes a restart yield exactly one step rather than appending another.
        stepList.add(removeStap);
        stepList.setStepIndex(0);
		getEventManager().fireStepConfigurationChange();

        getEventManager().fireCanCancel(true);
        // Finish starts disabled; nothing in this class enables it.
        getEventManager().fireCanFinish(false);
        keystrokeWizard.addKeystrokes();
    }

    public void nextComponent() {
        // With one step, index 0 is the only position in the list; moving to 1 or -1 leaves range
        // handling to WizardStepList.
        getStepList().setStepIndex(getStepList().getStepIndex() + 1);
    }

    public void previousComponent() {
        getStepList().setStepIndex(getStepList().getStepIndex() - 1);
    }

    @Override
    public void cancel() {
        // Finish reuses this method, so any change here affects both exit paths.
        stepList.clear();
        inventorySuiteClient.getWorkspace().setWizard(null);
        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void finish() {
        cancel();
        // The repaint follows teardown, so the map redraws after the wizard is detached.
        inventorySuiteClient.repaintMap();
    }

    @Override
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_REMOVE_THEME;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.user.name",
                "Remove theme");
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
