/*
 * Passes every model and object of the one dataset whose name equals the stored name, ignoring
 * case, and rejects everything in any other dataset. filterDataSet makes the comparison and
 * filterObject repeats it, so a caller that asks only at object level gets the same answer. The
 * model level is not overridden.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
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
 * Passes the objects of the dataset with a name, compared ignoring case.
 */
public final class DataSetNameFilter extends ObjectFilter {
    /**
     * Only this instance is answered by getPropertyValue and setPropertyValue, which compare
     * definitions by identity.
     */
    private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("DataSetName", "n", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = {nameProperty};

    private String dataSetName;

    /** @param dataSetName the dataset name */
    public DataSetNameFilter(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Starts with no name, for the initializer to set from the stored property.
        return initializer.setPropertyValues(new DataSetNameFilter(null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameProperty)
            setter.setString(dataSetName);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameProperty)
            dataSetName = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public boolean filterDataSet(DataSet dataSet) {
        // The stored name is the argument, so a filter holding "roads" passes a dataset named
        // "Roads".
        return dataSet.getDataSetName().equalsIgnoreCase(dataSetName);
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        return filterDataSet(dataSet);
    }

    @Override
    public String toString() {
        // The name is quoted so that leading or trailing spaces show.
        return "[DataSetNameFilter:'" + dataSetName + "']";
    }
}
