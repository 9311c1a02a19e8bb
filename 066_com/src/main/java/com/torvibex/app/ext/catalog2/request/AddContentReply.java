package com.torvibex.app.ext.catalog2.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply with a single string property, the dir name of the added resource, read and written
 * through the I_DataObject property methods.
 */
public class AddContentReply implements I_DataObject {
    /**
     * The property methods compare definitions by reference. A caller must pass this very
     * instance; an equal definition built elsewhere is reported as not found.
     */
    private final static DataPropertyDefinition addedDefinition=new DataPropertyDefinition( "Added", "a", "9", false);
    /**
     * The shared static array is wrapped in every list returned by getPropertyDefinitions.
     */
    private final static DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
            addedDefinition};

    private String addedResourceDirName;

    /**
     * Constructor
     * @param pAddedResourceDirName added resource dir name
     */
    public AddContentReply( String pAddedResourceDirName) {
        addedResourceDirName=pAddedResourceDirName;
    }

    /**
     * Constructor
     * @param pI_PropertyValueTransmitter initializer setting the property values
     * @throws Exception if the initialization fails
     */
    public AddContentReply( I_DataObjectInitializer pI_PropertyValueTransmitter) throws Exception {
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
        // Any other definition, including one from another request or reply class, throws
        // PropertyNotFoundException.
        if(pDataPropertyDefinition==addedDefinition)
            pI_PropertyValueReceiver.setString( addedResourceDirName);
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
        // An unknown definition throws and leaves the stored dir name unchanged.
        if(pDataPropertyDefinition==addedDefinition)
            addedResourceDirName=pI_PropertyValueGiver.getString();
        else
            throw new PropertyNotFoundException( pDataPropertyDefinition);

        return;
    }

    // methods

    /**
     * Get the added resource dir name
     * @return added resource dir name
     */
    public String getAddedResourceDirName() {
        return addedResourceDirName;
    }
}
