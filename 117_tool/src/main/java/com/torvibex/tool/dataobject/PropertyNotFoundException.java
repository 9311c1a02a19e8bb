package com.torvibex.tool.dataobject;

/**
 * Thrown by a data object for a property definition it does not have.
 */
public class PropertyNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param definition the unknown definition
     */
    public PropertyNotFoundException(DataPropertyDefinition definition) {
        super("Property '" + (definition == null ? null : definition.getName()) + "' not found");
    }
}
