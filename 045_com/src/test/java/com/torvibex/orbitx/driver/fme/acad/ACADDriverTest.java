/*
 * Tests the AutoCAD driver on small DXF texts written into a temporary directory. Each drawing is
 * opened through the engine's dataset factory, which finds the driver because it is registered
 * with the driver manager for the whole class. The tests then check the models, geometry, handles
 * and graphic attributes that come out. The dxf helper builds a drawing from "code value" strings,
 * and graphic reads one graphic attribute of an object. Other tests check that a binary drawing
 * and writing are refused, and check the reader's removal of text formatting directly.
 */
package com.torvibex.orbitx.driver.fme.acad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AutoCAD drawings (DXF text) opened through the AutoCAD driver, as the engine opens datasets.
 */
class ACADDriverTest {

    /**
     * JUnit gives each test its own new directory and removes it afterwards, so the drawings of
     * one test never meet those of another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void register() {
        // Registered by class name before any test runs, because openDataSet picks its driver from
        // the manager by the file; the method is static as @BeforeAll requires under the default
        // per-method lifecycle.
        ResourceDriverManager.addDriver(ACADDriver.class.getName());
    }

    @AfterAll
    static void unregister() {
        // Removed with the same class name, so test classes that run later do not find this
        // driver.
        ResourceDriverManager.removeDriver(ACADDriver.class.getName());
    }

    /* A DXF text from group code and value pairs. */
    private static String dxf(String... pairs) {
        StringBuilder text = new StringBuilder();
        for (String pair : pairs) {
            // A pair splits at its first space, the group code before it and the value after it,
            // so every pair must hold a space; for example "62 1" becomes "62\r\n1\r\n".
            int space = pair.indexOf(' ');
            // DXF text alternates a group code line and a value line; both end with CRLF here.
            text.append(pair, 0, space).append("\r\n").append(pair.substring(space + 1)).append("\r\n");
        }
        return text.toString();
    }

    private static Object graphic(Model model, int index, String name) {
        ModelDefinition definition = model.getDefinition();
        // The attribute is looked up by set name "GraphicAttributes" through the model's own
        // definition; the result stays an Object, so callers compare it with boxed values or cast
        // it.
        return model.getObject(index).getAttribute(definition, "GraphicAttributes", name);
    }

