/*
 * Runs the WMS service end to end inside a service container built from service.ini files written
 * into a temporary directory: an HTTP service, user and login services, an orbit server holding
 * one GeoJSON dataset, and the WMS extension. Before each test a sign-in server is started on a
 * daemon thread from a users file, and every service folder is written before the container is
 * created from the services folder. Tests first see the map URL answer 404, then register
 * GetCapabilities2 and GetMap2 on the HTTP protocol handler and send requests with a Basic
 * authorization header, checking XML and PNG replies down to single pixels.
 */
package com.torvibex.orbitx.ogc_wms;

import com.torvibex.orbitx.ogc_wms.config.ServiceConfiguration;
import com.torvibex.orbitx.ogc_wms.v1_1_0.GetCapabilities2;
import com.torvibex.orbitx.ogc_wms.v1_1_0.GetMap2;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.repository.EOSRepository;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.toolx.network.container.ServiceContainer;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The WMS service in a service container started from its service declarations, with a GeoJSON
 * dataset of the orbit server and its users at the sign-in service stand-in.
 */
class WMSServiceTest {

    /**
     * HTTP Basic credentials are the Base64 of "user:password"; these must match the User and
     * Password lines that start() writes to users.ini, or every request below gets 401.
     */
    private static final String ALICE = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    private SignInServer signIn;
    private ServiceContainer container;
    private int httpPort;

    /**
     * Builds the indented layout the container reads: a Service block with Name and ClassName, a
     * Parameters block with one Parameter= line per entry, then a Configuration block.
     * Configuration lines get six spaces added in front, so nested entries such as the
     * Permission/Group lines of the orbit server keep their relative indentation.
     * createDirectories returns the folder, so the file lands in services/<name>/service.ini; with
     * no parameters or configuration the blocks are simply left empty.
     */
    private void service(String name, String className, List<String> parameters, String... configuration) throws Exception {
        List<String> lines = new ArrayList<String>(List.of("Services", "  Service", "    Name=" + name, "    ClassName=" + className, "    Parameters"));
        for (String parameter : parameters) lines.add("      Parameter=" + parameter);
        lines.add("    Configuration");
        for (String line : configuration) lines.add("      " + line);
        Files.write(Files.createDirectories(dir.resolve("services").resolve(name)).resolve("service.ini"), lines);
    }

    /**
     * Binding to port 0 makes the system pick a free loopback port; the socket is closed on return
     * so the HTTP service can bind the same number.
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
        // Port 0 lets the sign-in server choose its own port, which getPort() later feeds into the
        // UserService parameter; the daemon flag keeps its run loop from holding the JVM open.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        thread.setDaemon(true);
        thread.start();

        Path roads = dir.resolve("roads.geojson");
        // A single line from (4.0, 50.5) to (5.0, 50.5): its bounds have miny equal to maxy, as
        // the capabilities check expects, and it crosses the middle of the 4,50,5,51 box used by
        // the map requests.
        Files.writeString(roads, "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Main street\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[4.0,50.5],[5.0,50.5]]}}]}");

        httpPort = freePort();
        service("HTTPService", "com.torvibex.toolx.network.interfaces.http.server.HTTPService", List.of("host=localhost", "port=" + httpPort));
        service("UserService", "com.torvibex.services.user.UserService", List.of("server=dox://localhost:" + signIn.getPort()));
        service("LoginService", "com.torvibex.services.login.LoginService", List.of());
        // The roads dataset is made viewable for the group editors, the group given to alice in
        // users.ini; that grant is what lets her authenticated requests read it.
        service("OrbitServer", "com.torvibex.orbitx.server.OrbitServer", List.of("datasettimeout=10"),
                "DataSet=roads", "  Resource=" + roads, "  Driver=com.torvibex.orbitx.driver.geojson.GeoJSONDriver",
                "  Permission=viewable", "    Group=editors");
        service("WMSService", WMSServiceExtension.class.getName(), List.of());
        // Created only after every service.ini exists, since it is handed the services folder as a
        // whole.
        container = new ServiceContainer(dir.resolve("services").toString());
    }

    @AfterEach
    void stop() throws Exception {
        // Every listed service is unloaded so the HTTP port and the orbit server are released
        // before the next test writes a new set.
        for (I_ServiceProvider service : container.list()) container.unload(service);
        signIn.close();
    }

    /* Adds the operations as the extension does once its licence is granted. */
    private void addOperations() throws Exception {
        // The repository is built under the extension's application name over the container and
        // the orbit server, and both operations share it; they are added to the protocol handler
        // of the service registered as "HTTPService".
        IOrbitServer server = (IOrbitServer) container.find("OrbitServer");
        EOSRepository repository = new EOSRepository(WMSServiceExtension.APPLICATION_NAME, container, server);
        HTTPProtocolHandler handler = ((HTTPService) container.find("HTTPService")).getProtocolHandler();
        handler.addOperation(new GetCapabilities2(repository, new ServiceConfiguration()));
        handler.addOperation(new GetMap2(repository));
    }

