/*
 * Defines a reply with no properties: its definition list is built from an empty array, so both
 * property accessors reject every definition with PropertyNotFoundException. Instances come from
 * the no-argument constructor or from an initializer, which is handed this object to apply stored
 * values.
 */
package com.torvibex.app.ext.mapping.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to an AddRunRequest; it carries no data.
 */
public final class AddRunReply implements I_DataObject {

    /**
     * Shared, empty array; every call to getPropertyDefinitions wraps this same array in a new
     * list.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[0];

    /**
     * Creates the reply.
     */
    public AddRunReply() {
    }

    /**
     * Creates the reply from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public AddRunReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        // No property is declared, so every request for a value ends in this exception.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        // Setting fails the same way for any definition, as the list declares none.
        throw new PropertyNotFoundException(propertyDefinition);
    }
}
