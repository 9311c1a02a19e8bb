package com.torvibex.app.ext.asset_inventory.wizards;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.SnapshotsStep;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.container.TableOfContentStep;

import java.io.File;

import javax.swing.JComponent;

/**
 * This wizard generates data for a selected asset resource.
 */
public class GenerateDataWizard implements I_Wizard {
    private AssetInventoryClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    // Steps.
    private SnapshotsStep snapshotsStep;

    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * Constructor.
     * @param client Client.
     */
    public GenerateDataWizard(AssetInventoryClient client) {
        // The snapshots step is built once and reused. Only the table of content step is recreated
        // on each start.
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();
        this.snapshotsStep = new SnapshotsStep(this);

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
     * Uses the data set name stored in an asset resource file (= configuration file) to
     * set the default asset resource of the snapshots step.
     * @param assetResourceFile Asset resource file.
     */
    public void setResourceFile(File assetResourceFile) {
        // Index 1 relies on the layout set up by start(): table of content step at 0, snapshots
        // step at 1. start() resets the index to 0, so this must be called after start() to take
        // effect.
        try {
            Message.print(GenerateDataWizard.class.getSimpleName(), "Use asset resource file to start : " + assetResourceFile.getAbsolutePath());

            // Data set.
            String dataSetName = AssetControls.getAssetDataSetName(assetResourceFile);
            // Without a data set name in the file nothing changes. The resource found by that name
            // is passed to the step as returned.
            if (dataSetName != null) {
                // Find AssetResource with dataSet name.
                AssetResource assetResource = this.client.findAssetResourceViaDataSetName(dataSetName);

                // Fill the snapshots step with the asset resource.
                this.snapshotsStep.setAssetResource(assetResource);

                // Start at the snapshots step.
                this.getStepList().setStepIndex(1);
            }
        } catch(Exception e) {
            Message.printError(GenerateDataWizard.class.getSimpleName(), e, "Error while set asset resource file.");
        }
    }

    /**
     * Can the asset resource, which is specified by the data set name, be removed from orbit? Check selected asset resource in the snapshots step.
     * Then compare the data set names.
     * @param dataSetName Data set name to check.
     * @return True if asset resource can be removed.
     */
    public boolean canCloseAssetResourceInOrbit(String dataSetName) {
        // Is a selected asset resource in the snapshots step?
        AssetResource assetResource = this.snapshotsStep.getSelectedAssetResource();
        if (assetResource == null) {
            // No. Can be closed.
            return true;
        }

        // Does the asset resource use the data set name ?
        if (!AssetControls.sameAssetDataSetName(dataSetName, assetResource.getDataSetName())) {
            // No. Can be closed.
            return true;
        }

        // Reached only when a resource is selected and it uses the same data set name. Example:
        // the selected resource uses "roads"; dataSetName "roads" gives false, "rivers" gives
        // true.
        return false;
    }

    /**
     * Delegates to the snapshots step so its combo box of asset resources is rebuilt.
     */
    public void refillComboBoxAssetResources() {
        this.snapshotsStep.refillComboBoxAssetResources();
    }

    /**
     * Cancel is disabled and finish is enabled, so finish is the only exit, and it runs
     * stop(true). The table of content step goes to index 0 and the snapshots step to 1, which
     * setResourceFile relies on.
     */
    @Override
    public void start() {
        this.stepList.clear();

        // Add a TOC step.
        this.stepList.add(new TableOfContentStep(this));
        // Wizard step for generating snapshots.
        this.stepList.add(this.snapshotsStep);

        this.getEventManager().fireStepConfigurationChange();
        this.getEventManager().fireCanCancel(false);
        this.getEventManager().fireCanFinish(true);

        // Move to TOC step.
        this.getStepList().setStepIndex(0);

        // Keystrokes.
        this.keystrokeWizard.addKeystrokes();
    }

    public void stop(boolean clearWizard) {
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
        return AssetInventoryClient.WIZARD_GENERATE_DATA_ASSET_RESOURCE;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.generate_data.wizard.username", "Generate Data");
    }

    @Override
    public WizardStepList getStepList() {
        return this.stepList;
    }

    @Override
    public WizardEventManager getEventManager() {
        return this.eventManager;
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
    public boolean hasTableOfContent() {
        return true;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }
}
