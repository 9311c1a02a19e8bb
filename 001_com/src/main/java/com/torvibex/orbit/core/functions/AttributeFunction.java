package com.torvibex.orbit.core.functions;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

/**
 * A function that computes the value of an attribute, named in the attribute's expression.
 */
public interface AttributeFunction {
    /** @return the function name */
    String getName();

    /** @return the definition of the function */
    FunctionDefinition getDefinition();

    /**
     * Evaluates the function for an attribute of an object.
     * @param model the model definition, may be null
     * @param object the object
     * @param set the attribute set definition
     * @param attributeSet the attribute set of the object
     * @param definition the attribute definition
     * @param columnNumber the index of the attribute in the set
     * @param arguments the expression arguments
     * @return the values, the first being the attribute value
     * @throws Exception when the evaluation fails
     */
    Object[] evaluateAttribute(ModelDefinition model, SpatialInformationObject object, AttributeSetDefinition set,
            AttributeSet attributeSet, AttributeDefinition definition, int columnNumber, Object[] arguments) throws Exception;
}
