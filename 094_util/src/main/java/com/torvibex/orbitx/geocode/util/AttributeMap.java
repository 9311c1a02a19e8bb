package com.torvibex.orbitx.geocode.util;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * The index of one attribute of one model of an {@link IndexedDataSet}: for each value of the
 * attribute, the objects holding it, sorted by object id. Values are ordered and matched as
 * {@link AttributeValue#compare} does, so numbers match numerically and text matches text.
 */
public final class AttributeMap {

    private final DataSetUnit dataSetUnit;
    private final Model model;
    private final AttributeSetDefinition attributeSetDefinition;
    private final AttributeDefinition attributeDefinition;

    /** The objects of each value, each list sorted by object id. */
    private final TreeMap<Object, ArrayList<SpatialInformationObject>> index =
            new TreeMap<Object, ArrayList<SpatialInformationObject>>(AttributeValue::compare);

    /** Every object of the model, sorted by object id. */
    private final ArrayList<SpatialInformationObject> allObjects;

    /**
     * Index an attribute of a model.
     *
     * @param dataSetUnit            the dataset holding the model (for attribute tables)
     * @param model                  the model whose objects are indexed
     * @param attributeSetDefinition the attribute set of the attribute
     * @param attributeDefinition    the attribute
     * @throws Exception when the attribute values cannot be read
     */
    public AttributeMap(DataSetUnit dataSetUnit, Model model, AttributeSetDefinition attributeSetDefinition,
                        AttributeDefinition attributeDefinition) throws Exception {
        this.dataSetUnit = dataSetUnit;
        this.model = model;
        this.attributeSetDefinition = attributeSetDefinition;
        this.attributeDefinition = attributeDefinition;

        /* Sort the objects by id once; the buckets then fill in id order. */
        allObjects = new ArrayList<SpatialInformationObject>(model.listObjects());
        allObjects.sort(Comparator.comparingLong(SpatialInformationObject::getObjectId));

        ModelDefinition modelDefinition = model.getDefinition();
        for (SpatialInformationObject object : allObjects) {
            Object[] values = object.getAttributeValues(dataSetUnit, modelDefinition, attributeSetDefinition, attributeDefinition);
            if (values == null) {
                continue;
            }
            for (Object value : values) {
                if (value == null) {
                    continue;
                }
                ArrayList<SpatialInformationObject> bucket = index.get(value);
                if (bucket == null) {
                    bucket = new ArrayList<SpatialInformationObject>();
                    index.put(value, bucket);
                }
                /* An object with the value in two attribute set rows is listed once. */
                if (bucket.isEmpty() || bucket.get(bucket.size() - 1) != object) {
                    bucket.add(object);
                }
            }
        }
    }

    /**
     * Tests whether this map indexes the attribute that a restriction item names, in a model.
     * The names are resolved as the model definition resolves them (any case, user names).
     *
     * @param modelId      the id of the model
     * @param restrictItem the restriction item
     * @return true for the same model, attribute set and attribute
     */
    public boolean matches(long modelId, AttributeRestrictionItem restrictItem) {
        if (model.getId() != modelId) {
            return false;
        }
        AttributeSetDefinition set = model.getDefinition().findAttributeSet(restrictItem.getAttributeSetName());
        if (set != attributeSetDefinition) {
            return false;
        }
        return set.find(restrictItem.getAttributeName()) == attributeDefinition;
    }

    /**
     * Find the objects that a restriction item selects.
     *
     * @param restrictItem the restriction item on the indexed attribute
     * @return the objects, sorted by object id
     * @throws Exception when the attribute values cannot be read
     */
    public ArrayList<SpatialInformationObject> find(AttributeRestrictionItem restrictItem) throws Exception {
        AttributeRestriction single = new AttributeRestriction(model.getId());
        single.add(restrictItem);

        /* An "IN" item without patterns takes its candidates from the index, one bucket a value
           in the attribute's type; patterns and comparisons test every object. */
        ArrayList<SpatialInformationObject> candidates = allObjects;
        if (isValueLookup(restrictItem)) {
            TreeMap<Long, SpatialInformationObject> found = new TreeMap<Long, SpatialInformationObject>();
            for (Object value : restrictItem.getAllowedValues()) {
                Object key = AttributeValue.convert(value, attributeDefinition.getType(), null);
                ArrayList<SpatialInformationObject> bucket = (key == null) ? null : index.get(key);
                if (bucket != null) {
                    for (SpatialInformationObject object : bucket) {
                        found.put(object.getObjectId(), object);
                    }
                }
            }
            candidates = new ArrayList<SpatialInformationObject>(found.values());
        }

        /* Each candidate is tested as the restriction tests it, so the index only narrows. */
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        for (SpatialInformationObject object : candidates) {
            if (single.checkObject(dataSetUnit, model.getDefinition(), object)) {
                result.add(object);
            }
        }
        return result;
    }

    /**
     * Tests whether an item is a plain "IN" lookup: its description is that of the same values
     * asked for with the operator "IN" and no patterns.
     */
    private static boolean isValueLookup(AttributeRestrictionItem restrictItem) {
        if (restrictItem.getPatternSearch()) {
            return false;
        }
        AttributeRestrictionItem lookup = new AttributeRestrictionItem(restrictItem.getAttributeSetName(),
                restrictItem.getAttributeName(), restrictItem.getAllowedValues());
        return lookup.toString().equals(restrictItem.toString());
    }

    @Override
    public String toString() {
        return "[AttributeMap:model=" + model.getId() + ",attribute=" + attributeSetDefinition.getName() + "."
                + attributeDefinition.getName() + ",values=" + index.size() + "]";
    }
}
