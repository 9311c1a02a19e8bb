/*
 * Sends WFS requests to CoverageService and PhotoPositionService through doOperation, with headers
 * parsed from raw HTTP text, and calls the filter parser directly. The CSV, OVF and OVT drivers go
 * into the static ResourceDriverManager before each test and come out after it, so no registration
 * carries over to other tests. The box test declares a run in a projects folder and uses dynamic
 * proxies for the server and publisher. It creates the simplified trajectory, resets the cached
 * project, then queries the coverage outside a box.
 */
package com.torvibex.app.ext.panorama.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.LocalProjectOpenTest;
import com.torvibex.app.ext.panorama.publics.IPanoramaServer;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovt.OVTDriver;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.mutable.MBoolean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The WFS services of the published projects: the capabilities are given for all projects when no
 * project is named, a feature filter with an empty 'not' is refused as invalid, and a box under a
 * 'not' selects the coverage outside the box.
 */
class CoverageServiceTest {

    @TempDir
    Path dir;

    @BeforeEach
    void drivers() {
        // The driver registry is static, so each add here is paired with a remove in
        // removeDrivers.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ResourceDriverManager.addDriver(OVTDriver.class.getName());
    }

    @AfterEach
    void removeDrivers() {
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        ResourceDriverManager.removeDriver(OVTDriver.class.getName());
    }

    /**
     * Builds the text of a minimal HTTP/1.1 GET with a Host line and Basic credentials for a fixed
     * test user. The blank line after the last header ends the header block. The bytes are
     * ISO-8859-1, the charset of HTTP header text.
     */
    private static RequestHeaderReader header(String uri) throws Exception {
        return new RequestHeaderReader(new ByteArrayInputStream(
            ("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nAuthorization: Basic "
                + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8)) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void capabilitiesWithoutProjectParameterCoverAllProjects() throws Exception {
        // The null server and the projects and runs folders, which are never created in this test,
        // leave the manager with no declared projects.
        ServerProjectManager manager = new ServerProjectManager(null, this.dir.resolve("projects").toFile(), this.dir.resolve("runs").toFile());
        String uri = "/wfs?service=WFS&request=GetCapabilities";
        RequestHeaderReader header = header(uri);

        // The same header and query object feed both services. The message argument prints
        // whatever came back if it is not a DOM document.
        Object coverage = new CoverageService(null, manager).doOperation("GetCapabilities", null, null, header, new HTTPQuery(uri), null);
        assertTrue(coverage instanceof Document, "" + coverage);
        Object positions = new PhotoPositionService(null, manager).doOperation("GetCapabilities", null, null, header, new HTTPQuery(uri), null);
        assertTrue(positions instanceof Document, "" + positions);
    }

    @Test
    void notFilterWithoutChildIsInvalid() throws Exception {
        Document filter = XMLUtil.readDocumentText("<Filter><Not/></Filter>");
        MBoolean isInvalid = new MBoolean(false);
        // The first child of the Filter root is the empty Not element. The parser answers null and
        // raises the isInvalid flag instead of throwing.
        assertNull(CoverageService.parseFilter(null, null, XMLUtil.getAllChildren(filter.getDocumentElement())[0], isInvalid, new SpatialBounds(), null, null));
        assertTrue(isInvalid.get());
    }

    @Test
    void bboxUnderNotKeepsTheCoverageOutsideTheBox() throws Exception {
        File run = LocalProjectOpenTest.makeRun(this.dir);
        File projects = this.dir.resolve("projects").toFile();
        projects.mkdirs();
        // Backslashes become forward slashes so a Windows path reads the same in the declaration.
        Files.write(new File(projects, "run1.ini").toPath(),
            ("ProjectFile=" + new File(run, "orbit_mm_run.omr").getPath().replace('\\', '/') + "\n").getBytes(StandardCharsets.UTF_8));
        /* A server that grants access and has no publications. */
        I_PublisherService publisher = (I_PublisherService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { I_PublisherService.class }, (proxy, method, args) -> new ArrayList<Object>());
        // getPublisherService answers the proxy above, which returns an empty list for any call.
        // Every other call answers Boolean.TRUE, which a method with another return type could not
        // accept.
        IPanoramaServer server = (IPanoramaServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPanoramaServer.class },
            (proxy, method, args) -> method.getName().equals("getPublisherService") ? publisher : Boolean.TRUE);
        ServerProjectManager manager = new ServerProjectManager(server, projects, this.dir.resolve("runs").toFile());
        // The coverage query reads the simplified trajectory, so it must be created first.
        assertTrue(SimplifiedTrajectory.createSimplifiedTrajectory(manager.getProject("run1").getProject(), null));
        // Resetting run1 drops the cached project, so the query below loads it again and finds the
        // new simplified trajectory.
        manager.resetProjects(new String[] { "run1" });

        /* A box far from the trajectory, inverted: the whole trajectory is selected. */
        String filter = "<Filter><Not><BBOX><Envelope srsName=\"EPSG:32631\"><lowerCorner>0 0</lowerCorner>"
            + "<upperCorner>10 10</upperCorner></Envelope></BBOX></Not></Filter>";
        // The srsname matches the envelope's EPSG:32631. The filter is URL-encoded so its brackets
        // and quotes survive the query string.
        String uri = "/wfs?service=WFS&request=GetFeature&typename=Coverage&srsname=EPSG:32631&project=run1&filter="
            + URLEncoder.encode(filter, "UTF-8");
        Object result = new CoverageService(null, manager).doOperation("GetFeature", null, null, header(uri), new HTTPQuery(uri), null);
        assertTrue(result instanceof Document, "" + result);
        // The wildcard namespace matches Coverage elements whatever namespace the response puts
        // them in.
        assertEquals(1, ((Document) result).getElementsByTagNameNS("*", "Coverage").getLength());
    }
}
