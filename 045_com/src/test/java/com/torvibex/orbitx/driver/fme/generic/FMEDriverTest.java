/*
 * Tests the generic FME driver on feature text files written into a temporary directory and opened
 * and written through the engine. Two settings, added once for the class, give the format its
 * attribute prefix and a write quality. The driver is registered before each test and removed
 * after it. In a file, SCHEMA lines name a feature type and its typed fields; FEATURE lines hold
 * the type, a number, space-separated x,y,z coordinates with '|' between rings, then name=value
 * fields. The tests check the models, attributes, legend and copies read back, then the refusal of
 * wrong files and registration through the extension manager.
 */
package com.torvibex.orbitx.driver.fme.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbitx.driver.fme.acad.ACADDriver;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Feature text files (the format the FME stand-in reads and writes) opened and written through the
 * generic FME driver, as the engine opens and writes datasets.
 */
class FMEDriverTest {

    /**
     * A new directory for each test, so copies named copy.ftx in two tests never meet.
     */
    @TempDir
    Path dir;

    /**
     * The settings are added before any driver is created and are not removed, so they hold for
     * every test of the class.
     */
    @BeforeAll
    static void accept() {
        /* The settings that accept the format and let the driver write it. */
        Settings.add("fme.featuretext.format.attribute.prefixes", "featuretext");
        Settings.add("driver.fme.ftx.write.quality", "0.5");
    }

    @BeforeEach
    void register() {
        // Registered before every test, so each test starts with the driver present whatever the
        // previous test removed.
        ResourceDriverManager.addDriver(FMEDriver.class.getName());
    }

    @AfterEach
    void unregister() {
        ResourceDriverManager.removeDriver(FMEDriver.class.getName());
    }

    /**
     * Finds a model by its definition name; a missing name fails the test with an AssertionError
     * naming it.
     */
    private static Model model(I_DataSet dataSet, String name) throws Exception {
        for (Model model : dataSet.getModels()) {
            if (model.getDefinition().getName().equals(name)) {
                return model;
            }
        }
        throw new AssertionError("no model " + name);
    }

    @Test
    void readsFeatureTextAndWritesItBack() throws Exception {
        Path file = dir.resolve("city.ftx");
        // Two roads features, one parcels feature and one buildings feature; buildings has no
        // SCHEMA line.
        Files.write(file, String.join("\n",
                "FEATURETEXT 1",
                "SCHEMA\troads\tname=fme_char(20)\tlanes=fme_int32",
                "SCHEMA\tparcels\towner=fme_char(20)",
                "FEATURE\troads\t2\t0,0,0 10,0,0 10,5,0\tfme_type=fme_line\tname=Main %3D Street\tlanes=2",
                "FEATURE\tparcels\t4\t0,0,1 4,0,1 4,3,1 0,3,1\tfme_type=fme_area\towner=city",
                "FEATURE\tbuildings\t4\t0,0,0\tfme_type=fme_area",
                "FEATURE\troads\t2\t1,1,0 2,2,0\tfme_type=fme_line\tname=Side").getBytes(StandardCharsets.UTF_8));

        I_DataSet dataSet = OrbitClientFactory.openDataSet(file.toString());
        /* Features of a type without schema feature are skipped. */
        assertEquals(2, dataSet.getModels().length);
        // The skipped buildings feature leaves two models, roads.Lines and parcels.Areas.
        Model roads = model(dataSet, "roads.Lines");
        ModelDefinition definition = roads.getDefinition();
        // Both roads features land in one model, in file order, so index 0 is Main.
        assertEquals(2, roads.getObjectCount());
        SpatialInformationObject main = roads.getObject(0);
        SPath path = ((SpatialLine) main.getSpatialObject()).getPath();
        assertEquals(3, path.getCoordinateCount());
        // Coordinate 2 is the third point, (10, 5, 0).
        assertEquals(10.0, path.getCoordinate(2).getX());
        assertEquals(5.0, path.getCoordinate(2).getY());
        // In a value, %3D stands for '=', which would otherwise split the field; it is read back
        // as "Main = Street".
        assertEquals("Main = Street", main.getAttribute(definition, "Attributes", "name"));
        /* The schema type makes lanes a number. */
        assertEquals(Integer.valueOf(2), main.getAttribute(definition, "Attributes", "lanes"));
        Model parcels = model(dataSet, "parcels.Areas");
        SPath area = ((SpatialArea) parcels.getObject(0).getSpatialObject()).getPath();
        // The four parcel points make a closed ring, and their z of 1 is kept.
        assertTrue(area.isClosed());
        assertEquals(1.0, area.getCoordinate(0).getZ());
        // The read also puts a legend entry for the parcels model into the data set.
        assertNotNull(dataSet.getLegend().getForModel(parcels.getId()));

        /* Written through the FME writer and read again. */
        Path copy = dir.resolve("copy.ftx");
        // The copy is written from the open data set and the returned collection must be empty;
        // the data set is closed only afterwards.
        assertEquals(0, OrbitClientFactory.writeDataSet(copy.toString(), dataSet).size());
        dataSet.close();
        String written = new String(Files.readAllBytes(copy), StandardCharsets.UTF_8);
        // The written file starts with the header and then a SCHEMA line.
        assertTrue(written.startsWith("FEATURETEXT 1\nSCHEMA\t"), written);
        I_DataSet reread = OrbitClientFactory.openDataSet(copy.toString());
        int lines = 0;
        int areas = 0;
        for (Model model : reread.getModels()) {
            String name = model.getDefinition().getName();
            // The copy's models are summed by name suffix, so the check holds whatever type names
            // the writer gives: 2 lines and 1 area.
            lines += name.endsWith(".Lines") ? model.getObjectCount() : 0;
            areas += name.endsWith(".Areas") ? model.getObjectCount() : 0;
        }
        assertEquals(2, lines);
        assertEquals(1, areas);
        reread.close();
    }

