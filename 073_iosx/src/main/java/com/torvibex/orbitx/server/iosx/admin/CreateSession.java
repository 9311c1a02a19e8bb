package com.torvibex.orbitx.server.iosx.admin;

import com.torvibex.orbitx.server.ios.IOSServer;
import com.torvibex.orbitx.server.ios.Session;
import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An extension to allow the client to create a session for future operations.
 * This extension returns a plain text response containing the session ID for
 * the new session.
 */
public class CreateSession implements I_IOSOperation {
    // Definitions used for the HTTP response  
    private final static HTTPVersion httpVersion = new HTTPVersion(1, 1);

    /**
     * @see com.torvibex.orbitx.server.ios.ext.I_IOSOperation#acceptsRequest
     */
    public boolean acceptsRequest(final I_IOSServer server,
                                  final RequestHeaderReader reader, final HTTPQuery httpQuery,
                                  final String requestType) throws Exception {
        // Accept this type of request
        if ((requestType != null) && (requestType.equals("CreateSession"))) {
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
        // Find or create the user login member that will be associated with
        // the session

        LoginResult loginResult = HTTPLogin.findOrCreateLogin(server
                .getServiceContainer(), "IOS", reader, httpQuery);

        if (!loginResult.isSuccessful()) {
            // Return a status code to indicate an authentication error
            HTTPProtocolHandler.returnStatusCode(outputStream, 401);
            return;
        }

        // Create a session using the user login member. Write the session
        // ID created as the body of the response
        Session session = ((IOSServer) server).getSessionManager().create(
                loginResult.getLogin());
        String sessionId = session.getSessionId();

        String serverPrefix = "Internet Orbit Server";
        String httpDate = HTTPMessage.getHTTPDate();
        int imageLength = sessionId.length();
        String mimeType = "text/plain";
        String cacheControl = "no-store";

        // Construct the header
        ResponseHeaderWriter headerWriter = new ResponseHeaderWriter(
                httpVersion, 200);

        headerWriter.addHeaderLine("Server", serverPrefix);
        headerWriter.addHeaderLine("Date", httpDate);
        headerWriter.addHeaderLine("Content-Length", "" + imageLength);
        headerWriter.addHeaderLine("Content-Type", mimeType);
        headerWriter.addHeaderLine("Cache-Control", cacheControl);

        headerWriter.write(outputStream);

        // Write the session ID as the body
        for (int i = 0; i < imageLength; i++) {
            outputStream.write((int) sessionId.charAt(i));
        }
    }
}
