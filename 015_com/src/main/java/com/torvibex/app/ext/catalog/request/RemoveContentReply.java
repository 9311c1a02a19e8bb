/*
 * Carries one string through the I_DataObject contract: getPropertyDefinitions exposes the single
 * definition, getPropertyValue writes the string into a setter and setPropertyValue reads it from
 * a getter. A definition is recognised only by reference to the static valueDefinition, so the
 * caller has to use the instance listed by getPropertyDefinitions.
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
 * Reply with a single string property, "Value".
 */
public class RemoveContentReply implements I_DataObject {

    /**
     * The one definition object for all instances. The accessors compare against it with ==, so a
     * definition with the same name but built elsewhere is rejected.
     */
    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("Value", "v", "9", false);

    private static final DataPropertyDefinition[] definitions = { valueDefinition };
    
    private String value;

    public RemoveContentReply(String value) {
        this.value = value;
    }

    /**
     * value stays null unless the initializer sets it.
     */
    public RemoveContentReply(I_DataObjectInitializer initializer) throws Exception {
        // The initializer gets this instance. Any value it supplies arrives through
        // setPropertyValue, the only code that writes value after construction.
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        // Only this class's own valueDefinition instance matches. Any other definition throws
        // PropertyNotFoundException.
        if (propertyDefinition == valueDefinition) {
            propertyValueSetter.setString(value);
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == valueDefinition) {
            // Whatever the getter returns, null included, replaces the current value.
            value = propertyValueGetter.getString();
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public String getValue() {
        return value;
    }

}
