/*
 * Describes a content request to the server as a data object with four properties: login
 * identifier, catalog type, project declaration and intern dir name. Three are strings; the
 * declaration is an object whose type string is ProjectDeclaration's class name. The client builds
 * the request with the four-argument constructor. An I_DataObjectInitializer rebuilds it by
 * calling setPropertyValue once per property. getPropertyValue and the getters read the fields
 * back. Property matching uses the identity of the static definitions, so only those exact
 * instances select a field.
 */
package com.torvibex.app.ext.catalog.request;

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
 * Request to server for getting content
 */
public class GetContentRequest implements I_DataObject {

    private final static DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition(
            "LoginIdentifier", "i", "9", false);
    private final static DataPropertyDefinition catalogTypeDefinition = new DataPropertyDefinition(
            "CatalogType", "c", "9", false);
    /**
     * The type string comes from getName, while the content replies in this package use
     * getCanonicalName. setPropertyValue casts the value to ProjectDeclaration.
     */
    private final static DataPropertyDefinition declarationDefinition = new DataPropertyDefinition(
            "Declaration", "d", ProjectDeclaration.class.getName(), false);
    private final static DataPropertyDefinition internDirNameDefinition = new DataPropertyDefinition(
            "InternDirName", "r", "9", false);
    /**
     * This array order is passed to DataPropertyDefinitionList: login identifier, catalog type,
     * declaration, intern dir name.
     */
    private final static DataPropertyDefinition[] definitions = new DataPropertyDefinition[]{loginIdentifierDefinition, catalogTypeDefinition, declarationDefinition, internDirNameDefinition};
    private String loginIdentifier;
    private String catalogType;
    private ProjectDeclaration declaration;
    private String internDirName;

    /**
     * No argument is validated here, so any of the four may be null and is stored and returned
     * unchanged.
     */
    public GetContentRequest(String loginIdentifier, String catalogType, ProjectDeclaration declaration, String internDirName) {
        this.loginIdentifier = loginIdentifier;
        this.catalogType = catalogType;
        this.declaration = declaration;
        this.internDirName = internDirName;
    }

    /**
     * Any field the initializer never sets keeps its default of null.
     */
    public GetContentRequest(I_DataObjectInitializer i) throws Exception {
        i.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list is created on each call over the same static array.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // The if-chain checks declaration, catalog type, login identifier, then intern dir name.
        // The order has no effect, because each definition is matched by reference to exactly one
        // field.
        if (d == declarationDefinition) {
            setter.setObject(declaration);
            return;
        } else if (d == catalogTypeDefinition) {
            setter.setString(catalogType);
            return;
        } else if (d == loginIdentifierDefinition) {
            setter.setString(loginIdentifier);
            return;
        } else if (d == internDirNameDefinition) {
            setter.setString(internDirName);
            return;
        }
        throw new PropertyNotFoundException(d);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (d == declarationDefinition) {
            // The cast is unchecked: a non-ProjectDeclaration value throws ClassCastException, and
            // a null value leaves declaration null.
            declaration = (ProjectDeclaration) getter.getObject();
            return;
        } else if (d == catalogTypeDefinition) {
            catalogType = getter.getString();
            return;
        } else if (d == loginIdentifierDefinition) {
            loginIdentifier = getter.getString();
            return;
        } else if (d == internDirNameDefinition) {
            internDirName = getter.getString();
            return;
        }
        // Reached for any definition that is not one of the four static instances, even one equal
        // in every field.
        throw new PropertyNotFoundException(d);
    }

    /**
     * Returns the value given to the constructor or set by the initializer, or null if neither
     * supplied one. The other three getters behave the same way for their fields.
     */
    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    public String getCatalogType() {
        return catalogType;
    }

    public ProjectDeclaration getDeclaration() {
        return declaration;
    }

    public String getInternDirName() {
        return internDirName;
    }
}
