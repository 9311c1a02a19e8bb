/*
 * Request to change the archive state of one ProjectDeclaration, carrying login identifier,
 * catalog type, the declaration, an archive flag and a resource directory name. It exposes these
 * five values to the dataobject framework as properties. The value constructor sets them all,
 * while the initializer constructor relies on setPropertyValue being called for each supplied
 * property. Get and set dispatch by reference on the five static definitions in the definitions
 * array.
 */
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

public class UpdateArchiveRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    
    private static final DataPropertyDefinition catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "c", "9", false);
    
    private static final DataPropertyDefinition declarationDefinition = new DataPropertyDefinition("Declaration", "d", ProjectDeclaration.class.getName(), false);

    /**
     * The only boolean property in this class; it shares the third argument used by Fastmode in
     * GetContentsRequest and moves through setBoolean and getBoolean.
     */
    private static final DataPropertyDefinition archiveDefinition = new DataPropertyDefinition("Archive", "a", "1", false);

    private static final DataPropertyDefinition resourceDirNameDefinition = new DataPropertyDefinition("ResourceDirName", "r", "9", false);

    /**
     * getPropertyDefinitions reports this order. A definition added here also needs branches in
     * both dispatch methods.
     */
    private static final DataPropertyDefinition[] definitions = { loginIdentifierDefinition, catalogTypeDefinition,
        declarationDefinition, archiveDefinition, resourceDirNameDefinition };
    
    private String loginIdentifier;

    private String catalogType;

    private ProjectDeclaration declaration;

    /**
     * Defaults to false when the object is built through the initializer and the Archive property
     * is not supplied.
     */
    private boolean archive;

    private String resourceDirName;

    public UpdateArchiveRequest(String loginIdentifier, String catalogType, ProjectDeclaration declaration, boolean archive, String resourceDirName) {
        this.loginIdentifier = loginIdentifier;
        this.catalogType = catalogType;
        this.declaration = declaration;
        this.archive = archive;
        this.resourceDirName = resourceDirName;
    }

    /**
     * String and declaration fields stay null, and archive stays false, for any property the
     * initializer omits.
     */
    public UpdateArchiveRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    /**
     * Each branch hands one field to the setter with the typed call for its kind and returns. The
     * order of the tests does not matter, because the definitions are distinct objects.
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        if (propertyDefinition == declarationDefinition) {
            propertyValueSetter.setObject(declaration);
            return;
        }
        if (propertyDefinition == catalogTypeDefinition) {
            propertyValueSetter.setString(catalogType);
            return;
        }
        if (propertyDefinition == loginIdentifierDefinition) {
            propertyValueSetter.setString(loginIdentifier);
            return;
        }
        if (propertyDefinition == archiveDefinition) {
            propertyValueSetter.setBoolean(archive);
            return;
        }
        if (propertyDefinition == resourceDirNameDefinition) {
            propertyValueSetter.setString(resourceDirName);
            return;
        }
        // Reached only for null or for a definition that is not one of this class's five.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == declarationDefinition) {
            // Null passes the cast; an object of another type raises ClassCastException.
            declaration = (ProjectDeclaration) propertyValueGetter.getObject();
            return;
        }
        if (propertyDefinition == catalogTypeDefinition) {
            catalogType = propertyValueGetter.getString();
            return;
        }
        if (propertyDefinition == loginIdentifierDefinition) {
            loginIdentifier = propertyValueGetter.getString();
            return;
        }
        if (propertyDefinition == archiveDefinition) {
            // Replaces the flag outright with the getter's value.
            archive = propertyValueGetter.getBoolean();
            return;
        }
        if (propertyDefinition == resourceDirNameDefinition) {
            resourceDirName = propertyValueGetter.getString();
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    public String getCatalogType() {
        return catalogType;
    }

    public ProjectDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Uses the is prefix because the field is boolean; returns the stored flag.
     */
    public boolean isArchive() {
        return archive;
    }

    public String getResourceDirName() {
        return resourceDirName;
    }

}
