/*
 * Holds one named value of a run as text, together with a byte type code. The typed constructor
 * turns its Object value into text through PrimitiveTypes.toString using that code. The framework
 * path through setPropertyValue stores the text as given, so a read through getPropertyValue
 * always returns the value as a string.
 */
package com.torvibex.app.ext.publisher.config;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class ProjectRunMetadataField implements I_DataObject {
    private String name;
    /**
     * Exchanged as a byte through setByte and getByte, not as text like the other two properties.
     */
    private byte type;
    private String value;
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", 9+"", false);
    private static final DataPropertyDefinition typeDefinition = new DataPropertyDefinition("Type", "t", "2", false);
    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("Value", "v", 9+"", false);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, typeDefinition, valueDefinition };

    public ProjectRunMetadataField(I_DataObjectInitializer input) throws Exception {
        input.setPropertyValues(this);
    }

    public ProjectRunMetadataField(String name, byte type, Object value) {
        this.name = name;
        this.type = type;
        // type + "" turns the byte into its decimal text, so a type of 5 becomes "5", the same
        // form as the type codes given to the property definitions.
        this.value = PrimitiveTypes.toString(type + "", value);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter dpvs) throws PropertyNotFoundException {
        if(dpd == nameDefinition) {
            dpvs.setString(name);
        } else if(dpd == typeDefinition) {
            dpvs.setByte(type);
        } else if (dpd == valueDefinition){
            dpvs.setString(value);
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter dpvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(dpd == nameDefinition) {
            name = dpvg.getString();
        } else if(dpd == typeDefinition) {
            type = dpvg.getByte();
        } else if (dpd == valueDefinition){
            // The text is stored as received, with no call to PrimitiveTypes and no check against
            // type.
            value = dpvg.getString();
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }
}
