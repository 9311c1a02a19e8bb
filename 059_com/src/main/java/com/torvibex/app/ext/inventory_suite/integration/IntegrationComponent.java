/*
 * Links one panorama viewer to the inventory suite: buttons handed in through setters are put on
 * the viewer's control panel and their clicks start the new-item wizard or add panorama snapshots.
 * A keyboard-registered tool action adds snapshots from every panorama extension that has a photo
 * viewer. The viewer listener passed to the constructor is added to the viewer and must be passed
 * again to close, which also takes the buttons off the panel. The client is reached through the
 * PanoramaIntegration, which updateState refreshes after the wizard starts.
 */
package com.torvibex.app.ext.inventory_suite.integration;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * This component can be added to a panorama viewer panel. It integrates the
 * InventorySuite and the panoramaviewer.
 */
public class IntegrationComponent implements ToolAction.Listener, ActionListener {

    /**
     * Owner of this component; supplies the client and is told to update its state after the
     * wizard starts.
     */
    private PanoramaIntegration integration;
    private IPanoramaViewer panoramaViewer;
    
    /**
     * Set through the setters, not the constructor; close removes these three buttons from the
     * control panel.
     */
    private JButton addToInventoryButton;
    private JButton addSnapshotsStep2Button;
    private JButton addSnapshotsStep3Button;
 
    /**
     * Registered with the client's keyboard manager in the constructor, so it is triggered by key
     * input rather than a button here.
     */
    private ToolAction snapshotAction;

    /**
     * Constructor.
     */
    public IntegrationComponent(PanoramaIntegration integration, IPanoramaViewer panoramaViewer, IViewerListener viewerListener) {
        this.integration = integration;
        this.panoramaViewer = panoramaViewer;
        // The caller keeps this listener and must pass the same one to close for it to be removed.
        this.panoramaViewer.addViewerListener(viewerListener);

        snapshotAction = ToolActionFactory.create("",
                "inventory_suite.create_snapshot",
                "Creating snapshots",
                "", this);
        getClient().addActionToKeyboardManager(snapshotAction);
    }

    /**
     * Get the InventorySuiteClient.
     * @return InventorySuiteClient
     */
    public InventorySuiteClient getClient() {
        return integration.getClient();
    }

    /**
     * Set the button for starting the inventory wizards ('inventaris opnemen-button').
     */
    public void setButtonAddToInventory(JButton addToInventoryButton) {
        this.addToInventoryButton = addToInventoryButton;
        // Each setter registers this component as the button's listener, so
        // actionPerformed(ActionEvent) dispatches by comparing the event source with the stored
        // buttons.
        this.addToInventoryButton.addActionListener(this);
        this.addToInventoryButton.setBorderPainted(false);
        panoramaViewer.getControlPanel().add(this.addToInventoryButton);
    }

    /**
     * Set the button for adding snapshots.
     */
    public void setButtonAddSnapshotsStep2(JButton addSnapshotsStep2Button) {
        this.addSnapshotsStep2Button = addSnapshotsStep2Button;
        this.addSnapshotsStep2Button.addActionListener(this);
        this.addSnapshotsStep2Button.setBorderPainted(false);
        panoramaViewer.getControlPanel().add(this.addSnapshotsStep2Button);
    }
    
    /**
     * Set the button for adding a snapshot  ('voeg snapshot toe-button').
     */
    public void setButtonAddSnapshotsStep3(JButton addSnapshotsStep3Button) {
        this.addSnapshotsStep3Button = addSnapshotsStep3Button;
        this.addSnapshotsStep3Button.addActionListener(this);
        this.addSnapshotsStep3Button.setBorderPainted(false);
        panoramaViewer.getControlPanel().add(this.addSnapshotsStep3Button);
    }
    
    /**
     * Disconnect the viewer.
     */
    public void close(IViewerListener viewerListener) {
        this.panoramaViewer.removeViewerListener(viewerListener);
        this.panoramaViewer.getControlPanel().remove(this.addToInventoryButton);
        this.panoramaViewer.getControlPanel().remove(this.addSnapshotsStep2Button);
        this.panoramaViewer.getControlPanel().remove(this.addSnapshotsStep3Button);
    }

