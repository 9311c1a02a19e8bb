package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

/**
 * Gives the allowed values of an attribute when they depend on the edited object; set on an
 * attribute definition at run time and not stored.
 */
public interface AttributeValueListProvider {
    /**
     * Finds the allowed values of an attribute of an object.
     * @param model the model definition
     * @param set the attribute set definition
     * @param attribute the attribute definition
     * @param object the edited object
     * @param attributeSet the edited attribute set
     * @return the allowed values, or null for none
     */
    AttributeValueList findValueList(ModelDefinition model, AttributeSetDefinition set, AttributeDefinition attribute,
            SpatialInformationObject object, AttributeSet attributeSet);
}
