/*
 * Carries the single byte property of a legacy agent reply between data object readers or writers
 * and its field. Both accessor methods match a definition by reference against the static
 * typeDefinition, and either constructor fills the one field.
 */
package com.torvibex.toolx.network.interfaces.dox.legacy;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to an {@link AgentRequest}: the type of the request that was carried out.
 */
public final class AgentReply implements I_DataObject {
    /**
     * Shared by every instance; the accessors compare against this exact object, so a definition
     * that is equal but not identical is rejected.
     */
    private static final DataPropertyDefinition typeDefinition = new DataPropertyDefinition("Type", "t", "2", false);
    private static final DataPropertyDefinition[] definitions = { typeDefinition };

    /**
     * Stays 0 after the reader constructor if the initializer assigns no value to it.
     */
    private byte type;

    /**
     * Creates a reply.
     * @param type the type of the request.
     */
    public AgentReply(byte type) {
        this.type = type;
    }

    /**
     * Constructor for data object readers.
     */
    public AgentReply(I_DataObjectInitializer initializer) throws Exception {
        // Hands this object to the initializer; any exception it raises escapes the constructor,
        // so no instance is made.
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Builds a new list on every call around the shared static array, so callers get the same
        // definition instances the accessors test for.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Any other definition, even one from another class with the same name, throws
        // PropertyNotFoundException.
        if (definition == typeDefinition)
            setter.setByte(type);
        else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == typeDefinition)
            type = getter.getByte();
        else
            throw new PropertyNotFoundException(definition);
    }
}
