package com.torvibex.services.workspace.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of the datasets that a workspace displays.
 */
public final class DisplayList implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition itemsDefinition = new DataPropertyDefinition("Items", "i", DisplayListItem.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{nameDefinition, itemsDefinition};

    private String name;
    private ArrayList<DisplayListItem> items = new ArrayList<DisplayListItem>();

    /**
     * Initialize a display list from a DataObjectInitializer.
     */
    public DisplayList(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == nameDefinition)
            setter.setString(name);
        else if (definition == itemsDefinition)
            setter.setObjects(items.toArray());
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition)
            name = getter.getString();
        else if (definition == itemsDefinition) {
            // A missing list reads as an empty list.
            items = new ArrayList<DisplayListItem>();
            I_DataObject[] objects = getter.getObjects();
            if (objects != null)
                for (I_DataObject object : objects)
                    items.add((DisplayListItem) object);
        } else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Return the name of the display list
     */
    public final String getName() {
        return name;
    }

    /**
     * Return the items, in display order. The list is live: changes show in this display list.
     */
    public final List<DisplayListItem> getItemList() {
        return items;
    }

    /**
     * Returns the first item of the given dataset, or null if the dataset is not in the list.
     */
    public final DisplayListItem findDataSet(String dataSetName) {
        for (DisplayListItem item : items) {
            if (item.getDataSetName() != null && item.getDataSetName().equals(dataSetName))
                return item;
        }
        return null;
    }
}
