package com.torvibex.orbitx.uif.viewer.action;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Action used to request from the viewing manager to synchronize the other views
 * on the center of this view.
 */
public final class SynchronizeOtherViewsToCenterViewAction extends ViewerAction implements ActionListener {
    /**
     * Set once in the constructor; actionPerformed reads both fields without a null check.
     */
    private ViewingManager viewingManager;
    private Viewer viewer;
    private JMenuItem menuItem;
    
    public SynchronizeOtherViewsToCenterViewAction(final ViewingManager viewingManager, final Viewer viewer) {
        this.viewingManager = viewingManager;
        this.viewer = viewer;
        
        // Create a single item to start this tool.
        menuItem = ViewingManager.getMenuItemSynchronizeOtherViewsOnCenterView(this);
    }
    
    /**
     * Gets the menu item of this action.
     */
    @Override
    public final JMenuItem getMenuItem() {
        return menuItem;
    }
    
    /**
     * No button is provided by this action.
     */
    @Override
    public final JButton getButton() {
        // Callers must handle null here, while getButtons gives an empty array for the same case.
        return null;
    }

    /**
     * No button is provided by this actions.
     */
    @Override
    public final JButton[] getButtons() {
        return new JButton[0];
    }
    
    /**
     * This action has no button.
     */
    @Override
    public final void addToToolBar(final JPanel panelToolBar, final int index) {}
    
    /**
     * If the event source is the menu item, notifies the @ViewingManager.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Events from any other source are ignored, so this listener can be shared without
        // triggering the synchronization.
        if (e.getSource() == menuItem) {
            // The reference view is passed as its AWT component, which the viewing manager uses to
            // locate the center.
            viewingManager.synchronizeOtherViewsOnCenterView(viewer.getViewComponent().getComponent());
        }
    }
}
