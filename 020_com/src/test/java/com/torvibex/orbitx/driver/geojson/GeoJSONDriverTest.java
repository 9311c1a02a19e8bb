/*
 * Exercises the GeoJSON driver through ResourceDataSet alone. ExtensionManager.initialize runs
 * once before all tests so that the driver is registered, then each test writes GeoJSON text into
 * a temporary directory and reads it as an array of models. Features are grouped into models named
 * Points, Lines and Areas. A feature's id becomes the _feature_id attribute and its properties
 * become attributes of the "Attributes" set. The round-trip test saves the models to a new file
 * and reads that file back through the same checks. The other tests cover a feature without
 * properties and a MultiPolygon, which must fail.
 */
package com.torvibex.orbitx.driver.geojson;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.extension.ExtensionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads and writes GeoJSON files through the resource data-set, with the driver found the way the
 * program finds it: through its registered extension.
 */
class GeoJSONDriverTest {

    /**
     * Holds one feature of each geometry kind: a 3D point with two properties, a line of three
     * positions, and a polygon whose single ring repeats its first position at the end (five
     * positions for a square).
     */
    private static final String COLLECTION = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"id\":\"p1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85,12.5]},"
            + "\"properties\":{\"name\":\"Tower\",\"kind\":\"landmark\"}},"
            + "{\"type\":\"Feature\",\"id\":\"l1\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[4.0,50.0,0.0],[4.5,50.5,0.0],[5.0,50.0,0.0]]},"
            + "\"properties\":{\"name\":\"Road\"}},"
            + "{\"type\":\"Feature\",\"id\":\"a1\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0.0,0.0,0.0],[1.0,0.0,0.0],[1.0,1.0,0.0],[0.0,1.0,0.0],[0.0,0.0,0.0]]]},"
            + "\"properties\":{\"name\":\"Park\"}}]}";

    @TempDir
    Path dir;

    @BeforeAll
    static void registerExtensions() {
        ExtensionManager.initialize();
    }

    /**
     * Writes the text as UTF-8 and returns the path that Files.write gives back.
     */
    private Path file(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Finds a model by its definition's name, so the tests do not depend on the order of the
     * models in the array. A missing name fails the test and names the model.
     */
    private static Model model(Model[] models, String name) {
        for (Model model : models)
            if (model.getDefinition().hasName(name))
                return model;
        throw new AssertionError("No model '" + name + "'");
    }

    /** Checks the three models read from the collection above. */
    private static void checkModels(Model[] models) {
        // There are exactly three models, one per geometry kind, each holding its one feature.
        assertEquals(3, models.length);
        Model points = model(models, "Points");
        Model lines = model(models, "Lines");
        Model areas = model(models, "Areas");
        assertEquals(1, points.getObjectCount());
        assertEquals(1, lines.getObjectCount());
        assertEquals(1, areas.getObjectCount());

        SpatialInformationObject object = points.getObject(0);
        Coordinate coordinate = ((SpatialPoint) object.getSpatialObject()).getCoordinate(0);
        assertEquals(4.35, coordinate.getX(), 1e-9);
        assertEquals(50.85, coordinate.getY(), 1e-9);
        assertEquals(12.5, coordinate.getZ(), 1e-9);
        // The GeoJSON id is not a property, but it is read under the same attribute set as
        // _feature_id.
        assertEquals("p1", object.getAttribute(points.getDefinition(), "Attributes", "_feature_id"));
        assertEquals("Tower", object.getAttribute(points.getDefinition(), "Attributes", "name"));
        assertEquals("landmark", object.getAttribute(points.getDefinition(), "Attributes", "kind"));

        SpatialLine line = (SpatialLine) lines.getObject(0).getSpatialObject();
        // The three LineString positions stay as three coordinates in the first part of the path.
        assertEquals(3, line.getPath().getPart(0).getCoordinateCount());
        assertEquals("Road", lines.getObject(0).getAttribute(lines.getDefinition(), "Attributes", "name"));
        assertTrue(areas.getObject(0).getSpatialObject() instanceof SpatialArea);
    }

    @Test
    void readsAndWritesFeatureCollection() throws Exception {
        Path input = file("sample.geojson", COLLECTION);
        // getModelBuffer reads the whole file into models.
        Model[] models = new ResourceDataSet(input.toString()).getModelBuffer();
        checkModels(models);

        // Saving writes the models back as GeoJSON, which reads back to the same content.
        Path output = dir.resolve("copy.geojson");
        new ResourceDataSet(output.toString()).setModelBuffer(models, true);
        // Once saving returns, no copy.geojson.part file is left next to the output.
        assertFalse(Files.exists(dir.resolve("copy.geojson.part")));
        checkModels(new ResourceDataSet(output.toString()).getModelBuffer());
    }

    @Test
    void readsFeaturesWithoutProperties() throws Exception {
        // The second feature has no "properties" key at all, and both points have only two
        // coordinates.
        Path input = file("bare.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"id\":\"p1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.0,2.0]},"
                + "\"properties\":{\"name\":\"Tower\"}},"
                + "{\"type\":\"Feature\",\"id\":\"p2\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[3.0,4.0]}}]}");
        Model points = model(new ResourceDataSet(input.toString()).getModelBuffer(), "Points");
        assertEquals(2, points.getObjectCount());
        assertEquals("Tower", points.getObject(0).getAttribute(points.getDefinition(), "Attributes", "name"));
        // Objects keep the order of the features in the file, so index 1 is p2.
        assertEquals("p2", points.getObject(1).getAttribute(points.getDefinition(), "Attributes", "_feature_id"));
        // A property that is absent reads as null, not as an empty string.
        assertNull(points.getObject(1).getAttribute(points.getDefinition(), "Attributes", "name"));
    }

    @Test
    void rejectsMultiPolygons() throws Exception {
        Path input = file("multi.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiPolygon\",\"coordinates\":"
                + "[[[[0,0],[1,0],[1,1],[0,0]]]]},\"properties\":{}}]}");
        ResourceDataSet dataSet = new ResourceDataSet(input.toString());
        // The constructor succeeds; the error only comes when the models are read.
        RuntimeException error = assertThrows(RuntimeException.class, dataSet::getModelBuffer);
        assertTrue(error.getMessage().contains("multi-polygons"), error.getMessage());
    }
}
