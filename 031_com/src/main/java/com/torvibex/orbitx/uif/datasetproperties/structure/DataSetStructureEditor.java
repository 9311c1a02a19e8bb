/*
 * Builds a Swing tree of a data set's structure and lets the user change its attribute sets and
 * attributes with five buttons. setDataSet stores the data set and calls rebuild, which makes a
 * fresh node tree from the model definitions, with a NodeInfo on each node, and restores the
 * earlier expansion by node key. Tree selection drives updateButtons, which enables each button
 * from the kind of node selected and from isEditable. A button press goes through actionPerformed,
 * which applies the change with a DataSetStructureChanges on the desktop's data set editor, saves
 * the resource descriptor and rebuilds the tree.
 */
package com.torvibex.orbitx.uif.datasetproperties.structure;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.ModelProperties;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetStructureChanges;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.datasetproperties.create.AttributeEditor2;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows the structure of a data set as a tree: its models with their spatial component and
 * bounds, their attribute sets and attributes. Attribute sets and attributes of a data set whose
 * structure can be edited may be added, removed and moved.
 */
public final class DataSetStructureEditor implements ActionListener, TreeSelectionListener {

    /**
     * Gives access to the desktop, whose data set editor both decides whether the structure is
     * editable and applies the changes.
     */
    private final DataSetPropertiesView view;
    private final JPanel panel;
    private final JTree tree;
    private final DefaultTreeModel treeModel;
    private final JButton addSetButton;
    private final JButton addAttributesButton;
    private final JButton removeButton;
    private final JButton upButton;
    private final JButton downButton;
    private final AttributeEditor2 attributeEditor;
    /**
     * Null when no data set is shown; node() reads it, so each NodeInfo refers to the data set
     * current when the tree was built.
     */
    private I_DataSet dataSet;

    /**
     * @param view the data set properties the editor is part of
     */
    public DataSetStructureEditor(DataSetPropertiesView view) {
        this.view = view;
        // A placeholder root lets the tree exist before any data set is set; rebuild replaces it.
        treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(
                new NodeInfo("NO_SELECTION", null, null, null, null, null)));
        tree = new JTree(treeModel);
        tree.addTreeSelectionListener(this);
        // Spaces are not allowed in attribute names.
        attributeEditor = new AttributeEditor2(true);

