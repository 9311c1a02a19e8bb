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
 * How a model is shown in a legend display: the kind of icon ("point", "line", "area",
 * "image", with "slice" for a section), its render parameters, and optionally the parameters of
 * a second icon showing the extent of a value range.
 */
public final class LegendDisplayItem implements I_DataObject {
    private static final DataPropertyDefinition typeProperty = new DataPropertyDefinition("Type", "t", "9", false);
    private static final DataPropertyDefinition parametersProperty = new DataPropertyDefinition("Parameters", "p",
            ParameterValueList.class.getName(), false);
    private static final DataPropertyDefinition extentProperty = new DataPropertyDefinition("ExtentParameters", "e",
            ParameterValueList.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {typeProperty, parametersProperty, extentProperty};

    private String type;
    private ParameterValueList parameterValueList;
    private ParameterValueList extentParameterValueList;

    /**
     * @param type the kind of icon
     * @param parameterValueList the render parameters
     * @param extentParameterValueList the parameters of the extent icon, or null
     */
    public LegendDisplayItem(String type, ParameterValueList parameterValueList, ParameterValueList extentParameterValueList) {
        this.type = type;
        this.parameterValueList = parameterValueList == null ? new ParameterValueList() : parameterValueList;
        this.extentParameterValueList = extentParameterValueList;
    }

    /** Creates an item filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new LegendDisplayItem(null, null, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == typeProperty) setter.setString(type);
        else if (definition == parametersProperty) setter.setObject(parameterValueList);
        else if (definition == extentProperty) setter.setObject(extentParameterValueList);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == typeProperty) type = getter.getString();
        else if (definition == parametersProperty) {
            ParameterValueList list = (ParameterValueList)getter.getObject();
            parameterValueList = list == null ? new ParameterValueList() : list;
        } else if (definition == extentProperty) extentParameterValueList = (ParameterValueList)getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }

    /** @return the kind of icon, or null to follow the model geometry */
    public String getType() {
        return type;
    }

    /** @return the render parameters */
    public ParameterValueList getParameterValueList() {
        return parameterValueList;
    }

    /** @return the parameters of the extent icon, or null */
    public ParameterValueList getExtentParameterValueList() {
        return extentParameterValueList;
    }
}
