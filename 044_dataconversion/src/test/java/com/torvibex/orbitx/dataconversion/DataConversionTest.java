/*
 * Runs DataConversion end to end on the local dataset server of a fresh client, and reopens the
 * targets to count their objects. Each test writes a small GeoJSON source into a temporary
 * directory. Conversions are built from a conversion file, from DataKeys or from constructor
 * arguments. NamedModels is a test model creator; its static close counter lets tests check that a
 * conversion closes its creators after both successful and failed runs. Further checks cover
 * rejected definitions, classes that are not model creators, and that writing a definition and
 * reading it back round-trips.
 */
package com.torvibex.orbitx.dataconversion;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ModelFilter;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.extension.ExtensionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Data conversions read from a conversion file and run on the local dataset server, with the
 * drivers found the way the program finds them (their registered extensions).
 */
class DataConversionTest {

    /** Two points (one inside the area 0,0 - 5,5, one outside) and a line inside it. */
    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
        + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.0,1.0]},\"properties\":{\"name\":\"A\"}},"
        + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.0,9.0]},\"properties\":{\"name\":\"B\"}},"
        + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0.5,0.5],[2.0,2.0]]},\"properties\":{\"name\":\"R\"}}]}";

    /**
     * Fresh per test, so file names such as in.geojson or notes.txt never collide across tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void registerDrivers() {
        ExtensionManager.initialize();
    }

    /**
     * Files.write overwrites any earlier copy and returns the path, so each call yields the same
     * three features.
     */
    private String source() throws Exception {
        return Files.write(dir.resolve("in.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Matches with hasName and throws AssertionError, so a missing model fails the test with its
     * name instead of a NullPointerException.
     */
    private static Model model(Model[] models, String name) {
        for (Model model : models) {
            if (model.getDefinition().hasName(name)) return model;
        }
        throw new AssertionError("No model '" + name + "'");
    }

    /** Runs a conversion as the data convertor does: on the local server of a session. */
    private static void run(DataConversion conversion) throws Exception {
        // The client is closed in finally, so a test expecting runOperation to throw leaves no
        // session open.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            conversion.runOperation(client.getLocalDataSetServer());
        }
        finally {
            client.close();
        }
    }

    @Test
    void convertsGeoJSONToOVFKeepingTheObjectsInTheArea() throws Exception {
        String source = source();
        String target = dir.resolve("out.ovf").toString();
        // Indented lines are children of the key above them; the object filter keeps what lies in
        // the box 0..5. A at (1,1) and the line from (0.5,0.5) to (2,2) pass, while B at (9,9)
        // does not.
        Path file = Files.write(dir.resolve("convert.txt"), ("# Data Conversion\n"
            + "SourceDataSets=\n  DataSet=" + source + "\n"
            + "ObjectFilter=com.torvibex.orbit.core.filter.ext.AreaFilter\n"
            + "  Bounds=com.torvibex.orbit.core.object.spatial.SpatialBounds\n"
            + "    MinX=0\n    MinY=0\n    MaxX=5\n    MaxY=5\n"
            + "TargetDataSet=" + target + "\n"
            + "ModelCreator=CopyAllModels\n").getBytes(StandardCharsets.UTF_8));

        run(DataConversion.fromFile(file.toString()));

        I_DataSet converted = OrbitClientFactory.openDataSet(target);
        Model[] models = converted.getModels();
        // Of the two points only A survives, and the single line survives whole.
        assertEquals(1, model(models, "Points").getObjectCount());
        assertEquals(1, model(models, "Lines").getObjectCount());
        converted.close();
        // Copying all models also writes a merged legend beside the target, with the .olg
        // extension.
        assertTrue(Files.exists(dir.resolve("out.olg")));
        // Objects are filtered in the opened source only: its file keeps both points.
        I_DataSet reread = OrbitClientFactory.openDataSet(source);
        assertEquals(2, model(reread.getModels(), "Points").getObjectCount());
        reread.close();
    }

    /** Picks the models of the sources with one name. */
    public static final class NamedModels implements I_ModelCreator {
        /**
         * Shared by all tests in whatever order they run, so each test compares against the value
         * it read beforehand rather than an absolute count.
         */
        static int closed;
        private String name;

        public void open(DataKey key) {
            // Null when the key has no Model child.
            this.name = key.getChildValue("Model", null);
        }

        public void addProperties(DataKey key) {
            // The Class child is what lets makeModelCreator build the creator again when the file
            // is read back.
            key.addChild(new DataKey("Class", NamedModels.class.getName()));
            key.addChild(new DataKey("Model", this.name));
        }

        public Model[] createModels(DataSetGroup group) throws Exception {
            // Only the first source is used: its models are merged and the named one is picked,
            // failing through model() when it is absent.
            return new Model[] { model(ModelMerger.createModels(group.listDataSets()[0]), this.name) };
        }

        public void close() {
            closed++;
        }
    }

    @Test
    void modelCreatorsMakeTheTargetModels() throws Exception {
        DataKey key = new DataKey("ModelCreator", "");
        key.addChild(new DataKey("Class", NamedModels.class.getName()));
        key.addChild(new DataKey("Model", "Lines"));
        String target = dir.resolve("lines.ovf").toString();
        // No filters, and false for copying all models, so the target gets exactly what
        // NamedModels returns; the legend check further down depends on this.
        DataConversion conversion = new DataConversion(new String[] { source() }, new ModelFilter[0], new ObjectFilter[0],
            target, false, new I_ModelCreator[] { DataConversion.makeModelCreator(key) });

        // Written and read back, the creator is made again from its class and settings.
        String file = dir.resolve("lines.txt").toString();
        DataConversion.toFile(file, conversion);
        // Read before the run; the creator made by fromFile must be closed exactly once.
        int closed = NamedModels.closed;
        run(DataConversion.fromFile(file));

        I_DataSet converted = OrbitClientFactory.openDataSet(target);
        // Only the "Lines" model the creator returned, holding the one line R.
        assertEquals(1, converted.getModels().length);
        assertEquals(1, model(converted.getModels(), "Lines").getObjectCount());
        converted.close();
        assertEquals(closed + 1, NamedModels.closed);
        // Without copying all models there is no merged legend to write.
        assertFalse(Files.exists(dir.resolve("lines.olg")));

        // A class that is no model creator is refused.
        DataKey wrong = new DataKey("ModelCreator", "");
        // ArrayList has a public no-argument constructor but is no I_ModelCreator, so only the
        // cast fails.
        wrong.addChild(new DataKey("Class", java.util.ArrayList.class.getName()));
        ConversionException e = assertThrows(ConversionException.class, () -> DataConversion.makeModelCreator(wrong));
        assertInstanceOf(ClassCastException.class, e.getCause());
    }

    @Test
    void aSourceThatCannotBeOpenedLeavesNothingOpen() throws Exception {
        DataKey key = new DataKey("ModelCreator", "");
        key.addChild(new DataKey("Class", NamedModels.class.getName()));
        key.addChild(new DataKey("Model", "Lines"));
        // Listed as the second source, so the first source is already open when opening this one
        // fails.
        String unknown = Files.write(dir.resolve("notes.txt"), "no data".getBytes(StandardCharsets.UTF_8)).toString();
        DataConversion conversion = new DataConversion(new String[] { source(), unknown }, new ModelFilter[0],
            new ObjectFilter[0], dir.resolve("none.ovf").toString(), false,
            new I_ModelCreator[] { DataConversion.makeModelCreator(key) });
        int closed = NamedModels.closed;

        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // The conversion opens its sources into this group, so listing its datasets shows what
            // the failure left open.
            DataSetGroup group = client.getLocalDataSetServer();
            assertThrows(Exception.class, () -> conversion.runOperation(group));
            // The source opened before the failure is closed again, and so is the model creator.
            assertEquals(0, group.listDataSets().length);
            assertEquals(closed + 1, NamedModels.closed);
        }
        finally {
            client.close();
        }
    }

    @Test
    void aTargetThatCannotBeWrittenFailsTheRun() throws Exception {
        // The target lies under a file, so it cannot be created.
        String notes = Files.write(dir.resolve("notes.txt"), "no folder".getBytes(StandardCharsets.UTF_8)).toString();
        // Copy-all is set and there are no creators, so the run reaches the write; the target path
        // under a regular file makes that step fail.
        DataConversion conversion = new DataConversion(new String[] { source() }, new ModelFilter[0], new ObjectFilter[0],
            notes + "/out.ovf", true, new I_ModelCreator[0]);

        assertThrows(Exception.class, () -> run(conversion));
    }

    @Test
    void definitionsMustNameSourcesTargetAndModels() throws Exception {
        DataKey sources = new DataKey("SourceDataSets", "");
        sources.addChild(new DataKey("DataSet", "a.geojson"));
        DataKey target = new DataKey("TargetDataSet", "b.ovf");
        // Given in upper case here and mixed case in the file test; both are accepted, since the
        // conversion built from these keys below succeeds.
        DataKey copyAll = new DataKey("ModelCreator", "COPYALLMODELS");

        // Each case leaves out one required key, and the last one misnames the target key; cause()
        // unwraps the specific reason.
        assertEquals("DataConversion : No source datasets", cause(new DataKey[] { target, copyAll }));
        assertEquals("DataConversion : Target dataset <NULL>", cause(new DataKey[] { sources, copyAll }));
        assertEquals("DataConversion : No model conversions", cause(new DataKey[] { sources, target }));
        assertEquals("DataConversion : Illegal key name 'Target'", cause(new DataKey[] { sources, new DataKey("Target", "b.ovf"), copyAll }));

        // A model filter key must hold a model filter.
        DataKey modelFilter = new DataKey(DataConversion.MODEL_FILTER, "");
        // AreaFilter's properties are written under the model-filter key; building the conversion
        // then fails on the cast, as the ClassCastException cause shows.
        DataKeyWriter.addProperties(new AreaFilter(0, 0, 1, 1), modelFilter);
        ConversionException e = assertThrows(ConversionException.class,
            () -> new DataConversion(new DataKey[] { sources, modelFilter, target, copyAll }));
        assertInstanceOf(ClassCastException.class, e.getCause());

        // What is written is read back the same, the copy-all setting included.
        DataConversion conversion = new DataConversion(new DataKey[] { sources, target, copyAll });
        String first = dir.resolve("first.txt").toString();
        String second = dir.resolve("second.txt").toString();
        // Written, read back and written again: equal text shows that reading loses nothing
        // without fixing the exact file format.
        DataConversion.toFile(first, conversion);
        DataConversion.toFile(second, DataConversion.fromFile(first));
        assertEquals(Files.readString(Path.of(first)), Files.readString(Path.of(second)));
    }

    /** The message of the error that stopped a definition. */
    private static String cause(DataKey[] keys) {
        // Every definition error carries this one generic message; the specific reason is only in
        // the cause.
        ConversionException e = assertThrows(ConversionException.class, () -> new DataConversion(keys));
        assertEquals("DataConversion : Error while creating data conversion", e.getMessage());
        return e.getCause().getMessage();
    }
}
