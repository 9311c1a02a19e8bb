/*
 * Wizard step for registering asset objects. The user picks an asset data set in a combo box and
 * gets the measure buttons that fit its geometry. Each finished measurement then either updates
 * the selected asset object of that data set or creates a new point, line or area object. start
 * and stop must be called as a pair: start registers this step as measure listener, adds four
 * actions to the keyboard manager and switches two measure manager flags, and stop undoes each of
 * these. The field measureType is the shared state: startMeasure sets it, Next and Clear reuse it
 * to restart the same measure, and a data set change resets it to -1.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.listeners.LinkRecordableDataSetListener;
import com.torvibex.app.ext.asset_inventory.manager.AssetObjectManager;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetObjectsWizard;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Receives four kinds of events: data set changes, measure results from the MeasureManager,
 * ToolAction events for Next, Clear, Verify and Measure Attribute, and Swing action events from
 * the check box and every other component given this step as ActionListener. After each event that
 * changes objects or selection, updateEnabledStates brings the controls back in line.
 */
public final class RegistrationStep extends AbstractWizardStep implements LinkRecordableDataSetListener, MeasureListener, ToolAction.Listener, ActionListener {

    // Tools of the step
    private CreateAssetObjectsWizard wizard;
    /**
     * Supplies the asset resource combo box and the currently selected AssetResource; start passes
     * this step to its startLink, and this step implements the fireChangeRecordableDataSet
     * callback.
     */
    private LinkRecordableDataSet dataSet;
    /**
     * Holds at most one child at a time, chosen by refreshMeasurePanel from the four prebuilt
     * measure panels or a blank placeholder.
     */
    private JPanel measurePanel;
    private JPanel pointPanel;
    private JPanel linePanel;
    private JPanel areaPanel;
    private JPanel boxPanel;
    /**
     * The four step actions are created with this step as listener, so their events arrive in
     * actionPerformed(ToolAction), which tells them apart by object identity.
     */
    private ToolAction nextAction;
    private ToolAction clearAction;
    private ToolAction verifyAction;
    private ToolAction measureAttributeAction;
    private ToolAction showPreferencesAssetsAction;
    private JCheckBox measureAttributeCheckBox;

    // Variables of the step
    private int measureType;

    public RegistrationStep(CreateAssetObjectsWizard wizard, String id, String title) {
        super(wizard, id, title);
        this.wizard = wizard;

        // Created before the panel is built, because its combo box is the first component placed
        // on the step panel.
        dataSet = new LinkRecordableDataSet(this.wizard.getClient());

        // Create tools
        nextAction = ToolActionFactory.create("", "asset_inventory.add_objects.action.next", "Next", "", this);
        clearAction = ToolActionFactory.create("", "asset_inventory.add_objects.action.clear", "Clear", "", this);
        verifyAction = ToolActionFactory.create("", "asset_inventory.add_objects.action.verify", "Verify Objects", "", this);
        measureAttributeAction = ToolActionFactory.create("", "asset_inventory.add_objects.action.measure_attribute", "Measure Attribute", "", this);
        // Taken from the desktop and may be null; the panel building and updateEnabledStates both
        // guard against that.
        showPreferencesAssetsAction = this.wizard.getClient().getDesktop().getShowPreferencesAssets();

        // Create the step panel and its components
        JPanel panel = WizardStyle.stepPanel();
        WizardStyle.components(panel, new JComponent[]{dataSet.getComboBox()}, 10);

        // Create the measure panels (1 = point, 5 = line, 6 = area, 7 = box)
        KeyboardManager keyboardManager = this.wizard.getClient().getKeyboardManager();
        MeasureManager measureManager = this.wizard.getClient().getMeasureManager();
        ToolAction showPreferencesHover = this.wizard.getClient().getDesktop().getShowPreferencesHover();
        // All four measure panels are built once here, so refreshMeasurePanel only swaps existing
        // panels in and out and never rebuilds buttons when the data set changes.
        pointPanel = measureManager.getPanelWithMeasureButtons(1, this, keyboardManager, showPreferencesHover);
        linePanel = measureManager.getPanelWithMeasureButtons(5, this, keyboardManager, showPreferencesHover);
        areaPanel = measureManager.getPanelWithMeasureButtons(6, this, keyboardManager, showPreferencesHover);
        boxPanel = measureManager.getPanelWithMeasureButtons(7, this, keyboardManager, showPreferencesHover);
        // Starts empty; it gets its first content when start calls refreshMeasurePanel.
        measurePanel = OrbitComponents.createPanel(new HorizontalLayout());
        WizardStyle.components(panel, new JComponent[]{measurePanel}, 10);

        // Create measure attribute check box
        this.measureAttributeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("inventory_suite.action.measure_attribute.name", "Measure Attribute"));
        // Check box clicks reach actionPerformed(ActionEvent), which checks the source first so
        // they never reach startMeasure.
        this.measureAttributeCheckBox.addActionListener(this);
        WizardStyle.components(panel, new JComponent[]{this.measureAttributeCheckBox}, 5);

