package com.torvibex.toolx.network.interfaces.http.server.websocket;

import com.torvibex.tool.http.streams.RequestHeaderReader;

/**
 * An operation that serves websocket connections of the HTTP server.
 */
public interface WSOperation {
	/**
	 * Tells whether the operation serves a websocket connection request (an HTTP upgrade request).
	 * @param requestHeaderReader the header of the upgrade request.
	 */
	boolean acceptsRequest(RequestHeaderReader requestHeaderReader) throws Exception;

	/**
	 * Processes a message that a client sent on the connection.
	 * @param message the message; UTF-8 text for a text message.
	 * @param text true for a text message, false for a binary message.
	 * @return the reply, sent back as a message of the same kind, or null for no reply.
	 */
	byte[] processMessage(byte[] message, boolean text) throws Exception;
}
