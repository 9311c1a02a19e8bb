/*
 * Holds one key field of a join as three names: a model attribute set, an attribute in it, and a
 * column of the joined table. The names are read and written through the data object property
 * interface, and copy gives JoinDefinition.copy an independent field for each entry of its array.
 */
package com.torvibex.orbit.core.model.definition.join;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * One key field of a join: an attribute of the model (set and attribute name) matched with a
 * column of the joined table.
 */
public final class JoinedAttributeDefinition implements I_DataObject {
    /**
     * Each property definition is one shared static instance, so getPropertyValue and
     * setPropertyValue match by reference, and a definition other than these three throws
     * PropertyNotFoundException.
     */
    private static final DataPropertyDefinition attributeSetProperty = new DataPropertyDefinition("AttributeSetName", "s", "9", false);
    private static final DataPropertyDefinition attributeProperty = new DataPropertyDefinition("AttributeName", "a", "9", false);
    private static final DataPropertyDefinition columnProperty = new DataPropertyDefinition("ColumnName", "c", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = {attributeSetProperty, attributeProperty, columnProperty};

    private String attributeSetName;
    private String attributeName;
    private String columnName;

    /**
     * The constructor is private, so instances come only from newDataObject, with all names null,
     * or from copy.
     */
    private JoinedAttributeDefinition(String attributeSetName, String attributeName, String columnName) {
        this.attributeSetName = attributeSetName;
        this.attributeName = attributeName;
        this.columnName = columnName;
    }

    /** Creates a field filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Any property the initializer does not set stays null, and its getter then returns null.
        return initializer.setPropertyValues(new JoinedAttributeDefinition(null, null, null));
    }

    /**
     * Each call builds a new list that wraps the same static array of three definitions.
     */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == attributeSetProperty)
            setter.setString(attributeSetName);
        else if (definition == attributeProperty)
            setter.setString(attributeName);
        else if (definition == columnProperty)
            setter.setString(columnName);
        else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Each call replaces exactly one name, and a null from the getter is stored as it is.
     */
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == attributeSetProperty)
            attributeSetName = getter.getString();
        else if (definition == attributeProperty)
            attributeName = getter.getString();
        else if (definition == columnProperty)
            columnName = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }

    /** @return the name of the model attribute set holding the key */
    public String getAttributeSetName() {
        return attributeSetName;
    }

    /** @return the name of the key attribute */
    public String getAttributeName() {
        return attributeName;
    }

    /** @return the matching column of the joined table */
    public String getColumnName() {
        return columnName;
    }

    /** @return a copy */
    JoinedAttributeDefinition copy() {
        // Strings are immutable, so passing the same references still gives a copy that changes to
        // the original cannot reach.
        return new JoinedAttributeDefinition(attributeSetName, attributeName, columnName);
    }
}
