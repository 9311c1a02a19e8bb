/*
 * Carries the login identifier of a request for the publisher configuration, exposed as one string
 * property. getPropertyDefinitions lists that single definition. getPropertyValue and
 * setPropertyValue move the string only when given that same static instance, and
 * getLoginIdentifier reads the field directly. The object is built either from a known identifier
 * or by letting an I_DataObjectInitializer populate it.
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

/**
 * This class is used to request the publisher configuration.
 */
public class GetPublisherConfigurationRequest implements I_DataObject {

    /**
     * The login identifier.
     */
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition(
        "LoginIdentifier",
        "i",
        "9",
        false
    );

    /**
     * Static array reused by getPropertyDefinitions, so every returned list names the same
     * definition instance that the == checks match.
     */
    private static final DataPropertyDefinition[] loginIdentifierDefinitions = new DataPropertyDefinition[] {
        loginIdentifierDefinition
    };

    /**
     * The login identifier.
     */
    private String loginIdentifier;

    /**
     * Instantiates a new publisher configuration request.
     * @param loginIdentifier The login identifier.
     */
    public GetPublisherConfigurationRequest(String loginIdentifier) {

        this.loginIdentifier = loginIdentifier;

    }

    /**
     * Instantiates a new publisher configuration request.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public GetPublisherConfigurationRequest(I_DataObjectInitializer o) throws Exception {

        // The identifier is null until the initializer sets it; exceptions from the initializer
        // abort construction.
        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, loginIdentifierDefinitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Reference comparison, so an equal-looking definition that is a different instance is
        // reported as not found.
        if(definition == loginIdentifierDefinition) {

            o.setString(loginIdentifier);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == loginIdentifierDefinition) {

            // Overwrites any earlier value; a null string from the getter is stored as null.
            loginIdentifier = o.getString();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    public String getLoginIdentifier() {

        return(loginIdentifier);

    }
}
