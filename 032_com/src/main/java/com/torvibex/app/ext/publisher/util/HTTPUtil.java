/*
 * Static helpers for the publisher's HTTP handling: finding a client's address, writing status
 * responses either as plain HTTP or as a small XML document, and reading a posted XML body of
 * known length. The XML variants of notFound and returnUnauthorizedBasicAuthentication both go
 * through returnStatusCode, which builds the document and sends it.
 */
package com.torvibex.app.ext.publisher.util;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.stream.StringBufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTTPUtil {

	public static final ParameterDefinition LIMITED_HTTP_CLIENT = new ParameterDefinition("LimitedHTTPClient",
			true, "false");

	/**
	 * Read X-Client-IP, X-Forwarded-For or Remote IP Address
	 *
	 * @param httpRequestReader Request header reader.
	 * @param httpClient HTTP query.
	 *
	 * @return Originating IP address.
	 */
	public static String getOriginatingIP(RequestHeaderReader httpRequestReader, HTTPQuery httpClient) {

		// Get remote socket address from HTTP query when proxy record is not found
		InetSocketAddress inetSocketAddress = null;
		// Lookup order is X-Client-IP, then X-Forwarded-For, then the socket peer; the first
		// header found wins and its value is returned as sent.
		String clientIP = httpRequestReader.getFieldValue("X-Client-IP", null);
		if (clientIP == null) {
			clientIP = httpRequestReader.getFieldValue("X-Forwarded-For", null);
		}
		if (clientIP == null) {
			// Reached only when neither header is present, so the address comes from the
			// connection itself.
			inetSocketAddress = (InetSocketAddress) httpClient.getRemoteSocketAddress();
			clientIP = inetSocketAddress.getAddress().getHostAddress();
		}

		return clientIP;
	}

	public static void notFound(OutputStream httpOutputStream, boolean returnXML) throws Exception {
		HTTPUtil.returnStatusCode(httpOutputStream, 404, returnXML);
	}

	public static void returnStatusCode(OutputStream httpOutputStream, int statusCode, boolean returnXML)
			throws Exception {
		// Plain mode hands the code to the protocol handler and skips the XML path below.
		if (!returnXML) {
			HTTPProtocolHandler.returnStatusCode(httpOutputStream, statusCode);
			return;
		}

		// Return status code information as XML
		Document document = XMLDocuments.newDocument();
		Element elementHTTPResponse = XMLDocuments.appendElement(document, "HTTPResponse", null);
		XMLDocuments.appendElement(elementHTTPResponse, "StatusCode", "" + statusCode);

		// Return XML response document
		StringBufferOutputStream buffer = new StringBufferOutputStream();
		XMLDocuments.writeDocument(document, buffer, true);
		// In XML mode the HTTP status line is always 202, and the requested code, such as 404,
		// appears only in the StatusCode element.
		HTTPProtocolHandler.returnStatusCodeAndText(httpOutputStream, 202, buffer.getStringBuffer().toString());
	}

	public static void returnUnauthorizedBasicAuthentication(OutputStream httpOutputStream, String realmName,
			boolean returnXML) throws Exception {
		if (!returnXML) {
			HTTPProtocolHandler.returnUnauthorizedBasicAuthentication(httpOutputStream, realmName);
			return;
		}
		// XML callers get the 401 only as a body element, so realmName is not used and no
		// authentication challenge is sent.
		returnStatusCode(httpOutputStream, 401, returnXML);
	}

	public static Document getPostedXMLDocument(InputStream httpInputStream, int streamSize) throws Exception {

		// Read posted XML stream
		StringBufferOutputStream buffer = new StringBufferOutputStream();
		// Copies at most streamSize bytes one at a time and stops early if the stream ends, so a
		// zero or negative size yields an empty buffer.
		while (streamSize > 0) {
			int b = httpInputStream.read();
			if (b < 0) break;
			buffer.write(b);
			streamSize--;
		}

		// Read Document from the string buffer
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer.getStringBuffer().toString().getBytes());
		Document document = XMLDocuments.readDocument(bais);
		buffer.close();
		return document;
	}

}
