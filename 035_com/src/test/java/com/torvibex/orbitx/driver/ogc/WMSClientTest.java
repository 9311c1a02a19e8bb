/*
 * Tests the WMS client end to end against a WMS server run inside the test JVM. The "/wms" context
 * answers GetCapabilities with capabilitiesAnswer, which a test may replace between connections,
 * and "/map" records each GetMap query in mapRequests and returns a red-and-blue PNG of the
 * requested size. connect builds a WMSDataSetGroup straight from the server URL, while the other
 * tests go through a setup file or a map service file. Assertions then check the layer list, the
 * inherited CRS and bounds, the GetMap parameters, the drawn pixels and the errors that stop a
 * connection.
 */
package com.torvibex.orbitx.driver.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.ServerDataSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.plugin.wms.orbit.WMSDataSet;
import com.torvibex.plugin.wms.orbit.WMSDataSetGroup;
import com.torvibex.toolx.image.ext.otm.OTMFileReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * The WMS client against a small WMS server started on a free localhost port: GetCapabilities
 * lists the layers as datasets, GetMap draws a layer into a view, and the server's errors stop
 * the connection.
 */
class WMSClientTest {

    /** Layer tree: a root giving CRS:84 and a geographic box, named leaves, a group, a duplicate. */
    private static final String CAPABILITIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<Service><Name>WMS</Name><Title>Test</Title></Service>"
            + "<Capability><Request>"
            + "<GetCapabilities><Format>text/xml</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"BASE/wms?\"/></Get></HTTP></DCPType></GetCapabilities>"
            + "<GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"BASE/map?\"/></Get></HTTP></DCPType></GetMap>"
            + "</Request><Exception><Format>XML</Format></Exception>"
            + "<Layer><Title>Root</Title><CRS>CRS:84</CRS>"
            + "<EX_GeographicBoundingBox><westBoundLongitude>4</westBoundLongitude><eastBoundLongitude>6</eastBoundLongitude>"
            + "<southBoundLatitude>50</southBoundLatitude><northBoundLatitude>51</northBoundLatitude></EX_GeographicBoundingBox>"
            + "<Layer><Name>roads</Name><Title>Roads</Title><CRS>EPSG:3857</CRS>"
            + "<BoundingBox CRS=\"EPSG:3857\" minx=\"0\" miny=\"0\" maxx=\"2000\" maxy=\"1000\"/></Layer>"
            + "<Layer><Name>group</Name><Title>Group</Title>"
            + "<Layer><Name>parcels</Name><Title>Parcels</Title></Layer>"
            + "<Layer><Name>ROADS</Name><Title>Duplicate</Title></Layer></Layer>"
            + "<Layer><Title>No name</Title></Layer>"
            + "</Layer></Capability></WMS_Capabilities>";

    /**
     * Set by startServer and stopped after each test; null when a test never started one.
     */
    private HttpServer server;

    /** Body of the GetCapabilities answer ("BASE" is replaced by the server address). */
    private String capabilitiesAnswer = CAPABILITIES;

    /** Query parameters of the GetMap requests received, names in upper case. */
    private final List<Map<String, String>> mapRequests = new ArrayList<>();

