package com.torvibex.orbitx.server.ios.ext;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An operation of the internet orbit server (IOS), named in its configuration. The server hands
 * a request to the first operation that accepts it; the operation writes the whole HTTP response.
 */
public interface I_IOSOperation {

    /**
     * Tells whether the operation serves a request.
     *
     * @param server      the server
     * @param reader      the request header
     * @param httpQuery   the query of the request URI
     * @param requestType the value of the REQUEST parameter, or null
     */
    boolean acceptsRequest(I_IOSServer server, RequestHeaderReader reader, HTTPQuery httpQuery, String requestType)
            throws Exception;

    /**
     * Processes a request: reads its content (if any) and writes the response.
     *
     * @param server       the server
     * @param reader       the request header
     * @param httpQuery    the query of the request URI
     * @param requestType  the value of the REQUEST parameter, or null
     * @param inputStream  the content of the request
     * @param outputStream the stream for the response
     */
    void processRequest(I_IOSServer server, RequestHeaderReader reader, HTTPQuery httpQuery, String requestType,
                        InputStream inputStream, OutputStream outputStream) throws Exception;
}
