package com.torvibex.app.torvibex.tool.search_geocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Searching a location by its distance along a reference line: the line is chosen by its ID, the
 * distance is walked along it and the point found is returned with a small extent around it.
 */
class GeocodeLinearRefTest {

    @TempDir
    Path dir;

    @Test
    void findsThePointAtADistanceAlongTheChosenLine() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("ID", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Roads", CoordinateModel.CM_2D, 5, ModelDefinition.LINE);
        definition.addAttributeSet(set);
        Model roads = Model.create(definition);
        roads.addObject(TestMaps.line(1, new double[] {500000, 5700000, 500100, 5700000}, new AttributeSet(1, 1, new Object[] {"R1"})),
                true);
        /* R2 runs north 100, then east 200. */
        roads.addObject(TestMaps.line(2, new double[] {500000, 5700100, 500000, 5700200, 500200, 5700200},
                new AttributeSet(1, 1, new Object[] {"R2"})), true);
        String file = TestMaps.writeDataSet(dir.resolve("roads.ovf").toString(), "32631", roads);

        GeocodeLinearRef search = new GeocodeLinearRef(file);
        assertTrue(search.showSecondField());
        /* Two lines: no single value to propose. */
        assertNull(search.hasOneAttributeValue());

        ArrayList<GeocodeResult> found = search.loadGeocode("150", "R2", null);
        assertEquals(1, found.size());
        double[] xy = {found.get(0).getCoordinate().getCoordinate().getX(), found.get(0).getCoordinate().getCoordinate().getY()};
        assertEquals(500050, xy[0], 0.5);
        assertEquals(5700200, xy[1], 0.5);

        /* A negative or unreadable distance finds nothing; beyond the end of the line no location is found. */
        assertNull(search.loadGeocode("-5", "R2", null));
        assertNull(search.loadGeocode("far", "R2", null));
        assertTrue(search.loadGeocode("400", "R2", null).isEmpty());
    }
}
