/*
 * Holds two texts, an attribute value and its legend label, and exposes them as the two named
 * properties of a data object so generic readers and writers can fill or read them. A reader
 * builds an empty instance through newDataObject and sets each property by its definition, and
 * copy gives a separate instance with the same strings.
 */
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
 * A label shown in a legend for an attribute value of a modifier.
 */
public final class ValueLabel implements I_DataObject {

    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("Value", "v", "9", false);
    private static final DataPropertyDefinition labelDefinition = new DataPropertyDefinition("Label", "l", "9", false);
    /**
     * The property list reports the properties in this order, and the getter and setter below
     * match against these same instances.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] { valueDefinition, labelDefinition };

    private String rawValue;
    private String label;

    /**
     * @param rawValue The attribute value in text form.
     * @param label The label.
     */
    public ValueLabel(String rawValue, String label) {
        this.rawValue = rawValue;
        this.label = label;
    }

    /**
     * Creates a label for a data object reader.
     * @param initializer The initializer.
     * @return The label.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Both fields start null and stay null for any property the initializer does not set, and
        // the result is whatever the initializer returns.
        return initializer.setPropertyValues(new ValueLabel(null, null));
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Definitions are matched by identity, so only the static instances above are found, and
        // any other definition throws.
        if (definition == valueDefinition) {
            setter.setString(rawValue);
        } else if (definition == labelDefinition) {
            setter.setString(label);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
        throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == valueDefinition) {
            // Whatever the getter returns, null included, is stored without checks.
            rawValue = getter.getString();
        } else if (definition == labelDefinition) {
            label = getter.getString();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /** @return A copy. */
    public ValueLabel copy() {
        // Strings are immutable, so later property sets on either instance do not affect the
        // other.
        return new ValueLabel(rawValue, label);
    }

    @Override
    public String toString() {
        // Null fields print as "null", for example [ValueLabel:5=null].
        return "[ValueLabel:" + rawValue + "=" + label + "]";
    }
}
