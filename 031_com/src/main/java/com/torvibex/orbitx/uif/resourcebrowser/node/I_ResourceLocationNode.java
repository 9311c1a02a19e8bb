package com.torvibex.orbitx.uif.resourcebrowser.node;

import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;

import javax.swing.JPopupMenu;

/**
 * A node of the resource location tree of the resource browser (a topic such as the workspace
 * or the local files, a folder, a server...). Selecting it shows its resources in the table.
 */
public interface I_ResourceLocationNode {

    /** Column of the resource table: name. */
    int COLUMN_NAME = 10;
    /** Column of the resource table: format. */
    int COLUMN_FORMAT = 20;
    /** Column of the resource table: size. */
    int COLUMN_SIZE = 30;
    /** Column of the resource table: description. */
    int COLUMN_DESCRIPTION = 40;
    /** Column of the resource table: date of the last change. */
    int COLUMN_LAST_MODIFIED = 50;
    /** Column of the resource table: location. */
    int COLUMN_LOCATION = 60;

    /**
     * @return the parent node, null for the root
     */
    I_ResourceLocationNode getParent();

    /**
     * @return the child nodes (read again at each call for folders)
     */
    I_ResourceLocationNode[] getChildren();

    /**
     * @return the resources of the node
     */
    ResourceList getResourceList();

    /**
     * @return the location of the node
     */
    ResourceLocation getResourceLocation();

    /**
     * @return the columns of the resource table for the node ({@link #COLUMN_NAME}...)
     */
    int[] getTableColumns();

    /**
     * @return the popup menu of the resources of the node in the table (may be null)
     */
    JPopupMenu getTableMenu();

    /**
     * @param topLevel true when the node is a topic (a child of the root)
     * @return the popup menu of the node in the tree (may be null)
     */
    JPopupMenu getTreeMenu(boolean topLevel);
}
