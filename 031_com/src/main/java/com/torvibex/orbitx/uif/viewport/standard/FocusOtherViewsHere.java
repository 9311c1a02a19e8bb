package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Facilitate the creation of this feature from one menu item
 * @see ViewingManager
 * 
 */
public final class FocusOtherViewsHere implements ActionListener  {
        /**The viewing manager*/
        private ViewingManager viewingManager;
        /**The viewport component to hook*/
        private I_ViewportComponent viewportComponent;
        /**The menu item that check this feature*/
        private JMenuItem menuItem;
        
        /**
         * Constructor
         * @param viewingManager    Update other views
         * @param viewportComponent Listen of events that come from this component
         */
        public FocusOtherViewsHere(ViewingManager viewingManager, I_ViewportComponent viewportComponent) {
                // The menu item is created with this object as its listener. Its events reach
                // actionPerformed.
                this.viewingManager = viewingManager;
                this.viewportComponent = viewportComponent;
                
                //Create the menu item
                menuItem = ViewingManager.getMenuItemFocusOtherViewsHere(this);
        }
        
        /**
         * Obtain the menu item
         */
        public final JMenuItem getMenuItem() {
                return menuItem;
        }
        
        /**
         * Focus the other views on this viewport component when the menu item is chosen
         */
        @Override
        public final void actionPerformed(ActionEvent ae) {
                // Handles only events from its own menu item.
                if (ae.getSource()==menuItem) {
                    // Passes the Swing component, not the viewport component wrapper, to the
                    // viewing manager.
                    viewingManager.focusOtherViewsHere(viewportComponent.getComponent());
        }
    }
        
}
