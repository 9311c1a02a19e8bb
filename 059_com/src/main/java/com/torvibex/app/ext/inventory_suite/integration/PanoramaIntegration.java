/*
 * Ties an Inventory Suite client to every panorama extension the application reports, giving each
 * one three buttons and keeping their visibility and enabled state in line with the client's
 * current inventory mode and measurement. open() registers this object as a measure listener,
 * builds one IntegrationComponent per extension with fresh buttons from the three shared actions,
 * and then sets the first state. close() reverses this and clears the component array. Measurement
 * events, viewer changes and setObjectChanged all call updateState, which hides and disables every
 * button and then turns on only those the current mode allows. checkPanoramaTabVisibility reports
 * which component's tab is on screen.
 */
package com.torvibex.app.ext.inventory_suite.integration;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import javax.swing.JComponent;

/**
 * object representing the integration/communication between Inventory Suite and Panorama
 *
 */
public class PanoramaIntegration implements IViewerListener, MeasureListener {

    private InventorySuiteClient client;
    /**
     * Each action is created once in the constructor, and open() makes a new button from it for
     * every panorama extension, so all panels share one action per button kind.
     */
    private ToolAction inventoryAction;
    /**
     * The step 2 and step 3 actions use the same key and label but are separate objects, so each
     * step's buttons come from their own action.
     */
    private ToolAction snapshotStep2Action;
    private ToolAction snapshotStep3Action;

    /**
     * Null before open() and after close(); every method that reads it checks for null first.
     */
    private IntegrationComponent[] integrationComponents;

    /**
     * creates an integration between Inventory Suite and Panorama for a certain Inventory Suite client
     *
     * @param client Inventory Suite
     */
    public PanoramaIntegration(InventorySuiteClient client) {

        this.client = client;

        inventoryAction = ToolActionFactory.create("", "inventarisatie_suite.panorama.button.inventariseren", "Inventariseer", "", null);
        snapshotStep2Action = ToolActionFactory.create("", "inventarisatie_suite.panorama.button.snapshot", "Add snapshots", "", null);
        snapshotStep3Action = ToolActionFactory.create("", "inventarisatie_suite.panorama.button.snapshot", "Add snapshots", "", null);

    }

    /**
     * gets the Inventory Suite client of this integration
     * @return the Inventory Suite client of this integration
     */
    public InventorySuiteClient getClient() {
        return client;
    }

    /**
     * opens the integration between Inventory Suite and Panorama --> adds integration components to panorama tab with
     * buttons etc
     */
    public void open() {
        // The listener is registered before the components exist, and the updateState call at the
        // end of open() sets the first button state.
        client.getMeasureManager().addMeasureListener(this);
        IPanoramaExtension[] data = PanoramaExtensionUtils.getPanoramaExtensions(client.getApplication());
        // The array is sized to the number of extensions; with none it is empty, and the later
        // loops do nothing.
        integrationComponents = new IntegrationComponent[data.length];
        for (int i = 0; i < data.length; i++) {
            IPanoramaExtension ed = data[i];
            IPanoramaViewer pV = ed.getPanoramaViewer();

            // This instance is passed twice, once as the owning integration and once as the
            // listener argument.
            IntegrationComponent integrationComponent = new IntegrationComponent(PanoramaIntegration.this, pV, this);

            integrationComponent.setButtonAddToInventory(inventoryAction.createButton(true, false, true));
            integrationComponent.setButtonAddSnapshotsStep2(snapshotStep2Action.createButton(true, false, true));
            integrationComponent.setButtonAddSnapshotsStep3(snapshotStep3Action.createButton(true, false, true));

            integrationComponents[i] = integrationComponent;
        }

        // Without this call the new buttons would keep the default state from createButton until
        // the next event.
        updateState();
    }

    /**
     * closes the integration between Inventory Suite and Panorama -> delete all components etc
     */
    public void close() {
        // The listener is removed even when open() was never called; only the component cleanup is
        // skipped then.
        client.getMeasureManager().removeMeasureListener(this);
        if(integrationComponents!=null) {
            for (int i = 0; i < integrationComponents.length; i++) {
                IntegrationComponent ic = integrationComponents[i];
                // Each component is closed with this instance, the same one that was passed to it
                // when it was built.
                ic.close(this);
            }
            // After this, updateState and checkPanoramaTabVisibility do nothing until open() runs
            // again, and a second close() skips the loop.
            integrationComponents = null;
        }
    }

