/*
 * Runs the publisher end to end inside a ServiceContainer over a class-wide system folder. Before
 * each test, start() writes a users file, a CSV dataset with its workspace, and a service.ini for
 * each service, on free loopback ports for the DOX and HTTP interfaces. It copies the publisher's
 * shipped files, replacing the value 25 in configuration.xml with the port of an in-process SMTP
 * server. Then it loads the container and adds a plugin for the Points project type. Tests reach
 * the publisher through DOX requests and HTTP calls, read mails from the SMTP queue and recipient
 * list, and rely on stop() to unload every service and delete the services and HTTP root folders.
 */
package com.torvibex.app.ext.publisher;

import com.torvibex.app.ext.publisher.config.PublisherConfiguration;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.model.PublicationLogo;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.app.ext.publisher.request.GetPublicationLogosReply;
import com.torvibex.app.ext.publisher.request.GetPublicationLogosRequest;
import com.torvibex.app.ext.publisher.request.GetPublicationReferenceDataSetLegendRequest;
import com.torvibex.app.ext.publisher.request.GetPublicationsReply;
import com.torvibex.app.ext.publisher.request.GetPublicationsRequest;
import com.torvibex.app.ext.publisher.request.GetPublisherConfigurationReply;
import com.torvibex.app.ext.publisher.request.GetPublisherConfigurationRequest;
import com.torvibex.app.ext.publisher.request.PublishReply;
import com.torvibex.app.ext.publisher.request.PublishRequest;
import com.torvibex.app.ext.publisher.request.SetPublicationsReply;
import com.torvibex.app.ext.publisher.request.SetPublicationsRequest;
import com.torvibex.app.ext.publisher.request.SetPublisherConfigurationRequest;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.stubs.signinserver.SignInServer;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.network.container.ServiceContainer;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The publisher in a server container on free localhost ports: publications of a dataset sent to
 * it and read back, the published pages, the problem report mails sent to a local SMTP server, its
 * logos and geocode plugins, its mapping sessions and coordinate systems, and the checks of logins
 * and licences in front of them.
 */
class PublisherServiceTest {

    /** The program's system path: its services are in "services", the publisher in "services/publisher". */
    @TempDir
    static Path systemPath;

    /**
     * Classpath folder of the shipped publisher files; shipped() reads resources relative to it
     * and fails the test when one is absent.
     */
    private static final String SHIPPED = "/resources_ext_ind_publisher/services/publisher/";

    private SignInServer signIn;
    private SmtpServer smtp;
    private ServiceContainer container;
    private PointsPlugin plugin;
    /**
     * Ports found free in start() and written into the DOX and HTTP service parameters; tests
     * build their URLs and DOX addresses from them.
     */
    private int doxPort;
    private int httpPort;

    /** Like the program: a server whose installed product does not hold a valid licence. */
    @BeforeAll
    static void startProgram() {
        // Runs once for the class; the static @TempDir field is set before this, so every test
        // shares the same system path.
        Start.init(new String[] { "-systempath:" + systemPath });
        // Product 106 lists module 252, the module the plugin's LicenseRequest asks for; its
        // config is not a valid licence, so licence-gated requests are refused in the tests.
        Settings.add("license.products", "106");
        Settings.add("license.product.106.modules", "252");
        Settings.add("license.product.106.config", "installer:NOT-A-LICENSE-STRING");
    }

    /** Publishes the test's point surveys: projects of type "Points" that only editors may see. */
    static final class PointsPlugin implements PublisherPlugin {
        /**
         * Closed in stop() after the plugin is removed from the publisher.
         */
        private final LicenseRequest license = new LicenseRequest("252", "ext_mobile_mapping_publishing", null);

        public String getPublishType() { return "Points"; }
        /**
         * Access goes by group: only members of editors see the project, so the administrator
         * user, who is also an editor, gets the publication and the viewer user does not.
         */
        public boolean hasUserAccess(PublicationProject project, Login user) { return user.getUser().isMemberOf("editors"); }
        public boolean hasUserAccess(ProjectDeclaration declaration, Login user) { return user.getUser().isMemberOf("editors"); }
        public CRSCoordinate getStartupCoordinate(PublicationSetup publicationSetup) { return null; }
        /**
         * Every request passes this check; the licence is checked separately through
         * checkLicense().
         */
        public boolean checkAccess(PublicationSetup setup, Login user, RequestHeaderReader header, HTTPQuery query) { return true; }
        public ProjectDeclaration[] listProjects(Login user, String locale, boolean orderByRank) {
            // One project named survey, whose file is data/survey/survey.omp under the system
            // path; only the mapping session test creates that file.
            return new ProjectDeclaration[] { new ProjectDeclaration("survey", ProjectDeclaration.createProperties(systemPath.resolve("data/survey/survey.omp").toString())) };
        }
        public Properties getProjectResourceMetaData(ProjectDeclaration project) { return new Properties(); }
        public boolean checkLicense() { return license.isValid(); }
    }

