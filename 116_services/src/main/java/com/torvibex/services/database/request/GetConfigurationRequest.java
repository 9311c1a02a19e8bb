/*
 * Asks for the stored drivers and data sources on behalf of a login, and is answered with a
 * GetConfigurationReply. Its single property, the login identifier, is read and written through
 * getPropertyValue and setPropertyValue, which match the definition by identity. The service uses
 * the identifier to require an administrator before it reads any file.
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
 * Request of an administrator for the database drivers and data sources; it is answered with a
 * {@link GetConfigurationReply}.
 */
public final class GetConfigurationRequest implements I_DataObject {
    /**
     * This definition is static and shared so that the identity comparisons below recognize it.
     */
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "l", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{loginIdentifierDefinition};

    private String loginIdentifier;

    /**
     * Creates a request for the configuration.
     */
    public GetConfigurationRequest(String loginIdentifier) {
        // The identifier is later looked up in the login service, and an unknown one makes the
        // service throw.
        this.loginIdentifier = loginIdentifier;
    }

    /**
     * Constructor for data object readers.
     */
    public GetConfigurationRequest(I_DataObjectInitializer initializer) throws Exception {
        // The initializer sets the login identifier through setPropertyValue.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the login identifier
     */
    public final String getLoginIdentifier() {
        return loginIdentifier;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list is made on each call, wrapping the same static definition.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Any other definition throws PropertyNotFoundException.
        if (definition == loginIdentifierDefinition)
            setter.setString(loginIdentifier);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // The value read replaces the current identifier.
        if (definition == loginIdentifierDefinition)
            loginIdentifier = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }
}
