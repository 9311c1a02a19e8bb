/*
 * Tests one attribute of one attribute set row inside a combination of rows. filter finds the row
 * of the named set, reads the attribute through the model's set definition, and passes when the
 * value equals any accepted value. Only the operator "IN" exists; the constructor checks it and
 * does not keep it, so the stored properties are just the set name, the attribute name and the
 * values. getAttributeSetNames names the single set that filter reads.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.AttributeSetFilter;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.pattern.Pattern;

/**
 * An attribute set filter passing the combinations whose row of a set has, in an attribute,
 * one of some values (operator "IN"); a null value matches only null, text matches by content, and
 * an accepted text with wildcards ('*', '?') matches as a pattern, ignoring case ("Atom*").
 */
public final class AttributeRestriction extends AttributeSetFilter {
    private static final String IN = "IN";
    private static final DataPropertyDefinition setProperty = new DataPropertyDefinition("AttributeSetName", "s", "9", false);
    private static final DataPropertyDefinition attributeProperty = new DataPropertyDefinition("AttributeName", "a", "9", false);
    private static final DataPropertyDefinition valueProperty = new DataPropertyDefinition("Value", "v", "10", true);
    private static final DataPropertyDefinition[] propertyDefinitions = {setProperty, attributeProperty, valueProperty};

    private String attributeSetName;
    private String attributeName;
    private Object[] values;

    /**
     * @param attributeSetName the attribute set name
     * @param attributeName the attribute name
     * @param operator "IN", the only operator
     * @param values the accepted values, null allowed
     */
    public AttributeRestriction(String attributeSetName, String attributeName, String operator, Object[] values) {
        // The comparison ignores case, so "in" is accepted; any other operator is rejected here
        // because filter has no branch for it.
        if (!Strings.equalsIgnoreCase(operator, IN))
            throw new IllegalArgumentException("AttributeRestriction : Unknown operator '" + operator + "'");
        this.attributeSetName = attributeSetName;
        this.attributeName = attributeName;
        // Null becomes an empty array, and with no accepted values filter passes nothing.
        this.values = values == null ? new Object[0] : values;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Passes IN so the operator check succeeds for the empty filter that the initializer then
        // fills.
        return initializer.setPropertyValues(new AttributeRestriction(null, null, IN, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == setProperty) setter.setString(attributeSetName);
        else if (definition == attributeProperty) setter.setString(attributeName);
        else if (definition == valueProperty) setter.setVariants(values);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == setProperty) attributeSetName = getter.getString();
        else if (definition == attributeProperty) attributeName = getter.getString();
        else if (definition == valueProperty) {
            Object[] v = getter.getVariants();
            values = v == null ? new Object[0] : v;
        } else throw new PropertyNotFoundException(definition);
    }

    public String[] getAttributeSetNames() {
        return new String[] {attributeSetName};
    }

    /** @return true when the row of the set has an accepted value; false when no row of the set is in the combination */
    public boolean filter(DataSet dataSet, ModelDefinition model, SpatialInformationObject object, String[] definitions, AttributeSet[] attributeSets) {
        // A negative index means the named set is absent from the combination, and a null entry at
        // that position means there is no row for it; both cases fail.
        int index = AttributeSetCombination.indexOf(definitions, attributeSetName);
        if (index < 0 || attributeSets[index] == null)
            return false;
        // The set definition comes from the model, so a set name the model does not know fails
        // even when a row was found.
        AttributeSetDefinition set = model.findAttributeSet(attributeSetName);
        if (set == null)
            return false;
        Object value = attributeSets[index].getObject(object, set, attributeName, null);
        // Accepted values are tried in order, and the first match returns true; for each one, the
        // branches below are tried in order.
        for (Object accepted : values) {
            // Null matches only null. An accepted null with a null value passes, while null on
            // just one side falls through to the next accepted value.
            if (accepted == null || value == null) {
                if (accepted == value)
                    return true;
            } else if (accepted instanceof String && Pattern.hasWildcards((String) accepted)) {
                // The value is turned to text before matching, so a pattern also applies to
                // non-text values: "1*" is tested against the Integer 15 as "15".
                if (Pattern.matches(value.toString(), (String) accepted))
                    return true;
            } else if (accepted instanceof String || value instanceof String) {
                // When either side is text, both are compared as text and case matters: the
                // accepted "12" matches an Integer 12 because both give "12".
                if (accepted.toString().equals(value.toString()))
                    return true;
            } else if (AttributeValue.sameValue(accepted, value)) {
                // Two non-text values, such as two numbers, are compared by
                // AttributeValue.sameValue.
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows only the number of accepted values, not the values themselves.
        return "[AttributeRestriction:" + attributeSetName + "." + attributeName + " IN (" + values.length + " values)]";
    }
}
