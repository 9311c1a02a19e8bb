/*
 * Carries a login identifier and a list of PublicationSetup entries as a data object with two
 * statically defined properties. It is built either from an array, wrapped as a list, or by an
 * I_DataObjectInitializer that fills it through setPropertyValue. The publication property is
 * exchanged as an array of objects through setObjects and getObjects, while the identifier travels
 * as a string.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.Arrays;
import java.util.List;

public class SetPublicationsRequest implements I_DataObject {
    private static final DataPropertyDefinition loginIdentifierProperty
            = new DataPropertyDefinition("LoginIdentifier","i","9", false);

    /**
     * The only definition in this class created with true; both accessors below treat it as
     * multi-valued.
     */
    private static final DataPropertyDefinition publicationSetupProperty
            = new DataPropertyDefinition("PublicationSetup","r", PublicationSetup.class.getName(), true);

    /**
     * Order and identity of these instances matter: lookups below use ==, so callers must pass
     * back these exact objects.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{
            loginIdentifierProperty,
            publicationSetupProperty
    };

    private String loginIdentifier ;
    private List<PublicationSetup> publications;


    /**
     * Arrays.asList gives a fixed-size list backed by the passed array, so a null array throws
     * NullPointerException before the null check, and set calls through getPublications write into
     * that array.
     */
    public SetPublicationsRequest(String loginIdentifier, PublicationSetup[] publications) {
        this.loginIdentifier = loginIdentifier;
        setPublications(Arrays.asList(publications));
    }

    /**
     * publications stays null until the initializer supplies the PublicationSetup property.
     */
    public SetPublicationsRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == publicationSetupProperty){
            // toArray copies the list into a new Object array, so the setter receives a snapshot;
            // publications must already be set by this point.
            valueSetter.setObjects(publications.toArray());
        }else if (definition == loginIdentifierProperty){
            valueSetter.setString(loginIdentifier);
        }else {
            throw new PropertyNotFoundException(definition);
        }


    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == publicationSetupProperty){
            // Types.getTypedList is given the getter's objects and an empty PublicationSetup array
            // to build the list; its result then goes through the same null check as the
            // constructor path.
            setPublications(Types.getTypedList(valueGetter.getObjects(), new PublicationSetup[0]));
        }else if (definition == loginIdentifierProperty){
            // Stored as given, with no null check.
            loginIdentifier = valueGetter.getString();
        }else {
            throw new PropertyNotFoundException(definition);
        }
    }

    public List<PublicationSetup> getPublications() {
        // Returns the stored list itself, not a copy.
        return publications;
    }

    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    private void setPublications(List<PublicationSetup> publications) {
        if (publications == null){
            throw new RuntimeException("The configuration cannot be null." );
        }
        this.publications = publications;
    }

}
