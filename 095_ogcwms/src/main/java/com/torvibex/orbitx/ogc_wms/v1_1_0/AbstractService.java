package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Base class for orbit WebMapServer operations that answer a login of the service container,
 * authenticated from the HTTP request.
 */
public abstract class AbstractService implements HTTPOperation {

    /** Name of the service, the application name of its logins. */
    private final String name;

    /** Container of the service. */
    private final I_ServiceContainer serviceContainer;

    /**
     * Creates a new instance of AbstractService.
     *
     * @param name
     *            The name of the service
     * @param serviceContainer
     *            The container of the service
     */
    public AbstractService(String name, I_ServiceContainer serviceContainer) {
        this.name = name;
        this.serviceContainer = serviceContainer;
    }

    /**
     * Returns if the operation accepts a request: its service parameter must be "wms".
     *
     * @param reader
     *            Request header reader
     * @param query
     *            Query of the request
     * @param prefix
     *            The requested operation
     * @return Returns if this operation accepts the request
     * @throws Exception
     *             If an error occurred
     */
    @Override
    public boolean acceptsRequest(RequestHeaderReader reader, HTTPQuery query,
            String prefix) throws Exception {
        String service = query.getParameterValue(AbstractService2.SERVICE);
        return service != null && service.equalsIgnoreCase("WMS");
    }

    /**
     * Processes the operation.
     *
     * @param operation
     *            The requested operation
     * @param login
     *            The login of the request
     * @param reader
     *            Reader of the message header
     * @param query
     *            The http query
     * @param input
     *            Input stream from where the operation request is read
     * @param status
     *            Mutable integer in which to return the status (0 when the reply is valid,
     *            otherwise the HTTP status code to return)
     * @return The operation reply: a Document, an ImageResponse or a RawResponse
     * @throws Exception
     *             If an error occurred
     */
    protected abstract Object doOperation(String operation, Login login,
            RequestHeaderReader reader, HTTPQuery query, InputStream input,
            MInteger status) throws Exception;

    /**
     * Processes a request: authenticates its login and sends the reply of the operation.
     *
     * @param reader
     *            Reader of the message header
     * @param query
     *            The http query
     * @param prefix
     *            The requested operation
     * @param input
     *            Input stream from where the operation request is read
     * @param output
     *            Output stream to where the operation reply is written
     * @throws Exception
     *             If an error occurred
     */
    @Override
    public void processRequest(RequestHeaderReader reader, HTTPQuery query,
            String prefix, InputStream input, OutputStream output)
            throws Exception {
        boolean isLimitedClient = query.getBooleanParameterValue(HTTPUtil.LIMITED_HTTP_CLIENT);

        // Authenticate the client.
        LoginResult loginResult = HTTPLogin.findOrCreateLogin(serviceContainer, name, reader, query);
        if (loginResult == null || !loginResult.isSuccessful()) {
            Message.printError("AbstractService", "HTTP Login Failed : "
                    + ((loginResult != null) ? loginResult.getFailureCode() : "no credentials"));
            HTTPUtil.returnUnauthorizedBasicAuthentication(output, name + " Service", isLimitedClient);
            return;
        }

        // Process the operation.
        MInteger status = new MInteger(0);
        Object reply = doOperation(prefix, loginResult.getLogin(), reader, query, input, status);
        if (status.get() != 0) {
            Message.print("AbstractService", "Error " + status.get() + " while processing request");
            HTTPUtil.returnStatusCode(output, status.get(), isLimitedClient);
            return;
        }

        // Encode the reply.
        BufferOutputStream replyStream = new BufferOutputStream(4096);
        String contentType;
        if (reply instanceof Document) {
            contentType = "text/xml";
            XMLDocuments.writeDocument((Document) reply, replyStream, false);
        } else if (reply instanceof ImageResponse) {
            ImageResponse imageResponse = (ImageResponse) reply;
            contentType = "image/" + imageResponse.getFormat();
            if (!AbstractService2.writeImage(imageResponse.getImage(), imageResponse.getFormat(),
                    imageResponse.getQuality(), replyStream)) {
                Message.print("AbstractService", "Unable to stream '" + imageResponse.getFormat() + "' image");
                HTTPUtil.returnStatusCode(output, 500, isLimitedClient);
                return;
            }
        } else if (reply instanceof RawResponse) {
            RawResponse rawResponse = (RawResponse) reply;
            contentType = rawResponse.getContentType();
            replyStream.write(rawResponse.getBytes());
        } else {
            Message.print("AbstractService", "Invalid response object type (" + reply + ") while processing request");
            HTTPUtil.returnStatusCode(output, 500, isLimitedClient);
            return;
        }

        // Send the header and the reply.
        ResponseHeaderWriter writer = new ResponseHeaderWriter(HTTPVersion.V1_1, 200);
        CORSUtil.addDefaultHeaders(writer);
        writer.addHeaderLine("Server", "Internet Orbit Server");
        writer.addHeaderLine("Date", HTTPMessage.getHTTPDate());
        writer.addHeaderLine("Content-Length", "" + replyStream.getSize());
        writer.addHeaderLine("Content-Type", contentType);
        writer.addHeaderLine("Cache-Control", "no-store");
        writer.write(output);
        Message.print("AbstractService", "Sending response (" + replyStream.getSize() + " bytes)");
        output.write(replyStream.getBuffer(), 0, replyStream.getSize());
    }
}
