package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HTTP replies of the WMS operations. A limited HTTP client (one that cannot read error statuses
 * or answer an authentication challenge) gets the status in an XML body sent with status 200.
 */
public final class HTTPUtil {

    /** Request parameter that marks a limited HTTP client. */
    public static final ParameterDefinition LIMITED_HTTP_CLIENT = new ParameterDefinition(
            "LimitedHTTPClient", true, "false");

    /**
     * Prevents from constructor calls.
     */
    private HTTPUtil() {
    }

    /**
     * Returns an HTTP status code.
     *
     * @param output
     *            Output stream of the reply
     * @param statusCode
     *            The status code
     * @param limitedClient
     *            True to send the status as an XML body (with status 200)
     * @throws Exception
     *             If the reply cannot be written
     */
    public static void returnStatusCode(OutputStream output, int statusCode,
            boolean limitedClient) throws Exception {
        if (!limitedClient) {
            HTTPProtocolHandler.returnStatusCode(output, statusCode);
            return;
        }

        // <HTTPResponse><StatusCode>code</StatusCode></HTTPResponse>
        Document document = XMLDocuments.newDocument();
        Element response = XMLDocuments.appendElement(document, "HTTPResponse", null);
        XMLDocuments.appendElement(response, "StatusCode", "" + statusCode);
        HTTPProtocolHandler.returnStatusCodeAndText(output, 200,
                XMLDocuments.writeDocumentText(document, false), "text/xml");
    }

    /**
     * Asks the client for HTTP basic authentication.
     *
     * @param output
     *            Output stream of the reply
     * @param realmName
     *            Name of the authentication realm
     * @param limitedClient
     *            True to send status 401 as an XML body instead of a challenge
     * @throws Exception
     *             If the reply cannot be written
     */
    public static void returnUnauthorizedBasicAuthentication(OutputStream output,
            String realmName, boolean limitedClient) throws Exception {
        if (!limitedClient) {
            HTTPProtocolHandler.returnUnauthorizedBasicAuthentication(output, realmName);
            return;
        }
        returnStatusCode(output, 401, true);
    }
}
