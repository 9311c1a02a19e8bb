package com.torvibex.tool.connection;

import com.torvibex.tool.Classes;
import com.torvibex.tool.message.Message;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens named database connections through the registered connection factories. Shared
 * connections are kept per name and reused; private connections are new each time and are
 * closed by the caller.
 */
public final class ConnectionManager {
    private static final ArrayList<ConnectionFactory> factories = new ArrayList<ConnectionFactory>();
    private static final HashMap<String, DatabaseConnection> sharedConnections = new HashMap<String, DatabaseConnection>();

    private ConnectionManager() {
    }

    /**
     * Registers a factory by class name; a class registered before is not added again.
     * @param className the {@link ConnectionFactory} class, with a public no-argument constructor
     * @throws Exception when the class cannot be created
     */
    public static void addFactory(String className) throws Exception {
        Class<?> factoryClass = Class.forName(Classes.checkClassName(className));
        synchronized (factories) {
            for (ConnectionFactory f : factories) {
                if (f.getClass() == factoryClass) {
                    return;
                }
            }
            factories.add((ConnectionFactory) factoryClass.getDeclaredConstructor().newInstance());
        }
        Message.print("ConnectionManager", "Added connection factory '" + factoryClass.getName() + "'");
    }

    /**
     * Unregisters the factory with a class name.
     * @param className the class name
     */
    public static void removeFactory(String className) {
        String name = Classes.checkClassName(className);
        synchronized (factories) {
            for (int i = factories.size() - 1; i >= 0; i--) {
                if (factories.get(i).getClass().getName().equals(name)) {
                    factories.remove(i);
                }
            }
        }
    }

    /**
     * Lists the connection names of all factories.
     * @return the names, each once
     * @throws Exception when a factory cannot list its names
     */
    public static String[] list() throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        for (ConnectionFactory factory : getFactories()) {
            for (String name : factory.list()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns the shared connection of a name, opening it on first use.
     * @param name the connection name
     * @return the connection
     * @throws Exception when no factory knows the name or it cannot be opened
     */
    public static DatabaseConnection openShared(String name) throws Exception {
        synchronized (sharedConnections) {
            DatabaseConnection connection = sharedConnections.get(name);
            if (connection == null) {
                connection = findFactory(name).open(name);
                sharedConnections.put(name, connection);
            }
            return connection;
        }
    }

    /**
     * Opens a new connection of a name, for the caller alone.
     * @param name the connection name
     * @return the connection; close it when done
     * @throws Exception when no factory knows the name or it cannot be opened
     */
    public static DatabaseConnection openPrivate(String name) throws Exception {
        return findFactory(name).open(name);
    }

    /**
     * Checks whether a table exists, ignoring case; "schema.table" names a table in a schema.
     * @param connection the connection
     * @param table the table name
     * @return true when the table exists
     * @throws Exception when the metadata cannot be read
     */
    public static boolean tableExists(DatabaseConnection connection, String table) throws Exception {
        String schema = null;
        String tableName = table;
        int dot = table.indexOf('.');
        if (dot > 0) {
            schema = table.substring(0, dot);
            tableName = table.substring(dot + 1);
        }
        Connection c = connection.requestConnection();
        try {
            DatabaseMetaData meta = c.getMetaData();
            // Databases store unquoted names in upper or lower case; try as given, then both.
            for (int variant = 0; variant < 3; variant++) {
                String t = (variant == 0) ? tableName : (variant == 1) ? tableName.toUpperCase() : tableName.toLowerCase();
                String s = (schema == null || variant == 0) ? schema : (variant == 1) ? schema.toUpperCase() : schema.toLowerCase();
                ResultSet rs = meta.getTables(null, s, t, null);
                try {
                    while (rs.next()) {
                        if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                            return true;
                        }
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } finally {
            connection.releaseConnection(c, false);
        }
    }

    private static ConnectionFactory[] getFactories() {
        synchronized (factories) {
            return factories.toArray(new ConnectionFactory[factories.size()]);
        }
    }

    /* The first factory that knows the name. */
    private static ConnectionFactory findFactory(String name) throws Exception {
        for (ConnectionFactory factory : getFactories()) {
            if (factory.exists(name)) {
                return factory;
            }
        }
        throw new IllegalArgumentException("ConnectionManager : Unknown database connection '" + name + "'");
    }
}
