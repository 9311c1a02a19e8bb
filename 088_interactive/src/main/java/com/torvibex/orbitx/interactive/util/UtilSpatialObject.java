package com.torvibex.orbitx.interactive.util;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;

/**
 * Helpers for new objects of a dataset.
 */
public final class UtilSpatialObject {

    /**
     * Give a new object a set (with empty values) of every attribute set definition of its
     * model that every object should have and that the object does not have yet.
     * @param dataSet the dataset of the object (for the log)
     * @param modelDefinition the model of the object
     * @param object the new object, changed in place
     */
    public void checkOneRowAttributeSets(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject object) {
        for (int i = 0; i < modelDefinition.getAttributeSetCount(); i++) {
            AttributeSetDefinition definition = modelDefinition.getAttributeSet(i);
            if (!definition.getShouldHaveAttributeSets() || hasAttributeSet(object, definition.getId())) {
                continue;
            }
            Message.print("UtilSpatialObject", "Add attribute set '" + definition.getName() + "' to new object in "
                    + (dataSet == null ? "dataset" : dataSet.getDataSetName()));
            object.addAttributeSet(new AttributeSet(definition.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                    new Object[definition.size()]));
        }
    }

    /** Return true when the object has a set of an attribute set definition. */
    private static boolean hasAttributeSet(SpatialInformationObject object, long definitionId) {
        AttributeSet[] sets = object.listAttributeSets();
        if (sets != null) {
            for (AttributeSet set : sets) {
                if (set.getSetDefinitionId() == definitionId) {
                    return true;
                }
            }
        }
        return false;
    }
}
