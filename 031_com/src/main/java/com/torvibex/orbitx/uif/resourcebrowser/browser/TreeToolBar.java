/*
 * Builds the tool bar above the resource location tree of the resource browser window. It shows
 * the browser's own refresh action and two actions made here for the favorite locations. Both
 * favorite location actions report to actionPerformed, which checks the selected node and the
 * favorites, updates the favorite location list, and reloads the tree.
 */
package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.file.DirectoryNode;
import com.torvibex.orbitx.uif.resourcebrowser.root.Favorites;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JComponent;

/**
 * The tool bar of the resource location tree of the resource browser window: refreshing, and
 * adding the selected folder to (or removing it from) the favorite locations.
 */
public final class TreeToolBar implements I_ResourceLocationActions, ToolAction.Listener {

    /**
     * Supplies the selected tree node, the favorites and the refresh action shared with the tool
     * bar.
     */
    private final Browser browser;
    private final ToolAction addLocation;
    private final ToolAction removeLocation;
    private final OToolBar toolBar;

    /**
     * @param browser the browser
     */
    public TreeToolBar(Browser browser) {
        this.browser = browser;
        // Both location actions report to this object's actionPerformed, which tells them apart by
        // identity.
        addLocation = ToolActionFactory.create("", "resourcebrowser.action.location.favorites.add",
                "Add Folder to Favorites", "Add the selected folder to the favorites", this);
        removeLocation = ToolActionFactory.create("", "resourcebrowser.action.location.favorites.remove",
                "Remove Folder from Favorites", "Remove the selected folder from the favorites", this);
        toolBar = OrbitComponents.createToolBar();
        // The refresh button is made from the browser's action, the same object getRefreshAction
        // hands out.
        toolBar.addLeft(browser.getRefreshAction().createButton(false, true, true));
        toolBar.addLeft(addLocation.createButton(false, true, true));
        toolBar.addLeft(removeLocation.createButton(false, true, true));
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
        return browser.getRefreshAction();
    }

    /**
     * Adds or removes the selected folder (not the manual node) in the favorite locations.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        I_ResourceLocationNode node = browser.getSelectedResourceLocationNode();
        Favorites favorites = browser.getFavorites();
        // Only a directory node that is not the manual node qualifies, and only when favorites
        // exist; in any other case the method returns without reloading anything.
        if (!(node instanceof DirectoryNode) || favorites == null
                || DirectoryNode.isManualNode(node.getResourceLocation())) {
            return;
        }
        if (action == addLocation) {
            favorites.getLocations().add(node.getResourceLocation());
        } else if (action == removeLocation) {
            favorites.getLocations().remove(node.getResourceLocation());
        }
        // Only the tree is reloaded here; the table is left as it is.
        browser.reloadTree();
    }
}
