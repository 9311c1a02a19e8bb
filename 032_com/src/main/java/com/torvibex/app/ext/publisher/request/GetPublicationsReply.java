package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * This class contains the list of the predefined service published in a  publisher.
 */
public class GetPublicationsReply implements I_DataObject {

    /**
     * The list of the available publications.
     */
    private static final DataPropertyDefinition publicationSetupDefinition = new DataPropertyDefinition(
        "PublicationSetup",
        "r",
        PublicationSetup.class.getName(),
        true
    );

    /**
     * Shared by every instance and wrapped by each list that getPropertyDefinitions builds, so
     * this single entry is the only property the reply exposes.
     */
    private static final DataPropertyDefinition[] publicationSetupDefinitions = new DataPropertyDefinition[] {
        publicationSetupDefinition
    };

    /**
     * The available publications.
     */
    private PublicationSetup[] publicationSetups;

    /**
     * Instantiates a new publications list.
     * @param publicationSetups The available publications.
     */
    public GetPublicationsReply(PublicationSetup[] publicationSetups) {

        // The array is kept as given, not copied, so later changes by the caller show in the
        // reply; there is no null check.
        this.publicationSetups = publicationSetups;

    }

    /**
     * Instantiates a new publications list.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public GetPublicationsReply(I_DataObjectInitializer o) throws Exception {

        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, publicationSetupDefinitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Matched by reference, not equals, so only this static instance is recognised; any other
        // definition, even one built with the same name, throws PropertyNotFoundException.
        if(definition == publicationSetupDefinition) {

            o.setObjects(publicationSetups);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == publicationSetupDefinition) {

            // The getter must return an array whose runtime type is PublicationSetup[]; an
            // Object[] holding such elements still fails this cast with ClassCastException.
            publicationSetups = (PublicationSetup[])o.getObjects();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }
}
