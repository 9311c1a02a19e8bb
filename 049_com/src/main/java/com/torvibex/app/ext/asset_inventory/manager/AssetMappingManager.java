/*
 * Adds an "Add snapshots" button to the asset control panel of each panorama viewer that the
 * application's extensions supply. Each button is enabled only while its viewer has at least one
 * photo viewer and an asset object is selected. open registers this instance as a viewer listener
 * and installs one button per viewer, and close undoes both steps. Each button carries its
 * viewer's mapping description as its action command, which lets a click be routed back to that
 * viewer. The viewer and the selected asset then go to AssetSnapshotManager.addSnapshots. The
 * extension list is fetched again on every call rather than kept.
 */
package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Manager to add snapshots from the mapping tab in the client.
 *
 * @see AssetSnapshotManager
 *
 */
public final class AssetMappingManager implements IViewerListener, ActionListener {

    // Orbit asset client 
    private AssetInventoryClient client;

    /**
     * Constructor
     *
     * @param client AssetInventoryClient
     */
    public AssetMappingManager(AssetInventoryClient client) {
        // Every method reads the application, the selected asset and the inspector tab through
        // this client.
        this.client = client;
    }

    /**
     * Open the asset mapping manager
     */
    public final void open() {
        // The listener is registered before the buttons are built, so later viewer changes reach
        // changedViewers and updateState. The final updateState call covers the state at the
        // moment of opening.
        IPanoramaExtension[] extensions = PanoramaExtensionUtils.getPanoramaExtensions(client.getApplication());
        for (int i = 0; i < extensions.length; i++) {
            IPanoramaExtension extension = extensions[i];
            IPanoramaViewer viewer = extension.getPanoramaViewer();
            viewer.addViewerListener(this);
        }
        for (int i = 0; i < extensions.length; i++) {
            IPanoramaExtension extension = extensions[i];
            IPanoramaViewer viewer = extension.getPanoramaViewer();
            JButton bSnapshots = OrbitComponents.createButton(Settings.getLanguage(
                    "asset_inventory.panorama.button.snapshots", "Add snapshots")
            );
            bSnapshots.addActionListener(this);
            // The mapping description is the only link between a button and its viewer. If two
            // viewers share a description, both of their buttons route to the first matching
            // viewer in actionPerformed.
            bSnapshots.setActionCommand(viewer.getMappingDescription());
            JPanel panel = viewer.getControlPanelAsset();
            // Clearing the panel first means a repeated open leaves one button per viewer. It also
            // removes any other component that was in that panel.
            panel.removeAll();
            panel.add(bSnapshots);
            panel.revalidate();
            panel.repaint();
        }
        // New buttons start enabled, so this call applies the photo-viewer and selection rule
        // straight away.
        updateState();
    }

    /**
     * Close the asset mapping manager
     */
    public final void close() {
        IPanoramaExtension[] extensions = PanoramaExtensionUtils.getPanoramaExtensions(client.getApplication());
        for (int i = 0; i < extensions.length; i++) {
            IPanoramaExtension extension = extensions[i];
            IPanoramaViewer viewer = extension.getPanoramaViewer();
            // Removing the listener first stops changedViewers from recomputing the state of
            // buttons that are about to be removed.
            viewer.removeViewerListener(this);
        }
        for (int i = 0; i < extensions.length; i++) {
            IPanoramaExtension extension = extensions[i];
            IPanoramaViewer viewer = extension.getPanoramaViewer();
            JPanel panel = viewer.getControlPanelAsset();
            // The whole panel is emptied, not only the snapshot button.
            panel.removeAll();
            panel.revalidate();
            panel.repaint();
        }
    }

