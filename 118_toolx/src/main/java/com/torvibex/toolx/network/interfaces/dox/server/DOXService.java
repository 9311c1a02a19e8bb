/*
 * Runs a DOX server endpoint and answers DOX requests for a service container. load reads the
 * declaration's start properties, may look up an SSL keystore, and starts a port server whose
 * protocol handler passes each decoded request to processDOXBRequest; unload closes that server.
 * Every request goes through the static process dispatcher. It answers built-in requests itself,
 * loads or runs other services through the shared container, and turns failures inside its
 * dispatch into error data objects instead of throwing. load must run first, because the instance
 * methods read the container and declaration it stores.
 */
package com.torvibex.toolx.network.interfaces.dox.server;

import com.torvibex.tool.Classes;
import com.torvibex.tool.Versions;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.standard.ExceptionDataObject;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.memory.CheckMemoryReply;
import com.torvibex.tool.memory.CheckMemoryRequest;
import com.torvibex.tool.memory.MemoryMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.LoadServiceReply;
import com.torvibex.tool.network.LoadServiceRequest;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.RunServiceReply;
import com.torvibex.tool.network.RunServiceRequest;
import com.torvibex.tool.network.RunTestReply;
import com.torvibex.tool.network.RunTestRequest;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.toolx.network.interfaces.dox.legacy.AgentReply;
import com.torvibex.toolx.network.interfaces.dox.legacy.AgentRequest;
import com.torvibex.toolx.network.interfaces.dox.legacy.ProcessorReply;
import com.torvibex.toolx.network.interfaces.dox.legacy.ProcessorRequest;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * I_ServiceProvider implementation that connects to a port server for processing
 * DOXB messages.
 *
 */
public final class DOXService implements I_ServiceProvider, PortService, Testable, DOXBProtocolHandler.Processor, PortServerContext {
    /**
     * Version string returned in every GetVersionReply.
     */
    public static final String VERSION = Versions.CURRENT_VERSION;

    /**
     * Container and declaration stored by load; process(Object) and getPortNumber read them, so
     * calling those before load leaves them null.
     */
    private I_ServiceContainer serviceContainer;
    private ServiceDeclaration serviceDeclaration;

    /**
     * Listening server, or null when the host property disables listening or after unload;
     * runTests and unload skip their work while it is null.
     */
    private PortServer server;

    /**
     * Loads the service using the specified container and information to manage
     * other services if necessary.
     *
     * @param serviceProviderContainer Service container that is managing the service
     *                                 and any other relative services.
     * @param serviceDeclaration       Service declaration to use to load the service.
     */
    public final void load(I_ServiceContainer serviceProviderContainer, ServiceDeclaration serviceDeclaration) throws Exception {
        this.serviceContainer = serviceProviderContainer;
        this.serviceDeclaration = serviceDeclaration;

        // Defaults: secure is off unless the value is "true" in any case, host is "all", 1100 is
        // passed as the fallback port, and the port name is "DOX".
        Properties startProperties = serviceDeclaration.getStartProperties();
        boolean strictPolicy = startProperties.getProperty("secure", "false").equalsIgnoreCase("true");
        String host = startProperties.getProperty("host", "all");
        int port = PortServerFactory.resolvePortNumber(startProperties.getProperty("port"), 1100);
        String portName = startProperties.getProperty("name", "DOX");
        String homeDirectoryPath = serviceDeclaration.getHomeDirectory().getPath();

        // The handler is built before deciding whether to listen, with this service as the
        // processor so each decoded request reaches processDOXBRequest; the second argument is
        // null here.
        DOXBProtocolHandler protocolHandler = new DOXBProtocolHandler(this, null);

        // An empty host or "none" in any case means no port is opened and the service answers only
        // through process.
        if (host.length() == 0 || host.equalsIgnoreCase("none")) {
            // Service does not listen on any ports
            server = null;
        } else {
            Properties portProperties = new Properties();
            // Keystores are tried in the fixed order .jks, .jceks, .p12, .pfx in the service home
            // directory, and the first that exists wins; with only keystore.p12 present, the
            // filename ends as homeDirectoryPath + "/keystore.p12". If none exists, load throws
            // before any server is created.
            if (strictPolicy) {
                // Start a secure server using the keystore found in the home directory
                String keystoreFilename = homeDirectoryPath + "/keystore.jks";
                if (FileSystem.exists(keystoreFilename)) {
                    // Do nothing
                } else {
                    keystoreFilename = homeDirectoryPath + "/keystore.jceks";
                    if (FileSystem.exists(keystoreFilename)) {
                        // Do nothing
                    } else {
                        keystoreFilename = homeDirectoryPath + "/keystore.p12";
                        if (FileSystem.exists(keystoreFilename)) {
                            // Do nothing
                        } else {
                            keystoreFilename = homeDirectoryPath + "/keystore.pfx";
                            if (FileSystem.exists(keystoreFilename)) {
                                // Do nothing
                            } else {
                                throw new RuntimeException("DOXService : Unable to find SSL keystore file '" + homeDirectoryPath + "/keystore.jks' or .jceks or .p12 or .pfx");
                            }
                        }
                    }
                }
                // Only a secure server gets the keystore property; a plain server receives an
                // empty properties set.
                portProperties.setProperty("KEYSTORE_FILENAME", keystoreFilename);
            }
            server = PortServerFactory.create(this, portName, strictPolicy, host, port, protocolHandler, true, portProperties);
        }

        // Start processing
        if (server != null) server.startProcessing();
    }

