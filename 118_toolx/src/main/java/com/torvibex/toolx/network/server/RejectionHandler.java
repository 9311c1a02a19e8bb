package com.torvibex.toolx.network.server;

import java.net.Socket;

/**
 * Implemented by a protocol handler that tells a client why its connection is refused when the
 * server is at maximum load. The socket is closed after the call.
 */
public interface RejectionHandler {
    /**
     * Writes the refusal to a connection.
     * @param socket the socket of the connection.
     * @param connectionId the identifier of the connection.
     */
    void reject(Socket socket, int connectionId) throws Exception;
}
