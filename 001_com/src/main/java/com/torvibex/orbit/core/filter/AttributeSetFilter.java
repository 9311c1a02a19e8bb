package com.torvibex.orbit.core.filter;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.dataobject.I_DataObject;

/**
 * Selects combinations of attribute set rows of an object: one row of each named attribute set,
 * as made by {@link com.torvibex.orbit.core.filter.ext.AttributeSetCombination}.
 */
public abstract class AttributeSetFilter implements I_DataObject {

    /** @return the names of the attribute sets the filter reads */
    public abstract String[] getAttributeSetNames();

    /**
     * Tests a combination of rows.
     * @param dataSet the dataset of the object
     * @param model the model definition
     * @param object the object
     * @param definitions the attribute set name of each row
     * @param attributeSets the rows
     * @return true when the combination passes
     */
    public abstract boolean filter(DataSet dataSet, ModelDefinition model, SpatialInformationObject object, String[] definitions,
            AttributeSet[] attributeSets);
}