    /**
     * Update the state of all buttons in the assets tab of the panorama viewers
     */
    public final void updateState() {
        IPanoramaExtension[] extensions = PanoramaExtensionUtils.getPanoramaExtensions(client.getApplication());
        for (int i = 0; i < extensions.length; i++) {
            IPanoramaExtension extension = extensions[i];
            IPanoramaViewer viewer = extension.getPanoramaViewer();
            // Each viewer is judged on its own. For example, a viewer with 2 photo viewers and a
            // selected asset enables its buttons, while a viewer with 0 photo viewers disables
            // them, whatever the other viewers show.
            boolean photo = viewer.getPhotoViewerCount() > 0;
            boolean enable = photo && client.getSelectedAssetObject() != null;
            JPanel panel = viewer.getControlPanelAsset();
            for (int j = 0; j < panel.getComponentCount(); j++) {
                Component component = panel.getComponent(j);
                // Only JButton children are toggled, so any other component keeps its enabled
                // state.
                if (component instanceof JButton) {
                    ((JButton) component).setEnabled(enable);
                }
            }
        }
    }

    /**
     * Check if at least one panorama viewer of the application has an opened photo viewer
     *
     * @return True if such a panorama viewer exists
     */
    public final boolean hasPanoramaViewerWithOpenedPhotoViewer() {
        return PanoramaExtensionUtils.hasPanoramaViewerWithOpenedPhotoViewer(client.getApplication());
    }

    /**
     * Add all snapshots in all opened tab
     */
    public final void addSnapshotsAllOpenedMappingTabs() {
        // With no selected asset there is nothing to attach snapshots to, so no viewer is touched.
        AssetObject asset = client.getSelectedAssetObject();
        if (asset == null) {
            return;
        }
        boolean edit = false;
        IPanoramaExtension[] extensions = PanoramaExtensionUtils.getPanoramaExtensions(client.getApplication());
        for (int i = 0; i < extensions.length; i++) {
            IPanoramaExtension extension = extensions[i];
            IPanoramaViewer viewer = extension.getPanoramaViewer();
            // Viewers without a photo viewer are skipped. The edit flag becomes true if any
            // viewer's addSnapshots call returns true.
            if (viewer.getPhotoViewerCount() > 0) {
                boolean add = AssetSnapshotManager.addSnapshots(client, viewer, asset);
                if (add) {
                    edit = true;
                }
            }
        }
        if (edit) {
            // The inspector is refreshed once after the loop, and only when at least one snapshot
            // was added.
            client.refreshInspectorTabWithParameter();
        }
    }

    /**
     * Call when panorama viewers have been changed
     *
     * @param viewer IPanoramaViewer
     */
    @Override
    public final void changedViewers(IPanoramaViewer viewer) {
        // A change in any one viewer refreshes the inspector and recomputes button enablement for
        // all viewers, not just the one passed in.
        client.refreshInspectorTabWithoutParameter();
        updateState();
    }

    /**
     * Call when panorama viewers mode have been changed
     *
     * @param viewer IPanoramaViewer
     * @param photoViewer IPhotoViewer
     */
    @Override
    public final void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photoViewer) {
    }

    /**
     * Invoked when an action occurs
     *
     * @param e ActionEvent
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only buttons carry the mapping description used for routing, so events from other
        // sources are ignored.
        if (source instanceof JButton) {
            JButton button = ((JButton) source);
            String command = button.getActionCommand();
            if (command == null) {
                return;
            }
            AssetObject asset = client.getSelectedAssetObject();
            if (asset == null) {
                return;
            }
            boolean edit = false;
            IPanoramaExtension[] extensions = PanoramaExtensionUtils.getPanoramaExtensions(client.getApplication());
            for (int i = 0; i < extensions.length; i++) {
                IPanoramaExtension extension = extensions[i];
                IPanoramaViewer viewer = extension.getPanoramaViewer();
                String getCommand = viewer.getMappingDescription();
                // The first viewer whose description equals the command is the target. The break
                // ends the search even when that viewer has no photo viewer, and in that case
                // nothing is added.
                if (getCommand.equals(command)) {
                    if (viewer.getPhotoViewerCount() > 0) {
                        boolean add = AssetSnapshotManager.addSnapshots(client, viewer, asset);
                        if (add) {
                            edit = true;
                        }
                    }

                    break;
                }
            }
            // As in addSnapshotsAllOpenedMappingTabs, the inspector refresh happens only when a
            // snapshot was actually added.
            if (edit) {
                client.refreshInspectorTabWithParameter();
            }
        }
    }
}
