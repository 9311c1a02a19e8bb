/*
 * Runs the login, user and workspace services in a TestContainer against a sign-in server that
 * runs on a background thread and reads its users from a temporary file. The setup gives each test
 * fresh files, a fresh server and fresh services, and stop tears them down, unloading the
 * container before closing the server. Logins go either through HTTPLogin with a basic
 * authorization header or straight through the login service. Workspace requests go to the
 * workspace service, which the test finds by name.
 */
package com.torvibex.services;

import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.services.login.request.LogoutRequest;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.request.GetWorkspaceReply;
import com.torvibex.services.workspace.request.GetWorkspaceRequest;
import com.torvibex.services.workspace.request.ListWorkspacesReply;
import com.torvibex.services.workspace.request.ListWorkspacesRequest;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login, user and workspace services of a server container, with their users at the
 * sign-in service stand-in started on a free localhost port.
 */
class SignInServicesTest {

    @TempDir
    Path dir;

    private SignInServer signIn;
    private TestContainer container;

    @BeforeEach
    void start() throws Exception {
        // Three users: alice is in editors, bob and carol are in viewers, and carol's password
        // holds a colon on purpose.
        Path users = dir.resolve("users.ini");
        Files.write(users, String.join("\n",
                "User=alice", "  Password=alice-pw", "  Group=editors",
                "User=bob", "  Password=bob-pw", "  Group=viewers",
                "User=carol", "  Password=carol:pw", "  Group=viewers").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take a free port, and getPort passes that port to the user
        // service declaration below.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        // A daemon thread does not keep the JVM alive if closing the server does not end run.
        thread.setDaemon(true);
        thread.start();

        Path workspaces = Files.createDirectories(dir.resolve("data/workspaces"));
        // north is open to the group editors and has one data set, roads, shown in the display
        // main; south is open only to the user bob by name, so alice gets north and not south.
        Files.write(workspaces.resolve("north.ini"), String.join("\n",
                "Workspace", "  Name=north", "  DisplayName=North roads", "  CRS=31370", "  UserGroups=editors",
                "  DataSets", "    DataSetName=roads", "    UserLevel=user",
                "  Displays", "    Name=main", "    Items", "      DataSetName=roads", "      Composite=false").getBytes(StandardCharsets.UTF_8));
        Files.write(workspaces.resolve("south.ini"), String.join("\n",
                "Workspace", "  Name=south", "  DisplayName=South", "  Users=bob").getBytes(StandardCharsets.UTF_8));

        container = new TestContainer();
        // The user service reaches the sign-in server at this address, with the port chosen at
        // start.
        container.load(declaration("UserService", "com.torvibex.services.user.UserService", "server=dox://localhost:" + signIn.getPort()));
        container.load(declaration("LoginService", "com.torvibex.services.login.LoginService"));
        // The workspace service reads the workspace files from data/workspaces below this path.
        container.load(declaration("WorkspaceService", "com.torvibex.services.workspace.WorkspaceService", "datapath=" + dir.resolve("data")));
    }

    @AfterEach
    void stop() throws Exception {
        container.unloadAll();
        signIn.close();
    }

    private ServiceDeclaration declaration(String name, String className, String... parameters) {
        return new ServiceDeclaration(name, className, parameters, null, dir.toFile());
    }

    /* An HTTP login with a basic authorization header, as the HTTP services of the server make it. */
    private LoginResult httpLogin(String user, String password) throws Exception {
        // Basic credentials are the base64 of "user:password"; for carol that is "carol:carol:pw",
        // so the password is everything after the first colon.
        String authorization = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // The header is read from raw request bytes in ISO_8859_1, the way HTTP header bytes
        // arrive.
        RequestHeaderReader header = new RequestHeaderReader(new ByteArrayInputStream(
                ("GET /wms?REQUEST=GetCapabilities HTTP/1.1\r\nAuthorization: Basic " + authorization + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));
        HTTPQuery query = new HTTPQuery("/wms?REQUEST=GetCapabilities");
        // findOrCreateLogin gets a remote address, as it would from a real connection.
        query.setRemoteSocketAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000));
        return HTTPLogin.findOrCreateLogin(container, "IOS", header, query);
    }

