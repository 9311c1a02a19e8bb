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
 * This class is used to request a refresh of the project list.
 */
public final class RefreshProjectListRequest implements I_DataObject {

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
     * Shared by every instance; the login identifier is the only property this request declares.
     */
    private static final DataPropertyDefinition[] loginIdentifierDefinitions = new DataPropertyDefinition[] {
        loginIdentifierDefinition
    };

    /**
     * The login identifier.
     */
    private String loginIdentifier;

    /**
     * Instantiates a new project list refresh request.
     * @param loginIdentifier The login identifier.
     */
    public RefreshProjectListRequest(String loginIdentifier) {

        this.loginIdentifier = loginIdentifier;

    }

    /**
     * Instantiates a new project list refresh request.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public RefreshProjectListRequest(I_DataObjectInitializer o) throws Exception {

        // loginIdentifier stays null unless the initializer sets the property.
        o.setPropertyValues(this);

    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, loginIdentifierDefinitions, null, null);

    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Compared by reference, so only the static loginIdentifierDefinition matches; any other
        // definition throws PropertyNotFoundException.
        if(definition == loginIdentifierDefinition) {

            o.setString(loginIdentifier);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == loginIdentifierDefinition) {

            // Stored without checks; null or empty values reach getLoginIdentifier unchanged.
            loginIdentifier = o.getString();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    /**
     * Gets the login identifier.
     * @return The login identifier.
     */
    public final String getLoginIdentifier() {

        return(loginIdentifier);

    }
}
