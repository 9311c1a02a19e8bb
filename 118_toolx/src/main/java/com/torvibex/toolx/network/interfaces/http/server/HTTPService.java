package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.toolx.network.interfaces.dox.server.DOXService;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;
import com.torvibex.toolx.network.server.PortServerLogging;

import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

/**
 * I_ServiceProvider that runs an HTTP server on a port. It serves files from the www-root
 * ({@link HTTPGetOperation}, start parameter "http.get.wwwroot") and DOX requests posted as XML
 * ({@link RunServiceOperation}); other services add their operations to its protocol handler.
 * <p>
 * Start parameters: "host" (default "all", "none" for no port), "port" (default 80, 443 when
 * secure), "name" (default "HTTP") and "secure" ("true" for SSL with a keystore file
 * "keystore.jks", ".jceks", ".p12" or ".pfx" in the home directory of the service).
 */
public final class HTTPService implements I_ServiceProvider, PortService, Testable, PortServerContext {
	private I_ServiceContainer serviceContainer;
	private ServiceDeclaration serviceDeclaration;
	private HTTPProtocolHandler protocolHandler;
	private PortServer server;

	/**
	 * Loads the service: creates the protocol handler and starts the port server.
	 */
	public final void load(I_ServiceContainer serviceContainer, ServiceDeclaration serviceDeclaration) throws Exception {
		this.serviceContainer = serviceContainer;
		this.serviceDeclaration = serviceDeclaration;

		Properties startProperties = serviceDeclaration.getStartProperties();
		boolean secure = startProperties.getProperty("secure", "false").equalsIgnoreCase("true");
		String host = startProperties.getProperty("host", "all");
		int port = PortServerFactory.resolvePortNumber(startProperties.getProperty("port"), secure ? 443 : 80);
		String portName = startProperties.getProperty("name", "HTTP");

		// Operations added later are asked first, so the file server comes first.
		protocolHandler = new HTTPProtocolHandler(new HTTPOperation[] {
				new HTTPGetOperation(startProperties),
				new RunServiceOperation(serviceContainer, startProperties) }, portName);
		protocolHandler.setSecureServer(secure);

		if (host.length() == 0 || host.equalsIgnoreCase("none")) {
			// The service listens on no port.
			server = null;
			return;
		}
		Properties portProperties = new Properties();
		if (secure)
			portProperties.setProperty("KEYSTORE_FILENAME", findKeystore(serviceDeclaration.getHomeDirectory().getPath()));
		server = PortServerFactory.create(this, portName, secure, host, port, protocolHandler, true, portProperties);
		server.startProcessing();
	}

	/**
	 * Finds the SSL keystore file in the home directory.
	 */
	private static String findKeystore(String homeDirectoryPath) throws Exception {
		for (String extension : new String[] { "jks", "jceks", "p12", "pfx" }) {
			String keystoreFilename = homeDirectoryPath + "/keystore." + extension;
			if (FileSystem.exists(keystoreFilename))
				return keystoreFilename;
		}
		throw new RuntimeException("HTTPService : Unable to find SSL keystore file '" + homeDirectoryPath + "/keystore.jks' or .jceks or .p12 or .pfx");
	}

	/**
	 * Unloads the service: stops the port server and closes its socket.
	 */
	public final void unload() throws Exception {
		if (server != null) {
			server.close();
			PortServerLogging.getInstance().removeServer(server);
			server = null;
		}
	}

	/**
	 * Processes a DOX request object, as the DOX service does.
	 */
	public final Object process(Object request) throws Exception {
		return DOXService.process(serviceContainer, (I_DataObject) request);
	}

	/**
	 * Returns the protocol handler, to which other services add their operations.
	 */
	public final HTTPProtocolHandler getProtocolHandler() {
		return protocolHandler;
	}

	/**
	 * Returns the port server, or null if the service listens on no port.
	 */
	public final PortServer getPortServer() {
		return server;
	}

	/**
	 * Prints diagnostic information; this service prints its port server.
	 */
	public final void printDiagnostics(PrintStream out) {
		out.println("HTTP service '" + serviceDeclaration.getName() + "' on " + ((server == null) ? "no port" : "" + server.getServerSocket().getLocalSocketAddress()));
	}

	/**
	 * Runs the tests of the port server of this service.
	 */
	public final void runTests(String testPrefix, String testMask, List<TestResult> results) throws Exception {
		if (server != null)
			server.runTests(testPrefix + ".HTTPService", testMask, results);
	}

	public final int getPortCount() {
		return 1;
	}

	public final String getPortName(int portIndex) {
		return serviceDeclaration.getStartProperties().getProperty("secure", "false").equalsIgnoreCase("true") ? "https" : "http";
	}

	public final String getPortNumber(int portIndex) {
		Properties startProperties = serviceDeclaration.getStartProperties();
		boolean secure = startProperties.getProperty("secure", "false").equalsIgnoreCase("true");
		return "" + PortServerFactory.resolvePortNumber(startProperties.getProperty("port"), secure ? 443 : 80);
	}
}
