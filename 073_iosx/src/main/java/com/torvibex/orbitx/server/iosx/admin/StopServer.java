package com.torvibex.orbitx.server.iosx.admin;

import com.torvibex.orbitx.server.ios.IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An extension to allow the client to stop the IOS. No response body is
 * written by this operation.
 */
public class StopServer implements I_IOSOperation {
    public StopServer() {
    }

    /**
     * @see com.torvibex.orbitx.server.ios.ext.I_IOSOperation#acceptsRequest
     */
    public boolean acceptsRequest(final I_IOSServer server,
                                  final RequestHeaderReader reader, final HTTPQuery httpQuery,
                                  final String requestType) throws Exception {
        // Accept this type of request
        if ((requestType != null) && (requestType.equals("StopServer"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see com.torvibex.orbitx.server.ios.ext.I_IOSOperation#processRequest
     */
    public void processRequest(final I_IOSServer server,
                               final RequestHeaderReader reader, final HTTPQuery httpQuery,
                               final String requestType, final InputStream inputStream,
                               final OutputStream outputStream) throws Exception {
        // Stop the server
        ((IOSServer) server).stopServer();
    }
}
