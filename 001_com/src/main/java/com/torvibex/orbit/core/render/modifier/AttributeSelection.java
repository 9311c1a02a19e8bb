package com.torvibex.orbit.core.render.modifier;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * attribute selection; a function name and an optional separator
 */
public final class AttributeSelection implements I_DataObject {

    /** property definition */
    private static final DataPropertyDefinition NAME_DEFINITION = new DataPropertyDefinition(
            "Name", "n", "9", false);

    /** property definition */
    private static final DataPropertyDefinition SEPARATOR_DEFINITION = new DataPropertyDefinition(
            "Separator", "s", "9", false);
    
    /** list of property definitions */
    private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = { NAME_DEFINITION, SEPARATOR_DEFINITION };

    /** name */
    private String name;

    /** separator */
    private String separator;

    /**
     * new AttributeSelection
     * @param name name
     * @param separator separator string (may be null)
     */
    public AttributeSelection(String name, String separator) {
        super();
        // Goes through setName, so a null name is rejected here. The separator may be null.
        this.setName(name);
        this.separator = separator;
    }
    
    /**
     * new AttributeSelection for a data object creator
     * @param initializer I_DataObjectInitializer
     * @return I_DataObject
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // An empty name is used because the constructor rejects null. The initializer is expected
        // to set Name afterwards.
        return initializer.setPropertyValues(new AttributeSelection("",null));
    }

    /* (non-Javadoc)
     * @see I_DataObject#getPropertyDefinitions()
     */
    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0,PROPERTY_DEFINITIONS, null, null);
    }

    /* (non-Javadoc)
     * @see I_DataObject#getPropertyValue(DataPropertyDefinition, I_PropertyValueSetter)
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition def,
            I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Definitions are matched by identity against the static instances; any other object
        // throws PropertyNotFoundException.
        if (def == NAME_DEFINITION) {
            setter.setString(this.getName());
        } else if (def == SEPARATOR_DEFINITION) {
            setter.setString(this.separator);
        } else {
            throw new PropertyNotFoundException(def);
        }
    }

    /* (non-Javadoc)
     * @see I_DataObject#setPropertyValue(DataPropertyDefinition, I_PropertyValueGetter)
     */
    @Override
    public void setPropertyValue(DataPropertyDefinition def,
            I_PropertyValueGetter getter) throws PropertyNotFoundException,
            InvalidPropertyValueException {
        if (def == NAME_DEFINITION) {
            // Goes through setName, so a null name is rejected on this path too.
            this.setName(getter.getString());
        } else if (def == SEPARATOR_DEFINITION) {
            this.separator = getter.getString();
        } else {
            throw new PropertyNotFoundException(def);
        }
    }

    /**
     * get name
     * @return name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * set name
     * @param name name
     */
    public final void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("AttributeSelection : Name is null");
        }
        this.name = name;
    }

    /**
     * get separator
     * @return separator
     */
    public final String getSeparator() {
        return this.separator;
    }

    /**
     * set separator
     * @param separator separator
     */
    public final void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * make a copy
     * @return a copy of this object
     */
    public final AttributeSelection copy() {
        // Copies through the constructor. The name is never null here, because every path
        // that sets it goes through setName.
        return new AttributeSelection(this.name,this.separator);
    }
}