    /** A local SMTP server: it takes every mail and keeps what it was sent. */
    static final class SmtpServer implements Closeable {
        /**
         * Port 0 lets the system choose a free loopback port, with a backlog of 5; getPort()
         * reports it.
         */
        private final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        /**
         * Parsed mails handed from the server thread to nextMail().
         */
        private final LinkedBlockingQueue<MimeMessage> mails = new LinkedBlockingQueue<MimeMessage>();
        /**
         * Recipients of all mails in arrival order, guarded by this object's lock.
         */
        private final List<String> recipients = new ArrayList<String>();

        SmtpServer() throws IOException {
            // A daemon thread, so it never keeps the JVM alive; close() shuts the socket, accept
            // throws, and the loop sees the closed socket and ends.
            Thread thread = new Thread(this::serve, "local SMTP server");
            thread.setDaemon(true);
            thread.start();
        }

        int getPort() { return socket.getLocalPort(); }

        /** The next mail received, waiting up to 10 s. */
        MimeMessage nextMail() throws Exception {
            // poll gives null after 10 s without a mail, and the assertion turns that into a
            // failure.
            MimeMessage mail = mails.poll(10, TimeUnit.SECONDS);
            assertNotNull(mail, "no mail reached the SMTP server");
            return mail;
        }

        /**
         * A copy taken under the lock, so callers can compare it while the server thread keeps
         * adding.
         */
        synchronized List<String> getRecipients() { return new ArrayList<String>(recipients); }

