package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model listing the attributes of a model, for choosing one. The first entry is a
 * "- Choose -" text; every other entry is an {@link ItemHolder} holding the array
 * {attribute set definition, attribute definition}. Attributes of black listed types are left
 * out.
 */
public class AttributeSelectionComboBoxModel extends AbstractListModel implements ComboBoxModel {

    /** The first entry, meaning no attribute chosen. */
    private final String chooseItem = Settings.getLanguage("uif.attributeselection.choose", "- Choose -");

    /** The attribute types left out. */
    private final ArrayList<Integer> blackListTypes = new ArrayList<Integer>();

    /** The attribute entries. */
    private final ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();

    /** The model whose attributes are listed (null when none). */
    private ModelDefinition modelDefinition;

    /** The selected entry. */
    private Object selected = chooseItem;

    /**
     * Leave attributes of some types out of the list (see
     * {@link com.torvibex.orbit.core.model.definition.AttributeTypes}).
     * @param types the attribute type codes
     */
    public void addBlackListTypes(int[] types) {
        for (int type : types) {
            if (!blackListTypes.contains(type)) {
                blackListTypes.add(type);
            }
        }
    }

    /**
     * List no attributes; only the "- Choose -" entry stays, and it is selected.
     */
    public void clear() {
        int size = getSize();
        modelDefinition = null;
        items.clear();
        selected = chooseItem;
        if (size > 1) {
            fireIntervalRemoved(this, 1, size - 1);
        }
        fireContentsChanged(this, -1, -1);
    }

    /**
     * List the attributes of a model. The selected attribute stays selected when the new model
     * has it, else "- Choose -" is selected.
     * @param modelDefinition the model
     */
    public void setModel(ModelDefinition modelDefinition) {
        String selectedTitle = selected instanceof ItemHolder ? ((ItemHolder) selected).getTitle() : null;
        clear();
        this.modelDefinition = modelDefinition;
        for (AttributeSetDefinition set : modelDefinition.listAttributeSets()) {
            if (ModelDefinition.isMetaAttributeSetId(set.getId())) {
                continue;
            }
            for (AttributeDefinition attribute : set.list()) {
                if (blackListTypes.contains(attribute.getType())) {
                    continue;
                }
                String title = set.getName() + " : " + attribute.getName();
                ItemHolder item = new ItemHolder(new Object[]{set, attribute}, title);
                items.add(item);
                if (title.equals(selectedTitle)) {
                    selected = item;
                }
            }
        }
        if (!items.isEmpty()) {
            fireIntervalAdded(this, 1, items.size());
        }
        fireContentsChanged(this, -1, -1);
    }

    /**
     * @return the model whose attributes are listed, or null
     */
    public ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    @Override
    public int getSize() {
        return items.size() + 1;
    }

    @Override
    public Object getElementAt(int index) {
        return index == 0 ? chooseItem : items.get(index - 1);
    }

    @Override
    public void setSelectedItem(Object item) {
        selected = item;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
