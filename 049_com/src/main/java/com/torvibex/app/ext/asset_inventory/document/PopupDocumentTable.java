/*
 * Builds the context menu for the document table, with Show, Hide and Remove entries. Each entry
 * is backed by a ToolAction whose listener is this object. When an entry is chosen,
 * actionPerformed identifies the action by reference and calls the matching DocumentPanel method.
 * The panel calls setButtonVisible to choose which entries appear and then calls show to display
 * the menu.
 */
package com.torvibex.app.ext.asset_inventory.document;

import com.torvibex.app.ext.asset_inventory.tab.DocumentPanel;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup for document table
 */
public class PopupDocumentTable implements ToolAction.Listener {
    /**
     * Receives the show, hide and remove commands.
     */
    private DocumentPanel documentPanel;

    // Popup
    private JPopupMenu popupMenu;
    private JMenuItem showItem;
    private JMenuItem hideItem;
    private JMenuItem removeItem;
    private ToolAction showAction;
    private ToolAction hideAction;
    private ToolAction removeAction;

    public PopupDocumentTable(DocumentPanel documentPanel) {
        this.documentPanel = documentPanel;

        // Passing this as listener routes the selection to actionPerformed.
        this.showAction = ToolActionFactory.create(
                "popup_document_show",
                "popup.document.show.document",
                "Show",
                "Show the document",
                this);

        this.hideAction = ToolActionFactory.create(
                "popup_document_hide",
                "popup.document.hide.document",
                "Hide",
                "Hide the document",
                this);

        this.removeAction = ToolActionFactory.create(
                "popup_document_remove",
                "popup.document.remove.document",
                "Remove",
                "Remove the document",
                this);

        this.popupMenu = OrbitComponents.createPopupMenu();
        // The returned items are kept so setButtonVisible can toggle them; the order of these
        // calls sets the menu order Show, Hide, Remove.
        this.showItem = this.showAction.addTo(this.popupMenu,true,false,true);
        this.hideItem = this.hideAction.addTo(this.popupMenu,true,false,true);
        this.removeItem = this.removeAction.addTo(this.popupMenu,true,false,true);
    }

    /**
     * Each flag is passed straight to setVisible, so removehidden set to true makes Remove
     * visible; for example, (true, false, true) shows Show and Remove.
     */
    public void setButtonVisible(boolean showVisible, boolean hideVisible, boolean removehidden) {
        this.showItem.setVisible(showVisible);
        this.hideItem.setVisible(hideVisible);
        this.removeItem.setVisible(removehidden);
    }

    /**
     * Following Swing, x and y are in the coordinate space of component, which becomes the menu's
     * invoker.
     */
    public void show(Component component, int x, int y) {
        this.popupMenu.show(component, x, y);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Reference comparison is enough because each action is created once in the constructor
        // and held in a field.
        if (this.showAction == action) {
            this.documentPanel.showDocument();
        } else if (this.hideAction == action) {
            this.documentPanel.hideDocument();
        } else if (this.removeAction == action) {
            this.documentPanel.removeDocument();
        }
    }
}
