/*
 * Turns one connection transaction into an HTTP exchange. process wraps the raw streams in
 * counting layers and, when TransactionInfo asks for it, buffering layers, then reads the request
 * header. It either hands the connection to a WebSocket handler or sends it through processRequest
 * to the registered HTTPOperation instances. Operations live in a list guarded by its own monitor,
 * and dispatch works on a snapshot copy of it, trying the most recently added operation first. The
 * static helpers write whole responses (status only, text, bytes, 401, 301) with no-store caching
 * and, apart from the redirect, Connection: close.
 */
package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.websocket.WSOperation;
import com.torvibex.toolx.network.interfaces.http.server.websocket.WebSocketProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class HTTPProtocolHandler
implements ProtocolHandler {

	/**
	 * Version used by the static reply helpers; redirectToSecurePort echoes the request's own
	 * version instead.
	 */
	protected final static HTTPVersion HTTP_VERSION = new HTTPVersion (1, 1);
	private String logPrefix;
	private boolean secureServer;
	/**
	 * Guarded by synchronizing on the list itself in addOperation, removeOperation and
	 * listOperations; getOperations hands out the live list without that lock.
	 */
	private ArrayList<HTTPOperation> operations;
	/**
	 * Passed to WebSocketProtocolHandler.isWebSocket on every request to decide whether an upgrade
	 * matches; replaced by setWebSocketOperations without any locking.
	 */
	private ArrayList<WSOperation> webSocketOperations;

	public HTTPProtocolHandler(String logPrefix) {
		this.logPrefix = logPrefix;
		operations = new ArrayList<> ();
		webSocketOperations = new ArrayList<> ();
		}

	/**
	 * Registers the operations in array order, and because dispatch scans from the end, later
	 * elements take precedence when several accept the same request.
	 */
	public HTTPProtocolHandler(HTTPOperation[] operations, String logPrefix)
	throws Exception {
		this (logPrefix);
		for (HTTPOperation operation: operations)
			addOperation (operation);
		}

	public final String getLogPrefix() {
		return (logPrefix);
		}

	public final void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
		}

	public final boolean isSecureServer() {
		return (secureServer);
		}

	public final void setSecureServer(boolean secureServer) {
		this.secureServer = secureServer;
		}

	public final void addOperation(HTTPOperation operation)
	throws Exception {
		Message.print ("HTTPProtocolHandler", "Adding HTTP operation [" + operation.getClass ().getName () + "]");
		synchronized (operations) {
			operations.add (operation);
			}
		}

	public final void removeOperation(HTTPOperation operation)
	throws Exception {
		Message.print ("HTTPProtocolHandler", "Removing HTTP operation [" + operation.getClass ().getName () + "]");
		synchronized (operations) {
			operations.remove (operation);
			}
		}

	/**
	 * Returns a copy taken under the lock, so processRequest can iterate it while other threads
	 * add or remove operations.
	 */
	public final HTTPOperation[] listOperations()
	throws Exception {
		HTTPOperation[] result;
		synchronized (operations) {
			result = operations.toArray (new HTTPOperation[0]);
			}
		return (result);
		}

	/**
	 * This is the live list, so a caller that changes it should synchronize on it as addOperation
	 * and removeOperation do.
	 */
	public final ArrayList<HTTPOperation> getOperations() {
		return (operations);
		}

	public final ArrayList<WSOperation> getWebSocketOperations() {
		return (webSocketOperations);
		}

	public final void setWebSocketOperations(ArrayList<WSOperation> webSocketOperations) {
		this.webSocketOperations = webSocketOperations;
		}

	/**
	 * Writes a header-only reply: Content-Length is 0, so no body follows the headers.
	 */
	public static void returnStatusCode(OutputStream outputStream, int code)
	throws Exception {
		String server = "Internet Orbit Server";
		String date = getHTTPDate ();
		String contentType = "text/plain";
		String cacheControl = "no-store";
		
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter (HTTP_VERSION, code);
		CORSUtil.addDefaultHeaders (responseHeaderWriter);
		responseHeaderWriter.addHeaderLine ("Server", server);
		responseHeaderWriter.addHeaderLine ("Date", date);
		responseHeaderWriter.addHeaderLine ("Content-Length", "" + 0);
		responseHeaderWriter.addHeaderLine ("Content-Type", contentType);
		responseHeaderWriter.addHeaderLine ("Cache-Control", cacheControl);
		responseHeaderWriter.addHeaderLine ("Connection", "close");
		responseHeaderWriter.write (outputStream);
		}

	/**
	 * With a null realmName the WWW-Authenticate header is left out and the client gets a bare 401
	 * with no authentication challenge.
	 */
	public static void returnUnauthorizedBasicAuthentication(OutputStream outputStream, String realmName)
	throws Exception {
		String server = "Internet Orbit Server";
		String date = getHTTPDate ();
		String contentType = "text/plain";
		String cacheControl = "no-store";
		
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter (HTTP_VERSION, 401);
		CORSUtil.addDefaultHeaders (responseHeaderWriter);
		responseHeaderWriter.addHeaderLine ("Server", server);
		responseHeaderWriter.addHeaderLine ("Date", date);
		responseHeaderWriter.addHeaderLine ("Content-Length", "" + 0);
		responseHeaderWriter.addHeaderLine ("Content-Type", contentType);
		responseHeaderWriter.addHeaderLine ("Cache-Control", cacheControl);
		responseHeaderWriter.addHeaderLine ("Connection", "close");
		if (realmName != null)
			responseHeaderWriter.addHeaderLine ("WWW-Authenticate", "Basic realm=\"" + realmName + "\"");
		responseHeaderWriter.write (outputStream);
		}

	public static void returnStatusCodeAndText(OutputStream outputStream, int code, String text)
	throws Exception {
		returnStatusCodeAndText (outputStream, code, text, "text/plain; charset=utf-8");
		}

	public static void returnStatusCodeAndText(OutputStream outputStream, int code, String text, String contentType)
	throws Exception {
		// Content-Length counts UTF-8 bytes, not characters; for example the text "é" is one
		// character but two bytes, so the header says 2.
		byte[] reply = text.getBytes ("UTF-8");
		String server = "Internet Orbit Server";
		String date = getHTTPDate ();
		int length = reply.length;
		String cacheControl = "no-store";
		
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter (HTTP_VERSION, code);
		CORSUtil.addDefaultHeaders (responseHeaderWriter);
		responseHeaderWriter.addHeaderLine ("Server", server);
		responseHeaderWriter.addHeaderLine ("Date", date);
		responseHeaderWriter.addHeaderLine ("Content-Length", "" + length);
		responseHeaderWriter.addHeaderLine ("Content-Type", contentType);
		responseHeaderWriter.addHeaderLine ("Cache-Control", cacheControl);
		responseHeaderWriter.addHeaderLine ("Connection", "close");
		responseHeaderWriter.write (outputStream);
		outputStream.write (reply);
		}

	public static void returnStatusCodeAndBytes(OutputStream outputStream, int code, byte[] bytes, String contentType)
	throws Exception {
		// The caller's array is sent unchanged, and its length becomes the Content-Length.
		byte[] reply = bytes;
		String server = "Internet Orbit Server";
		String date = getHTTPDate ();
		int length = reply.length;
		String cacheControl = "no-store";
		
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter (HTTP_VERSION, code);
		CORSUtil.addDefaultHeaders (responseHeaderWriter);
		responseHeaderWriter.addHeaderLine ("Server", server);
		responseHeaderWriter.addHeaderLine ("Date", date);
		responseHeaderWriter.addHeaderLine ("Content-Length", "" + length);
		responseHeaderWriter.addHeaderLine ("Content-Type", contentType);
		responseHeaderWriter.addHeaderLine ("Cache-Control", cacheControl);
		responseHeaderWriter.addHeaderLine ("Connection", "close");
		responseHeaderWriter.write (outputStream);
		outputStream.write (reply);
		}

	public static void notFound(OutputStream outputStream)
	throws Exception {
		returnStatusCode (outputStream, 404);
		}

	public static void redirectToSecurePort(OutputStream outputStream, RequestHeaderReader requestHeaderReader)
	throws Exception {
		String host = requestHeaderReader.getFieldValue ("Host");
		String url = "https://" + host + requestHeaderReader.getRequestURI ();
		ResponseHeaderWriter responseHeaderWriter = new ResponseHeaderWriter (requestHeaderReader.getHTTPVersion (), 301);
		responseHeaderWriter.addHeaderLine ("Location", url);
		responseHeaderWriter.addHeaderLine ("Content-Length", "0");
		responseHeaderWriter.write (outputStream);
		}

