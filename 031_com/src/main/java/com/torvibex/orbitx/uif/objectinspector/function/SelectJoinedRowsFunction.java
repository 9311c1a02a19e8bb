/*
 * Lets the user fill the selected attribute of the inspected object from a row chosen in a linked
 * table. When its action fires, actionPerformed looks up the join definition for the selected
 * attribute column, opens a TableViewer on the join's source table and registers this instance as
 * the viewer's listener. The viewer then calls selectAction with the chosen values. selectAction
 * writes them through the join's joined fields into the matching objects of a new transaction. The
 * join definition and the apply-to-selection flag are stored by actionPerformed and read by
 * selectAction, so the two must run in that order.
 */
package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.table.AttributeTable;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.tablejoin.tableview.TableViewer;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * The select joined row allows to select all the rows in the linked table
 * corresponding to the same join
 */
public final class SelectJoinedRowsFunction extends AbstractFunction implements TableViewer.ActionListener, ToolAction.Listener {
    /**
     * Returned as both the name and the display name; setName replaces both.
     */
    private String name = "SelectJoinedRowsFunction";
    private EditACFunctionGroup editGroup;
    private ToolAction action;
    private JButton button;
    /**
     * Set by actionPerformed for the last attribute it handled; selectAction dereferences it
     * without a null check.
     */
    private JoinDefinition joinDefinition;
    /**
     * Remembers the group's apply-to-selection setting at the moment the action fired, because the
     * group flag is cleared both during cell editing and after each selectAction.
     */
    private boolean applyToSelection;

    /**
     * Creates a new instance of the class
     * @param editGroup the referenced editor
     */
    public SelectJoinedRowsFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        // Passing this as the listener routes the action's events to actionPerformed below.
        action = ToolActionFactory.create("attribute_editor_select_joined_rows", "uif.attribute.editor.select.join.rows",
                "Select J. Rows", "Select joined rows", this);
        button = action.createButton(false, true, true);
        button.setMargin(new Insets(0, 0, 0, 0));
    }

    public JButton getButton() {
        return button;
    }

    public ToolAction getAction() {
        return action;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public Image getDisplayIcon() {
        return getDisplayIcon(action);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return editGroup;
    }

    public boolean isSelectFunction() {
        return false;
    }

    public boolean isEditFunction() {
        return true;
    }

    @Override
    public void setEnabled(boolean value) {
        action.setEnabled(value);
    }

    @Override
    public Cursor getActiveCursor() {
        return new Cursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void deactivate() {
    }

    public boolean addToContextMenu(JPopupMenu menu) {

        return false;
    }

    public void actionPerformed(ToolAction action) {
        // Only this function's own action is handled; any other action is ignored.
        if (action == this.action) {
            // A negative column index means no attribute column is selected, so there is no join
            // to follow.
            if (editGroup.getObjectViewer().getAttributeComponent().getSelectedAttributeColumn() < 0) {
                return;
            }
            applyToSelection = editGroup.isApplyEditsToSelectionSelected();
            // The flag is saved, cleared while the pending cell edit is stopped, then restored, so
            // stopCellEditing runs with the flag off.
            editGroup.setApplyEditsToSelectionSelected(false);
            editGroup.getObjectViewer().getAttributeComponent().stopCellEditing();
            editGroup.setApplyEditsToSelectionSelected(applyToSelection);
            String attributeName = editGroup.getObjectViewer().getAttributeComponent().getAttrComponentModel().getSelectedAttributeName();
            if (attributeName != null) {
                joinDefinition = editGroup.getObjectViewer().getAttributeComponent().getLinkedJoinDefinition(attributeName);
                if (joinDefinition != null) {
                    //We send the selectJoinedRow window
                    ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
                    // The join's source table name goes through the dataset's meta mappings before
                    // the table lookup.
                    MetaMappings mappings = ResourceDescriptor.getMetaMappings(controller.getSelectedDataSet().getDataSetName());
                    String tableName = mappings.process(joinDefinition.getSourceTableName());
                    // A table that can't be read is logged and no viewer is shown.
                    try {
                        AttributeTable table = controller.getSelectedDataSet().getAttributeTableManager().getTable(tableName, null);
                        TableViewer viewer = new TableViewer(editGroup.getACToolBar(), table, true);
                        viewer.addActionListener(this);
                    } catch (Exception ex) {
                        Message.printError("SelectJoinedRowsFunction", ex, "Can't read table !!!");
                    }
                }
            }
        }
    }

    @Override
    public void selectAction(String[] selectedAttributes, Object[] value) {
        // A null value means no row was chosen, so no transaction is created.
        if (value == null) {
            return;
        }
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        SpatialInformationObject soi = controller.getSelectedObject();
        if (soi == null) {
            return;
        }
        try {
            Transaction transaction = new Transaction(editGroup.getDataSetEditor(), "Select joined row");
            UpdateList updateList = transaction.getUpdateList();
            boolean updated = false;
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject object = updateList.get(i);
                // An entry qualifies only if it has the same dataset name and model id as the
                // current selection. It must also be the inspected object, unless applyToSelection
                // is set, in which case every such entry is changed.
                if (controller.getSelectedDataSet().getDataSetName().equals(object.getDataSetName())
                        && controller.getSelectedModel().getId() == object.getModelId()) {
                    if (soi.getObjectId() == object.getObjectId() || applyToSelection) {
                        SpatialInformationObject objectUpdated = object.getUpdateableObject();
                        editGroup.getObjectViewer().getAttributeComponent().getAttrComponentModel().changeAttributeSet(objectUpdated, this.joinDefinition.getJoinedFields(), selectedAttributes, value, applyToSelection);
                        object.setUpdated();
                        updated = true;
                    }
                }
            }
            // The group flag is cleared after every attempt that gets this far, whether or not
            // anything was updated.
            editGroup.setApplyEditsToSelectionSelected(false);
            // Commits only when at least one object changed, so a selection that matches nothing
            // leaves no transaction behind.
            if (updated) {
                transaction.commit();
            }
        } catch (Exception ex) {
            // Errors from building, filling or committing the transaction are logged rather than
            // thrown.
            Message.printError("SelectJoinedRowsFunction", ex, "Can't do a transaction of select a joined row");
        }
    }
}
