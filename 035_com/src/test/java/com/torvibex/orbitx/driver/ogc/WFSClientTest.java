/*
 * Tests the WFS client end to end against a WFS server run inside the test JVM. startServer builds
 * the capabilities, schema and feature answers for the requested version and serves them all from
 * one "/wfs" handler, which routes by method and query and records every POST body in posts. open
 * writes a setup file that points at that server and opens an OGCDataSet from it, so each test
 * starts the server through open. stopServer shuts the server down after each test.
 */
package com.torvibex.orbitx.driver.ogc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeRowValue;
import com.torvibex.tool.status.StatusList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The WFS client against a small WFS server started on a free localhost port: one feature type
 * "roads" of points, in the orbit namespace, whose default CRS is 3857.
 */
class WFSClientTest {

    /**
     * Set by startServer; stays null when a test never started a server, which is why stopServer
     * checks it.
     */
    private HttpServer server;

    /** Bodies of the POST requests received. */
    private final List<String> posts = new ArrayList<>();

    /** Starts a server speaking the given WFS version ("1.1.0" or "2.0.0"); returns its address. */
    private String startServer(String version) throws Exception {
        // Any version starting with "2" selects the 2.0 namespaces: "2.0.0" gives wfs/2.0 and
        // ows/1.1, while "1.1.0" gives the unversioned wfs and ows namespaces.
        boolean v2 = version.startsWith("2");
        String wfs = v2 ? "http://www.opengis.net/wfs/2.0" : "http://www.opengis.net/wfs";
        String ows = v2 ? "http://www.opengis.net/ows/1.1" : "http://www.opengis.net/ows";
        // Port 0 lets the system pick a free port; the port actually bound is read back on the
        // next line so the advertised URLs reach this server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort() + "/wfs";
        String operations = "";
        // All three operations are advertised at the same base URL; only Transaction is given a
        // Post DCP, and the handler treats any POST as a transaction.
        for (String operation : new String[] {"DescribeFeatureType", "GetFeature", "Transaction"}) {
            operations += "<ows:Operation name=\"" + operation + "\"><ows:DCP><ows:HTTP>"
                    + (operation.equals("Transaction") ? "<ows:Post" : "<ows:Get") + " xlink:href=\"" + base + "\"/>"
                    + "</ows:HTTP></ows:DCP></ows:Operation>";
        }
        // Version 2 names the default CRS element DefaultCRS and 1.1 names it DefaultSRS; the
        // WGS84 box 0..2 contains the point at (1,1).
        String capabilities = "<wfs:WFS_Capabilities version=\"" + version + "\" xmlns:wfs=\"" + wfs + "\" xmlns:ows=\"" + ows
                + "\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><ows:OperationsMetadata>" + operations + "</ows:OperationsMetadata>"
                + "<wfs:FeatureTypeList><wfs:FeatureType><wfs:Name>roads</wfs:Name><wfs:Title>Roads</wfs:Title>"
                + (v2 ? "<wfs:DefaultCRS>" : "<wfs:DefaultSRS>") + "urn:ogc:def:crs:EPSG::3857" + (v2 ? "</wfs:DefaultCRS>" : "</wfs:DefaultSRS>")
                + "<ows:WGS84BoundingBox><ows:LowerCorner>0 0</ows:LowerCorner><ows:UpperCorner>2 2</ows:UpperCorner></ows:WGS84BoundingBox>"
                + "</wfs:FeatureType></wfs:FeatureTypeList></wfs:WFS_Capabilities>";
        // Declares the "roads" element with a string "name" and a point "location"; the target
        // namespace matches the t prefix used in the feature answer.
        String schema = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\""
                + " xmlns:t=\"https://www.dalratra.com/wfs\" targetNamespace=\"https://www.dalratra.com/wfs\">"
                + "<xsd:element name=\"roads\" type=\"t:roadsType\" substitutionGroup=\"gml:_Feature\"/>"
                + "<xsd:complexType name=\"roadsType\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>"
                + "<xsd:element name=\"name\" type=\"xsd:string\"/><xsd:element name=\"location\" type=\"gml:PointPropertyType\"/>"
                + "</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType></xsd:schema>";
        // One point at longitude 1, latitude 1, in 3857.
        String features = "<wfs:FeatureCollection xmlns:wfs=\"" + wfs + "\" xmlns:gml=\"http://www.opengis.net/gml\""
                + " xmlns:t=\"https://www.dalratra.com/wfs\"><gml:featureMember><t:roads gml:id=\"5\"><t:name>Main</t:name>"
                + "<t:location><gml:Point srsName=\"EPSG:3857\"><gml:pos>111319.49079327357 111325.14286638486</gml:pos></gml:Point>"
                + "</t:location></t:roads></gml:featureMember></wfs:FeatureCollection>";
        // Routing order matters: a POST is answered as a transaction whatever its query, GETs are
        // matched on the lower-cased query, and every other GET, GetFeature included, gets the
        // feature collection.
        server.createContext("/wfs", exchange -> {
            // String.valueOf turns a missing query into "null", so toLowerCase cannot throw; that
            // text matches neither check and falls through to the features.
            String query = String.valueOf(exchange.getRequestURI().getRawQuery()).toLowerCase();
            if (exchange.getRequestMethod().equals("POST")) {
                // The handler runs on a server thread while the test thread reads posts, so both
                // sides lock the list.
                synchronized (posts) {
                    posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                send(exchange, "<wfs:TransactionResponse xmlns:wfs=\"" + wfs + "\"/>");
            } else if (query.contains("request=getcapabilities")) {
                send(exchange, capabilities);
            } else if (query.contains("request=describefeaturetype")) {
                send(exchange, schema);
            } else {
                send(exchange, features);
            }
        });
        server.start();
        return base;
    }

    /**
     * The body length is sent in the headers before the bytes are written; closing the response
     * stream ends the exchange.
     */
    private static void send(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The setup file lives in the per-test temp directory; settings are appended as extra lines,
     * so each must end with a newline.
     */
    private OGCDataSet open(Path dir, String version, String settings) throws Exception {
        Path setup = dir.resolve("roads.ogc");
        Files.writeString(setup, "ServerType=WFS\nServerURL=" + startServer(version) + "\nServerName=srv\nDataSetName=roads\n" + settings);
        return new OGCDataSet(setup.toString(), "Roads");
    }

    /** Static content fetched in 3857 for a view in 4326: every request of the view gets the point at (1,1). */
    @Test
    void staticContentGivesTheSameObjectsForEachView(@TempDir Path dir) throws Exception {
        // The features are fetched in 3857 while the view is in 4326, so the point must come back
        // at (1,1) after reprojection.
        OGCDataSet ogc = open(dir, "1.1.0", "StaticContent=true\nFetchUsingDefaultSRS=true\n");
        try {
            DataSet dataSet = ogc.getDataSet();
            ViewDefinition view = new ViewDefinition(200, 200, 0, ViewDefinition.DEFAULT_RESOLUTION);
            view.setBoxSystemArea(0, 0, 2, 2, 0.0);
            view.setCRS("4326");
            // Two passes: the second request of the same view must give the same point as the
            // first.
            for (int i = 0; i < 2; i++) {
                SpatialBounds point = dataSet.getModel(1, view, false, false, null).nextBlock().getObject(0).getSpatialObjectBounds();
                assertEquals(1.0, point.getMinX(), 1e-6);
                assertEquals(1.0, point.getMinY(), 1e-6);
            }
        } finally {
            ogc.close();
        }
    }

    /** An attribute update sends its Property elements before its Filter, as the Update schema orders them. */
    @Test
    void updateSendsPropertyBeforeFilter(@TempDir Path dir) throws Exception {
        OGCDataSet ogc = open(dir, "2.0.0", "");
        try {
            DataSet dataSet = ogc.getDataSet();
            // Row 5 matches the gml:id "5" of the served feature; its "name" attribute becomes
            // "High", which should produce exactly one Transaction POST.
            dataSet.applyChanges(DataSetChangeList.fromArray(new DataSetChange[] {
                new UpdateAttributeRowValue(1, 5, "Attributes", "name", 0, "High")}), false, new StatusList());
            assertEquals(1, posts.size());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Parsed namespace aware so the "*" wildcard finds the Update element whatever its
            // namespace prefix; item(0) takes the first one.
            Element update = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(posts.get(0).getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getElementsByTagNameNS("*", "Update").item(0);
            List<String> children = new ArrayList<>();
            // All child nodes are collected, text nodes included; whitespace between elements
            // would add a null local name and fail the comparison below.
            for (Node child = update.getFirstChild(); child != null; child = child.getNextSibling()) {
                children.add(child.getLocalName());
            }
            assertEquals(List.of("Property", "Filter"), children);
        } finally {
            ogc.close();
        }
    }
}