    public JButton getButtonAddToInventory() {
        return this.addToInventoryButton;
    }
    
    public JButton getButtonAddSnapshotsStep2() {
        return this.addSnapshotsStep2Button;
    }
    
    public JButton getButtonAddSnapshotsStep3() {
        return this.addSnapshotsStep3Button;
    }
    
    /**
     * Returns true when a photoviewer is connected.
     * @return true if a photoviewer is connected.
     */
    public boolean hasPhotoViewers() {
        // True when the viewer reports at least one photo viewer.
        if (this.panoramaViewer.getPhotoViewerCount()>0) {
            return true;
        }
        return false;
    }
    
    /**
     * Get the panorama-tab.
     */
    public PluginPanel getPanoramaTab() {
        return this.panoramaViewer.getPanoramaTab();
    }
    
    /**
     * Get the iPanoramaViewer.
     * @return iPanoramaViewer.
     */
    public IPanoramaViewer getPanoramaViewer() {
        return this.panoramaViewer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.addToInventoryButton) {
            MeasureManager measureManager = getClient().getMeasureManager();
            Message.printDebug("IntegrationComponent", "- Measure Position1 : " + measureManager.getMeasurePosition());
            Message.printDebug("IntegrationComponent", "- Measure Object : " + measureManager.getMeasureObject());
            // With neither a measure position nor a measure object the click does nothing.
            if ((measureManager.getMeasurePosition() == null) && (measureManager.getMeasureObject() == null)) {
                return;
            }
            // The wizards need to know the location
            if (measureManager.getMeasurePosition() != null) {
                // A measure position takes precedence when both are set.
                getClient().getNewItemWizard().setMeasureObject(measureManager.getMeasurePosition().copyMeasureObject());
            } else if (measureManager.getMeasureObject() != null) {
                getClient().getNewItemWizard().setMeasureObject(measureManager.getMeasureObject().copyMeasureObject());
            }
            // Snapshots, inventory type and location are all given to the client before the wizard
            // is activated, then the integration refreshes its state.
            getClient().getNewItemWizard().setAddPanoramaSnapshots(panoramaViewer);
            getClient().setTypeInventory(InventorySuiteClient.PANORAMA);
            // Start the first step in the wizards.
            getClient().activateNewInventoryWizard();
            // Update the state of the buttons.
            integration.updateState();
        }else if (e.getSource() == this.addSnapshotsStep3Button) {
            // Add the snapshot and open the photos-tab
            getClient().addPanoramaSnapshots(panoramaViewer, false, false, true);
            // Step 3 adds the snapshots and opens the photos tab; step 2 adds them without
            // switching tabs.
            getClient().openPhotosTab();
        }else if (e.getSource() == this.addSnapshotsStep2Button) {
            getClient().addPanoramaSnapshots(panoramaViewer, false, false, true);
        }
    }

    @Override
    public void actionPerformed(ToolAction source) {
        if (snapshotAction==source) {
            // Covers every panorama extension of the application, not only the viewer held by this
            // component; the local panoramaViewer shadows the field.
            IPanoramaExtension[] panoramaExtensions = PanoramaExtensionUtils.getPanoramaExtensions(getClient().getApplication());
            Message.print("IntegrationComponent", "Create snapshots with '"+panoramaExtensions.length+"' mapping extensions");
            IPanoramaExtension panoramaExtension;
            IPanoramaViewer panoramaViewer;
            for (int i=0;i<panoramaExtensions.length;i++) {
                panoramaExtension = panoramaExtensions[i];
                panoramaViewer = panoramaExtension.getPanoramaViewer();
                // Viewers with no photo viewers are skipped.
                if (panoramaViewer.getPhotoViewerCount()!=0) {
                    getClient().addPanoramaSnapshots(panoramaViewer, false, false, true);
                }
            }
            // Focus is returned to the desktop viewport component after the snapshots are added.
            getClient().getDesktop().getViewportComponent().getComponent().requestFocus();
        }
    }
}
