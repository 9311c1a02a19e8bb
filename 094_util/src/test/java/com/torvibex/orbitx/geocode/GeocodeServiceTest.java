/*
 * Checks the geocode services end to end through a service container whose settings are copied
 * from the classpath into a temporary system directory. A one-time setup starts a loopback web
 * server that answers each address text and records the last text it received. It also writes a
 * five-row address file and rewrites the shipped DOX port and web address before the container
 * loads the services. Tests reach services over DOX by port or directly from the container, and
 * one builds a web geocoder by hand; the setup must finish before any test, and every listed
 * service is unloaded at the end.
 */
package com.torvibex.orbitx.geocode;

import com.sun.net.httpserver.HttpServer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.GeocodeResultList;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.model.InformationObjectList;
import com.torvibex.orbitx.geocode.publics.I_Geocoder;
import com.torvibex.orbitx.geocode.standard.StandardGeocoder;
import com.torvibex.orbitx.geocode.standard.WebGeocoder;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The geocode services as shipped, in a server container on free localhost ports: the standard
 * geocoder on a CSV file of address points that the test writes, and the web geocoder that the
 * service setting names, against a small local web service.
 */
class GeocodeServiceTest {

    /**
     * Static, so the one directory made for the class serves both the shared setup and every test.
     */
    @TempDir
    static Path systemPath;

    /**
     * Classpath folder holding one sub-folder per shipped service, each with its service.ini.
     */
    private static final String SHIPPED = "/resources_service_geocode/services/";

    private static HttpServer web;
    /**
     * Volatile because the server's handler thread writes it while the test thread reads it after
     * a request returns.
     */
    private static volatile String lastQuery;
    private static ServiceContainer container;
    /**
     * Port picked at setup and written into the DOX service settings, then used by open to reach
     * the services.
     */
    private static int doxPort;

