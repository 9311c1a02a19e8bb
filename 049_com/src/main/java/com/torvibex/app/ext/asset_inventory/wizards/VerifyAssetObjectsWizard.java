/*
 * Wraps a single VerifyStep in a wizard for the asset inventory client and forwards the client's
 * refill, selection-change and deletion notifications to that step. The constructor builds the
 * step list, the event manager, the step with a localized name and tooltip, and a keystroke helper
 * bound to the client's keyboard manager. start resets the list to the one step, announces the new
 * configuration, turns cancel off and finish on, starts the step and registers shortcuts. cancel
 * and finish both end in stop(true), which undoes these actions and clears the workspace's wizard.
 */
package com.torvibex.app.ext.asset_inventory.wizards;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.VerifyStep;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Wizard verifying the existing asset objects.
 */
public class VerifyAssetObjectsWizard implements I_Wizard {

    /** Client that has launched the wizard */
    private AssetInventoryClient client;

    /** List of steps */
    private WizardStepList stepList;

    /** Event manager */
    private WizardEventManager eventManager;

    /** The single step */
    private VerifyStep verifyStep;

    /**
     * Supplies the component shown for this wizard and owns its navigation shortcuts, which are
     * added in start and removed in stop.
     */
    private NavigationKeystrokeWizard keystrokeWizard;

    public VerifyAssetObjectsWizard(final AssetInventoryClient client){
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
        final String verifyName = Settings.getLanguage("asset_inventory.assets.wizard.verify_objects.step.verify.name", "Verify");
        final String verifyTooltip = Settings.getLanguage("asset_inventory.assets.wizard.verify_objects.step.verify.tooltip", "Verify existing objects");
        this.verifyStep = new VerifyStep(this, verifyName, verifyTooltip);
        // The client is dereferenced here, so it must be non-null and already expose its keyboard
        // manager when the wizard is built.
        this.keystrokeWizard = new NavigationKeystrokeWizard(this.client.getKeyboardManager(), this);
    }

    public AssetInventoryClient getClient(){
        return client;
    }

    public void refillComboBoxAssetResources(){
        verifyStep.refillComboBoxAssetResources();
    }

    public void checkWizardWhenChangingSelectedAssetObject(){
        verifyStep.checkStepWhenChangingSelectedAssetObject();
    }

    public void checkWizardWhenDeletingAssetObjects(ArrayList<Integer> objectIds){
        verifyStep.checkStepWhenDeletingAssetObject(objectIds);
    }

    /**
     * Called when the wizard is displayed. Add steps to the wizard and register shortcuts.
     */
    @Override
    public void start() {
        // Clearing first means a repeated start still leaves exactly one step in the list.
        stepList.clear();
        stepList.add(verifyStep);
        getEventManager().fireStepConfigurationChange();
        // With cancel disabled, the user leaves through finish, which stops the wizard exactly as
        // cancel would.
        getEventManager().fireCanCancel(false);
        getEventManager().fireCanFinish(true);
        verifyStep.start();
        this.keystrokeWizard.addKeystrokes();
    }

    /**
     * Called when the wizard is left
     * @param fireInternalEvent True to also remove the wizard from the workspace
     */
    public void stop(boolean fireInternalEvent) {
        verifyStep.stop();
        stepList.clear();
        if(fireInternalEvent){
            // With false, the step is stopped and shortcuts removed but the workspace keeps its
            // current wizard, so the caller must replace it.
            client.getWorkspace().setWizard(null);
        }
        keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void cancel() {
        stop(true);
    }

    @Override
    public void finish() {
        stop(true);
    }

    @Override
    public String getInternalName() {
        return AssetInventoryClient.WIZARD_VERIFY_ASSET_OBJECTS;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.assets.wizard.verify_objects.username", "Verify Asset Objects");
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
        return null;
    }

    @Override
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Matches the single step that start adds to the list.
     */
    @Override
    public boolean isSingleStep() {
        return true;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

}
