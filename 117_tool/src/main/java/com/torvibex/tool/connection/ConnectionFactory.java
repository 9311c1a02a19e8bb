package com.torvibex.tool.connection;

/**
 * Source of named database connections, registered with
 * {@link ConnectionManager#addFactory(String)} by class name.
 */
public interface ConnectionFactory {
    /**
     * Checks whether this factory knows a connection name.
     * @param name the connection name
     * @return true when known
     * @throws Exception when the configuration cannot be read
     */
    boolean exists(String name) throws Exception;

    /**
     * Lists the connection names this factory knows.
     * @return the names
     * @throws Exception when the configuration cannot be read
     */
    String[] list() throws Exception;

    /**
     * Creates a connection object for a name; the JDBC connection is made on first use.
     * @param name the connection name
     * @return the connection
     * @throws Exception when the name cannot be opened
     */
    DatabaseConnection open(String name) throws Exception;
}
