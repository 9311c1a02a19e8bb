/*
 * Exercises the CSV driver end to end through the client factory, as the engine uses it. Each test
 * registers the driver with the manager before it runs and removes it afterwards, so the
 * registration does not outlive the test. Input files go into a per-test temporary directory. One
 * test reads two models with quoted fields and empty coordinates, writes them back through the
 * driver and reads the copy again. The other expects specific error messages for input without
 * coordinate columns and for an unparsable number.
 */
package com.torvibex.orbitx.driver.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV files of points read and written through the CSV resource driver, as the engine opens and
 * writes datasets.
 */
class CSVDriverTest {

    /**
     * JUnit supplies a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void register() {
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
    }

    @AfterEach
    void unregister() {
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
    }

    private String write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    @Test
    void readsPointsAndWritesThemBack() throws Exception {
        // Dotted headers name the attribute set and the attribute, as the getAttribute calls read
        // them. The quoted "P;1" keeps its separator, the doubled quotes give one quote each, and
        // the Trees row has no X, Y or Z.
        String file = write("survey.csv", "Model;ObjectId;X;Y;Z;Attributes.Name;Survey.Note\r\n"
                + "Poles;1;100.5;200;5;\"P;1\";first\r\n"
                + "Poles;2;101;201;;P2;\r\n"
                + "Trees;5;;;;T5;\"said \"\"hi\"\"\"\r\n");
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        Model[] models = dataSet.getModels();
        // Poles and Trees become two models, with ids 1 and 2.
        assertEquals(2, models.length);
        Model poles = dataSet.getModel(1L);
        ModelDefinition definition = poles.getDefinition();
        assertEquals("Poles", definition.getName());
        assertEquals(2, poles.getObjectCount());
        SpatialInformationObject first = poles.findObject(1);
        assertEquals(100.5, ((SpatialPoint) first.getSpatialObject()).getCoordinate(0).getX());
        assertEquals(5.0, ((SpatialPoint) first.getSpatialObject()).getCoordinate(0).getZ());
        assertEquals("P;1", first.getAttribute(definition, "Attributes", "Name"));
        assertEquals("first", first.getAttribute(definition, "Survey", "Note"));
        // An empty trailing field reads as null, not as an empty string.
        assertNull(poles.findObject(2).getAttribute(definition, "Survey", "Note"));
        SpatialInformationObject tree = dataSet.getModel(2L).findObject(5);
        // Empty X and Y give an object with no point, not a point at zero.
        assertFalse(tree.hasSpatialObject());
        assertEquals("said \"hi\"", tree.getAttribute(dataSet.getModel(2L).getDefinition(), "Survey", "Note"));

        // Written through the driver and read again.
        String copy = dir.resolve("copy.csv").toString();
        // writeDataSet returns the collected statuses, and an empty result means nothing was
        // reported.
        assertEquals(0, OrbitClientFactory.writeDataSet(copy, dataSet).size());
        dataSet.close();
        I_DataSet reread = OrbitClientFactory.openDataSet(copy);
        Model poles2 = reread.getModel(1L);
        assertEquals(2, poles2.getObjectCount());
        assertEquals("P;1", poles2.findObject(1).getAttribute(poles2.getDefinition(), "Attributes", "Name"));
        // A point's bounds collapse to the point, so min Y is its Y, 201.
        assertEquals(201.0, poles2.findObject(2).getSpatialObject().getBounds().getMinY());
        assertEquals(1, reread.getModel(2L).getObjectCount());
        reread.close();
    }

    @Test
    void refusesFilesWithoutCoordinates() throws Exception {
        // A comma separator here, where the first test used semicolons.
        String noXY = write("names.csv", "Name,Height\nP1,8\n");
        // Calling getModels makes the failure count whether it is raised at open time or at read
        // time.
        Exception e = assertThrows(Exception.class, () -> OrbitClientFactory.openDataSet(noXY).getModels());
        assertTrue(e.getMessage().contains("has no X and Y columns"), e.toString());

        String badNumber = write("bad.csv", "x,y\n1,2\n3,north\n");
        e = assertThrows(Exception.class, () -> OrbitClientFactory.openDataSet(badNumber).getModels());
        assertTrue(e.getMessage().contains("Invalid number on line 3"), e.toString());
    }
}
