/*
 * Runs a StreetViewProject against a small HttpServer on the loopback address, whose URL goes into
 * the run's ServiceURL setting. The handler answers tile queries with a PNG and detail queries for
 * panoramas A and B with XML that links each to the other. It answers a query at 0,0 with an empty
 * panorama and anything else with 404, and it records every query so the test can check which
 * tiles were fetched. The in-memory driver is registered before each test and removed after it,
 * and the server is stopped at the same time.
 */
package com.torvibex.app.ext.panorama.project.online.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.status.StatusList;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.http.URLDownloader;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A street panorama project reaches its service through its "ServiceURL" setting: tried against a
 * small service on the loopback address that knows two linked panoramas and serves their tiles.
 */
class StreetViewProjectTest {

    @TempDir
    Path dir;

    /**
     * Started fresh for each test on a free port chosen by the system.
     */
    private HttpServer server;
    /**
     * Query strings in arrival order, appended by the handler.
     */
    private final List<String> requests = new ArrayList<String>();

    /**
     * Builds the details XML for one panorama: 256 by 128 pixels in 128 by 128 tiles with one zoom
     * level, a yaw of 45 degrees and one link at 90 degrees to the panorama whose id is link.
     */
    private static String details(String id, double lat, double lng, String link) {
        return "<panorama><data_properties pano_id=\"" + id + "\" lat=\"" + lat + "\" lng=\"" + lng + "\" image_width=\"256\""
            + " image_height=\"128\" tile_width=\"128\" tile_height=\"128\" num_zoom_levels=\"1\"/>"
            + "<projection_properties pano_yaw_deg=\"45\"/><annotation_properties><link yaw_deg=\"90\" pano_id=\"" + link
            + "\"/></annotation_properties></panorama>";
    }

    /**
     * Driver of the in-memory photo positions ("*.memory") of online projects: a dataset that
     * starts empty and keeps what is set in it. The build has no such driver yet.
     */
    public static final class MemoryDriver implements ResourceDriver {
        /**
         * Set and returned through setContext and getContext; the driver itself does not read it.
         */
        private DataSet context;
        /**
         * Resource name stored by openResource and used as the description of every dataset read.
         */
        private String name;
        public DataSet getContext() { return this.context; }
        public void setContext(DataSet context) { this.context = context; }
        public ResourceDriverInfo getDriverInfo() {
            // One format, MEMORY, matching "*.memory" files.
            return new ResourceDriverInfo(MemoryDriver.class.getName(), "Memory", "Test", "1", new ResourceFormat[] {
                new ResourceFormat("MEMORY", "Memory", "1", "*.memory", 1.0f, 1.0f, true, false, null) });
        }
        public void openResource(ResourcePool pool, String name, Properties properties) { this.name = name; }
        public void closeResource() { }
        public void resetResource() { }
        public boolean hasDynamicReading() { return false; }
        public boolean canReadResource() { return true; }
        /**
         * Returns a new empty dataset with full editing on every call, so nothing from an earlier
         * read is carried into a later one.
         */
        public DataSet readResource(boolean background) {
            return new MemoryDataSet(new DataSetDescription(this.name), DataSetPermissions.FULL_EDITING, new Model[0], null);
        }
        /**
         * Writing is refused, and writeResource does nothing.
         */
        public boolean canWriteResource() { return false; }
        public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) { }
    }

    @BeforeEach
    void startService() throws Exception {
        ResourceDriverManager.addDriver(MemoryDriver.class.getName());
        // Port 0 lets the system pick a free port; serviceUrl asks the server for the actual one.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/cbk", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            this.requests.add(query);
            byte[] reply;
            int status = 200;
            // Tile queries must be tested first: a tile query such as "output=tile&panoid=A&..."
            // also contains panoid=A and would otherwise get the details XML. Each tile is 128 by
            // 128 with its first pixel red.
            if (query.startsWith("output=tile")) {
                BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                tile.setRGB(0, 0, Color.RED.getRGB());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(tile, "png", out);
                reply = out.toByteArray();
            } else if (query.contains("ll=52.0,4.0") || query.contains("panoid=A")) {
                // A lookup by position at 52.0,4.0 and a lookup of id A both return A, linked to
                // B; B sits 0.0001 further in longitude and links back to A.
                reply = details("A", 52.0, 4.0, "B").getBytes(StandardCharsets.UTF_8);
            } else if (query.contains("panoid=B")) {
                reply = details("B", 52.0, 4.0001, "A").getBytes(StandardCharsets.UTF_8);
            } else if (query.contains("ll=0.0,0.0")) {
                // An empty panorama element stands for a position with no panorama; the test
                // expects findNearestPhoto at 0,0 to give null.
                reply = "<panorama/>".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                reply = "unknown".getBytes(StandardCharsets.UTF_8);
            }
            // The body length is sent with the headers, and try-with-resources closes the body
            // stream, which ends the exchange.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        this.server.start();
    }

    @AfterEach
    void stopService() {
        ResourceDriverManager.removeDriver(MemoryDriver.class.getName());
        // A delay of 0 stops the server without waiting for exchanges in progress.
        this.server.stop(0);
    }

    private String serviceUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/cbk";
    }

    @Test
    void panoramasAreFoundAndReadThroughTheServiceSetting() throws Exception {
        File run = this.dir.resolve("streetview").toFile();
        run.mkdirs();
        File omr = new File(run, "orbit_mm_run.omr");
        // The run file names the project type and points ServiceURL at the local server.
        Files.write(omr.toPath(), ("project.type=streetview\nServiceURL=" + serviceUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        ServerProject serverProject = ServerProject.loadProject(omr.getPath());
        try {
            Project project = serverProject.getProject();
            assertTrue(project.getType() instanceof StreetViewProject);

            /* The nearest panorama, then the one linked to it. */
            ObjectWrapper photo = project.getType().findNearestPhoto("Panorama", null, new Point2D.Double(4.0, 52.0));
            assertNotNull(photo);
            // The point was given as x 4.0 and y 52.0 and is expected to reach the service as the
            // lookup at 52.0,4.0, which returns A.
            assertEquals("A", photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "PanoramaLocation"));
            // A's details link only to B, so one nearby panorama is expected.
            ObjectWrapper[] nearby = project.getType().findNearbyPhotos(null, photo);
            assertEquals(1, nearby.length);
            assertEquals("B", nearby[0].getObject().getAttribute(nearby[0].getModelDefinition(), "Attributes", "PanoramaLocation"));

            /* The image, built from the tiles of the service. */
            PhotoImage image = project.getType().getPhotoImage(null, photo, null, null, null, null);
            // A's details give a width of 256; with 128-wide tiles that takes tiles x=0 and x=1 in
            // row y=0, and the test checks that the request for x=1 at zoom 1 was made.
            assertEquals(256, image.getWidth());
            assertTrue(this.requests.contains("output=tile&panoid=A&zoom=1&x=1&y=0"), "" + this.requests);

            /* No panorama there. */
            assertNull(project.getType().findNearestPhoto("Panorama", null, new Point2D.Double(0.0, 0.0)));
        } finally {
            serverProject.unloadProject();
        }
    }

    @Test
    void serviceErrorsAreReported() {
        /* An error status of the service fails the request. */
        Exception e = assertThrows(Exception.class, () -> PanoramaDetails.a(new URLDownloader(), serviceUrl(), "unknown-id"));
        // "unknown-id" matches none of the handler's branches, so the service answers 404, and the
        // call is expected to throw with that status in its message.
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }
}
