package com.torvibex.orbit.core.object.attribute;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.ArrayList;

/**
 * Selects the objects of a model by attribute values: an object is selected when every item
 * holds for it.
 */
public final class AttributeRestriction implements ObjectRestriction {
    private final long modelId;
    private final ArrayList<AttributeRestrictionItem> items = new ArrayList<AttributeRestrictionItem>();

    /** @param modelId the id of the model the restriction applies to */
    public AttributeRestriction(long modelId) {
        this.modelId = modelId;
    }

    /** @return the id of the model the restriction applies to */
    public long getModelId() {
        return modelId;
    }

    /** Adds a condition. */
    public void add(AttributeRestrictionItem item) {
        items.add(item);
    }

    /** @return the number of conditions */
    public int getRestrictionCount() {
        return items.size();
    }

    /** @return the condition at an index */
    public AttributeRestrictionItem getRestriction(int index) {
        return items.get(index);
    }

    /**
     * Tests an object against every condition.
     * @param dataSet the dataset of the object, for attribute tables; may be null
     * @param model the model definition
     * @param object the object
     * @return true when every condition holds; an unknown attribute set fails
     * @throws Exception when the attribute values cannot be read
     */
    public boolean checkObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) throws Exception {
        for (AttributeRestrictionItem item : items) {
            if (!ModelDefinition.isMetaAttributeSet(item.getAttributeSetName()) && model.findAttributeSet(item.getAttributeSetName()) == null)
                return false;
            Object[] values = object.getNamedAttributeValues(dataSet, model, item.getAttributeSetName(), item.getAttributeName());
            if (!item.accepts(values))
                return false;
        }
        return true;
    }

    /**
     * Selects the objects of a model.
     * @param dataSet the dataset of the model, may be null
     * @param model the model
     * @return the selected objects, in model order
     * @throws Exception when the attribute values cannot be read
     */
    public SpatialInformationObject[] getModelObjects(DataSet dataSet, Model model) throws Exception {
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        ModelDefinition definition = model.getDefinition();
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            if (checkObject(dataSet, definition, object))
                result.add(object);
        }
        return result.toArray(new SpatialInformationObject[0]);
    }

    @Override
    public String toString() {
        return "[AttributeRestriction:model=" + modelId + ",items=" + items + "]";
    }
}
