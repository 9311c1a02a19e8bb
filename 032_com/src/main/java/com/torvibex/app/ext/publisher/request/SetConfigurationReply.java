package com.torvibex.app.ext.publisher.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * This class holds the reply to a request that sets the configuration.
 */
public class SetConfigurationReply implements I_DataObject {

    /**
     * Empty definitions list.
     */
    private static final DataPropertyDefinition[] emptyDefinitions = new DataPropertyDefinition[0];

    /**
     * Instantiates a new configuration reply.
     */
    public SetConfigurationReply() {

    }

    /**
     * Instantiates a new configuration reply.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public SetConfigurationReply(I_DataObjectInitializer o) throws Exception {

        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        // No properties are declared, so this reply carries no data.
        return new DataPropertyDefinitionList(0, emptyDefinitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // With nothing declared, every definition is rejected with PropertyNotFoundException.
        throw new PropertyNotFoundException(definition);

    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        // Nothing can be assigned on this reply; every definition throws.
        throw new PropertyNotFoundException(definition);

    }
}
