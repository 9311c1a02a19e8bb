/*
 * Builds the tool bar above the resource location tree of a side panel browser. Its four buttons
 * come from actions the browser owns: typing a path, browsing, refreshing the tree and refreshing
 * the table. The add and remove favorite location actions are created here and handed out through
 * the getters, and both report to actionPerformed. That method checks the selected node, changes
 * the registry's favorite location list and reloads the tree.
 */
package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.DirectoryNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JComponent;

/**
 * The tool bar of the resource location tree of a side panel browser: typing a path, choosing
 * files, refreshing, and adding the selected folder to (or removing it from) the favorite
 * locations.
 */
public final class TreeToolBarSidePanel implements I_ResourceLocationActions, ToolAction.Listener {

    /**
     * Supplies the tool bar's actions, the selected tree node and the registry holding the
     * favorite locations, and is asked to reload the tree.
     */
    private final BrowserSidePanel browser;
    private final ToolAction addLocation;
    private final ToolAction removeLocation;
    private final OToolBar toolBar;

    /**
     * @param browser the side panel browser
     */
    public TreeToolBarSidePanel(BrowserSidePanel browser) {
        this.browser = browser;
        // Both location actions report to this object's actionPerformed, which compares them by
        // identity.
        addLocation = ToolActionFactory.create("", "resourcebrowser.action.location.favorites.add",
                "Add Folder to Favorites", "Add the selected folder to the favorites", this);
        removeLocation = ToolActionFactory.create("", "resourcebrowser.action.location.favorites.remove",
                "Remove Folder from Favorites", "Remove the selected folder from the favorites", this);
        toolBar = OrbitComponents.createToolBar();
        // The buttons appear in this order: type path, browse, refresh tree, refresh table.
        toolBar.addLeft(browser.getTypePathAction().createButton(false, true, true));
        toolBar.addLeft(browser.getBrowseAction().createButton(false, true, true));
        toolBar.addLeft(browser.getRefreshTreeAction().createButton(false, true, true));
        toolBar.addLeft(browser.getRefreshTableAction().createButton(false, true, true));
    }

    /**
     * @return the tool bar
     */
    public JComponent getToolBar() {
        return toolBar;
    }

    @Override
    public ToolAction getAddLocationToFavoritesAction() {
        return addLocation;
    }

    @Override
    public ToolAction getRemoveLocationFromFavoritesAction() {
        return removeLocation;
    }

    @Override
    public ToolAction getRefreshAction() {
        // Delegates to the browser's getRefreshAction, a getter apart from the tree and table
        // refresh actions placed on the bar.
        return browser.getRefreshAction();
    }

    /**
     * Adds or removes the selected folder (not the manual node) in the favorite locations.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        I_ResourceLocationNode node = browser.getSelectedResourceLocationNode();
        // The list is read from the registry on each call, so a null list stops the action below.
        ResourceLocationList favorites = browser.getRegistry().getFavoritesLocationList();
        // Only a directory node that is not the manual node, with a favorites location list
        // present, passes; otherwise nothing changes and the tree is not reloaded.
        if (!(node instanceof DirectoryNode) || favorites == null
                || DirectoryNode.isManualNode(node.getResourceLocation())) {
            return;
        }
        if (action == addLocation) {
            favorites.add(node.getResourceLocation());
        } else if (action == removeLocation) {
            favorites.remove(node.getResourceLocation());
        }
        // The tree is reloaded after either change.
        browser.reloadTree();
    }
}