        // Create the snapshot panel
        JPanel snapshotPanel = OrbitComponents.createPanel(new HorizontalLayout());
        snapshotPanel.add(this.wizard.getClient().getInspectorTab().getButtonAddMappingSnapshots(), HorizontalLayout.place(0));
        // The preferences button is added only when the desktop provides the action; otherwise the
        // snapshot row holds just the mapping snapshot button.
        if (showPreferencesAssetsAction != null) {
            JButton button = showPreferencesAssetsAction.createButton(false, true, false);
            OrbitLookAndFeel.setSizeAndMargin(button);
            snapshotPanel.add(button, HorizontalLayout.place(5));
        }
        WizardStyle.components(panel, new JComponent[]{snapshotPanel}, 5);

        // Create add map snapshot and add point cloud selection buttons
        WizardStyle.components(panel, new JComponent[]{this.wizard.getClient().getInspectorTab().getButtonAddMapSnapshot()}, 2);
        WizardStyle.components(panel, new JComponent[]{this.wizard.getClient().getInspectorTab().getButtonAddPointCloudSelection()}, 2);

        // Create the button panel
        JButton nextButton = nextAction.createButton();
        JButton clearButton = clearAction.createButton();
        JButton verifyButton = verifyAction.createButton();
        JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(nextButton, HorizontalLayout.place(0));
        buttonPanel.add(clearButton, HorizontalLayout.place(5));
        buttonPanel.add(verifyButton, HorizontalLayout.place(5));
        WizardStyle.components(panel, new JComponent[]{buttonPanel}, 10);

