/*
 * Exercises how the dataset layer selects objects: attribute restrictions passed to getObjects,
 * lists of object ids, restricted model iterators, merged datasets, the ObjectFilter classes
 * applied through the filter helper, and object operations. Each test starts from the six wells
 * built in createDataSet, so every expected id can be worked out from the id alone: the kind is
 * KINDS[id % 3] and the depth is ten times the id. Id arrays are compared in order, so the order
 * in which objects come back is checked as well.
 */
package com.torvibex.orbit.core.dataset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.AttributeFilter;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.filter.ext.DataSetNameFilter;
import com.torvibex.orbit.core.filter.ext.InvertFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectList;
import com.torvibex.orbit.core.object.ObjectRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.operation.ObjectOperation;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Filtering the objects of an in-memory dataset: six wells at (id, id), of kind oil (ids 1, 4),
 * gas (2, 5) or water (3, 6), with a depth of ten times the id.
 */
class DataSetFilterTest {

    /**
     * Indexed by id % 3: id 1 gives "oil", 2 "gas", 3 "water" (3 % 3 is 0), and then the cycle
     * repeats from 4.
     */
    private static final String[] KINDS = {"water", "oil", "gas"};

    private DataSetUnit dataSet;

    @BeforeEach
    void createDataSet() {
        // A fresh dataset is built before each test with model id 1 and ids 1 to 6, so nothing one
        // test changes leaks into another.
        dataSet = wells("Wells", 1, 1, 6);
    }

