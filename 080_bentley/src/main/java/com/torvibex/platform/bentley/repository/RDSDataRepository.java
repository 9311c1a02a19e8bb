/*
 * Repository whose request check always answers false and whose session lookup always returns
 * null, so it takes no HTTP request.
 */
package com.torvibex.platform.bentley.repository;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

public class RDSDataRepository {

  public RDSDataRepository() {
  }

  public boolean acceptsRequest(String uriServicePath) {
    return false;
  }

  public Object getSessionForHttpRequest(String uriServicePath, HTTPQuery httpQuery, RequestHeaderReader httpRequestReader) throws Exception {
    return null;
  }

}
