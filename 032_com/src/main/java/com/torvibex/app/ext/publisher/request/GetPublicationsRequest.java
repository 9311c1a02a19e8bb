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
 * This class is used to get the list of predefined services published in a publisher.
 */
public class GetPublicationsRequest implements I_DataObject {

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
     * Shared by every instance; its single entry is the only property the getter and setter below
     * accept.
     */
    private static final DataPropertyDefinition[] loginIdentifierDefinitions = new DataPropertyDefinition[] {
        loginIdentifierDefinition
    };

    /**
     * The login identifier.
     */
    private String loginIdentifier;

    /**
     * Instantiates a new publications request.
     * @param loginIdentifier The login identifier.
     */
    public GetPublicationsRequest(String loginIdentifier) {

        this.loginIdentifier = loginIdentifier;

    }

    /**
     * Instantiates a new publications request.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public GetPublicationsRequest(I_DataObjectInitializer o) throws Exception {

        // loginIdentifier stays null until the initializer assigns it, so getLoginIdentifier
        // returns null if the property is never set.
        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, loginIdentifierDefinitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Compared by reference, so a definition built elsewhere with the same name is rejected
        // with PropertyNotFoundException.
        if(definition == loginIdentifierDefinition) {

            o.setString(loginIdentifier);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == loginIdentifierDefinition) {

            loginIdentifier = o.getString();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    /**
     * After construction, only setPropertyValue changes this value; the class has no other setter.
     */
    public String getLoginIdentifier() {

        return(loginIdentifier);

    }
}
