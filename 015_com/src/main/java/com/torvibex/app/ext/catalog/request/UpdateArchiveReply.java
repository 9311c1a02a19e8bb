/*
 * Represents a reply that carries no data: getPropertyDefinitions exposes an empty list, and both
 * accessors throw PropertyNotFoundException for any definition handed to them. An instance
 * therefore has nothing to read or write beyond its type.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply without properties: the definition list is empty and both accessors reject every
 * definition.
 */
public class UpdateArchiveReply implements I_DataObject {

    /**
     * Empty, so the list from getPropertyDefinitions has no entry and no definition can ever
     * match.
     */
    private static final DataPropertyDefinition[] definitions = { };
    
    public UpdateArchiveReply() {
    }

    /**
     * No field exists for the initializer to fill.
     */
    public UpdateArchiveReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // A fresh list on each call, wrapping the same empty array.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        // Always throws, since no definition belongs to this class.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Rejects every definition unconditionally, as getPropertyValue does; the getter is never
        // read.
        throw new PropertyNotFoundException(propertyDefinition);
    }

}
