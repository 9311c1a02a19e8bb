package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The allowed values of an attribute, each with a label shown to the user.
 */
public final class AttributeValueList implements I_DataObject {
    private static final DataPropertyDefinition valueProperty = new DataPropertyDefinition("Value", "v", "10", true);
    private static final DataPropertyDefinition labelProperty = new DataPropertyDefinition("Label", "l", "9", true);
    private static final DataPropertyDefinition[] propertyDefinitions = {valueProperty, labelProperty};

    private final ArrayList<Object> values = new ArrayList<Object>();
    private final ArrayList<String> labels = new ArrayList<String>();

    /** Creates an empty list. */
    public AttributeValueList() {
    }

    /**
     * Creates a list from values and labels of the same length.
     * @param values the values
     * @param labels the labels; a null label shows the value
     * @return the list
     */
    public static AttributeValueList create(Object[] values, String[] labels) {
        if (values.length != labels.length)
            throw new IllegalArgumentException("AttributeValueList : " + values.length + " values and " + labels.length + " labels");
        AttributeValueList list = new AttributeValueList();
        for (int i = 0; i < values.length; i++)
            list.add(values[i], labels[i]);
        return list;
    }

    /** Creates an empty list to be filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new AttributeValueList());
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == valueProperty)
            setter.setVariants(values.toArray());
        else if (definition == labelProperty)
            setter.setStrings(labels.toArray(new String[0]));
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == valueProperty) {
            values.clear();
            Object[] v = getter.getVariants();
            if (v != null)
                values.addAll(Arrays.asList(v));
        } else if (definition == labelProperty) {
            labels.clear();
            String[] l = getter.getStrings();
            if (l != null)
                labels.addAll(Arrays.asList(l));
        } else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Adds a value.
     * @param value the value
     * @param label the label, or null to show the value
     */
    public void add(Object value, String label) {
        values.add(value);
        labels.add(label);
    }

    /** @return the number of values */
    public int size() {
        return values.size();
    }

    /** @return the value at an index */
    public Object get(int index) {
        return values.get(index);
    }

    /** @return the label at an index; the value as text when no label was given */
    public String getLabel(int index) {
        String label = index < labels.size() ? labels.get(index) : null;
        if (label == null) {
            Object value = values.get(index);
            return value == null ? null : value.toString();
        }
        return label;
    }

    /** @return the index of the first equal value, or -1 */
    public int indexOf(Object value) {
        for (int i = 0; i < values.size(); i++)
            if (AttributeValue.sameValue(values.get(i), value))
                return i;
        return -1;
    }

    /** @return true when the value is in the list */
    public boolean contains(Object value) {
        return indexOf(value) >= 0;
    }

    /** @return a copy of the list */
    public AttributeValueList copy() {
        AttributeValueList copy = new AttributeValueList();
        for (int i = 0; i < values.size(); i++)
            copy.add(values.get(i), i < labels.size() ? labels.get(i) : null);
        return copy;
    }

    @Override
    public String toString() {
        return "[AttributeValueList:size=" + values.size() + "]";
    }
}