/**
* Processes the HTTP request contained in the HTTP URI.
* <p>
* If an additional part of the request is supplied by the client, the
* additional input stream associated with the socket is supplied.
*/
	public final void processRequest(
			TransactionInfo transactionInfo,
			RequestHeaderReader requestHeaderReader,
			HTTPQuery httpQuery,
			InputStream inputStream,
			OutputStream outputStream)
	throws Exception {
		String r = null;
		// The REQUEST value is used only when the parameter has exactly one value; if it is absent
		// or repeated, r stays null and each operation's acceptsRequest receives null.
		Parameter rp = httpQuery.findParameter ("REQUEST");
		if (rp != null && rp.getValueCount () == 1)
			r = rp.getValue (0);
		boolean found = false;
		// Scanning from the last index down means the most recently added accepting operation
		// handles the request, and the break stops at the first match.
		HTTPOperation[] o = listOperations ();
		// Scan the list of registered operations.
		for (int i = o.length - 1; i >= 0; i--)
			if (o[i].acceptsRequest (requestHeaderReader, httpQuery, r)) {
				Message.print ("HTTPProtocolHandler", "Starting operation " + o[i].getClass ().getName ());
				o[i].processRequest (requestHeaderReader, httpQuery, r, inputStream, outputStream);
				found = true;
				// The connection stays open unless the operation carries the ClosesConnection
				// marker type.
				boolean keepOpen = true;
				// Check if the operation implements the "ClosesConnection" interface.
				if (o[i] instanceof ClosesConnection)
					keepOpen = false;
				transactionInfo.setKeepOpen (keepOpen);
				// Cause the accumulated output to be sent (if buffered).
				outputStream.flush ();
				break;
				}
		// When no operation accepts, every registered operation is logged with its index to help
		// trace the mismatch, and a 404 is sent.
		if (!found) {
			Message.printError ("HTTPProtocolHandler", "Cannot process URI '" + requestHeaderReader.getRequestURI () + "' with request '" + r + "'");
			for (int i = 0; i < o.length; i++)
				Message.print ("HTTPProtocolHandler", "Operation " + i + " is " + o[i].getClass ().getName ());
			notFound (outputStream);
			}
		}

