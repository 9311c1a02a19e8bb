package com.torvibex.app.ext.report;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The report server, declared as shipped, in a service container on a free localhost port; the
 * report client extension, registered as the program finds it, is created with its service.
 */
class ReportServerTest {

    @TempDir
    Path dir;

    @Test
    void reportClientChecksTheReportServer() throws Exception {
        Start.init(new String[] { "-systempath:" + dir });
        Path services = dir.resolve("services");
        Files.createDirectories(services.resolve("ReportServer"));
        try (InputStream in = getClass().getResourceAsStream("/resources_ext_gen_report/services/ReportServer/service.ini")) {
            Files.write(services.resolve("ReportServer/service.ini"), in.readAllBytes());
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(services.resolve("DOXService"));
        Files.write(services.resolve("DOXService/service.ini"), List.of("Services", "  Service", "    Name=DOXService",
                "    ClassName=com.torvibex.toolx.network.interfaces.dox.server.DOXService", "    Parameters",
                "      Parameter=host=localhost", "      Parameter=port=" + port));
        ServiceContainer container = new ServiceContainer(services.toString());
        try {
            /* The extension registers the client as the program finds it. */
            for (Extension extension : ServiceLoader.load(Extension.class)) {
                if (extension instanceof ReportExtension) {
                    extension.register();
                }
            }
            I_Service service = Network.openService("dox://localhost:" + port, "ReportServer");
            AppExtension client = new AppExtensionManager(null).createExtension(ReportClient.class.getName(), service,
                    "report", null, null, 0, null, null);
            assertEquals("ext_report", client.getExtensionName());

            assertInstanceOf(CheckReply.class, service.process(new CheckRequest()));
            // Any other request is refused by the server.
            assertThrows(Exception.class, () -> service.process(new GetVersionRequest()));
        } finally {
            for (I_ServiceProvider provider : container.list()) {
                container.unload(provider);
            }
        }
    }
}
