/*
 * Holds the server's reply to a get-contents call: a mapping, a generic and an asset content list,
 * each carried as one object property. Each property's type string is the canonical name of its
 * list class. getPropertyValue and setPropertyValue find the field by comparing the given
 * definition with the three static ones by reference. Values come in through the three-argument
 * constructor or through an I_DataObjectInitializer calling setPropertyValue. They come out
 * through getPropertyValue or the getters. Any of the three lists may be missing, in which case
 * its field stays null.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.app.ext.catalog.asset.server.ContentAssetResourceList;
import com.torvibex.app.ext.catalog.generic.server.ContentGenericResourceList;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Server reply after calling of the get contents
 */
public class GetContentsReply implements I_DataObject {

    /**
     * The type string is the list class's canonical name, and setPropertyValue casts to that
     * class. A value of any other class fails with an unchecked ClassCastException.
     */
    private final static DataPropertyDefinition mappingListDefinition = new DataPropertyDefinition(
            "ContentMappingResourceList", "coml", ContentMappingResourceList.class.getCanonicalName(), false);
    private final static DataPropertyDefinition genericListDefinition = new DataPropertyDefinition(
            "ContentGenericResourceList", "cogl", ContentGenericResourceList.class.getCanonicalName(), false);
    private final static DataPropertyDefinition assetListDefinition = new DataPropertyDefinition(
            "ContentAssetResourceList", "coal", ContentAssetResourceList.class.getCanonicalName(), false);
    /**
     * This array order goes to DataPropertyDefinitionList. The if-chains test the same three
     * definitions, and order doesn't change the outcome because matching is by identity.
     */
    private final static DataPropertyDefinition[] definitions = new DataPropertyDefinition[]{mappingListDefinition, genericListDefinition, assetListDefinition};
    private ContentMappingResourceList mappingList;
    private ContentGenericResourceList genericList;
    private ContentAssetResourceList assetList;

    /**
     * The lists are stored as given, with no null check, and the getters return those same
     * references.
     */
    public GetContentsReply(ContentMappingResourceList mappingList, ContentGenericResourceList genericList, ContentAssetResourceList assetList) {
        this.mappingList = mappingList;
        this.genericList = genericList;
        this.assetList = assetList;
    }

    /**
     * A list the initializer does not set stays null.
     */
    public GetContentsReply(I_DataObjectInitializer i) throws Exception {
        i.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Builds a new definition list on every call over the shared static array.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (d == mappingListDefinition) {
            setter.setObject(mappingList);
            return;
        } else if (d == genericListDefinition) {
            setter.setObject(genericList);
            return;
        } else if (d == assetListDefinition) {
            setter.setObject(assetList);
            return;
        }
        // Any definition other than the three static instances ends here, including a separate one
        // with identical fields.
        throw new PropertyNotFoundException(d);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (d == mappingListDefinition) {
            // getter.getObject() is cast with no type check. A null passes and leaves mappingList
            // null.
            mappingList = (ContentMappingResourceList) getter.getObject();
            return;
        } else if (d == genericListDefinition) {
            genericList = (ContentGenericResourceList) getter.getObject();
            return;
        } else if (d == assetListDefinition) {
            assetList = (ContentAssetResourceList) getter.getObject();
            return;
        }
        throw new PropertyNotFoundException(d);
    }

    /**
     * Returns null if the reply was built without a mapping list or the initializer never set one.
     * The generic and asset getters below work the same way.
     */
    public ContentMappingResourceList getContentMappingResourceList() {
        return mappingList;
    }

    public ContentGenericResourceList getContentGenericResourceList() {
        return genericList;
    }

    public ContentAssetResourceList getContentAssetResourceList() {
        return assetList;
    }
}
