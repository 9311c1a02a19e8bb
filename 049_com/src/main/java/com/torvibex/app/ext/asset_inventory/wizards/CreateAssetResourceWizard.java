/*
 * Drives a five-page wizard that builds a new asset resource: a table of contents, then resource,
 * data set, attribute and create pages. The step objects are built in start() rather than in the
 * constructor, so setResourceFile, refreshAttributes, setEnabledSteps, the getters and
 * createAssetResource must only run after start(). The resource step holds name, create option,
 * format, database and location. The data set step holds geometry type, CRS and symbol styling,
 * and the attribute step holds the attribute list. setEnabledSteps uses the resource step's input
 * to enable the later pages. createAssetResource reads every step at call time, hands the values
 * to the client's asset resource manager and registers the returned file with the client.
 */
package com.torvibex.app.ext.asset_inventory.wizards;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.steps.AssetStepUtils;
import com.torvibex.app.ext.asset_inventory.steps.AttributeStep;
import com.torvibex.app.ext.asset_inventory.steps.CreateStep;
import com.torvibex.app.ext.asset_inventory.steps.DataSetStep;
import com.torvibex.app.ext.asset_inventory.steps.ResourceStep;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.container.TableOfContentStep;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * This wizard creates an asset resource.
 */
public class CreateAssetResourceWizard implements I_Wizard {
    private AssetInventoryClient client;
    private WizardStepList stepList;
    private WizardEventManager eventManager;

    // Steps.
    private ResourceStep resourceStep;
    private DataSetStep dataSetStep;
    private AttributeStep attributeStep;
    private CreateStep createStep;

    private NavigationKeystrokeWizard keystrokeWizard;

    /**
     * Constructor.
     * @param client Client.
     */
    public CreateAssetResourceWizard(AssetInventoryClient client) {
        // Only the long-lived collaborators are set up here, and the steps stay null until start()
        // creates them.
        this.client = client;
        this.stepList = new WizardStepList(this);
        this.eventManager = new WizardEventManager();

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
     * Uses the properties of an asset resource file (= configuration file) to
     * set the default values for the different wizard steps.
     * @param assetResourceFile Asset resource file.
     */
    public void setResourceFile(File assetResourceFile) {
        // An exception from reading the file, opening the data set or updating a step is logged
        // and swallowed. Any step values already set before the failure are kept.
        try {
            Message.print(CreateAssetResourceWizard.class.getSimpleName(), "Use asset resource file to start : " + assetResourceFile.getAbsolutePath());

            // 1. Name.
            String leftName = AssetControls.getAssetName(assetResourceFile);
            // The name read from the file goes through getNewName together with the client before
            // it reaches the resource step, so it is not shown exactly as stored.
            String usableName = AssetStepUtils.getNewName(this.client, leftName);
            this.resourceStep.setName(usableName);

            // 2. Data set.
            String dataSetName = AssetControls.getAssetDataSetName(assetResourceFile);
            // With no data set name in the file, the data set and attribute steps keep their
            // current values, but the step enabling further down still runs.
            if (dataSetName != null) {
                // Open orbit client and data set.
                I_OrbitClient sclient = OrbitClientFactory.create();
                sclient.open();
                try {

                // Open data set.
                I_DataSet dataSet = sclient.openDataSet(dataSetName);
                // If the data set cannot be opened, null comes back and the geometry type, CRS and
                // attributes are left untouched.
                if (dataSet != null) {
                    // DataSet Model definition.
                    ModelDefinition modelDefinition = AssetControls.getModelDefinition(dataSet);
                    this.dataSetStep.setSpatialObjectType(modelDefinition.getSpatialObjectType());

                    // Set coordinate reference system.
                    String crs = dataSet.getDataSetDescription().getCRS();
                    this.dataSetStep.setCRS(crs);

                    // Attributes.
                    ArrayList ads = AssetControls.getAttributes(dataSet);
                    // A null attribute list leaves the attribute step as it was, while a non-null
                    // list replaces its contents.
                    if (ads != null) {
                        this.attributeStep.refreshAttributes(ads);
                    }
                }

                } finally {
                    // Close.
                    sclient.close();
                }
            }

            // Update enabled state of steps.
            this.setEnabledSteps();
        } catch(Exception e) {
            Message.printError(CreateAssetResourceWizard.class.getSimpleName(), e, "Error while set asset resource file.");
        }
    }

    @Override
    public void start() {
        // Each start builds new step objects, so earlier user input is dropped. The table of
        // contents step is local because nothing else refers to it later.
        TableOfContentStep tableOfContentStep = new TableOfContentStep(this);
        String rn = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.resource.name", "Resource");
        String rt = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.resource.tooltip", "Enter Name and Location");
        this.resourceStep = new ResourceStep(this, rn, rt);
        String dn = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.dataset.name", "Dataset");
        String dt = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.dataset.tooltip", "Set DataSet Properties");
        this.dataSetStep = new DataSetStep(this, dn, dt);
        String an = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.attributes.name", "Attributes");
        String at = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.attributes.tooltip", "Add Attributes");
        this.attributeStep = new AttributeStep(this, an, at);
        String cn = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.create.name", "Apply");
        String ct = Settings.getLanguage("asset_inventory.assets.wizard.create_resource.step.create.tooltip", "Finish and Save");
        this.createStep = new CreateStep(this, cn, ct);

        // The order of adds fixes the indices: 0 table of contents, 1 resource, 2 data set, 3
        // attributes, 4 create. setStepIndex(0) and previousStep depend on this order.
        this.stepList.clear();
        this.stepList.add(tableOfContentStep);
        this.stepList.add(this.resourceStep);
        this.stepList.add(this.dataSetStep);
        this.stepList.add(this.attributeStep);
        this.stepList.add(this.createStep);

        // At the start the user can cancel, but finish stays off.
        this.getEventManager().fireStepConfigurationChange();
        this.getEventManager().fireCanCancel(true);
        this.getEventManager().fireCanFinish(false);

        // Set start index.
        this.stepList.setStepIndex(0);

        // Keystrokes.
        this.keystrokeWizard.addKeystrokes();

        // Refresh.
        this.refreshAttributes();

        // Set enabled state.
        this.setEnabledSteps();

        // Refresh table of content step.
        tableOfContentStep.refreshStep();
    }

    /**
     * Move to the previous step.
     */
    public void previousStep() {
        // Moves one index back from the current one, for example from the attributes page at 3 to
        // the data set page at 2.
        int currentIndex = this.getStepList().getStepIndex();
        this.getStepList().setStepIndex(currentIndex - 1);
    }

    /**
     * Repopulates the attribute list from the settings of the data set step.
     */
    public void refreshAttributes() {
        // The attribute step is rebuilt from four data set step settings, so attribute choices
        // follow the selected data set options. start calls this before setEnabledSteps.
        boolean symbols = dataSetStep.isSymbolsDataSetSelected();
        boolean boxes = dataSetStep.isBoxesDataSetSelected();
        FeatureDetector fd = dataSetStep.getSelectedFeatureDetector();
        int spatialObjectType = dataSetStep.getSpatialObjectType();
        this.attributeStep.refreshAttributes(symbols, boxes, fd, spatialObjectType);
    }

    /**
     * The data set, attribute and create steps share one enabled flag from hasTargetInput, which
     * is given the name, create option, database name and save location. When it returns false,
     * only the table of contents and resource pages are usable. The configuration event is fired
     * afterwards so that the step list and buttons pick up the change.
     */
    public void setEnabledSteps() {
        // Check resource step input.
        boolean hasTargetInput = AssetStepUtils.hasTargetInput(this.getName(), this.getCreateOption(), this.getDatabaseName(), this.getLocationToSave());

        // Set enabled state of steps.
        this.dataSetStep.setEnabled(hasTargetInput);
        this.attributeStep.setEnabled(hasTargetInput);
        this.createStep.setEnabled(hasTargetInput);

        // Fire changes so that step list and buttons are updated.
        this.getEventManager().fireStepConfigurationChange();
    }

    /**
     * Get name.
     * @return Name.
     */
    public String getName() {
        // These getters read the resource step live with no caching, so each call sees the user's
        // current input.
        return this.resourceStep.getName();
    }

    /**
     * Get create option.
     * @return Create option.
     */
    public int getCreateOption() {
        return this.resourceStep.getCreateOption();
    }

    /**
     * Get file format.
     * @return File format.
     */
    public String getFormat() {
        return this.resourceStep.getFormat();
    }

    /**
     * Get database name.
     * @return Database name.
     */
    public String getDatabaseName() {
        return this.resourceStep.getDatabaseName();
    }

    /**
     * Get location.
     * @return Location.
     */
    public String getLocationToSave() {
        return this.resourceStep.getLocation();
    }

    /**
     * Unlike start, this does not touch the step objects. They stay referenced until the next
     * start replaces them.
     */
    public void stop(boolean clearWizard) {
        this.stepList.clear();
        if (clearWizard) {
            this.client.getWorkspace().setWizard(null);
        }

        this.keystrokeWizard.removeKeystrokes();
    }

    /**
     * Cancel and finish share the same teardown, and the resource itself is only created through
     * createAssetResource.
     */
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
        return AssetInventoryClient.WIZARD_CREATE_ASSET_RESOURCE;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.assets.wizard.create_resource.username", "Create Asset Resource");
    }

