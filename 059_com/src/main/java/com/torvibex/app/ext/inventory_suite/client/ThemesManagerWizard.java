/*
 * Hosts a single themes manager step in a wizard that can be finished or cancelled from the moment
 * it starts. Unlike the other theme wizards, the step is created once in the constructor and
 * reused on every start. Its ignore flag is set to true while the wizard runs and back to false on
 * exit. cancel and finish share resetState, which also clears the workspace help panel that
 * setExtendedHelp may have filled.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.ThemesManagerStep;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * allows to use the themes manager.
 */
public final class ThemesManagerWizard implements I_Wizard {

    private InventorySuiteClient inventorySuiteClient;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    private ThemesManagerStep themesManagerStep;
    private NavigationKeystrokeWizard keystrokeWizard;

    public ThemesManagerWizard(InventorySuiteClient inventorySuiteClient) {
        this.inventorySuiteClient = inventorySuiteClient;
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();
        keystrokeWizard = new NavigationKeystrokeWizard(this.inventorySuiteClient.getKeyboardManager(), this);
        // Created once and handed this wizard, so the same step instance survives across starts.
        themesManagerStep = new ThemesManagerStep(this);
    }

    @Override
    public final void start() {
        stepList.clear();
        stepList.add(themesManagerStep);
        // Here the configuration change fires before index 0 is set, and finish is enabled at once
        // because there is only one step.
        getEventManager().fireStepConfigurationChange();
        getEventManager().fireCanCancel(true);
        getEventManager().fireCanFinish(true);
        getStepList().setStepIndex(0);
        // True only between start and resetState.
        themesManagerStep.setIgnore(true);
        keystrokeWizard.addKeystrokes();
    }

    public final InventorySuiteClient getInventorySuiteClient() {
        return inventorySuiteClient;
    }

    /**
     * Single exit path for cancel and finish; it also clears the help panel, so help set through
     * setExtendedHelp does not outlive the wizard.
     */
    private void resetState() {
        stepList.clear();
        inventorySuiteClient.getWorkspace().setWizard(null);
        inventorySuiteClient.getWorkspace().setWizardHelpPanel(null);
        themesManagerStep.setIgnore(false);
        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public final void cancel() {
        resetState();
    }

    @Override
    public final void finish() {
        resetState();
    }

    @Override
    public final String getInternalName() {
        return InventorySuiteClient.WIZARD_THEMES_MANAGER;
    }

    @Override
    public final String getUserName() {
        return Settings.getLanguage("inventory_suite.themes.manager.wizard.username", "Themes Manager");
    }

    @Override
    public final WizardStepList getStepList() {
        return stepList;
    }

    @Override
    public final WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public final JComponent getComponent() {
        return keystrokeWizard.getWizardComponent();
    }

    @Override
    public final JComponent getHelpComponent() {
        // no help by default.
        return null;
    }

    @Override
    public final boolean hasTableOfContent() {
        return false;
    }

    @Override
    public final boolean isSingleStep() {
        // True, matching the single step added in start.
        return true;
    }

    public final void setExtendedHelp(JComponent component) {
        // The panel stays shown until resetState clears it.
        inventorySuiteClient.getWorkspace().setWizardHelpPanel(component);
    }
}
