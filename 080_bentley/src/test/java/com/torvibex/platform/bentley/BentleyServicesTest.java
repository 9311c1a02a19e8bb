/*
 * Runs the sign-in, connection client, reality data and usage log clients against a
 * BentleyServices server started on a port the system chooses, with an accounts file of two users,
 * two projects and one asset. startServices does its steps in a fixed order: it initialises the
 * program on the temporary folder, writes the accounts, starts the server, and only then points
 * the settings at the server's address and declares product 269. All tests share one HttpClient
 * that never follows redirects, so a 302 reaches the test, which follows it itself. The connection
 * client's session lives in the server and is shared by all tests, so each test that needs a
 * session signs in itself rather than relying on another test's sign-in.
 */
package com.torvibex.platform.bentley;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.platform.bentley.connectclient.ConnectClient;
import com.torvibex.platform.bentley.connectclient.IProjectInfo;
import com.torvibex.platform.bentley.contextshare.ContextRegistryProject;
import com.torvibex.platform.bentley.contextshare.ContextRegistryService;
import com.torvibex.platform.bentley.contextshare.ContextShareResource;
import com.torvibex.platform.bentley.contextshare.FileAccessKey;
import com.torvibex.platform.bentley.contextshare.RealityDataInstance;
import com.torvibex.platform.bentley.contextshare.RealityDataService;
import com.torvibex.platform.bentley.ims.IMSLogin;
import com.torvibex.platform.bentley.ims.IMSLoginInteractive;
import com.torvibex.platform.bentley.product.Products;
import com.torvibex.platform.bentley.ulas.UsageLogger;
import com.torvibex.stubs.bentleyservices.BentleyServices;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.storage.azure.AzureCloudFileStore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The part's clients against the stand-in of the vendor's services, started on a free local
 * port: the sign-in through the browser, the connection client with its projects and the usage
 * log, the reality data of a project with their files, and the refusals.
 */
class BentleyServicesTest
{
  /**
   * JUnit creates this folder before startServices runs, and all tests in the class share it. It
   * holds the system path, the accounts file and the "blobs" storage folder.
   */
  @TempDir
  static Path folder;

  private static BentleyServices services;
  /**
   * With redirects off, the sign-in form's 302 and its Location header reach the test unchanged.
   */
  private static final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  @BeforeAll
  static void startServices() throws Exception
  {
    Start.init(new String[] { "-systempath:" + folder });
    Path accounts = folder.resolve("accounts.txt");
    // Each indented line belongs to the User, Project or Asset line above it, and Member ties an
    // entry to a user. The tests rely on these links: the first user belongs to "Bridge survey"
    // and "Quay wall", and the second user belongs only to "Harbour".
    Files.writeString(accounts,
        "User=alice\n  Password=secret\n  Email=alice@example.com\n  FullName=Alice Martin\n  Organization=Survey office\n  Country=BE\n" +
        "User=bob\n  Password=other\n  Email=bob@example.com\n" +
        "Project=Bridge survey\n  Number=P-17\n  Member=alice\n" +
        "Project=Harbour\n  Number=P-18\n  Member=bob\n" +
        "Asset=Quay wall\n  Member=alice\n");
    // Port 0 lets the server pick a free port. The settings below are added only after start,
    // because getBaseURL reports the port that was picked.
    services = new BentleyServices(0, accounts.toString(), folder.resolve("blobs"));
    services.start();
    Settings.add("bentley.connectclient.url", services.getBaseURL() + "/client");
    // Products.findById(269) then finds "Explorer", while 105 is not listed and returns null.
    Settings.add("license.products", "269");
    Settings.add("license.product.269.name", "Explorer");
  }

  @AfterAll
  static void stopServices()
  {
    services.stop();
  }

