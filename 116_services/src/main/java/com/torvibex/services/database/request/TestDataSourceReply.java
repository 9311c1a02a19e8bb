/*
 * Carries the outcome of a data source connection test as a data object with two properties, a
 * success flag and a message. The shared I_DataObject machinery reads the properties through
 * getPropertyValue and writes them through setPropertyValue. Each property is matched by identity
 * against its static definition, and getPropertyDefinitions hands these definitions out in a fixed
 * order.
 */
package com.torvibex.services.database.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link TestDataSourceRequest}: whether a connection could be made, and why not.
 */
public final class TestDataSourceReply implements I_DataObject {
    /**
     * These definitions are shared by every instance, and the two property methods compare against
     * them with ==, so only these exact objects are accepted.
     */
    private static final DataPropertyDefinition successfulDefinition = new DataPropertyDefinition("Successful", "s", "1", false);
    private static final DataPropertyDefinition messageDefinition = new DataPropertyDefinition("Message", "m", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{successfulDefinition, messageDefinition};

    private boolean successful;
    private String message;

    /**
     * Creates a reply.
     */
    public TestDataSourceReply(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    /**
     * Constructor for data object readers.
     */
    public TestDataSourceReply(I_DataObjectInitializer initializer) throws Exception {
        // Until the initializer assigns them, the fields keep their Java defaults, false and null;
        // if the initializer throws, the exception leaves this constructor and no reply is built.
        initializer.setPropertyValues(this);
    }

    /**
     * Return true when the connection succeeded
     */
    public final boolean isSuccessful() {
        return successful;
    }

    /**
     * Return the reason of a failure, or null
     */
    public final String getMessage() {
        return message;
    }

    /**
     * Builds a new list on each call, around the same static array that holds the flag and then
     * the message.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // A definition from another data object fails with PropertyNotFoundException even if its
        // name is the same, because the match is by reference and not by name.
        if (definition == successfulDefinition)
            setter.setBoolean(successful);
        else if (definition == messageDefinition)
            setter.setString(message);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Each field is set from the getter without further checks; an unknown definition changes
        // nothing and throws.
        if (definition == successfulDefinition)
            successful = getter.getBoolean();
        else if (definition == messageDefinition)
            message = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }
}