        // Set the panel as component
        JPanel allpanel = generateBasicComponent();
        WizardStyle.component(allpanel, panel);
        // The step panel is wrapped in the inherited basic component, and that wrapper is what the
        // wizard displays.
        setComponent(allpanel);
    }

    /***************************************************************************
     * Public methods of the step
     **************************************************************************/

    /**
     * Fill the combo of assets
     */
    public final void refillComboBoxAssetResources() {
        // Delegates to the data set, which owns the combo box.
        dataSet.refillComboBoxAssetResources();
    }

    /**
     * Check the step when the asset object is changed
     */
    public final void checkStepWhenChangingSelectedAssetObject() {
        // Lets the wizard recompute the Next and Clear states when the selected asset object
        // changes outside this step.
        updateEnabledStates();
    }

    /***************************************************************************
     * Inherited methods of AbstractWizardStep
     **************************************************************************/

    public final void start() {
        Message.print("RegistrationStep", "- Start Registration");
        // Deselecting first means the step begins on the create path: with no object selected,
        // Next and Clear stay disabled until a measurement creates one or an object of this data
        // set gets selected.
        AssetObjectManager.deselectObject(wizard.getClient());
        dataSet.startLink(this);
        MeasureManager measureManager = wizard.getClient().getMeasureManager();
        // Both flags stay switched for the whole step, and stop sets them back to false and true;
        // they are set directly, so any earlier values are not kept.
        measureManager.setIgnoreAutomaticallyCopyToFeature(true);
        measureManager.setPossibilityToEditingFeatures(false);
        measureManager.addMeasureListener(this);
        // These four registrations are mirrored one for one in stop; adding an action here without
        // removing it there would leave its shortcut active after the step ends.
        wizard.getClient().addActionToKeyboardManager(nextAction);
        wizard.getClient().addActionToKeyboardManager(clearAction);
        wizard.getClient().addActionToKeyboardManager(verifyAction);
        wizard.getClient().addActionToKeyboardManager(measureAttributeAction);
        // The measure panel is refreshed before the enabled states, so the buttons shown match the
        // resource that updateEnabledStates then reads.
        refreshMeasurePanel();
        this.updateEnabledStates();
    }

    public final void stop() {
        Message.print("RegistrationStep", "- Stop Registration");
        // Ends the link that start opened with startLink, before the measure manager listener and
        // keyboard actions are removed.
        dataSet.stopLink();
        MeasureManager measureManager = wizard.getClient().getMeasureManager();
        measureManager.setIgnoreAutomaticallyCopyToFeature(false);
        measureManager.setPossibilityToEditingFeatures(true);
        measureManager.removeMeasureListener(this);
        wizard.getClient().removeActionFromKeyboardManager(nextAction);
        wizard.getClient().removeActionFromKeyboardManager(clearAction);
        wizard.getClient().removeActionFromKeyboardManager(verifyAction);
        wizard.getClient().removeActionFromKeyboardManager(measureAttributeAction);
    }

    public final void activatedStep() {
        // Nothing to do
    }

    /***************************************************************************
     * Private methods of the step
     **************************************************************************/

    private void updateEnabledStates() {
        // If no asset resource is selected
        AssetResource assetResource = dataSet.getSelectedAssetResource();
        // With no resource selected every control of the step is disabled. With a resource,
        // Verify, Measure Attribute, the check box and the preferences button are enabled, while
        // Next and Clear also need a selected object from the same data set. For example, an
        // object selected from another data set leaves Next and Clear off but Verify on.
        if (assetResource == null) {
            nextAction.setEnabled(false);
            clearAction.setEnabled(false);

            verifyAction.setEnabled(false);
            measureAttributeAction.setEnabled(false);
            measureAttributeCheckBox.setEnabled(false);
            if (this.showPreferencesAssetsAction != null) {
                showPreferencesAssetsAction.setEnabled(false);
            }
        }
        // If a asset resource is selected
        else {
            // If no asset object is selected
            AssetObject assetObject = wizard.getClient().getSelectedAssetObject();
            if (assetObject == null) {
                nextAction.setEnabled(false);
                clearAction.setEnabled(false);
            }
            // If an asset object is selected
            else {
                // Next and Clear act on the selected object, so they are enabled only when that
                // object belongs to the resource chosen in the combo box.
                boolean enabled = assetObject.sameDataSet(assetResource);
                nextAction.setEnabled(enabled);
                clearAction.setEnabled(enabled);
            }
            verifyAction.setEnabled(true);
            measureAttributeAction.setEnabled(true);
            measureAttributeCheckBox.setEnabled(true);
            if (this.showPreferencesAssetsAction != null) {
                showPreferencesAssetsAction.setEnabled(true);
            }
        }
    }

    private void refreshMeasurePanel() {
        // The panel is cleared first so the previous type's buttons never stay beside the new
        // ones. A box data set gets the box panel whatever its spatial type. Otherwise spatial
        // type 5, for example, gives the line panel, and a type other than 1, 5 or 6 leaves the
        // panel empty.
        measurePanel.removeAll();
        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource != null) {
            boolean boxDataSet = assetResource.isBoxDataSet();
            if (boxDataSet) {
                measurePanel.add(boxPanel, HorizontalLayout.place(0));
            } else {
                int spatialType = assetResource.getSpatialType();
                if (spatialType == 1) {
                    measurePanel.add(pointPanel, HorizontalLayout.place(0));
                } else if (spatialType == 5) {
                    measurePanel.add(linePanel, HorizontalLayout.place(0));
                } else if (spatialType == 6) {
                    measurePanel.add(areaPanel, HorizontalLayout.place(0));
                }
            }
        } else {
            // With no resource selected, a blank panel with preferred height 25 takes the place of
            // the measure buttons.
            JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
            Components.setPreferredHeight(panel, 25);
            measurePanel.add(panel, HorizontalLayout.place(0));
        }
        // After children of a visible Swing container change, revalidate and repaint are needed so
        // that layout and display pick up the new child.
        measurePanel.revalidate();
        measurePanel.repaint();
    }

    private void startMeasure(String actionCommand) {
        // The command is first screened with Numbers.getInteger using -1 as fallback, and a
        // negative result starts nothing. That includes the -1 that measureType holds after a data
        // set change, when Next or Clear pass it back in. A command such as "5" starts measure
        // type 5 and turns the measure function on.
        int measure = Numbers.getInteger(actionCommand, -1);
        if (measure < 0) {
            // Nothing to do
        } else {
            // Kept in the field so that Next and Clear can restart the same measure type after
            // deselecting the object.
            measureType = Integer.parseInt(actionCommand);
            Message.print("RegistrationStep", "Start measure (" + measureType + ")");
            MeasureManager measureManager = wizard.getClient().getMeasureManager();
            measureManager.start(measureType);
            measureManager.setMeasureFunctionActivated(true);
            this.refreshMeasurePanel();
            // Brings the mapping tab of the application to the front, where the measurement takes
            // place.
            PanoramaExtensionUtils.mappingTabToFront(this.wizard.getClient().getApplication());
        }

        // Deactivate measure checkbox
        measureAttributeCheckBox.setSelected(false);
        updateEnabledStates();
    }

    private void toggleMeasureSidebar() {
        // Shows or hides the measure sidebar according to the check box's current state; callers
        // change the box first and then call this.
        if (this.measureAttributeCheckBox.isSelected()) {
            wizard.getClient().showMeasureSidebar();
        } else {
            wizard.getClient().hideMeasureSidebar();
        }
    }

    /***************************************************************************
     * ActionListeners
     **************************************************************************/

    @Override
    public final void actionPerformed(ActionEvent event) {
        // The check box only toggles the sidebar; every other source is treated as a request to
        // start the measure whose type is the event's action command.
        if (event.getSource() == measureAttributeCheckBox) {
            toggleMeasureSidebar();
        } else {
            // Exceptions raised while starting a measure are logged here rather than passed back
            // to the Swing event dispatch.
            try {
                String actionCommand = event.getActionCommand();
                startMeasure(actionCommand);
            } catch (Exception e) {
                Message.printError("RegistrationStep", e, "Error while registration action");
            }
        }
    }

    /***************************************************************************
     * MeasureListener
     **************************************************************************/

    public final void measuredPositions(MeasureManager measureManager) {
        // If measure attribute is activated
        if (this.measureAttributeCheckBox.isSelected()) {
            // While Measure Attribute is checked, measured positions are not turned into asset
            // objects.
            return;
        }

        // Get measure position
        MeasureObject measureObject = measureManager.getMeasurePosition();
        // Nothing is written when no position was measured or no resource is selected, and in
        // those cases the enabled states are left unchanged.
        if (measureObject == null) {
            return;
        }

        // Get asset resource
        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource == null) {
            return;
        }

        // Check if point
        int spatialType = assetResource.getSpatialType();
        // Only point data sets are handled by this callback; lines, areas and box data sets come
        // through measuredObject.
        if (spatialType != 1) {
            return;
        }

        // Get basic infos
        File directoryDataSet = assetResource.getDirectory();
        String dataSetName = assetResource.getDataSetName();
        String objectIdAttributeName = assetResource.getObjectIdAttributeName();

        Message.print("RegistrationStep", "Measure positions");

        AssetObject assetObject = wizard.getClient().getSelectedAssetObject();
        // The selected object is updated only when it belongs to this resource's data set; in
        // every other case, including no selection, a new point object is created.
        if (assetObject != null && assetObject.sameDataSet(assetResource)) {
            int objectId = assetObject.getObjectId();
            Message.print("RegistrationStep", "Update existing point object with asset object id = " + objectId);
            // The asset object is updated only after the point geometry update reports success;
            // otherwise only an error is logged.
            boolean pointUpdated = AssetObjectManager.updatePointObject(wizard.getClient(), dataSetName, objectIdAttributeName, objectId, measureObject);
            if (pointUpdated) {
                AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, true, measureObject, false, true, true);
            } else {
                Message.printError("RegistrationStep", "Point object not updated!");
            }
        } else {
            Message.print("RegistrationStep", "Create new point object");
            // The new id is returned as a long, and a value of zero or below is treated as a
            // failed creation.
            long objectId = AssetObjectManager.addPointObject(wizard.getClient(), dataSetName, objectIdAttributeName, measureObject);
            if (objectId > 0) {
                Message.print("RegistrationStep", "New point object created with asset object id = " + objectId);
                AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, false, measureObject, false, true, true);
            } else {
                Message.printError("RegistrationStep", "No point object created!");
            }
        }

        Message.print("RegistrationStep", "Measure positions done");
        updateEnabledStates();
    }

    public final void measuredPoint(MeasureManager measureManager, ViewerMeasurement measure) {
        // Nothing to do
    }

    public final void measuredObject(MeasureManager measureManager2) {
        // If measure attribute is activated
        if (this.measureAttributeCheckBox.isSelected()) {
            // As in measuredPositions, results are ignored while Measure Attribute is checked.
            return;
        }

        // Get measure object
        MeasureObject measureObject = measureManager2.getMeasureObject();
        if (measureObject == null) {
            return;
        }

        // Get asset resource
        AssetResource assetResource = dataSet.getSelectedAssetResource();
        if (assetResource == null) {
            return;
        }

        // Get basic infos
        File directoryDataSet = assetResource.getDirectory();
        String dataSetName = assetResource.getDataSetName();
        String objectIdAttributeName = assetResource.getObjectIdAttributeName();
        // The spatial type is read before the box correction because it feeds both
        // getSpatialObject2 and the branch choice below.
        int spatialType = assetResource.getSpatialType();

        Message.print("RegistrationStep", "Measure object");

        // If box data set correct measure
        if (assetResource.isBoxDataSet()) {
            // For a box data set, the measured object is replaced by the one getSpatialObject2
            // returns for the data set's spatial type in the measured CRS, keeping that CRS. A
            // null result ends the callback before anything is written or the enabled states are
            // refreshed.
            String crs = measureObject.getCRS();
            MeasureObject absoluteMeasureObject = measureManager2.getSpatialObject2(spatialType, crs);
            if (absoluteMeasureObject == null) {
                return;
            }
            measureObject = new MeasureObject(crs, absoluteMeasureObject.getSpatialObject());
        }

        // If line
        if (spatialType == 5) {
            AssetObject assetObject = wizard.getClient().getSelectedAssetObject();
            if (assetObject != null && assetObject.sameDataSet(assetResource)) {
                int objectId = assetObject.getObjectId();
                Message.print("RegistrationStep", "Update existing line object with asset object id = " + objectId);
                // As with points, the asset object is updated only after the line geometry update
                // succeeds.
                boolean lineUpdated = AssetObjectManager.updateLineObject(wizard.getClient(), dataSetName, objectIdAttributeName, objectId, measureObject);
                if (lineUpdated) {
                    AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, true, measureObject, false, true, true);
                } else {
                    Message.printError("RegistrationStep", "Line object not updated!");
                }
            } else {
                Message.print("RegistrationStep", "Create new line object");
                // A zero or negative id from addLineObject counts as failure and leaves no asset
                // object update.
                long objectId = AssetObjectManager.addLineObject(wizard.getClient(), dataSetName, objectIdAttributeName, measureObject);
                if (objectId > 0) {
                    Message.print("RegistrationStep", "New line object created with asset object id = " + objectId);
                    AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, false, measureObject, false, true, true);
                } else {
                    Message.printError("RegistrationStep", "No line object created!");
                }
            }
        }
        // If area
        else if (spatialType == 6) {
            AssetObject assetObject = wizard.getClient().getSelectedAssetObject();
            if (assetObject != null && assetObject.sameDataSet(assetResource)) {
                int objectId = assetObject.getObjectId();
                Message.print("RegistrationStep", "Update existing area object with asset object id = " + objectId);
                // The area update passes true as eighth argument to updateAssetObject, unlike the
                // line and point branches.
                boolean areaUpdated = AssetObjectManager.updateAreaObject(wizard.getClient(), dataSetName, objectIdAttributeName, objectId, measureObject);
                if (areaUpdated) {
                    AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, true, measureObject, true, true, true);
                } else {
                    Message.printError("RegistrationStep", "Area object not updated!");
                }
            } else {
                Message.print("RegistrationStep", "Create new area object");
                long objectId = AssetObjectManager.addAreaObject(wizard.getClient(), dataSetName, objectIdAttributeName, measureObject);
                if (objectId > 0) {
                    Message.print("RegistrationStep", "New area object created with asset object id = " + objectId);
                    AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, false, measureObject, true, true, true);
                } else {
                    Message.printError("RegistrationStep", "No area object created!");
                }
            }
        }
        // If point
        else if (spatialType == 1) {
            // Point measurements from measuredObject take the same update-or-create route as in
            // measuredPositions.
            AssetObject assetObject = wizard.getClient().getSelectedAssetObject();
            if (assetObject != null && assetObject.sameDataSet(assetResource)) {
                int objectId = assetObject.getObjectId();
                Message.print("RegistrationStep", "Update existing point object with asset object id = " + objectId);
                boolean pointUpdated = AssetObjectManager.updatePointObject(wizard.getClient(), dataSetName, objectIdAttributeName, objectId, measureObject);
                if (pointUpdated) {
                    AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, true, measureObject, false, true, true);
                } else {
                    Message.printError("RegistrationStep", "Point object not updated!");
                }
            } else {
                Message.print("RegistrationStep", "Create new point object");
                long objectId = AssetObjectManager.addPointObject(wizard.getClient(), dataSetName, objectIdAttributeName, measureObject);
                if (objectId > 0) {
                    Message.print("RegistrationStep", "New point object created with asset object id = " + objectId);
                    AssetObjectManager.updateAssetObject(wizard.getClient(), directoryDataSet, dataSetName, objectIdAttributeName, objectId, false, measureObject, false, true, true);
                } else {
                    Message.printError("RegistrationStep", "No point object created!");
                }
            }
        }

        Message.print("RegistrationStep", "Measure object done");
        // Run after every handled result, because creating an object can change whether Next and
        // Clear apply.
        updateEnabledStates();
    }

    public final void startedMeasure(MeasureManager measureManager) {
        // Nothing to do
    }

    public final void stoppedMeasure(MeasureManager measureManager) {
        // Nothing to do
    }

    public final void deactivatingMeasureFunction(MeasureManager measureManager) {
        // Nothing to do
    }

    public final void replaceMeasure(MeasureManager measureManager) {
        // Nothing to do
    }

    /**
     * Returning false keeps this step's measurements from sending selection files to the point
     * cloud selection sidebar.
     */
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
        return false;
    }

    /***************************************************************************
     * Other Listeners
     **************************************************************************/

    public final void actionPerformed(ToolAction action) {
        // Actions are told apart by identity; an action not created in this step is ignored.
        if (nextAction == action) {
            Message.print("RegistrationStep", "Next asset object");
            // Deselecting before restarting the same measure sends the next measurement down the
            // create path, so it becomes a new object instead of overwriting the current one.
            AssetObjectManager.deselectObject(wizard.getClient());
            startMeasure("" + measureType);
        } else if (clearAction == action) {
            Message.print("RegistrationStep", "Clear asset object");
            AssetResource assetResource = dataSet.getSelectedAssetResource();
            // With no resource or no selected object, Clear returns before deselecting or
            // restarting the measure.
            if (assetResource == null) {
                return;
            }
            AssetObject assetObject = wizard.getClient().getSelectedAssetObject();
            if (assetObject == null) {
                return;
            }
            int objectId = assetObject.getObjectId();
            Message.print("RegistrationStep", "Delete existing asset object with asset object id = " + objectId);

            // Get the files of the object
            File[] pointCloudFiles = assetObject.getPointCloudSelectionFiles();
            
            // Delete data id directory
            boolean deleted = AssetUtils.deleteDataIdDirectory(assetResource.getDirectory(), objectId);
            Message.print("RegistrationStep", "Data id directory deleted? " + deleted);
            // The point cloud files are read from the object before its data id directory is
            // deleted, so the sidebar check still receives them. The object record is removed only
            // when the directory deletion succeeded.
            if (deleted) {
                AssetObjectManager.checkIfPointCloudSelectionMustBeClearedInSidebar(wizard.getClient(), pointCloudFiles);
                String dataSetName = assetResource.getDataSetName();
                String objectIdAttributeName = assetResource.getObjectIdAttributeName();
                Message.print("RegistrationStep", "Asset object removed? " + AssetObjectManager.removeObject(wizard.getClient(), dataSetName, objectIdAttributeName, objectId));
            }
            // Whether or not the deletion worked, the object is deselected and the same measure
            // restarted, as with Next.
            AssetObjectManager.deselectObject(wizard.getClient());
            startMeasure("" + measureType);
        } else if (verifyAction == action) {
            Message.print("RegistrationStep", "Verify asset objects");
            // Opens the separate verification wizard; this step's state is not changed.
            wizard.getClient().openWizardVerifyAssetObjects();
        } else if (measureAttributeAction == action) {
            Message.print("RegistrationStep", "Measure Attributes");
            // AbstractButton.setSelected fires no ActionEvent, so the sidebar toggle that a click
            // would trigger is called explicitly after flipping the box.
            this.measureAttributeCheckBox.setSelected(!this.measureAttributeCheckBox.isSelected());
            this.toggleMeasureSidebar();
        }
    }

    @Override
    public final void fireChangeRecordableDataSet() {
        Message.print("RegistrationStep", "Fire change recordable dataset");
        // With measureType at -1, Next and Clear start no measure until a measure button is used
        // for the new data set.
        measureType = -1;
        AssetObjectManager.deselectObject(wizard.getClient());
        refreshMeasurePanel();
        MeasureManager measureManager = wizard.getClient().getMeasureManager();
        // Stops any running measurement and turns the measure function off, the reverse of what
        // startMeasure switched on, before the states are recomputed for the new resource.
        measureManager.stop();
        measureManager.setMeasureFunctionActivated(false);
        updateEnabledStates();
    }
}
