package com.torvibex.tool.connection;

import com.torvibex.tool.message.Message;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Makes JDBC connections with a driver given by class name, loaded from the class path or from
 * jar files. The driver is called directly, so drivers from jar files need no registration.
 */
public final class JdbcConnector {
    /** Class loaders of jar locations, shared so each jar set is loaded once. */
    private static final HashMap<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

    /**
     * Creates a connector.
     */
    public JdbcConnector() {
    }

    /**
     * Connects to a database.
     * @param url the JDBC URL
     * @param jarUse true to load the driver from jarLocation
     * @param jarLocation jar file(s), separated by the path separator
     * @param className the java.sql.Driver class
     * @param user the user name, or null
     * @param password the password, or null
     * @return the connection
     * @throws Exception when the driver cannot be loaded or the connection fails
     */
    public Connection makeConnection(String url, boolean jarUse, String jarLocation, String className, String user, String password) throws Exception {
        Driver driver = loadDriver(jarUse, jarLocation, className);
        Properties info = new Properties();
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        Connection connection = driver.connect(url, info);
        if (connection == null) {
            throw new IllegalArgumentException("JdbcConnector : Driver '" + className + "' does not accept URL '" + url + "'");
        }
        return connection;
    }

    /**
     * Tries to connect to a database and closes the connection again.
     * @param url the JDBC URL
     * @param jarUse true to load the driver from jarLocation
     * @param jarLocation jar file(s), separated by the path separator
     * @param className the java.sql.Driver class
     * @param user the user name, or null
     * @param password the password, or null
     * @return true when the connection succeeded
     */
    public boolean testDataSource(String url, boolean jarUse, String jarLocation, String className, String user, String password) {
        try {
            makeConnection(url, jarUse, jarLocation, className, user, password).close();
            return true;
        } catch (Exception e) {
            Message.printError("JdbcConnector", e, "Connection test to '" + url + "' failed");
            return false;
        }
    }

    /**
     * Tries to load a driver.
     * @param jarUse true to load the driver from jarLocation
     * @param jarLocation jar file(s), separated by the path separator
     * @param className the java.sql.Driver class
     * @return true when the driver could be loaded
     */
    public boolean testDriver(boolean jarUse, String jarLocation, String className) {
        try {
            loadDriver(jarUse, jarLocation, className);
            return true;
        } catch (Exception e) {
            Message.printError("JdbcConnector", e, "Driver test of '" + className + "' failed");
            return false;
        }
    }

    /* A new instance of the driver class. */
    private static Driver loadDriver(boolean jarUse, String jarLocation, String className) throws Exception {
        ClassLoader loader = (jarUse && jarLocation != null && jarLocation.trim().length() > 0)
            ? getLoader(jarLocation.trim()) : Thread.currentThread().getContextClassLoader();
        Class<?> driverClass = Class.forName(className.trim(), true, loader);
        return (Driver) driverClass.getDeclaredConstructor().newInstance();
    }

    private static synchronized ClassLoader getLoader(String jarLocation) throws Exception {
        ClassLoader loader = loaders.get(jarLocation);
        if (loader == null) {
            ArrayList<URL> urls = new ArrayList<URL>();
            for (String path : jarLocation.split(File.pathSeparator)) {
                if (path.trim().length() > 0) {
                    urls.add(new File(path.trim()).toURI().toURL());
                }
            }
            loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), JdbcConnector.class.getClassLoader());
            loaders.put(jarLocation, loader);
        }
        return loader;
    }
}