  /** The user signs in to the desktop connection client (its own sign-in window). */
  private static int signInToConnectionClient(String userName, String password) throws Exception
  {
    // The credentials go into the form body without encoding, so the user names and passwords used
    // here must have no reserved characters. The call returns 200 when the sign-in is accepted and
    // 401 when it is refused.
    HttpRequest request = HttpRequest.newBuilder(URI.create(services.getBaseURL() + "/client/session"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("userName=" + userName + "&password=" + password)).build();
    return browser.send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
  }

  private static int freePort() throws Exception
  {
    // The socket is closed when this method returns, which frees the port for IMSLoginInteractive
    // to bind its listener. Between the two, another process could take the port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
  }

  /** Sign-in through the browser, as the upload panel's desktop login does it. */
  @Test
  void signInThroughTheBrowserGivesTokensTheServicesAccept() throws Exception
  {
    List<Integer> pageStatus = new ArrayList<Integer>();
    // openBrowser is overridden to play the browser. doLogin calls it only after its local
    // listener has started, so the redirect at the end has somewhere to land.
    IMSLogin login = new IMSLoginInteractive(services.getBaseURL() + "/connect", "desktop-app",
        "http://localhost:" + freePort() + "/login_redirect.html", "realitydata:read openid email organization offline_access")
    {
      @Override
      protected void openBrowser(String url) throws Exception
      {
        // The user reads the sign-in page, types a wrong password, then the right one.
        pageStatus.add(browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // The query of the authorize address becomes the form body, so both posts carry the same
        // client_id, redirect_uri, state and code_challenge that doLogin generated. The form is
        // posted to the address without its query.
        String hidden = URI.create(url).getRawQuery();
        String action = url.substring(0, url.indexOf('?'));
        HttpResponse<String> refused = browser.send(HttpRequest.newBuilder(URI.create(action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(hidden + "&userName=alice&password=wrong")).build(), HttpResponse.BodyHandlers.ofString());
        pageStatus.add(refused.statusCode());
        HttpResponse<String> granted = browser.send(HttpRequest.newBuilder(URI.create(action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(hidden + "&userName=alice&password=secret")).build(), HttpResponse.BodyHandlers.ofString());
        // The expected sequence is 200 for the page, 401 for the wrong password, and 302 for the
        // right one. The 302's Location points at the local redirect address with the code and
        // state.
        pageStatus.add(granted.statusCode());
        // The browser follows the redirect to the application's local address.
        new Thread(() -> {
          try
          {
            // This request runs on its own thread, so openBrowser returns at once. The local
            // listener's handler then completes the future that doLogin waits on. If this request
            // fails, only this thread ends, and doLogin waits out its 300 seconds and returns
            // false.
            browser.send(HttpRequest.newBuilder(URI.create(granted.headers().firstValue("Location").get())).build(), HttpResponse.BodyHandlers.ofString());
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }).start();
      }
    };
    // True means the code was traded at the token service and the tokens were stored. The "sub"
    // claim below is the account name.
    assertTrue(login.doLogin());
    assertEquals(List.of(200, 401, 302), pageStatus);
    assertEquals("Bearer", login.getAccessTokenType());
    assertEquals("alice", login.getAccessTokenJWT().getClaim("sub"));
    assertEquals("alice@example.com", login.getAccessTokenJWT().getClaim("email"));

    // The token opens the project registry: alice's projects only.
    ContextRegistryService registry = new ContextRegistryService(services.getBaseURL() + "/context/", login.getAccessToken());
    // The browser sign-in issues a Bearer token. The connection client's tokens are instead sent
    // with the "Token" scheme, as UsageLogger does.
    registry.setAuthenticationType("Bearer");
    List<String> names = registry.listProjects().stream().map(ContextRegistryProject::getName).collect(Collectors.toList());
    // The registry lists only the projects the user is a member of. It does not include the asset
    // "Quay wall".
    assertEquals(List.of("Bridge survey"), names);
  }

  /** The connection client's session, projects and the usage log of the product. */
  @Test
  void connectionClientListsProjectsAndLogsUsage() throws Exception
  {
    assertEquals(200, signInToConnectionClient("alice", "secret"));
    assertTrue(ConnectClient.IsLoggedIn());
    assertEquals("alice@example.com", ConnectClient.GetUserInformation().getUserEmail());
    assertEquals("Survey office", ConnectClient.GetUserInformation().getOrganization());

    // Projects first, then assets; bob's project is not listed.
    List<String> names = ConnectClient.GetProjects(-1).stream().map(IProjectInfo::getName).collect(Collectors.toList());
    // GetProjects(-1) returns projects first and assets after them, and leaves out projects the
    // user is not a member of.
    assertEquals(List.of("Bridge survey", "Quay wall"), names);
    IProjectInfo project = ConnectClient.FindProject("Bridge survey");
    assertEquals(project.getName(), ConnectClient.FindProject(project.getId()).getName());
    assertNull(ConnectClient.FindProject("Harbour"));

    // The usage of the installed product is logged for the signed-in user.
    assertTrue(UsageLogger.logUsage(Products.findById(269)));
    String usageURL = ConnectClient.GetBuddiUrl(UsageLogger.DISCOVERY_KEY);
    HttpResponse<String> log = browser.send(HttpRequest.newBuilder(URI.create(usageURL + "/usage"))
        .header("Authorization", "Token " + ConnectClient.GetSerializedDelegateSecurityToken(usageURL)).build(), HttpResponse.BodyHandlers.ofString());
    // Reading the same /usage address back shows the logged entry. productId is written as a JSON
    // number, and productName is written as a string.
    assertTrue(log.body().contains("\"productId\":269"), log.body());
    assertTrue(log.body().contains("\"productName\":\"Explorer\""), log.body());
    assertNull(Products.findById(105));
  }

  /** A reality data made, found, changed and opened as a context-share resource with its files. */
  @Test
  void realityDataAreCreatedAndOpenedWithTheirFiles() throws Exception
  {
    assertEquals(200, signInToConnectionClient("alice", "secret"));
    String projectId = ConnectClient.FindProject("Bridge survey").getId();
    String serviceURL = ConnectClient.GetBuddiUrl("RealityDataServices");
    RealityDataService service = new RealityDataService(serviceURL, ConnectClient.GetSerializedDelegateSecurityToken(serviceURL));

    // The created instance carries the identifier the server assigned, which every later call here
    // uses.
    RealityDataInstance created = service.createRealityData(projectId,
        RealityDataInstance.create(1, null, "Quay scan", "scan/tileset.json", null, "3MX", "Model", null, null));
    String id = created.getId();
    assertNotNull(id);
    assertEquals("Quay scan", service.getRealityData(projectId, id).getName());
    assertEquals(1, service.listRealityData(projectId, "all").size());
    assertTrue(service.setRealityDataAuthoring(projectId, id, true));
    assertTrue(service.getRealityData(projectId, id).getAuthoring());
    assertNull(service.getRealityData(projectId, "no-such-id"));

    // Opened as the upload job opens it: the main file is in the file system, writable.
    byte[] content = "{\"asset\":{}}".getBytes(StandardCharsets.UTF_8);
    ContextShareResource resource = new ContextShareResource();
    // The context-share address is the project followed by the reality data id. The returned main
    // file joins the id with the root document "scan/tileset.json" in the az:/ file system.
    // closeResource is in finally, so the resource is released even when an assertion fails.
    String mainFile = resource.openResource("context-share://" + projectId + "/" + id, true, false);
    try
    {
      assertEquals("az:/" + id + "/scan/tileset.json", mainFile);
      FileSystem.writeFile(mainFile, content);
      assertArrayEquals(content, FileSystem.readFile(mainFile));
      // The 12 bytes of {"asset":{}} become the size the service reports for the reality data.
      assertEquals(content.length, Long.parseLong(service.getRealityData(projectId, id).getSize()));
    }
    finally
    {
      resource.closeResource();
    }

    // A read key reads the files; the storage refuses its writes.
    FileAccessKey readKey = service.getRealityDataFileAccessKey(projectId, id, false);
    // false asks for a read-only key. Its expiry is in seconds, so it must lie more than 600
    // seconds after now, which is computed as milliseconds divided by 1000.0.
    assertTrue(readKey.getExpireTime() > System.currentTimeMillis() / 1000.0 + 600);
    AzureCloudFileStore store = AzureCloudFileStore.fromContainerSAS(readKey.getURL(), false, false);
    assertArrayEquals(content, store.readFile(store.getFileNamePrefix() + "scan/tileset.json"));
    // The read key lets the store read the file that was just written, but the storage rejects a
    // write made with it.
    assertThrows(Exception.class, () -> store.writeFile(store.getFileNamePrefix() + "scan/other.json", new byte[] { 1 }));
  }

  /** What the services refuse: nobody signed in, a forged token, another user's project. */
  @Test
  void servicesRefuseWithoutAValidSignIn() throws Exception
  {
    assertEquals(401, signInToConnectionClient("alice", "wrong"));

    String serviceURL = ConnectClient.GetBuddiUrl("RealityDataServices");
    assertEquals(200, signInToConnectionClient("alice", "secret"));
    String projectId = ConnectClient.FindProject("Bridge survey").getId();

    // Bob sees his own project only and cannot reach alice's.
    assertEquals(200, signInToConnectionClient("bob", "other"));
    assertEquals(List.of("Harbour"), ConnectClient.GetProjects(-1).stream().map(IProjectInfo::getName).collect(Collectors.toList()));
    RealityDataService bobService = new RealityDataService(serviceURL, ConnectClient.GetSerializedDelegateSecurityToken(serviceURL));
    Exception forbidden = assertThrows(Exception.class, () -> bobService.listRealityData(projectId, "all"));
    // The second user's token is valid, so the refusal is 403 (forbidden) rather than 401.
    assertTrue(forbidden.getMessage().contains("http 403"), forbidden.getMessage());

    String token = ConnectClient.GetSerializedDelegateSecurityToken(serviceURL);
    // Changing the last two characters keeps the token's shape but breaks its match, and the
    // service answers 401.
    RealityDataService forged = new RealityDataService(serviceURL, token.substring(0, token.length() - 2) + "xx");
    Exception unauthorized = assertThrows(Exception.class, () -> forged.listRealityData(projectId, "all"));
    assertTrue(unauthorized.getMessage().contains("http 401"), unauthorized.getMessage());

    // Signed out: no token, no usage log.
    browser.send(HttpRequest.newBuilder(URI.create(services.getBaseURL() + "/client/session")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
    assertFalse(ConnectClient.IsLoggedIn());
    assertNull(ConnectClient.GetUserInformation());
    assertNull(ConnectClient.GetSerializedDelegateSecurityToken(serviceURL));
    assertFalse(UsageLogger.logUsage(Products.findById(269)));
  }
}
