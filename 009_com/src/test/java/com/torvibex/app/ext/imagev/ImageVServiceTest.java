package com.torvibex.app.ext.imagev;

import com.sun.net.httpserver.HttpServer;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.services.login.LoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Image-V service in a service container started from its service declarations, beside the
 * HTTP, login and mobile mapping services: it revokes the access tokens of Geosecure users over
 * HTTP, and logs the panoramas they look at to the Geosecure log service (here on localhost).
 */
class ImageVServiceTest {

    @TempDir
    Path dir;

    private ServiceContainer container;
    private int httpPort;

    private void service(String name, String className, String... parameters) throws Exception {
        List<String> lines = new ArrayList<String>(List.of("Services", "  Service", "    Name=" + name, "    ClassName=" + className, "    Parameters"));
        for (String parameter : parameters) {
            lines.add("      Parameter=" + parameter);
        }
        Files.write(Files.createDirectories(dir.resolve("services").resolve(name)).resolve("service.ini"), lines);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        httpPort = freePort();
        service("HTTPService", "com.torvibex.toolx.network.interfaces.http.server.HTTPService", "host=localhost", "port=" + httpPort);
        service("UserService", TokenUsers.class.getName());
        service("LoginService", LoginService.class.getName());
        service("MobileMappingService", PanoramaServer.class.getName());
        service("ImageVService", ImageVServer.class.getName());
        container = new ServiceContainer(dir.resolve("services").toString());
    }

    @AfterEach
    void stop() throws Exception {
        for (I_ServiceProvider service : container.list()) {
            container.unload(service);
        }
    }

    private int get(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/?" + query).openConnection();
        return connection.getResponseCode();
    }

    @Test
    void accessTokenRevokedOverHttp() throws Exception {
        LoginService logins = (LoginService) container.find("LoginService");
        Login login = logins.createLogin("AGIVGeosecure/abc", "abc", null, null, "imagev", null).getLogin();
        assertNotNull(login);

        /* The token's user is told to revoke it and its login is closed; the answer is empty. */
        assertEquals(200, get("SERVICE=GeosecureTools&REQUEST=RevokeAccessToken&AccessToken=abc"));
        assertTrue(TokenUsers.USERS.get("abc").revoked);
        assertNull(logins.findLogin(login.getLoginId()));

        /* An unknown token, or no token, changes nothing but is answered too. */
        Login other = logins.createLogin("AGIVGeosecure/def", "def", null, null, "imagev", null).getLogin();
        assertEquals(200, get("SERVICE=GeosecureTools&REQUEST=RevokeAccessToken&AccessToken=xyz"));
        assertEquals(200, get("SERVICE=geosecuretools&REQUEST=RevokeAccessToken"));
        assertNotNull(logins.findLogin(other.getLoginId()));
        assertFalse(TokenUsers.USERS.get("def").revoked);

        /* Without the mobile mapping service the Image-V services go offline. */
        container.unload(container.find("MobileMappingService"));
        assertEquals(404, get("SERVICE=GeosecureTools&REQUEST=RevokeAccessToken&AccessToken=def"));
        assertNotNull(logins.findLogin(other.getLoginId()));
    }

    @Test
    void failedRevokeAnsweredAsError() throws Exception {
        LoginService logins = (LoginService) container.find("LoginService");
        Login login = logins.createLogin("AGIVGeosecure/failing", "failing", null, null, "imagev", null).getLogin();

        /* The token's user cannot revoke it: the login stays open and the answer says so. */
        assertEquals(500, get("SERVICE=GeosecureTools&REQUEST=RevokeAccessToken&AccessToken=failing"));
        assertNotNull(logins.findLogin(login.getLoginId()));
    }

    @Test
    void servicesLoadAfterImageVUnloaded() throws Exception {
        ServiceDeclaration panoramas = container.getDeclaration(container.find("MobileMappingService"));
        container.unload(container.find("ImageVService"));
        container.unload(container.find("MobileMappingService"));

        /* The unloaded Image-V service no longer hears of the services loaded after it. */
        container.load(panoramas);
        assertEquals(0, ((PanoramaServer) container.find("MobileMappingService")).listeners.size());
    }

    @Test
    void panoramaAccessOfTokenUsersLogged() throws Exception {
        /* The Geosecure log service, on localhost. */
        LinkedBlockingQueue<String[]> logged = new LinkedBlockingQueue<String[]>();
        HttpServer log = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        log.createContext("/log", exchange -> {
            logged.add(new String[] {exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        log.start();
        Settings.set("agiv.geosecure.mmlog.url", "http://localhost:" + log.getAddress().getPort() + "/log");
        try {
            /* A Geosecure user and a plain user look at a panorama in Brussels. */
            PanoramaServer panoramas = (PanoramaServer) container.find("MobileMappingService");
            assertEquals(1, panoramas.listeners.size());
            panoramas.access(new TokenUsers().authenticate("AGIVGeosecure/ghi", "ghi"), new Coord2dDouble(4.35, 50.85), "4326");
            panoramas.access(TokenUsers.BOB, new Coord2dDouble(4.35, 50.85), "4326");

            /* Only the Geosecure user's access is logged, with the token, in Belgian Lambert 72. */
            String[] entry = logged.poll(15, TimeUnit.SECONDS);
            assertNotNull(entry);
            assertEquals("Bearer ghi", entry[0]);
            assertTrue(entry[1].contains("<Srid>31370</Srid>"), entry[1]);
            double x = Double.parseDouble(entry[1].replaceAll("(?s).*<X>([^<]*)</X>.*", "$1"));
            double y = Double.parseDouble(entry[1].replaceAll("(?s).*<Y>([^<]*)</Y>.*", "$1"));
            assertEquals(149000, x, 2000);
            assertEquals(170000, y, 2000);
            assertNull(logged.poll(1, TimeUnit.SECONDS));
        } finally {
            log.stop(0);
        }
    }
}
