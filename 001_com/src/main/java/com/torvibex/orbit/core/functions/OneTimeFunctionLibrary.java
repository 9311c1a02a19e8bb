package com.torvibex.orbit.core.functions;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * A function library whose functions store their value once, when an object is created or
 * changed (creation date, unique id...).
 */
public interface OneTimeFunctionLibrary extends AttributeFunctionLibrary {
    /**
     * Stores the values of the one-time functions of an object.
     * @param dataSet the dataset of the object, may be null
     * @param modelDefinition the model definition
     * @param model the model of the object, may be null
     * @param object the object
     * @throws Exception when a value cannot be set
     */
    void checkOneTimeFunctions(DataSet dataSet, ModelDefinition modelDefinition, Model model, SpatialInformationObject object) throws Exception;
}
