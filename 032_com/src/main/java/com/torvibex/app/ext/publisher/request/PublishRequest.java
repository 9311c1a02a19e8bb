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
 * This class requests a new publication in a publisher.
 */
public final class PublishRequest implements I_DataObject {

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
     * The name for the new publication.
     */
    private static final DataPropertyDefinition publicationNameDefinition = new DataPropertyDefinition(
        "PublicationName",
        "pn",
        "9",
        false
    );

    /**
     * Both properties come from this one shared array; adding a property here also needs a
     * matching branch in getPropertyValue and setPropertyValue, or it throws
     * PropertyNotFoundException.
     */
    private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[] {
        loginIdentifierDefinition,
        publicationNameDefinition
    };

    /**
     * The login identifier.
     */
    private String loginIdentifier;

    /**
     * The name for the new publication.
     */
    private String publicationName;

    /**
     * Instantiates a new publication request.
     * @param loginIdentifier The login identifier.
     * @param publicationName The name for the new publication.
     */
    public PublishRequest(String loginIdentifier, String publicationName) {

        this.loginIdentifier = loginIdentifier;
        this.publicationName = publicationName;

    }

    /**
     * Instantiates a new publication request.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public PublishRequest(I_DataObjectInitializer o) throws Exception {

        // Each field stays null if the initializer does not set the matching property.
        o.setPropertyValues(this);

    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, definitions, null, null);

    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Each branch compares by reference, so only the two static definitions above are
        // accepted.
        if(definition == loginIdentifierDefinition) {

            o.setString(loginIdentifier);

        } else if(definition == publicationNameDefinition) {

            o.setString(publicationName);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == loginIdentifierDefinition) {

            loginIdentifier = o.getString();

        } else if(definition == publicationNameDefinition) {

            // Stored as is; no null or empty check on the publication name.
            publicationName = o.getString();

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

    /**
     * Gets the new publication name.
     * @return The new publication name.
     */
    public final String getPublicationName() {

        return(publicationName);

    }
}
