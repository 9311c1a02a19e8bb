package com.torvibex.app.ext.orbit;

import com.torvibex.app.ext.orbit.publics.SelectionModule;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.message.Message;

import java.awt.Image;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Adds the Orbit selection modules to the view popup menu
 */
final class PopupMenuFunction extends AbstractFunction implements ViewportFunction {
    //Variables
    private ViewportFunctionGroup group;                //The Group
    private ClientManager clientManager;                //The Client Manager

    /**
     * Constructor
     *
     *
     * @param group a ViewportFunctionGroup
     * @param clientManager a ClientManager
     */
    PopupMenuFunction(ViewportFunctionGroup group, ClientManager clientManager){
        super();

        this.group = group;
        this.clientManager = clientManager;
    }

    /**
     * Get the Group
     *
     * @return a ViewportFunctionGroup
     */
    public final ViewportFunctionGroup getGroup(){
        return group;
    }

    /**
     * Get the Name
     *
     * @return a String
     */
    public final String getName(){
        // Fixed internal name. getDisplayName returns this same string.
        return "OrbitPopupMenuFunction";
    }

    /**
     * Get the Display Name
     *
     * @return a String
     */
    public final String getDisplayName(){
        return getName();
    }

    /**
     * Get the Display Icon
     *
     * @return an Image
     */
    public final Image getDisplayIcon(){
        // No icon is supplied. The function adds nothing to the toolbar and only contributes popup
        // entries.
        return null;
    }

    /**
     * Add to the JToolBar
     *
     * @param toolbar the toolbar
     */
    public final void addToToolBar(JToolBar toolbar){
    }

    /**
     * Add to JPopupMenu
     *
     * @param popup the popup
     */
    public final void addToPopup(JPopupMenu popup){
        Message.print("PopupMenuFunction", "Adding Orbit selection modules to view popup menu");
        // Modules are fetched from the client manager each time the popup is built. They are added
        // in the order the array returns them.
        SelectionModule[] modules = clientManager.getSelectionModules();
        for (int i = 0; i < modules.length; i++){
        Message.print("PopupMenuFunction", "Adding Orbit selection module '" + modules[i].getClass().getName()+"'");
            // Each module receives the client manager's current selected object list. The function
            // itself holds no selection.
            modules[i].addToPopup(popup, clientManager.getSelectedObjectList());
        }
    }

    /**
     * Set enabled (does nothing)
     *
     * @param enabled a boolean
     */
    public final void setEnabled(boolean enabled){
    }

    /**
     * Deactivate (does nothing)
     */
    public final void deactivate(){
    }

    /**
     * Close the function (does nothing)
     */
    public final void close(){
    }
}
