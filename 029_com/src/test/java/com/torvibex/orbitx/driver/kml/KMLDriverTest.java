/*
 * Writes small KML documents and KMZ archives into a JUnit temporary folder, reads them back
 * through ResourceDataSet, and checks the models, coordinates, attributes, polygon holes, symbol
 * images and styles that come out. The driver is found through its registered extension, so
 * ExtensionManager.initialize runs once before any data set is opened. Most tests start from the
 * DOCUMENT constant and change it with String.replace, so each edit only takes effect while the
 * replaced snippet stays word for word in that text. checkModels and checkHoles hold the shared
 * assertions and run both on a first read and on a read of the file written back, so a round trip
 * must keep what the first read gave.
 */
package com.torvibex.orbitx.driver.kml;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.kml.KMZ;
import com.torvibex.tool.extension.ExtensionManager;

import java.awt.Color;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads KML and KMZ files through the resource data-set, with the driver found the way the program
 * finds it: through its registered extension.
 */
class KMLDriverTest {

    /**
     * Three placemarks, one for each geometry kind: a point with altitude, id, name and
     * description; a three-vertex line; and a square polygon whose ring repeats its first vertex
     * at the end, giving five coordinates. Other tests replace exact substrings of this text, so
     * changing a coordinate or tag here can silently turn their replace calls into no-ops.
     */
    private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Sample</name>\n"
            + "<Placemark id=\"pm1\"><name>Tower</name><description>Tall</description>"
            + "<Point><coordinates>4.35,50.85,12.5</coordinates></Point></Placemark>\n"
            + "<Placemark id=\"pm2\"><name>Road</name>"
            + "<LineString><coordinates>4.0,50.0,0 4.5,50.5,0 5.0,50.0,0</coordinates></LineString></Placemark>\n"
            + "<Placemark id=\"pm3\"><name>Park</name><Polygon><outerBoundaryIs><LinearRing>"
            + "<coordinates>0,0,0 1,0,0 1,1,0 0,1,0 0,0,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n"
            + "</Document></kml>\n";

    /**
     * JUnit gives each test a fresh folder, so fixed file names such as sample.kml or copy.kmz
     * never clash between tests.
     */
    @TempDir
    Path dir;

    /**
     * Static and annotated BeforeAll, so it runs once before any test; every test opens a data set
     * and so depends on the extensions being registered first.
     */
    @BeforeAll
    static void registerExtensions() {
        ExtensionManager.initialize();
    }

    /**
     * Finds a model by its definition name rather than by position, so the tests do not depend on
     * the order in which the driver returns models; a missing name fails the test with that name
     * in the message.
     */
    private static Model model(Model[] models, String name) {
        for (Model model : models)
            if (model.getDefinition().hasName(name))
                return model;
        throw new AssertionError("No model '" + name + "'");
    }

    /** Checks the models read from the document above (the empty track model is left out). */
    private static void checkModels(Model[] models) {
        // One model per geometry kind of DOCUMENT; a driver that also returned an extra model
        // would fail this count.
        assertEquals(3, models.length);
        Model points = model(models, "Points");
        Model lines = model(models, "LineStrings");
        Model polygons = model(models, "Polygon");

        // Index 0 is the Tower placemark, the only point; x, y and z follow the order of the
        // comma-separated coordinate text, longitude, latitude, then altitude, as KML writes them.
        SpatialInformationObject object = points.getObject(0);
        Coordinate coordinate = ((SpatialPoint) object.getSpatialObject()).getCoordinate(0);
        assertEquals(4.35, coordinate.getX(), 1e-9);
        assertEquals(50.85, coordinate.getY(), 1e-9);
        assertEquals(12.5, coordinate.getZ(), 1e-9);
        // Id, name and description land in the Attributes group under the KMLRead constants; the
        // id comes from the Placemark id attribute, not from a child element.
        assertEquals("pm1", object.getAttribute(points.getDefinition(), "Attributes", KMLRead.ATTRIBUTE_ID));
        assertEquals("Tower", object.getAttribute(points.getDefinition(), "Attributes", KMLRead.ATTRIBUTE_NAME));
        assertEquals("Tall", object.getAttribute(points.getDefinition(), "Attributes", KMLRead.ATTRIBUTE_DESCRIPTION));

        assertEquals(1, lines.getObjectCount());
        SpatialLine line = (SpatialLine) lines.getObject(0).getSpatialObject();
        // Part 0 of the line's path holds all three vertices of the LineString, so the line is not
        // split into segments.
        assertEquals(3, line.getPath().getPart(0).getCoordinateCount());
        assertEquals(1, polygons.getObjectCount());
        // A polygon placemark must read as an area, not as a closed line.
        assertTrue(polygons.getObject(0).getSpatialObject() instanceof SpatialArea);
        assertEquals("Park", polygons.getObject(0).getAttribute(polygons.getDefinition(), "Attributes", KMLRead.ATTRIBUTE_NAME));
    }

