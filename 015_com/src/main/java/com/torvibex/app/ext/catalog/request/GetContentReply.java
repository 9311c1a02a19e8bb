/*
 * Holds the server's reply to a get-content call: one mapping, one generic and one asset content
 * object, any of which may be absent. Each is exposed as an object property whose type string is
 * the canonical name of its class. getPropertyValue and setPropertyValue pick the field by
 * comparing the given definition with the three static ones by reference. An
 * I_DataObjectInitializer fills the fields through setPropertyValue. Callers read them through the
 * three getters.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.app.ext.catalog.asset.server.ContentAssetResourceObject;
import com.torvibex.app.ext.catalog.generic.server.ContentGenericResourceObject;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Server reply after calling of the get content
 */
public class GetContentReply implements I_DataObject {

    /**
     * The type string is the class's canonical name, and setPropertyValue casts to that same
     * class. An object of any other class fails there with a ClassCastException, which is
     * unchecked and not declared.
     */
    private final static DataPropertyDefinition mappingDefinition = new DataPropertyDefinition(
            "ContentMappingResourceObject", "como", ContentMappingResourceObject.class.getCanonicalName(), false);
    private final static DataPropertyDefinition genericDefinition = new DataPropertyDefinition(
            "ContentGenericResourceObject", "cogo", ContentGenericResourceObject.class.getCanonicalName(), false);
    private final static DataPropertyDefinition assetDefinition = new DataPropertyDefinition(
            "ContentAssetResourceObject", "coao", ContentAssetResourceObject.class.getCanonicalName(), false);
    /**
     * This array order is what DataPropertyDefinitionList receives. The if-chains below test in a
     * different order, but the result is the same because each definition matches only itself.
     */
    private final static DataPropertyDefinition[] definitions = new DataPropertyDefinition[]{mappingDefinition, genericDefinition, assetDefinition};
    private ContentMappingResourceObject mappingObject;
    private ContentGenericResourceObject genericObject;
    private ContentAssetResourceObject assetObject;

    /**
     * No argument is checked. Each value is stored as given, and the getters return it unchanged,
     * null included.
     */
    public GetContentReply(ContentMappingResourceObject mappingObject, ContentGenericResourceObject genericObject, ContentAssetResourceObject assetObject) {
        this.mappingObject = mappingObject;
        this.genericObject = genericObject;
        this.assetObject = assetObject;
    }

    /**
     * Fields the initializer never sets stay null.
     */
    public GetContentReply(I_DataObjectInitializer i) throws Exception {
        i.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (d == mappingDefinition) {
            setter.setObject(mappingObject);
            return;
        } else if (d == genericDefinition) {
            setter.setObject(genericObject);
            return;
        } else if (d == assetDefinition) {
            setter.setObject(assetObject);
            return;
        }
        // Reached for any definition other than the three static instances, including a separate
        // one with equal fields.
        throw new PropertyNotFoundException(d);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (d == mappingDefinition) {
            // getter.getObject() is cast without a type check. A null value passes the cast and
            // leaves the field null.
            mappingObject = (ContentMappingResourceObject) getter.getObject();
            return;
        } else if (d == genericDefinition) {
            genericObject = (ContentGenericResourceObject) getter.getObject();
            return;
        } else if (d == assetDefinition) {
            assetObject = (ContentAssetResourceObject) getter.getObject();
            return;
        }
        throw new PropertyNotFoundException(d);
    }

    /**
     * Returns null when the reply was built without a mapping part or the initializer never
     * supplied it. The two getters below behave the same way for their parts.
     */
    public ContentMappingResourceObject getContentMappingResourceObject() {
        return mappingObject;
    }

    public ContentGenericResourceObject getContentGenericResourceObject() {
        return genericObject;
    }

    public ContentAssetResourceObject getContentAssetResourceObject() {
        return assetObject;
    }
}
