/*
 * Holds one memorized attribute value (set name, attribute name, value) and writes it into the
 * selected object, or into every selected object, within one dataset editor transaction. Three
 * tool actions share this listener: memorize fills the three fields from the attribute component's
 * selected cell, clear empties them, and paste writes them. After each action the enabled states
 * are recomputed from the current selection. A null setName marks an empty memory, so paste and
 * clear stay disabled until a memorize succeeds. Pasting reuses MemorizeFunction.setValues for
 * type conversion, and attributes on the not-editable list are never pasted.
 */
package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.util.Collections;
import java.util.Map;

/**
 * Memorizes the value of the selected attribute cell and pastes it into the same attribute of the
 * selected object(s). Attributes named in the "not editable" list are never pasted.
 */
public final class MemorizeAttributeFunction extends AbstractFunction implements ToolAction.Listener {
    private final EditACFunctionGroup editGroup;
    private final ToolAction copyAction;
    private final ToolAction pasteAction;
    private final ToolAction clearAction;
    private OToolBar toolBar;
    /**
     * Starts as an empty array so the paste loop needs no null test.
     */
    private String[] notEditable = new String[0];
    /** The memorized value, its attribute and attribute set (null set name when empty). */
    private String setName;
    private String attributeName;
    private Object value;

    /**
     * @param editGroup the function group of the attribute component
     */
    public MemorizeAttributeFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        copyAction = ToolActionFactory.create("attribute_editor_memorize_attribute",
                "uif.attribute.editor.memorize.attribute", "Memorize Value", "Memorize the selected attribute value", this);
        pasteAction = ToolActionFactory.create("attribute_editor_paste_attribute",
                "uif.attribute.editor.paste.attribute", "Paste Value", "Paste the memorized attribute value", this);
        clearAction = ToolActionFactory.create("attribute_editor_clear_attribute",
                "uif.attribute.editor.clear.attribute", "Clear Value", "Clear the memorized attribute value", this);
        // Nothing is memorized yet, so all three actions start disabled.
        setEnabled(false);
    }

    @Override
    public ToolAction getAction() {
        // Only the memorize action is the function's action; paste and clear are reached through
        // the tool bar.
        return copyAction;
    }

    @Override
    public String getName() {
        return "MemorizeAttributeFunction";
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return editGroup;
    }

    /**
     * Memorizing needs a selected object; paste and clear also need a memorized value.
     */
    @Override
    public void setEnabled(boolean enabled) {
        copyAction.setEnabled(enabled);
        // setName is written together with the other two fields in memorize and cleared with them,
        // so it stands for the whole memory.
        pasteAction.setEnabled(enabled && setName != null);
        clearAction.setEnabled(enabled && setName != null);
    }

    /**
     * @param attributeNames the attributes whose values must never be pasted
     */
    public void setListNotEditableAttributes(String[] attributeNames) {
        // A copy is kept, so later changes to the caller's array do not alter the list; null means
        // nothing is excluded.
        notEditable = (attributeNames == null) ? new String[0] : attributeNames.clone();
    }

    /**
     * @return the tool bar with the memorize, paste and clear buttons (built once)
     */
    public OToolBar getMemorizeToolbar() {
        // Built on the first call; later calls return the same tool bar.
        if (toolBar == null) {
            toolBar = OrbitComponents.createToolBar();
            copyAction.addTo(toolBar);
            pasteAction.addTo(toolBar);
            clearAction.addTo(toolBar);
        }
        return toolBar;
    }

    @Override
    public void actionPerformed(ToolAction source) {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        AttributeComponent component = editGroup.getObjectViewer().getAttributeComponent();
        if (source == copyAction) {
            memorize(controller, component);
        } else if (source == clearAction) {
            setName = null;
            attributeName = null;
            value = null;
        } else if (source == pasteAction) {
            paste(controller);
        }
        // Runs after every action, so clear disables paste and clear at once and a successful
        // memorize enables them.
        setEnabled(controller.getSelectedObject() != null);
    }

    /* Memorizes the selected cell. */
    private void memorize(ObjectController controller, AttributeComponent component) {
        SpatialInformationObject object = controller.getSelectedObject();
        AttributeSetDefinition setDefinition = component.getSelectedAttrSetDefinition();
        AttributeSet set = component.getSelectedAttributeColumnSet();
        String name = component.getAttrComponentModel().getSelectedAttributeName();
        // Any missing part leaves the earlier memory unchanged.
        if (object == null || setDefinition == null || set == null || name == null) {
            return;
        }
        setName = setDefinition.getName();
        attributeName = name;
        // The value comes from the set of the selected column, so with several sets of one
        // definition the value shown in that column is memorized.
        value = set.getObject(object, setDefinition, name, null);
        Message.print("MemorizeAttributeFunction", "Memorized " + setName + "." + attributeName + " = " + value);
    }

    /* Pastes the value into the first set of the memorized attribute set of the selected object(s). */
    private void paste(ObjectController controller) {
        SpatialInformationObject selected = controller.getSelectedObject();
        if (selected == null || setName == null) {
            return;
        }
        for (int i = 0; i < notEditable.length; i++) {
            // Names are compared ignoring case: a list entry "Name" also blocks pasting "NAME".
            if (notEditable[i].equalsIgnoreCase(attributeName)) {
                Message.print("MemorizeAttributeFunction", "Attribute '" + attributeName + "' is not editable");
                return;
            }
        }
        boolean applyToSelection = editGroup.isApplyEditsToSelectionSelected();
        // Wrapping the single value in a map lets it go through the same setValues path as a full
        // paste.
        Map<String, Object> values = Collections.singletonMap(attributeName, value);
        try {
            editGroup.getObjectViewer().getAttributeComponent().stopCellEditing();
            Transaction transaction = new Transaction(editGroup.getDataSetEditor(), "Paste attribute");
            UpdateList updateList = transaction.getUpdateList();
            boolean updated = false;
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject object = updateList.get(i);
                // The set definition is looked up by name in each entry's own model, and no model
                // id is compared, so any selected object of the shown data set with a set of that
                // name can receive the value.
                AttributeSetDefinition setDefinition = object.getModelDefinition().findAttributeSet(setName);
                if (setDefinition == null || !(applyToSelection || selected.getObjectId() == object.getObjectId())
                        || !controller.getSelectedDataSet().getDataSetName().equals(object.getDataSetName())) {
                    continue;
                }
                SpatialInformationObject target = object.getUpdateableObject();
                AttributeSet[] sets = target.filterAttributeSetId(setDefinition.getId());
                // An object with no set of this definition gets a default one, numbered 1, so the
                // paste has a target; otherwise only the first existing set is written.
                if (sets.length == 0) {
                    AttributeSet set = AttributeSet.createDefault(setDefinition, 1);
                    target.addAttributeSet(set);
                    sets = new AttributeSet[] { set };
                }
                // setValues skips the attribute if the target set has no such name, if it is
                // computed, or if the value cannot be converted; the entry is still marked
                // updated.
                MemorizeFunction.setValues(setDefinition, sets[0], values, null);
                object.setUpdated();
                updated = true;
            }
            // When no entry qualified, e.g. the memorized set name exists in no model, the
            // transaction is cancelled.
            if (updated) {
                transaction.commit();
            } else {
                transaction.cancel();
            }
        } catch (Exception e) {
            Message.printError("MemorizeAttributeFunction", e, "Error while pasting the attribute value");
        }
    }
}
