/*
 * Builds three poles and two square districts with a gap between x 50 and 55, then runs
 * SpatialJoin.join twice. With distance 0 only containment counts. With distance 5 the nearest
 * district within reach is taken and every district within reach is counted. Results are read from
 * the join attribute set of the returned objects, whose order follows the input poles.
 */
package com.torvibex.app.torvibex.tool.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

import org.junit.jupiter.api.Test;

/**
 * The spatial join: each target object takes the attributes of the nearest join object it meets
 * or that lies within the search distance.
 */
class SpatialJoinTest {

    /**
     * Reads one attribute by name from the JOIN_SET_NAME set of the object at the given index.
     */
    private static Object joined(Model model, int index, String name) {
        ModelDefinition definition = model.getDefinition();
        return model.getObject(index).getAttribute(definition, SpatialJoin.JOIN_SET_NAME, name);
    }

    @Test
    void objectsTakeTheAttributesOfTheAreaTheyLieInOrNear() {
        // Pole 1 at (10, 10) lies inside West, pole 2 at (53, 10) lies in the gap, and pole 3 at
        // (200, 10) is far from both districts.
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        poles.addObject(TestMaps.point(1, 10, 10), true);
        poles.addObject(TestMaps.point(2, 53, 10), true);
        poles.addObject(TestMaps.point(3, 200, 10), true);
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("District", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Districts", CoordinateModel.CM_2D, 6, ModelDefinition.AREA);
        definition.addAttributeSet(set);
        Model districts = Model.create(definition);
        // West spans x 0..50 and East spans x 55..100, both over y 0..50.
        districts.addObject(TestMaps.area(4, new double[] {0, 0, 50, 0, 50, 50, 0, 50}, new AttributeSet(1, 1, new Object[] {"West"})),
                true);
        districts.addObject(TestMaps.area(5, new double[] {55, 0, 100, 0, 100, 50, 55, 50},
                new AttributeSet(1, 1, new Object[] {"East"})), true);

        /* Only inside: pole 1 lies in West; pole 2 lies in the gap between the districts. */
        Model inside = SpatialJoin.join(new Model[] {poles}, new Model[] {districts}, 0, null)[0];
        // Pole 1 gets West, the ID 4 of that district and a distance of 0.0; pole 2 touches
        // neither district, so District is null and the count is 0.
        assertEquals("West", joined(inside, 0, "District"));
        assertEquals(4L, joined(inside, 0, SpatialJoin.ATTRIBUTE_OBJECT_ID));
        assertEquals(0.0, joined(inside, 0, SpatialJoin.ATTRIBUTE_DISTANCE));
        assertNull(joined(inside, 1, "District"));
        assertEquals(0, joined(inside, 1, SpatialJoin.ATTRIBUTE_COUNT));

        /* Within 5: pole 2 (3 from West, 2 from East) takes the nearest, East, and counts both. */
        Model near = SpatialJoin.join(new Model[] {poles}, new Model[] {districts}, 5, null)[0];
        // Pole 2 at x 53 is 53 - 50 = 3 from West and 55 - 53 = 2 from East; both are within 5, so
        // the count is 2 and the nearer district, East, is taken with a distance of 2.0.
        assertEquals("East", joined(near, 1, "District"));
        assertEquals(2, joined(near, 1, SpatialJoin.ATTRIBUTE_COUNT));
        assertEquals(2.0, (Double) joined(near, 1, SpatialJoin.ATTRIBUTE_DISTANCE), 1e-9);
        // Pole 3 is 100 from East, beyond the distance of 5, so it gets no district.
        assertNull(joined(near, 2, "District"));
        /* The poles themselves are unchanged copies. */
        SpatialInformationObject pole = near.getObject(2);
        assertEquals(3L, pole.getObjectId());
        // The ID and coordinates of pole 3 are the same as in the input.
        assertEquals(200, pole.getSpatialObject().listCoordinates()[0].getX(), 1e-9);
    }
}
