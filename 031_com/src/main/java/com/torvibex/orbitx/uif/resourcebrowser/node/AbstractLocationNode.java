package com.torvibex.orbitx.uif.resourcebrowser.node;

import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.function.Supplier;

import javax.swing.JPopupMenu;

/**
 * Base of the nodes of the resource location tree: a location, its resources, the columns shown
 * and the popup menus made of the actions of the browser's tool bars.
 */
public abstract class AbstractLocationNode implements I_ResourceLocationNode {

    /** Columns shown by default: name, format, size, date. */
    protected static final int[] DEFAULT_COLUMNS = { COLUMN_NAME, COLUMN_FORMAT, COLUMN_SIZE, COLUMN_LAST_MODIFIED };

    private final I_ResourceLocationNode parent;
    private final ResourceLocation location;
    private final ResourceList resourceList;
    private final int[] columns;
    /** Gives the actions on resources of the browser (may be null). */
    protected final Supplier<I_ResourceActions> resourceActions;
    /** Gives the actions on locations of the browser (may be null). */
    protected final Supplier<I_ResourceLocationActions> locationActions;

    /**
     * @param parent the parent node (null for the root)
     * @param location the location of the node
     * @param resourceList the resources of the node
     * @param columns the columns of the table (null for the default ones)
     * @param resourceActions gives the actions on resources of the browser (may give null)
     * @param locationActions gives the actions on locations of the browser (may give null)
     */
    protected AbstractLocationNode(I_ResourceLocationNode parent, ResourceLocation location, ResourceList resourceList,
            int[] columns, Supplier<I_ResourceActions> resourceActions, Supplier<I_ResourceLocationActions> locationActions) {
        this.parent = parent;
        this.location = location;
        this.resourceList = (resourceList != null) ? resourceList : new ResourceList();
        this.columns = (columns != null) ? columns : DEFAULT_COLUMNS;
        this.resourceActions = resourceActions;
        this.locationActions = locationActions;
    }

    @Override
    public I_ResourceLocationNode getParent() {
        return parent;
    }

    /** A node has no children unless it overrides this. */
    @Override
    public I_ResourceLocationNode[] getChildren() {
        return new I_ResourceLocationNode[0];
    }

    @Override
    public ResourceList getResourceList() {
        return resourceList;
    }

    @Override
    public ResourceLocation getResourceLocation() {
        return location;
    }

    @Override
    public int[] getTableColumns() {
        return columns.clone();
    }

    @Override
    public JPopupMenu getTableMenu() {
        I_ResourceActions actions = (resourceActions == null) ? null : resourceActions.get();
        return (actions == null) ? null : menu(getTableActions(actions));
    }

    @Override
    public JPopupMenu getTreeMenu(boolean topLevel) {
        I_ResourceLocationActions actions = (locationActions == null) ? null : locationActions.get();
        return (actions == null) ? null : menu(getTreeActions(actions, topLevel));
    }

    /**
     * @param actions the actions on resources
     * @return the actions of the table menu (adding to the workspace and to the favorites by default)
     */
    protected ToolAction[] getTableActions(I_ResourceActions actions) {
        return new ToolAction[] { actions.getAddToWorkspaceAction(), actions.getAddToFavoritesAction() };
    }

    /**
     * @param actions the actions on locations
     * @param topLevel true for a topic
     * @return the actions of the tree menu (refresh by default)
     */
    protected ToolAction[] getTreeActions(I_ResourceLocationActions actions, boolean topLevel) {
        return new ToolAction[] { actions.getRefreshAction() };
    }

    /* A popup menu of actions, null when there are none. */
    private static JPopupMenu menu(ToolAction[] actions) {
        if (actions == null || actions.length == 0) {
            return null;
        }
        JPopupMenu menu = OrbitComponents.createPopupMenu();
        for (int i = 0; i < actions.length; i++) {
            actions[i].addTo(menu);
        }
        return menu;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
