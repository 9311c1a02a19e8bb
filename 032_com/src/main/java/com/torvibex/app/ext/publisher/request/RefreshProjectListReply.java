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
 * This class holds the reply to a RefreshProjectListRequest.
 */
public class RefreshProjectListReply implements I_DataObject {

    /**
     * Empty definitions list.
     */
    private static final DataPropertyDefinition[] emptyDefinitions = new DataPropertyDefinition[0];

    /**
     * Instantiates a new reply.
     */
    public RefreshProjectListReply() {

    }

    /**
     * Instantiates a new reply.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public RefreshProjectListReply(I_DataObjectInitializer o) throws Exception {

        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        // No properties are declared, so the reply carries nothing but its type.
        return new DataPropertyDefinitionList(0, emptyDefinitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // With no properties declared, every definition is rejected here.
        throw new PropertyNotFoundException(definition);

    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        // Same rule as the getter: nothing can be set on this reply.
        throw new PropertyNotFoundException(definition);

    }
}
