/*
 * Builds the tool bar above the resource table of a side panel browser and carries out its actions
 * on every selected resource. A search field on the left filters the table on each key release.
 * When the browser type is the local files one, a column choice sits next to it, and changing it
 * asks the browser to show the current node again. The four workspace and favorites actions sit on
 * the right and report to actionPerformed, which applies the chosen one to each selected resource
 * and reloads the table. As the tree listener, selectionMade enables or disables them by the type
 * of the selected node.
 */
package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.ResourceLocationTreeSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.root.FavoritesSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.root.WorkspaceSidePanel;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The tool bar of the resource table of a side panel browser: a search field filtering the rows,
 * a choice of columns (local files only), and adding the selected resources to (or removing them
 * from) the workspace and the favorites.
 */
public final class TableToolBarSidePanel implements I_ResourceActions, ResourceLocationTreeSidePanel.SelectionListener,
        ToolAction.Listener {

    /**
     * Supplies the selected resources, the registry holding the favorites list, the browser type
     * and the tree selection, and is asked to reload or filter its table.
     */
    private final BrowserSidePanel browser;
    private final ToolAction addToWorkspace;
    private final ToolAction removeFromWorkspace;
    private final ToolAction addToFavorites;
    private final ToolAction removeFromFavorites;
    private final JTextField searchTextField;
    private final JComboBox<ItemHolder> columnsComboBox;
    private final OToolBar toolBar;

    /**
     * @param browser the side panel browser
     */
    public TableToolBarSidePanel(BrowserSidePanel browser) {
        this.browser = browser;
        // All four actions report to this object's actionPerformed, which compares them by
        // identity.
        addToWorkspace = ToolActionFactory.create("", "resourcebrowser.action.workspace.add", "Add to Workspace",
                "Add the selected resources to the workspace", this);
        removeFromWorkspace = ToolActionFactory.create("", "resourcebrowser.action.workspace.remove",
                "Remove from Workspace", "Remove the selected resources from the workspace", this);
        addToFavorites = ToolActionFactory.create("", "resourcebrowser.action.favorites.add", "Add to Favorites",
                "Add the selected resources to the favorites", this);
        removeFromFavorites = ToolActionFactory.create("", "resourcebrowser.action.favorites.remove",
                "Remove from Favorites", "Remove the selected resources from the favorites", this);

        // The field is 12 columns wide; its text is read on every key release, not on Enter.
        searchTextField = OrbitComponents.createTextField(12);
        searchTextField.setToolTipText(Settings.getLanguage("resourcebrowser.search.tooltip", "Search the resources"));
        searchTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                // The text is trimmed and lower-cased before filtering, so typing "  Orbit "
                // filters by "orbit"; clearing the field passes an empty string.
                TableToolBarSidePanel.this.browser.reloadTable(searchTextField.getText().trim().toLowerCase());
            }
        });

        toolBar = OrbitComponents.createToolBar();
        toolBar.addLeft(searchTextField);
        // Only the local files offer a choice of columns.
        if ("LIBRARY_RESOURCE_FILES".equals(browser.getTypeBrowser())) {
            // The first item holds null, meaning the node's own default columns; the others hold
            // column ids, one for the name only and five for all columns.
            columnsComboBox = OrbitComponents.createComboBox(new ItemHolder[] {
                    new ItemHolder(null, Settings.getLanguage("resourcebrowser.columns.default", "Default Columns")),
                    new ItemHolder(new int[] { I_ResourceLocationNode.COLUMN_NAME },
                            Settings.getLanguage("resourcebrowser.columns.name", "Name Only")),
                    new ItemHolder(new int[] { I_ResourceLocationNode.COLUMN_NAME, I_ResourceLocationNode.COLUMN_FORMAT,
                            I_ResourceLocationNode.COLUMN_SIZE, I_ResourceLocationNode.COLUMN_LAST_MODIFIED,
                            I_ResourceLocationNode.COLUMN_LOCATION },
                            Settings.getLanguage("resourcebrowser.columns.all", "All Columns")) });
            // Sends the current tree and its selected node back through the browser's
            // selectionMade, so the table for that node is shown again after a new column choice.
            columnsComboBox.addActionListener(event -> this.browser.selectionMade(this.browser.getResourceLocationTree(),
                    this.browser.getSelectedResourceLocationNode()));
            toolBar.addLeft(columnsComboBox);
        } else {
            // Without a column choice the field stays null, and getFilterLocalResourcesComboBox
            // returns null.
            columnsComboBox = null;
        }
        // The action buttons go on the right, after the search field and column choice on the
        // left.
        toolBar.addRight(addToWorkspace.createButton(false, true, true));
        toolBar.addRight(removeFromWorkspace.createButton(false, true, true));
        toolBar.addRight(addToFavorites.createButton(false, true, true));
        toolBar.addRight(removeFromFavorites.createButton(false, true, true));
        // Both remove actions start disabled until selectionMade sees the workspace or favorites
        // topic.
        removeFromWorkspace.setEnabled(false);
        removeFromFavorites.setEnabled(false);
    }

    /**
     * @return the tool bar
     */
    public JComponent getToolBar() {
        return toolBar;
    }

    /**
     * @return the search field of the table
     */
    public JTextField getSearchTextField() {
        return searchTextField;
    }

    /**
     * @return the choice of columns (each item null for the default columns, else the column ids),
     *         null when the browser offers none
     */
    public JComboBox<ItemHolder> getFilterLocalResourcesComboBox() {
        return columnsComboBox;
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
    public void selectionMade(ResourceLocationTreeSidePanel tree, I_ResourceLocationNode node) {
        // Checked by type, not identity; a null node is no instance of either, so both remove
        // actions are disabled. Example: a WorkspaceSidePanel node enables remove-from-workspace
        // only.
        removeFromWorkspace.setEnabled(node instanceof WorkspaceSidePanel);
        removeFromFavorites.setEnabled(node instanceof FavoritesSidePanel);
        // Adding to favorites is disabled only while the favorites topic is selected; any other
        // node, or null, enables it.
        addToFavorites.setEnabled(!(node instanceof FavoritesSidePanel));
    }

    @Override
    public void contextMenu(ResourceLocationTreeSidePanel tree, I_ResourceLocationNode node, int x, int y) {
        // A right click selects the node first, so the enabled states follow the same rule as a
        // normal selection.
        selectionMade(tree, node);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Each selected resource is handled in order; an empty selection changes nothing but still
        // reloads the table.
        Resource[] resources = browser.getSelectedResources();
        // The favorites list is read from the registry on each call; when it is null, the
        // favorites actions leave every resource as it is.
        ResourceList favorites = browser.getRegistry().getFavoritesList();
        for (int i = 0; i < resources.length; i++) {
            if (action == addToWorkspace) {
                browser.addToWorkspace(resources[i]);
            } else if (action == removeFromWorkspace) {
                browser.removeFromWorkspace(resources[i]);
            } else if (action == addToFavorites && favorites != null) {
                favorites.add(resources[i]);
            } else if (action == removeFromFavorites && favorites != null) {
                favorites.remove(resources[i]);
            }
        }
        // Runs once after the whole loop, so the table shows all changes together.
        browser.reloadTable();
    }
}
