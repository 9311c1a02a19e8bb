/*
 * Checks the orbit server end to end. Before each test it writes a users file and service.ini
 * files into a temporary directory, then starts a sign-in server and a service container with five
 * services: DOX, user, login, orbit server and IOS. The orbit server holds one file dataset
 * ("points", editors only) and one plugin dataset ("origin", everyone). The tests reach it over
 * DOX with client connections, over HTTP through an IOS operation, and in process through
 * RenderUtil, checking what each login may see. After each test every service is unloaded and the
 * sign-in server is closed.
 */
package com.torvibex.orbitx.server;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbit.system.dataset.operation.GetBoundsOperation;
import com.torvibex.orbit.system.dataset.operation.GetBoundsResult;
import com.torvibex.orbitx.server.client.EOSDataSetGroup;
import com.torvibex.orbitx.server.client.ServerConnection;
import com.torvibex.orbitx.server.config.DataSetDeclaration;
import com.torvibex.orbitx.server.config.DataSetPermission;
import com.torvibex.orbitx.server.config.DataSetPermissionList;
import com.torvibex.orbitx.server.config.LocalDataSetDeclaration;
import com.torvibex.orbitx.server.config.LocalDataSetDeclarationList;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.plugin.DynamicConfigurationPlugin;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.publics.RenderUtil;
import com.torvibex.orbitx.server.request.DataSetOperationRequest;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.status.StatusList;
import com.torvibex.toolx.network.container.ServiceContainer;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;
import com.torvibex.services.workspace.request.GetWorkspaceRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The orbit server in a service container started from its service declarations, with its users
 * at the sign-in service stand-in, answering clients on free localhost ports.
 */
class OrbitServerTest {

    /**
     * JUnit gives each test a fresh directory, which holds the users file, the points file and one
     * folder per service.
     */
    @TempDir
    Path dir;

    private SignInServer signIn;
    private ServiceContainer container;
    /**
     * Chosen before the container starts, because the DOX service takes it as a fixed parameter
     * and the clients of the tests connect to it.
     */
    private int doxPort;

