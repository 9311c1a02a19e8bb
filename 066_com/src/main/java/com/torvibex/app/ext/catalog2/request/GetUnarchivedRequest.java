/*
 * Request object holding login identifier, catalog type, type and a DeclarationList, shaped as an
 * I_DataObject so the dataobject framework can move it between field form and property form.
 * Senders use the four-argument constructor. Receivers rebuild it through the initializer
 * constructor, which routes each value into setPropertyValue. Both dispatch methods recognize
 * exactly the four static definitions in the definitions array and reject any other.
 */
package com.torvibex.app.ext.catalog2.request;

import com.torvibex.app.ext.catalog2.model.DeclarationList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class GetUnarchivedRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    
    private static final DataPropertyDefinition catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "c", "9", false);

    private static final DataPropertyDefinition typeDefinition = new DataPropertyDefinition("Type", "t", "9", false);

    /**
     * The one object-valued property; its third argument is the DeclarationList class name rather
     * than the value shared by the three string properties.
     */
    private static final DataPropertyDefinition declarationListDefinition = new DataPropertyDefinition("DeclarationList", "d", DeclarationList.class.getName(), false);

    /**
     * getPropertyDefinitions exposes this array. Adding a property means adding its definition
     * here and a branch in both dispatch methods. Otherwise it is either advertised but rejected,
     * or handled but never advertised.
     */
    private static final DataPropertyDefinition[] definitions = { loginIdentifierDefinition, catalogTypeDefinition,
        typeDefinition, declarationListDefinition };
    
    private String loginIdentifier;

    private String catalogType;

    private String type;

    private DeclarationList declarationList;

    public GetUnarchivedRequest(String loginIdentifier, String catalogType, String type, DeclarationList declarationList) {
        this.loginIdentifier = loginIdentifier;
        this.catalogType = catalogType;
        this.type = type;
        this.declarationList = declarationList;
    }

    /**
     * Fields stay null for every property the initializer leaves unset.
     */
    public GetUnarchivedRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    /**
     * Returns after the first matching branch; the strings go through setString and the list
     * through setObject.
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        if (propertyDefinition == declarationListDefinition) {
            propertyValueSetter.setObject(declarationList);
            return;
        }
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
        if (propertyDefinition == declarationListDefinition) {
            // Throws ClassCastException if the getter yields anything other than a
            // DeclarationList; null is stored as null.
            declarationList = (DeclarationList) propertyValueGetter.getObject();
            return;
        }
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
        // Reached for a null definition or one that belongs to another class.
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

    public DeclarationList getDeclarationList() {
        return declarationList;
    }

}
