package com.torvibex.orbitx.server.ios;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.request.DataSetOperationReply;
import com.torvibex.orbitx.server.request.DataSetOperationRequest;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Classes;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;
import com.torvibex.toolx.network.server.PortServerLogging;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The internet orbit server (IOS): a service of a service container that answers HTTP requests
 * on its own port with the operations named in its configuration, over the "OrbitServer" of the
 * same container. A request goes to the first operation that accepts it (404 when none does);
 * an operation that fails before writing its response is answered with status 500.
 * <p>
 * Start parameters: "host" (default "all", "none" for no port), "port" (default 8080). The
 * configuration keys are its settings, "name=value"; "server.operation.0", "server.operation.1"...
 * name the {@link I_IOSOperation} classes (with a public constructor without arguments).
 */
public final class IOSServer implements I_ServiceProvider, I_IOSServer, PortService, PortServerContext {

    /** The prefix of the settings naming the operations. */
    private static final String OPERATION_PREFIX = "server.operation.";

    private I_ServiceContainer serviceContainer;
    private ServiceDeclaration declaration;
    private Properties configuration;
    private I_IOSOperation[] operations;
    private SessionManager sessionManager;
    private PortServer server;

    public IOSServer() {
    }

    @Override
    public final void load(I_ServiceContainer serviceContainer, ServiceDeclaration declaration) throws Exception {
        this.serviceContainer = serviceContainer;
        this.declaration = declaration;
        configuration = declaration.getConfiguration().toProperties(".");
        operations = loadOperations(configuration);
        sessionManager = new SessionManager();

        Properties startProperties = declaration.getStartProperties();
        String host = startProperties.getProperty("host", "all");
        int port = PortServerFactory.resolvePortNumber(startProperties.getProperty("port"), 8080);
        if (host.length() == 0 || host.equalsIgnoreCase("none")) {
            // The service listens on no port.
            server = null;
            return;
        }
        HTTPProtocolHandler protocolHandler = new HTTPProtocolHandler(new HTTPOperation[] { new Dispatcher() }, "IOS");
        server = PortServerFactory.create(this, "IOS", false, host, port, protocolHandler, true, new Properties());
        server.startProcessing();
        Message.print("IOSServer", "Listening on " + server.getServerSocket().getLocalSocketAddress() + " with " + operations.length + " operations");
    }

    /* The operations named in the configuration, in order, stopping at the first missing index. */
    private static I_IOSOperation[] loadOperations(Properties configuration) {
        ArrayList<I_IOSOperation> list = new ArrayList<I_IOSOperation>();
        String className;
        for (int i = 0; (className = configuration.getProperty(OPERATION_PREFIX + i)) != null; i++) {
            try {
                list.add((I_IOSOperation) Class.forName(Classes.checkClassName(className)).getDeclaredConstructor().newInstance());
                Message.print("IOSServer", "IOS operation '" + className + "'");
            } catch (Exception ex) {
                Message.printError("IOSServer", ex, "Error while loading IOS operation '" + className + "'");
            }
        }
        return list.toArray(new I_IOSOperation[0]);
    }

    @Override
    public final void unload() throws Exception {
        stopServer();
        if (sessionManager != null) {
            sessionManager.clear();
        }
        serviceContainer = null;
    }

    /**
     * Stops answering requests: the port is closed.
     */
    public final void stopServer() {
        PortServer current;
        synchronized (this) {
            current = server;
            server = null;
        }
        if (current != null) {
            Message.print("IOSServer", "Stopping the internet orbit server");
            current.close();
            PortServerLogging.getInstance().removeServer(current);
        }
    }

    /**
     * @return the sessions of the server
     */
    public final SessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    public final I_ServiceContainer getServiceContainer() {
        return serviceContainer;
    }

    @Override
    public final Properties getConfiguration() {
        return configuration;
    }

    @Override
    public final I_IOSSession findSession(String sessionId) {
        return sessionManager.find(sessionId);
    }

