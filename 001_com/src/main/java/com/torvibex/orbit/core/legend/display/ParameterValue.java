package com.torvibex.orbit.core.legend.display;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A render parameter value of a legend display item, as text; a name starting with "[center]"
 * applies to the center point of the icon.
 */
public final class ParameterValue implements I_DataObject {
    private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition valueProperty = new DataPropertyDefinition("Value", "v", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = {nameProperty, valueProperty};

    private String parameterName;
    private String parameterValue;

    /**
     * @param parameterName the parameter name
     * @param parameterValue the value as text
     */
    public ParameterValue(String parameterName, String parameterValue) {
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
    }

    /** Creates a value filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new ParameterValue(null, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameProperty) setter.setString(parameterName);
        else if (definition == valueProperty) setter.setString(parameterValue);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameProperty) parameterName = getter.getString();
        else if (definition == valueProperty) parameterValue = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }

    /** @return the parameter name */
    public String getParameterName() {
        return parameterName;
    }

    /** @return the value as text */
    public String getParameterValue() {
        return parameterValue;
    }
}
