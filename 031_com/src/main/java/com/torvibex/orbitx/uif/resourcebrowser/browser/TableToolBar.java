/*
 * Builds the tool bar above the resource table of the resource browser window and carries out its
 * actions. Four actions are made here, each reporting to actionPerformed, which picks one by
 * identity and applies it to the browser's single selected resource, then reloads the table. As
 * the tree listener, selectionMade turns the remove actions and the add-to-favorites action on or
 * off for the selected topic, and a right click in the tree updates them the same way. The check
 * box beside the actions passes its state to the browser's format filter.
 */
package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.ResourceLocationTree;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.root.Favorites;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * The tool bar of the resource table of the resource browser window: adding the selected
 * resource to (or removing it from) the workspace and the favorites, and switching the format
 * filter. The actions follow the topic selected in the tree.
 */
public final class TableToolBar implements I_ResourceActions, ResourceLocationTree.SelectionListener, ToolAction.Listener {

    /**
     * Supplies the selected resource and the workspace and favorites topics, and is asked to add,
     * remove, filter and reload; all decisions here read the browser's state at the moment of the
     * event.
     */
    private final Browser browser;
    private final ToolAction addToWorkspace;
    private final ToolAction removeFromWorkspace;
    private final ToolAction addToFavorites;
    private final ToolAction removeFromFavorites;
    private final JCheckBox filterCheckBox;
    private final OToolBar toolBar;

    /**
     * @param browser the browser
     */
    public TableToolBar(Browser browser) {
        this.browser = browser;
        // Each action is created with this object as its listener, so every click lands in
        // actionPerformed.
        addToWorkspace = ToolActionFactory.create("", "resourcebrowser.action.workspace.add", "Add to Workspace",
                "Add the selected resource to the workspace", this);
        removeFromWorkspace = ToolActionFactory.create("", "resourcebrowser.action.workspace.remove",
                "Remove from Workspace", "Remove the selected resource from the workspace", this);
        addToFavorites = ToolActionFactory.create("", "resourcebrowser.action.favorites.add", "Add to Favorites",
                "Add the selected resource to the favorites", this);
        removeFromFavorites = ToolActionFactory.create("", "resourcebrowser.action.favorites.remove",
                "Remove from Favorites", "Remove the selected resource from the favorites", this);
        // The box starts ticked; each click passes its new ticked state to browser.enableFilter.
        filterCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("resourcebrowser.filter", "Readable formats only"), true);
        filterCheckBox.addActionListener(event -> this.browser.enableFilter(filterCheckBox.isSelected()));
        toolBar = OrbitComponents.createToolBar();
        toolBar.addLeft(addToWorkspace.createButton(false, true, true));
        toolBar.addLeft(removeFromWorkspace.createButton(false, true, true));
        toolBar.addLeft(addToFavorites.createButton(false, true, true));
        toolBar.addLeft(removeFromFavorites.createButton(false, true, true));
        toolBar.addRight(filterCheckBox);
        // The two remove actions start disabled and only selectionMade turns them on; the add
        // actions start enabled.
        removeFromWorkspace.setEnabled(false);
        removeFromFavorites.setEnabled(false);
    }

    /**
     * @return the tool bar
     */
    public JComponent getToolBar() {
        return toolBar;
    }

    @Override
    public ToolAction getAddToWorkspaceAction() {
        return addToWorkspace;
    }

    @Override
    public ToolAction getRemoveFromWorkspaceAction() {
        return removeFromWorkspace;
    }

    @Override
    public ToolAction getAddToFavoritesAction() {
        return addToFavorites;
    }

    @Override
    public ToolAction getRemoveFromFavoritesAction() {
        return removeFromFavorites;
    }

    /**
     * Removing is offered only in the workspace and the favorites topics.
     */
    @Override
    public void selectionMade(ResourceLocationTree tree, I_ResourceLocationNode node) {
        // Example: selecting the workspace topic enables remove-from-workspace, disables
        // remove-from-favorites, and enables add-to-favorites when favorites exist. A null node
        // disables both remove actions.
        removeFromWorkspace.setEnabled(node != null && node == browser.getWorkspace());
        removeFromFavorites.setEnabled(node != null && node == browser.getFavorites());
        // Adding to favorites is disabled when there are no favorites, or when the favorites topic
        // itself is selected.
        addToFavorites.setEnabled(browser.getFavorites() != null && node != browser.getFavorites());
    }

    @Override
    public void contextMenu(ResourceLocationTree tree, I_ResourceLocationNode node, int x, int y) {
        // A right click selects the node in the tree, so the actions are enabled exactly as for a
        // normal selection.
        selectionMade(tree, node);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Only one resource is handled; with nothing selected the method returns before the table
        // is reloaded.
        Resource resource = browser.getSelectedResource();
        if (resource == null) {
            return;
        }
        Favorites favorites = browser.getFavorites();
        if (action == addToWorkspace) {
            browser.addToWorkspace(resource);
        } else if (action == removeFromWorkspace) {
            browser.removeFromWorkspace(resource);
        } else if (action == addToFavorites && favorites != null) {
            favorites.getResourceList().add(resource);
        } else if (action == removeFromFavorites && favorites != null) {
            favorites.getResourceList().remove(resource);
        }
        // Runs after every handled action, so an added or removed row shows at once.
        browser.reloadTable();
    }
}
