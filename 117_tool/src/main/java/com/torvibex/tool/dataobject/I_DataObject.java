package com.torvibex.tool.dataobject;

/**
 * Object whose state is a set of defined properties, so that it can be written and read by the
 * DataKey and binary readers and writers. A class that can be read also has a public constructor
 * taking an {@link I_DataObjectInitializer}, or a public static method
 * newDataObject(I_DataObjectInitializer).
 */
public interface I_DataObject {
    /**
     * Returns the property definitions.
     * @return the definitions
     */
    DataPropertyDefinitionList getPropertyDefinitions();

    /**
     * Passes the value of a property to a setter; a property whose setter is not called is not
     * written.
     * @param definition the property
     * @param setter receives the value
     * @throws PropertyNotFoundException when the property is not one of this object
     */
    void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException;

    /**
     * Sets a property from a getter.
     * @param definition the property
     * @param getter provides the value
     * @throws PropertyNotFoundException when the property is not one of this object
     * @throws InvalidPropertyValueException when the value is not acceptable
     */
    void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException;
}