    /** The local web service: a JSON answer for each address text. */
    private static String answer(String query) {
        // Each branch is chosen by the exact decoded text; any other text, including "Unknown" and
        // "Fail", gets an HTML page that is not JSON. The first match gives lon as a JSON number
        // while lat is text, so the web test also checks that both forms are read.
        switch (query) {
            case "Main Street, 1, Springfield":
                return "[{\"lat\":\"50.8503\",\"lon\":4.3517,\"display_name\":\"1 Main Street, Springfield\"},"
                        + "{\"lat\":\"51.0\",\"lon\":\"4.0\",\"display_name\":\"Main Street\"}]";
            case "Nowhere":
                return "[]";
            case "No latitude":
                return "[{\"lon\":\"4.35\"}]";
            default:
                return "<html>Service unavailable</html>";
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Initialised first, with the temporary directory as system path, before the container is
        // built.
        Start.init(new String[]{"-systempath:" + systemPath});

        // Port 0 lets the system pick a free loopback port; the real port is read later through
        // getAddress.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/search", exchange -> {
            String raw = exchange.getRequestURI().getQuery();
            // Takes the whole rest of the query after the first "q=" and URL-decodes it, so
            // "Main+Street%2C+1" becomes "Main Street, 1".
            lastQuery = java.net.URLDecoder.decode(raw.substring(raw.indexOf("q=") + 2), StandardCharsets.UTF_8);
            byte[] body = answer(lastQuery).getBytes(StandardCharsets.UTF_8);
            // "Fail" is answered with status 500 and the HTML body, which the web geocoder reports
            // as "Answer 500".
            exchange.sendResponseHeaders(lastQuery.equals("Fail") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();

        /* The places: three on Main Street in Springfield, one elsewhere in it, one in Shelbyville. */
        Path data = Files.createDirectories(systemPath.resolve("data"));
        // Semicolon-separated with a header row; Main Street appears four times, three in
        // Springfield, so a street-only query matches four places and the row with X 10 comes
        // first.
        Files.write(data.resolve("addresses.csv"), List.of("X;Y;Street;Number;City", "10;20;Main Street;1;Springfield",
                "30;21;Main Street;3;Springfield", "50;23;Main Street;5;Springfield", "12;80;Station Road;1;Springfield",
                "900;500;Main Street;1;Shelbyville"));

        /* The shipped services, on a free DOX port and with the web service at the local one. */
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is closed on leaving the block, so the port is free for the DOX service
            // to bind.
            doxPort = socket.getLocalPort();
        }
        Path services = systemPath.resolve("services");
        // Each install swaps the shipped value for the local one; the geocode service is copied
        // unchanged.
        install(services, "DOXService", "port=1100", "port=" + doxPort);
        install(services, "GeocodeService", null, null);
        install(services, "WebGeocodeService", "http://localhost:8080/", "http://localhost:" + web.getAddress().getPort() + "/");
        // Built only after every service.ini is written, since it is given the directory holding
        // them.
        container = new ServiceContainer(services.toString());
    }

    /**
     * Copies one shipped service.ini into services/name. The assertion makes a changed shipped
     * default fail here instead of silently keeping the old value; a null from copies the text as
     * it is.
     */
    private static void install(Path services, String name, String from, String to) throws Exception {
        String text;
        try (InputStream in = GeocodeServiceTest.class.getResourceAsStream(SHIPPED + name + "/service.ini")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (from != null) {
            assertTrue(text.contains(from), name + " ships " + from);
            text = text.replace(from, to);
        }
        Files.writeString(Files.createDirectories(services.resolve(name)).resolve("service.ini"), text);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Unloads each service the container lists before the web server stops.
        for (I_ServiceProvider service : container.list()) {
            container.unload(service);
        }
        web.stop(0);
    }

    /**
     * Builds an address request whose identifier comes back as the identifier of its result.
     */
    private static InformationObject address(String identifier, String street, String number, String city) {
        InformationObject io = new InformationObject(identifier);
        io.setValue("street", street);
        io.setValue("number", number);
        io.setValue("city", city);
        return io;
    }

    private static I_Service open(String serviceName) throws Exception {
        // Goes through the DOX network layer on the chosen port, unlike container.find, which
        // hands requests to the provider directly.
        return Network.openService("dox://localhost:" + doxPort, serviceName);
    }

    @Test
    void standardGeocoderFindsAddressesOfTheDataSet() throws Exception {
        I_Service service = open("GeocodeService");
        // Matches the row "30;21;Main Street;3;Springfield", so x is 30 and y is 21, and the label
        // joins the given values with ", ".
        GeocodeResult result = (GeocodeResult) service.process(address("a", "Main Street", "3", "Springfield"));
        assertTrue(result.isFound());
        assertEquals("a", result.getIdentifier());
        CRSCoordinate position = result.getCoordinate();
        assertEquals("31370", position.getCRS());
        assertEquals(30, position.getCoordinate().getX(), 1e-9);
        assertEquals(21, position.getCoordinate().getY(), 1e-9);
        assertEquals("Main Street, 3, Springfield", result.getLabel());
        assertEquals(1, result.getMatchCount());

        // A list request gives a result list in request order: b matches the Station Road row with
        // Y 80, c matches nothing.
        InformationObjectList list = new InformationObjectList();
        list.add(address("b", "Station Road", "1", "Springfield"));
        list.add(address("c", "Station Road", "2", "Springfield"));
        GeocodeResultList results = (GeocodeResultList) service.process(list);
        assertEquals(2, results.getCount());
        assertEquals(80, results.get(0).getCoordinate().getCoordinate().getY(), 1e-9);
        assertEquals("c", results.get(1).getIdentifier());
        assertFalse(results.get(1).isFound(), "no place has number 2");
        assertNull(results.get(1).getCoordinate());
        // A place not found carries no coordinate, and its message names the address text.
        assertTrue(results.get(1).getMessage().contains("Station Road, 2, Springfield"));
    }

    @Test
    void webGeocoderNamedBySettingAnswersFromTheWebService() throws Exception {
        // The three values are joined into "Main Street, 1, Springfield" and sent as the q
        // parameter.
        GeocodeResult result = (GeocodeResult) open("WebGeocodeService").process(address("w", "Main Street", "1", "Springfield"));
        assertEquals("Main Street, 1, Springfield", lastQuery, "the address text is sent");
        assertTrue(result.isFound());
        assertEquals("w", result.getIdentifier());
        assertEquals("4326", result.getCoordinate().getCRS());
        // The first of the two answers is used: lon 4.3517 becomes x, lat 50.8503 becomes y,
        // display_name the label, and both entries count as matches.
        assertEquals(4.3517, result.getCoordinate().getCoordinate().getX(), 1e-9, "x is the longitude");
        assertEquals(50.8503, result.getCoordinate().getCoordinate().getY(), 1e-9);
        assertEquals("1 Main Street, Springfield", result.getLabel());
        assertEquals(2, result.getMatchCount());
    }

    @Test
    void standardGeocoderMatchesTheValuesGiven() throws Exception {
        // Taken from the container, so requests reach the provider without going through DOX.
        I_ServiceProvider service = container.find("GeocodeService");

        /* Keys in any case; only the values given restrict; the first place by id answers. */
        InformationObject street = new InformationObject("s");
        // An upper-case key and a padded value still match; country is not one of the service's
        // keys, so it restricts nothing.
        street.setValue("STREET", " Main Street ");
        street.setValue("country", "Nowhere land");
        GeocodeResult result = (GeocodeResult) service.process(street);
        assertEquals(4, result.getMatchCount(), "both towns have a Main Street");
        // The place answering is the first data row, X 10 and Y 20, and the label holds only the
        // street, the one value given.
        assertEquals(10, result.getCoordinate().getCoordinate().getX(), 1e-9);
        assertEquals("Main Street", result.getLabel());

        /* Nothing to match on: no value for a key of the service. */
        InformationObject other = new InformationObject("o");
        // With only a key the service does not use, nothing restricts the search, and the request
        // is answered as not found rather than matching every place.
        other.setValue("country", "Nowhere land");
        GeocodeResult none = (GeocodeResult) service.process(other);
        assertFalse(none.isFound());
        assertTrue(none.getMessage().startsWith("No values for the keys"));

        // A request that is neither an address nor a list of addresses fails with a runtime
        // exception.
        assertThrows(RuntimeException.class, () -> service.process(new CRSCoordinate("4326", null)),
                "other requests are refused");
    }

    @Test
    void webGeocoderAnswersThatAreNoPlace() throws Exception {
        I_Geocoder geocoder = new WebGeocoder();
        Properties properties = new Properties();
        // The url ends with "q=", so the address text is appended where the handler reads it.
        properties.setProperty("url", "http://localhost:" + web.getAddress().getPort() + "/search?q=");
        geocoder.open(properties);

        InformationObject nowhere = new InformationObject("n");
        // place is not one of the street, number or city keys, yet its value is sent, so the web
        // geocoder builds its text from whatever values are given.
        nowhere.setValue("place", "Nowhere");
        GeocodeResult result = geocoder.geocode(nowhere);
        assertFalse(result.isFound(), "an empty list matches nothing");
        assertEquals("No place matches 'Nowhere'", result.getMessage());

        // "Unknown" gets HTML and "No latitude" an entry without lat, both reported as malformed;
        // "Fail" gets status 500.
        for (String text : new String[]{"Unknown", "No latitude", "Fail"}) {
            InformationObject io = new InformationObject(text);
            io.setValue("place", text);
            IOException error = assertThrows(IOException.class, () -> geocoder.geocode(io), text);
            assertTrue(error.getMessage().contains(text.equals("Fail") ? "Answer 500" : "Malformed answer"), error.getMessage());
        }

        // An object with no values is answered without a request to the server.
        GeocodeResult empty = geocoder.geocode(new InformationObject("e"));
        assertFalse(empty.isFound(), "no address text is not sent");
        assertEquals("No address values", empty.getMessage());
    }

    @Test
    void geocodersRefuseMissingSettings() throws Exception {
        // A null class name gives the standard geocoder; a class that is not a geocoder is
        // refused.
        assertTrue(GeocodeService.createGeocoder(null) instanceof StandardGeocoder);
        assertThrows(IllegalArgumentException.class, () -> GeocodeService.createGeocoder("java.lang.String"));
        // The web geocoder needs a url setting.
        assertThrows(IllegalArgumentException.class, () -> new WebGeocoder().open(new Properties()));

        Properties standard = new Properties();
        standard.setProperty("dataset", systemPath.resolve("data/addresses.csv").toString());
        // With a dataset but no key. setting, opening fails; once key.street is added, it fails on
        // the model setting "7".
        assertThrows(IllegalArgumentException.class, () -> new StandardGeocoder().open(standard), "no keys");
        standard.setProperty("key.street", "Street");
        standard.setProperty("model", "7");
        assertThrows(IllegalArgumentException.class, () -> new StandardGeocoder().open(standard), "no such model");
    }
}
