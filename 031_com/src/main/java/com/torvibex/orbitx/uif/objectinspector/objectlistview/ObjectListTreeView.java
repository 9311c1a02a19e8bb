package com.torvibex.orbitx.uif.objectinspector.objectlistview;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of the objects of the inspector's list: data sets, their models and (unless a summary)
 * their objects. Selecting nodes selects their objects in the controller.
 */
public final class ObjectListTreeView implements ObjectController.Listener, TreeSelectionListener {

    private final ObjectController controller;
    private final boolean summary;
    private final boolean expand;
    private final DefaultTreeModel model;
    private final JTree tree;
    private final JComponent component;
    /** True while the tree is changed by the controller, so its events are not sent back. */
    private boolean updating;

    /**
     * @param controller the controller of the inspector
     * @param summary true to show data sets and models with their object counts only
     * @param expand true to expand every node when the list changes
     */
    public ObjectListTreeView(ObjectController controller, boolean summary, boolean expand) {
        this.controller = controller;
        this.summary = summary;
        this.expand = expand;
        model = new DefaultTreeModel(new DefaultMutableTreeNode(""));
        tree = OrbitComponents.createTree();
        tree.setModel(model);
        tree.addTreeSelectionListener(this);
        component = OrbitComponents.createScrollPane(tree);
        controller.addListener(this);
        changedList(controller);
    }

    /**
     * @return the component of the view
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * Rebuilds the tree from the list.
     */
    @Override
    public void changedList(ObjectController source) {
        ObjectList list = controller.getInspector().getObjectList();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(list.getName() + " (" + list.size() + ")");
        String[] dataSetNames = list.getDataSetNames();
        for (int d = 0; d < dataSetNames.length; d++) {
            DefaultMutableTreeNode dataSetNode = new DefaultMutableTreeNode(dataSetNames[d]);
            long[] modelIds = list.getModelIds(dataSetNames[d]);
            for (int m = 0; m < modelIds.length; m++) {
                ObjectWrapper[] wrappers = list.listModel(dataSetNames[d], modelIds[m]);
                if (wrappers.length == 0) {
                    continue;
                }
                ModelDefinition definition = wrappers[0].getModelDefinition();
                String name = (definition.getUserName() != null) ? definition.getUserName() : definition.getName();
                DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(new Group(name + " (" + wrappers.length + ")", wrappers));
                if (!summary) {
                    for (int w = 0; w < wrappers.length; w++) {
                        modelNode.add(new DefaultMutableTreeNode(new Group("Id: " + wrappers[w].getObjectId(),
                                new ObjectWrapper[] { wrappers[w] })));
                    }
                }
                dataSetNode.add(modelNode);
            }
            root.add(dataSetNode);
        }
        updating = true;
        try {
            model.setRoot(root);
            if (expand) {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    tree.expandRow(i);
                }
            }
            selectNodes();
        } finally {
            updating = false;
        }
    }

    /**
     * Selects the nodes of the selected objects.
     */
    @Override
    public void changedSelection(ObjectController source) {
        updating = true;
        try {
            selectNodes();
        } finally {
            updating = false;
        }
    }

    /* Selects the first node holding exactly the selected objects, else the node of each selected object. */
    private void selectNodes() {
        ObjectWrapper[] selection = controller.getAllObjects();
        ArrayList<TreePath> paths = new ArrayList<TreePath>();
        Enumeration<?> nodes = ((DefaultMutableTreeNode) model.getRoot()).breadthFirstEnumeration();
        while (nodes.hasMoreElements() && selection.length > 0) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (!(node.getUserObject() instanceof Group)) {
                continue;
            }
            Group group = (Group) node.getUserObject();
            if (group.same(selection)) {
                paths.clear();
                paths.add(new TreePath(node.getPath()));
                break;
            }
            if (group.wrappers.length == 1 && node.isLeaf() && contains(selection, group.wrappers[0])) {
                paths.add(new TreePath(node.getPath()));
            }
        }
        tree.setSelectionPaths(paths.toArray(new TreePath[0]));
    }

    /* True when an object is in a selection. */
    private static boolean contains(ObjectWrapper[] selection, ObjectWrapper wrapper) {
        for (int i = 0; i < selection.length; i++) {
            if (selection[i].same(wrapper)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the objects of the selected nodes (a data set node selects all its objects).
     */
    @Override
    public void valueChanged(TreeSelectionEvent event) {
        if (updating) {
            return;
        }
        ArrayList<ObjectWrapper> selected = new ArrayList<ObjectWrapper>();
        TreePath[] paths = tree.getSelectionPaths();
        for (int p = 0; paths != null && p < paths.length; p++) {
            Enumeration<?> nodes = ((DefaultMutableTreeNode) paths[p].getLastPathComponent()).depthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                Object user = ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
                if (user instanceof Group) {
                    ObjectWrapper[] wrappers = ((Group) user).wrappers;
                    for (int w = 0; w < wrappers.length; w++) {
                        if (!selected.contains(wrappers[w])) {
                            selected.add(wrappers[w]);
                        }
                    }
                }
            }
        }
        controller.setSelection(selected.toArray(new ObjectWrapper[0]));
    }

    /**
     * The objects of a model or object node, shown with a label.
     */
    private static final class Group {
        private final String label;
        private final ObjectWrapper[] wrappers;

        Group(String label, ObjectWrapper[] wrappers) {
            this.label = label;
            this.wrappers = wrappers;
        }

        /* True when the selection is exactly these objects. */
        boolean same(ObjectWrapper[] selection) {
            if (selection.length != wrappers.length) {
                return false;
            }
            for (int i = 0; i < wrappers.length; i++) {
                if (!contains(selection, wrappers[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