    /** Starts the server; returns its base address. */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        // Any request other than GetCapabilities gets a 404 with an empty body. capabilitiesAnswer
        // is read at each request, so a change made after the server starts applies to the next
        // connection.
        server.createContext("/wms", exchange -> {
            Map<String, String> query = query(exchange);
            if (!"GetCapabilities".equalsIgnoreCase(query.get("REQUEST"))) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            // Replacing "BASE" makes the advertised GetCapabilities and GetMap URLs point at this
            // server's port.
            send(exchange, 200, "text/xml", capabilitiesAnswer.replace("BASE", base).getBytes(StandardCharsets.UTF_8));
        });
        // Every GetMap query is recorded before drawing, so tests can count requests and check
        // each parameter.
        server.createContext("/map", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized (mapRequests) {
                mapRequests.add(query);
            }
            // The map: left half red, right half blue.
            int width = Integer.parseInt(query.get("WIDTH"));
            int height = Integer.parseInt(query.get("HEIGHT"));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.RED);
            // The halves are width / 2 and width - width / 2 so an odd width is fully covered; for
            // a width of 200, columns 0..99 are red and 100..199 blue.
            g.fillRect(0, 0, width / 2, height);
            g.setColor(Color.BLUE);
            g.fillRect(width / 2, 0, width - width / 2, height);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        });
        server.start();
        return base;
    }

    /**
     * Parses the raw query into a sorted map: names are decoded then upper-cased, values only
     * decoded. A pair without "=" or with an empty name is skipped, and a repeated name keeps its
     * last value. For example "request=GetMap&width=200" gives {REQUEST=GetMap, WIDTH=200}.
     */
    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).toUpperCase(),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body; writing the empty array afterwards
        // then sends nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The server name "srv" becomes the prefix of every dataset name, as in "srv.roads"; the last
     * argument carries connection settings such as swap_axis.
     */
    private WMSDataSetGroup connect(String base, Properties properties) throws Exception {
        return new WMSDataSetGroup(new DataSetLocation("WMS", base + "/wms", "srv"), "", "", new Properties(), properties);
    }

    /** A WMS setup file opens a layer; GetMap, sent to the advertised URL, draws it into a view. */
    @Test
    void setupFileOpensLayerAndGetMapDrawsIt(@TempDir Path dir) throws Exception {
        String base = startServer();
        Path setup = dir.resolve("roads.ogc");
        Files.writeString(setup, "ServerType=WMS\nServerURL=" + base + "/wms\nServerName=srv\nDataSetName=roads\n");

        OGCDataSet ogc = new OGCDataSet(setup.toString(), "Roads map");
        try {
            DataSet dataSet = ogc.getDataSet();
            assertEquals("srv.roads", dataSet.getDataSetName());
            DataSetGroup group = ((ServerDataSet) dataSet).getServerDataSetGroup();
            // Checked by identity: the external name given to OGCDataSet must resolve to the same
            // dataset object.
            assertTrue(group.findDataSet("Roads map") == dataSet, "found by its external name");

            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            // The view box equals the roads layer box, 2000 by 1000 units on 200 by 100 pixels, so
            // the whole map fills the image.
            view.setBoxSystemArea(0, 0, 2000, 1000, 0.0);
            view.setCRS("3857");
            BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
            LayerList layers = new LayerList();
            layers.add(new DataSetLayer("srv.roads"));
            ViewGraphics graphics = new ViewGraphics(image);
            try {
                group.render("srv", view, layers, graphics);
            } finally {
                graphics.dispose();
            }

            // One layer in one view must cost exactly one GetMap request.
            assertEquals(1, mapRequests.size());
            Map<String, String> request = mapRequests.get(0);
            assertEquals("WMS", request.get("SERVICE"));
            assertEquals("1.3.0", request.get("VERSION"));
            assertEquals("roads", request.get("LAYERS"));
            assertEquals("EPSG:3857", request.get("CRS"));
            String[] bbox = request.get("BBOX").split(",");
            assertBounds(0, 0, 2000, 1000, SpatialBounds.fromXY(Double.parseDouble(bbox[0]), Double.parseDouble(bbox[1]),
                    Double.parseDouble(bbox[2]), Double.parseDouble(bbox[3])));
            assertEquals("200", request.get("WIDTH"));
            assertEquals("100", request.get("HEIGHT"));
            assertEquals("image/png", request.get("FORMAT"));
            // Pixel (20,50) falls in the red left half and (180,50) in the blue right half, which
            // shows the map was drawn over the full image without being mirrored.
            assertEquals(Color.RED.getRGB(), image.getRGB(20, 50));
            assertEquals(Color.BLUE.getRGB(), image.getRGB(180, 50));
        } finally {
            ogc.close();
        }
    }

    /**
     * Named leaf layers become datasets, breadth first, without case-insensitive duplicates; CRS
     * and the geographic box are inherited; the swap_axis setting swaps the bounds.
     */
    @Test
    void capabilitiesGiveDatasetsCrsAndBounds() throws Exception {
        String base = startServer();
        WMSDataSetGroup group = connect(base, new Properties());
        // Only "roads" and "parcels" count: the root and "No name" have no Name, "group" has child
        // layers, and "ROADS" repeats "roads" when case is ignored.
        DataSetDescription[] descriptions = group.listAllDescriptions();
        assertEquals(2, descriptions.length);
        assertEquals("srv.roads", descriptions[0].getDataSetName());
        assertEquals("Roads", descriptions[0].getUserName());
        // "roads" declares EPSG:3857 itself; 4326 comes from the root's CRS:84, which the layer
        // inherits.
        assertEquals("3857", descriptions[0].getCRS());
        assertEquals("[3857, 4326]", java.util.Arrays.toString(descriptions[0].getAdditionalCRSs()));
        assertEquals("srv.parcels", descriptions[1].getDataSetName());
        // "parcels" declares no CRS, so its main CRS is the inherited CRS:84, reported as 4326.
        assertEquals("4326", descriptions[1].getCRS());
        assertNull(group.findDataSet("srv.group"));
        assertTrue(group.findDataSet("Parcels") == group.findDataSet("SRV.PARCELS"), "found by title and by name in any case");

        // "roads" takes its bounds from its own 3857 BoundingBox; "parcels" falls back to the
        // root's geographic box, 4..6 by 50..51.
        assertBounds(0, 0, 2000, 1000, group.findDataSet("srv.roads").getBounds());
        assertBounds(4, 50, 6, 51, group.findDataSet("srv.parcels").getBounds());
        WMSDataSet roads = (WMSDataSet) group.findDataSet("srv.roads");
        DataSetDescription description = roads.getDataSetDescription();
        // Once the description's CRS is 4326, the bounds must come from the geographic box instead
        // of the 3857 box.
        description.setCRS("4326");
        assertBounds(4, 50, 6, 51, roads.getBounds());

        Properties swapped = new Properties();
        // Swapping the axes of 3857 turns the box 0,0,2000,1000 into 0,0,1000,2000.
        swapped.setProperty("swap_axis", "3857");
        assertBounds(0, 0, 1000, 2000, connect(base, swapped).findDataSet("srv.roads").getBounds());
    }

    /** GetMap asks for the view's background colour as six hex digits, leading zeros kept. */
    @Test
    void getMapSendsTheBackgroundColourInFull() throws Exception {
        String base = startServer();
        WMSDataSetGroup group = connect(base, new Properties());
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 2000, 1000, 0.0);
        view.setCRS("3857");
        // A red of 0x00 checks the zero padding: the RGB value 0x003366 printed without padding
        // would read 0x3366.
        view.setBackground(new Color(0x00, 0x33, 0x66));
        LayerList layers = new LayerList();
        layers.add(new DataSetLayer("srv.roads"));
        ViewGraphics graphics = new ViewGraphics(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB));
        try {
            group.render("srv", view, layers, graphics);
        } finally {
            graphics.dispose();
        }
        assertEquals(1, mapRequests.size());
        assertEquals("0x003366", mapRequests.get(0).get("BGCOLOR"));
    }

    /** A map service file (.otm) of a WMS layer gives its image the CRS it names. */
    @Test
    void mapServiceFileGivesItsCrs(@TempDir Path dir) throws Exception {
        String base = startServer();
        Path otm = dir.resolve("roads.otm");
        // The map service file names the WMS URL, the CRS, the layer and a pixel size; the reader
        // must report the CRS it names.
        Files.writeString(otm, "Format=wms\nMapUrl=" + base + "/wms\nCRS=3857\nLayer=roads\nPixelSize=10\n");
        OTMFileReader reader = new OTMFileReader();
        reader.openFile(otm.toString());
        assertEquals("3857", reader.getCRS());
        reader.closeFile();
    }

    /**
     * Each of the four coordinates is compared separately, within 1e-6.
     */
    private static void assertBounds(double minX, double minY, double maxX, double maxY, SpatialBounds bounds) {
        assertEquals(minX, bounds.getMinX(), 1e-6);
        assertEquals(minY, bounds.getMinY(), 1e-6);
        assertEquals(maxX, bounds.getMaxX(), 1e-6);
        assertEquals(maxY, bounds.getMaxY(), 1e-6);
    }

    /** A service exception report, a malformed document and an unsupported version stop the connection. */
    @Test
    void serverErrorsStopTheConnection() throws Exception {
        String base = startServer();

        // A ServiceExceptionReport must fail the connection with a message that carries the
        // server's exception text.
        capabilitiesAnswer = "<?xml version=\"1.0\"?><ServiceExceptionReport version=\"1.3.0\">"
                + "<ServiceException code=\"InvalidParameterValue\">Unknown service</ServiceException></ServiceExceptionReport>";
        RuntimeException report = assertThrows(RuntimeException.class, () -> connect(base, new Properties()));
        assertTrue(report.getMessage().contains("Unknown service"), report.getMessage());

        // Cutting the document in half leaves unclosed elements, so the parser's SAXException
        // reaches the caller.
        capabilitiesAnswer = CAPABILITIES.substring(0, CAPABILITIES.length() / 2);
        assertThrows(SAXException.class, () -> connect(base, new Properties()));

        // A version of 1.0.0 must be refused with a message containing "too old".
        capabilitiesAnswer = CAPABILITIES.replace("version=\"1.3.0\"", "version=\"1.0.0\"");
        RuntimeException old = assertThrows(RuntimeException.class, () -> connect(base, new Properties()));
        assertTrue(old.getMessage().contains("too old"), old.getMessage());
    }
}
