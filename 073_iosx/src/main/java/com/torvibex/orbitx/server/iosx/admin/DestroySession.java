package com.torvibex.orbitx.server.iosx.admin;

import com.torvibex.orbitx.server.ios.IOSServer;
import com.torvibex.orbitx.server.ios.Session;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An extension to allow the client to destroy an existing session. The
 * client must pass the session ID as a parameter called "SESSIONID". The
 * extension returns a plain text response confirming that the session
 * was destroyed.
 */
public class DestroySession implements I_IOSOperation {
    // Definitions used for parameters parsed from the HTTP query string
    private static final ParameterDefinition sessionIdParam = new ParameterDefinition(
            "SESSIONID", false);

    // Definitions used for the HTTP response  
    private static final HTTPVersion httpVersion = new HTTPVersion(1, 1);

    /**
     * @see com.torvibex.orbitx.server.ios.ext.I_IOSOperation#acceptsRequest
     */
    public boolean acceptsRequest(final I_IOSServer server,
                                  final RequestHeaderReader reader, final HTTPQuery httpQuery,
                                  final String requestType) throws Exception {
        // Accept this type of request
        if ((requestType != null) && (requestType.equals("DestroySession"))) {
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
        // Find the session
        String sessionId = httpQuery.getParameterValue(sessionIdParam);
        Session session = (Session) server.findSession(sessionId);

        // Destroy the session
        ((IOSServer) server).getSessionManager().destroy(session);

        String message = "Session " + sessionId + " has been destroyed";

        // Write the response

        String serverPrefix = "Internet Orbit Server";
        String httpDate = HTTPMessage.getHTTPDate();
        int bodyLength = message.length();
        String mimeType = "text/plain";
        String cacheControl = "no-store";

        // Construct the header
        ResponseHeaderWriter headerWriter = new ResponseHeaderWriter(
                httpVersion, 200);

        headerWriter.addHeaderLine("Server", serverPrefix);
        headerWriter.addHeaderLine("Date", httpDate);
        headerWriter.addHeaderLine("Content-Length", "" + bodyLength);
        headerWriter.addHeaderLine("Content-Type", mimeType);
        headerWriter.addHeaderLine("Cache-Control", cacheControl);

        headerWriter.write(outputStream);

        // Write the message as the body
        for (int i = 0; i < bodyLength; i++) {
            outputStream.write((int) message.charAt(i));
        }
    }
}