    /** Reads a points file, "x y" a line, as one model of points. */
    public static final class PointsDriver implements ResourceDriver {
        private DataSet context;
        /**
         * The resource path handed to openResource; readResource reads this file, so it only works
         * after openResource.
         */
        private String name;
        public DataSet getContext() { return context; }
        public void setContext(DataSet context) { this.context = context; }
        public ResourceDriverInfo getDriverInfo() {
            return new ResourceDriverInfo(PointsDriver.class.getName(), "Points", "Test", "1",
                    new ResourceFormat[] { new ResourceFormat("PTS", "Points", "1", "*.pts", 1.0f, 0.0f, false, false, null) });
        }
        public void openResource(ResourcePool pool, String name, Properties properties) { this.name = name; }
        public void closeResource() { }
        public void resetResource() { }
        public boolean hasDynamicReading() { return false; }
        public boolean canReadResource() { return true; }
        /**
         * Each line is trimmed and split on whitespace into x and y. Ids count up from 1 in file
         * order, so the three lines of the test file become objects 1, 2 and 3. A line without two
         * numbers throws, and the read fails.
         */
        public DataSet readResource(boolean background) throws Exception {
            Model model = Model.create(new ModelDefinition(1, "Points", CoordinateModel.CM_2D, 1, 0));
            long id = 0;
            for (String line : Files.readAllLines(Path.of(name))) {
                String[] xy = line.trim().split("\\s+");
                model.addObject(point(++id, Double.parseDouble(xy[0]), Double.parseDouble(xy[1])), true);
            }
            // Read-only, in line with canWriteResource returning false.
            return new MemoryDataSet(new DataSetDescription(name), DataSetPermissions.NO_EDITING, new Model[] { model }, null);
        }
        public boolean canWriteResource() { return false; }
        public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) {
            throw new UnsupportedOperationException("read only");
        }
    }

    /** Declares and provides the dataset "origin", one point, viewable by everyone. */
    public static final class OriginPlugin implements DynamicConfigurationPlugin {
        /**
         * Static because the server builds its own instance from the class name in its
         * configuration, so the test can only see what that instance received through a static
         * field.
         */
        static String[] initializedWith;
        public void initialize(OrbitServerContext context, String[] dataSetNames) { initializedWith = dataSetNames; }
        /**
         * Declares "origin" for every login and whatever names are asked for. The permission names
         * no group, and the tests show that a viewers login can use it.
         */
        public void listDataSets(Login login, String[] dataSetNames, LocalDataSetDeclarationList declarations) {
            DataSetPermissionList everyone = new DataSetPermissionList();
            everyone.add(new DataSetPermission("viewable", null, null));
            declarations.add(new LocalDataSetDeclaration("origin", null, "origin", null, null, null, false, everyone));
        }
        public void listRemoteDataSets(Login login, String[] dataSetNames, ArrayList<DataSetDeclaration> declared) { }
        public DataSet hasDataSet(Login login, String dataSetName) {
            // Null for other names leaves those datasets to the server, which opens "points" from
            // its declaration.
            if (!dataSetName.equals("origin")) return null;
            Model model = Model.create(new ModelDefinition(1, "Origin", CoordinateModel.CM_2D, 1, 0));
            model.addObject(point(1, 0, 0), true);
            return new MemoryDataSet(new DataSetDescription("origin"), DataSetPermissions.NO_EDITING, new Model[] { model }, null);
        }
    }

    /** IOS operation "GetBounds": the bounds of the dataset named by DATASET, as text. */
    public static final class BoundsOperation implements I_IOSOperation {
        /**
         * Only REQUEST=GetBounds is accepted. A request such as GetMap is accepted by no
         * operation, and the test expects 404 for it.
         */
        public boolean acceptsRequest(I_IOSServer server, RequestHeaderReader reader, HTTPQuery query, String type) {
            return "GetBounds".equals(type);
        }
        public void processRequest(I_IOSServer server, RequestHeaderReader reader, HTTPQuery query, String type,
                                   InputStream in, OutputStream out) throws Exception {
            // Finds or makes a login from the HTTP request. A request without an Authorization
            // header fails here and gets 401.
            LoginResult result = HTTPLogin.findOrCreateLogin(server.getServiceContainer(), "IOS", reader, query);
            if (!result.isSuccessful()) {
                HTTPProtocolHandler.returnStatusCode(out, 401);
                return;
            }
            String name = query.getParameterValue(new ParameterDefinition("DATASET", false));
            // An unknown or forbidden dataset makes runDataSetOperation throw, which the test sees
            // as status 500 with the message. For the points file the text is "-3.0,0.5,4.0,6.0":
            // the first corner, then the second.
            Coord2dDouble[] b = ((GetBoundsResult) server.runDataSetOperation(result.getLogin(), new GetBoundsOperation(name, true, 0))).getBounds();
            HTTPProtocolHandler.returnStatusCodeAndText(out, 200, b[0].getX() + "," + b[0].getY() + "," + b[1].getX() + "," + b[1].getY());
        }
    }

    private static SpatialInformationObject point(long id, double x, double y) {
        // A 2D point with the given id and no attribute sets.
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(x, y)), new AttributeSet[0]);
    }

    /**
     * Writes services/<name>/service.ini as nested, indented sections. Each parameter becomes a
     * "Parameter=" line. Configuration lines are indented under "Configuration" and keep their own
     * leading spaces, so "  Resource=..." stays nested under "DataSet=points".
     */
    private void service(String name, String className, List<String> parameters, String... configuration) throws Exception {
        List<String> lines = new ArrayList<String>(List.of("Services", "  Service", "    Name=" + name, "    ClassName=" + className, "    Parameters"));
        for (String parameter : parameters) lines.add("      Parameter=" + parameter);
        lines.add("    Configuration");
        for (String line : configuration) lines.add("      " + line);
        Path home = Files.createDirectories(dir.resolve("services").resolve(name));
        Files.write(home.resolve("service.ini"), lines);
    }

    private static int freePort() throws Exception {
        // Binds port 0 on the loopback interface so the system picks a free port.
        // try-with-resources closes the socket before the port is returned, leaving it free for a
        // service to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        Path users = dir.resolve("users.ini");
        Files.write(users, List.of("User=alice", "  Password=alice-pw", "  Group=editors", "User=bob", "  Password=bob-pw", "  Group=viewers"));
        // Port 0 lets the sign-in server choose its port; the UserService parameter reads it back
        // with getPort.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        // A daemon thread, so a server still running cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        Path points = dir.resolve("points.pts");
        Files.write(points, List.of("1 2", "4 6", "-3 0.5"));

        doxPort = freePort();
        service("DOXService", "com.torvibex.toolx.network.interfaces.dox.server.DOXService", List.of("host=localhost", "port=" + doxPort));
        service("UserService", "com.torvibex.services.user.UserService", List.of("server=dox://localhost:" + signIn.getPort()));
        service("LoginService", "com.torvibex.services.login.LoginService", List.of());
        // "points" can be viewed only by the editors group, so a viewers login is refused it. The
        // "Plugin" key makes the server load OriginPlugin.
        service("OrbitServer", "com.torvibex.orbitx.server.OrbitServer", List.of("datasettimeout=10"),
                "Plugin=" + OriginPlugin.class.getName(),
                "DataSet=points", "  Resource=" + points, "  Driver=" + PointsDriver.class.getName(),
                "  Permission=viewable", "    Group=editors");
        // Port 0 makes the IOS choose its port. server.operation.0 registers BoundsOperation as
        // its only operation.
        service("IOSServer", "com.torvibex.orbitx.server.ios.IOSServer", List.of("host=localhost", "port=0"),
                "server.operation.0=" + BoundsOperation.class.getName());
        // Built last, after every service.ini file exists in the directory it is given.
        container = new ServiceContainer(dir.resolve("services").toString());
    }

    @AfterEach
    void stop() throws Exception {
        // Unloads each listed service so nothing from this container keeps running into the next
        // test.
        for (I_ServiceProvider service : container.list()) container.unload(service);
        signIn.close();
    }

    private String login(String user, String password) throws Exception {
        // Only the login identifier string is returned; tests pass it to ServerConnection or to
        // findLogin.
        return ((ILoginService) container.find("LoginService")).createLogin(user, password, null, null, "test", new Properties()).getLogin().getLoginId();
    }

    private static double[] bounds(GetBoundsResult result) {
        // Flattens the two corners into {x1, y1, x2, y2}, so that assertArrayEquals can compare
        // them.
        Coord2dDouble[] b = result.getBounds();
        return new double[] { b[0].getX(), b[0].getY(), b[1].getX(), b[1].getY() };
    }

    @Test
    void answersOperationsOnTheDataSetsALoginMayUse() throws Exception {
        // The plugin receives only the names configured on the server, not "origin", which it
        // declares itself.
        assertArrayEquals(new String[] { "points" }, OriginPlugin.initializedWith);

        // The bounds of the configured dataset are those of the points of its file.
        ServerConnection alice = new ServerConnection("dox://localhost:" + doxPort, login("alice", "alice-pw"));
        // The three points span x from -3 to 4 and y from 0.5 to 6.
        assertArrayEquals(new double[] { -3, 0.5, 4, 6 }, bounds((GetBoundsResult) alice.runOperation(new GetBoundsOperation("points", true, 0))));

        // A client copy of the dataset.
        EOSDataSetGroup group = new EOSDataSetGroup(alice);
        // The client copy holds all three points of the file.
        assertEquals(3, group.openDataSet("points").getObjectCount());
        assertEquals(alice.getLoginIdentifier(), group.getServerConnection().getLoginIdentifier());
        group.closeGroup();

        // Bob is not in the group of "points", but everyone sees the dataset of the plugin.
        ServerConnection bob = new ServerConnection("dox://localhost:" + doxPort, login("bob", "bob-pw"));
        // For a login outside the editors group, "points" is reported as not found rather than
        // forbidden.
        Exception refused = assertThrows(Exception.class, () -> bob.runOperation(new GetBoundsOperation("points", true, 0)));
        assertTrue(refused.getMessage().contains("'points' not found"), refused.getMessage());
        // "origin" is one point at (0, 0), so both corners are zero.
        assertArrayEquals(new double[] { 0, 0, 0, 0 }, bounds((GetBoundsResult) bob.runOperation(new GetBoundsOperation("origin", true, 0))));
    }

    @Test
    void refusesUnknownLoginsAndRequests() throws Exception {
        // No login with this identifier was ever created.
        ServerConnection stranger = new ServerConnection("dox://localhost:" + doxPort, "no-such-login");
        Exception refused = assertThrows(Exception.class, () -> stranger.runOperation(new GetBoundsOperation("points", true, 0)));
        assertTrue(refused.getMessage().contains("Unknown or closed login 'no-such-login'"), refused.getMessage());

        I_Service service = Network.openService("dox://localhost:" + doxPort, "OrbitServer");
        // A CheckRequest is answered. An unrelated request class is refused, and so is an
        // operation request with a null operation, even for an open login.
        assertInstanceOf(CheckReply.class, service.process(new CheckRequest()));
        refused = assertThrows(Exception.class, () -> service.process(new GetWorkspaceRequest("x")));
        assertTrue(refused.getMessage().contains("Illegal orbit server request"), refused.getMessage());
        String alice = login("alice", "alice-pw");
        refused = assertThrows(Exception.class, () -> service.process(new DataSetOperationRequest(alice, null)));
        assertTrue(refused.getMessage().contains("no operation"), refused.getMessage());
    }

    @Test
    void iosAnswersHttpRequestsThroughItsOperations() throws Exception {
        // The IOS was configured with port 0, so the port it actually bound is read back from the
        // service.
        int port = Integer.parseInt(((PortService) container.find("IOSServer")).getPortNumber(0));
        // Basic authentication: "user:password" encoded in Base64.
        String authorization = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8));

        HttpURLConnection ok = get(port, "REQUEST=GetBounds&DATASET=points", authorization);
        assertEquals(200, ok.getResponseCode());
        assertEquals("-3.0,0.5,4.0,6.0", new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // 404 when no operation accepts the request type, 401 without credentials, and 500 with
        // the error text when the operation throws.
        assertEquals(404, get(port, "REQUEST=GetMap", authorization).getResponseCode());
        assertEquals(401, get(port, "REQUEST=GetBounds&DATASET=points", null).getResponseCode());
        HttpURLConnection failed = get(port, "REQUEST=GetBounds&DATASET=roads", authorization);
        assertEquals(500, failed.getResponseCode());
        assertTrue(new String(failed.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("'roads' not found"));
    }

    @Test
    void drawsMapsOfTheDataSetsOfALogin() throws Exception {
        IOrbitServer server = (IOrbitServer) container.find("OrbitServer");
        ILoginService logins = (ILoginService) container.find("LoginService");
        int[] alice = new int[40 * 30];
        // Bounds 9 by 7 in a 40 by 30 buffer: factor = min(40/9, 30/7) ≈ 4.286, giving
        // round(38.57) = 39 by 30. This differs from 40 by 30, so the view is drawn at 39 by 30
        // and then resized into the buffer.
        RenderUtil.renderViewAspect(server, alice, 40, 30, Color.white, new String[] { "points" },
                SpatialBounds.fromXY(-4, 0, 5, 7), logins.findLogin(login("alice", "alice-pw")), null, "default");
        int[] bob = new int[40 * 30];
        RenderUtil.renderViewAspect(server, bob, 40, 30, Color.white, new String[] { "points" },
                SpatialBounds.fromXY(-4, 0, 5, 7), logins.findLogin(login("bob", "bob-pw")), null, "default");

        // The points are drawn over the background for alice only.
        assertTrue(Arrays.stream(alice).anyMatch(p -> p != Color.white.getRGB()));
        // The viewers login may not use "points", so only the background is filled.
        assertTrue(Arrays.stream(bob).allMatch(p -> p == Color.white.getRGB()));
    }

    private static HttpURLConnection get(int port, String query, String authorization) throws Exception {
        // The connection is opened lazily. The request goes out on the first getResponseCode or
        // stream call, after the Authorization header is set.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/ios?" + query).openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        return connection;
    }
}
