/*
 * Starts a JDK HttpServer on the loopback address at a free port that answers panorama detail XML
 * under /cbk. An earthmine project points its ServiceURL at that server and is declared as EM. A
 * nearest lookup and a nearby lookup make the project know two panoramas, A and B. Then
 * PhotoPositionTask.find is searched by photo id. The MemoryDriver registration and the server are
 * removed in finally, even when an assertion fails.
 */
package com.torvibex.app.ext.panorama.service.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.service.ServerProjectManager;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.memory.MemoryDriver;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The photo position search of the panorama services, on a project with online photos: an
 * Earthmine project that has shown two linked panoramas of a small service on the loopback address.
 */
class PhotoPositionTaskTest {

    @TempDir
    Path dir;

    /**
     * Each reply places the panorama at latitude 52.0 and the given longitude, with a 256 by 128
     * image, 128-pixel tiles and one zoom level. It holds one link, at a yaw of 90 degrees, to the
     * panorama named in link.
     */
    private static String details(String id, double lng, String link) {
        return "<panorama><data_properties pano_id=\"" + id + "\" lat=\"52.0\" lng=\"" + lng + "\" image_width=\"256\""
            + " image_height=\"128\" tile_width=\"128\" tile_height=\"128\" num_zoom_levels=\"1\"/>"
            + "<projection_properties pano_yaw_deg=\"45\"/><annotation_properties><link yaw_deg=\"90\" pano_id=\"" + link
            + "\"/></annotation_properties></panorama>";
    }

    /**
     * Only searchPhotoId is set on the filter. Coordinates are asked for in code 4326.
     */
    private static List<PhotoPosition> search(ServerProjectManager manager, String photoId) throws Exception {
        PhotoPositionFilter filter = new PhotoPositionFilter();
        filter.searchPhotoId = photoId;
        return PhotoPositionTask.find(manager, null, null, null, filter, new String[] {"4326"}, true, -1);
    }

    @Test
    void aPhotoIdFindsOnlyThatOnlinePhoto() throws Exception {
        ResourceDriverManager.addDriver(MemoryDriver.class.getName());
        // Port 0 lets the system pick a free port, which is read back into ServiceURL when the
        // .omr file is written.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cbk", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // A query naming panoid=B gets B at longitude 4.0001 linked to A. Any other query gets
            // A at 4.0 linked to B.
            byte[] reply = (query.contains("panoid=B") ? details("B", 4.0001, "A") : details("A", 4.0, "B"))
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        try {
            File run = this.dir.resolve("earthmine").toFile();
            run.mkdirs();
            File omr = new File(run, "orbit_mm_run.omr");
            Files.write(omr.toPath(), ("project.type=earthmine\nServiceURL=http://127.0.0.1:" + server.getAddress().getPort()
                + "/cbk\n").getBytes(StandardCharsets.UTF_8));
            File projects = this.dir.resolve("projects").toFile();
            projects.mkdirs();
            Files.write(new File(projects, "EM.ini").toPath(), ("ProjectFile=" + omr.getPath().replace('\\', '/') + "\n")
                .getBytes(StandardCharsets.UTF_8));
            ServerProjectManager manager = new ServerProjectManager(null, projects, this.dir.resolve("runs").toFile());

            /* Panorama A is looked up, then B linked to it: the project shows both. */
            ProjectType type = manager.getProject("EM").getProject().getType();
            // The nearest photo to longitude 4.0, latitude 52.0 is A. Its nearby lookup follows
            // A's link and brings in B.
            type.findNearbyPhotos(null, type.findNearestPhoto("Panorama", null, new Point2D.Double(4.0, 52.0)));

            /* By photo id, and by the id of the object that the search gives back. */
            List<PhotoPosition> found = search(manager, "EM/B");
            assertEquals(1, found.size());
            // The id given back carries the project name before the slash and a suffix after @.
            // The second search passes that full form for A.
            assertEquals("EM/B@1:2", found.get(0).photoId);
            assertEquals(1, search(manager, "EM/A@1:1").size());
            // The project is unloaded before the server stops in finally.
            manager.getProject("EM").unloadProject();
        } finally {
            ResourceDriverManager.removeDriver(MemoryDriver.class.getName());
            server.stop(0);
        }
    }
}
