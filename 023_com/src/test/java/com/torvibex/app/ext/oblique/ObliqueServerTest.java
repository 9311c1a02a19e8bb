/*
 * Starts a service container from service.ini files that it writes into a temporary folder: one
 * for a DOX service on a free loopback port and one for the oblique server. It then reaches the
 * oblique server over DOX through a service handle. Each request goes through process, and its
 * reply is cast to the matching reply type. The data path reply locates the projects folder, whose
 * .ini files the test inspects directly. The container is kept in a field so that the after-each
 * step can unload every service it loaded.
 */
package com.torvibex.app.ext.oblique;

import com.torvibex.app.ext.mapping.request.AddProjectRequest;
import com.torvibex.app.ext.mapping.request.GetDataPathReply;
import com.torvibex.app.ext.mapping.request.GetDataPathRequest;
import com.torvibex.app.ext.mapping.request.GetProjectReply;
import com.torvibex.app.ext.mapping.request.GetProjectRequest;
import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The oblique service on a server on localhost: the oblique extension adds, lists, finds and
 * removes the projects of its users there.
 */
class ObliqueServerTest {

    @TempDir
    Path dir;

    /**
     * The field stays null until obliqueService creates the container, so a test that fails
     * earlier leaves nothing to unload.
     */
    private ServiceContainer server;

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            // Unloads each service the container lists, so no service or port outlives the test.
            for (I_ServiceProvider service : server.list()) {
                server.unload(service);
            }
        }
    }

    /** The service container with DOX on a free port and the oblique service; a handle to the latter. */
    private I_Service obliqueService() throws Exception {
        int port;
        // Binding port 0 on the loopback address lets the system pick a free port. The socket is
        // closed at once so that the DOX service can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path services = dir.resolve("services");
        // Each row holds the service name, then the class name, then its parameters. DOX gets host
        // and port, while the oblique server takes none.
        String[][] declarations = {
                {"DOXService", "com.torvibex.toolx.network.interfaces.dox.server.DOXService", "host=localhost", "port=" + port},
                {"ObliqueServer", ObliqueServer.class.getName()}};
        for (String[] declaration : declarations) {
            // For DOXService on port 5000, this yields SERVICES, SERVICE, NAME=DOXService, the
            // CLASSNAME line and PARAMETERS, followed by P=host=localhost and P=port=5000 from the
            // loop below.
            StringBuilder ini = new StringBuilder("SERVICES\n  SERVICE\n    NAME=" + declaration[0] + "\n    CLASSNAME=" + declaration[1] + "\n    PARAMETERS\n");
            for (int i = 2; i < declaration.length; i++) {
                ini.append("      P=").append(declaration[i]).append('\n');
            }
            // Each service gets its own folder, named after the service.
            Files.writeString(Files.createDirectories(services.resolve(declaration[0])).resolve("service.ini"), ini);
        }
        // The container is stored in the field before the service is opened, so stop unloads it
        // even if openService fails.
        server = new ServiceContainer(services.toString());
        // The service name must match the NAME written for the oblique server in its service.ini.
        return Network.openService("dox://localhost:" + port, "ObliqueServer");
    }

    /**
     * Only the ProjectFile property is set; the project name is passed separately.
     */
    private static ProjectDeclaration project(String name, String projectFile) {
        Properties properties = new Properties();
        properties.setProperty("ProjectFile", projectFile);
        return new ProjectDeclaration(name, properties);
    }

    @Test
    void projectsAddedListedFoundAndRemoved() throws Exception {
        I_Service service = obliqueService();
        // Projects are stored in a projects folder under the data path the server reports.
        File projects = new File(((GetDataPathReply) service.process(new GetDataPathRequest())).getPath(), "projects");

        /* Two projects added; one whose file is not an oblique project file is not listed. */
        String thuin = dir.resolve("thuin/orbit_oblique.oop").toString();
        service.process(new AddProjectRequest("alice", project("Thuin", thuin)));
        service.process(new AddProjectRequest("alice", project("Other", dir.resolve("other/project.txt").toString())));
        // Each project is stored as an .ini file named after the project.
        assertTrue(new File(projects, "Thuin.ini").exists());
        ProjectDeclaration[] listed = ((ListProjectsReply) service.process(new ListProjectsRequest("alice"))).getProjectDeclarations();
        assertEquals(1, listed.length);
        assertEquals("Thuin", listed[0].getName());
        assertEquals(thuin, listed[0].getProjectFile());

        /* Found by its project file; an unknown file finds none. */
        assertEquals("Thuin", ((GetProjectReply) service.process(new GetProjectRequest("alice", thuin))).getProjectDeclaration().getName());
        // An unknown project file gives a reply whose declaration is null, not an exception.
        assertNull(((GetProjectReply) service.process(new GetProjectRequest("alice", "/nowhere/orbit_oblique.oop"))).getProjectDeclaration());

        /* Removed; a name leaving the projects folder is refused. */
        service.process(new RemoveProjectRequest("alice", new String[] {"Thuin"}));
        assertFalse(new File(projects, "Thuin.ini").exists());
        assertEquals(0, ((ListProjectsReply) service.process(new ListProjectsRequest("alice"))).getProjectDeclarations().length);
        // A name such as "../escape" would put the .ini file outside the projects folder, so the
        // add is refused.
        assertThrows(Exception.class, () -> service.process(new AddProjectRequest("alice", project("../escape", thuin))));
        // The refused add must also leave no escape.ini in the oblique server's service folder.
        assertFalse(dir.resolve("services/ObliqueServer/escape.ini").toFile().exists());
    }
}