    @Test
    void writesTheRingsOfAnAreaWithAHoleApart() throws Exception {
        Path file = dir.resolve("yard.ftx");
        // The outer ring has five coordinates ending on its start; after '|' comes an inner ring
        // of four coordinates, also ending on its start.
        Files.write(file, String.join("\n", "FEATURETEXT 1", "SCHEMA\tyards\towner=fme_char(20)",
                "FEATURE\tyards\t8\t0,0,0 10,0,0 10,10,0 0,10,0 0,0,0|4,4,0 6,4,0 6,6,0 4,4,0\tfme_type=fme_area\towner=city")
                .getBytes(StandardCharsets.UTF_8));
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file.toString());
        Path copy = dir.resolve("copy.ftx");
        assertEquals(0, OrbitClientFactory.writeDataSet(copy.toString(), dataSet).size());
        dataSet.close();

        I_DataSet reread = OrbitClientFactory.openDataSet(copy.toString());
        SPath area = ((SpatialArea) reread.getModels()[0].getObject(0).getSpatialObject()).getPath();
        // The copy keeps two parts with 5 and 4 coordinates, so the rings are written apart and
        // neither is merged nor closed again.
        assertEquals(2, area.getPartCount());
        assertEquals(5, area.getPart(0).getCoordinateCount());
        assertEquals(4, area.getPart(1).getCoordinateCount());
        reread.close();
    }

    @Test
    void readsFeatureTextAsTheReadmeWritesIt() throws Exception {
        /* No fme_type fields: the features are typed by their geometry. */
        Path file = dir.resolve("plain.ftx");
        Files.write(file, String.join("\n", "FEATURETEXT 1", "SCHEMA\troads\tname=fme_char(20)",
                "FEATURE\troads\t2\t0,0,0 10,0,0\tname=Main", "FEATURE\troads\t1\t5,5,0\tname=Stop").getBytes(StandardCharsets.UTF_8));
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file.toString());
        // With no fme_type field, the two-point road becomes a line and the one-point road a
        // point, in models with different suffixes.
        assertEquals(1, model(dataSet, "roads.Lines").getObjectCount());
        assertEquals(1, model(dataSet, "roads.Points").getObjectCount());
        dataSet.close();
    }

    @Test
    void refusesFilesOfNoFormat() throws Exception {
        // Used directly, without the driver manager.
        FMEDriver driver = new FMEDriver();
        // The file is never created; opening succeeds, and the failure comes on reading.
        driver.openResource(null, dir.resolve("a.unknown").toString(), null);
        RuntimeException e = assertThrows(RuntimeException.class, () -> driver.readResource(false));
        assertTrue(e.getMessage().contains("No FME reader/writer"), e.getMessage());

        /* A file of the format that is not feature text. */
        Path broken = dir.resolve("broken.ftx");
        // The .ftx name selects the format, but the content has no "FEATURETEXT" header.
        Files.write(broken, "x;y\n1;2\n".getBytes(StandardCharsets.UTF_8));
        // The same driver instance is opened again on the second file.
        driver.openResource(null, broken.toString(), null);
        Exception read = assertThrows(Exception.class, () -> driver.readResource(false));
        assertTrue(read.getMessage().contains("not a feature text file"), read.getMessage());
    }

    @Test
    void extensionsRegisterTheDrivers() throws Exception {
        // Removed first, so the check below shows that ExtensionManager registers it again.
        ResourceDriverManager.removeDriver(FMEDriver.class.getName());
        /* The registrations, found the way Start finds them. */
        ExtensionManager.initialize();
        assertTrue(ResourceDriverManager.hasDriver(FMEDriver.class.getName()));
        assertTrue(ResourceDriverManager.hasDriver(ACADDriver.class.getName()));
        /* The program offers the formats of both for reading, feature text also for writing. */
        List<String> read = new ArrayList<String>();
        for (ResourceFormat format : ResourceDriverManager.getReadFormats()) {
            read.add(format.getResourceNamePattern());
        }
        // Both drivers add their read patterns: ftx from the FME driver, dwg and dxf from the
        // AutoCAD one.
        assertTrue(read.containsAll(List.of("*.ftx", "*.dwg", "*.dxf")), read.toString());
        List<String> write = new ArrayList<String>();
        for (ResourceFormat format : ResourceDriverManager.getWriteFormats()) {
            write.add(format.getResourceNamePattern());
        }
        // Only feature text is offered for writing, since the AutoCAD driver cannot write.
        assertTrue(write.contains("*.ftx") && !write.contains("*.dxf"), write.toString());
        ExtensionManager.unregisterAll();
        // unregisterAll removes the AutoCAD driver, and the @AfterEach removal covers the FME
        // driver again.
        assertFalse(ResourceDriverManager.hasDriver(ACADDriver.class.getName()));
    }
}
