package com.torvibex.orbit.system.client;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.tool.Classes;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Registry of the plugins that connect to dataset servers of a type (such as "WFS"). Plugins are
 * registered by class name, like resource drivers, and created through their public no-argument
 * constructor.
 */
public final class OrbitServerFactory {

    /**
     * Connects to the dataset servers of one or more server types.
     */
    public interface Plugin {

        /**
         * @return Main server type handled
         */
        String getServerType();

        /**
         * @param serverType A server type
         * @return True if the plugin connects to servers of that type
         */
        boolean hasServerType(String serverType);

        /**
         * Lets the user edit the connection properties of a server.
         * @param owner Parent component of dialogs
         * @param connectionProperties Properties to edit
         * @param editLogin True to edit the login and password
         * @param editRegistry Plugin specific flag
         * @return False if the connection must not be changed
         */
        boolean editConnectionProperties(Component owner, Properties connectionProperties, boolean editLogin, boolean editRegistry);

        /**
         * Connects to a server with a login and password.
         * @param location Location of the server
         * @param login Login
         * @param password Password
         * @param extra Plugin specific value
         * @return The server
         * @throws Exception If the connection fails
         */
        DataSetGroup createGroup(DataSetLocation location, String login, String password, String extra) throws Exception;

        /**
         * Connects to a server with a login of the platform.
         * @param location Location of the server
         * @param login Login
         * @return The server
         * @throws Exception If the connection fails
         */
        DataSetGroup createGroup(DataSetLocation location, ServerLogin login) throws Exception;
    }

    /**
     * Class names of the registered plugins; every access synchronizes on this list.
     */
    private static final ArrayList<String> plugins = new ArrayList<String>();

    /**
     * Registers a plugin; a name already registered, or null, is ignored.
     * @param className Class name of the plugin
     */
    public static void addPlugin(String className) {
        if (className == null) return;
        synchronized (plugins) {
            if (!plugins.contains(className)) plugins.add(className);
        }
    }

    /**
     * Finds the first registered plugin, in registration order, handling a server type. A plugin
     * that cannot be created is logged and skipped.
     * @param serverType Server type
     * @return A new instance of the plugin, or null if none handles the type
     */
    public static Plugin findPlugin(String serverType) {
        String[] classNames;
        synchronized (plugins) {
            classNames = plugins.toArray(new String[0]);
        }
        for (String className : classNames) {
            try {
                Plugin plugin = (Plugin) Class.forName(Classes.checkClassName(className)).getDeclaredConstructor().newInstance();
                if (plugin.hasServerType(serverType)) return plugin;
            } catch (Exception e) {
                Message.printError("OrbitServerFactory", e, "Error while creating server plugin '" + className + "'");
            }
        }
        return null;
    }

    /**
     * Connects to a server with the plugin of its server type.
     * @param location Location of the server
     * @param login Login
     * @param password Password
     * @param extra Plugin specific value
     * @return The server
     * @throws Exception If no plugin handles the server type, or the connection fails
     */
    public static DataSetGroup createGroup(DataSetLocation location, String login, String password, String extra) throws Exception {
        Plugin plugin = findPlugin(location.getType());
        if (plugin == null) {
            throw new RuntimeException("OrbitServerFactory : No plugin for server type '" + location.getType() + "' of " + location);
        }
        Message.print("OrbitServerFactory", "Connecting to " + location);
        return plugin.createGroup(location, login, password, extra);
    }

    private OrbitServerFactory() {
    }
}
