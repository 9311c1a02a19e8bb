/*
 * Supplies a "Delete" entry for the snapshot panel's photo browser popup. updateEnabled sets
 * whether it can be used from the browser's hasMultipleSelectedPhotos check, and a click reaches
 * actionPerformed, which asks the panel to delete the snapshots. The panel chooses which snapshots
 * are removed; this class holds no selection of its own. No toolbar button is added.
 */
package com.torvibex.app.ext.asset_inventory.photo;

import com.torvibex.app.ext.asset_inventory.tab.SnapshotPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Execute action to delete the photo.
 */
public class RemovePhotoFunction implements I_PhotoFunction, ToolAction.Listener {
    private SnapshotPanel snapshotPanel;
    private ToolAction removeAction;

    public RemovePhotoFunction(SnapshotPanel snapshotPanel) {
        this.snapshotPanel = snapshotPanel;
        // Passing this as the listener ties the action's clicks to actionPerformed below.
        this.removeAction = ToolActionFactory.create("",
                "asset_inventory.function.remove",
                "Delete",
                "Delete the snapshot",
                this);
    }

    @Override
    public void updateEnabled() {
        // Checked again on each call, so the caller must invoke it after the selection changes and
        // before the popup is shown.
        this.removeAction.setEnabled(snapshotPanel.getPhotoBrowser().hasMultipleSelectedPhotos());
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
        return "RemovePhoto";
    }

    /**
     * Gives callers the same action instance that the popup uses.
     */
    public ToolAction getAction() {
        return removeAction;
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // Only the action built here triggers the delete; other actions sent to this listener are
        // ignored.
        if(toolAction == removeAction) {
            snapshotPanel.deleteSnapshots();
        }
    }
}
