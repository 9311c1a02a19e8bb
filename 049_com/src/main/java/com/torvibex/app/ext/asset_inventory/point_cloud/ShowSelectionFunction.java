/*
 * Supplies a "Show Selection" entry for the point cloud panel's popup. Unlike the other functions,
 * it takes its enabled state directly from the panel's canSelectionBeShown instead of the
 * browser's selection count. Choosing the entry reaches actionPerformed, which calls the panel's
 * showSelection. No toolbar button is added.
 */
package com.torvibex.app.ext.asset_inventory.point_cloud;

import com.torvibex.app.ext.asset_inventory.tab.PointCloudPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Execute action to show the selection in the Point Cloud Selection sidebar.
 */
public class ShowSelectionFunction implements I_PhotoFunction, ToolAction.Listener {
    private PointCloudPanel pointCloudPanel;
    private ToolAction showAction;

    public ShowSelectionFunction(PointCloudPanel pointCloudPanel) {
        this.pointCloudPanel = pointCloudPanel;
        // Registering this object as the listener routes the entry's clicks to actionPerformed.
        this.showAction = ToolActionFactory.create("",
                "asset_inventory.function.show.selection",
                "Show Selection",
                "Show the selection in the Point Cloud Selection sidebar",
                this);
    }

    @Override
    public void updateEnabled() {
        // The panel alone decides whether the entry can be used; this is checked again on each
        // call.
        this.showAction.setEnabled(pointCloudPanel.canSelectionBeShown());
    }

    @Override
    public void addToToolbar(OToolBar toolBar, boolean leftSide) {
        // Not appliable
    }

    @Override
    public void addToPopup(JPopupMenu popupMenu) {
        this.showAction.addTo(popupMenu);
    }

    @Override
    public String getName() {
        return "ShowSelection";
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // The identity check keeps other actions from triggering showSelection.
        if (toolAction == this.showAction) {
            pointCloudPanel.showSelection();
        }
    }
}
