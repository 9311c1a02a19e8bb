/*
 * Combines object filters by policy 1 (and) or 2 (or), plus model filters that every model must
 * pass first. Each child is judged as a whole chain: at model level it must pass its dataset and
 * model checks, and at object level all three. A child therefore cannot count as passing an object
 * whose dataset it rejects. initialize and close are forwarded to every child and model filter,
 * and the constructor and setPropertyValue turn a null list into an empty array.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ModelFilter;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Combines filters: with policy 1 (and) an object must pass all of them, with 2 (or)
 * one of them (at dataset, model and object level alike). Model filters, when given, must all
 * accept the model in both policies.
 */
public final class CombinedObjectFilter extends ObjectFilter {
    /** Every filter must pass. */
    private static final int AND = 1;
    /** One filter must pass. */
    private static final int OR = 2;

    /**
     * Property definitions are matched by identity, so getPropertyValue and setPropertyValue only
     * answer to these instances.
     */
    private static final DataPropertyDefinition policyProperty = new DataPropertyDefinition("Policy", "p", "4", false);
    private static final DataPropertyDefinition filterProperty = new DataPropertyDefinition("Filter", "f", ObjectFilter.class.getName(), true);
    private static final DataPropertyDefinition modelFilterProperty = new DataPropertyDefinition("ModelFilter", "m", ModelFilter.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {policyProperty, filterProperty, modelFilterProperty};

    private int policy;
    private ObjectFilter[] filters;
    private ModelFilter[] modelFilters;

    /**
     * @param policy 1 (and) or 2 (or)
     * @param filters the filters
     * @param modelFilters the model filters
     */
    public CombinedObjectFilter(int policy, ObjectFilter[] filters, ModelFilter[] modelFilters) {
        if (policy != AND && policy != OR)
            throw new IllegalArgumentException("CombinedObjectFilter : Invalid policy " + policy);
        this.policy = policy;
        // Null arrays become empty ones so the loops below need no null checks; an empty filter
        // array makes every level pass.
        this.filters = filters == null ? new ObjectFilter[0] : filters;
        this.modelFilters = modelFilters == null ? new ModelFilter[0] : modelFilters;
    }

    /** Filters without model filters. */
    public CombinedObjectFilter(int policy, ObjectFilter[] filters) {
        this(policy, filters, null);
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // A blank filter starts with the and policy and no filters, for the initializer to fill.
        return initializer.setPropertyValues(new CombinedObjectFilter(AND, null, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == policyProperty)
            setter.setInt(policy);
        else if (definition == filterProperty)
            setter.setObjects(filters);
        else if (definition == modelFilterProperty)
            setter.setObjects(modelFilters);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == policyProperty)
            policy = getter.getInt();
        else if (definition == filterProperty) {
            I_DataObject[] objects = getter.getObjects();
            // A stored list arrives as I_DataObject values and is copied into a typed array of the
            // same length.
            filters = objects == null ? new ObjectFilter[0] : Types.getTypedArray(objects, new ObjectFilter[objects.length]);
        } else if (definition == modelFilterProperty) {
            I_DataObject[] objects = getter.getObjects();
            modelFilters = objects == null ? new ModelFilter[0] : Types.getTypedArray(objects, new ModelFilter[objects.length]);
        } else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public void initialize(DataSetGroup group) {
        // The base state is set before the children, and close reverses this order, closing the
        // children before the base.
        super.initialize(group);
        for (ObjectFilter filter : filters)
            filter.initialize(group);
        for (ModelFilter filter : modelFilters)
            filter.initialize(group);
    }

    @Override
    public void close() {
        for (ObjectFilter filter : filters)
            filter.close();
        for (ModelFilter filter : modelFilters)
            filter.close();
        super.close();
    }

    @Override
    public boolean filterDataSet(DataSet dataSet) {
        // With no children, every dataset passes under both policies.
        if (filters.length == 0)
            return true;
        for (ObjectFilter filter : filters) {
            boolean pass = filter.filterDataSet(dataSet);
            if (policy == AND && !pass)
                return false;
            if (policy == OR && pass)
                return true;
        }
        // Reached when no child decided the result: under and all children passed, under or none
        // did.
        return policy == AND;
    }

    @Override
    public boolean filterModel(DataSet dataSet, ModelDefinition model) {
        // Model filters are checked before the policy is applied, and each must accept under and
        // and or alike, so an or policy cannot let through a model that one of them rejects.
        for (ModelFilter filter : modelFilters)
            if (!filter.filterModel(dataSet, model))
                return false;
        if (filters.length == 0)
            return true;
        for (ObjectFilter filter : filters) {
            // Under or, a child passes the model only if it also accepts the dataset. If child A
            // passes the dataset but rejects the model and child B passes both, A is skipped and B
            // returns true. Under and, A alone returns false and B is never called.
            boolean pass = filter.filterDataSet(dataSet) && filter.filterModel(dataSet, model);
            if (policy == AND && !pass)
                return false;
            if (policy == OR && pass)
                return true;
        }
        return policy == AND;
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        if (filters.length == 0)
            return true;
        for (ObjectFilter filter : filters) {
            // The model filters are not repeated here; they act at model level only.
            boolean pass = filter.filterDataSet(dataSet) && filter.filterModel(dataSet, model) && filter.filterObject(dataSet, model, object);
            if (policy == AND && !pass)
                return false;
            if (policy == OR && pass)
                return true;
        }
        return policy == AND;
    }

    @Override
    public String toString() {
        // Any policy other than 1 prints as or.
        return "[CombinedObjectFilter:policy=" + (policy == AND ? "and" : "or") + ",filters=" + filters.length + "]";
    }
}
