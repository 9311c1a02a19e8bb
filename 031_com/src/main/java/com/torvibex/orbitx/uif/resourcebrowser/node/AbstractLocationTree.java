package com.torvibex.orbitx.uif.resourcebrowser.node;

import com.torvibex.tool.message.Message;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base of the resource location trees: a tree of {@link ResourceLocationTreeNode}s that tells its
 * listeners of selected nodes and of popup menu requests.
 */
public abstract class AbstractLocationTree extends JTree {

    private static final long serialVersionUID = 1L;

    private final DefaultTreeModel model;

    /**
     * @param root the root node
     * @param rootVisible true to show the root
     */
    AbstractLocationTree(ResourceLocationTreeNode root, boolean rootVisible) {
        model = new DefaultTreeModel(root, true);
        setModel(model);
        setRootVisible(rootVisible);
        setShowsRootHandles(true);
        addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent event) {
                TreePath path = event.getNewLeadSelectionPath();
                if (path != null) {
                    fireSelection(((ResourceLocationTreeNode) path.getLastPathComponent()).getNode());
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                popup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                popup(event);
            }
        });
    }

    /* Selects the node under the mouse and asks for its popup menu. */
    private void popup(MouseEvent event) {
        if (!event.isPopupTrigger() && !SwingUtilities.isRightMouseButton(event)) {
            return;
        }
        if (event.getID() == MouseEvent.MOUSE_RELEASED && !event.isPopupTrigger()) {
            return;
        }
        TreePath path = getPathForLocation(event.getX(), event.getY());
        if (path == null) {
            return;
        }
        setSelectionPath(path);
        fireContextMenu(((ResourceLocationTreeNode) path.getLastPathComponent()).getNode(), event.getX(), event.getY());
    }

    /**
     * @param node the node selected
     */
    abstract void fireSelection(I_ResourceLocationNode node);

    /**
     * @param node the node whose popup menu is asked for
     * @param x the horizontal position in the tree
     * @param y the vertical position in the tree
     */
    abstract void fireContextMenu(I_ResourceLocationNode node, int x, int y);

    /**
     * Runs a listener call, logging its errors.
     *
     * @param call the call
     */
    static void safely(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            Message.printError("ResourceLocationTree", e, "Error in a resource location tree listener");
        }
    }

    /**
     * @param node a tree node
     * @return the path from the root to the node
     */
    public static TreePath getPathForNode(TreeNode node) {
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            nodes.add(0, n);
        }
        return new TreePath(nodes.toArray());
    }

    /**
     * @return the root node
     */
    public ResourceLocationTreeNode getRoot() {
        return (ResourceLocationTreeNode) model.getRoot();
    }

    /**
     * Reads the whole tree again.
     */
    public void reload() {
        getRoot().refresh();
        model.reload();
    }

    /**
     * Reads the children of the selected node again.
     */
    public void reloadSelectedNode() {
        TreePath path = getSelectionPath();
        if (path != null) {
            ResourceLocationTreeNode node = (ResourceLocationTreeNode) path.getLastPathComponent();
            node.refresh();
            model.nodeStructureChanged(node);
        }
    }
}
