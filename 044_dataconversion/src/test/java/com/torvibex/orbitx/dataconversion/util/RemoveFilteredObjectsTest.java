/*
 * Reads three GeoJSON points into a DataSetUnit and applies RemoveFilteredObjects with the area
 * 0..5, once removing the unselected objects and once the selected ones. The change returned by
 * the first run is applied as an undo, and the test checks that it restores the original model
 * array itself, not only its counts.
 */
package com.torvibex.orbitx.dataconversion.util;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.tool.extension.ExtensionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Removing the objects on one side of a filter, and undoing it.
 */
class RemoveFilteredObjectsTest {

    @TempDir
    Path dir;

    @Test
    void removesOneSideOfTheFilterAndUndoes() throws Exception {
        // Finds the GeoJSON driver through its registered extension.
        ExtensionManager.initialize();
        Path file = Files.write(dir.resolve("points.geojson"), ("{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.0,1.0]},\"properties\":{}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[2.0,2.0]},\"properties\":{}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.0,9.0]},\"properties\":{}}]}")
            .getBytes(StandardCharsets.UTF_8));
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file.toString());
        Model[] models = dataSet.getModels();
        // The unit is passed as unit, dataset and group alike in the calls below, which the change
        // signature accepts.
        DataSetUnit unit = new DataSetUnit("points", models, Legend.create());
        AreaFilter inside = new AreaFilter(0, 0, 5, 5);

        // Unselected objects go: the two points in the area stay.
        DataSetChange undo = new RemoveFilteredObjects(inside, false).change(unit, unit, unit);
        assertEquals(2, unit.getModels()[0].getObjectCount());
        undo.change(unit, unit, unit);
        // assertSame holds because change builds new models and leaves the previous array
        // untouched for SetModels to put back.
        assertSame(models, unit.getModels());
        assertEquals(3, unit.getModels()[0].getObjectCount());

        // Selected objects go: the point outside stays.
        new RemoveFilteredObjects(inside, true).change(unit, unit, unit);
        // The survivor is the point at (9,9), so its bounds start at x=9.
        assertEquals(9.0, unit.getModels()[0].getObject(0).getSpatialObject().getBounds().getMinX());
        assertEquals(1, unit.getModels()[0].getObjectCount());
        dataSet.close();
    }
}
