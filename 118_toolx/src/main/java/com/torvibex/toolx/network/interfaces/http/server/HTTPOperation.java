package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An operation of the HTTP server: it tells whether it serves a request and writes the response.
 * The {@link HTTPProtocolHandler} asks its operations in reverse order of addition.
 */
public interface HTTPOperation {
	/**
	 * Returns the name of the operation.
	 */
	String getName();

	/**
	 * Tells whether the operation serves a request.
	 * @param requestHeaderReader the request header.
	 * @param httpQuery the query of the request URI.
	 * @param request the value of the REQUEST parameter, or null.
	 */
	boolean acceptsRequest(RequestHeaderReader requestHeaderReader, HTTPQuery httpQuery, String request)
	throws Exception;

	/**
	 * Processes a request: reads its content (if any) and writes the whole response.
	 * @param requestHeaderReader the request header.
	 * @param httpQuery the query of the request URI.
	 * @param request the value of the REQUEST parameter, or null.
	 * @param inputStream the content of the request.
	 * @param outputStream the stream for the response.
	 */
	void processRequest(RequestHeaderReader requestHeaderReader, HTTPQuery httpQuery, String request,
			InputStream inputStream, OutputStream outputStream)
	throws Exception;
}
