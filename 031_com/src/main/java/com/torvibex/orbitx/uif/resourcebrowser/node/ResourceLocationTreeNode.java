package com.torvibex.orbitx.uif.resourcebrowser.node;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * The tree node of a resource location node. Its children are read from the location node when
 * first needed and again after {@link #refresh()}.
 */
public final class ResourceLocationTreeNode implements TreeNode {

    private final ResourceLocationTreeNode parent;
    private final I_ResourceLocationNode node;
    private ResourceLocationTreeNode[] children;

    /**
     * @param parent the parent tree node (null for the root)
     * @param node the location node shown
     */
    public ResourceLocationTreeNode(ResourceLocationTreeNode parent, I_ResourceLocationNode node) {
        this.parent = parent;
        this.node = node;
    }

    /**
     * @return the location node shown
     */
    public I_ResourceLocationNode getNode() {
        return node;
    }

    /**
     * Forgets the children, so they are read again.
     */
    public void refresh() {
        children = null;
    }

    /* The children, read when needed. */
    private ResourceLocationTreeNode[] list() {
        if (children == null) {
            I_ResourceLocationNode[] nodes = (node == null) ? new I_ResourceLocationNode[0] : node.getChildren();
            children = new ResourceLocationTreeNode[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                children[i] = new ResourceLocationTreeNode(this, nodes[i]);
            }
        }
        return children;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return list()[childIndex];
    }

    @Override
    public int getChildCount() {
        return list().length;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode child) {
        ResourceLocationTreeNode[] array = list();
        for (int i = 0; i < array.length; i++) {
            if (array[i] == child) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    /** Leaves are known only once the children are read, so nodes not yet read show as folders. */
    @Override
    public boolean isLeaf() {
        return children != null && children.length == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(Arrays.asList(list()));
    }

    @Override
    public String toString() {
        return (node == null) ? "" : node.toString();
    }
}
