package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

/**
 * Makes the label of an object, for labels computed by code. A text style names the class
 * after "LABELFACTORY:"; the class needs a public constructor without arguments.
 */
public interface ObjectLabelFactory {
    /**
     * @param dataSet the dataset of the object
     * @param model the model definition of the object
     * @param object the object
     * @return the label, or null for no label
     * @throws Exception when the label cannot be made
     */
    String createLabel(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) throws Exception;
}
