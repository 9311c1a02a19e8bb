package com.torvibex.app.ext.catalog2.request;

import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunGroupObject;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply holding one content mapping run object, one mapping-run-group object and one content
 * resource object, each passed as an object property.
 */
public class GetContentReply implements I_DataObject {
    /**
     * The type argument is the canonical class name of the carried object, and the property
     * methods match definitions by reference.
     */
    private final static DataPropertyDefinition contentMappingRunObjectDefinition=new DataPropertyDefinition( "ContentMappingRunObject", "cmro", ContentMappingRunObject.class.getCanonicalName(), false);
    /**
     * Property name and short name say "Group", while the field and getter say "RunGroup". Only
     * this definition constant links them.
     */
    private final static DataPropertyDefinition contentMappingGroupObjectDefinition=new DataPropertyDefinition( "ContentMappingGroupObject", "cmgo", ContentMappingRunGroupObject.class.getCanonicalName(), false);
    private final static DataPropertyDefinition contentResourceObjectDefinition=new DataPropertyDefinition( "ContentResourceObject", "coro", ContentResourceObject.class.getCanonicalName(), false);
    /**
     * The array order sets the order of the list returned by getPropertyDefinitions.
     */
    private final static DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
            contentMappingRunObjectDefinition,
            contentMappingGroupObjectDefinition,
            contentResourceObjectDefinition};

    private ContentMappingRunObject contentMappingRunObject;
    private ContentMappingRunGroupObject contentMappingRunGroupObject;
    private ContentResourceObject contentResourceObject;

    /**
     * Constructor
     * @param pContentMappingRunObject content mapping run object
     * @param pContentMappingGroupObject content mapping group object
     * @param pContentResourceObject content resource object
     */
    public GetContentReply( ContentMappingRunObject pContentMappingRunObject, ContentMappingRunGroupObject pContentMappingGroupObject, ContentResourceObject pContentResourceObject) {
        // The objects are stored as given, without checks; a null argument stays null in the
        // reply.
        contentMappingRunObject=pContentMappingRunObject;
        contentMappingRunGroupObject=pContentMappingGroupObject;
        contentResourceObject=pContentResourceObject;

    }

    /**
     * Constructor
     * @param pI_PropertyValueTransmitter initializer setting the property values
     * @throws Exception if the initialization fails
     */
    public GetContentReply( I_DataObjectInitializer pI_PropertyValueTransmitter) throws Exception {
        // Nothing is set beforehand. The initializer calls back into setPropertyValue, and an
        // object it does not supply stays null.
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
        // All three values go through setObject, not setString.
        if(pDataPropertyDefinition==contentMappingRunObjectDefinition)
            pI_PropertyValueReceiver.setObject( contentMappingRunObject);
        else if(pDataPropertyDefinition==contentMappingGroupObjectDefinition)
            pI_PropertyValueReceiver.setObject( contentMappingRunGroupObject);
        else if(pDataPropertyDefinition==contentResourceObjectDefinition)
            pI_PropertyValueReceiver.setObject( contentResourceObject);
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
        // Each getObject result is cast to the field type. A value of another class throws
        // ClassCastException, not InvalidPropertyValueException.
        if(pDataPropertyDefinition==contentMappingRunObjectDefinition)
            contentMappingRunObject=(ContentMappingRunObject)pI_PropertyValueGiver.getObject();
        else if(pDataPropertyDefinition==contentMappingGroupObjectDefinition)
            contentMappingRunGroupObject=(ContentMappingRunGroupObject)pI_PropertyValueGiver.getObject();
        else if(pDataPropertyDefinition==contentResourceObjectDefinition)
            contentResourceObject=(ContentResourceObject)pI_PropertyValueGiver.getObject();
        else
            throw new PropertyNotFoundException( pDataPropertyDefinition);

        return;
    }

    // methods

    /**
     * Get the content mapping run object
     * @return content mapping run object
     */
    public ContentMappingRunObject getContentMappingRunObject() {
        return contentMappingRunObject;
    }

    /**
     * Get the content mapping run group object
     * @return content mapping run group object
     */
    public ContentMappingRunGroupObject getContentMappingRunGroupObject() {
        return contentMappingRunGroupObject;
    }

    /**
     * Get the content resource object
     * @return content resource object
     */
    public ContentResourceObject getContentResourceObject() {
        return contentResourceObject;
    }
}
