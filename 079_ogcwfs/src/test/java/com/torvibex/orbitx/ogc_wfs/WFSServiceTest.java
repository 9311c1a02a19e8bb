/*
 * Starts a service container from service.ini files written into a temporary directory: an HTTP
 * service on a free loopback port, user and login services that ask a local sign-in server reading
 * users.ini, an orbit server holding a two-point GeoJSON dataset "roads", and the WFS extension.
 * Each test adds the WFS operation to the HTTP protocol handler with a chosen configuration. It
 * then sends GET requests to /publication/roads/wfs and checks status codes and response text.
 * After each test every loaded service is unloaded and the sign-in server is closed.
 */
package com.torvibex.orbitx.ogc_wfs;

import com.torvibex.orbitx.ogc_wfs.config.DataSetConfiguration;
import com.torvibex.orbitx.ogc_wfs.config.ServiceConfiguration;
import com.torvibex.orbitx.ogc_wfs.request.GetConfigurationReply;
import com.torvibex.orbitx.ogc_wfs.request.GetConfigurationRequest;
import com.torvibex.orbitx.ogc_wfs.request.SetConfigurationRequest;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.repository.EOSRepository;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.toolx.network.container.ServiceContainer;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The WFS service in a service container started from its service declarations, with a GeoJSON
 * dataset of the orbit server and its users at the sign-in service stand-in.
 */
class WFSServiceTest {

