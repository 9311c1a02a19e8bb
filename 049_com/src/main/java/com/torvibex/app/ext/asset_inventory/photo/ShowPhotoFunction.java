/*
 * Supplies an "Open" entry for the snapshot panel's photo browser popup. The entry opens the
 * selected snapshots through the panel's openSnapshots. updateEnabled sets whether it can be used
 * from the browser's hasMultipleSelectedPhotos check, and actionPerformed calls the panel only for
 * the action created here. No toolbar button is added.
 */
package com.torvibex.app.ext.asset_inventory.photo;

import com.torvibex.app.ext.asset_inventory.tab.SnapshotPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Execute action to open the selected snapshots via rundoc.
 */
public class ShowPhotoFunction implements I_PhotoFunction, ToolAction.Listener {
    private SnapshotPanel snapshotPanel;
    private ToolAction showAction;


    public ShowPhotoFunction(SnapshotPanel snapshotPanel) {
        this.snapshotPanel = snapshotPanel;
        // The listener argument is this object, so selecting the entry calls back into
        // actionPerformed.
        this.showAction = ToolActionFactory.create("",
                "asset_inventory.function.show",
                "Open",
                "Open the file via rundoc",
                this);
    }

    @Override
    public void updateEnabled() {
        // This is re-read from the browser each time, so it goes stale if it is not called again
        // after the selection changes.
        this.showAction.setEnabled(snapshotPanel.getPhotoBrowser().hasMultipleSelectedPhotos());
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
        return "ShowPhoto";
    }

    /**
     * Returns the single action built in the constructor, the one shown in the popup.
     */
    public ToolAction getAction() {
        return this.showAction;
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // The identity comparison keeps other actions sharing this listener from opening
        // snapshots.
        if(toolAction == this.showAction) {
            snapshotPanel.openSnapshots();
        }
    }
}
