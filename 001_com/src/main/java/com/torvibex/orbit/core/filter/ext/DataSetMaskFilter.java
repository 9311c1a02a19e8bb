/*
 * Lets through only objects whose model id and object id pair is in a DataSetMask. filterModel
 * rejects a model with no pair in the mask, and filterObject checks the exact pair; the dataset
 * level is left to ObjectFilter. The mask is stored as one flat list of longs, written by
 * getPropertyValue and read back two at a time by setPropertyValue.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.mask.DataSetMask;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Passes the objects a dataset mask lets through. Stored, the mask is a list of model id and
 * object id pairs.
 */
public final class DataSetMaskFilter extends ObjectFilter {
    private static final DataPropertyDefinition pairProperty = new DataPropertyDefinition("ModelObject", "mo", "5", true);
    private static final DataPropertyDefinition[] propertyDefinitions = {pairProperty};

    private DataSetMask mask;

    /** @param mask the mask */
    public DataSetMaskFilter(DataSetMask mask) {
        this.mask = mask;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Starts with an empty mask, which any stored pairs then replace.
        return initializer.setPropertyValues(new DataSetMaskFilter(new DataSetMask()));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == pairProperty) {
            // Each long from listPairs is boxed into one variant in the same order, the flat order
            // that setPropertyValue reads back as pairs.
            long[] pairs = mask.listPairs();
            Object[] values = new Object[pairs.length];
            for (int i = 0; i < pairs.length; i++)
                values[i] = Long.valueOf(pairs[i]);
            setter.setVariants(values);
        } else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == pairProperty) {
            // A fresh mask replaces the old one, so pairs are not merged with earlier ones; a null
            // list leaves it empty.
            mask = new DataSetMask();
            Object[] values = getter.getVariants();
            // Values are read as model id then object id, and a trailing lone value is dropped:
            // [7, 100, 7, 101, 9] gives (7, 100) and (7, 101). Any Number type is accepted through
            // longValue.
            for (int i = 0; values != null && i + 1 < values.length; i += 2)
                mask.add(((Number)values[i]).longValue(), ((Number)values[i + 1]).longValue());
        } else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public boolean filterModel(DataSet dataSet, ModelDefinition model) {
        return mask.containsModel(model.getId());
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        return mask.contains(model.getId(), object.getObjectId());
    }
}
