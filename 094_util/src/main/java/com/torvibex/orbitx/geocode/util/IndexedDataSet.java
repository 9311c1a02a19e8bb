package com.torvibex.orbitx.geocode.util;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SortedObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;

import java.util.ArrayList;

/**
 * The IndexedDataSet represents a dataset where attributes are indexed
 * on demand.
 * The first time an attribute is queried through
 * {@link #getObjects(long, AttributeRestriction)}, an {@link AttributeMap}
 * is created for it and added to the list. Since a simple list is used,
 * lookups of the attribute maps are linear.
 */
public final class IndexedDataSet {

    private DataSetUnit dataSetUnit;
    private ArrayList<AttributeMap> attributeMaps;

    /**
     * Create a new IndexedDataSet
     *
     * @param dataSetUnit the {@link DataSetUnit}
     */
    public IndexedDataSet(DataSetUnit dataSetUnit) {
        this.dataSetUnit = dataSetUnit;
        this.attributeMaps = new ArrayList<AttributeMap>();
    }

    /**
     * Create a new IndexedDataSet (This creates an entire dataset from the
     * models)
     *
     * @param models an Array of models
     */
    public IndexedDataSet(Model[] models) {
        this(DataSetUnit.fromName("IndexedDataSet", models, null));
    }

    /**
     * Create a new IndexedDataSet. The dataset will contain all the objects
     * from the Model, but nothing else
     *
     * @param model The Model
     */
    public IndexedDataSet(Model model) {
        this(new Model[]{model});
    }

    /**
     * Use an attributerestriction-item to get or index a new attribute
     *
     * @param modelId       the id of the model
     * @param restrictItem the restriction item (the attribute to get or
     *                      index)
     * @return the attributemap
     * @throws Exception
     */
    private AttributeMap getOrCreateAttributeMap(long modelId, AttributeRestrictionItem restrictItem) throws Exception {
        // Maps are cached for the dataset's lifetime and found by a linear scan.
        for (AttributeMap attributeMap : attributeMaps) {
            if (attributeMap.matches(modelId, restrictItem)) {
                return attributeMap;
            }
        }

        Model model = dataSetUnit.findModel(modelId);
        if (model == null) {
            throw new RuntimeException("IndexedDataSet : Model " + modelId + " not found");
        }
        ModelDefinition modelDef = model.getDefinition();
        AttributeSetDefinition attributeSetDef = modelDef.findAttributeSet(restrictItem.getAttributeSetName());
        if (attributeSetDef == null) {
            throw new RuntimeException("IndexedDataSet : Attributeset '" + restrictItem.getAttributeSetName() + "' not found in " + modelDef);
        }
        AttributeDefinition attributeDef = attributeSetDef.find(restrictItem.getAttributeName());
        if (attributeDef == null) {
            throw new RuntimeException("IndexedDataSet : Attribute '" + restrictItem.getAttributeName() + "' not found in " + attributeSetDef);
        }

        // Only reached for an unseen model and attribute pair; the new map is cached for later
        // queries.
        AttributeMap attributeMap = new AttributeMap(dataSetUnit, model, attributeSetDef, attributeDef);
        attributeMaps.add(attributeMap);

        return attributeMap;
    }

    /**
     * Perform the intersection between 2 arraylists.
     *
     * @param ar1 first arraylist
     * @param ar2 second arraylist
     * @return the intersection between ar1 and ar2
     */
    private static ArrayList<SpatialInformationObject> intersect(ArrayList<SpatialInformationObject> ar1, ArrayList<SpatialInformationObject> ar2) {
        // A null first list marks the first restriction item, so the second list is returned as
        // is.
        if (ar1 == null) {
            return ar2;
        }
        // An empty list ends the intersection early, and the empty input itself is returned.
        if (ar2.size() == 0) {
            return ar2;
        }
        if (ar1.size() == 0) {
            return ar1;
        }

        ArrayList<SpatialInformationObject> arStart;
        ArrayList<SpatialInformationObject> arEnd;
        // Scan the shorter list and probe the longer one; with 3 and 1000 entries, that is 3
        // lookups.
        if (ar1.size() < ar2.size()) {
            arStart = ar1;
            arEnd = ar2;
        } else {
            arStart = ar2;
            arEnd = ar1;
        }

        ArrayList<SpatialInformationObject> arResult = new ArrayList<>(arStart.size());
        for (int a = 0; a < arStart.size(); a++) {
            SpatialInformationObject sio = arStart.get(a);
            // Membership in the longer list is looked up by object id, so objects match by id
            // rather than by object identity.
            if (SortedObjectList.contains(arEnd, sio.getObjectId())) {
                arResult.add(sio);
            }
        }
        return arResult;
    }


    /**
     * Restrict objects by using the items of an AttributeRestriction. The
     * restriction must contain at least one item.
     *
     * @param modelId     the id of the model
     * @param restriction the attribute restriction items
     * @return the result of the query
     */
    public final SpatialInformationObject[] getObjects(long modelId, AttributeRestriction restriction) throws Exception {
        ModelDefinition modelDef = dataSetUnit.getModelDefinition(modelId);
        if (modelDef == null) {
            throw new RuntimeException("IndexedDataSet : Model " + modelId + " not found");
        }

        ArrayList<SpatialInformationObject> occurrences = null;

        // An empty restriction is rejected, since the loop would leave occurrences null.
        if (restriction.getRestrictionCount() == 0) {
            throw new RuntimeException("IndexedDataSet : No items have been added to the restriction");
        }

        for (int a = 0; a < restriction.getRestrictionCount(); a++) {
            AttributeRestrictionItem restrictItem = restriction.getRestriction(a);
            AttributeMap attributeMap = getOrCreateAttributeMap(modelId, restrictItem);
            // Each item narrows the candidates; on the first pass occurrences is null and takes
            // the first lookup result.
            occurrences = intersect(occurrences, attributeMap.find(restrictItem));
            // Stop once nothing is left; later items are then not looked up, and their maps are
            // not created.
            if (occurrences.size() == 0) {
                break;
            }
        }
        // With a single item, the map lookup alone decides the result and no object is rechecked.
        if (restriction.getRestrictionCount() > 1) {
            //remove all the objects that do not match ALL restrictions
            for (int a = occurrences.size() - 1; a >= 0; a--) {
                // Walking from the end keeps removals from shifting entries not yet visited.
                if (!restriction.checkObject(dataSetUnit, modelDef, occurrences.get(a))) {
                    occurrences.remove(a);
                }
            }
        }

        return occurrences.toArray(new SpatialInformationObject[0]);
    }
}
