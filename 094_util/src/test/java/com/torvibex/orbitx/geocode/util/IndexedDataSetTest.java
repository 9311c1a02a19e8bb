/*
 * Checks that an indexed dataset selects the objects of a model by attribute restrictions and
 * returns them in ascending id order. Each test starts from a fresh six-object model inserted in
 * descending id order, so sorted results show that the dataset orders them itself. A helper builds
 * a restriction from items, asks the dataset for model 1 and reduces the answer to ids. Several
 * items must all hold, and unknown names or an empty restriction raise a runtime exception.
 */
package com.torvibex.orbitx.geocode.util;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Restricting an indexed dataset: six wells, added in the order of ids 6 to 1, of kind oil (ids
 * 1, 4), gas (2, 5) or water (3, 6), with a depth (a number) of ten times the id.
 */
class IndexedDataSetTest {

    /**
     * Indexed by id % 3, so ids 1 and 4 get oil, 2 and 5 gas, 3 and 6 water.
     */
    private static final String[] KINDS = {"water", "oil", "gas"};

    /**
     * Rebuilt before each test, so no test sees another's state.
     */
    private IndexedDataSet dataSet;

    @BeforeEach
    void createDataSet() {
        // Set id 1, named Attributes; the tests name it and its fields in either case.
        AttributeSetDefinition set = AttributeSetDefinition.create(1, "Attributes", null,
                Arrays.asList(new AttributeDefinition("Kind", "", 8, null), new AttributeDefinition("Depth", "", 4, null)));
        ModelDefinition definition = ModelDefinition.create(1, "Wells", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[]{set});
        Model model = Model.create(definition);
        // Counts down, so insertion order is the reverse of id order.
        for (int id = 6; id >= 1; id--) {
            // Depth is stored as an Integer; id 3, for example, gets "water" and 30.
            AttributeSet values = AttributeSet.create(set, 1, new Object[]{KINDS[id % 3], Integer.valueOf(id * 10)}, true);
            model.addObject(SpatialInformationObject.create(id,
                    SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(id, id)), values), true);
        }
        // Built only after all six objects are added.
        dataSet = new IndexedDataSet(model);
    }

    /**
     * The restriction and getObjects both use id 1, the id of the model definition and the
     * attribute set; no items give an empty restriction.
     */
    private long[] find(AttributeRestrictionItem... items) throws Exception {
        AttributeRestriction restriction = new AttributeRestriction(1);
        for (AttributeRestrictionItem item : items) {
            restriction.add(item);
        }
        SpatialInformationObject[] objects = dataSet.getObjects(1, restriction);
        long[] ids = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = objects[i].getObjectId();
        }
        return ids;
    }

    @Test
    void valuesSelectObjectsInIdOrder() throws Exception {
        // oil or gas give 1, 2, 4, 5, sorted although inserted as 5, 4, 2, 1.
        assertArrayEquals(new long[]{1, 2, 4, 5}, find(new AttributeRestrictionItem("Attributes", "Kind", new Object[]{"oil", "gas"})));
        // water or coal give 3 and 6; Depth "30" matches only the Integer 30 of id 3; the
        // intersection leaves 3.
        assertArrayEquals(new long[]{3}, find(new AttributeRestrictionItem("attributes", "kind", new Object[]{"water", "coal"}),
                new AttributeRestrictionItem("Attributes", "Depth", new Object[]{"30"})), "items intersect; text asks a number");
        // coal matches nothing, so the intersection is empty although Depth 30 matches id 3.
        assertArrayEquals(new long[0], find(new AttributeRestrictionItem("Attributes", "Kind", new Object[]{"coal"}),
                new AttributeRestrictionItem("Attributes", "Depth", new Object[]{Integer.valueOf(30)})));
    }

    @Test
    void patternsAndComparisonsAreNotValueLookups() throws Exception {
        // With the flag set, "*A*" matches gas and water, which hold an a, but not oil, so the
        // pattern ignores case.
        assertArrayEquals(new long[]{2, 3, 5, 6}, find(new AttributeRestrictionItem("Attributes", "Kind", new Object[]{"*A*"}, true)));
        // Depths 40, 50 and 60 pass >= 40, giving ids 4 to 6.
        assertArrayEquals(new long[]{4, 5, 6}, find(new AttributeRestrictionItem("Attributes", "Depth", ">=", new Object[]{Integer.valueOf(40)}, false)));
        // oil (ids 1 and 4) meets depth > 10 (ids 2 to 6) only at 4.
        assertArrayEquals(new long[]{4}, find(new AttributeRestrictionItem("Attributes", "Kind", new Object[]{"oil"}),
                new AttributeRestrictionItem("Attributes", "Depth", ">", new Object[]{Integer.valueOf(10)}, false)));
    }

    @Test
    void unknownNamesAndEmptyRestrictionsFail() {
        // An empty restriction fails rather than returning every well.
        assertThrows(RuntimeException.class, () -> find());
        assertThrows(RuntimeException.class, () -> find(new AttributeRestrictionItem("Attributes", "Colour", new Object[]{"red"})));
        assertThrows(RuntimeException.class, () -> find(new AttributeRestrictionItem("Other", "Kind", new Object[]{"oil"})));
        // A model id other than 1 fails.
        assertThrows(RuntimeException.class, () -> dataSet.getObjects(7, new AttributeRestriction(7)));
    }
}
