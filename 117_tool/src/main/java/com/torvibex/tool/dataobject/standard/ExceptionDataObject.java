package com.torvibex.tool.dataobject.standard;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Exception that can be sent as a data object, for instance as the reply to a failed request. It
 * keeps the class name and the message of the original exception.
 */
public final class ExceptionDataObject extends Exception implements I_DataObject {
    private static final long serialVersionUID = 1L;
    private static final DataPropertyDefinition classDefinition = new DataPropertyDefinition("Class", "c", "9", false);
    private static final DataPropertyDefinition messageDefinition = new DataPropertyDefinition("Message", "m", "9", false);
    private static final DataPropertyDefinition[] definitions = { classDefinition, messageDefinition };

    private String exceptionClass;
    private String exceptionMessage;

    /**
     * Captures an exception.
     * @param e the exception
     */
    public ExceptionDataObject(Exception e) {
        super(e);
        this.exceptionClass = e.getClass().getName();
        this.exceptionMessage = e.getMessage();
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public ExceptionDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the class name and message of the original exception.
     * @return the message
     */
    @Override
    public String getMessage() {
        return exceptionClass + ": " + exceptionMessage;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == classDefinition) {
            setter.setString(exceptionClass);
        } else if (definition == messageDefinition) {
            setter.setString(exceptionMessage);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == classDefinition) {
            exceptionClass = getter.getString();
        } else if (definition == messageDefinition) {
            exceptionMessage = getter.getString();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}
