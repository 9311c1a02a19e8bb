/*
 * Supplies a single "Focus" entry for the snapshot panel's photo browser popup and hands the real
 * work to the panel. The owner calls updateEnabled to set whether the entry can be used, based on
 * the browser's hasOneSelectedPhoto check. Choosing the entry comes back through actionPerformed,
 * which calls focusSnapshot. No toolbar button is added.
 */
package com.torvibex.app.ext.asset_inventory.photo;

import com.torvibex.app.ext.asset_inventory.tab.SnapshotPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JPopupMenu;

/**
 * Execute action to show the position of the snapshot.
 */
public class FocusPhotoFunction implements I_PhotoFunction, ToolAction.Listener {
    private SnapshotPanel snapshotPanel;
    private ToolAction focusAction;

    public FocusPhotoFunction(SnapshotPanel snapshotPanel) {
        this.snapshotPanel = snapshotPanel;
        // Registering this object as the listener is what routes clicks to actionPerformed; the
        // empty first argument and the key are passed to the factory as they are.
        this.focusAction = ToolActionFactory.create("",
                "asset_inventory.function.focus",
                "Focus",
                "Focus the snapshot on the Views",
                this);
    }

    @Override
    public void updateEnabled() {
        // The state is read again on every call and not cached, so this must run after the
        // selection changes for the entry to match it.
        this.focusAction.setEnabled(snapshotPanel.getPhotoBrowser().hasOneSelectedPhoto());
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
        return "FocusPhoto";
    }

    /**
     * Returns the one action built in the constructor, the same instance that addToPopup places in
     * the menu.
     */
    public ToolAction getAction() {
        return focusAction;
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // The identity check ignores any other action that reports to this listener.
        if(toolAction == focusAction) {
            snapshotPanel.focusSnapshot();
        }
    }
}