    /**
     * Unloads the service and cleans up any resources created.
     */
    public final void unload() throws Exception {
        // The field is nulled after close, so a second unload call does nothing.
        if (server != null) {
            // close() also stops processing and closes the selector and the accepted connections.
            server.close();
            server = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Helper methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Processes a request to load a service.
     *
     * @param serviceProviderContainer Container of the services.
     * @param request                  Load service request.
     * @return Returns a load service reply object.
     */
    private static LoadServiceReply loadService(I_ServiceContainer serviceProviderContainer, LoadServiceRequest request) throws Exception {
        // A service already registered under this name is left as it is, and the same empty
        // LoadServiceReply is returned, so a repeated load request neither reloads nor replaces
        // it.
        String serviceName = request.getServiceName();
        I_ServiceProvider serviceProvider = serviceProviderContainer.find(serviceName);
        if (serviceProvider == null) {
            String providerClassName = request.getClassName();
            String[] startParameters = request.getStartParameters();
            // The home directory is built from the service name under the services folder, not
            // taken from the request. The following check accepts only names that resolve to a
            // direct child of that folder: "abc" passes, while "abc/def" (parent services/abc) and
            // "../abc" (which normalizes to a sibling of services) are rejected.
            File homeDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/" + serviceName));
            // The service keeps its own folder in the services folder, and only a service class is created.
            if (!new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services")).toPath().normalize().equals(homeDirectory.toPath().normalize().getParent()))
                throw new RuntimeException("DOXService : Service name '" + serviceName + "' is no folder of the services");
            // The class is looked up without initialization, so its static initializers do not run
            // during this check; a class that is not an I_ServiceProvider is refused before any
            // declaration is built.
            if (!I_ServiceProvider.class.isAssignableFrom(Class.forName(Classes.checkClassName(providerClassName), false, DOXService.class.getClassLoader())))
                throw new RuntimeException("DOXService : Class '" + providerClassName + "' is no service");
            // Start parameters from the request are passed unchanged; the fourth argument is null.
            ServiceDeclaration serviceDeclaration = new ServiceDeclaration(serviceName, providerClassName, startParameters, null, homeDirectory);
            Message.print("DOXService", "Loading service '" + serviceName + "' (" + providerClassName + ")");
            serviceProviderContainer.load(serviceDeclaration);
        }
        return new LoadServiceReply();
    }

    /**
     * Processes a service object request.
     *
     * @param serviceProviderContainer Container of the services.
     * @param request                  Service object request.
     * @return Returns a service object reply (or null if the service
     * is not found).
     */
    private static RunServiceReply runService(I_ServiceContainer serviceProviderContainer, RunServiceRequest request) throws Exception {
        // A missing service gives a null return, not an exception, after the failure is logged;
        // callers must handle that null.
        String serviceName = request.getServiceName();
        I_DataObject requestObject = request.getRequestObject();
        I_ServiceProvider serviceProvider = serviceProviderContainer.find(serviceName);
        if (serviceProvider == null) {
            if (requestObject == null) {
                Message.print("DOXService", "Service '" + serviceName + "' not found");
            } else {
                Message.print("DOXService", "Service '" + serviceName + "' not found for running operation '" + requestObject.getClass().getName() + "'");
            }
            return null;
        }
        Message.print("DOXService", "Running operation '" + (requestObject == null ? "null" : requestObject.getClass().getName()) + "' on service '" + serviceName + "'");
        // The provider's result is cast to I_DataObject, so a provider returning another type
        // raises ClassCastException, which process catches and reports as an error object.
        I_DataObject replyObject = (I_DataObject) serviceProvider.process(requestObject);
        return new RunServiceReply(replyObject);
    }

    /////////////////////////////////////////////////////////////////////////
    // Request processing
    /////////////////////////////////////////////////////////////////////////

    /**
     * Processes a DOX request object and returns the appropriate reply.
     *
     * @param serviceProviderContainer Container of server service providers.
     * @param requestObject            Request object to process.
     * @return Returns a reply object.
     */
    public static I_DataObject process(I_ServiceContainer serviceProviderContainer, I_DataObject requestObject) throws Exception {
        // A null request yields a null reply without logging.
        if (requestObject == null) return null;
        // The instanceof checks are tested in order and the first match wins, so a class that
        // implements more than one request type is handled by the earliest branch.
        try {
            if (requestObject instanceof CheckRequest) {
                return new CheckReply();
            } else if (requestObject instanceof GetVersionRequest) {
                return new GetVersionReply(VERSION);
            } else if (requestObject instanceof CheckMemoryRequest) {
                return new CheckMemoryReply(MemoryMonitor.listUse());
            } else if (requestObject instanceof RunTestRequest) {
                RunTestRequest runTestRequest = (RunTestRequest) requestObject;
                // Tests run with an empty prefix and the client's mask, and whatever results the
                // container adds are returned as an array, which is empty if it adds none.
                String prefix = "";
                String testMask = runTestRequest.getTestMask();
                ArrayList<TestResult> results = new ArrayList<TestResult>();
                serviceProviderContainer.runTests(prefix, testMask, results);
                return new RunTestReply(results.toArray(new TestResult[0]));
            } else if (requestObject instanceof LoadServiceRequest) {
                LoadServiceRequest loadRequest = (LoadServiceRequest) requestObject;
                return loadService(serviceProviderContainer, loadRequest);
            } else if (requestObject instanceof RunServiceRequest) {
                RunServiceRequest runRequest = (RunServiceRequest) requestObject;
                return runService(serviceProviderContainer, runRequest);
            } else if (requestObject instanceof AgentRequest) {
                // Legacy agent type codes: 1 echoes the type back, 2 maps to a LoadServiceRequest
                // with the share name as the service name, 3 and 4 are rejected as deprecated, and
                // any other value is illegal. These exceptions become error replies through the
                // catch below.
                AgentRequest request = (AgentRequest) requestObject;
                byte type = request.getType();
                if (type == 1) {
                    return new AgentReply(type);
                } else if (type == 2) {
                    LoadServiceRequest loadRequest = new LoadServiceRequest(request.getShareName(), request.getClassName(), request.getParameters());
                    loadService(serviceProviderContainer, loadRequest);
                    return new AgentReply(type);
                } else if (type == 3) {
                    throw new RuntimeException("DOXService : Deprecated agent request type 'CREATE_OBJECT'");
                } else if (type == 4) {
                    throw new RuntimeException("DOXService : Deprecated agent request type 'DESTROY_OBJECT'");
                } else {
                    throw new RuntimeException("DOXService : Illegal agent request type " + type);
                }
            } else if (requestObject instanceof ProcessorRequest) {
                // Legacy processor requests run as a RunServiceRequest on the service named by the
                // share name; a missing service gives a null reply rather than an error object.
                ProcessorRequest request = (ProcessorRequest) requestObject;
                RunServiceRequest serviceRequest = new RunServiceRequest(request.getShareName(), request.getRequestObject());
                RunServiceReply serviceReply = runService(serviceProviderContainer, serviceRequest);
                if (serviceReply == null) return null;
                return new ProcessorReply(serviceReply.getReplyObject());
            } else {
                // Unknown request classes are reported to the client as an error object rather
                // than ignored.
                throw new RuntimeException("DOXService : Illegal request class '" + requestObject.getClass().getName() + "'");
            }
        } catch (Exception e) {
            // Exceptions are logged and then returned as data, so process does not throw for
            // errors raised inside the try. An exception that is itself an I_DataObject is sent
            // unchanged; any other is wrapped in ExceptionDataObject.
            Message.printError("DOXService", e, "Error while processing request");
            if (e instanceof I_DataObject) {
                return (I_DataObject) e;
            } else {
                return new ExceptionDataObject(e);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Implement I_ServiceProvider
    /////////////////////////////////////////////////////////////////////////

    /**
     * Process the request object.
     *
     * @param requestObject A DOX request object.
     * @return The reply object.
     */
    public final Object process(Object requestObject) throws Exception {
        // The cast happens before the static dispatcher's try, so an argument that is not an
        // I_DataObject throws ClassCastException to the caller instead of becoming an error reply.
        return process(serviceContainer, (I_DataObject) requestObject);
    }

    /////////////////////////////////////////////////////////////////////////
    // Implement DOXBProtocolHandler.Processor
    /////////////////////////////////////////////////////////////////////////

    public final I_DataObject processDOXBRequest(I_DataObject request) throws Exception {
        // Entry point used by the protocol handler; it goes through process(Object) so the
        // container stored by load is used.
        return (I_DataObject) process(request);
    }

    /////////////////////////////////////////////////////////////////////////
    // Diagnostics
    /////////////////////////////////////////////////////////////////////////

    /**
     * Prints diagnostic information; this service prints nothing.
     */
    public final void printDiagnostics(PrintStream out) {
    }

    /////////////////////////////////////////////////////////////////////////
    // Implement Testable
    /////////////////////////////////////////////////////////////////////////

    /**
     * Runs the tests of the port server of this service.
     *
     * @param testPrefix Unique prefix that is applied to the test name.
     * @param testMask   Test mask.
     * @param results    List that should have all results put into it.
     */
    public final void runTests(String testPrefix, String testMask, List<TestResult> results) throws Exception {
        // ".DOXService" is appended to the caller's prefix for the server's test names; with no
        // server, no results are added.
        if (server != null) server.runTests(testPrefix + ".DOXService", testMask, results);
    }

    /////////////////////////////////////////////////////////////////////////
    // Implement PortService
    /////////////////////////////////////////////////////////////////////////

    public final int getPortCount() {
        // Always one port, whether or not load started a server.
        return 1;
    }

    /**
     * The same lowercase name is returned for any index, separate from the "name" start property
     * given to the server.
     */
    public final String getPortName(int portIndex) {
        return "dox";
    }

    public final String getPortNumber(int portIndex) {
        // The port is resolved again from the start properties with the same 1100 fallback that
        // load uses, so it matches the number load passed to the factory; portIndex is ignored,
        // and load must have stored the declaration first.
        Properties portProperties = serviceDeclaration.getStartProperties();
        int port = PortServerFactory.resolvePortNumber(portProperties.getProperty("port"), 1100);
        return "" + port;
    }
}
