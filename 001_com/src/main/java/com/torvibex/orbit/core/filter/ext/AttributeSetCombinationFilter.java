/*
 * Passes an object of the one dataset name and model id it stores when at least one way of picking
 * one row from each attribute set that its filter names passes that filter. filterObject asks the
 * attribute set filter for its set names and builds every combination of the object's rows through
 * AttributeSetCombination. It then feeds the combinations to the filter one at a time until one
 * passes. The three fields are set by the constructor or, for stored filters, by newDataObject and
 * setPropertyValue.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.AttributeSetFilter;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Passes the objects of a model of a dataset for which some combination of attribute set rows
 * passes an attribute set filter.
 */
public final class AttributeSetCombinationFilter extends ObjectFilter {
    /**
     * The property definitions are compared by identity in getPropertyValue and setPropertyValue,
     * so callers must pass these same instances, as listed by getPropertyDefinitions; any other
     * instance raises PropertyNotFoundException.
     */
    private static final DataPropertyDefinition dataSetProperty = new DataPropertyDefinition("DataSetName", "d", "9", false);
    private static final DataPropertyDefinition modelProperty = new DataPropertyDefinition("ModelId", "m", "5", false);
    private static final DataPropertyDefinition filterProperty = new DataPropertyDefinition("AttributeSetFilter", "f",
            AttributeSetFilter.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {dataSetProperty, modelProperty, filterProperty};

    private String dataSetName;
    private long modelId;
    private AttributeSetFilter filter;

    /**
     * @param dataSetName the dataset name
     * @param modelId the model id
     * @param filter the attribute set filter
     */
    public AttributeSetCombinationFilter(String dataSetName, long modelId, AttributeSetFilter filter) {
        this.dataSetName = dataSetName;
        this.modelId = modelId;
        this.filter = filter;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Starts from a blank filter (no name, model 0, no attribute set filter) that the
        // initializer fills through setPropertyValue.
        return initializer.setPropertyValues(new AttributeSetCombinationFilter(null, 0, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == dataSetProperty) setter.setString(dataSetName);
        else if (definition == modelProperty) setter.setLong(modelId);
        else if (definition == filterProperty) setter.setObject(filter);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == dataSetProperty) dataSetName = getter.getString();
        else if (definition == modelProperty) modelId = getter.getLong();
        else if (definition == filterProperty) filter = (AttributeSetFilter)getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }

    /** @return the attribute set filter */
    public AttributeSetFilter getAttributeSetFilter() {
        return filter;
    }

    @Override
    public boolean filterDataSet(DataSet dataSet) {
        // Compared ignoring case, so a dataset named "Roads" passes a filter holding "ROADS".
        return dataSet.getDataSetName().equalsIgnoreCase(dataSetName);
    }

    @Override
    public boolean filterModel(DataSet dataSet, ModelDefinition model) {
        return model.getId() == modelId;
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        try {
            // The combination is null when one of the filter's set names is not in this model, so
            // the object cannot be judged and is rejected.
            AttributeSetCombination combination = AttributeSetCombination.create(dataSet, model, object, filter.getAttributeSetNames());
            if (combination == null)
                return false;
            // Combinations are tried in index order, the last set varying fastest: for sets of 2
            // and 3 rows, index 4 picks row 1 of the second set (4 % 3 = 1) and then row 1 of the
            // first (4 / 3 = 1, 1 % 2 = 1). A set with no rows makes the count 0, so the loop
            // never runs and the object fails.
            for (int i = 0; i < combination.getCombinationCount(); i++)
                if (filter.filter(dataSet, model, object, combination.getDefinitions(), combination.getCombination(i)))
                    return true;
            return false;
        } catch (Exception e) {
            // Reading rows can throw a checked exception that filterObject cannot declare, so it
            // is wrapped with the object id to show which object failed.
            throw new RuntimeException("AttributeSetCombinationFilter : Error while reading the attribute sets of object " + object.getObjectId(), e);
        }
    }
}
