package com.torvibex.app.ext.catalog2.request;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request for a single content item, identified by login identifier, catalog type, project
 * declaration, type and resource dir name.
 */
public class GetContentRequest implements I_DataObject {
    /**
     * The short names here are single letters, unlike the two-letter ones in AddContentRequest.
     * The definitions of the two classes are separate objects, and each class recognises only its
     * own.
     */
    private final static DataPropertyDefinition loginIdentifierDefinition=new DataPropertyDefinition( "LoginIdentifier", "i", "9", false);
    private final static DataPropertyDefinition catalogTypeDefinition=new DataPropertyDefinition( "CatalogType", "c", "9", false);
    /**
     * Uses getName where the reply classes use getCanonicalName. The two strings are equal for a
     * top-level class; for a nested class getName contains '$'.
     */
    private final static DataPropertyDefinition declarationDefinition=new DataPropertyDefinition( "Declaration", "d", ProjectDeclaration.class.getName(), false);
    private final static DataPropertyDefinition typeDefinition=new DataPropertyDefinition( "Type", "t", "9", false);
    private final static DataPropertyDefinition resourceDirNameDefinition=new DataPropertyDefinition( "ResourceDirName", "r", "9", false);
    /**
     * The array order sets the order of the list returned by getPropertyDefinitions.
     */
    private final static DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
            loginIdentifierDefinition,
            catalogTypeDefinition,
            declarationDefinition,
            typeDefinition,
            resourceDirNameDefinition};

    private String loginIdentifier;
    private String catalogType;
    private ProjectDeclaration declaration;
    private String type;
    private String resourceDirName;

    /**
     * Constructor
     * @param pLoginIdentifier login identifier
     * @param pCatalogType catalog type
     * @param pDeclaration project declaration
     * @param pType type
     * @param pResourceDirName resource dir name
     */
    public GetContentRequest( String pLoginIdentifier, String pCatalogType, ProjectDeclaration pDeclaration, String pType, String pResourceDirName) {
        // The values are stored as given, without checks, so any of them may be null.
        loginIdentifier=pLoginIdentifier;
        catalogType=pCatalogType;
        declaration=pDeclaration;
        type=pType;
        resourceDirName=pResourceDirName;
    }

    /**
     * Constructor
     * @param pI_PropertyValueTransmitter initializer setting the property values
     * @throws Exception if the initialization fails
     */
    public GetContentRequest( I_DataObjectInitializer pI_PropertyValueTransmitter) throws Exception {
        // Nothing is set beforehand. The initializer calls back into setPropertyValue, and a
        // property it does not supply stays null.
        pI_PropertyValueTransmitter.setPropertyValues( this);
    }

    // I_DataObject

    /**
     * Get the property definitions
     * @return definitions
     */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list is built on each call around the same static array.
        return new DataPropertyDefinitionList( 0, definitions, null, null);
    }

    /**
     * Get the property value
     * @param pDataPropertyDefinition property definition
     * @param pI_PropertyValueReceiver receiver of the value
     * @throws PropertyNotFoundException if the property is unknown
     */
    public void getPropertyValue( DataPropertyDefinition pDataPropertyDefinition, I_PropertyValueSetter pI_PropertyValueReceiver) throws PropertyNotFoundException {
        // The declaration goes through setObject; the other four values go through setString.
        if(pDataPropertyDefinition==declarationDefinition)
            pI_PropertyValueReceiver.setObject( declaration);
        else if(pDataPropertyDefinition==catalogTypeDefinition)
            pI_PropertyValueReceiver.setString( catalogType);
        else if(pDataPropertyDefinition==loginIdentifierDefinition)
            pI_PropertyValueReceiver.setString( loginIdentifier);
        else if(pDataPropertyDefinition==typeDefinition)
            pI_PropertyValueReceiver.setString( type);
        else if(pDataPropertyDefinition==resourceDirNameDefinition)
            pI_PropertyValueReceiver.setString( resourceDirName);
        else
            throw new PropertyNotFoundException( pDataPropertyDefinition);

        return;
    }

    /**
     * Set the property value
     * @param pDataPropertyDefinition property definition
     * @param pI_PropertyValueGiver giver of the value
     * @throws PropertyNotFoundException if the property is unknown
     * @throws InvalidPropertyValueException if the value is invalid
     */
    public void setPropertyValue( DataPropertyDefinition pDataPropertyDefinition, I_PropertyValueGetter pI_PropertyValueGiver) throws PropertyNotFoundException, InvalidPropertyValueException {
        // The declaration is cast from getObject, so a value of another class throws
        // ClassCastException, not InvalidPropertyValueException.
        if(pDataPropertyDefinition==declarationDefinition)
            declaration=(ProjectDeclaration)pI_PropertyValueGiver.getObject();
        else if(pDataPropertyDefinition==catalogTypeDefinition)
            catalogType=pI_PropertyValueGiver.getString();
        else if(pDataPropertyDefinition==loginIdentifierDefinition)
            loginIdentifier=pI_PropertyValueGiver.getString();
        else if(pDataPropertyDefinition==typeDefinition)
            type=pI_PropertyValueGiver.getString();
        else if(pDataPropertyDefinition==resourceDirNameDefinition)
            resourceDirName=pI_PropertyValueGiver.getString();
        else
            throw new PropertyNotFoundException( pDataPropertyDefinition);

        return;
    }

    // methods

    /**
     * Get the login identifier
     * @return login identifier
     */
    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * Get the catalog type
     * @return catalog type
     */
    public String getCatalogType() {
        return catalogType;
    }

    /**
     * Get the declaration
     * @return declaration
     */
    public ProjectDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Get the type
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Get the resource dir name
     * @return resource dir name
     */
    public String getResourceDirName() {
        return resourceDirName;
    }
}