        /**
         * Serves one client at a time. It greets with 220, handles DATA, RCPT TO and QUIT as
         * below, and answers every other command with 250. Commands are matched on the upper-cased
         * line, so their case does not matter.
         */
        private void serve() {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    // A silent client times out after 10 s; the exception is caught below and the
                    // next client is served.
                    client.setSoTimeout(10000);
                    // ISO-8859-1 maps each byte to one character and back, so message bytes pass
                    // through unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1);
                    reply(out, "220 localhost SMTP");
                    String line;
                    while ((line = in.readLine()) != null) {
                        String command = line.toUpperCase();
                        if (command.startsWith("DATA")) {
                            reply(out, "354 End data with <CR><LF>.<CR><LF>");
                            ByteArrayOutputStream data = new ByteArrayOutputStream();
                            // Reads up to the line with a lone dot, undoes a doubled leading dot
                            // ("..x" becomes ".x"), and ends each line with CRLF again.
                            while (!(line = in.readLine()).equals(".")) {
                                data.write((line.startsWith("..") ? line.substring(1) : line).getBytes(StandardCharsets.ISO_8859_1));
                                data.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                            }
                            // The raw bytes are parsed as a MIME message in a session with default
                            // properties.
                            mails.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data.toByteArray())));
                            reply(out, "250 OK");
                        } else if (command.startsWith("RCPT TO:")) {
                            // Keeps the text after "RCPT TO:", 8 characters, trimmed; the tests
                            // compare it with the address in angle brackets.
                            synchronized (this) { recipients.add(line.substring(8).trim()); }
                            reply(out, "250 OK");
                        } else if (command.startsWith("QUIT")) {
                            reply(out, "221 Bye");
                            // QUIT ends this client; the outer loop then waits for the next
                            // connection.
                            break;
                        } else {
                            reply(out, "250 OK");
                        }
                    }
                } catch (Exception e) {
                    // A client that went away; the next one is served.
                }
            }
        }

        private static void reply(Writer out, String text) throws IOException {
            out.write(text + "\r\n");
            out.flush();
        }

        public void close() throws IOException { socket.close(); }
    }

    private static int freePort() throws Exception {
        // Binds port 0 on loopback to learn a free port, then closes the socket so a service can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes home/service.ini as an indented outline: a Service with its Name and ClassName, one
     * Parameter line per entry, then the configuration lines under Configuration, each indented
     * six spaces so their own nesting is kept.
     */
    private static void service(Path home, String name, String className, List<String> parameters, String... configuration) throws Exception {
        List<String> lines = new ArrayList<String>(List.of("Services", "  Service", "    Name=" + name, "    ClassName=" + className, "    Parameters"));
        for (String parameter : parameters) lines.add("      Parameter=" + parameter);
        lines.add("    Configuration");
        for (String line : configuration) lines.add("      " + line);
        // The folder must exist before Files.write creates the file in it.
        Files.createDirectories(home);
        Files.write(home.resolve("service.ini"), lines);
    }

    private static String shipped(String name) throws Exception {
        try (InputStream in = PublisherServiceTest.class.getResourceAsStream(SHIPPED + name)) {
            assertNotNull(in, "not shipped: " + name);
            // The resource is decoded as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @BeforeEach
    void start() throws Exception {
        Path users = systemPath.resolve("users.ini");
        // Two users: an administrator who is also an editor, and a viewer. The plugin's access
        // checks and the administrator-only requests rely on these groups.
        Files.write(users, List.of("User=alice", "  Password=alice-pw", "  Group=administrators", "  Group=editors",
                "User=bob", "  Password=bob-pw", "  Group=viewers"));
        // Port 0 lets the sign-in server choose; getPort() passes its port to the UserService
        // parameters below.
        signIn = new SignInServer(0, users.toString());
        Thread thread = new Thread(signIn::run, "sign-in stand-in");
        thread.setDaemon(true);
        thread.start();
        smtp = new SmtpServer();

        // The dataset of the publication: a CSV file of points, in the workspace "north".
        Path roads = systemPath.resolve("data/roads.csv");
        Files.createDirectories(roads.getParent());
        // A semicolon-separated header and two points.
        Files.write(roads, List.of("X;Y;Name", "1;2;Main street", "4;6;Station road"));
        Path workspaces = Files.createDirectories(systemPath.resolve("services/WorkspaceService/workspaces"));
        // Workspace north in CRS 31370 for editors, with dataset roads and a display main that
        // holds it; northRoads() names both.
        Files.write(workspaces.resolve("north.ini"), List.of("Workspace", "  Name=north", "  DisplayName=North roads", "  CRS=31370",
                "  UserGroups=editors", "  DataSets", "    DataSetName=roads", "    UserLevel=user",
                "  Displays", "    Name=main", "    Items", "      DataSetName=roads", "      Composite=false"));

        Path services = systemPath.resolve("services");
        doxPort = freePort();
        httpPort = freePort();
        // The DOX endpoint the tests open with Network.openService.
        service(services.resolve("DOXService"), "DOXService", "com.torvibex.toolx.network.interfaces.dox.server.DOXService", List.of("host=localhost", "port=" + doxPort));
        service(services.resolve("UserService"), "UserService", "com.torvibex.services.user.UserService", List.of("server=dox://localhost:" + signIn.getPort()));
        service(services.resolve("LoginService"), "LoginService", "com.torvibex.services.login.LoginService", List.of());
        service(services.resolve("WorkspaceService"), "WorkspaceService", "com.torvibex.services.workspace.WorkspaceService", List.of());
        // The orbit server reads roads from the CSV file with the CSV driver, viewable by editors.
        service(services.resolve("OrbitServer"), "OrbitServer", "com.torvibex.orbitx.server.OrbitServer", List.of("datasettimeout=10"),
                "DataSet=roads", "  Resource=" + roads, "  Driver=com.torvibex.orbitx.driver.csv.CSVDriver",
                "  Permission=viewable", "    Group=editors");
        // The HTTP root folder is created here and deleted in stop(); published pages are written
        // under it.
        service(services.resolve("HTTPService"), "HTTPService", "com.torvibex.toolx.network.interfaces.http.server.HTTPService",
                List.of("host=localhost", "port=" + httpPort, "http.get.wwwroot=" + Files.createDirectories(systemPath.resolve("wwwroot"))));
        service(services.resolve("MappingService"), "MappingService", "com.torvibex.app.ext.publisher.mapping.MappingService", List.of("http-service-name=HTTPService"));

        // The publisher as shipped, with its mail server at the local SMTP server.
        Path publisher = Files.createDirectories(services.resolve("publisher"));
        Files.writeString(publisher.resolve("service.ini"), shipped("service.ini"));
        // Replacing the shipped value 25 with the local SMTP port makes the publisher's mails
        // reach SmtpServer.
        Files.writeString(publisher.resolve("configuration.xml"), shipped("configuration.xml").replace("<Value>25</Value>", "<Value>" + smtp.getPort() + "</Value>"));
        // The problem report templates: helpdesk text, confirmation and thank-you texts with their
        // subjects, and the thank-you HTML page.
        for (String name : new String[] { "helpdesk.txt", "helpdesk_subject.txt", "confirmation1.txt", "confirmation1_subject.txt",
                "confirmation1_thankyou.txt", "confirmation1_thankyou_subject.txt", "confirmation1_thankyou.html" }) {
            Files.createDirectories(publisher.resolve("problem_reports_config"));
            Files.writeString(publisher.resolve("problem_reports_config/" + name), shipped("problem_reports_config/" + name));
        }
        Files.createDirectories(publisher.resolve("publication_template"));
        // The page template that publishing fills in, checked later for the publication name and
        // viewer link.
        Files.writeString(publisher.resolve("publication_template/index.html"), shipped("publication_template/index.html"));
        Files.createDirectories(publisher.resolve("publications"));

        // Loaded last, once every service.ini and shipped file is in place.
        container = new ServiceContainer(services.toString());
        plugin = new PointsPlugin();
        // Added after loading, so the Points type and its access checks are known to the publisher
        // before any request.
        publisher().addPlugin(plugin);
    }

    @AfterEach
    void stop() throws Exception {
        // Undoes start(): the plugin is removed and its licence request closed before the services
        // are unloaded.
        publisher().removePlugin(plugin);
        plugin.license.close();
        for (I_ServiceProvider service : container.list()) container.unload(service);
        signIn.close();
        smtp.close();
        // Deleting services and wwwroot lets the next start() write the shipped files afresh;
        // users.ini and the CSV are overwritten in start().
        com.torvibex.tool.Files.deleteFile(systemPath.resolve("services").toFile(), true);
        com.torvibex.tool.Files.deleteFile(systemPath.resolve("wwwroot").toFile(), true);
    }

    private I_PublisherService publisher() {
        return (I_PublisherService) container.find("PublisherService");
    }

    private String login(String user, String password) throws Exception {
        // A login created directly on the login service; its id is what the DOX requests carry.
        return ((ILoginService) container.find("LoginService")).createLogin(user, password, null, null, "test", new Properties()).getLogin().getLoginId();
    }

    private static <T> T read(String xml, Class<T> type) throws Exception {
        Document document = XMLDocuments.readDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Parses the XML, turns it into a DataKey tree, and builds an object of the given class
        // from it by class name.
        return type.cast(DataKeyReader.create(DataKeyStoreXML.asDataKey(document), type.getName()));
    }

    /** The publication of the workspace "north" with the survey project, as an administrator writes it. */
    private PublicationSetup northRoads() throws Exception {
        // Publication north-roads: workspace north, display main, CRS 31370, roads visible on the
        // map, one Points project survey, unit m, and a publish URL at the HTTP port.
        return read("<Publication><Name>north-roads</Name><WorkspaceName>north</WorkspaceName><DataSetListName>main</DataSetListName>"
                + "<PublicationCRS>31370</PublicationCRS><DataSetsVisibleOnMap><Values>roads</Values></DataSetsVisibleOnMap>"
                + "<DataSetsVisibleOnPanorama></DataSetsVisibleOnPanorama>"
                + "<PanoramaProject><ProjectType>Points</ProjectType><ProjectName>survey</ProjectName><Label>Survey</Label>"
                + "<Color>#ff0000</Color><Visibility>true</Visibility></PanoramaProject>"
                + "<Setting><Name>MeasureUnit</Name><Value>m</Value></Setting>"
                + "<PrimaryProjectType>Points</PrimaryProjectType><EraseAboveHorizon>#000000</EraseAboveHorizon><EraseBelowHorizon>#000000</EraseBelowHorizon>"
                + "<PublishURL>http://localhost:" + httpPort + "/</PublishURL></Publication>", PublicationSetup.class);
    }

    private HttpURLConnection http(String path, String user, String password) throws Exception {
        // Only opens the connection object; nothing is sent until a response or the output stream
        // is asked for.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
        if (user != null) {
            // Basic authentication: the base64 form of user:password.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // Responses with status 400 and up come through the error stream, so error bodies can be
        // read too.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private HttpURLConnection post(String path, String user, String password, String contentType, String content) throws Exception {
        HttpURLConnection connection = http(path, user, password);
        // With output enabled, writing the body sends the request as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    @Test
    void publishesADataSetAndReadsThePublicationBack() throws Exception {
        I_Service dox = Network.openService("dox://localhost:" + doxPort, "PublisherService");
        String alice = login("alice", "alice-pw");

        // The publication is sent to the server and stored there.
        assertInstanceOf(SetPublicationsReply.class, dox.process(new SetPublicationsRequest(alice, new PublicationSetup[] { northRoads() })));
        // Stored as publications/<name>.xml under the publisher folder.
        assertTrue(Files.exists(systemPath.resolve("services/publisher/publications/north-roads.xml")));

        // Read back by an administrator.
        PublicationSetup[] publications = readBack(dox, alice);
        assertEquals(1, publications.length);
        PublicationSetup back = publications[0];
        assertEquals("north-roads", back.getName());
        assertEquals("north", back.getWorkspaceName());
        assertEquals("main", back.getDataSetListName());
        assertEquals("roads", back.dataSetsVisibleOnMap[0]);
        assertEquals("survey", back.getProjects().get(0).getProjectName());
        assertEquals("Points", back.getProjectType());
        assertEquals("m", back.getSetting("MeasureUnit", null));

        // The legend of the publication's dataset, as the orbit server draws it.
        DataKey legends = DataKeyWriter.getProperties((com.torvibex.tool.dataobject.I_DataObject) dox.process(new GetPublicationReferenceDataSetLegendRequest(alice, back.dataSetsVisibleOnMap)));
        // The reply's properties hold a PublicationDataSetLegend child for the roads dataset.
        DataKey legend = legends.getChild("PublicationDataSetLegend");
        assertEquals("roads", legend.getChildValue("DataSetName", null));
        assertEquals("DefaultSymbols", legend.getChildValue("SymbolLibrary", null));

        // Read back by the web clients: the publication list of a user whose plugin grants access.
        String list = body(http("/?Service=PublicationService&Request=GetPublicationList", "alice", "alice-pw"));
        assertTrue(list.contains("<Publication>north-roads</Publication>"), list);
        // The viewer user is not an editor, so the plugin hides the publication from that user.
        assertFalse(body(http("/?Service=PublicationService&Request=GetPublicationList", "bob", "bob-pw")).contains("north-roads"));
        HttpURLConnection names = post("/api/2/publication_names", null, null, "application/json", "{\"username\":\"alice\",\"password\":\"alice-pw\"}");
        assertEquals(200, names.getResponseCode());
        // The reply is a JSON array; wrapping it as the value of "list" lets JSON.decode read it,
        // and getChildValue gives the one entry.
        assertEquals("north-roads", JSON.decode("{\"list\":" + body(names) + "}").getChildValue("list", null));

        // Published as pages under the HTTP root, naming the publication and its server.
        DataKey publish = new DataKey("PublishRequest", "");
        publish.addChild(new DataKey("LoginIdentifier", alice));
        publish.addChild(new DataKey("PublicationName", "north-roads"));
        assertInstanceOf(PublishReply.class, dox.process(DataKeyReader.create(publish, PublishRequest.class.getName())));
        String page = body(http("/publications/north-roads/index.html", null, null));
        assertTrue(page.contains("<h1>north-roads</h1>"), page);
        // The page links the viewer at the publish URL set in northRoads().
        assertTrue(page.contains("http://localhost:" + httpPort + "/viewer?publicationName=north-roads"), page);

        // The publication itself is behind the licence of its plugin, which this server lacks.
        HttpURLConnection refused = http("/?Service=PublicationService&Request=GetPublication&PublicationName=north-roads", "alice", "alice-pw");
        // The plugin's licence check fails; the error code comes in the body with status 500.
        assertEquals(500, refused.getResponseCode());
        assertTrue(body(refused).contains("plugin_license_invalid"));
    }

    @Test
    void publishesUnderTheNameGivenToTheRequest() throws Exception {
        I_Service dox = Network.openService("dox://localhost:" + doxPort, "PublisherService");
        String alice = login("alice", "alice-pw");
        dox.process(new SetPublicationsRequest(alice, new PublicationSetup[] { northRoads() }));

        // The typed request names the publication directly.
        assertInstanceOf(PublishReply.class, dox.process(new PublishRequest(alice, "north-roads")));
        assertTrue(Files.exists(systemPath.resolve("wwwroot/publications/north-roads/index.html")));
    }

    /**
     * The reporter's first and last name, email and comment, which the helpdesk mail uses for its
     * reply-to and text.
     */
    private static final String REPORT = "<ProblemReport><UserFirstName>Ann</UserFirstName><UserLastName>Lee</UserLastName>"
            + "<UserEmail>ann@localhost</UserEmail><Comment>No roads on the map</Comment></ProblemReport>";

    private static String text(MimeMessage mail) throws Exception {
        // The first part of the multipart mail is its text; in the helpdesk mail the second part
        // is the attached report.
        return (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
    }

    @Test
    void mailsAProblemReportToTheHelpdesk() throws Exception {
        HttpURLConnection sent = post("/?Service=PublicationService&Request=ReportProblem", "alice", "alice-pw", "text/xml", REPORT);
        assertEquals(200, sent.getResponseCode());
        assertTrue(body(sent).contains("<MailSent>true</MailSent>"));

        // Without a confirmation server the report goes straight to the helpdesk, the report attached.
        MimeMessage mail = smtp.nextMail();
        // Only the helpdesk received mail, since no confirmation server is set.
        assertEquals(List.of("<helpdesk@localhost>"), smtp.getRecipients());
        assertEquals("Problem report", mail.getSubject().trim());
        assertEquals("Publisher <publisher@localhost>", mail.getFrom()[0].toString());
        assertEquals("Ann Lee <ann@localhost>", mail.getReplyTo()[0].toString());
        assertTrue(text(mail).contains("A problem was reported by Ann Lee:"), text(mail));
        assertTrue(text(mail).contains("No roads on the map"));
        Part attachment = ((Multipart) mail.getContent()).getBodyPart(1);
        // The attachment is named report_, then digits, then .xml.
        assertTrue(attachment.getFileName().matches("report_[0-9]+\\.xml"), attachment.getFileName());
        assertTrue(new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<UserEmail>ann@localhost</UserEmail>"));
    }

    @Test
    void mailsTheHelpdeskOnlyOnceTheReporterConfirms() throws Exception {
        // A confirmation server set through the configuration request.
        String configuration = shipped("configuration.xml").replace("<Value>25</Value>", "<Value>" + smtp.getPort() + "</Value>")
                .replace("<ConfirmReportServer></ConfirmReportServer>", "<ConfirmReportServer>http://localhost:" + httpPort + "/report</ConfirmReportServer>");
        Network.openService("dox://localhost:" + doxPort, "PublisherService").process(
                new SetPublisherConfigurationRequest(login("alice", "alice-pw"), read(configuration, PublisherConfiguration.class)));

        // The comment is escaped inside the XML, so the parsed comment holds angle brackets and an
        // ampersand; the thank-you page must show them escaped again.
        String report = REPORT.replace("No roads on the map", "&lt;script&gt;x&lt;/script&gt; &amp; more");
        assertTrue(body(post("/?Service=PublicationService&Request=ReportProblem", "alice", "alice-pw", "text/xml", report)).contains("<MailSent>true</MailSent>"));
        MimeMessage confirmation = smtp.nextMail();
        assertEquals(List.of("<ann@localhost>"), smtp.getRecipients());
        assertEquals("Please confirm your problem report", confirmation.getSubject().trim());
        // Takes the first run of non-space characters after "opening" in the mail text as the
        // link.
        String link = text(confirmation).replaceAll("(?s).*opening (\\S+).*", "$1");
        assertTrue(link.startsWith("http://localhost:" + httpPort + "/report?") && link.contains("Request=ConfirmReport"), link);

        // The reporter follows the link: thanked on a page that shows the comment as text, and mailed.
        HttpURLConnection confirmed = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, confirmed.getResponseCode());
        String page = body(confirmed);
        assertTrue(page.contains("Dear Ann Lee") && page.contains("&lt;script&gt;x&lt;/script&gt; &amp; more"), page);
        assertEquals("Thank you for your problem report", smtp.nextMail().getSubject().trim());
        // Confirming sends two mails: the thank-you to the reporter, then the report to the
        // helpdesk.
        assertEquals("Problem report", smtp.nextMail().getSubject().trim());
        // Recipients over the whole test: the confirmation, the thank-you and the helpdesk mail.
        assertEquals(List.of("<ann@localhost>", "<ann@localhost>", "<helpdesk@localhost>"), smtp.getRecipients());

        // A report that does not exist, or whose id leaves the report folder, is not confirmed.
        assertTrue(body(http("/?Service=PublicationService&Request=ConfirmReport&ReportID=1", null, null)).contains("report_does_not_exist"));
        // A ReportID with ../ that would leave the report folder is refused with 400.
        assertEquals(400, http("/?Service=PublicationService&Request=ConfirmReport&ReportID=../../x", null, null).getResponseCode());
    }

    @Test
    void servesItsLogosAndGeocodePlugins() throws Exception {
        Path publisher = systemPath.resolve("services/publisher");
        BufferedImage logo = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
        // An 8 x 4 logo saved as company.png; its name without the extension is the LogoName.
        ImageIO.write(logo, "png", Files.createDirectories(publisher.resolve("publication_logos")).resolve("company.png").toFile());
        Path geocode = Files.createDirectories(publisher.resolve("publication_geocode_plugins"));
        Files.writeString(geocode.resolve("streets.js"), "function geocode(text) { return []; }");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", geocode.resolve("streets.png").toFile());
        // A script without an icon, which must not be listed.
        Files.writeString(geocode.resolve("noicon.js"), "function geocode(text) { return null; }");

        // Logos are open to everyone; a geocode plugin needs its script and its icon.
        HttpURLConnection image = http("/?Service=PublicationService&Request=GetLogo&LogoName=company", null, null);
        assertEquals("image/png", image.getContentType());
        BufferedImage read = ImageIO.read(image.getInputStream());
        assertEquals(8, read.getWidth());
        assertEquals(4, read.getHeight());
        assertEquals(404, http("/?Service=PublicationService&Request=GetLogo&LogoName=other", null, null).getResponseCode());
        // Only streets has both a script and an icon.
        assertEquals(List.of("streets"), publisher().listGeocodePlugins().stream().map(p -> p.name).toList());
        assertEquals("function geocode(text) { return []; }",
                body(http("/?Service=GeocodeService&Request=GetPluginScript&PluginName=streets", "alice", "alice-pw")));
        assertEquals(16, ImageIO.read(http("/?Service=GeocodeService&Request=GetPluginIcon&PluginName=streets", "alice", "alice-pw").getInputStream()).getWidth());
        assertEquals(404, http("/?Service=GeocodeService&Request=GetPluginIcon&PluginName=noicon", "alice", "alice-pw").getResponseCode());
        // A name that leads out of the plugin folder gives no script.
        assertNull(publisher().getGeocodePluginScript("../publication_logos/company"));
    }

    @Test
    void refusesRequestsWithoutTheirLoginOrRights() throws Exception {
        I_Service dox = Network.openService("dox://localhost:" + doxPort, "PublisherService");
        dox.process(new SetPublicationsRequest(login("alice", "alice-pw"), new PublicationSetup[] { northRoads() }));

        // HTTP requests need a valid login; limited clients get the status in the document.
        HttpURLConnection anonymous = http("/?Service=PublicationService&Request=GetPublicationList", null, null);
        assertEquals(401, anonymous.getResponseCode());
        // The challenge asks for Basic authentication.
        assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        assertEquals(401, http("/?Service=PublicationService&Request=GetPublicationList", "alice", "wrong").getResponseCode());
        // With LimitedHTTPClient=true the response is 200, and the 401 status is inside the
        // document.
        HttpURLConnection limited = http("/?Service=PublicationService&Request=GetPublicationList&LimitedHTTPClient=true", null, null);
        assertEquals(200, limited.getResponseCode());
        assertTrue(body(limited).contains("<StatusCode>401</StatusCode>"));

        // A publication must be named and exist.
        HttpURLConnection unnamed = http("/?Service=PublicationService&Request=GetPublication", "alice", "alice-pw");
        assertEquals(400, unnamed.getResponseCode());
        assertTrue(body(unnamed).contains("<ErrorCode>missing_parameter</ErrorCode>"));
        assertEquals(404, http("/?Service=PublicationService&Request=GetPublication&PublicationName=south", "alice", "alice-pw").getResponseCode());

        // The publications are listed and published by administrators only.
        String bob = login("bob", "bob-pw");
        // The DOX error message names the group the viewer user lacks.
        Exception refused = assertThrows(Exception.class, () -> dox.process(new GetPublicationsRequest(bob)));
        assertTrue(refused.getMessage().contains("is not a member of group 'administrators'"), refused.getMessage());
        DataKey publish = new DataKey("PublishRequest", "");
        publish.addChild(new DataKey("LoginIdentifier", bob));
        publish.addChild(new DataKey("PublicationName", "north-roads"));
        assertThrows(Exception.class, () -> dox.process(DataKeyReader.create(publish, PublishRequest.class.getName())));
        // The refused publish wrote no pages.
        assertFalse(Files.exists(systemPath.resolve("wwwroot/publications/north-roads")));

        // No activation key is handed out while no licence is granted.
        HttpURLConnection key = http("/?Service=PublicationService&Request=FindActivationKey&ActivationProductId=106", null, null);
        assertEquals(404, key.getResponseCode());
        // No key is given while the licence setting is not valid.
        assertTrue(body(key).contains("Activation key for product '106' not found."));
    }

    /** Opens a mapping session on a publication; null when refused, the error JSON in refusal. */
    private String mappingLogin(String publication, StringBuilder refusal) throws Exception {
        // Posts a login naming the publication; on 200 it returns the sessionId from the JSON,
        // otherwise it appends the body to refusal and returns null.
        HttpURLConnection login = post("/api/2/login", null, null, "application/json",
                "{\"username\":\"alice\",\"password\":\"alice-pw\",\"publicationName\":\"" + publication + "\"}");
        if (login.getResponseCode() == 200) return JSON.decode(body(login)).getChildValue("sessionId", null);
        refusal.append(body(login));
        return null;
    }

    @Test
    void opensAPublicationInAMappingSession() throws Exception {
        // The survey project as its plugin declares it: a project file whose cloud metadata lets it on the web.
        Path survey = Files.createDirectories(systemPath.resolve("data/survey/metadata"));
        // The cloud metadata that lets the survey project on the web.
        Files.writeString(survey.resolve("metadata.xml"), "<Metadata><Cloud><CanBeUpload>true</CanBeUpload></Cloud></Metadata>");
        // The project file the plugin's declaration points at, with an empty run list.
        Files.writeString(survey.resolveSibling("survey.omp"), "RunList=");
        PublicationSetup roads = northRoads();
        roads.startupCoordinate = new Coord3dDouble(150000, 170000, 0);
        PublicationSetup surveyOnly = northRoads();
        surveyOnly.name = "survey-only";
        // An empty workspace name leaves only the survey project, so the CSV dataset plays no part
        // in this session.
        surveyOnly.workspaceName = "";
        surveyOnly.startupCoordinate = new Coord3dDouble(150000, 170000, 0);
        PublicationSetup noStart = northRoads();
        noStart.name = "no-start";
        Network.openService("dox://localhost:" + doxPort, "PublisherService").process(
                new SetPublicationsRequest(login("alice", "alice-pw"), new PublicationSetup[] { roads, surveyOnly, noStart }));

        // The session holds the project run, and the user the publication's workspace and unit.
        String token = mappingLogin("survey-only", new StringBuilder());
        assertNotNull(token);
        User user = User.fromDataKey(JSON.decode(body(http("/api/2/userinfo?access_token=" + token, null, null))).getChild("user"));
        // The user info carries workspace id 1, and the publication's unit m as metre.
        assertEquals(1L, user.workspaceId);
        assertEquals("metre", user.preferences.getProperty("preferred_unit"));
        assertEquals("false", user.preferences.getProperty("invert_zoom_direction"));
        String resources = body(http("/api/2/resource?access_token=" + token, null, null));
        assertTrue(resources.contains("survey.omp"), resources);

        // Refused: a publication without a startup point, one whose dataset (CSV, no CRS) is not
        // for the web, and a session that does not exist.
        StringBuilder refusal = new StringBuilder();
        assertNull(mappingLogin("no-start", refusal));
        assertTrue(refusal.toString().contains("has no startup coordinate"), refusal.toString());
        refusal.setLength(0);
        assertNull(mappingLogin("north-roads", refusal));
        assertTrue(refusal.toString().contains("not web compatible"), refusal.toString());
        HttpURLConnection unknown = http("/api/2/userinfo?access_token=no-such-session", null, null);
        assertEquals(400, unknown.getResponseCode());
        // An unknown session gives code 1035 in the JSON.
        assertEquals("1035", JSON.decode(body(unknown)).getChildValue("code", null));
    }

    @Test
    void describesCoordinateSystems() throws Exception {
        String description = body(http("/?Service=CRSService&Request=GetCRSDescription&SourceCRS=EPSG:31370", "alice", "alice-pw"));
        assertTrue(description.contains("<Code>31370</Code>"), description);
        assertTrue(description.contains("<Type>projected</Type>"), description);
        assertTrue(description.contains("<UnitName>metre</UnitName>"), description);
        assertTrue(body(http("/?Service=CRSService&Request=GetCRSDescription&SourceCRS=EPSG:4326", "alice", "alice-pw"))
                .contains("<Type>geographic 2D</Type>"));

        // Unknown or malformed systems are refused as bad requests.
        assertEquals(400, http("/?Service=CRSService&Request=GetCRSDescription&SourceCRS=EPSG:1", "alice", "alice-pw").getResponseCode());
        // A code the registry does not know and a name with no code both give 400.
        assertEquals(400, http("/?Service=CRSService&Request=GetCRSDescription&SourceCRS=roads", "alice", "alice-pw").getResponseCode());
    }

    @Test
    void keepsThePublicationsWhenAViewerSavesThem() throws Exception {
        I_Service dox = Network.openService("dox://localhost:" + doxPort, "PublisherService");
        dox.process(new SetPublicationsRequest(login("alice", "alice-pw"), new PublicationSetup[] { northRoads() }));

        // The viewer user is refused, so saving an empty list leaves the stored publication in
        // place.
        assertThrows(Exception.class, () -> dox.process(new SetPublicationsRequest(login("bob", "bob-pw"), new PublicationSetup[0])));
        assertTrue(Files.exists(systemPath.resolve("services/publisher/publications/north-roads.xml")));
    }

    @Test
    void listsItsLogosToAnAdministrator() throws Exception {
        Path logos = Files.createDirectories(systemPath.resolve("services/publisher/publication_logos"));
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png", logos.resolve("company.png").toFile());

        GetPublicationLogosReply reply = (GetPublicationLogosReply) Network.openService("dox://localhost:" + doxPort, "PublisherService").process(new GetPublicationLogosRequest(login("alice", "alice-pw")));
        DataKey[] keys = DataKeyWriter.getProperties(reply).getChildren("Logo");
        assertEquals(1, keys.length);
        // The logo's name is its file name without .png.
        assertEquals("company", ((PublicationLogo) DataKeyReader.create(keys[0], PublicationLogo.class.getName())).name);
    }

    @Test
    void givesItsConfigurationToAnAdministratorOnly() throws Exception {
        I_Service dox = Network.openService("dox://localhost:" + doxPort, "PublisherService");
        assertInstanceOf(GetPublisherConfigurationReply.class, dox.process(new GetPublisherConfigurationRequest(login("alice", "alice-pw"))));
        Exception refused = assertThrows(Exception.class, () -> dox.process(new GetPublisherConfigurationRequest(login("bob", "bob-pw"))));
        assertTrue(refused.getMessage().contains("is not a member of group 'administrators'"), refused.getMessage());
    }

    @Test
    void mailsOnceWhenTheConfirmationLinkIsOpenedTwice() throws Exception {
        String configuration = shipped("configuration.xml").replace("<Value>25</Value>", "<Value>" + smtp.getPort() + "</Value>")
                .replace("<ConfirmReportServer></ConfirmReportServer>", "<ConfirmReportServer>http://localhost:" + httpPort + "/report</ConfirmReportServer>");
        Network.openService("dox://localhost:" + doxPort, "PublisherService").process(
                new SetPublisherConfigurationRequest(login("alice", "alice-pw"), read(configuration, PublisherConfiguration.class)));
        post("/?Service=PublicationService&Request=ReportProblem", "alice", "alice-pw", "text/xml", REPORT).getResponseCode();
        String link = text(smtp.nextMail()).replaceAll("(?s).*opening (\\S+).*", "$1");

        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        // Opening the link a second time still answers 200, but the recipients stay at three, so
        // no further mail went out.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        assertEquals(List.of("<ann@localhost>", "<ann@localhost>", "<helpdesk@localhost>"), smtp.getRecipients());
    }

    @Test
    void refusesAMapSizeBeyondItsPixelArray() throws Exception {
        // 65536 × 65537 is 4,295,032,832 pixels, more than 2,147,483,647, the largest int index of
        // a pixel array.
        String report = body(http("/?Service=MapService&Request=GetMap&LAYERS=roads&STYLES=&SRS=EPSG:31370&BBOX=0,0,10,10"
                + "&FORMAT=image/png&WIDTH=65536&HEIGHT=65537", "alice", "alice-pw"));
        assertTrue(report.contains("<ServiceException code=\"InvalidDimensionValue\">"), report);
    }

    @Test
    void refusesAFeatureTypeWithoutItsModel() throws Exception {
        // GetFeature with only a typename is refused with 400.
        assertEquals(400, http("/?Service=OverlayService&Request=GetFeature&typename=roads", "alice", "alice-pw").getResponseCode());
    }

    /**
     * Turns each PublicationSetup child of the reply back into an object, keeping the reply's
     * order.
     */
    private static PublicationSetup[] readBack(I_Service dox, String login) throws Exception {
        GetPublicationsReply reply = (GetPublicationsReply) dox.process(new GetPublicationsRequest(login));
        DataKey[] keys = DataKeyWriter.getProperties(reply).getChildren("PublicationSetup");
        PublicationSetup[] setups = new PublicationSetup[keys.length];
        for (int i = 0; i < keys.length; i++) setups[i] = (PublicationSetup) DataKeyReader.create(keys[i], PublicationSetup.class.getName());
        return setups;
    }
}
