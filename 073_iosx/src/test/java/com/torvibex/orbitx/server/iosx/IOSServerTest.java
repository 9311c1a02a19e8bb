/*
 * Runs the IOSServer end to end over HTTP. Before each test it starts a SignInServer on a daemon
 * thread with one user and writes a GeoJSON file of three points and a square. It then copies four
 * shipped service.ini declarations into a temporary services folder, patching in the sign-in port,
 * the dataset path and port 0 for HTTP. A ServiceContainer loads that folder, and the HTTP port it
 * bound is read back. Tests send GetMap, session and RunOperations requests to /ios on that port,
 * passing the user and password as query parameters; after each test every service is unloaded and
 * the sign-in server is closed.
 */
package com.torvibex.orbitx.server.iosx;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.image.ImageTag;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;
import com.torvibex.toolx.network.container.ServiceContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The internet orbit server started in a service container from the service folder the part
 * ships (its ports made free localhost ports), over a GeoJSON dataset the test writes, with its
 * users at the sign-in service stand-in.
 */
class IOSServerTest {

    /**
     * Classpath folder with one subfolder per shipped service, each holding a service.ini; service
     * appends the service name and the file name.
     */
    private static final String SERVICES = "/resources_ios_ext/services/";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the users file, the
     * dataset and the services folder never carry over between tests.
     */
    @TempDir
    Path dir;

    private SignInServer signIn;
    private ServiceContainer container;
    private int port;

