/*
 * Runs a one-step wizard that shows a snapshots step. The step and the keyboard helper are created
 * once in the constructor and reused across runs, while start() rebuilds the step list, enables
 * both cancel and finish at once, selects the only step and installs the navigation keystrokes.
 * cancel() and finish() share resetWizard(), which empties the list, detaches the wizard and its
 * help panel from the workspace and removes the keystrokes.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.process_data.SnapshotsStep;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

public class ProcessDataWizard implements I_Wizard {
    private InventorySuiteClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;
    private SnapshotsStep snapshotsStep;

    private NavigationKeystrokeWizard keystrokeWizard;

    public ProcessDataWizard(InventorySuiteClient client) {
        this.client = client;
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();

        // Built once, so every run of the wizard shows the same step object and keeps whatever
        // state it holds between runs.
        snapshotsStep = new SnapshotsStep(this);

        keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
    }

    public InventorySuiteClient getClient() {
        return client;
    }

    @Override
    public void start() {
        // Clearing before adding keeps the list at exactly one step when start() is called again.
        stepList.clear();
        stepList.add(snapshotsStep);

        getEventManager().fireStepConfigurationChange();
        getEventManager().fireCanCancel(true);
        // Finish is enabled from the start, so the user can close the wizard without completing
        // anything in the step.
        getEventManager().fireCanFinish(true);

        getStepList().setStepIndex(0);

        keystrokeWizard.addKeystrokes();
    }

    /**
     * Cancel and finish end the same way; nothing distinguishes them, and no event is sent to the
     * step before the list is emptied.
     */
    private void resetWizard(){
        stepList.clear();

        client.getWorkspace().setWizard(null);
        client.getWorkspace().setWizardHelpPanel(null);

        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void cancel() {
        resetWizard();
    }

    @Override
    public void finish() {
        resetWizard();
    }

    @Override
    public String getInternalName() {
        return InventorySuiteClient.WIZARD_PROCESS_DATA_THEME;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("inventory_suite.process_data.wizard.username", "Process Data");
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
        return false;
    }
}
