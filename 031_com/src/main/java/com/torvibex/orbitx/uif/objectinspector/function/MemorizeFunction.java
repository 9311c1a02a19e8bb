package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memorizes the attribute values of the selected object (all its attribute sets), and pastes them
 * into the selected object(s) or, when "paste to new" is on, into each new object. Values go to
 * the attribute sets and attributes of the same names; computed attributes are left alone.
 */
public final class MemorizeFunction extends AbstractFunction implements ToolAction.Listener {
    private final EditACFunctionGroup editGroup;
    private final ToolAction copyAction;
    private final ToolAction clearAction;
    private final ToolAction pasteAction;
    private boolean pasteToNew;
    /** Memorized values: by set name, one map of attribute values (by name) per attribute set. */
    private final Map<String, ArrayList<Map<String, Object>>> memory = new LinkedHashMap<String, ArrayList<Map<String, Object>>>();

    /**
     * @param editGroup the function group of the attribute component
     */
    public MemorizeFunction(EditACFunctionGroup editGroup) {
        this.editGroup = editGroup;
        copyAction = ToolActionFactory.create("attribute_editor_memorize", "uif.attribute.editor.memorize",
                "Memorize", "Memorize the attributes of the selected object", this);
        clearAction = ToolActionFactory.create("attribute_editor_memorize_clear", "uif.attribute.editor.memorize.clear",
                "Clear", "Clear the memorized attributes", this);
        pasteAction = ToolActionFactory.create("attribute_editor_memorize_paste", "uif.attribute.editor.memorize.paste",
                "Paste", "Paste the memorized attributes into the selected object", this);
        updateActions();
    }

    @Override
    public ToolAction getAction() {
        return copyAction;
    }

    /**
     * @return the action memorizing the attributes
     */
    public ToolAction getCopy() {
        return copyAction;
    }

    /**
     * @return the action clearing the memory
     */
    public ToolAction getClear() {
        return clearAction;
    }

    /**
     * @return the action pasting the memory into the selected object(s)
     */
    public ToolAction getPaste() {
        return pasteAction;
    }

    /**
     * @return true when the memory is pasted into each new object
     */
    public boolean getPasteToNew() {
        return pasteToNew;
    }

    /**
     * @param pasteToNew true to paste the memory into each new object
     */
    public void setPasteToNew(boolean pasteToNew) {
        this.pasteToNew = pasteToNew;
    }

    @Override
    public String getName() {
        return "MemorizeFunction";
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return editGroup;
    }

    /**
     * Memorizing needs a selected object; clear and paste also need a memory.
     */
    @Override
    public void setEnabled(boolean value) {
        copyAction.setEnabled(value);
        clearAction.setEnabled(value && !memory.isEmpty());
        pasteAction.setEnabled(value && !memory.isEmpty());
    }

    /**
     * Pastes the memory into a new object (when "paste to new" is on).
     *
     * @param wrapper the new object
     */
    public void pasteForNew(ObjectWrapper wrapper) {
        if (!pasteToNew || memory.isEmpty() || wrapper == null || wrapper.getObject() == null) {
            return;
        }
        paste(wrapper.getModelDefinition(), wrapper.getObject());
    }

    @Override
    public void actionPerformed(ToolAction source) {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        if (source == copyAction) {
            memorize(controller.getSelectedDataSet(), controller.getSelectedModel(), controller.getSelectedObject());
        } else if (source == clearAction) {
            memory.clear();
        } else if (source == pasteAction) {
            pasteIntoSelection(controller);
        }
        updateActions();
    }

    /* Enables the actions for the current selection. */
    private void updateActions() {
        ObjectController controller = editGroup.getObjectViewer().getInspector().getObjectController();
        setEnabled(controller.getSelectedObject() != null);
    }

