package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.dataobject.I_DataObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Client side handler of a DOX protocol: it tells which server addresses it serves and sends a
 * request object over a connected socket.
 */
public interface AProtocolHandler {
    /**
     * Returns a new handler of the same kind (handlers keep per-request byte counts).
     */
    AProtocolHandler copy();

    /**
     * Returns the name of the protocol.
     */
    String getName();

    /**
     * Returns the kind of encoding, for instance "BIN" for binary.
     */
    String getType();

    /**
     * Tells whether the handler serves a server address such as "dox://host:port".
     */
    boolean accepts(String address);

    /**
     * Returns the address protocols that the handler serves.
     */
    String[] getSupportedProtocols();

    /**
     * Tells whether an address needs an SSL socket.
     */
    boolean usesSecureSocketLayer(String address);

    /**
     * Sends a request and reads the reply.
     * @param socket the connected socket.
     * @param request the request object.
     * @param outputStream the output stream of the socket.
     * @param inputStream the input stream of the socket.
     * @return the reply object.
     */
    I_DataObject transmit(Socket socket, I_DataObject request, OutputStream outputStream, InputStream inputStream) throws Exception;

    /**
     * Returns the number of bytes read for the last reply.
     */
    long getReadByteCount();

    /**
     * Returns the number of bytes written for the last request.
     */
    long getWriteByteCount();
}