    /**
     * Basic credentials for the user alice written to users.ini in start; her group editors is the
     * one the dataset grants the viewable permission to.
     */
    private static final String ALICE = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8));

    /**
     * A fresh directory for each test, holding the services tree, users.ini and roads.geojson.
     */
    @TempDir
    Path dir;

    private SignInServer signIn;
    private ServiceContainer container;
    private int httpPort;

    /**
     * Writes services/<name>/service.ini, where two spaces of indent nest a key under the one
     * above. Every call has to come before the ServiceContainer is built, because the container
     * reads this directory.
     */
    private void service(String name, String className, List<String> parameters, String... configuration) throws Exception {
        List<String> lines = new ArrayList<String>(List.of("Services", "  Service", "    Name=" + name, "    ClassName=" + className, "    Parameters"));
        for (String parameter : parameters) lines.add("      Parameter=" + parameter);
        lines.add("    Configuration");
        for (String line : configuration) lines.add("      " + line);
        Files.write(Files.createDirectories(dir.resolve("services").resolve(name)).resolve("service.ini"), lines);
    }

    /**
     * Binding port 0 lets the system pick a loopback port; the socket is closed on return so the
     * HTTP service can bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        Path users = dir.resolve("users.ini");
        Files.write(users, List.of("User=alice", "  Password=alice-pw", "  Group=editors"));
        // The port this server reports through getPort is handed to UserService below; its thread
        // is a daemon so it cannot keep the JVM running.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        thread.setDaemon(true);
        thread.start();

        Path roads = dir.resolve("roads.geojson");
        // North gate lies at (4.25, 50.75) and South gate at (4.5, 50.5), so their bounds run from
        // 4.25 50.5 to 4.5 50.75, the corners the capabilities check expects.
        Files.writeString(roads, "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"North gate\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.25,50.75]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"South gate\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.5,50.5]}}]}");

        httpPort = freePort();
        service("HTTPService", "com.torvibex.toolx.network.interfaces.http.server.HTTPService", List.of("host=localhost", "port=" + httpPort));
        service("UserService", "com.torvibex.services.user.UserService", List.of("server=dox://localhost:" + signIn.getPort()));
        service("LoginService", "com.torvibex.services.login.LoginService", List.of());
        service("OrbitServer", "com.torvibex.orbitx.server.OrbitServer", List.of("datasettimeout=10"),
                "DataSet=roads", "  Resource=" + roads, "  Driver=com.torvibex.orbitx.driver.geojson.GeoJSONDriver",
                "  Permission=viewable", "    Group=editors");
        service("WFSService", WFSServiceExtension.class.getName(), List.of());
        // Built last, once every service.ini exists.
        container = new ServiceContainer(dir.resolve("services").toString());
    }

    @AfterEach
    void stop() throws Exception {
        // Unloading every service frees the HTTP port and services before the next test's
        // container starts.
        for (I_ServiceProvider service : container.list()) container.unload(service);
        signIn.close();
    }

    /* Adds the WFS operation as the extension does once its licence is granted. */
    private void addOperation(ServiceConfiguration configuration) throws Exception {
        // The operation wraps an EOSRepository under the extension's application name over this
        // container and orbit server, together with the given configuration.
        IOrbitServer server = (IOrbitServer) container.find("OrbitServer");
        ((HTTPService) container.find("HTTPService")).getProtocolHandler().addOperation(new WFSService2(
                new EOSRepository(WFSServiceExtension.APPLICATION_NAME, container, server), configuration));
    }

    /**
     * Only prepares the connection; the request goes out when the response code is read. A null
     * authorization sends no Authorization header.
     */
    private HttpURLConnection get(String query, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/publication/roads/wfs?" + query).openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        return connection;
    }

    /**
     * Adds SERVICE=WFS and VERSION=1.1.0, asks as alice, fails with the query as message unless
     * the status is 200, and decodes the body as UTF-8.
     */
    private String text(String query) throws Exception {
        HttpURLConnection connection = get("SERVICE=WFS&VERSION=1.1.0&" + query, ALICE);
        assertEquals(200, connection.getResponseCode(), query);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Pattern.quote makes part literal, and limit -1 keeps trailing empty pieces: "a<x>" split on
     * "<x>" gives ["a", ""], length 2, count 1.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void answersWfsRequestsOnTheDataSetsOfTheServer() throws Exception {
        // Without a licence the extension leaves the WFS operation off the HTTP service.
        assertEquals(404, get("SERVICE=WFS&REQUEST=GetCapabilities", ALICE).getResponseCode());
        // A default configuration sets no area limit, so all checks below see every feature.
        addOperation(new ServiceConfiguration());

        // The point model of the dataset is a feature type, with its bounds in WGS 84.
        String capabilities = text("REQUEST=GetCapabilities");
        // The dataset's point model is published as feature type roads__1 under the orbit prefix.
        assertTrue(capabilities.contains("<wfs:Name>orbit:roads__1</wfs:Name><wfs:Title>roads / Points</wfs:Title>"), capabilities);
        assertTrue(capabilities.contains("<ows:LowerCorner>4.25 50.5</ows:LowerCorner><ows:UpperCorner>4.5 50.75</ows:UpperCorner>"), capabilities);

        // Its schema: the point geometry and the attribute of the file.
        String schema = text("REQUEST=DescribeFeatureType&TYPENAME=orbit:roads__1");
        assertTrue(schema.contains("name=\"roads__1\""), schema);
        assertTrue(schema.contains("name=\"location\" nillable=\"false\" type=\"gml:PointPropertyType\""), schema);
        assertTrue(schema.contains("name=\"name\" nillable=\"true\" type=\"xsd:string\""), schema);

        // Its objects, all of them, those in a box, or as many as asked for.
        String all = text("REQUEST=GetFeature&TYPENAME=orbit:roads__1");
        assertEquals(2, count(all, "<gml:featureMember>"), all);
        assertTrue(all.contains("<gml:pos>4.25 50.75 0.0</gml:pos>") && all.contains("<orbit:name>North gate</orbit:name>"), all);
        // Box 4.4..4.6 by 50.4..50.6 holds South gate (4.5, 50.5) only; North gate's latitude
        // 50.75 falls outside.
        String inBox = text("REQUEST=GetFeature&TYPENAME=orbit:roads__1&BBOX=4.4,50.4,4.6,50.6");
        assertEquals(1, count(inBox, "<gml:featureMember>"), inBox);
        assertTrue(inBox.contains("<orbit:name>South gate</orbit:name>"), inBox);
        // MAXFEATURES=1 cuts the two features down to one.
        assertEquals(1, count(text("REQUEST=GetFeature&TYPENAME=orbit:roads__1&MAXFEATURES=1"), "<gml:featureMember>"));
    }

    @Test
    void refusesMalformedRequestsWithAnExceptionReport() throws Exception {
        addOperation(new ServiceConfiguration());

        // DescribeFeatureType without TYPENAME; the report comes from the error stream, since a
        // 400 answer has no readable input stream.
        HttpURLConnection missing = get("SERVICE=WFS&VERSION=1.1.0&REQUEST=DescribeFeatureType", ALICE);
        assertEquals(400, missing.getResponseCode());
        String report = new String(missing.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(report.contains("<ows:ExceptionReport") && report.contains("exceptionCode=\"MissingParameterValue\"")
                && report.contains("locator=\"typename\""), report);

        // roads__7 names no model of the dataset, so the value is invalid rather than missing.
        HttpURLConnection unknown = get("SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=orbit:roads__7", ALICE);
        assertEquals(400, unknown.getResponseCode());
        report = new String(unknown.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(report.contains("exceptionCode=\"InvalidParameterValue\""), report);

        // A type of a layer that the publication does not hold is refused the same way.
        HttpURLConnection unknownLayer = get("SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=orbit:streets__1", ALICE);
        assertEquals(400, unknownLayer.getResponseCode());
        report = new String(unknownLayer.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(report.contains("exceptionCode=\"InvalidParameterValue\""), report);

        // Without an Authorization header the service answers 401 with a Basic challenge.
        HttpURLConnection anonymous = get("SERVICE=WFS&REQUEST=GetCapabilities", null);
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
    }

    @Test
    void refusesAnIdFilterBesideAnUnsupportedOperator() throws Exception {
        addOperation(new ServiceConfiguration());

        // The And joins an id filter with PropertyIsNull, and the answer expected is a 400 report.
        String filter = "<Filter><And><FeatureId fid=\"1\"/>"
                + "<PropertyIsNull><PropertyName>name</PropertyName></PropertyIsNull></And></Filter>";
        HttpURLConnection connection = get("SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=orbit:roads__1&FILTER="
                + URLEncoder.encode(filter, StandardCharsets.UTF_8), ALICE);
        // A 20 second read timeout turns a hanging request into a failure instead of a blocked
        // test.
        connection.setReadTimeout(20000);
        assertEquals(400, connection.getResponseCode());
        String report = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(report.contains("exceptionCode=\"InvalidParameterValue\""), report);
    }

    @Test
    void keepsTheConfigurationSetThroughTheService() throws Exception {
        // A title and one dataset with area limit 0.1, set through the service rather than over
        // HTTP.
        ServiceConfiguration configuration = new ServiceConfiguration();
        configuration.serviceTitle = "City roads";
        DataSetConfiguration roads = new DataSetConfiguration();
        roads.dataSetName = "roads";
        roads.maxArea = 0.1;
        configuration.dataSets.add(roads);
        I_ServiceProvider wfs = container.find("WFSService");
        wfs.process(new SetConfigurationRequest(configuration));

        // The service loaded again reads it back from its data directory.
        ServiceDeclaration declaration = container.getDeclaration(wfs);
        container.unload(wfs);
        container.load(declaration);
        // find returns the newly loaded provider, whose configuration can only come from what the
        // earlier one stored.
        ServiceConfiguration read = ((GetConfigurationReply) container.find("WFSService").process(new GetConfigurationRequest())).getConfiguration();
        assertEquals("City roads", read.serviceTitle);
        // The mask holds the names of the configured datasets, here just roads.
        assertArrayEquals(new String[] { "roads" }, read.getDataSetMask());

        // Its area limit: a request without a box, or with a larger one, gets no objects.
        addOperation(read);
        assertTrue(text("REQUEST=GetCapabilities").contains("<ows:Title>City roads</ows:Title>"));
        assertEquals(0, count(text("REQUEST=GetFeature&TYPENAME=orbit:roads__1"), "<gml:featureMember>"));
        // This box is 1 by 1, area 1.0, above the limit 0.1, so nothing comes back.
        assertEquals(0, count(text("REQUEST=GetFeature&TYPENAME=orbit:roads__1&BBOX=4,50,5,51"), "<gml:featureMember>"));
        // This box is 0.2 by 0.2, area 0.04, within the limit 0.1, so South gate is returned.
        assertEquals(1, count(text("REQUEST=GetFeature&TYPENAME=orbit:roads__1&BBOX=4.4,50.4,4.6,50.6"), "<gml:featureMember>"));
    }
}
