/*
 * Tests the COLLADA reading path from end to end. Each test writes a small document into a
 * temporary folder, opens it as a resource data-set by its path and checks the models that come
 * back. The documents are built with the geometry helper, so every mesh has the same source,
 * vertices and polylist layout and differs only in its positions and indices. Extension
 * registration runs once before all tests, because the driver is only found through it.
 */
package com.torvibex.orbitx.driver.collada;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.tool.extension.ExtensionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads a COLLADA file through the resource data-set, with the driver found through its registered
 * extension: each polygon of a geometry's polylist becomes an area with the positions it indexes.
 */
class ColladaDriverTest {

    /* Two geometries: a square wall of one polygon and a roof of two, with (position, normal) index pairs. */
    private static final String DOCUMENT = "<COLLADA>"
            + "<library_geometries>"
            + geometry("wall", "0 0 0 1 0 0 1 0 2 0 0 2", 4, 1, "4", "0 0 1 0 2 0 3 0")
            + geometry("roof", "0 0 2 1 0 2 1 1 3 0 1 3 0 2 2 1 2 2", 6, 2, "4 4", "0 0 1 0 2 0 3 0 3 0 2 0 5 0 4 0")
            + "</library_geometries></COLLADA>";

    @TempDir
    Path dir;

    @BeforeAll
    static void registerExtensions() {
        // Registration is global state, so doing it once for the class covers every test that
        // opens a .dae file.
        ExtensionManager.initialize();
    }

    /**
     * The float_array count is three values per vertex, so the 4-vertex wall gives 12. The
     * polylist count is the number of polygons, vcount gives the corners of each polygon, and p
     * holds their indices as (position, normal) pairs.
     */
    private static String geometry(String name, String positions, int vertexCount, int polygons, String vcount, String p) {
        return "<geometry id=\"" + name + "\" name=\"" + name + "\"><mesh>"
                + "<source id=\"" + name + "-pos\" name=\"position\">"
                + "<float_array count=\"" + vertexCount * 3 + "\">" + positions + "</float_array>"
                + "<technique_common><accessor count=\"" + vertexCount + "\" stride=\"3\" source=\"#" + name + "-array\">"
                + "<param name=\"X\" type=\"float\"/><param name=\"Y\" type=\"float\"/><param name=\"Z\" type=\"float\"/>"
                + "</accessor></technique_common></source>"
                + "<vertices id=\"" + name + "-vtx\"><input semantic=\"POSITION\" source=\"#" + name + "-pos\"/></vertices>"
                + "<polylist count=\"" + polygons + "\"><input semantic=\"VERTEX\" source=\"#" + name + "-vtx\" offset=\"0\"/>"
                + "<vcount>" + vcount + "</vcount><p>" + p + "</p></polylist>"
                + "</mesh></geometry>";
    }

    @Test
    void readsEachPolygonOfEveryGeometryAsAnArea() throws Exception {
        Path file = Files.write(dir.resolve("house.dae"), DOCUMENT.getBytes(StandardCharsets.UTF_8));
        // All geometries of the file land in one model, with one area per polygon: the wall's one
        // polygon plus the roof's two give the 3 objects checked below.
        Model[] models = new ResourceDataSet(file.toString()).getModelBuffer();

        assertEquals(1, models.length);
        Model model = models[0];
        assertEquals(3, model.getObjectCount());

        /* The second roof polygon indexes positions 3, 2, 5 and 4 of the roof, after the wall's one polygon. */
        SpatialArea area = (SpatialArea) model.getObject(2).getSpatialObject();
        // Read in pairs, the second roof polygon starts at the pair 3 0, so its first corner is
        // roof position 3, (0, 1, 3), and its third corner is position 5, (1, 2, 2).
        Coordinate first = area.getPath().getPart(0).getCoordinate(0);
        assertEquals(0.0, first.getX(), 1e-9);
        assertEquals(1.0, first.getY(), 1e-9);
        assertEquals(3.0, first.getZ(), 1e-9);
        Coordinate third = area.getPath().getPart(0).getCoordinate(2);
        assertEquals(1.0, third.getX(), 1e-9);
        assertEquals(2.0, third.getY(), 1e-9);
        assertEquals(2.0, third.getZ(), 1e-9);
        assertTrue(model.getObject(0).getSpatialObject() instanceof SpatialArea);
    }

    @Test
    void readsATrianglePolygonAsAnAreaOfThreeCorners() throws Exception {
        String document = "<COLLADA><library_geometries>"
                + geometry("gable", "0 0 2 1 0 2 0.5 0 3", 3, 1, "3", "0 0 1 0 2 0")
                + "</library_geometries></COLLADA>";
        Path file = Files.write(dir.resolve("gable.dae"), document.getBytes(StandardCharsets.UTF_8));
        Model[] models = new ResourceDataSet(file.toString()).getModelBuffer();

        assertEquals(1, models.length);
        assertEquals(1, models[0].getObjectCount());
        SpatialArea area = (SpatialArea) models[0].getObject(0).getSpatialObject();
        // The vcount of 3 gives three corners, and the third is position 2, (0.5, 0, 3), the apex
        // of the gable.
        assertEquals(3, area.getPath().getPart(0).getCoordinateCount());
        Coordinate top = area.getPath().getPart(0).getCoordinate(2);
        assertEquals(0.5, top.getX(), 1e-9);
        assertEquals(3.0, top.getZ(), 1e-9);
    }

    @Test
    void skipsAGeometryWithoutAMesh() throws Exception {
        // The rail geometry holds a spline and no mesh, and the read is expected to skip it rather
        // than fail, so only the wall's one area comes out.
        String document = "<COLLADA><library_geometries>"
                + "<geometry id=\"rail\" name=\"rail\"><spline closed=\"false\"/></geometry>"
                + geometry("wall", "0 0 0 1 0 0 1 0 2 0 0 2", 4, 1, "4", "0 0 1 0 2 0 3 0")
                + "</library_geometries></COLLADA>";
        Path file = Files.write(dir.resolve("rail.dae"), document.getBytes(StandardCharsets.UTF_8));
        Model[] models = new ResourceDataSet(file.toString()).getModelBuffer();

        assertEquals(1, models.length);
        assertEquals(1, models[0].getObjectCount());
        assertTrue(models[0].getObject(0).getSpatialObject() instanceof SpatialArea);
    }

    @Test
    void aMissingFileGivesNoModels() throws Exception {
        // A path with no file behind it gives an empty model array, not an exception.
        assertEquals(0, new ResourceDataSet(dir.resolve("absent.dae").toString()).getModelBuffer().length);
    }
}
