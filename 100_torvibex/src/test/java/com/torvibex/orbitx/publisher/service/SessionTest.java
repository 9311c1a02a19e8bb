/*
 * Runs the publisher over real HTTP on localhost. Before each test it starts a SignInServer with
 * one account, writes service declarations for the HTTP, user, login and mapping services plus the
 * shipped MappingService3DM one, and opens a ServiceContainer on them. Helpers send JSON requests
 * under /3dm/api, open publication sessions and return their token, and store publications through
 * the service's PublicationManager. After each test every loaded service is unloaded and the
 * sign-in server is closed.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.bookmark.Bookmark;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.publication.PublicationPermission;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.workspace.Workspace;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The publisher's sessions over HTTP on localhost, in a server container with the services it
 * works with: the HTTP service, the login and user services (users of the sign-in stand-in) and
 * the mapping API. The publisher is declared as it ships.
 */
class SessionTest {

    /**
     * New folder per test for users.ini, the service declarations and the CSV files.
     */
    @TempDir
    Path system;

    private SignInServer signIn;
    private ServiceContainer container;
    private MappingService3DM service;
    private int port;

    /**
     * Writes services/<name>/service.ini as indented keys. For example, LoginService yields
     * "Services", "  Service", "    Name=LoginService", "    ClassName=…", "    Parameters" and no
     * Parameter lines.
     */
    private static void declare(Path services, String name, String className, String... parameters) throws Exception {
        List<String> lines = new ArrayList<String>(List.of("Services", "  Service", "    Name=" + name, "    ClassName=" + className, "    Parameters"));
        for (String parameter : parameters) lines.add("      Parameter=" + parameter);
        Files.write(Files.createDirectories(services.resolve(name)).resolve("service.ini"), lines);
    }

    @BeforeEach
    void start() throws Exception {
        /* The sign-in stand-in knows the publisher's account. */
        Path users = Files.write(system.resolve("users.ini"), List.of("User=publisher", "  Password=publisher-pw", "  Group=services"));
        // Port 0 lets the server pick a free port, read back later with getPort for the user
        // service.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        // As a daemon thread, the server thread does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        // Binds a throwaway loopback socket only to learn a free port for the HTTP service; the
        // port is no longer held once the socket closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }

        Path services = system.resolve("services");
        declare(services, "HTTPService", "com.torvibex.toolx.network.interfaces.http.server.HTTPService", "host=localhost", "port=" + port);
        // The user service reaches the sign-in server on the port it actually bound.
        declare(services, "UserService", "com.torvibex.services.user.UserService", "server=dox://localhost:" + signIn.getPort());
        declare(services, "LoginService", "com.torvibex.services.login.LoginService");
        // The mapping API is attached to the HTTP service by its declared name.
        declare(services, "MappingService", "com.torvibex.app.ext.publisher.mapping.MappingService", "http-service-name=HTTPService");
        // The MappingService3DM declaration is copied byte for byte from the classpath resource,
        // as shipped.
        try (InputStream shipped = getClass().getResourceAsStream("/resources_ext_ind_publisher2/services/MappingService3DM/service.ini")) {
            Files.write(Files.createDirectories(services.resolve("MappingService3DM")).resolve("service.ini"), shipped.readAllBytes());
        }
        // The container loads every declaration in the folder; the publisher is then found by
        // name.
        container = new ServiceContainer(services.toString());
        service = (MappingService3DM) container.find("MappingService3DM");
    }

    @AfterEach
    void stop() throws Exception {
        // Every provider is unloaded so the HTTP port and the stores are released before the next
        // setup.
        for (I_ServiceProvider provider : container.list()) container.unload(provider);
        signIn.close();
    }