    /**
     * updates the visibility and enabled state of the integration buttons
     */
    public void updateState() {

        // Any exception thrown while reading client state or changing buttons is logged here;
        // buttons already handled in the loop keep their new state.
        try {
            boolean fastPass = client.getFastInventory();
            boolean verifyObject = client.getVerifyInventory();
            boolean addItemPass = client.getNewItemInventory();
            boolean editItemPass = client.getEditItemInventory();

            MeasureManager measureManager = client.getMeasureManager();
            // A measurement counts as present when either a position or an object is set; it only
            // decides whether the inventory button is enabled.
            boolean hasMeasurement = (measureManager.getMeasurePosition() != null || measureManager.getMeasureObject()!=null);

            if(integrationComponents!=null) {
                for (int i = 0; i < integrationComponents.length; i++) {
                    IntegrationComponent integrationComponent = integrationComponents[i];
                    // All six flags are reset first, so at most the buttons of one branch end up
                    // shown.
                    integrationComponent.getButtonAddToInventory().setVisible(false);
                    integrationComponent.getButtonAddSnapshotsStep2().setVisible(false);
                    integrationComponent.getButtonAddSnapshotsStep3().setVisible(false);

                    integrationComponent.getButtonAddToInventory().setEnabled(false);
                    integrationComponent.getButtonAddSnapshotsStep2().setEnabled(false);
                    integrationComponent.getButtonAddSnapshotsStep3().setEnabled(false);

                    // Components without photo viewers keep every button hidden and disabled.
                    if (integrationComponent.hasPhotoViewers()) {
                        // The modes are checked in a fixed order: fast, verify, new item, edit
                        // item, and otherwise plain inventory; the first true flag decides.
                        if (fastPass) {
                            integrationComponent.getButtonAddSnapshotsStep2().setVisible(true);
                            // In fast mode the step 2 button is always shown but only enabled when
                            // the client has an object id.
                            if (client.getObjId() != null) {
                                integrationComponent.getButtonAddSnapshotsStep2().setEnabled(true);
                            }
                        } else {
                            if (verifyObject) {
                                integrationComponent.getButtonAddSnapshotsStep2().setVisible(true);
                                if (client.getSelectedObjectId() != null) {
                                    integrationComponent.getButtonAddSnapshotsStep2().setEnabled(true);
                                }
                            } else {
                                if (addItemPass) {
                                    // The wizard step picks the button: for example, index 3 shows
                                    // and enables only the step 3 button, and any index other than
                                    // 2 or 3 leaves all buttons hidden.
                                    int stepListIndex = client.getNewItemWizard().getStepList().getStepIndex();
                                    if (stepListIndex == 2) {
                                        integrationComponent.getButtonAddSnapshotsStep2().setVisible(true);
                                        integrationComponent.getButtonAddSnapshotsStep2().setEnabled(true);
                                    }
                                    if (stepListIndex == 3) {
                                        integrationComponent.getButtonAddSnapshotsStep3().setVisible(true);
                                        integrationComponent.getButtonAddSnapshotsStep3().setEnabled(true);
                                    }
                                } else {
                                    if (editItemPass) {
                                        int stepListIndex = client.getEditItemWizard().getStepList().getStepIndex();
                                        if (stepListIndex == 2) {
                                            integrationComponent.getButtonAddSnapshotsStep2().setVisible(true);
                                            integrationComponent.getButtonAddSnapshotsStep2().setEnabled(true);
                                        }
                                        if (stepListIndex == 3) {
                                            integrationComponent.getButtonAddSnapshotsStep3().setVisible(true);
                                            integrationComponent.getButtonAddSnapshotsStep3().setEnabled(true);
                                        }
                                    } else {
                                        // In the default mode the inventory button is always shown
                                        // but can only be pressed while a measurement exists.
                                        integrationComponent.getButtonAddToInventory().setVisible(true);
                                        integrationComponent.getButtonAddToInventory().setEnabled(hasMeasurement);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            Message.printError("PanoramaIntegration", ex, "Error while update state");
        }
    }

    public void setObjectChanged() {
        // Recomputes the button state after the client's selected object changes.
        updateState();
    }

    @Override
    public void changedViewers(IPanoramaViewer panoramaTabBrowser) {
        updateState();
    }

    @Override
    public void changedViewerMode(IPanoramaViewer photoTabBrowser, IPhotoViewer photoViewer) {

    }

    @Override
    public void measuredObject(MeasureManager sourceMeasure) {
        // Finished measurements (object or positions) and a stopped measurement trigger
        // updateState; starting, single points, deactivating and replacing do not.
        updateState();
    }

    @Override
    public void measuredPositions(MeasureManager sourceMeasure) {
        updateState();
    }

    @Override
    public void measuredPoint(MeasureManager sourceMeasure, ViewerMeasurement viewerMeasurement) {

    }

    @Override
    public void startedMeasure(MeasureManager sourceMeasure) {

    }

    @Override
    public void stoppedMeasure(MeasureManager sourceMeasure) {
        updateState();
    }

    @Override
    public void deactivatingMeasureFunction(MeasureManager sourceMeasure) {

    }

    @Override
    public void replaceMeasure(MeasureManager sourceMeasure) {

    }

    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager sourceMeasure) {
        return true;
    }

    /**
     * returns the panorama viewer whose panorama tab is currently showing
     * @return the panorama viewer of the showing panorama tab, or null if none is showing
     */
    public IPanoramaViewer checkPanoramaTabVisibility() {
        // Returns the viewer of the first component whose tab component is showing; null when none
        // is showing, no tab is set, or open() has not run.
        if(integrationComponents!=null) {
            for (int i = 0; i < integrationComponents.length; i++) {
                IntegrationComponent integrationComponent = integrationComponents[i];
                PluginPanel pluginPanel = integrationComponent.getPanoramaTab();
                if (pluginPanel != null) {
                    // The cast requires the tab's component to be a JComponent.
                    JComponent component = (JComponent) pluginPanel.getComponent();
                    if (component.isShowing()) {
                        return integrationComponent.getPanoramaViewer();
                    }
                }
            }
        }
        return null;
    }

}
