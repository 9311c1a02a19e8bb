package com.torvibex.tool.dataobject;

/**
 * Thrown when a stored value cannot be converted to or accepted for a property.
 */
public class InvalidPropertyValueException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param definition the property
     * @param message what is wrong with the value
     */
    public InvalidPropertyValueException(DataPropertyDefinition definition, String message) {
        super("Invalid value for property '" + (definition == null ? null : definition.getName()) + "': " + message);
    }
}
