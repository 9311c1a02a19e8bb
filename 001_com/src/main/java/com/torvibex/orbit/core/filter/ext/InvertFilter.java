/*
 * Wraps one object filter and passes exactly the objects that filter rejects. filterObject runs
 * the inner filter's dataset, model and object checks in turn and negates the result. The dataset
 * and model levels are not overridden and stay with ObjectFilter. initialize and close are
 * forwarded to the inner filter, so it must be set before initialize.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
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
 * Passes the objects another filter rejects, at dataset, model or object level.
 */
public final class InvertFilter extends ObjectFilter {
    private static final DataPropertyDefinition filterProperty = new DataPropertyDefinition("Filter", "f", ObjectFilter.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {filterProperty};

    private ObjectFilter filter;

    /** @param filter the filter to invert */
    public InvertFilter(ObjectFilter filter) {
        this.filter = filter;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Starts without an inner filter; the initializer must set one before initialize or
        // filterObject calls into it.
        return initializer.setPropertyValues(new InvertFilter(null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == filterProperty)
            setter.setObject(filter);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == filterProperty)
            filter = (ObjectFilter)getter.getObject();
        else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public void initialize(DataSetGroup group) {
        super.initialize(group);
        // The outer base is initialized first and ended last in close, so the inner filter's
        // lifetime lies within it.
        filter.initialize(group);
    }

    @Override
    public void close() {
        filter.close();
        super.close();
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        // A rejection at any inner level counts as a pass. With an inner
        // DataSetNameFilter("roads"), an object of dataset "rivers" fails the inner dataset check
        // and so passes here, and the inner model and object checks are never run.
        return !(filter.filterDataSet(dataSet) && filter.filterModel(dataSet, model) && filter.filterObject(dataSet, model, object));
    }

    @Override
    public String toString() {
        return "[InvertFilter:" + filter + "]";
    }
}