/**
* Processes the requested transaction.
*/
	@Override
	public final void process(
			ProtocolHandlerContext protocolHandlerContext,
			TransactionInfo transactionInfo) {

		// The unwrapped streams are kept so they can later be handed to operations through
		// HTTPQuery, bypassing the counting and buffering layers.
		InputStream originalInputStream = transactionInfo.getInputStream ();
		OutputStream originalOutputStream = transactionInfo.getOutputStream ();
		// Layer a "counting input stream" on top of the input stream.
		CountedInputStream countedInputStream = new CountedInputStream (transactionInfo.getInputStream ());
		transactionInfo.setInputStream (countedInputStream);
		// Layer a "counting output stream" on top of the output stream.
		CountedOutputStream countedOutputStream = new CountedOutputStream (transactionInfo.getOutputStream ());
		transactionInfo.setOutputStream (countedOutputStream);

		try {
			InputStream inputStream = transactionInfo.getInputStream ();
			// Buffering is added only when TransactionInfo reports that the stream needs it.
			if (TransactionInfo.needInputBuffer (inputStream)) {
				inputStream = new BufferedInputStream (inputStream);
				transactionInfo.setInputStream (inputStream);
				}
			OutputStream outputStream = transactionInfo.getOutputStream ();
			if (TransactionInfo.needOutputBuffer (outputStream)) {
				outputStream = new BufferedOutputStream (outputStream);
				transactionInfo.setOutputStream (outputStream);
				}

			// Once an earlier transaction has switched this context's handler to a WebSocket
			// handler, later transactions go straight to it and skip HTTP header parsing.
			if (protocolHandlerContext.getHandler () instanceof WebSocketProtocolHandler) {
				WebSocketProtocolHandler webSocketProtocolHandler = (WebSocketProtocolHandler)protocolHandlerContext.getHandler ();
				webSocketProtocolHandler.processRequest (transactionInfo, inputStream, outputStream);
				}
			else {
				Message.print ("HTTPProtocolHandler", "Reading request header");
				RequestHeaderReader requestHeaderReader = null;
				// A timeout or EOF while reading the header marks the transaction failed and
				// leaves requestHeaderReader null, so the rest of the request is skipped; any
				// other exception falls through to the outer catch.
				try {
					requestHeaderReader = new RequestHeaderReader (inputStream);
					}
				catch (SocketTimeoutException e) {
					transactionInfo.setFailed (true);
					Message.printError ("HTTPProtocolHandler", "Socket timed out.");
					}
				catch (EOFException e) {
					transactionInfo.setFailed (true);
					Message.printError ("HTTPProtocolHandler", "EOF: client most likely closed the connection.");
					}
				if (requestHeaderReader != null) {
					boolean isInputComplete = false;
					InputStream bis = inputStream;
					RequestHeaderReader rr = requestHeaderReader;
					TransactionInfo si = transactionInfo;
					// If the input buffer is not empty (indicating that there is input
					// left), make sure that all the input for this transaction is available.
					if (si.getInputBuffer () == null)
						isInputComplete = true;
					else {
						int contentLength = Numbers.getInteger (rr.getFieldValue ("Content-Length"), 0);
						int bytesToRead = contentLength;
						int availableInputSize = bis.available ();
						if (availableInputSize >= bytesToRead)
							isInputComplete = true;
						}
					if (!isInputComplete) {
						Message.print ("HTTPProtocolHandler", "Waiting for more input.");
						transactionInfo.setNeedMoreInput (true);
						return;
						}
					// Set before the WebSocket check and dispatch so that both see whether the
					// server is secure.
					requestHeaderReader.setSecureServer (secureServer);
					// A null result means the request is not a matching WebSocket upgrade and is
					// handled as plain HTTP.
					WebSocketProtocolHandler webSocketProtocolHandler = WebSocketProtocolHandler.isWebSocket (protocolHandlerContext, transactionInfo, requestHeaderReader, webSocketOperations);
					if (webSocketProtocolHandler == null) {
						Message.print ("HTTPProtocolHandler", "HTTP URI is '" + requestHeaderReader.getRequestURI () + "'");
						HTTPQuery httpQuery = new HTTPQuery (requestHeaderReader.getRequestURI ());
						httpQuery.setRemoteSocketAddress (transactionInfo.getRemoteSocketAddress ());
						// Make the original client input and output stream available to the operation.
						httpQuery.setQueryInputStream (originalInputStream);
						httpQuery.setQueryOutputStream (originalOutputStream);
						processRequest (transactionInfo, requestHeaderReader, httpQuery, inputStream, outputStream);
						}
					else {
						Message.print ("HTTPProtocolHandler", "Accepted websocket connection request");
						// Replacing the context's handler is what sends later transactions down
						// the WebSocket branch at the top of this try block.
						protocolHandlerContext.setHandler (webSocketProtocolHandler);
						webSocketProtocolHandler.processConnectionRequest (outputStream);
						}
					}
				}
			// Cause all output to be written.
			outputStream.flush ();
			}
		catch (Exception e) {
			// Any exception is logged and marks the transaction failed; no error response is
			// written to the client.
			transactionInfo.setFailed (true);
			Message.printError ("HTTPProtocolHandler", e, "Error while processing HTTP request");
			}
		// Update the byte counts.
		transactionInfo.setInByteCount (countedInputStream.getCount ());
		transactionInfo.setOutByteCount (countedOutputStream.getCount ());
		}

	/**
	 * Delegates to HTTPMessage so the reply helpers share one date format.
	 */
	public static String getHTTPDate() {
		return (HTTPMessage.getHTTPDate ());
		}

	public static Color getHTTPColor(String string, Color defaultColor) {
		return (HTTPMessage.getHTTPColor (string, defaultColor));
		}

	}
