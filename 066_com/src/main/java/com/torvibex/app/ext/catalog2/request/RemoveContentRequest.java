/*
 * Request naming a single ProjectDeclaration to remove, together with login identifier, catalog
 * type and resource directory name, readable and writable by the dataobject framework. The
 * four-argument constructor fills every field. The initializer constructor instead lets the
 * framework call setPropertyValue once per supplied property. getPropertyValue and
 * setPropertyValue both dispatch on the four static definitions by identity, so they must stay in
 * step with the definitions array.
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

public class RemoveContentRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    
    private static final DataPropertyDefinition catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "c", "9", false);
    
    /**
     * A single declaration rather than a list, typed by the ProjectDeclaration class name; the
     * field and the cast in setPropertyValue use the same type.
     */
    private static final DataPropertyDefinition declarationDefinition = new DataPropertyDefinition("Declaration", "d", ProjectDeclaration.class.getName(), false);
    
    private static final DataPropertyDefinition resourceDirNameDefinition = new DataPropertyDefinition("ResourceDirName", "r", "9", false);

    /**
     * getPropertyDefinitions reports exactly these four. A definition added here also needs a
     * branch in both dispatch methods, or it will be advertised and then rejected.
     */
    private static final DataPropertyDefinition[] definitions = { loginIdentifierDefinition, catalogTypeDefinition,
        declarationDefinition, resourceDirNameDefinition };
    
    private String loginIdentifier;

    private String catalogType;

    private ProjectDeclaration declaration;

    private String resourceDirName;

    public RemoveContentRequest(String loginIdentifier, String catalogType, ProjectDeclaration declaration, String resourceDirName) {
        this.loginIdentifier = loginIdentifier;
        this.catalogType = catalogType;
        this.declaration = declaration;
        this.resourceDirName = resourceDirName;
    }

    /**
     * Fields the initializer does not supply remain null, and any exception from the initializer
     * propagates out of the constructor.
     */
    public RemoveContentRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    /**
     * Passes the declaration through setObject and the three strings through setString, returning
     * after the first match.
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
        if (propertyDefinition == resourceDirNameDefinition) {
            propertyValueSetter.setString(resourceDirName);
            return;
        }
        // Thrown for null or for any definition instance not declared in this class.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == declarationDefinition) {
            // A null from the getter is kept; any object that is not a ProjectDeclaration throws
            // ClassCastException.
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

    public String getResourceDirName() {
        return resourceDirName;
    }

}
