package com.torvibex.app.ext.inventory_suite.verify;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * Wizard to verify the objects of an inventory theme: one step in which the objects are walked
 * through and accepted, rejected or marked for review.
 */
public final class VerifyInventoryWizard implements I_Wizard {

    private final InventorySuiteClient client;
    private final WizardStepList stepList;
    private final WizardEventManager eventManager;
    private final NavigationKeystrokeWizard keystrokeWizard;
    private final VerifyStep verifyStep;

    /**
     * Creates the wizard and its step.
     * @param client the inventory suite client
     */
    public VerifyInventoryWizard(InventorySuiteClient client) {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
        this.keystrokeWizard = new NavigationKeystrokeWizard(client.getKeyboardManager(), this);
        this.verifyStep = new VerifyStep(client, this,
                Settings.getLanguage("inventarisatie_suite.verify.inventory.step.name", "Verify"),
                Settings.getLanguage("inventarisatie_suite.verify.inventory.step.tooltip", "Verify the inventory items"));
    }

    @Override
    public void start() {
        stepList.clear();
        stepList.add(verifyStep);
        /* Themes may have changed since the last run. */
        verifyStep.fillThemesComboModel();
        getEventManager().fireStepConfigurationChange();
        getEventManager().fireCanCancel(true);
        getEventManager().fireCanFinish(true);
        getStepList().setStepIndex(0);
        verifyStep.startVerification();
        keystrokeWizard.addKeystrokes();
    }

    /**
     * Selects the theme whose items are verified.
     * @param theme the inventory theme
     */
    public void setInventoryTheme(String theme) {
        verifyStep.setInventoryTheme(theme);
    }

    /** @return the verify step */
    public VerifyStep getVerifyStep() {
        return verifyStep;
    }

    /* Shared by cancel and finish. */
    private void stop() {
        verifyStep.stopVerification();
        stepList.clear();
        client.getWorkspace().setWizard(null);
        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void cancel() {
        stop();
    }

    @Override
    public void finish() {
        stop();
    }

    @Override
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_VERIFY_INVENTORY_ITEMS;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("inventarisatie_suite.wizard.procedure.verify.inventory", "Verify inventory items");
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public JComponent getComponent() {
        return keystrokeWizard.getWizardComponent();
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return true;
    }
}
