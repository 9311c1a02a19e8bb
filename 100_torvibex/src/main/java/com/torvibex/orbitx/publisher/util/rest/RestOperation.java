/*
 * A handler that RestRouter calls with the captured path groups as parameters; a null result
 * becomes a 204 reply.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class RestOperation {

   public abstract Response handleRequest( RequestHeaderReader header, HTTPQuery query, String[] parameters, InputStream input, OutputStream output ) throws Exception;

}
