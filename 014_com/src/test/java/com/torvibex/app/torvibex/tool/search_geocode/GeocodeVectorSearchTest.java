/*
 * Writes a one-pole OVF with a null CRS and opens it in a TestMaps client whose component is the
 * desktop's 2D viewport. It then searches for the pole's name through
 * GeocodeManager.VectorControl. The single result carries no CRS and keeps the pole's own x
 * coordinate.
 */
package com.torvibex.app.torvibex.tool.search_geocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.uif.util.UIFDesktop;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search box on the open vector datasets: a dataset whose description names no CRS (as a
 * spatial-SQL dataset) is searched too, its objects found in its own coordinates.
 */
class GeocodeVectorSearchTest {

    @TempDir
    Path dir;

    @Test
    void findsTheObjectsOfADataSetWithoutCRS() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Name", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model poles = Model.create(definition);
        poles.addObject(TestMaps.point(1, 100, 50, new AttributeSet(1, 1, new Object[] {"P7"})), true);
        // The null CRS leaves the written dataset description without a CRS.
        String file = TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), null, poles);

        try (TestMaps map = new TestMaps()) {
            UIFDesktop desktop = new UIFDesktop();
            desktop.setViewportComponent2D(map.component);
            map.client.openDataSet(file);
            // The query "p7" finds the attribute value "P7", so the match ignores case.
            ArrayList<GeocodeResult> found = new GeocodeManager.VectorControl(desktop).loadGeocode("p7", null, null);
            assertEquals(1, found.size());
            // The coordinate has no CRS, and its x of 100 equals the stored value without any
            // transformation.
            assertNull(found.get(0).getCoordinate().getCRS());
            assertEquals(100, found.get(0).getCoordinate().getCoordinate().getX(), 1e-9);
        }
    }
}
