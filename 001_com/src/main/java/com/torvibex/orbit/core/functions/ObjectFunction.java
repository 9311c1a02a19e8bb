package com.torvibex.orbit.core.functions;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * An attribute function computed from the object itself, without an attribute set; used for
 * the meta attributes of a model.
 */
public interface ObjectFunction extends AttributeFunction {
    /**
     * Evaluates the function for an object.
     * @param model the model definition
     * @param object the object
     * @param arguments the arguments
     * @return the values
     * @throws Exception when the evaluation fails
     */
    Object[] evaluateObject(ModelDefinition model, SpatialInformationObject object, Object[] arguments) throws Exception;

    /** @return true when the function reads the spatial object */
    boolean isSpatialObjectNeeded();
}