    @Test
    void loginChecksThePasswordAtTheSignInService() throws Exception {
        LoginResult result = httpLogin("alice", "alice-pw");
        assertTrue(result.isSuccessful());
        Login login = result.getLogin();
        assertEquals("alice", login.getUserName());
        assertArrayEquals(new String[] { "editors" }, login.getUserGroupNames());
        // The same credentials find the open login again.
        assertSame(login, httpLogin("alice", "alice-pw").getLogin());

        // A known user with another user's password is refused as INVALID_CREDENTIALS, and an
        // unknown user is refused too, though its failure code is not checked.
        LoginResult refused = httpLogin("alice", "bob-pw");
        assertFalse(refused.isSuccessful());
        assertEquals(LoginResult.INVALID_CREDENTIALS, refused.getFailureCode().intValue());
        assertFalse(httpLogin("nobody", "alice-pw").isSuccessful());
    }

    @Test
    void aBasicPasswordMayHoldAColon() throws Exception {
        // Passes only if the password is split off at the first colon of the decoded credentials.
        assertTrue(httpLogin("carol", "carol:pw").isSuccessful());
    }

    @Test
    void workspacesOfAUserAndOfALogin() throws Exception {
        I_ServiceProvider workspaceService = container.find("WorkspaceService");
        // alice gets only north, through her group editors, because south lists bob alone.
        ListWorkspacesReply list = (ListWorkspacesReply) workspaceService.process(new ListWorkspacesRequest("alice"));
        assertArrayEquals(new String[] { "north" }, list.getNames());
        assertArrayEquals(new String[] { "North roads" }, list.getDisplayNames());

        // A login into a workspace of the user's group; a workspace of another user is refused.
        ILoginService loginService = (ILoginService) container.find("LoginService");
        LoginResult result = loginService.createLogin("alice", "alice-pw", null, "north", "test", new Properties());
        assertTrue(result.isSuccessful());
        // The failure code is checked, not just isSuccessful, so a refusal for any other reason
        // fails the test.
        assertEquals(LoginResult.INVALID_WORKSPACE,
                loginService.createLogin("alice", "alice-pw", null, "south", "test", new Properties()).getFailureCode().intValue());

        // The reply as the server sends it to the client.
        Object reply = workspaceService.process(new GetWorkspaceRequest(result.getLogin().getLoginId()));
        // Writes the reply with BinaryWriter and reads it back with BinaryReader, so the asserts
        // check the workspace after a round trip: the name, the CRS, the data set and the data set
        // of the display item must all survive.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new BinaryWriter(1, new OutputStreamWrapper(bytes, "reply")).writeObject((GetWorkspaceReply) reply);
        Workspace workspace = ((GetWorkspaceReply) new BinaryReader(new InputStreamWrapper(
                new ByteArrayInputStream(bytes.toByteArray()), "reply")).readObject()).getWorkspace();
        assertEquals("north", workspace.getName());
        assertEquals("31370", workspace.getCRS());
        assertNotNull(workspace.findDataSet("roads"));
        assertEquals("roads", workspace.find("main").getItemList().get(0).getDataSetName());
    }

    @Test
    void closedLoginsAndAnUnreachableSignInServiceAreRefused() throws Exception {
        ILoginService loginService = (ILoginService) container.find("LoginService");
        Login login = loginService.createLogin("alice", "alice-pw", null, "north", "test", new Properties()).getLogin();
        // The logout goes through process on the login service, and afterwards the Login object
        // itself reports that it is closed.
        container.find("LoginService").process(new LogoutRequest(login.getLoginId()));
        assertTrue(login.isClosed());
        // A workspace request for the id of a closed login throws instead of returning a reply.
        assertThrows(RuntimeException.class,
                () -> container.find("WorkspaceService").process(new GetWorkspaceRequest(login.getLoginId())));

        // With the sign-in server closed, the password cannot be checked, which gives CHECK_FAILED
        // instead of INVALID_CREDENTIALS.
        signIn.close();
        LoginResult result = loginService.createLogin("alice", "alice-pw", null, null, "test", new Properties());
        assertEquals(LoginResult.CHECK_FAILED, result.getFailureCode().intValue());
    }
}
