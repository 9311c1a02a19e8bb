/*
 * Joins attribute set filters into one, so that a row combination passes when all children pass it
 * ("and") or when any child does ("or"). getAttributeSetNames reports the union of the children's
 * set names, from which AttributeSetCombinationFilter builds the combinations. filter then hands
 * every child the same definitions and rows. Children are added with add or restored as a list
 * through setPropertyValue.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.AttributeSetFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Combines attribute set filters with "and" (all pass) or "or" (one passes).
 */
public final class CombinedAttributeSetFilter extends AttributeSetFilter {
    private static final DataPropertyDefinition operatorProperty = new DataPropertyDefinition("Operator", "o", "9", false);
    private static final DataPropertyDefinition filterProperty = new DataPropertyDefinition("Filter", "f", AttributeSetFilter.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {operatorProperty, filterProperty};

    private String operator;
    private ArrayList<AttributeSetFilter> filters = new ArrayList<AttributeSetFilter>();

    /** @param operator "and" or "or", ignoring case */
    public CombinedAttributeSetFilter(String operator) {
        // Rejects any operator but "and" or "or", compared ignoring case, so "AND" and "Or" are
        // both accepted.
        if (!Strings.equalsIgnoreCase(operator, "and") && !Strings.equalsIgnoreCase(operator, "or"))
            throw new IllegalArgumentException("CombinedAttributeSetFilter : Unknown operator '" + operator + "'");
        this.operator = operator;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // A blank filter starts as "and" with no children; the initializer then sets the stored
        // operator and list.
        return initializer.setPropertyValues(new CombinedAttributeSetFilter("and"));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == operatorProperty)
            setter.setString(operator);
        else if (definition == filterProperty)
            setter.setObjects(filters.toArray());
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == operatorProperty)
            operator = getter.getString();
        else if (definition == filterProperty) {
            I_DataObject[] objects = getter.getObjects();
            // A missing list becomes an empty one, so filter and getAttributeSetNames can iterate
            // without a null check; otherwise the stored objects replace the current children.
            filters = objects == null ? new ArrayList<AttributeSetFilter>() : Types.getTypedList(objects, new AttributeSetFilter[0]);
        } else
            throw new PropertyNotFoundException(definition);
    }

    /** Adds a filter. */
    public void add(AttributeSetFilter filter) {
        filters.add(filter);
    }

    /** @return the set names of all filters, each once */
    public String[] getAttributeSetNames() {
        // Names are kept in order of first appearance, and a repeat found through
        // AttributeSetCombination.indexOf is skipped: children naming {Road, Lane} and {ROAD,
        // Sign} give {Road, Lane, Sign}.
        ArrayList<String> names = new ArrayList<String>();
        for (AttributeSetFilter filter : filters)
            for (String name : filter.getAttributeSetNames())
                if (AttributeSetCombination.indexOf(names.toArray(new String[0]), name) < 0)
                    names.add(name);
        return names.toArray(new String[0]);
    }

    public boolean filter(DataSet dataSet, ModelDefinition model, SpatialInformationObject object, String[] definitions, AttributeSet[] attributeSets) {
        boolean and = Strings.equalsIgnoreCase(operator, "and");
        for (AttributeSetFilter filter : filters) {
            boolean pass = filter.filter(dataSet, model, object, definitions, attributeSets);
            // Evaluation stops at the first child that decides the result, a failure under "and"
            // or a pass under "or"; later children are not called.
            if (and && !pass)
                return false;
            if (!and && pass)
                return true;
        }
        // Reached when no child decided the result; with no children at all, "and" passes and "or"
        // fails.
        return and;
    }
}
