/*
 * Wraps one DeclarationList for the I_DataObject property mechanism: getPropertyDefinitions
 * advertises the single definition, getPropertyValue hands the field to a setter and
 * setPropertyValue takes it from a getter. Both accessors recognise the property only by reference
 * to the static definition, so callers must pass the instance returned from
 * getPropertyDefinitions. An instance is built either directly from a list or by letting an
 * initializer fill it.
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
 * Reply holding a single DeclarationList under the property "DeclarationList", the same layout
 * GetUnarchivedReply uses.
 */
public class GetDeclarationListReply implements I_DataObject {

    /**
     * Shared by every instance. The accessors test identity with this object, not its name, so a
     * separately constructed definition with the same name is rejected.
     */
    private static final DataPropertyDefinition declarationListDefinition = new DataPropertyDefinition("DeclarationList", "d", DeclarationList.class.getCanonicalName(), false);
    
    private static final DataPropertyDefinition[] definitions = { declarationListDefinition };
    
    private DeclarationList declarationList;

    public GetDeclarationListReply(DeclarationList declarationList) {
        // No copy is made: the reply holds the caller's list, which may be null.
        this.declarationList = declarationList;
    }

    /**
     * declarationList stays null until the initializer sets it.
     */
    public GetDeclarationListReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list is built on each call around the same static array, so its entry stays the
        // very instance the accessors compare against.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter)
            throws PropertyNotFoundException {
        // Only the static definition above matches, by identity. Any other definition throws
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
            // A value that is not a DeclarationList raises ClassCastException, not
            // InvalidPropertyValueException.
            declarationList = (DeclarationList) propertyValueGetter.getObject();
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    public DeclarationList getDeclarationList() {
        return declarationList;
    }

}
