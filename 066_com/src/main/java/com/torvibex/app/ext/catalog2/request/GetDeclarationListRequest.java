/*
 * Holds the three string parameters of a declaration-list request (login identifier, catalog type
 * and type) and exposes them to the dataobject framework as properties. Values arrive either
 * through the value constructor or through the initializer constructor, which fills fields via
 * setPropertyValue. getPropertyValue and setPropertyValue dispatch by reference on the three
 * static definitions that getPropertyDefinitions reports.
 */
package com.torvibex.app.ext.catalog2.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class GetDeclarationListRequest implements I_DataObject {

    /**
     * Same names and short keys as the matching definitions in GetContentsRequest, but distinct
     * instances; each class recognizes only its own.
     */
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    
    private static final DataPropertyDefinition catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "c", "9", false);
    
    private static final DataPropertyDefinition typeDefinition = new DataPropertyDefinition("Type", "t", "9", false);

    /**
     * Exactly the three properties dispatched below. A definition added here without branches in
     * both dispatch methods would be advertised but rejected.
     */
    private static final DataPropertyDefinition[] definitions = { loginIdentifierDefinition, catalogTypeDefinition, typeDefinition };
    
    private String loginIdentifier;

    private String catalogType;

    private String type;

    public GetDeclarationListRequest(String loginIdentifier, String catalogType, String type) {
        this.loginIdentifier = loginIdentifier;
        this.catalogType = catalogType;
        this.type = type;
    }

    /**
     * Each field stays null for any property the initializer does not set.
     */
    public GetDeclarationListRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    /**
     * Checks catalog type, type and login identifier in turn. The order is irrelevant, since each
     * definition is a distinct object and each branch returns.
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        if (propertyDefinition == catalogTypeDefinition) {
            propertyValueSetter.setString(catalogType);
            return;
        }
        if (propertyDefinition == typeDefinition) {
            propertyValueSetter.setString(type);
            return;
        }
        if (propertyDefinition == loginIdentifierDefinition) {
            propertyValueSetter.setString(loginIdentifier);
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == catalogTypeDefinition) {
            catalogType = propertyValueGetter.getString();
            return;
        }
        if (propertyDefinition == typeDefinition) {
            type = propertyValueGetter.getString();
            return;
        }
        if (propertyDefinition == loginIdentifierDefinition) {
            loginIdentifier = propertyValueGetter.getString();
            return;
        }
        // An unknown or null definition ends here without changing any field.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    public String getCatalogType() {
        return catalogType;
    }

    public String getType() {
        return type;
    }

}
