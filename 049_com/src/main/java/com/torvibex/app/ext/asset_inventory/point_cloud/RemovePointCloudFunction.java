/*
 * Supplies a "Delete" entry for the point cloud panel's browser popup. updateEnabled sets whether
 * it can be used from the browser's hasMultipleSelectedPhotos check, and actionPerformed asks the
 * panel to delete the point clouds. The panel decides which point clouds are removed; this class
 * only holds the panel and the action. No toolbar button is added.
 */
package com.torvibex.app.ext.asset_inventory.point_cloud;

import com.torvibex.app.ext.asset_inventory.tab.PointCloudPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Execute action to delete the point cloud.
 */
public class RemovePointCloudFunction implements I_PhotoFunction, ToolAction.Listener {
    private PointCloudPanel pointCloudPanel;
    private ToolAction removeAction;

    public RemovePointCloudFunction(PointCloudPanel pointCloudPanel) {
        this.pointCloudPanel = pointCloudPanel;
        // Passing this as the listener makes clicks on the entry arrive at actionPerformed.
        this.removeAction = ToolActionFactory.create("",
                "asset_inventory.function.remove.pointcloud",
                "Delete",
                "Delete the point cloud",
                this);
    }

    @Override
    public void updateEnabled() {
        // Re-read on every call, so it must follow any selection change to stay accurate.
        this.removeAction.setEnabled(pointCloudPanel.getPhotoBrowser().hasMultipleSelectedPhotos());
    }

    @Override
    public void addToToolbar(OToolBar toolBar, boolean leftSide) {
        // Not appliable
    }

    @Override
    public void addToPopup(JPopupMenu popupMenu) {
        this.removeAction.addTo(popupMenu);
    }

    @Override
    public String getName() {
        return "RemovePointCloud";
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // Only the action built here triggers deletePointClouds; other actions are ignored.
        if(toolAction == removeAction) {
            pointCloudPanel.deletePointClouds();
        }
    }
}