    /* The orbit server of the container. */
    private IOrbitServer getOrbitServer() {
        I_ServiceContainer container = serviceContainer;
        if (container == null) {
            throw new RuntimeException("IOSServer : The service has not been loaded");
        }
        IOrbitServer orbitServer = (IOrbitServer) container.find("OrbitServer");
        if (orbitServer == null) {
            throw new RuntimeException("IOSServer : Unable to find the EOS service 'OrbitServer'");
        }
        return orbitServer;
    }

    @Override
    public final DataSetGroup openDataSetContext(Login login, String[] dataSetNames, boolean timestamp, String applicationName)
            throws Exception {
        return getOrbitServer().openContext(login.getLoginId(), dataSetNames, timestamp, applicationName);
    }

    @Override
    public final void closeDataSetContext(Login login, DataSetGroup context) throws Exception {
        getOrbitServer().closeContext(login.getLoginId(), context);
    }

    @Override
    public final DataSetOperationResult runDataSetOperation(Login login, DataSetOperation operation) throws Exception {
        return ((DataSetOperationReply) getOrbitServer().process(new DataSetOperationRequest(login.getLoginId(), operation))).getResult();
    }

    /**
     * Sends a request to the orbit server, such as a {@link com.torvibex.orbitx.server.request.RenderRequest}.
     *
     * @param request the request
     * @return the reply of the orbit server
     */
    public final Object runEOSOperation(Object request) throws Exception {
        return getOrbitServer().process(request);
    }

    /**
     * The server has no requests of its own; its clients use HTTP.
     */
    @Override
    public final Object process(Object request) throws Exception {
        throw new RuntimeException("IOSServer : Illegal IOS service request (class is '"
                + ((request == null) ? null : request.getClass().getName()) + "')");
    }

    @Override
    public final void printDiagnostics(PrintStream out) {
        PortServer current = server;
        out.println("IOS service '" + declaration.getName() + "' on " + ((current == null) ? "no port" : "" + current.getServerSocket().getLocalSocketAddress()));
    }

    @Override
    public final int getPortCount() {
        return 1;
    }

    @Override
    public final String getPortName(int portIndex) {
        return "http";
    }

    /**
     * The port listened on, or the configured one when the server is stopped.
     */
    @Override
    public final String getPortNumber(int portIndex) {
        PortServer current = server;
        if (current != null) {
            return "" + current.getServerSocket().getLocalPort();
        }
        return "" + PortServerFactory.resolvePortNumber(declaration.getStartProperties().getProperty("port"), 8080);
    }

    /* The HTTP operation handing requests to the IOS operations. */
    private final class Dispatcher implements HTTPOperation {

        @Override
        public String getName() {
            return "IOS";
        }

        /* The first operation that accepts a request, or null. */
        private I_IOSOperation find(RequestHeaderReader header, HTTPQuery query, String request) throws Exception {
            for (I_IOSOperation operation : operations) {
                if (operation.acceptsRequest(IOSServer.this, header, query, request)) {
                    return operation;
                }
            }
            return null;
        }

        @Override
        public boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String request) throws Exception {
            return find(header, query, request) != null;
        }

        @Override
        public void processRequest(RequestHeaderReader header, HTTPQuery query, String request, InputStream in,
                                   OutputStream out) throws Exception {
            I_IOSOperation operation = find(header, query, request);
            if (operation == null) {
                HTTPProtocolHandler.notFound(out);
                return;
            }
            CountedOutputStream counted = new CountedOutputStream(out);
            try {
                operation.processRequest(IOSServer.this, header, query, request, in, counted);
            } catch (Exception ex) {
                Message.printError("IOSServer", ex, "Error while running IOS operation '" + operation.getClass().getName() + "'");
                // Only a response not yet begun can still become an error reply.
                if (counted.getCount() > 0) {
                    throw ex;
                }
                HTTPProtocolHandler.returnStatusCodeAndText(out, 500, "Error: " + ex.getMessage());
            }
        }
    }
}
