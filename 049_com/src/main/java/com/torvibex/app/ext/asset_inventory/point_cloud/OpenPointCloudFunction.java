/*
 * Offers a paired "Open Point Cloud" and "Close Point Cloud" entry that adds the selected point
 * cloud to the workspace or removes it. updateEnabled asks the panel for the selected file and
 * whether it is open. When a file is selected it enables exactly one of the two entries; when none
 * is selected it enables neither. Both actions share this listener, so actionPerformed tells them
 * apart by identity before calling the panel's open or close method.
 */
package com.torvibex.app.ext.asset_inventory.point_cloud;

import com.torvibex.app.ext.asset_inventory.tab.PointCloudPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import java.io.File;

import javax.swing.JPopupMenu;

/**
 * Execute action to open / close the point cloud.
 */
public class OpenPointCloudFunction implements I_PhotoFunction, ToolAction.Listener {

    private PointCloudPanel pointCloudPanel;
    private ToolAction openAction;
    /**
     * Kept as a separate action so its enabled state can be the opposite of openAction's.
     */
    private ToolAction closeAction;

    public OpenPointCloudFunction(PointCloudPanel pointCloudPanel) {
        this.pointCloudPanel = pointCloudPanel;
        this.openAction = ToolActionFactory.create("",
                "asset_inventory.function.open.pointcloud",
                "Open Point Cloud",
                "Add the point cloud to workspace",
                this);

        this.closeAction = ToolActionFactory.create("",
                "asset_inventory.function.close.pointcloud",
                "Close Point Cloud",
                "Remove the point cloud from workspace",
                this);
    }

    @Override
    public void updateEnabled() {
        File pointCloudFile = pointCloudPanel.getSelectedPointCloudFile();

        // With no selection, both entries are disabled and isPointCloudOpenInOrbit is never called
        // with null.
        if (pointCloudFile == null) {
            openAction.setEnabled(false);
            closeAction.setEnabled(false);
        } else {
            // For example, if the selected file is already open, isOpen is true, so Open is
            // disabled and Close is enabled. If it is not open, the states are reversed.
            boolean isOpen = pointCloudPanel.isPointCloudOpenInOrbit(pointCloudFile);
            openAction.setEnabled(!isOpen);
            closeAction.setEnabled(isOpen);
        }
    }

    @Override
    public void addToToolbar(OToolBar toolBar, boolean leftSide) {
        // Not appliable
    }

    @Override
    public void addToPopup(JPopupMenu popupMenu) {
        // Both entries are always added; updateEnabled decides which one can be used.
        this.openAction.addTo(popupMenu);
        this.closeAction.addTo(popupMenu);
    }

    @Override
    public String getName() {
        return "OpenPointCloud";
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // The two actions are told apart by reference, since both report to this one listener.
        if (toolAction == openAction) {
            pointCloudPanel.openPointCloud();
        } else if (toolAction == closeAction) {
            pointCloudPanel.closePointCloud();
        }
    }

}
