package com.torvibex.app.ext.catalog.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request with four string properties: login identifier, catalog type, resource filename and
 * resource username.
 */
public class AddContentRequest implements I_DataObject {
    /**
     * The definitions are shared static instances, and lookups compare them by reference.
     * "LoginIdentifier" and "CatalogType" are also defined in GetContentRequest, but those are
     * separate objects that this class does not recognise.
     */
    private final static DataPropertyDefinition loginIdentifierDefinition=new DataPropertyDefinition( "LoginIdentifier", "li", "9", false);
    private final static DataPropertyDefinition catalogTypeDefinition=new DataPropertyDefinition( "CatalogType", "ct", "9", false);
    private final static DataPropertyDefinition resourceFilenameDefinition=new DataPropertyDefinition( "ResourceFilename", "rf", "9", false);
    private final static DataPropertyDefinition resourceUsernameDefinition=new DataPropertyDefinition( "ResourceUsername", "ru", "9", false);
    /**
     * The array order sets the order of the definition list. The property methods test in a
     * different order, which is harmless because each definition matches only one branch.
     */
    private final static DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
            loginIdentifierDefinition,
            catalogTypeDefinition,
            resourceFilenameDefinition,
            resourceUsernameDefinition};

    private String loginIdentifier;
    private String catalogType;
    private String resourceFilename;
    private String resourceUsername;

    /**
     * Constructor
     * @param pLoginIdentifier login identifier
     * @param pCatalogType catalog type
     * @param pResourceFilename resource filename
     * @param pResourceUsername resource username
     */
    public AddContentRequest( String pLoginIdentifier, String pCatalogType, String pResourceFilename, String pResourceUsername) {
        // The values are stored as given, without checks, so any of them may be null.
        loginIdentifier=pLoginIdentifier;
        catalogType=pCatalogType;
        resourceFilename=pResourceFilename;
        resourceUsername=pResourceUsername;
    }

    /**
     * Constructor
     * @param pI_PropertyValueTransmitter initializer setting the property values
     * @throws Exception if the initialization fails
     */
    public AddContentRequest( I_DataObjectInitializer pI_PropertyValueTransmitter) throws Exception {
        // Nothing is set beforehand. The initializer calls back into setPropertyValue once per
        // property it supplies, and the rest stay null.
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
        // Reference comparison: only the four static definitions of this class are recognised;
        // anything else throws PropertyNotFoundException.
        if(pDataPropertyDefinition==resourceFilenameDefinition)
            pI_PropertyValueReceiver.setString( resourceFilename);
        else if(pDataPropertyDefinition==resourceUsernameDefinition)
            pI_PropertyValueReceiver.setString( resourceUsername);
        else if(pDataPropertyDefinition==catalogTypeDefinition)
            pI_PropertyValueReceiver.setString( catalogType);
        else if(pDataPropertyDefinition==loginIdentifierDefinition)
            pI_PropertyValueReceiver.setString( loginIdentifier);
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
        // An unknown definition throws before any field is touched. Values set by earlier calls
        // remain.
        if(pDataPropertyDefinition==resourceFilenameDefinition)
            resourceFilename=pI_PropertyValueGiver.getString();
        else if(pDataPropertyDefinition==resourceUsernameDefinition)
            resourceUsername=pI_PropertyValueGiver.getString();
        else if(pDataPropertyDefinition==catalogTypeDefinition)
            catalogType=pI_PropertyValueGiver.getString();
        else if(pDataPropertyDefinition==loginIdentifierDefinition)
            loginIdentifier=pI_PropertyValueGiver.getString();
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
     * Get the resource filename
     * @return resource filename
     */
    public String getResourceFilename() {
        return resourceFilename;
    }

    /**
     * Get the resource username
     * @return resourceUsername
     */
    public String getResourceUsername() {
        return resourceUsername;
    }
}