    @Test
    void readsADrawing() throws Exception {
        Path file = dir.resolve("plan.dxf");
        // Layer Walls has colour 1 and flag 70 = 0, and layer Old has colour 3 and flag 70 = 1,
        // which the point check later treats as frozen. Block Tree holds a radius-1 circle at the
        // origin with colour 0, which in DXF means "by block". The entities cover the line,
        // polyline, text, point, dimension and insert cases, and the bytes are written as
        // ISO-8859-1.
        Files.write(file, dxf(
                "0 SECTION", "2 TABLES", "0 TABLE", "2 LAYER",
                "0 LAYER", "2 Walls", "62 1", "70 0",
                "0 LAYER", "2 Old", "62 3", "70 1",
                "0 ENDTAB", "0 ENDSEC",
                "0 SECTION", "2 BLOCKS",
                "0 BLOCK", "2 Tree", "10 0", "20 0", "30 0",
                "0 CIRCLE", "8 0", "62 0", "10 0", "20 0", "30 0", "40 1",
                "0 ENDBLK", "0 ENDSEC",
                "0 SECTION", "2 ENTITIES",
                "0 LINE", "5 1A", "8 Walls", "10 0", "20 0", "30 0", "11 10", "21 0", "31 0",
                "0 LWPOLYLINE", "5 1B", "8 Walls", "90 4", "70 1", "10 0", "20 0", "10 4", "20 0", "10 4", "20 3", "10 0", "20 3",
                "0 TEXT", "5 1C", "8 Walls", "10 1", "20 1", "30 0", "40 2.5", "1 Room", "50 90",
                "0 MTEXT", "5 1D", "8 Walls", "10 2", "20 2", "30 0", "40 1", "1 \\H2.5;Hall%%d",
                "0 POINT", "5 1E", "8 Old", "10 5", "20 5", "30 1",
                "0 DIMENSION", "5 1F", "8 Walls",
                "0 INSERT", "5 20", "8 Trees", "62 2", "2 Tree", "10 100", "20 200", "30 0", "41 2", "42 2", "43 1",
                "0 ENDSEC", "0 EOF").getBytes(StandardCharsets.ISO_8859_1));

        I_DataSet dataSet = OrbitClientFactory.openDataSet(file.toString());
        // A TreeMap sorts the model names, so the key list compared below comes out in a fixed
        // order.
        TreeMap<String, Model> models = new TreeMap<String, Model>();
        for (Model model : dataSet.getModels()) {
            // Model names are layer, dot, kind: eight entities give five models. The TEXT and
            // MTEXT share Walls.Texts, and the insert is named by its own layer Trees, which the
            // layer table does not define.
            models.put(model.getDefinition().getName(), model);
        }
        /* The dimension is left out; the block reference is resolved into its circle. */
        assertEquals("[Old.Points, Trees.Areas, Walls.Areas, Walls.Lines, Walls.Texts]", models.keySet().toString());

        Model lines = models.get("Walls.Lines");
        // Coordinate 1 is the end point of the LINE, taken from group code 11 = 10.
        assertEquals(10.0, lines.getObject(0).getSpatialObject().getPath().getCoordinate(1).getX());
        /* Colour index 1 of the layer, red. */
        assertEquals(Color.red.getRGB(), graphic(lines, 0, "Color"));
        ModelDefinition definition = lines.getDefinition();
        // Group code 5 of each entity is kept as the format attribute autocad_entity_handle.
        assertEquals("1A", lines.getObject(0).getAttribute(definition, "FormatAttributes", "autocad_entity_handle"));
        // The LWPOLYLINE has flag 70 = 1, so its four vertices become a closed area.
        assertTrue(models.get("Walls.Areas").getObject(0).getSpatialObject().getPath().isClosed());

        Model texts = models.get("Walls.Texts");
        // TEXT and MTEXT keep file order in Walls.Texts: index 0 is the TEXT, index 1 the MTEXT.
        assertEquals("Room", graphic(texts, 0, "Text"));
        // Group code 50 gives 90 degrees, which comes back in radians as PI/2.
        assertEquals(Math.PI / 2, (Double) graphic(texts, 0, "Rotation"), 1e-9);
        /* The MTEXT formatting is removed. */
        assertEquals("Hall\u00b0", graphic(texts, 1, "Text"));

        /* A point on a frozen layer is hidden. */
        assertEquals(Boolean.FALSE, graphic(models.get("Old.Points"), 0, "SymbolVisibility"));

        /* The circle of the block: moved to the insertion point, scaled twice, coloured by the reference. */
        Model trees = models.get("Trees.Areas");
        SPath circle = trees.getObject(0).getSpatialObject().getPath();
        // The radius 1 times the scale of 2 from codes 41 and 42 gives radius 2 about the
        // insertion point (100, 200): minimum x = 100 - 2 = 98.
        assertEquals(98.0, circle.getBounds2D().getMinX(), 1e-6);
        // Maximum y = 200 + 2 = 202.
        assertEquals(202.0, circle.getBounds2D().getMaxY(), 1e-6);
        // The circle's colour 0 takes the insert's colour 2, so it comes out yellow, not the
        // colour of the block's layer.
        assertEquals(Color.yellow.getRGB(), graphic(trees, 0, "Color"));
        assertFalse(new ACADDriver().canWriteResource());
        dataSet.close();
    }

    @Test
    void refusesBinaryDrawingsAndWriting() throws Exception {
        Path file = dir.resolve("plan.dwg");
        // The bytes hold NUL characters, so they are not DXF text.
        Files.write(file, "AC1015\0\0\0binary".getBytes(StandardCharsets.ISO_8859_1));
        ACADDriver driver = new ACADDriver();
        // Opening only takes the name; the refusal comes when the content is read.
        driver.openResource(null, file.toString(), null);
        Exception e = assertThrows(Exception.class, () -> driver.readResource(false));
        assertTrue(e.getMessage().contains("DXF text form only"), e.getMessage());
        // Writing fails with a RuntimeException even with null arguments.
        assertThrows(RuntimeException.class, () -> driver.writeResource(null, false, null));
    }

    @Test
    void removesAutoCADTextFormatting() {
        // The reader is called directly, without opening a drawing.
        ACADReader reader = new ACADReader();
        assertEquals("Text", reader.removeFormatting("\\H2.5;Text"));
        // The colour code is removed together with its parameter up to ';'.
        assertEquals("Red", reader.removeFormatting("\\C1;Red"));
        // \P becomes a line break, and \{ and \} become literal braces.
        assertEquals("a\nb {c}", reader.removeFormatting("a\\Pb \\{c\\}"));
        // %%p becomes the plus-minus sign and %%% a single percent sign, so "10%%p 5%%%" gives
        // "10± 5%".
        assertEquals("10\u00b1 5%", reader.removeFormatting("10%%p 5%%%"));
        /* A parameter code without its ';' drops the rest of the text. */
        assertEquals("Wall ", reader.removeFormatting("Wall \\H2.5"));
        // Text without codes comes back unchanged.
        assertEquals("plain", reader.removeFormatting("plain"));
    }
}