    @Test
    void readsKmlAndWritesKmz() throws Exception {
        // Files.write returns the path it wrote, which is reused as the data set's resource name.
        Path input = Files.write(dir.resolve("sample.kml"), DOCUMENT.getBytes(StandardCharsets.UTF_8));
        Model[] models = new ResourceDataSet(input.toString()).getModelBuffer();
        checkModels(models);

        // Saving as KMZ zips the document, which reads back to the same content.
        Path output = dir.resolve("copy.kmz");
        new ResourceDataSet(output.toString()).setModelBuffer(models, true);
        // A third data set opened on the written file forces a fresh read from disk, so the check
        // covers the archive's content rather than the models already in memory.
        checkModels(new ResourceDataSet(output.toString()).getModelBuffer());
    }

    /**
     * The point loses its altitude and the line becomes three x,y pairs; the line then still has 3
     * vertices and its third one has x 2.0, which shows pairs are split on spaces and not grouped
     * three numbers at a time.
     */
    @Test
    void readsTwoDimensionalCoordinates() throws Exception {
        /* The altitude is optional: a final x,y tuple is a point too. */
        Path input = Files.write(dir.resolve("flat.kml"), DOCUMENT.replace("4.35,50.85,12.5", "4.35,50.85")
                .replace("4.0,50.0,0 4.5,50.5,0 5.0,50.0,0", "0,0 1,1 2,2").getBytes(StandardCharsets.UTF_8));
        Model[] models = new ResourceDataSet(input.toString()).getModelBuffer();
        // Only y is checked for the point; the z given to a missing altitude is not asserted.
        Coordinate point = ((SpatialPoint) model(models, "Points").getObject(0).getSpatialObject()).getCoordinate(0);
        assertEquals(50.85, point.getY(), 1e-9);
        SpatialLine line = (SpatialLine) model(models, "LineStrings").getObject(0).getSpatialObject();
        assertEquals(3, line.getPath().getPart(0).getCoordinateCount());
        assertEquals(2.0, line.getPath().getPart(0).getCoordinate(2).getX(), 1e-9);
    }

