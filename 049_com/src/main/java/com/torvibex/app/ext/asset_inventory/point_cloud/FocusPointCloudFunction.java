/*
 * Supplies a "Focus" entry for the point cloud panel's browser popup. updateEnabled sets whether
 * it can be used from the browser's hasOneSelectedPhoto check, and a click reaches
 * actionPerformed, which asks the panel to focus the point cloud on the views. All of the state
 * lives in the panel; this class only holds the panel and the action. No toolbar button is added.
 */
package com.torvibex.app.ext.asset_inventory.point_cloud;

import com.torvibex.app.ext.asset_inventory.tab.PointCloudPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Execute action to show the position of the Point cloud.
 */
public class FocusPointCloudFunction implements I_PhotoFunction, ToolAction.Listener {
    private PointCloudPanel pointCloudPanel;
    private ToolAction focusAction;

    public FocusPointCloudFunction(PointCloudPanel pointCloudPanel) {
        this.pointCloudPanel = pointCloudPanel;
        // Registering this object as the listener routes clicks on the entry to actionPerformed.
        this.focusAction = ToolActionFactory.create("",
                "asset_inventory.function.focus.pointcloud",
                "Focus",
                "Focus the point cloud on the Views",
                this);
    }

    @Override
    public void updateEnabled() {
        // Reads the browser of the point cloud panel again on each call; nothing is cached here.
        this.focusAction.setEnabled(pointCloudPanel.getPhotoBrowser().hasOneSelectedPhoto());
    }

    @Override
    public void addToToolbar(OToolBar toolBar, boolean leftSide) {
        // Not appliable
    }

    @Override
    public void addToPopup(JPopupMenu popupMenu) {
        this.focusAction.addTo(popupMenu);
    }

    @Override
    public String getName() {
        return "FocusPointCloud";
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // Only the action created in the constructor triggers focusPointCloud.
        if(toolAction == focusAction) {
            pointCloudPanel.focusPointCloud();
        }
    }
}
