package com.torvibex.app.ext.asset_inventory.wizards;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.RemoveStep;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * This wizard removes existing objects from an asset resource.
 */
public class RemoveAssetObjectsWizard implements I_Wizard {
    private AssetInventoryClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    // Steps.
    private RemoveStep removeStep;
    
    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * Constructor.
     * @param client Client.
     */
    public RemoveAssetObjectsWizard(AssetInventoryClient client) {
        // The remove step is built once here and reused across every start/stop cycle.
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();

        String removeName = Settings.getLanguage("asset_inventory.assets.wizard.remove_objects.step.registration.name", "Remove");
        String removeTooltip = Settings.getLanguage("asset_inventory.assets.wizard.remove_objects.step.registration.tooltip", "Remove existing objects");
        this.removeStep = new RemoveStep(this, removeName, removeTooltip);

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
     * Can the asset resource, which is specified by the data set name, be removed from orbit? Check selected asset resource in the remove step.
     * Then compare the data set names.
     * @param dataSetName Data set name to check.
     * @return True if asset resource can be removed.
     */
    public boolean canCloseAssetResourceInOrbit(String dataSetName) {
        // Is a selected asset resource in the remove step?
        AssetResource assetResource = this.removeStep.getSelectedAssetResource();
        if (assetResource == null) {
            // No. Can be closed.
            return true;
        }

        // Does the asset resource use the data set name ?
        if (!AssetControls.sameAssetDataSetName(dataSetName, assetResource.getDataSetName())) {
            // No. Can be closed.
            return true;
        }

        // Reached only when a resource is selected in the remove step and it uses the same data
        // set name. Example: the selected resource uses "roads"; dataSetName "roads" gives false,
        // "rivers" gives true.
        return false;
    }

    /**
     * Call the remove step and refill combo box with asset resources.
     */
    public void refillComboBoxAssetResources() {
        this.removeStep.refillComboBoxAssetResources();
    }

    /**
     * Cancel is disabled and finish is enabled, so finish is the only exit, and it runs
     * stop(true). The remove step is started before the step index is set and before keystrokes
     * are added.
     */
    @Override
    public void start() {
        this.stepList.clear();
        this.stepList.add(this.removeStep);

        this.getEventManager().fireStepConfigurationChange();
        this.getEventManager().fireCanCancel(false);
        this.getEventManager().fireCanFinish(true);

        this.removeStep.start();

        this.getStepList().setStepIndex(0);

        this.keystrokeWizard.addKeystrokes();
    }

    /**
     * Stops the remove step before the step list is cleared, mirroring start(). With clearWizard
     * false the workspace keeps this wizard set. Keystrokes are removed either way.
     */
    public void stop(boolean clearWizard) {
        this.removeStep.stop();

        this.stepList.clear();
        if (clearWizard) {
            this.client.getWorkspace().setWizard(null);
        }

        this.keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void cancel() {
        this.stop(true);
    }

    @Override
    public void finish() {
        this.stop(true);
    }

    @Override
    public String getInternalName() {
        return AssetInventoryClient.WIZARD_REMOVE_ASSET_OBJECTS;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.assets.wizard.remove_objects.username", "Remove Asset Objects");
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