        addSetButton = createButton("addset", "Add Attribute Set");
        addAttributesButton = createButton("addattributes", "Add Attributes...");
        removeButton = createButton("remove", "Remove");
        upButton = createButton("up", "Up");
        downButton = createButton("down", "Down");
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addSetButton);
        buttons.add(addAttributesButton);
        buttons.add(removeButton);
        buttons.add(upButton);
        buttons.add(downButton);

        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(new JScrollPane(tree), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        // Nothing is selected yet, so this leaves all five buttons disabled.
        updateButtons();
    }

    private JButton createButton(String key, String text) {
        // The caption is looked up under a key built from the given suffix, with the given text as
        // fallback.
        JButton button = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.structure.button." + key, text));
        button.addActionListener(this);
        return button;
    }

    public JComponent getComponent() {
        return panel;
    }

    /** Get the data set shown (may be null). */
    public I_DataSet getDataSet() {
        return dataSet;
    }

    /** Show the structure of a data set (null for none). */
    public void setDataSet(I_DataSet dataSet) {
        this.dataSet = dataSet;
        rebuild();
    }

    /**
     * Expand the node of every model of the data set, so that their attribute sets show.
     */
    public void openAllModelsInTree() {
        // Only model nodes are direct children of the root, so expanding them shows their
        // description, identifier, spatial and attribute set nodes.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            tree.expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
        }
    }

    /**
     * Show the structure panel: it is made visible, the first model is selected (so that the
     * buttons follow it) and the tree gets the focus.
     */
    public void showStructurePanel() {
        panel.setVisible(true);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        // An existing selection is kept; the first model is selected only when nothing is selected
        // and the data set has at least one model.
        if (root.getChildCount() > 0 && tree.getSelectionPath() == null) {
            TreePath first = new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath());
            tree.setSelectionPath(first);
            tree.scrollPathToVisible(first);
        }
        tree.requestFocusInWindow();
    }

    /** Create the formula window of the attribute editor, owned by a window. */
    public void createWindowFormulas(Window window) {
        attributeEditor.createWindow(window);
    }

    /**
     * Describe a coordinate model: "2D" or "3D", with "+ M" when it holds measures.
     */
    public static String getCoordinateModelDescription(CoordinateModel coordinateModel) {
        if (coordinateModel == null) {
            return Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
        }
        // Example: a model with both Z and M gives "3D + M", one with neither gives "2D".
        String text = coordinateModel.hasComponentZ() ? "3D" : "2D";
        return coordinateModel.hasComponentM() ? text + " + M" : text;
    }

    // -------------------------------------------------------------------------

    /** Build the tree again, keeping the nodes that were expanded. */
    private void rebuild() {
        // Expanded nodes are remembered by their NodeInfo key, because the old node objects are
        // discarded when the root is replaced.
        HashSet<String> expanded = new HashSet<String>();
        Enumeration<TreePath> paths = tree.getExpandedDescendants(new TreePath(treeModel.getRoot()));
        if (paths != null) {
            while (paths.hasMoreElements()) {
                Object node = ((DefaultMutableTreeNode) paths.nextElement().getLastPathComponent()).getUserObject();
                expanded.add(((NodeInfo) node).getKey());
            }
        }

        DefaultMutableTreeNode root;
        // A closed data set is shown the same way as no data set.
        if (dataSet == null || dataSet.isClosed()) {
            root = node("NO_SELECTION", null, null, null, null);
        } else {
            root = node("DATASET", null, null, null, null);
            try {
                for (ModelDefinition model : dataSet.getModelDefinitions()) {
                    root.add(createModelNode(model));
                }
            } catch (Exception e) {
                Message.printError("DataSetStructureEditor", e, "Error while reading the structure of '"
                        + dataSet.getDataSetName() + "'");
            }
        }
        treeModel.setRoot(root);

        /* Expand the root, and the nodes expanded before. */
        tree.expandPath(new TreePath(root));
        // getRowCount is read on each pass, so rows revealed by expanding a row are checked too,
        // which restores nested expansions from top to bottom.
        for (int row = 0; row < tree.getRowCount(); row++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent();
            if (expanded.contains(((NodeInfo) node.getUserObject()).getKey())) {
                tree.expandRow(row);
            }
        }
        updateButtons();
    }

    private DefaultMutableTreeNode node(String kind, ModelDefinition model, ModelProperties properties,
            AttributeSetDefinition set, AttributeDefinition attribute) {
        // Every node gets the current data set, so callers only pass the kind and the definitions
        // it belongs to.
        return new DefaultMutableTreeNode(new NodeInfo(kind, dataSet, model, properties, set, attribute));
    }

    private DefaultMutableTreeNode createModelNode(ModelDefinition model) {
        ModelProperties properties = null;
        try {
            // The object count and bounds are read by model id; if either read fails, properties
            // stays null and the node is still built.
            properties = new ModelProperties(dataSet.getModelObjectCount(model.getId()), dataSet.getModelBounds(model.getId()));
        } catch (Exception e) {
            Message.printError("DataSetStructureEditor", e, "Error while reading the properties of model " + model.getId());
        }
        DefaultMutableTreeNode modelNode = node("MODEL_DEFINITION", model, properties, null, null);
        modelNode.add(node("MODEL_DESCRIPTION", model, properties, null, null));
        modelNode.add(node("MODEL_ID", model, properties, null, null));
        // The object count node is added only when the properties could be read.
        if (properties != null) {
            modelNode.add(node("MODEL_OBJECT_COUNT", model, properties, null, null));
        }

        DefaultMutableTreeNode spatial = node("MODEL_SPATIAL", model, properties, null, null);
        spatial.add(node("MODEL_TYPE", model, properties, null, null));
        spatial.add(node("MODEL_CONTENT_TYPE", model, properties, null, null));
        spatial.add(node("MODEL_COORDINATES", model, properties, null, null));
        DefaultMutableTreeNode bounds = node("MODEL_BOUNDS", model, properties, null, null);
        // The six bound children are added only for existing, valid bounds; otherwise the bounds
        // node stays empty.
        if (properties != null && properties.getBounds() != null && properties.getBounds().isValid()) {
            for (String axis : new String[] { "MIN_X", "MIN_Y", "MIN_Z", "MAX_X", "MAX_Y", "MAX_Z" }) {
                bounds.add(node("MODEL_BOUNDS_" + axis, model, properties, null, null));
            }
        }
        spatial.add(bounds);
        modelNode.add(spatial);

        // This node holds one child per attribute set, and each set node holds its attributes in
        // set order.
        DefaultMutableTreeNode sets = node("MODEL_ATTRIBUTE_SET_COUNT", model, properties, null, null);
        for (int s = 0; s < model.getAttributeSetCount(); s++) {
            AttributeSetDefinition set = model.getAttributeSet(s);
            DefaultMutableTreeNode setNode = node("ATTRIBUTE_SET_DEFINITION", model, properties, set, null);
            for (int a = 0; a < set.size(); a++) {
                setNode.add(node("ATTRIBUTE_DEFINITION", model, properties, set, set.get(a)));
            }
            sets.add(setNode);
        }
        modelNode.add(sets);
        return modelNode;
    }

    /** Get the information of the selected node (null for none). */
    private NodeInfo getSelectedInfo() {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return null;
        }
        // Every node is built with a NodeInfo user object, so the cast holds for any selected
        // node.
        return (NodeInfo) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    private boolean isEditable() {
        // All four must hold: a data set, still open, with an editable structure, and a data set
        // editor on the desktop to apply the changes.
        return dataSet != null && !dataSet.isClosed() && dataSet.isStructureEditable()
                && view.getDesktop().getDataSetEditor() != null;
    }

    private void updateButtons() {
        NodeInfo info = getSelectedInfo();
        // An empty kind keeps the equals calls below from failing when nothing is selected.
        String kind = (info == null) ? "" : info.getKind();
        boolean editable = isEditable();
        // Attribute and set nodes carry their model too, so Add Attribute Set is enabled anywhere
        // under a model, and Add Attributes on a set or any of its attributes.
        boolean model = info != null && info.getModelDefinition() != null;
        boolean set = info != null && info.getAttributeSetDefinition() != null;
        boolean attribute = kind.equals("ATTRIBUTE_DEFINITION");
        addSetButton.setEnabled(editable && model);
        addAttributesButton.setEnabled(editable && set);
        // Remove is enabled only on an attribute or a set node; Up and Down only on an attribute.
        removeButton.setEnabled(editable && (attribute || kind.equals("ATTRIBUTE_SET_DEFINITION")));
        upButton.setEnabled(editable && attribute);
        downButton.setEnabled(editable && attribute);
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        updateButtons();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NodeInfo info = getSelectedInfo();
        // Nothing happens without a selected node or when the structure cannot be edited at the
        // moment of the press.
        if (info == null || !isEditable()) {
            return;
        }
        try {
            DataSetEditor editor = view.getDesktop().getDataSetEditor();
            // A new changes object is made for each press, bound to the current editor and data
            // set.
            DataSetStructureChanges changes = new DataSetStructureChanges(editor, dataSet);
            long modelId = info.getModelDefinition().getId();
            if (e.getSource() == addSetButton) {
                addAttributeSet(changes, info.getModelDefinition());
            } else if (e.getSource() == addAttributesButton) {
                addAttributes(changes, modelId, info.getAttributeSetDefinition());
            } else if (e.getSource() == removeButton) {
                // An attribute node removes that attribute; otherwise the whole attribute set of
                // the selected node is removed.
                if (info.getAttributeDefinition() != null) {
                    changes.removeAttribute(modelId, info.getAttributeSetDefinition().getName(),
                            info.getAttributeDefinition().getName());
                } else {
                    changes.removeAttributeSet(null, modelId, info.getAttributeSetDefinition().getName());
                }
            } else if (e.getSource() == upButton || e.getSource() == downButton) {
                // The last argument is true for Down and false for Up.
                changes.moveAttribute(modelId, info.getAttributeSetDefinition().getName(),
                        info.getAttributeDefinition().getName(), e.getSource() == downButton);
            }
            // The descriptor is saved and the tree rebuilt only after the change succeeds; a
            // thrown change skips both, is logged, and its message is shown in a dialog.
            DataSetPropertiesView.saveResourceDescriptor(dataSet);
            rebuild();
        } catch (Exception ex) {
            Message.printError("DataSetStructureEditor", ex, "Error while changing the structure of '"
                    + dataSet.getDataSetName() + "'");
            MessageDialog.showErrorDialog(panel, ex.getMessage());
        }
    }

    /** Add an attribute set named by the user, with the next free identifier. */
    private void addAttributeSet(DataSetStructureChanges changes, ModelDefinition model) throws Exception {
        String name = JOptionPane.showInputDialog(panel, Settings.getLanguage(
                "datasetproperties.structure.addset.message", "Name of the new attribute set"));
        // A cancelled dialog returns null; a blank name is ignored in the same way.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        // The trimmed name is both checked for duplicates and used for the new set.
        if (model.findAttributeSet(name.trim()) != null) {
            MessageDialog.showWarningDialog(panel, Settings.getLanguage("datasetproperties.structure.addset.exists",
                    "An attribute set with that name already exists."), Settings.getLanguage(
                    "uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning"));
            return;
        }
        // The new id is one above the highest existing set id: sets with ids 1 and 4 give 5, and a
        // model without sets gives 1.
        long id = 0;
        for (int s = 0; s < model.getAttributeSetCount(); s++) {
            id = Math.max(id, model.getAttributeSet(s).getId());
        }
        AttributeSetDefinition set = new AttributeSetDefinition(id + 1, name.trim());
        set.setShouldHaveAttributeSets(true);
        changes.addAttributeSet(model.getId(), set);
    }

    /** Let the user list attributes, and append them to an attribute set. */
    private void addAttributes(DataSetStructureChanges changes, long modelId, AttributeSetDefinition set) throws Exception {
        // The same attribute editor is reused on each call, so it is cleared first.
        attributeEditor.clearEditor();
        // A one-element array lets the anonymous listeners, which can only capture final locals,
        // record that OK was pressed.
        final boolean[] accepted = { false };
        final JDialog dialog = MessageDialog.createDialog(panel, Settings.getLanguage(
                "datasetproperties.structure.addattributes.title", "Add Attributes"), true, new JPanel());
        JButton ok = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.structure.button.ok", "OK"));
        JButton cancel = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.structure.button.cancel", "Cancel"));
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                accepted[0] = true;
                dialog.dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        // The dialog's content is replaced by the attribute editor with the OK and Cancel buttons
        // below it.
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(attributeEditor.getComponent(), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(panel);
        dialog.setVisible(true);
        // Cancel, or closing the dialog any other way, leaves accepted false, and nothing is
        // added.
        if (!accepted[0]) {
            return;
        }
        // New attributes are appended after the existing ones, and the index advances only for
        // added ones: a set of 3 with A, a duplicate B and C puts A at 3 and C at 4.
        int index = set.size();
        for (AttributeDefinition attribute : attributeEditor.getAttributeList()) {
            // An attribute whose name is already in the set is skipped with a warning instead of
            // stopping the rest.
            if (set.find(attribute.getName()) != null) {
                Message.printWarning("DataSetStructureEditor", "Attribute '" + attribute.getName()
                        + "' already exists in set '" + set.getName() + "'");
                continue;
            }
            changes.addAttribute(modelId, set.getName(), index++, attribute);
        }
    }

}
