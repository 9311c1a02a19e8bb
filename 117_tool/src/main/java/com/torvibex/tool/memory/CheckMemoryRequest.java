package com.torvibex.tool.memory;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request for the memory use report of a server; answered with a {@link CheckMemoryReply}.
 */
public class CheckMemoryRequest implements I_DataObject {

    /**
     * Empty definitions list.
     */
    private static final DataPropertyDefinition[] emptyDefinitions = new DataPropertyDefinition[0];

    /**
     * Creates a new request.
     */
    public CheckMemoryRequest() {
    }

    /**
     * Creates a request from its stored form.
     * @param initializer The initializer.
     * @throws Exception When the stored form can not be read.
     */
    public CheckMemoryRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // The request carries no data.
        return new DataPropertyDefinitionList(0, emptyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        throw new PropertyNotFoundException(definition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        throw new PropertyNotFoundException(definition);
    }
}
