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
 * This class is used to request the list of available geocode plugins.
 */
public final class ListGeocodePluginsRequest implements I_DataObject {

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
     * Shared by every instance; its single entry is the only definition the final getter and
     * setter below recognise.
     */
    private static final DataPropertyDefinition[] loginIdentifierDefinitions = new DataPropertyDefinition[] {
        loginIdentifierDefinition
    };

    /**
     * The login identifier.
     */
    private String loginIdentifier;

    /**
     * Instantiates a new plugin list request.
     * @param loginIdentifier The login identifier.
     */
    public ListGeocodePluginsRequest(String loginIdentifier) {

        this.loginIdentifier = loginIdentifier;

    }

    /**
     * Instantiates a new plugin list request.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public ListGeocodePluginsRequest(I_DataObjectInitializer o) throws Exception {

        // The field stays null until the initializer assigns it through setPropertyValue.
        o.setPropertyValues(this);

    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, loginIdentifierDefinitions, null, null);

    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Matched by reference, so a definition with the same name but a different instance throws
        // PropertyNotFoundException.
        if(definition == loginIdentifierDefinition) {

            o.setString(loginIdentifier);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == loginIdentifierDefinition) {

            // The value is stored without checks; null or empty strings pass through to
            // getLoginIdentifier.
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