    /** A request to the publisher's API; the status, then the answer. */
    private Object[] call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/3dm/api" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // Only a request with a body enables output and sends a JSON content type; a null body
        // sends nothing.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on statuses of 400 and above, so those read
        // the error stream, which can be null.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The status is boxed, so assertEquals(200, reply[0]) compares two Integers. An empty
        // answer gives null, anything else the decoded JSON.
        return new Object[] {status, text.isEmpty() ? null : JSON.decode(text)};
    }

    private String open(String publication, String user) throws Exception {
        Object[] reply = call("POST", "/publication/" + publication + "/session",
                user == null ? null : "{\"username\":\"" + user + "\",\"password\":\"" + user + "-pw\"}");
        assertEquals(200, reply[0], "session on " + publication + " for " + user);
        // The session token is the "identifier" field of the answer.
        return ((DataKey) reply[1]).getChildValue("identifier", null);
    }

    private static String code(Object[] reply) {
        // Refusals carry their reason in a "code" field of the answer.
        return ((DataKey) reply[1]).getChildValue("code", null);
    }

    /**
     * Sets the user mode on a PublicationTest.publication and, when given, a user permission for
     * one user; the owner needs no permission.
     */
    private Publication publish(String name, String userMode, User owner, User permitted, Resource resource) throws Exception {
        Publication publication = PublicationTest.publication(name, owner, resource);
        publication.userMode = userMode;
        if (permitted != null) {
            PublicationPermission permission = new PublicationPermission();
            permission.scope = "user";
            permission.user = permitted;
            publication.publicationPermissions = new ArrayList<PublicationPermission>(List.of(permission));
        }
        return ((PublicationManager) service.findEntityManager(Publication.class)).add(publication);
    }

    @Test
    void aUserOpensASessionAndReadsItsPublications() throws Exception {
        User carol = PublicationTest.user(service, "carol");
        User dave = PublicationTest.user(service, "dave");
        Resource resource = PublicationTest.resource(service, Files.writeString(system.resolve("a.csv"), "X;Y\n1;2\n"));
        Publication site = publish("site", "named", dave, carol, resource);
        publish("private", "named", dave, null, resource);
        Bookmark bookmark = new Bookmark();
        bookmark.publication = site;
        bookmark.user = carol;
        bookmark.createdByUser = carol;
        bookmark.workspace = new Workspace();
        bookmark.workspace.configuration = "{\"view\":\"top\"}";
        // The bookmark's public id is compared later with the bookmark list the API returns.
        String publicId = ((BookmarkManager) service.findEntityManager(Bookmark.class)).add(bookmark).publicId;

        String token = open("site", "carol");
        // The session counts for this publication and this user.
        assertEquals(1, service.getSessionManager().getPublicationSessionCount(site.id, carol.id));

        DataKey me = (DataKey) call("GET", "/userinfo?access_token=" + token, null)[1];
        assertEquals("carol", me.getChildValue("username", null));
        // The user info leaves out the password.
        assertNull(me.getChild("password"));
        DataKey[] visible = ((DataKey) call("GET", "/publication?access_token=" + token, null)[1]).listChildren();
        // Of "site" and "private", carol is permitted only on "site", so only it is listed.
        assertEquals(1, visible.length);
        assertEquals("site", visible[0].getChildValue("name", null));
        DataKey[] bookmarks = ((DataKey) call("GET", "/publication/" + site.id + "/bookmark?access_token=" + token, null)[1]).listChildren();
        assertEquals(publicId, bookmarks[0].getChildValue("public_id", null));

        assertEquals(204, call("DELETE", "/session?access_token=" + token, null)[0]);
        // Deleting the session by its token answers 204 and leaves no session open.
        assertEquals(0, service.getSessionManager().getSessionCount());
    }

    @Test
    void sessionRules() throws Exception {
        User carol = PublicationTest.user(service, "carol");
        User dave = PublicationTest.user(service, "dave");
        Resource resource = PublicationTest.resource(service, Files.writeString(system.resolve("a.csv"), "X;Y\n1;2\n"));
        publish("site", "named", dave, carol, resource);
        Publication open = publish("open", "guest", dave, null, resource);
        Publication busy = publish("busy", "named", dave, carol, resource);
        // A limit of 1 means a second session on "busy" is refused while the first is open; the
        // change takes effect only once stored with update.
        busy.concurrentUseMax = 1;
        ((PublicationManager) service.findEntityManager(Publication.class)).update(busy);

        /* Who may open which publication, and how. */
        assertEquals("publication_not_public", code(call("POST", "/publication/site/session", null)));
        assertEquals("publication_not_private", code(call("POST", "/publication/open/session", "{\"username\":\"carol\",\"password\":\"carol-pw\"}")));
        // A known user with a wrong password gets 401.
        assertEquals(401, call("POST", "/publication/site/session", "{\"username\":\"carol\",\"password\":\"wrong\"}")[0]);
        // erin is not yet in the store, so her credentials are invalid. Once added, but without a
        // permission, she is not authorized.
        assertEquals("invalid_credentials", code(call("POST", "/publication/site/session", "{\"username\":\"erin\",\"password\":\"erin-pw\"}")));
        PublicationTest.user(service, "erin");
        assertEquals("not_authorized", code(call("POST", "/publication/site/session", "{\"username\":\"erin\",\"password\":\"erin-pw\"}")));
        // No publication is named "none", so the answer is 404.
        assertEquals(404, call("POST", "/publication/none/session", null)[0]);

        /* A publication's limit of concurrent sessions. */
        open("busy", "carol");
        // carol's first session took the one slot, so her second attempt finds none free.
        assertEquals("no_session_available_publication", code(call("POST", "/publication/busy/session", "{\"username\":\"carol\",\"password\":\"carol-pw\"}")));

        /* A guest sees only its own publication; requests need a known token. */
        String guest = open("open", null);
        // The guest token lists only "open", whose id comes back as a string.
        DataKey[] visible = ((DataKey) call("GET", "/publication?access_token=" + guest, null)[1]).listChildren();
        assertEquals(1, visible.length);
        assertEquals("" + open.id, visible[0].getChildValue("id", null));
        // A guest session has no user, so userinfo answers 404.
        assertEquals(404, call("GET", "/userinfo?access_token=" + guest, null)[0]);
        // A missing token and an unknown token are told apart by their codes.
        assertEquals("no_access_token", code(call("GET", "/publication", null)));
        assertEquals("invalid_access_token", code(call("GET", "/publication?access_token=nope", null)));
        // The guest session is still registered after the refused requests.
        assertNotNull(service.getSessionManager().findSessionByIdentifier(guest));
    }
}
