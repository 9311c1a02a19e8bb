/*
 * Wraps an InsertStep in a one-step wizard for the client's workspace. The step is created in the
 * constructor, so setDataSetItem and refillComboBoxAssetResources can reach it at any time,
 * including before start(). start() loads the single step, enables cancel and disables finish,
 * selects index 0 and binds keystrokes. stop() clears the list, can remove the wizard from the
 * workspace and unbinds keystrokes. cancel() and finish() both call stop(true).
 */
package com.torvibex.app.ext.asset_inventory.wizards;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.InsertStep;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import javax.swing.JComponent;

/**
 * This wizard inserts a data set item into an asset resource.
 */
public class InsertAssetResourceWizard implements I_Wizard {
    private AssetInventoryClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    // Steps.
    private InsertStep insertStep;

    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * Constructor.
     * @param client Client.
     */
    public InsertAssetResourceWizard(AssetInventoryClient client) {
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
        // One insert step lives for the whole wizard, so its data set item and combo-box contents
        // carry over between starts.
        this.insertStep = new InsertStep(this);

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
     * Call the insert step and refill combo box with asset resources.
     */
    public void refillComboBoxAssetResources() {
        // The refill request is passed to the insert step, which owns the combo box of asset
        // resources.
        this.insertStep.refillComboBoxAssetResources();
    }

    /**
     * Set the data set item to insert.
     * @param item Data set item.
     */
    public void setDataSetItem(DataSetItem item) {
        // The data set item is forwarded to the insert step, and this wizard stores no separate
        // reference.
        this.insertStep.setDataSetItem(item);
    }

    @Override
    public void start() {
        // Clearing before the add keeps the list at exactly one step even if start runs more than
        // once.
        this.stepList.clear();
        this.stepList.add(this.insertStep);

        this.getEventManager().fireStepConfigurationChange();
        // At the start the user may cancel but not finish.
        this.getEventManager().fireCanCancel(true);
        this.getEventManager().fireCanFinish(false);

        this.stepList.setStepIndex(0);

        this.keystrokeWizard.addKeystrokes();
    }

    public void stop(boolean clearWizard) {
        this.stepList.clear();
        // With clearWizard set, the workspace's wizard is reset to null, while the list and
        // keystrokes are released in either case.
        if (clearWizard) {
            this.client.getWorkspace().setWizard(null);
        }

        this.keystrokeWizard.removeKeystrokes();
    }

    @Override
    public void cancel() {
        // Cancel and finish do the same teardown, and neither performs the insert itself.
        this.stop(true);
    }

    @Override
    public void finish() {
        this.stop(true);
    }

    @Override
    public String getInternalName() {
        return AssetInventoryClient.WIZARD_INSERT_ASSET_RESOURCE;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.assets.wizard.insert_asset.username", "Insert to Asset Resource");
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
