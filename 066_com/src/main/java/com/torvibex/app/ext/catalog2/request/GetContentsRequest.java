/*
 * Carries the parameters of a catalog contents request as an I_DataObject: login identifier,
 * catalog type, two declaration lists, a type string and a fast-mode flag. Callers build it with
 * the field constructors. The dataobject framework builds it through the initializer constructor,
 * which pushes each incoming value back through setPropertyValue. getPropertyDefinitions exposes
 * the six static definitions. Both accessor methods dispatch on those same instances, so a
 * definition matches only if it is one of them.
 */
package com.torvibex.app.ext.catalog2.request;

import com.torvibex.app.ext.catalog2.model.DeclarationList;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class GetContentsRequest implements I_DataObject {

    /**
     * Property definitions are shared static singletons; getPropertyValue and setPropertyValue
     * compare against them by reference, not by name or short key.
     */
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    
    private static final DataPropertyDefinition catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "c", "9", false);
    
    private static final DataPropertyDefinition declarationListDefinition = new DataPropertyDefinition("Declarations", "d", ProjectDeclaration.class.getName(), false);
    
    private static final DataPropertyDefinition helpDeclarationListDefinition = new DataPropertyDefinition("HelpDeclarations", "h", ProjectDeclaration.class.getName(), false);

    private static final DataPropertyDefinition typeDefinition = new DataPropertyDefinition("Type", "t", "9", false);

    private static final DataPropertyDefinition fastModeDefinition = new DataPropertyDefinition("Fastmode", "f", "1", false);

    /**
     * getPropertyDefinitions reports definitions in this order. Dispatch does not depend on it,
     * because each definition is tested separately.
     */
    private static final DataPropertyDefinition[] definitions = { loginIdentifierDefinition, 
        catalogTypeDefinition, declarationListDefinition, helpDeclarationListDefinition, typeDefinition, fastModeDefinition };
    
    private String loginIdentifier;

    private String catalogType;

    private DeclarationList declarationList;

    private DeclarationList helpDeclarationList;

    private String type;

    /**
     * Stays false when the initializer never supplies the Fastmode property, because the
     * initializer constructor assigns nothing itself.
     */
    private boolean fastMode;

    public GetContentsRequest(String loginIdentifier, String catalogType, DeclarationList declarationList, DeclarationList helpDeclarationList, String type, boolean fastMode) {
        this.loginIdentifier = loginIdentifier;
        this.catalogType = catalogType;
        this.declarationList = declarationList;
        this.helpDeclarationList = helpDeclarationList;
        this.type = type;
        this.fastMode = fastMode;
    }

    /**
     * Omits the flag and delegates with fastMode false, so a request built this way is never in
     * fast mode.
     */
    public GetContentsRequest(String loginIdentifier, String catalogType, DeclarationList declarationList, DeclarationList helpDeclarationList, String type) {
        this(loginIdentifier, catalogType, declarationList, helpDeclarationList, type, false);
    }

    /**
     * Leaves every field at its Java default (null or false) and relies on the initializer to call
     * setPropertyValue for each value it holds. A property it skips keeps that default. Any
     * exception from the initializer propagates and no object is returned.
     */
    public GetContentsRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Builds a fresh list on each call but wraps the same static array, so callers receive the
        // very definition instances that the dispatch below matches against.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    /**
     * Hands the matching field to the setter through the typed call for its kind and returns at
     * once: setObject for the lists, setString for text, setBoolean for the flag. A null field is
     * passed on as null.
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        if (propertyDefinition == declarationListDefinition) {
            propertyValueSetter.setObject(declarationList);
            return;
        }
        if (propertyDefinition == helpDeclarationListDefinition) {
            propertyValueSetter.setObject(helpDeclarationList);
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
        if (propertyDefinition == typeDefinition) {
            propertyValueSetter.setString(type);
            return;
        }
        if (propertyDefinition == fastModeDefinition) {
            propertyValueSetter.setBoolean(fastMode);
            return;
        }
        // Reached for any definition that is not one of the six statics, including a null argument
        // or an equal but distinct instance.
        throw new PropertyNotFoundException(propertyDefinition);
    }

    /**
     * Mirror of getPropertyValue: reads the typed value from the getter and stores it in the
     * matching field, replacing whatever was there.
     */
    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == declarationListDefinition) {
            // The cast accepts null but throws ClassCastException if the getter returns an object
            // that is not a DeclarationList.
            declarationList = (DeclarationList) propertyValueGetter.getObject();
            return;
        }
        if (propertyDefinition == helpDeclarationListDefinition) {
            helpDeclarationList = (DeclarationList) propertyValueGetter.getObject();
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
        if (propertyDefinition == typeDefinition) {
            type = propertyValueGetter.getString();
            return;
        }
        if (propertyDefinition == fastModeDefinition) {
            fastMode = propertyValueGetter.getBoolean();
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

    public DeclarationList getDeclarationList() {
        return declarationList;
    }

    public DeclarationList getHelpDeclarationList() {
        return helpDeclarationList;
    }

    public String getType() {
        return type;
    }

    /**
     * Named without the get or is prefix used by the other accessors; returns the flag as stored.
     */
    public boolean fastMode() {
        return fastMode;
    }

}
