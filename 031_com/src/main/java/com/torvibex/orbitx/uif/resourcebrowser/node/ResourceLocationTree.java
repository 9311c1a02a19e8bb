package com.torvibex.orbitx.uif.resourcebrowser.node;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;

import java.util.ArrayList;

/**
 * The resource location tree of the resource browser window.
 */
public final class ResourceLocationTree extends AbstractLocationTree {

    private static final long serialVersionUID = 1L;

    /**
     * Told of the selections and popup menu requests of the tree.
     */
    public interface SelectionListener {

        /**
         * A node was selected.
         *
         * @param tree the tree
         * @param node the node
         */
        void selectionMade(ResourceLocationTree tree, I_ResourceLocationNode node);

        /**
         * The popup menu of a node is asked for.
         *
         * @param tree the tree
         * @param node the node
         * @param x the horizontal position in the tree
         * @param y the vertical position in the tree
         */
        void contextMenu(ResourceLocationTree tree, I_ResourceLocationNode node, int x, int y);
    }

    private final ArrayList<SelectionListener> listeners = new ArrayList<SelectionListener>();

    /**
     * @param browser the browser showing the tree
     * @param root the root node
     * @param rootVisible true to show the root
     */
    public ResourceLocationTree(Browser browser, ResourceLocationTreeNode root, boolean rootVisible) {
        super(root, rootVisible);
    }

    /**
     * @param listener told of the selections (added once)
     */
    public void addSelectionListener(SelectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    void fireSelection(I_ResourceLocationNode node) {
        SelectionListener[] array = listeners.toArray(new SelectionListener[0]);
        for (int i = 0; i < array.length; i++) {
            SelectionListener listener = array[i];
            safely(() -> listener.selectionMade(this, node));
        }
    }

    @Override
    void fireContextMenu(I_ResourceLocationNode node, int x, int y) {
        SelectionListener[] array = listeners.toArray(new SelectionListener[0]);
        for (int i = 0; i < array.length; i++) {
            SelectionListener listener = array[i];
            safely(() -> listener.contextMenu(this, node, x, y));
        }
    }
}
