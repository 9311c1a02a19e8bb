/*
 * Adds one new attribute set to the selected object, or to every selected object of the shown
 * model, as a single undoable edit of the dataset editor. The constructor builds one tool action
 * with this object as its listener. actionPerformed reads the selection from the inspector's
 * object controller, ends any cell edit and opens a transaction. It then hands each matching
 * object's updateable copy to the attribute component model. The transaction is committed only
 * when some object changed and is cancelled otherwise, and any exception is reported as an error
 * message instead of being thrown.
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
 * Adds a new attribute set (a value column) of the selected attribute set definition to the
 * selected object, or to every selected object when "apply edits to selection" is on.
 */
public final class AddAttributeSetFunction extends AbstractFunction implements ToolAction.Listener {
    private final EditACFunctionGroup editGroup;
    private final ToolAction action;

    /**
     * @param editGroup the function group of the attribute component
     */
    public AddAttributeSetFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        // The action reports to this listener, so actionPerformed receives it as its source.
        action = ToolActionFactory.create("attribute_editor_add_set", "uif.attribute.editor.add.set",
                "Add Set", "Add an attribute value set", this);
    }

    @Override
    public ToolAction getAction() {
        return action;
    }

    @Override
    public String getName() {
        return "AddAttributeSetFunction";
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
     * Adds the set in one transaction.
     */
    @Override
    public void actionPerformed(ToolAction source) {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        SpatialInformationObject selected = controller.getSelectedObject();
        // Ignores events from other actions and stops when nothing is selected; the model is also
        // read inside the loop, so it must not be null there.
        if (source != action || selected == null || controller.getSelectedModel() == null) {
            return;
        }
        boolean applyToSelection = editGroup.isApplyEditsToSelectionSelected();
        try {
            // Ends any open cell edit before the transaction is built, so no edit stays open while
            // sets are added.
            editGroup.getObjectViewer().getAttributeComponent().stopCellEditing();
            Transaction transaction = new Transaction(editGroup.getDataSetEditor(), "Add attribute set");
            // The transaction supplies the objects it may change; each entry must match the shown
            // data set name and model id, and also the selected object id unless apply to
            // selection is on.
            UpdateList updateList = transaction.getUpdateList();
            boolean updated = false;
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject object = updateList.get(i);
                // Only objects of the model shown, the selected one or all with apply to selection.
                if (controller.getSelectedDataSet().getDataSetName().equals(object.getDataSetName())
                        && controller.getSelectedModel().getId() == object.getModelId()
                        && (applyToSelection || selected.getObjectId() == object.getObjectId())) {
                    editGroup.getObjectViewer().getAttributeComponent().getAttrComponentModel()
                            .addNewAttributeSet(object.getUpdateableObject());
                    object.setUpdated();
                    updated = true;
                }
            }
            // With no matching entry, e.g. when the shown selection is not in the update list, the
            // transaction is cancelled rather than committing an empty edit.
            if (updated) {
                transaction.commit();
            } else {
                transaction.cancel();
            }
        } catch (Exception e) {
            // A failure, including one from commit, is only reported; the action returns normally.
            Message.printError("AddAttributeSetFunction", e, "Error while adding an attribute set");
        }
    }
}
