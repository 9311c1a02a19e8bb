/*
 * Deletes the attribute set selected in the attribute table from the selected object, or from
 * every selected object of the shown model, as one edit of the dataset editor. The constructor
 * builds a single tool action with this object as its listener. actionPerformed takes the
 * selection from the inspector's object controller and finishes any cell edit. It then lets the
 * attribute component model delete the set from the updateable copy of each matching entry in the
 * transaction's update list. The transaction is committed when at least one entry changed and is
 * cancelled otherwise, and errors are only reported.
 */
package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

/**
 * Deletes the attribute set (value column) selected in the attribute table from the
 * selected object, or from every selected object when "apply edits to selection" is on.
 */
public final class DeleteAttributeSetFunction extends AbstractFunction implements ToolAction.Listener {
    private final EditACFunctionGroup editGroup;
    private final ToolAction action;

    /**
     * @param editGroup the function group of the attribute component
     */
    public DeleteAttributeSetFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        // This object is passed as the listener, so the created action shows up as the source in
        // actionPerformed.
        action = ToolActionFactory.create("attribute_editor_delete_set", "uif.attribute.editor.delete.set",
                "Delete Set", "Delete the selected attribute value set", this);
    }

    @Override
    public ToolAction getAction() {
        return action;
    }

    @Override
    public String getName() {
        return "DeleteAttributeSetFunction";
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return editGroup;
    }

    @Override
    public void setEnabled(boolean value) {
        action.setEnabled(value);
    }

    /**
     * Deletes the set in one transaction.
     */
    @Override
    public void actionPerformed(ToolAction source) {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        SpatialInformationObject selected = controller.getSelectedObject();
        // Events from other actions, or a missing object or model, end the action; the model id is
        // compared inside the loop, so this check keeps that call from meeting null.
        if (source != action || selected == null || controller.getSelectedModel() == null) {
            return;
        }
        boolean applyToSelection = editGroup.isApplyEditsToSelectionSelected();
        try {
            // An open cell edit is ended before any set is removed, so the table is not left
            // editing a column while it changes.
            editGroup.getObjectViewer().getAttributeComponent().stopCellEditing();
            Transaction transaction = new Transaction(editGroup.getDataSetEditor(), "Delete attribute set");
            // Entries are kept only if their data set name and model id match the shown ones and,
            // without apply to selection, their object id equals the selected one.
            UpdateList updateList = transaction.getUpdateList();
            boolean updated = false;
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject object = updateList.get(i);
                // Only objects of the model shown, the selected one or all with apply to selection.
                if (controller.getSelectedDataSet().getDataSetName().equals(object.getDataSetName())
                        && controller.getSelectedModel().getId() == object.getModelId()
                        && (applyToSelection || selected.getObjectId() == object.getObjectId())) {
                    // The attribute component model decides which set is deleted; this loop only
                    // picks the objects it is deleted from.
                    editGroup.getObjectViewer().getAttributeComponent().getAttrComponentModel()
                            .deleteAttributeSet(object.getUpdateableObject());
                    object.setUpdated();
                    updated = true;
                }
            }
            // Committing only after a match means a click that matched nothing leaves no empty
            // edit behind.
            if (updated) {
                transaction.commit();
            } else {
                transaction.cancel();
            }
        } catch (Exception e) {
            // Exceptions, also from commit or cancel, are printed as errors and not passed on.
            Message.printError("DeleteAttributeSetFunction", e, "Error while deleting an attribute set");
        }
    }
}
