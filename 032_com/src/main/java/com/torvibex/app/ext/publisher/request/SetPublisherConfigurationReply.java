/*
 * Reply data object that declares no properties, so its definition list is empty and every
 * property read or write ends in PropertyNotFoundException.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class SetPublisherConfigurationReply implements I_DataObject {

    /**
     * A single zero-length array reused by every instance and every getPropertyDefinitions call.
     */
    private static final DataPropertyDefinition[] emptyPropertyDefinitions = new DataPropertyDefinition[0];

    public SetPublisherConfigurationReply() {
    }

    /**
     * The initializer is handed this object; with no definitions to fill, any setPropertyValue
     * call it makes throws.
     */
    public SetPublisherConfigurationReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0,emptyPropertyDefinitions,null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        // No definition can match, so every call throws.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        throw new PropertyNotFoundException(propertyDefinition);
    }
}
