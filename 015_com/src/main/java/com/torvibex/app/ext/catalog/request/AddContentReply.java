/*
 * Carries the intern dir name the server reports after adding content, as a data object with one
 * string property named Added. The value comes in through the direct constructor, or through an
 * I_DataObjectInitializer that calls setPropertyValue. It goes out through getPropertyValue or
 * getAddedInternDirName.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Server reply after calling of the add content
 */
public class AddContentReply implements I_DataObject {

    /**
     * Both property methods compare with this instance by reference. A separate definition with
     * the same fields is rejected with PropertyNotFoundException.
     */
    private final static DataPropertyDefinition addedDefinition = new DataPropertyDefinition("Added", "a", "9", false);
    private final static DataPropertyDefinition[] definitions = new DataPropertyDefinition[]{addedDefinition};
    private String internDirName;

    public AddContentReply(String internDirName) {
        this.internDirName = internDirName;
    }

    /**
     * internDirName stays null unless the initializer calls setPropertyValue with addedDefinition.
     */
    public AddContentReply(I_DataObjectInitializer i) throws Exception {
        i.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list is built on each call, wrapping the shared static definitions array.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (d == addedDefinition) {
            setter.setString(internDirName);
            return;
        }

        throw new PropertyNotFoundException(d);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (d == addedDefinition) {
            internDirName = getter.getString();
            return;
        }

        throw new PropertyNotFoundException(d);
    }

    public String getAddedInternDirName() {
        return internDirName;
    }
}
