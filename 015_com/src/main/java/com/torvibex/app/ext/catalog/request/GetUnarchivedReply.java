/*
 * Carries one DeclarationList through the I_DataObject contract: the definitions list exposes one
 * entry, getPropertyValue passes the field out through a setter, and setPropertyValue replaces it
 * from a getter. A definition is accepted only when it is the same object as this class's static
 * one, so a definition taken from GetDeclarationListReply is refused even though it has the same
 * name. The reply is made either around an existing list or empty and then filled by an
 * initializer.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply carrying one DeclarationList, field for field the same as GetDeclarationListReply.
 */
public class GetUnarchivedReply implements I_DataObject {

    /**
     * Static and final, so every reply of this class shares one definition object, the reference
     * the accessors compare with ==.
     */
    private static final DataPropertyDefinition declarationListDefinition = new DataPropertyDefinition("DeclarationList", "d", DeclarationList.class.getCanonicalName(), false);
    
    private static final DataPropertyDefinition[] definitions = { declarationListDefinition };
    
    private DeclarationList declarationList;

    public GetUnarchivedReply(DeclarationList declarationList) {
        // Stores the reference as given, without a copy or a null check.
        this.declarationList = declarationList;
    }

    /**
     * declarationList remains null unless the initializer sets it.
     */
    public GetUnarchivedReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Wraps the shared array anew each time, so callers get the same definition instance back
        // on every call.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        // Only this class's static definition instance matches. Any other throws
        // PropertyNotFoundException.
        if (propertyDefinition == declarationListDefinition) {
            propertyValueSetter.setObject(declarationList);
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == declarationListDefinition) {
            // The cast fails with ClassCastException if the value is not a DeclarationList.
            declarationList = (DeclarationList) propertyValueGetter.getObject();
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public DeclarationList getDeclarationList() {
        return declarationList;
    }

}
