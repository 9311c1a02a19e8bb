package com.torvibex.app.ext.catalog2.request;

import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunGroupList;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunList;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply holding whole lists of mapping runs, mapping-run-groups and resources, where
 * GetContentReply holds single objects.
 */
public class GetContentsReply implements I_DataObject {
    /**
     * The type argument is the canonical class name of the carried list, and the property methods
     * match definitions by reference.
     */
    private final static DataPropertyDefinition contentMappingRunListDefinition=new DataPropertyDefinition( "ContentMappingRunList", "cmrl", ContentMappingRunList.class.getCanonicalName(), false);
    /**
     * Named "RunGroupList" here, while GetContentReply names its definition
     * "ContentMappingGroupObject". The two classes share no definitions.
     */
    private final static DataPropertyDefinition contentMappingRunGroupListDefinition=new DataPropertyDefinition( "ContentMappingRunGroupList", "cmgl", ContentMappingRunGroupList.class.getCanonicalName(), false);
    private final static DataPropertyDefinition contentResourceListDefinition=new DataPropertyDefinition( "ContentResourceList", "corl", ContentResourceList.class.getCanonicalName(), false);
    /**
     * The array order sets the order of the list returned by getPropertyDefinitions.
     */
    private final static DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
            contentMappingRunListDefinition,
            contentMappingRunGroupListDefinition,
            contentResourceListDefinition};

    private ContentMappingRunList contentMappingRunList;
    private ContentMappingRunGroupList contentMappingRunGroupList;
    private ContentResourceList contentResourceList;

    /**
     * Constructor
     * @param pContentMappingRunList content mapping run list
     * @param pContentMappingGroupList content mapping group list
     * @param pContentResourceList content resource list
     */
    public GetContentsReply( ContentMappingRunList pContentMappingRunList, ContentMappingRunGroupList pContentMappingGroupList, ContentResourceList pContentResourceList) {
        // The lists are stored as given, without checks; a null argument stays null in the reply.
        contentMappingRunList=pContentMappingRunList;
        contentMappingRunGroupList=pContentMappingGroupList;
        contentResourceList=pContentResourceList;

    }

    /**
     * Constructor
     * @param pI_PropertyValueTransmitter initializer setting the property values
     * @throws Exception if the initialization fails
     */
    public GetContentsReply( I_DataObjectInitializer pI_PropertyValueTransmitter) throws Exception {
        // Nothing is set beforehand. The initializer calls back into setPropertyValue, and a list
        // it does not supply stays null.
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
        // All three lists go through setObject. Only the three static definitions of this class
        // are recognised.
        if(pDataPropertyDefinition==contentMappingRunListDefinition)
            pI_PropertyValueReceiver.setObject( contentMappingRunList);
        else if(pDataPropertyDefinition==contentMappingRunGroupListDefinition)
            pI_PropertyValueReceiver.setObject( contentMappingRunGroupList);
        else if(pDataPropertyDefinition==contentResourceListDefinition)
            pI_PropertyValueReceiver.setObject( contentResourceList);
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
        // Each getObject result is cast to the list type. A value of another class throws
        // ClassCastException, not InvalidPropertyValueException.
        if(pDataPropertyDefinition==contentMappingRunListDefinition)
            contentMappingRunList=(ContentMappingRunList)pI_PropertyValueGiver.getObject();
        else if(pDataPropertyDefinition==contentMappingRunGroupListDefinition)
            contentMappingRunGroupList=(ContentMappingRunGroupList)pI_PropertyValueGiver.getObject();
        else if(pDataPropertyDefinition==contentResourceListDefinition)
            contentResourceList=(ContentResourceList)pI_PropertyValueGiver.getObject();
        else
            throw new PropertyNotFoundException( pDataPropertyDefinition);

        return;
    }

    // methods

    /**
     * Get the content mapping run list
     * @return content mapping run list
     */
    public ContentMappingRunList getContentMappingRunList() {
        return contentMappingRunList;
    }

    /**
     * Get the content mapping run group list
     * @return content mapping run group list
     */
    public ContentMappingRunGroupList getContentMappingRunGroupList() {
        return contentMappingRunGroupList;
    }

    /**
     * Get the content resource list
     * @return content resource list
     */
    public ContentResourceList getContentResourceList() {
        return contentResourceList;
    }
}