    @Override
    public boolean hasTableOfContent() {
        return true;
    }

    @Override
    public boolean isSingleStep() {
        return false;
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

    /**
     * Create asset resource.
     * @return True if everything went fine.
     */
    public boolean createAssetResource() {
        // Every value is read from the steps at the moment of the call, and the attribute list is
        // passed on as the raw list the step returns.
        try {
            int createOption = this.getCreateOption();
            String format = this.getFormat();
            String databaseName = this.getDatabaseName();
            String locationToSave = this.getLocationToSave();
            String assetName = this.getName();

            // Data Set step.
            int spatialObjectType = this.dataSetStep.getSpatialObjectType();
            String crs = this.dataSetStep.getCRS();
            String dataSetName = this.dataSetStep.getDataType();
            String ioStyleName = this.dataSetStep.getSymbolLibrary();
            String ioSymbolName = this.dataSetStep.getSymbolName();
            SymbolLibrary ioStyleLibrary = this.dataSetStep.getSymbolLibrary2();
            String outlineColor = this.dataSetStep.getOutlineColor();
            String fillColor = this.dataSetStep.getFillColor();

            // Attribute step.
            ArrayList ads = this.attributeStep.getAttributes();

            // Create resource configuration file.
            File assetResourceFile = this.client.getAssetResourceManager().createNewAssetResource(createOption, format, databaseName, locationToSave, assetName, spatialObjectType, crs, dataSetName,
                    ioStyleName, ioSymbolName, ioStyleLibrary, outlineColor, fillColor, ads);

            // Only a non-null file is registered with the client and yields true. A null file
            // returns false with nothing added.
            if (assetResourceFile != null) {
                // Add asset resource file to client.
                this.client.addAssetResource(assetResourceFile);

                return true;
            } else {
                // Error. Created asset resource file is null object.
                return false;
            }
        } catch(Exception e) {
            // Any exception during collection or creation is logged here and reported to the
            // caller as false.
            Message.printError(CreateAssetResourceWizard.class.getSimpleName(), e, "Error while creating asset resource.");
            return false;
        }
    }
}
