/*
 * Tests the GPX driver through ResourceDataSet, the way the program uses it: the file extension
 * picks the driver, which is registered by initialising ExtensionManager once for the class. The
 * GPX text holds one waypoint, one route of three points and one track of two segments.
 * checkModels verifies those after both reading and writing back. Further tests cover splitting
 * routes through an options file beside the output, reading a PCX5 track file and refusing a model
 * whose name is not one of the GPX model names.
 */
package com.torvibex.orbitx.driver.gpx;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads and writes GPX files through the resource data-set, with the driver found the way the
 * program finds it: through its registered extension.
 */
class GPXDriverTest {

    /**
     * One waypoint with elevation, name and symbol, one route of three points, and one track whose
     * two segments have two points each, the first segment with elevations.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<wpt lat=\"50.85\" lon=\"4.35\"><ele>12.5</ele><name>Tower</name><sym>Flag</sym></wpt>\n"
            + "<rte><name>Walk</name><rtept lat=\"50.0\" lon=\"4.0\"/><rtept lat=\"50.5\" lon=\"4.5\"/>"
            + "<rtept lat=\"50.0\" lon=\"5.0\"/></rte>\n"
            + "<trk><name>Ride</name><trkseg><trkpt lat=\"50.0\" lon=\"4.0\"><ele>1.0</ele></trkpt>"
            + "<trkpt lat=\"50.1\" lon=\"4.1\"><ele>2.0</ele></trkpt></trkseg>"
            + "<trkseg><trkpt lat=\"50.2\" lon=\"4.2\"/><trkpt lat=\"50.3\" lon=\"4.3\"/></trkseg></trk>\n"
            + "</gpx>\n";

    @TempDir
    Path dir;

    /**
     * Runs once before all tests, so ResourceDataSet can find the GPX driver through its
     * registered extension.
     */
    @BeforeAll
    static void registerExtensions() {
        ExtensionManager.initialize();
    }

    /**
     * Models are found by name rather than position, so the check does not depend on the order the
     * driver returns them in.
     */
    private static Model model(Model[] models, String name) {
        for (Model model : models)
            if (model.getDefinition().hasName(name))
                return model;
        throw new AssertionError("No model '" + name + "'");
    }

    /** Checks the waypoint, route and track read from the file above. */
    private static void checkModels(Model[] models) {
        assertEquals(3, models.length);
        Model waypoints = model(models, "Waypoints");
        Model routes = model(models, "Routes");
        Model tracks = model(models, "Tracks");

        SpatialInformationObject waypoint = waypoints.getObject(0);
        Coordinate coordinate = ((SpatialPoint) waypoint.getSpatialObject()).getCoordinate(0);
        // Longitude becomes X and latitude Y, so the waypoint at lat 50.85, lon 4.35 reads as X
        // 4.35, Y 50.85, with its elevation 12.5 as Z.
        assertEquals(4.35, coordinate.getX(), 1e-9);
        assertEquals(50.85, coordinate.getY(), 1e-9);
        assertEquals(12.5, coordinate.getZ(), 1e-9);
        assertEquals("Tower", waypoint.getAttribute(waypoints.getDefinition(), "Attributes", "name"));
        assertEquals("Flag", waypoint.getAttribute(waypoints.getDefinition(), "Attributes", "sym"));

        assertEquals(1, routes.getObjectCount());
        SpatialLine route = (SpatialLine) routes.getObject(0).getSpatialObject();
        assertEquals(3, route.getPath().getPart(0).getCoordinateCount());
        assertEquals("Walk", routes.getObject(0).getAttribute(routes.getDefinition(), "Attributes", "name"));

        // Each track segment is its own part of one line.
        assertEquals(1, tracks.getObjectCount());
        SpatialLine track = (SpatialLine) tracks.getObject(0).getSpatialObject();
        // Two trkseg elements give two parts of the single track line.
        assertEquals(2, track.getPath().getPartCount());
        // The second point of the first segment carries elevation 2.0 as its Z.
        assertEquals(2.0, track.getPath().getPart(0).listCoordinates()[1].getZ(), 1e-9);
    }

    @Test
    void readsAndWritesGpx() throws Exception {
        Path input = Files.write(dir.resolve("sample.gpx"), GPX.getBytes(StandardCharsets.UTF_8));
        // The .gpx extension of the path decides which driver reads the file.
        Model[] models = new ResourceDataSet(input.toString()).getModelBuffer();
        checkModels(models);

        // Saving writes the models back as GPX, which reads back to the same content.
        Path output = dir.resolve("copy.gpx");
        // Writing to copy.gpx creates the file that is read back on the next line.
        new ResourceDataSet(output.toString()).setModelBuffer(models, true);
        checkModels(new ResourceDataSet(output.toString()).getModelBuffer());
    }

    @Test
    void splitsRoutesAsTheOptionsFileBesideTheTargetSays() throws Exception {
        Path input = Files.write(dir.resolve("sample.gpx"), GPX.getBytes(StandardCharsets.UTF_8));
        Model[] models = new ResourceDataSet(input.toString()).getModelBuffer();

        // split.ini holds the options of split.gpx: the route of three points becomes two routes.
        Files.write(dir.resolve("split.ini"), "MAX_POINTS_PER_ROUTE=2\n".getBytes(StandardCharsets.UTF_8));
        Path output = dir.resolve("split.gpx");
        new ResourceDataSet(output.toString()).setModelBuffer(models, true);
        // With at most two points per route, the three-point route no longer fits one route and
        // comes back as two.
        assertEquals(2, model(new ResourceDataSet(output.toString()).getModelBuffer(), "Routes").getObjectCount());
    }

    @Test
    void readsTheTrackPointsAtTheEndOfATrackFile() throws Exception {
        // A header line and two T lines, the second with a W longitude.
        Path input = Files.write(dir.resolve("sample.trk"),
                "H  TRACK\nT N50.0 E4.0\nT N50.5 W4.5\n".getBytes(StandardCharsets.UTF_8));
        Model[] models = Read.readPCX5Track("trk", input.toString());

        SpatialLine track = (SpatialLine) models[0].getObject(0).getSpatialObject();
        Coordinate[] points = track.getPath().getPart(track.getPath().getPartCount() - 1).listCoordinates();
        assertEquals(2, points.length);
        // W4.5 reads as X -4.5, and N50.5 as Y 50.5.
        assertEquals(-4.5, points[1].getX(), 1e-9);
        assertEquals(50.5, points[1].getY(), 1e-9);
    }

    @Test
    void refusesModelsWithOtherNames() throws Exception {
        // "Points" is not one of the Waypoints, Routes or Tracks names the driver writes.
        Model points = Model.create(new ModelDefinition(1L, "Points", CoordinateModel.CM_3D, 1, 0));
        Path output = dir.resolve("points.gpx");
        ResourceDataSet dataSet = new ResourceDataSet(output.toString());
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> dataSet.setModelBuffer(new Model[] { points }, true));
        assertTrue(error.getMessage().contains("Invalid model name"), error.getMessage());
        // The model is refused before anything is written, so no points.gpx is left behind.
        assertFalse(Files.exists(output));
    }
}
