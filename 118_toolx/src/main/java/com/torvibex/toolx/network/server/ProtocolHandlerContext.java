package com.torvibex.toolx.network.server;

import java.io.PrintStream;

/**
 * A connection of a port server, as its protocol handler sees it.
 */
public interface ProtocolHandlerContext {
    /**
     * Returns the identifier of the connection.
     */
    int getConnectionId();

    /**
     * Returns the handler that took over the connection, or null.
     */
    Object getHandler();

    /**
     * Sets the handler that takes over the connection (for example a websocket handler).
     */
    void setHandler(Object handler);

    /**
     * Queues data to be written to the connection outside of a transaction.
     * @param data the data.
     * @param length the number of bytes of data to write.
     */
    void writeData(byte[] data, int length) throws Exception;

    /**
     * Shuts down the input of the connection.
     */
    void shutdownInput() throws Exception;

    /**
     * Closes the connection once its queued output is written.
     */
    void shutdownOutput() throws Exception;

    /**
     * Returns whether the connection is closed (or closing).
     */
    boolean isClosed();

    /**
     * Prints diagnostic information about the connection.
     */
    void printDiagnostics(PrintStream stream);

    /**
     * Returns the port server of the connection.
     */
    PortServer getPortServer();
}
