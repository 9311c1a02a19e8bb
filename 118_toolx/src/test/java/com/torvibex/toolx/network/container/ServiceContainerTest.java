/*
 * Starts one ServiceContainer for the whole class from a temporary service directory. The
 * directory declares a DOX service and an HTTP service, each in its own service.ini, on localhost
 * ports found free just before. The tests then drive them over the network: DOX check requests,
 * HTTP GET of a file, a missing file and a suffix byte range, and a POST carrying a DOX request
 * serialized as XML. Two further tests build their own containers, one from a directory whose
 * service fails to load and one from an ini without a SERVICES block, and expect empty service
 * lists. After all tests, stop unloads every service that start's container lists.
 */
package com.torvibex.toolx.network.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A service container started from a service directory, as its main does, answers DOX and HTTP
 * requests on localhost.
 */
class ServiceContainerTest {
	@TempDir
	static Path dir;

	private static ServiceContainer container;
	private static String dox;
	private static String http;

	/** Writes the service.ini of a service in the service directory. */
	private static void declare(Path services, String name, String className, String... parameters) throws Exception {
		// Nested indentation gives SERVICES, then SERVICE with NAME, CLASSNAME and a PARAMETERS
		// block holding one P= line per parameter.
		StringBuilder ini = new StringBuilder("SERVICES\n  SERVICE\n    NAME=" + name + "\n    CLASSNAME=" + className + "\n    PARAMETERS\n");
		for (String parameter : parameters)
			ini.append("      P=").append(parameter).append('\n');
		// Each service gets a subdirectory named after it, holding its own service.ini.
		Path serviceDir = Files.createDirectories(services.resolve(name));
		Files.write(serviceDir.resolve("service.ini"), ini.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free loopback port; the socket is closed on return so the
		// service can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Path services = Files.createDirectories(dir.resolve("services"));
		Path wwwroot = Files.createDirectories(dir.resolve("wwwroot"));
		Files.write(wwwroot.resolve("page.txt"), "hello".getBytes(StandardCharsets.UTF_8));
		int doxPort = freePort();
		int httpPort = freePort();
		declare(services, "DOXService", "com.torvibex.toolx.network.interfaces.dox.server.DOXService",
				"host=localhost", "port=" + doxPort);
		declare(services, "HTTPService", "com.torvibex.toolx.network.interfaces.http.server.HTTPService",
				"host=localhost", "port=" + httpPort, "http.get.wwwroot=" + wwwroot);
		container = new ServiceContainer(services.toString());
		dox = "dox://localhost:" + doxPort;
		http = "http://localhost:" + httpPort;
	}

	@AfterAll
	static void stop() throws Exception {
		for (I_ServiceProvider service : container.list())
			container.unload(service);
	}

	/** GET of a file and a missing file, POST of a DOX request as XML. */
	private static String request(String method, String url, byte[] body, int expectedStatus) throws Exception {
		Properties responseHeaders = new Properties();
		// RESPONSE_TEXT asks for the body as a String; the status code is read from the filled-in
		// response headers.
		String text = (String) new HTTPDownloader().download(method, url, new Properties(), body, responseHeaders, HTTPDownloader.RESPONSE_TEXT);
		assertEquals(expectedStatus, HTTPDownloader.getResponseCode(responseHeaders), url);
		return text;
	}

	@Test
	void doxRequestsReachTheServicesOfTheContainer() throws Exception {
		I_Service service = Network.openService(dox, "DOXService");
		assertInstanceOf(CheckReply.class, service.process(new CheckRequest()));
		// Several requests on the container, and a service it does not have.
		assertInstanceOf(CheckReply.class, service.process(new CheckRequest()));
		// Opening a service the container lacks fails only when a request is processed, with a
		// message containing "not found".
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> Network.openService(dox, "NoSuchService").process(new CheckRequest()));
		assertTrue(e.getMessage().contains("not found"), e.getMessage());
	}

	@Test
	void httpServerServesFilesAndDoxRequests() throws Exception {
		assertEquals("hello", request("GET", http + "/page.txt", null, 200));
		request("GET", http + "/missing.txt", null, 404);

		// The GetVersionRequest is turned into a DataKey, serialized as XML and posted with
		// REQUEST=RunServiceOperation; the reply must name GetVersionReply and carry the current
		// version.
		DataKey key = DataKeyWriter.getProperties(new GetVersionRequest());
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new DataKeyStoreXML().writeToStream(xml, null, new DataKey[] { key });
		String reply = request("POST", http + "/?REQUEST=RunServiceOperation", xml.toByteArray(), 200);
		assertTrue(reply.contains("GetVersionReply") && reply.contains(Versions.CURRENT_VERSION), reply);
	}

	@Test
	void httpServerServesASuffixRange() throws Exception {
		Properties headers = new Properties();
		// A suffix range asks for the last two bytes of "hello", which must come back as "lo" with
		// status 206.
		headers.setProperty("Range", "bytes=-2");
		Properties responseHeaders = new Properties();
		String text = (String) new HTTPDownloader().download("GET", http + "/page.txt", headers, null, responseHeaders, HTTPDownloader.RESPONSE_TEXT);
		assertEquals(206, HTTPDownloader.getResponseCode(responseHeaders));
		assertEquals("lo", text);
	}

	@Test
	void serviceWhoseLoadFailsIsNotKept() throws Exception {
		// A secure service finds no keystore in its home directory, so its load throws.
		Path services = Files.createDirectories(dir.resolve("failing"));
		// With secure=true the service looks for a keystore, and the container must drop the
		// service when that load throws.
		declare(services, "Failing", "com.torvibex.toolx.network.interfaces.dox.server.DOXService",
				"host=localhost", "port=" + freePort(), "secure=true");
		assertEquals(0, new ServiceContainer(services.toString()).list().length);
	}

	@Test
	void serviceDirectoryWithoutDeclarationsLoadsNothing() throws Exception {
		// The container root "none" holds a single service directory whose ini starts with OTHER
		// instead of SERVICES.
		File empty = Files.createDirectories(dir.resolve("none").resolve("broken")).toFile();
		Files.write(new File(empty, "service.ini").toPath(), "OTHER\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, new ServiceContainer(empty.getParent()).list().length);
	}
}
