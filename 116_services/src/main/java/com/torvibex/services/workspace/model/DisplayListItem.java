/*
 * Describes one dataset of a display list by its name and a composite flag, as a data object. The
 * two-argument constructor sets both directly, the initializer constructor lets a reader fill them
 * through setPropertyValue, and getPropertyValue hands them to a writer.
 */
package com.torvibex.services.workspace.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * One dataset shown in a display list of a workspace.
 */
public final class DisplayListItem implements I_DataObject {
    private static final DataPropertyDefinition dataSetNameDefinition = new DataPropertyDefinition("DataSetName", "n", "9", false);
    private static final DataPropertyDefinition compositeDefinition = new DataPropertyDefinition("Composite", "c", "1", false);
    /**
     * The list from getPropertyDefinitions keeps this order: the dataset name first, then the
     * composite flag.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{dataSetNameDefinition, compositeDefinition};

    private String dataSetName;
    /**
     * Defaults to false when the item is built by an initializer that never sets it.
     */
    private boolean composite;

    /**
     * Create a display list item.
     *
     * @param dataSetName Name of the dataset.
     * @param composite   True when the dataset is a composite dataset.
     */
    public DisplayListItem(String dataSetName, boolean composite) {
        this.dataSetName = dataSetName;
        this.composite = composite;
    }

    /**
     * Initialize a display list item from a DataObjectInitializer.
     */
    public DisplayListItem(I_DataObjectInitializer initializer) throws Exception {
        // The fields stay null and false until setPropertyValue is called for each definition.
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Definitions are compared by reference, so only the two static instances here select a
        // field, and anything else throws PropertyNotFoundException.
        if (definition == dataSetNameDefinition)
            setter.setString(dataSetName);
        else if (definition == compositeDefinition)
            setter.setBoolean(composite);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // The name is read as a string and the flag as a boolean, each from its own getter call,
        // and a definition never passed in leaves its field unchanged.
        if (definition == dataSetNameDefinition)
            dataSetName = getter.getString();
        else if (definition == compositeDefinition)
            composite = getter.getBoolean();
        else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Return the dataset name
     */
    public final String getDataSetName() {
        // May be null, and DisplayList.findDataSet skips items whose name is null.
        return dataSetName;
    }
}
