package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionListener;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.message.Message;

/**
 * This class allows managing events triggered by the 2D, 3D and GL viewers.
 *
 */
public final class AssetMapManager implements ViewingPointCloudSelectionListener, WorkspaceElementListener {

    /**
     * Held for the whole lifetime; every handler goes through the client's desktop, workspace or
     * inspector.
     */
    private AssetInventoryClient client;

    public AssetMapManager(AssetInventoryClient client) {
        this.client = client;
    }

    /**
     * Registers with both the workspace and the viewing manager; close must run to remove both
     * registrations, or events keep arriving.
     */
    public final void open() {
        ToolWorkspace workspace;
        workspace = this.client.getWorkspace();
        workspace.addElementListener(this);
        this.client.getDesktop().getViewingManager().addPointCloudSelectionListener(this);
    }

    /**
     * Undoes both registrations made by open.
     */
    public final void close() {
        ToolWorkspace workspace;
        workspace = this.client.getWorkspace();
        workspace.removeElementListener(this);
        this.client.getDesktop().getViewingManager().removePointCloudSelectionListener(this);
    }

    /**
     * To know if there is a point cloud selection file available.
     * @return <code>true</code> if there is a point cloud selection, otherwise <code>false</code>.
     */
    public final boolean hasPointCloudSelection() {
        // Only checks that a selection file is set.
        if (this.client.getDesktop().getViewingManager().getPointCloudSelectionFile() != null) {
            return true;
        }
        return false;
    }

    /**
     * To capture the map view and save it into a resource directory.
     */
    public final void addSnapshotVisibleMap() {
        // Nothing happens without a selected asset object; the inspector is refreshed only when
        // the snapshot was added.
        AssetObject item;
        item = this.client.getSelectedAssetObject();
        if (item == null) {
            return;
        }
        boolean success;
        success = AssetSnapshotManager.addMapSnapshot(this.client, item);
        if (success) {
            // Refresh the Inspector view ...
            this.client.refreshInspectorTabWithParameter();
        }
    }

    /**
     * To link the point cloud selection to the selected asset object.
     */
    public final void addPointCloudSelection() {
        // Nothing happens without a selected asset object; the inspector is refreshed only when
        // the link was added.
        AssetObject item;
        item = this.client.getSelectedAssetObject();
        if (item == null) {
            return;
        }
        boolean success;
        success = AssetPointCloudManager.addLinkedPointCloud(this.client, item);
        if (success) {
            // Refresh the Inspector view ...
            this.client.refreshInspectorTabWithParameter();
        }
    }

    /**
     * Required by ViewingPointCloudSelectionListener; a change of primary data set needs no action
     * here.
     */
    @Override
    public final void changedPrimaryPointCloudDataSet() {
        // Nothing for now

    }

    /**
     * To Manage a event when a workspace element (2D, 3D, GL) is visible or not.
     * @param workspace  The workspace where the change has been made.
     * @param operation  The operation made on the element.
     * @param elementName The name of the element
     */
    @Override
    public final void changedWorkspaceElement(ToolWorkspace workspace, String operation, String elementName) {
        // Only visibility changes matter; a null operation throws here, outside the try block.
        if (!operation.equals("setElementVisible")) {
            return;
        }
        if (elementName == null) {
            return;
        }

        try {
            // Only the 2D, 3D and GL map elements trigger a refresh; refresh errors are logged and
            // not passed back to the workspace.
            if (elementName.equals("torvibex_map3D") ||
                    elementName.equals("torvibex_map2D") ||
                    elementName.equals("torvibex_mapGL")) {
                // Refresh view inspector...
                this.client.refreshInspectorTabWithoutParameter();
            }
        } catch (Exception ex) {
            Message.printError("AssetMapManager", ex, "Error while changed workspace element");
        }
    }

    /**
     * To Manage a event when a point cloud selection is made.
     * @param name The name of the selection
     * @param pointCloudSelectionParameters The selection parameters
     */
    @Override
    public final void refreshPointCloudSelectionParameters(String name,
                                                           PointCloudSelectionParameters pointCloudSelectionParameters) {
        // Update the display of the inspector tab.
        this.client.getInspectorTab().updateDisplay();
    }
}
