/*
 * Runs as a container service: load reads the start properties and the configuration, creates the
 * ServerDataManager and adds the configured plugins to it, installs a fallback application, asks
 * for an optional license and registers with a timer. unload undoes these steps in reverse order.
 * process dispatches requests by class. Dataset operations and renders each resolve the login
 * through the container's "LoginService", open a context for the datasets they need and close it
 * in a finally block. The container and dataManager fields are set by load and cleared by unload,
 * and methods copy them into locals before use. The timer closes datasets left idle for longer
 * than the configured timeout.
 */
package com.torvibex.orbitx.server;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbitx.server.config.LocalDataSetDeclarationList;
import com.torvibex.orbitx.server.data.ServerDataManager;
import com.torvibex.orbitx.server.data.UserDataManager;
import com.torvibex.orbitx.server.plugin.DynamicConfigurationPlugin;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.render.RenderManager;
import com.torvibex.orbitx.server.request.DataSetOperationReply;
import com.torvibex.orbitx.server.request.DataSetOperationRequest;
import com.torvibex.orbitx.server.request.RenderRequest;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Classes;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The orbit server: the service "OrbitServer" of a service container, which serves datasets to
 * the logins of the "LoginService" (with the "UserService" that checks their passwords).
 * <p>
 * Its datasets are declared in the configuration of its service declaration: "DataSet" keys (see
 * {@link com.torvibex.orbitx.server.config.LocalDataSetDeclaration#read}), "Plugin" keys naming
 * {@link DynamicConfigurationPlugin} classes, and "DataSetsEditable" (true lets users with an
 * "editable" permission change datasets). Start parameters: "datasettimeout", the minutes after
 * which an unused dataset is closed (default 30), and "licensemodule", the module whose license
 * the server asks for (none by default).
 * <p>
 * It answers {@link DataSetOperationRequest}s, {@link RenderRequest}s of services in the same
 * container, and the check and version requests.
 */
public final class OrbitServer implements IOrbitServer, OrbitServerContext, Timer.Listener {

    /** Set by load and cleared by unload. */
    private I_ServiceContainer container;

    /**
     * Null before load and after unload; addDynamicConfiguration and timerEvent do nothing while
     * it is null.
     */
    private ServerDataManager dataManager;
    private boolean dataSetsEditable;
    /**
     * The idle timeout in milliseconds, passed to closeIdleDataSets on each timer event.
     */
    private long dataSetTimeout;
    /**
     * Stays null when no license module is configured or when the request for a license fails.
     */
    private LicenseRequest licenseRequest;

    public OrbitServer() {
    }

    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        Properties properties = declaration.getStartProperties();
        DataKey configuration = declaration.getConfiguration();
        dataSetsEditable = configuration.getChildBooleanValue("DataSetsEditable", false);
        // The parameter is given in minutes and stored in milliseconds: the default 30 gives 30 *
        // 60 * 1000 = 1,800,000.
        dataSetTimeout = Numbers.getInteger(properties.getProperty("datasettimeout"), 30) * 60L * 1000L;
        LocalDataSetDeclarationList declarations = LocalDataSetDeclarationList.read(configuration);
        // The data manager must exist before the plugin loop, because addDynamicConfiguration
        // refuses plugins while dataManager is null.
        dataManager = new ServerDataManager(this, declarations);
        this.container = container;
        // unload asks the render monitor to cancel, so a later load clears that request before
        // renders can run again.
        RenderManager.getRenderMonitor().resetCancel();

        /* The plugins of the configuration. */
        for (DataKey key : configuration.getChildren("Plugin")) {
            // A plugin class that fails to instantiate is logged and skipped with continue, so the
            // remaining plugins still load.
            String className = Classes.checkClassName(key.getValue());
            Message.print("OrbitServer", "Loading plugin '" + className + "'");
            DynamicConfigurationPlugin plugin;
            try {
                plugin = (DynamicConfigurationPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                Message.printError("OrbitServer", ex, "Error while creating plugin '" + className + "'");
                continue;
            }
            addDynamicConfiguration(plugin);
        }

        /* The server has no user interface: extensions find this application instead. */
        if (Start.getApplication() == null) {
            Start.setApplication(new OrbitServerApplication(this));
        }
        String licenseModule = properties.getProperty("licensemodule", "");
        if (licenseModule.length() > 0) {
            // A failed license request is only logged: loading goes on and getLicenseKey then
            // returns null.
            try {
                licenseRequest = new LicenseRequest(licenseModule, "OrbitServer", null);
            } catch (RuntimeException ex) {
                Message.printError("OrbitServer", "No license for module '" + licenseModule + "': " + ex.getMessage());
            }
        }
        // The timer listener is registered last, so idle checks start only once the data manager
        // and the plugins are in place.
        SystemTimer.getTimer5().addListener(this);
        Message.print("OrbitServer", "Loaded the orbit server with " + declarations.list().length + " configured datasets");
    }

    @Override
    public final void unload() throws Exception {
        Message.print("OrbitServer", "Unloading the orbit server");
        // The timer listener is removed first, so no idle check runs against a manager that is
        // being closed.
        SystemTimer.getTimer5().removeListener(this);
        // Asks renders still in progress to stop before their datasets are closed.
        RenderManager.getRenderMonitor().requestCancel();
        if (licenseRequest != null) {
            licenseRequest.close();
            licenseRequest = null;
        }
        // Both fields are cleared before the manager is closed, so concurrent calls see an
        // unloaded server rather than a half-closed manager.
        ServerDataManager manager = dataManager;
        container = null;
        dataManager = null;
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * @return the key of the license of the server, or null when it has none
     */
    public final LicenseKey getLicenseKey() {
        // The field is read once, so a concurrent unload cannot null it between the check and the
        // call.
        LicenseRequest request = licenseRequest;
        return (request == null) ? null : request.getLicenseKey();
    }

    @Override
    public final void addDynamicConfiguration(DynamicConfigurationPlugin plugin) {
        ServerDataManager manager = dataManager;
        if (manager == null) {
            Message.printError("OrbitServer", "The server is not loaded: plugin '" + plugin.getClass().getName() + "' not added");
            return;
        }
        try {
            manager.addPlugin(plugin);
            Message.print("OrbitServer", "Added plugin '" + plugin.getClass().getName() + "'");
        } catch (Exception ex) {
            Message.printError("OrbitServer", ex, "Error while initializing plugin '" + plugin.getClass().getName() + "'");
        }
    }

    @Override
    public final boolean areDataSetsEditable() {
        return dataSetsEditable;
    }

    /* The open login of an identifier. */
    private Login getLogin(String loginIdentifier) {
        I_ServiceContainer current = container;
        if (current == null) {
            throw new RuntimeException("OrbitServer : The service has not been loaded");
        }
        ILoginService loginService = (ILoginService) current.find("LoginService");
        if (loginService == null) {
            throw new RuntimeException("OrbitServer : Failed to find the 'LoginService' service");
        }
        // A null identifier is treated as an unknown login and leads to the exception below.
        Login login = (loginIdentifier == null) ? null : loginService.findLogin(loginIdentifier);
        if (login == null) {
            throw new RuntimeException("OrbitServer : Unknown or closed login '" + loginIdentifier + "'");
        }
        return login;
    }

    @Override
    public final DataSetGroup openContext(String loginIdentifier, String[] dataSetNames, boolean timestamp,
                                          String applicationName) throws Exception {
        Login login = getLogin(loginIdentifier);
        Message.print("OrbitServer", "Opening context of user '" + login.getUserName() + "' for '" + applicationName + "'");
        return dataManager.openContext(login, dataSetNames, timestamp);
    }

    @Override
    public final void closeContext(String loginIdentifier, DataSetGroup context) throws Exception {
        // Only contexts made by this server's data manager (UserDataManager) are accepted; any
        // other group is rejected with no attempt to close it.
        if (!(context instanceof UserDataManager)) {
            throw new IllegalArgumentException("OrbitServer : Not a context of the server: " + context);
        }
        ((UserDataManager) context).close();
    }

    @Override
    public final Object process(Object req) throws Exception {
        // A request that arrives before load or after unload fails here, ahead of any other check.
        if (container == null)
            throw new RuntimeException("OrbitServer : The service has not been loaded");
        if (req == null)
            return null;

        if (req instanceof CheckRequest)
            return new CheckReply();
        if (req instanceof GetVersionRequest)
            return new GetVersionReply(Versions.CURRENT_VERSION);
        if (req instanceof DataSetOperationRequest) {
            DataSetOperationRequest request = (DataSetOperationRequest) req;
            if (request.getOperation() == null)
                throw new IllegalArgumentException("OrbitServer : The request has no operation");
            // Each operation gets its own context, opened for the datasets it names, with
            // timestamp set and the operation's class name used as the application name.
            DataSetGroup context = openContext(request.getLoginIdentifier(), request.getOperation().getDataSetNames(), true,
                    request.getOperation().getClass().getSimpleName());
            // Closing in finally releases the context even when the operation throws, and the
            // exception still reaches the caller.
            try {
                return new DataSetOperationReply(context.runOperation(request.getOperation()));
            } finally {
                closeContext(request.getLoginIdentifier(), context);
            }
        }
        // A render has no reply: the view is drawn into the graphics of the request.
        if (req instanceof RenderRequest) {
            render((RenderRequest) req);
            return null;
        }

        throw new RuntimeException("OrbitServer : Illegal orbit server request (class is '" + req.getClass().getName() + "')");
    }

    /* Draws the layers of a render request, over the background of the view when it is filled. */
    private void render(RenderRequest request) throws Exception {
        ViewDefinition view = request.getView();
        LayerList layers = request.getLayerList();
        ViewGraphics graphics = request.getGraphics();
        // Collects each dataset name once, in layer order; layers with no dataset name add
        // nothing.
        ArrayList<String> names = new ArrayList<String>();
        for (Layer layer : layers.list()) {
            String name = layer.getDataSetName();
            if ((name != null) && !names.contains(name)) {
                names.add(name);
            }
        }
        // The background is drawn before any dataset is opened, so it is drawn even when opening
        // the context then fails.
        if (view.getFillBackground() && (view.getBackground() != null)) {
            Composite composite = graphics.getComposite();
            // Src replaces the pixels, alpha included, instead of blending with them; the previous
            // composite is restored so that the layers draw as usual.
            graphics.setComposite(AlphaComposite.Src);
            graphics.setColor(view.getBackground());
            graphics.fillShape(new Rectangle2D.Double(0, 0, view.getViewWidth(), view.getViewHeight()));
            graphics.setComposite(composite);
        }
        DataSetGroup context = openContext(request.getLoginIdentifier(), names.toArray(new String[0]), true, request.getApplicationName());
        try {
            // The layers are drawn in the CRS of the view.
            context.render(view.getCRS(), view, layers, graphics);
        } finally {
            closeContext(request.getLoginIdentifier(), context);
        }
    }

    /**
     * Closes the datasets that have not been used for the dataset timeout.
     */
    @Override
    public final void timerEvent(Timer timer) {
        // The field is read once, so an unload that runs during the event cannot make the call hit
        // a null manager.
        ServerDataManager manager = dataManager;
        if (manager != null) {
            manager.closeIdleDataSets(dataSetTimeout);
        }
    }
}
