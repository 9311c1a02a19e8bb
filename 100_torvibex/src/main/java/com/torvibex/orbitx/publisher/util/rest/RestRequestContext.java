/*
 * A mutable bundle of request parts, so that unwrapping an envelope can swap the method, query
 * parameters and input.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.io.InputStream;
import java.io.OutputStream;

public class RestRequestContext {

   public RequestHeaderReader header;
   public HTTPQuery query;
   public String request;
   public InputStream input;
   public OutputStream output;

}
