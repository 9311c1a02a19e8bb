/*
 * Carries no values: its definition list is empty and both accessors throw
 * PropertyNotFoundException for every definition, so only its class tells the receiver anything.
 */
package com.torvibex.services.workspace.admin;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link SetConfigurationRequest}: the configuration has been written.
 */
public final class SetConfigurationReply implements I_DataObject {
    /**
     * An empty array, so getPropertyDefinitions offers no property for a reader or writer to ask
     * about.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{};

    /**
     * Creates a reply.
     */
    public SetConfigurationReply() {
    }

    /**
     * Constructor for data object readers.
     */
    public SetConfigurationReply(I_DataObjectInitializer initializer) throws Exception {
        // With no declared properties the initializer has nothing to set, and any call to
        // setPropertyValue would throw.
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // No properties are declared.
        throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Every definition is rejected, which matches the empty definition list.
        throw new PropertyNotFoundException(definition);
    }
}