    /* Copies a shipped service.ini, with some texts replaced. */
    private void service(String name, String... replacements) throws Exception {
        String text;
        try (InputStream in = IOSServerTest.class.getResourceAsStream(SERVICES + name + "/service.ini")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Replacements come as old/new pairs, so the varargs count must be even:
        // service("IOSServer", "port=8080", "port=0") makes one pass, with i = 0.
        for (int i = 0; i < replacements.length; i += 2) {
            // Setup fails if a shipped text is no longer there, rather than leaving the shipped
            // value in place and starting against the wrong port or dataset.
            assertTrue(text.contains(replacements[i]), replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // Each service gets its own services/<name>/service.ini, the layout the container is
        // pointed at below.
        Path home = Files.createDirectories(dir.resolve("services").resolve(name));
        Files.writeString(home.resolve("service.ini"), text);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        Path users = dir.resolve("users.ini");
        // One user, alice, in group editors; the indented lines belong to the User line above
        // them.
        Files.write(users, List.of("User=alice", "  Password=alice-pw", "  Group=editors"));
        // Created with port 0; the port it actually reports through getPort is what gets written
        // into the UserService declaration.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        // A daemon thread, so a server left running does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        // Three points and a square around the first one.
        Path data = dir.resolve("places.geojson");
        Files.writeString(data, "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"id\":\"p1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,10]},\"properties\":{\"name\":\"A\"}},"
                + "{\"type\":\"Feature\",\"id\":\"p2\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[30,20]},\"properties\":{\"name\":\"B\"}},"
                + "{\"type\":\"Feature\",\"id\":\"p3\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[90,90]},\"properties\":{\"name\":\"C\"}},"
                + "{\"type\":\"Feature\",\"id\":\"a1\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[5,5],[15,5],[15,15],[5,15],[5,5]]]},\"properties\":{\"name\":\"S\"}}]}");

        service("LoginService");
        // The sign-in server must already be running here, because its port replaces the fixed DOX
        // address in the shipped UserService declaration.
        service("UserService", "dox://localhost:1101", "dox://localhost:" + signIn.getPort());
        // Points the orbit server at the GeoJSON written above instead of the shipped system path.
        service("OrbitServer", "<SYSTEMPATH>/data/points.geojson", data.toString());
        // With port 0 in the declaration, the real HTTP port is known only after the container has
        // loaded the service.
        service("IOSServer", "port=8080", "port=0");
        // The container is created only after every declaration has been written, because it loads
        // the folder it is given.
        container = new ServiceContainer(dir.resolve("services").toString());
        // The IOSServer's first port, reported as a string, becomes the port that every request
        // below is sent to.
        port = Integer.parseInt(((PortService) container.find("IOSServer")).getPortNumber(0));
    }

    @AfterEach
    void stop() throws Exception {
        // Unloads each service so that its HTTP port is released before the next test's container
        // starts.
        for (I_ServiceProvider service : container.list()) container.unload(service);
        signIn.close();
    }

    private HttpURLConnection get(String query) throws Exception {
        // This only builds the connection; nothing is sent until a status code, content type or
        // stream is requested.
        return (HttpURLConnection) new URL("http://localhost:" + port + "/ios?" + query).openConnection();
    }

    private HttpURLConnection post(String query, String content) throws Exception {
        HttpURLConnection connection = get(query);
        // Output must be enabled and the method set before getOutputStream, which starts the
        // request.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception {
        // getInputStream throws for error statuses, so this helper is used only where a success is
        // expected.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static final String ALICE = "username=alice&password=alice-pw";
    /**
     * Maps the box 0..100 onto 50 x 50 pixels, two map units per pixel: point A at (10,10) lands
     * near pixel (5,45), counting rows from the top, and map point (50,50) is pixel (25,25).
     */
    private static final String MAP = "REQUEST=GetMap&LAYERS=points&BBOX=0,0,100,100&WIDTH=50&HEIGHT=50";

    @Test
    void drawsMapsOfTheDataSetOfALogin() throws Exception {
        HttpURLConnection png = get(MAP + "&FORMAT=image/png&" + ALICE);
        assertEquals(200, png.getResponseCode());
        assertEquals("image/png", png.getContentType());
        BufferedImage image = ImageIO.read(png.getInputStream());
        assertEquals(50, image.getWidth());
        assertEquals(50, image.getHeight());
        // The square, with the symbol of its point on top, is drawn around (10,10), near the lower
        // left corner; the empty middle stays white.
        int white = Color.white.getRGB();
        boolean drawn = false;
        // Scans the lower-left block at x 0..11 and y 38..49, which holds the square from 5 to 15
        // (about pixels 2..8 and 42..48); point B at (30,20) falls at pixel (15,40), outside the
        // block.
        for (int y = 38; y < 50; y++) for (int x = 0; x < 12; x++) drawn |= image.getRGB(x, y) != white;
        assertTrue(drawn);
        assertEquals(white, image.getRGB(25, 25));

        // The same map as a Flash picture: the bitmap of the map, placed on a stage of its size.
        HttpURLConnection swf = get(MAP + "&FORMAT=swf&" + ALICE);
        assertEquals(200, swf.getResponseCode());
        assertEquals("image/swf", swf.getContentType());
        Movie movie = new Movie();
        movie.decodeFromStream(swf.getInputStream());
        MovieHeader header = (MovieHeader) movie.getObjects().get(0);
        // Frame sizes are in twips, 20 per pixel, so a 50-pixel map is 1000 twips wide.
        assertEquals(50 * 20, header.getFrameSize().getWidth());
        ImageTag bitmap = (ImageTag) movie.getObjects().stream().filter(t -> t instanceof ImageTag).findFirst().orElseThrow();
        assertEquals(50, bitmap.getWidth());

        // Without a user, or for an unknown one, nothing is drawn.
        assertEquals(401, get(MAP + "&FORMAT=image/png").getResponseCode());
        assertEquals(401, get(MAP + "&FORMAT=image/png&username=alice&password=wrong").getResponseCode());
    }

    @Test
    void selectsAndDescribesTheObjectsOfAnArea() throws Exception {
        // The body of the CreateSession reply is the session id, which is reused as SESSIONID
        // below.
        String session = text(get("REQUEST=CreateSession&" + ALICE));
        assertFalse(session.isEmpty());
        // The map of the session sets the view the area is selected in.
        assertEquals(200, get(MAP + "&FORMAT=image/png&SESSIONID=" + session + "&" + ALICE).getResponseCode());

        // The box 20..95 by 15..95 contains B (30,20) and C (90,90) but neither A (10,10) nor the
        // square at 5..15, so ObjectCount is 2; the unknown operation in the batch still leaves
        // the reply at 200.
        HttpURLConnection reply = post("REQUEST=RunOperations&SESSIONID=" + session + "&" + ALICE,
                "<Operations>"
                + "<SelectObjectsByArea><LayerName>points</LayerName><MinX>20</MinX><MinY>15</MinY><MaxX>95</MaxX><MaxY>95</MaxY></SelectObjectsByArea>"
                + "<GetSelectedObjects/>"
                + "<GetCentroids/>"
                + "<NoSuchOperation/>"
                + "</Operations>");
        assertEquals(200, reply.getResponseCode());
        String xml = text(reply);
        assertTrue(xml.contains("<ObjectCount>2</ObjectCount>"), xml);
        assertTrue(xml.contains("<X>30.0</X><Y>20.0</Y>"), xml);
        assertTrue(xml.contains("<X>90.0</X><Y>90.0</Y>"), xml);
        assertFalse(xml.contains("<X>10.0</X>"), xml);

        // Once the session is destroyed, its selection is gone.
        assertEquals(200, get("REQUEST=DestroySession&SESSIONID=" + session + "&" + ALICE).getResponseCode());
        // The destroyed id is still accepted, but its selection comes back as an empty reference
        // list.
        String after = text(post("REQUEST=RunOperations&SESSIONID=" + session + "&" + ALICE, "<Operations><GetSelectedObjects/></Operations>"));
        assertTrue(after.contains("<ObjectReferenceList/>"), after);
    }

    @Test
    void givesTheCentroidsOfASelectionInASessionWithoutAMap() throws Exception {
        // A selection made in a session that has drawn a map...
        String mapped = text(get("REQUEST=CreateSession&" + ALICE));
        assertEquals(200, get(MAP + "&FORMAT=image/png&SESSIONID=" + mapped + "&" + ALICE).getResponseCode());
        assertEquals(200, post("REQUEST=RunOperations&SESSIONID=" + mapped + "&" + ALICE,
                "<Operations><SelectObjectsByArea><LayerName>points</LayerName><MinX>20</MinX><MinY>15</MinY><MaxX>95</MaxX><MaxY>95</MaxY></SelectObjectsByArea></Operations>").getResponseCode());
        // ...held by a session that has drawn none, as a selection by attributes leaves it.
        String unmapped = text(get("REQUEST=CreateSession&" + ALICE));
        I_IOSServer server = (I_IOSServer) container.find("IOSServer");
        // Copies the selection through the server's session API, so the unmapped session holds a
        // selection but has never drawn a map.
        server.findSession(unmapped).setParameter("SelectedObjects", server.findSession(mapped).getParameter("SelectedObjects"));

        // Without TargetCRS and without a view, the centroids come in the CRS of the dataset.
        String xml = text(post("REQUEST=RunOperations&SESSIONID=" + unmapped + "&" + ALICE, "<Operations><GetCentroids/></Operations>"));
        // The dataset's own coordinates, 30,20 and 90,90, come back unchanged.
        assertTrue(xml.contains("<X>30.0</X><Y>20.0</Y>"), xml);
        assertTrue(xml.contains("<X>90.0</X><Y>90.0</Y>"), xml);
    }

    @Test
    void refusesMalformedRequests() throws Exception {
        // A box without extent: a WMS exception report, or the error drawn on the image.
        String report = text(get("REQUEST=GetMap&LAYERS=points&BBOX=0,0,0,0&WIDTH=50&HEIGHT=50&FORMAT=image/png&" + ALICE));
        assertTrue(report.contains("<ServiceException code=\"InvalidDimensionValue\">"), report);
        // With EXCEPTIONS=inimage the reply is still a PNG, 300 pixels wide so the error text has
        // room; the test only looks for one pure red pixel.
        HttpURLConnection inImage = get("REQUEST=GetMap&LAYERS=points&BBOX=0,0,0,0&WIDTH=300&HEIGHT=50&FORMAT=image/png&EXCEPTIONS=inimage&" + ALICE);
        assertEquals("image/png", inImage.getContentType());
        BufferedImage image = ImageIO.read(inImage.getInputStream());
        boolean red = false;
        for (int x = 0; x < 300; x++) for (int y = 0; y < 50; y++) red |= image.getRGB(x, y) == Color.red.getRGB();
        assertTrue(red);

        // XML that does not parse, and a document type that would read a file, are refused.
        assertEquals(500, post("REQUEST=RunOperations&" + ALICE, "<Operations><GetFocus>").getResponseCode());
        Path secret = Files.writeString(dir.resolve("secret.txt"), "top-secret");
        // The DOCTYPE declares an external entity on a local file URI; the request must fail with
        // 500, and the error body must not contain the file's text.
        HttpURLConnection entity = post("REQUEST=RunOperations&" + ALICE,
                "<!DOCTYPE Operations [<!ENTITY s SYSTEM \"" + secret.toUri() + "\">]>"
                + "<Operations><GetSessionParameter><Name>&s;</Name></GetSessionParameter></Operations>");
        assertEquals(500, entity.getResponseCode());
        // For a 500 reply the body is read from getErrorStream, because getInputStream would
        // throw.
        assertFalse(new String(entity.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("top-secret"));

        // A request no operation serves.
        assertEquals(404, get("REQUEST=Unknown&" + ALICE).getResponseCode());
    }
}