    @Test
    void rejectsKmzWithoutDocument() throws Exception {
        // The zip's only entry is a text file under files/, so there is no KML document inside to
        // read.
        Path input = dir.resolve("empty.kmz");
        try (OutputStream out = Files.newOutputStream(input); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("files/readme.txt"));
            zip.write("no document".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ResourceDataSet dataSet = new ResourceDataSet(input.toString());
        // getModelBuffer must fail with a RuntimeException whose message names the failed document
        // read; the message is also passed as the assertion's failure text so a mismatch shows it.
        RuntimeException error = assertThrows(RuntimeException.class, dataSet::getModelBuffer);
        assertTrue(error.getMessage().contains("Failed to read the KML document"), error.getMessage());
    }

    @Test
    void readsDocumentWhoseRootIsAFolder() throws Exception {
        // Folder replaces Document as the container under kml, and the same three models must come
        // out.
        Path input = Files.write(dir.resolve("folder.kml"), DOCUMENT.replace("<Document>", "<Folder>")
                .replace("</Document>", "</Folder>").getBytes(StandardCharsets.UTF_8));
        checkModels(new ResourceDataSet(input.toString()).getModelBuffer());
    }

    @Test
    void keepsPolygonHolesOnReadAndWrite() throws Exception {
        // Two square holes inside the unit square, each ring closed with five coordinates; the
        // replace puts them after outerBoundaryIs and this string supplies the closing Polygon tag
        // that the replaced text removed.
        String holes = "<innerBoundaryIs><LinearRing><coordinates>0.2,0.2,0 0.4,0.2,0 0.4,0.4,0 0.2,0.4,0 0.2,0.2,0"
                + "</coordinates></LinearRing></innerBoundaryIs>"
                + "<innerBoundaryIs><LinearRing><coordinates>0.6,0.6,0 0.8,0.6,0 0.8,0.8,0 0.6,0.8,0 0.6,0.6,0"
                + "</coordinates></LinearRing></innerBoundaryIs></Polygon>";
        Path input = Files.write(dir.resolve("holes.kml"), DOCUMENT.replace("</outerBoundaryIs></Polygon>",
                "</outerBoundaryIs>" + holes).getBytes(StandardCharsets.UTF_8));
        Model[] models = new ResourceDataSet(input.toString()).getModelBuffer();
        checkHoles(models);

        // Written back as plain .kml this time, so the holes must survive the KML writer as well
        // as the reader.
        Path output = dir.resolve("holes-copy.kml");
        new ResourceDataSet(output.toString()).setModelBuffer(models, true);
        checkHoles(new ResourceDataSet(output.toString()).getModelBuffer());
    }

    /** The outer ring and both holes of the polygon above, each as its own part. */
    private static void checkHoles(Model[] models) {
        SPath path = ((SpatialArea) model(models, "Polygon").getObject(0).getSpatialObject()).getPath();
        // Outer ring first, then the holes in document order: part 1 starts at x 0.2 and part 2 at
        // x 0.6, which the x of part 2's first coordinate checks.
        assertEquals(3, path.getPartCount());
        for (int part = 0; part < 3; part++)
            assertEquals(5, path.getPart(part).getCoordinateCount(), "part " + part);
        assertEquals(0.6, path.getPart(2).getCoordinate(0).getX(), 1e-9);
    }

    @Test
    void writesPointSymbolImagesIntoKmz() throws Exception {
        Path input = Files.write(dir.resolve("symbols.kml"), DOCUMENT.getBytes(StandardCharsets.UTF_8));
        ResourceDataSet dataSet = new ResourceDataSet(input.toString());
        Model[] models = dataSet.getModelBuffer();
        // A vector symbol whose render draws nothing; the test only needs it to be found by
        // library and name.
        Symbol pin = new Symbol("Pin", "VECTOR", null) {
            @Override
            public void render(ViewGraphics graphics, Color outlineColor, Color fillColor, HashMap<String, Object> hints) {
            }
        };
        // One-symbol library named KmzTest, the same name the Symbol.Library modifier uses below.
        SymbolLibraryWrapper library = new SymbolLibraryWrapper("KmzTest", new SymbolLibrary("KmzTest", new Symbol[] { pin }), null);
        PointRenderer renderer = new PointRenderer();
        ModifierSet modifiers = new ModifierSet();
        // Renderer parameters are looked up by name; these two modifiers point the point renderer
        // at the Pin symbol of the KmzTest library.
        modifiers.add(Modifier.create(renderer.getParameterManager().find("Symbol.Library"), "KmzTest"));
        modifiers.add(Modifier.create(renderer.getParameterManager().find("Symbol.Name"), "Pin"));
        // The single legend setup binds renderer and modifiers to the Points model by its id, so
        // only the Tower placemark gets the symbol style.
        Legend legend = new Legend("Symbols", false, new LegendSetup[] { new LegendSetup(model(models, "Points").getId(), renderer, modifiers) });

        // The style's icon link names files/Pin.png, so the archive holds that image.
        Path output = dir.resolve("symbols.kmz");
        // SymbolLibraryManager is global, so the library is added only around the write and
        // removed in finally; a failing write then leaves no extra library behind for other tests.
        SymbolLibraryManager.addLibrary(library);
        try {
            KMLWrite.writeModels(dataSet, output.toString(), legend, models, null);
        } finally {
            SymbolLibraryManager.removeLibrary(library);
        }
        // The archive must hold doc.kml and the symbol's image under files/, named after the
        // symbol.
        try (ZipFile zip = new ZipFile(output.toFile())) {
            assertNotNull(zip.getEntry("doc.kml"));
            assertNotNull(zip.getEntry("files/Pin.png"));
        }
    }

    @Test
    void loadsKmzDocument() throws Exception {
        // A hand-built archive whose entry is doc.kml, loaded directly through KMZ.load without a
        // data set; the Document's name element must come back as the feature name.
        Path input = dir.resolve("doc.kmz");
        try (OutputStream out = Files.newOutputStream(input); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(DOCUMENT.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertEquals("Sample", KMZ.load(input.toString()).getFeature().getName());
    }

    @Test
    void keepsPolygonFillAndOutlineOnReadAndWrite() throws Exception {
        Path input = dir.resolve("styled.kmz");
        try (OutputStream out = Files.newOutputStream(input); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // A Style with PolyStyle fill 0 and outline 1 goes in after the document name; after a
            // load and a save through KMZ, the saved doc.kml spells the flags as false and true,
            // so the check tests the values and not the digit form of the input.
            zip.write(DOCUMENT.replace("<name>Sample</name>", "<name>Sample</name><Style id=\"s\"><PolyStyle>"
                    + "<fill>0</fill><outline>1</outline></PolyStyle></Style>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Path output = dir.resolve("styled-copy.kmz");
        KMZ.save(KMZ.load(input.toString()), output.toString());
        try (ZipFile zip = new ZipFile(output.toFile())) {
            String kml = new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(kml.contains("<fill>false</fill>") && kml.contains("<outline>true</outline>"), kml);
        }
    }
}