    /* Copies the values of all attribute sets of an object. */
    private void memorize(I_DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        if (dataSet == null || model == null || object == null) {
            return;
        }
        memory.clear();
        try {
            for (int i = 0; i < model.getAttributeSetCount(); i++) {
                AttributeSetDefinition setDefinition = model.getAttributeSet(i);
                AttributeSet[] sets = object.getAttributeSets(dataSet, model, setDefinition);
                ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (int j = 0; j < sets.length; j++) {
                    Map<String, Object> values = new LinkedHashMap<String, Object>();
                    for (int k = 0; k < setDefinition.size(); k++) {
                        AttributeDefinition attribute = setDefinition.get(k);
                        values.put(attribute.getName(), sets[j].getObject(object, setDefinition, attribute.getName(), null));
                    }
                    rows.add(values);
                }
                memory.put(setDefinition.getName(), rows);
            }
            Message.print("MemorizeFunction", "Memorized attributes of object " + object.getObjectId());
        } catch (Exception e) {
            memory.clear();
            Message.printError("MemorizeFunction", e, "Error while memorizing attributes");
        }
    }

    /* Pastes into the selected object, or all selected objects of the model with apply to selection. */
    private void pasteIntoSelection(ObjectController controller) {
        SpatialInformationObject selected = controller.getSelectedObject();
        if (selected == null || memory.isEmpty()) {
            return;
        }
        boolean applyToSelection = editGroup.isApplyEditsToSelectionSelected();
        try {
            editGroup.getObjectViewer().getAttributeComponent().stopCellEditing();
            Transaction transaction = new Transaction(editGroup.getDataSetEditor(), "Paste attributes");
            UpdateList updateList = transaction.getUpdateList();
            boolean updated = false;
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject object = updateList.get(i);
                if (controller.getSelectedDataSet().getDataSetName().equals(object.getDataSetName())
                        && controller.getSelectedModel().getId() == object.getModelId()
                        && (applyToSelection || selected.getObjectId() == object.getObjectId())) {
                    paste(object.getModelDefinition(), object.getUpdateableObject());
                    object.setUpdated();
                    updated = true;
                }
            }
            if (updated) {
                transaction.commit();
            } else {
                transaction.cancel();
            }
        } catch (Exception e) {
            Message.printError("MemorizeFunction", e, "Error while pasting attributes");
        }
    }

    /* Writes the memory into the attribute sets of an object, adding the sets it lacks. */
    private void paste(ModelDefinition model, SpatialInformationObject object) {
        for (Map.Entry<String, ArrayList<Map<String, Object>>> entry : memory.entrySet()) {
            AttributeSetDefinition setDefinition = model.findAttributeSet(entry.getKey());
            if (setDefinition == null) {
                continue;
            }
            AttributeSet[] sets = object.filterAttributeSetId(setDefinition.getId());
            ArrayList<Map<String, Object>> rows = entry.getValue();
            for (int j = 0; j < rows.size(); j++) {
                AttributeSet set;
                if (j < sets.length) {
                    set = sets[j];
                } else {
                    set = AttributeSet.createDefault(setDefinition, j + 1);
                    object.addAttributeSet(set);
                }
                setValues(setDefinition, set, rows.get(j), null);
            }
        }
    }

    /**
     * Writes values into an attribute set by attribute name, converting them to the attribute
     * types; computed attributes and the excluded names are skipped.
     *
     * @param setDefinition the definition of the set
     * @param set the set
     * @param values the values by attribute name
     * @param excluded names not to write (may be null)
     */
    static void setValues(AttributeSetDefinition setDefinition, AttributeSet set, Map<String, Object> values,
            String[] excluded) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            int index = setDefinition.indexOf(value.getKey());
            if (index < 0 || setDefinition.get(index).getExpression() != null || contains(excluded, value.getKey())) {
                continue;
            }
            AttributeDefinition attribute = setDefinition.get(index);
            Object converted = value.getValue();
            if (!attribute.isTypeCompatible(converted)) {
                converted = AttributeTypes.getValue(attribute, converted);
                if (converted == null) {
                    continue;
                }
            }
            set.setObject(setDefinition, index, converted);
        }
    }

    /* True when a name is in a list, ignoring case. */
    private static boolean contains(String[] names, String name) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
