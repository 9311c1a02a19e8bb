/*
 * Puts a single registration step into a one-step wizard that is tied to the client's workspace
 * and keyboard manager. The constructor builds the step list, the event manager, the registration
 * step and the keystroke helper, and keeps them for the wizard's lifetime. start() loads the step
 * into the list, tells listeners that cancel is off and finish is on, starts the step and binds
 * keystrokes. stop() undoes this, and cancel() and finish() both detach the wizard from the
 * workspace through stop(true). Outside callers forward combo-box refills and selection changes to
 * the step.
 */
package com.torvibex.app.ext.asset_inventory.wizards;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.RegistrationStep;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * This wizard adds objects to an existing asset resource.
 */
public class CreateAssetObjectsWizard implements I_Wizard {
    private AssetInventoryClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    // Steps.
    private RegistrationStep registrationStep;

    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * Constructor.
     * @param client Client.
     */
    public CreateAssetObjectsWizard(AssetInventoryClient client) {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();

        // The step's label and tooltip are looked up by settings key, with the English text passed
        // as the default value.
        String registrationName = Settings.getLanguage("asset_inventory.assets.wizard.create_objects.step.registration.name", "Register");
        String registrationTooltip = Settings.getLanguage("asset_inventory.assets.wizard.create_objects.step.registration.tooltip", "Add new objects");
        this.registrationStep = new RegistrationStep(this, registrationName, registrationTooltip);

        // A single keystroke helper is created here and reused, so the addKeystrokes call in start
        // and the removeKeystrokes call in stop work on the same instance.
        this.keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
    }

    /**
     * Get client.
     * @return Client.
     */
    public AssetInventoryClient getClient() {
        return this.client;
    }

    /**
     * Call the registration step and refill combo box with asset resources.
     */
    public void refillComboBoxAssetResources() {
        this.registrationStep.refillComboBoxAssetResources();
    }

    /**
     * The selected asset object has changed. Lets the registration step check itself.
     */
    public void checkWizardWhenChangingSelectedAssetObject() {
        this.registrationStep.checkStepWhenChangingSelectedAssetObject();
    }

    /**
     * Called when objects are deleted. Nothing to do for this wizard.
     * @param objectIndices Object indices.
     */
    public void checkWizardWhenDeletingAssetObjects(ArrayList<Integer> objectIndices) {

    }

    @Override
    public void start() {
        // The list is cleared first so that a second start leaves exactly one registration step in
        // it, not a duplicate.
        this.stepList.clear();
        this.stepList.add(this.registrationStep);

        // Listeners learn of the new step configuration before the button flags change. Cancel is
        // turned off and finish is on, so the user leaves this wizard through Finish.
        this.getEventManager().fireStepConfigurationChange();
        this.getEventManager().fireCanCancel(false);
        this.getEventManager().fireCanFinish(true);

        // The step is started only after it is in the list and the flags have been sent.
        this.registrationStep.start();

        this.keystrokeWizard.addKeystrokes();
    }

    public void stop(boolean clearWizard) {
        // The step is stopped before the list is cleared, in the reverse order of start.
        this.registrationStep.stop();

        this.stepList.clear();
        // When clearWizard is false the wizard stays set on the workspace, and only the list and
        // keystrokes are torn down.
        if (clearWizard) {
            this.client.getWorkspace().setWizard(null);
        }

        this.keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void cancel() {
        // Cancel and finish run the same teardown, and neither commits anything at this level.
        this.stop(true);
    }

    @Override
    public void finish() {
        this.stop(true);
    }

    @Override
    public String getInternalName() {
        return AssetInventoryClient.WIZARD_CREATE_ASSET_OBJECTS;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.assets.wizard.create_objects.username", "Create Asset Objects");
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return true;
    }

    @Override
    public WizardStepList getStepList() {
        return this.stepList;
    }

    @Override
    public JComponent getComponent() {
        return this.keystrokeWizard.getWizardComponent();
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return this.eventManager;
    }
}