    private HttpURLConnection get(String query, String authorization) throws Exception {
        // The path carries the dataset name roads; the connection is only configured here and is
        // sent when a response method is first called. A null authorization sends no header at
        // all, which the 401 check relies on.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/publication/roads/wms?" + query).openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        return connection;
    }

    /**
     * Leaves out SRS, WIDTH and HEIGHT so each request appends its own; the BBOX spans one degree
     * in each direction.
     */
    private static final String MAP = "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=roads&STYLES=&BBOX=4,50,5,51&FORMAT=image/png";

    /**
     * Status and exact content type are asserted before decoding, so a failed request stops here
     * instead of yielding a null image.
     */
    private static BufferedImage image(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        return ImageIO.read(new ByteArrayInputStream(connection.getInputStream().readAllBytes()));
    }

    /**
     * Service exception reports arrive with status 200 and text/xml, so errors are recognised from
     * the body rather than from the status code.
     */
    private static String report(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        assertEquals("text/xml", connection.getContentType());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void answersWmsRequestsOnTheDataSetsOfTheServer() throws Exception {
        // Without a licence the extension leaves the WMS operations off the HTTP service.
        assertEquals(404, get(MAP + "&SRS=EPSG:4326&WIDTH=100&HEIGHT=100", ALICE).getResponseCode());
        addOperations();

        // The dataset is a layer, with its bounds in WGS 84.
        HttpURLConnection capabilities = get("SERVICE=WMS&VERSION=1.1.1&REQUEST=GetCapabilities", ALICE);
        assertEquals(200, capabilities.getResponseCode());
        String xml = new String(capabilities.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // An exact substring match, so attribute order (maxx, maxy, minx, miny) and queryable="0"
        // must stay as written; the whole document is the failure message.
        assertTrue(xml.contains("<Layer queryable=\"0\"><Name>roads</Name><Title>roads</Title><SRS>EPSG:4326</SRS>"
                + "<LatLonBoundingBox maxx=\"5.0\" maxy=\"50.5\" minx=\"4.0\" miny=\"50.5\"/></Layer>"), xml);

        // The map: the street across the middle row over the white background.
        BufferedImage map = image(get(MAP + "&SRS=EPSG:4326&WIDTH=100&HEIGHT=100", ALICE));
        assertEquals(100, map.getWidth());
        // Latitude 50.5 in a box from 50 to 51 over 100 rows lies at row 50 from the top, so rows
        // 10 and 90 stay white; rows 48 to 51 are all accepted to allow for line width and
        // rounding. Masking with 0xFFFFFF ignores alpha.
        assertEquals(0xFFFFFFFF, map.getRGB(50, 10));
        assertEquals(0xFFFFFFFF, map.getRGB(50, 90));
        assertTrue(IntStream.of(48, 49, 50, 51).anyMatch(y -> (map.getRGB(50, y) & 0xFFFFFF) != 0xFFFFFF));

        // A transparent map keeps the street on a clear background.
        BufferedImage clear = image(get(MAP + "&SRS=EPSG:4326&WIDTH=100&HEIGHT=100&TRANSPARENT=TRUE", ALICE));
        // Shifting right by 24 leaves the alpha byte; 0 means row 10 is fully transparent while
        // some row near 50 is not.
        assertEquals(0, clear.getRGB(50, 10) >>> 24);
        assertTrue(IntStream.of(48, 49, 50, 51).anyMatch(y -> (clear.getRGB(50, y) >>> 24) != 0));
    }

    @Test
    void refusesMalformedRequestsWithAnExceptionReport() throws Exception {
        addOperations();

        // SRS=UTM is refused with code InvalidSRS, and WIDTH=0 with InvalidDimensionValue, both
        // inside a version 1.1.1 ServiceExceptionReport.
        String srs = report(get(MAP + "&SRS=UTM&WIDTH=100&HEIGHT=100", ALICE));
        assertTrue(srs.contains("<ServiceExceptionReport version=\"1.1.1\">") && srs.contains("<ServiceException code=\"InvalidSRS\">"), srs);
        String size = report(get(MAP + "&SRS=EPSG:4326&WIDTH=0&HEIGHT=100", ALICE));
        assertTrue(size.contains("<ServiceException code=\"InvalidDimensionValue\">WIDTH and HEIGHT"), size);

        // Asked for in the image, the error is written on the map.
        BufferedImage inImage = image(get(MAP + "&SRS=UTM&WIDTH=200&HEIGHT=100&EXCEPTIONS=application/vnd.ogc.se_inimage", ALICE));
        // Scans the top 20 rows of the 200 by 100 image; any pixel that is not opaque white counts
        // as written error text.
        boolean red = false;
        for (int y = 0; y < 20; y++) for (int x = 0; x < 200; x++) red |= inImage.getRGB(x, y) != 0xFFFFFFFF;
        assertTrue(red);

        // Without an Authorization header the server answers 401 and offers a Basic challenge.
        HttpURLConnection anonymous = get(MAP + "&SRS=EPSG:4326&WIDTH=100&HEIGHT=100", null);
        assertEquals(401, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
    }
}