    /* A dataset of wells with ids first to last in a model with an id. */
    private static DataSetUnit wells(String name, long modelId, int first, int last) {
        // The type numbers follow the scheme of OrbitSQL.getSQLType: Kind is 8 (text) and Depth is
        // 4 (four-byte integer), which is why depths are passed as Integer.
        AttributeSetDefinition set = AttributeSetDefinition.create(1, "Attributes", null,
                Arrays.asList(new AttributeDefinition("Kind", "", 8, null), new AttributeDefinition("Depth", "", 4, null)));
        ModelDefinition definition = ModelDefinition.create(modelId, "Wells", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] {set});
        Model model = Model.create(definition);
        for (int id = first; id <= last; id++) {
            // For id 3 the values are "water" and 30.
            AttributeSet values = AttributeSet.create(set, 1, new Object[] {KINDS[id % 3], Integer.valueOf(id * 10)}, true);
            // Each point lies at (id, id), so a box from 0.5 to 3.5 holds exactly wells 1, 2 and
            // 3.
            model.addObject(SpatialInformationObject.create(id,
                    SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(id, id)), values), true);
        }
        return DataSetUnit.fromName(name, new Model[] {model}, null);
    }

    /**
     * Keeps the order of the given array, so that assertArrayEquals also checks the order of the
     * results.
     */
    private static long[] ids(SpatialInformationObject[] objects) {
        long[] ids = new long[objects.length];
        for (int i = 0; i < objects.length; i++)
            ids[i] = objects[i].getObjectId();
        return ids;
    }

    /**
     * Builds one item on Attributes.Kind. The values given to the item are alternatives, and
     * pattern asks for them to be matched with wildcards.
     */
    private static AttributeRestriction kindRestriction(Object[] kinds, boolean pattern) {
        AttributeRestriction restriction = new AttributeRestriction(1);
        restriction.add(new AttributeRestrictionItem("Attributes", "Kind", kinds, pattern));
        return restriction;
    }

    /* The ids of the objects of the dataset passing a filter, as a dataset group applies it. */
    private long[] filter(ObjectFilter filter) {
        ArrayList<SpatialInformationObject> passed = new ArrayList<SpatialInformationObject>();
        filter.initialize(dataSet);
        try {
            if (filter.filterDataSet(dataSet)) {
                for (ModelDefinition definition : dataSet.getModelDefinitions()) {
                    if (!filter.filterModel(dataSet, definition))
                        continue;
                    Model model = dataSet.findModel(definition.getId());
                    for (int i = 0; i < model.getObjectCount(); i++)
                        if (filter.filterObject(dataSet, definition, model.getObject(i)))
                            passed.add(model.getObject(i));
                }
            }
        } finally {
            filter.close();
        }
        return ids(passed.toArray(new SpatialInformationObject[0]));
    }

    @Test
    void attributeRestrictionSelectsByValue() throws Exception {
        assertArrayEquals(new long[] {1, 4}, ids(dataSet.getObjects(1, kindRestriction(new Object[] {"oil"}, false), null)));
        // Two values in one item match either value: the oil wells 1 and 4 plus the gas wells 2
        // and 5.
        assertArrayEquals(new long[] {1, 2, 4, 5},
                ids(dataSet.getObjects(1, kindRestriction(new Object[] {"gas", "oil"}, false), null)));
        // The pattern "*a*" matches "gas" and "water" but not "oil".
        assertArrayEquals(new long[] {2, 3, 5, 6}, ids(dataSet.getObjects(1, kindRestriction(new Object[] {"*a*"}, true), null)),
                "a pattern search matches wildcards");
        AttributeRestriction every = new AttributeRestriction(1);
        every.add(new AttributeRestrictionItem("Attributes", "Kind", new Object[] {"*"}));
        assertArrayEquals(new long[] {1, 2, 3, 4, 5, 6}, ids(dataSet.getObjects(1, every, null)),
                "a value with wildcards is a pattern without asking for a pattern search");
        // A value that matches nothing gives an empty array, not null.
        assertArrayEquals(new long[0], ids(dataSet.getObjects(1, kindRestriction(new Object[] {"coal"}, false), null)));
        assertArrayEquals(new long[0], ids(dataSet.getObjects(7, kindRestriction(new Object[] {"oil"}, false), null)),
                "an unknown model gives no objects");
    }

    @Test
    void numberRestrictionAndUnknownSet() throws Exception {
        AttributeRestriction depth = new AttributeRestriction(1);
        // The depth values 30 and 60 belong to wells 3 and 6.
        depth.add(new AttributeRestrictionItem("Attributes", "Depth", new Object[] {Integer.valueOf(30), Integer.valueOf(60)}));
        assertArrayEquals(new long[] {3, 6}, ids(dataSet.getObjects(1, depth, null)));
        AttributeRestriction range = new AttributeRestriction(1);
        // Two items in one restriction must both hold: depth at least 20 and below 50 leaves
        // depths 20, 30 and 40, which are wells 2, 3 and 4.
        range.add(new AttributeRestrictionItem("Attributes", "Depth", ">=", new Object[] {Integer.valueOf(20)}, false));
        range.add(new AttributeRestrictionItem("Attributes", "Depth", "<", new Object[] {Integer.valueOf(50)}, false));
        assertArrayEquals(new long[] {2, 3, 4}, ids(dataSet.getObjects(1, range, null)), "comparisons bound a range");
        assertArrayEquals(new long[] {1, 2, 4, 5, 6}, filter(new AttributeFilter("Wells", 1, "Attributes", "Depth", "<>",
                new Object[] {Integer.valueOf(30)})));
        AttributeRestriction unknown = new AttributeRestriction(1);
        // An unknown attribute set matches nothing and raises no error.
        unknown.add(new AttributeRestrictionItem("NoSuchSet", "Kind", new Object[] {"oil"}));
        assertArrayEquals(new long[0], ids(dataSet.getObjects(1, unknown, null)));
    }

    @Test
    void givenMergedModelJoinsSourceModelsOfOtherIds() throws Exception {
        // Model id 3 differs from the id 1 of the first dataset, and ids 7 and 8 continue after
        // its ids.
        DataSetUnit other = wells("Other", 3, 7, 8);
        // The source model ids pair with the datasets by position: model 1 of dataSet and model 3
        // of other together form merged model 5.
        MergedModel model = new MergedModel(5, new DataSet[] {dataSet, other}, new long[] {1, 3});
        MergedDataSet merged = new MergedDataSet(new DataSetDescription("All"), DataSetPermissions.NO_EDITING,
                new MergedModel[] {model}, null);
        assertEquals(1, merged.getModelDefinitions().length);
        assertEquals(5, merged.getModelDefinitions()[0].getId());
        assertEquals(1, dataSet.getModelDefinitions()[0].getId(), "the source definition keeps its id");
        // Six wells from the first source plus two from the second.
        assertEquals(8, merged.getObjectCount());
        assertEquals(-1, merged.getModelObjectCount(1), "the source ids are not merged ids");
        // Ids 1 and 4 are oil in the first source; in the second, 7 % 3 is 1, which is oil, and 8
        // % 3 is 2, which is gas.
        assertArrayEquals(new long[] {1, 4, 7}, ids(merged.getObjects(5, kindRestriction(new Object[] {"oil"}, false), null)));
        ModelIterator iterator = merged.getModelContent(5);
        ArrayList<SpatialInformationObject> found = new ArrayList<SpatialInformationObject>();
        Model block;
        // Blocks are read until nextBlock returns null, and the objects come back in source order.
        while ((block = iterator.nextBlock()) != null)
            for (int i = 0; i < block.getObjectCount(); i++)
                found.add(block.getObject(i));
        iterator.close();
        assertArrayEquals(new long[] {1, 2, 3, 4, 5, 6, 7, 8}, ids(found.toArray(new SpatialInformationObject[0])));
        assertEquals("2", merged.getResourceInfo().getProperty("DataSetCount"));
        // The second source has no model 1, so the pairing with id 1 fails.
        assertThrows(IllegalArgumentException.class, () -> new MergedModel(5, new DataSet[] {other}, new long[] {1}),
                "a source without the model is refused");
    }

    @Test
    void objectIdsFollowTheRequestedOrderAndSkipMissingOnes() throws Exception {
        // Results follow the order of the requested ids, and the unknown id 99 is skipped rather
        // than reported.
        assertArrayEquals(new long[] {3, 1}, ids(dataSet.getObjects(1, new long[] {3, 99, 1}, null)));
    }

    @Test
    void restrictedModelCombinesIdAndAttributeRestrictions() throws Exception {
        // Both restrictions apply: of ids 1 to 3, well 2 is gas and drops out, which leaves oil
        // well 1 and water well 3.
        ModelIterator iterator = dataSet.getModel(1, ObjectIdRestriction.create(new long[] {1, 2, 3}), null,
                kindRestriction(new Object[] {"oil", "water"}, false), false, false, null);
        ArrayList<SpatialInformationObject> found = new ArrayList<SpatialInformationObject>();
        Model block;
        while ((block = iterator.nextBlock()) != null)
            for (int i = 0; i < block.getObjectCount(); i++)
                found.add(block.getObject(i));
        iterator.close();
        assertArrayEquals(new long[] {1, 3}, ids(found.toArray(new SpatialInformationObject[0])));
        // For an unknown model the call returns null, not an empty iterator.
        assertNull(dataSet.getModel(5, null, null, null, false, false, null));
    }

    @Test
    void objectFiltersSelectByAreaAttributeAndDataSet() {
        assertArrayEquals(new long[] {1, 2, 3}, filter(new AreaFilter(0.5, 0.5, 3.5, 3.5)));
        AttributeFilter gas = new AttributeFilter("Wells", 1, "Attributes", "Kind", new Object[] {"gas"});
        assertArrayEquals(new long[] {2, 5}, filter(gas));
        assertArrayEquals(new long[0], filter(new AttributeFilter("Other", 1, "Attributes", "Kind", new Object[] {"gas"})),
                "a filter of another dataset passes nothing");
        // With 1, the test expects the intersection of the box {1, 2, 3} and gas {2, 5}, which is
        // {2}.
        assertArrayEquals(new long[] {2}, filter(new CombinedObjectFilter(1,
                new ObjectFilter[] {new AreaFilter(0.5, 0.5, 3.5, 3.5), gas})));
        // With 2, the test expects the union of the same sets, {1, 2, 3, 5}.
        assertArrayEquals(new long[] {1, 2, 3, 5}, filter(new CombinedObjectFilter(2,
                new ObjectFilter[] {new AreaFilter(0.5, 0.5, 3.5, 3.5), gas})));
        assertArrayEquals(new long[] {1, 3, 4, 6}, filter(new InvertFilter(gas)));
        // Lower-case "wells" still matches the dataset "Wells", so the name comparison ignores
        // case.
        assertArrayEquals(new long[] {1, 2, 3, 4, 5, 6}, filter(new DataSetNameFilter("wells")));
        assertArrayEquals(new long[0], filter(new DataSetNameFilter("Roads")));
        // "OI*" matches "oil" despite the case difference, which picks wells 1 and 4.
        assertArrayEquals(new long[] {1, 4}, filter(new AttributeSetCombinationFilter("Wells", 1,
                new com.torvibex.orbit.core.filter.ext.AttributeRestriction("Attributes", "Kind", "IN", new Object[] {"OI*"}))),
                "a text with wildcards in a set restriction matches as a pattern");
        // The meta attribute set exposes the object id as an attribute, so a filter can select
        // well 4 by id.
        assertArrayEquals(new long[] {4}, filter(new AttributeFilter("Wells", 1, ModelDefinition.META_ATTRIBUTESET_NAME,
                "{ObjectId}", new Object[] {Long.valueOf(4)})));
    }

    @Test
    void objectOperationSeesOnlyTheRestrictedObjects() throws Exception {
        // The list made in startObjectProcessing is the state passed to each processObjects call.
        // stopObjectProcessing returns that list, and runObjectOperation hands it back as its
        // result.
        ObjectOperation collect = new ObjectOperation() {
            public Object startObjectProcessing(DataSet set, ModelDefinition definition, Object[] arguments) {
                return new ArrayList<Long>();
            }

            @SuppressWarnings("unchecked")
            public boolean processObjects(DataSet set, ModelDefinition definition, ObjectList objects, Object[] arguments, Object state) {
                for (int i = 0; i < objects.getObjectCount(); i++)
                    ((List<Long>)state).add(Long.valueOf(objects.getObject(i).getObjectId()));
                return false;
            }

            public Object stopObjectProcessing(DataSet set, ModelDefinition definition, Object[] arguments, Object state) {
                return state;
            }
        };
        // The restrictions in the list must all hold: oil or gas gives {1, 2, 4, 5}, and the id
        // list keeps only 2 and 4 of these.
        List<ObjectRestriction> restrictions = new ArrayList<ObjectRestriction>();
        restrictions.add(kindRestriction(new Object[] {"oil", "gas"}, false));
        restrictions.add(ObjectIdRestriction.create(new long[] {2, 3, 4}));
        Object result = dataSet.runObjectOperation(1, restrictions, null, collect, null);
        assertEquals(Arrays.asList(Long.valueOf(2), Long.valueOf(4)), result);
    }
}
