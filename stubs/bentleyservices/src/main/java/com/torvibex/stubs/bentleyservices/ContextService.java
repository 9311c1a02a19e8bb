/*
 * Checks the Authorization header through Tokens and takes the class name after the fixed prefix.
 * It lists Project or Asset contexts from Accounts, only the user's when rbacOnly is "true", and
 * answers the $skip/$top slice.
 */
package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the vendor's context (project registry) service: pages of the projects or assets
 * ("v2.5/Repositories/BentleyCONNECT--Main/CONNECTEDContext/Project?rbacOnly=true&amp;$skip=0&amp;$top=1000")
 * for the user of the request's token; with rbacOnly only those the user is a member of.
 */
final class ContextService
{
  private static final String PREFIX = "v2.5/Repositories/BentleyCONNECT--Main/CONNECTEDContext/";

  private final Accounts accounts;
  private final Tokens tokens;

  ContextService(Accounts accounts, Tokens tokens)
  {
    this.accounts = accounts;
    this.tokens = tokens;
  }

  void handle(Request request, String path) throws Exception
  {
    String userName = this.tokens.checkAuthorization(request);
    if (userName == null)
    {
      request.sendError(401, "unauthorized", "A valid token is needed");
      return;
    }
    String className = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
    if (!request.getMethod().equals("GET") || !(className.equals("Project") || className.equals("Asset")))
    {
      request.sendError(404, "not_found", "No such class");
      return;
    }
    Map<String, String> query = request.getQuery();
    boolean rbacOnly = "true".equalsIgnoreCase(query.get("rbacOnly"));
    List<DataKey> contexts = this.accounts.listContexts(className, rbacOnly ? userName : null);
    int skip = Math.max(0, Integer.parseInt(query.getOrDefault("$skip", "0")));
    int top = Math.max(0, Integer.parseInt(query.getOrDefault("$top", "1000")));
    List<DataKey> page = contexts.subList(Math.min(skip, contexts.size()), Math.min(skip + top, contexts.size()));
    DataKey answer = new DataKey("", "");
    JSON.setArrayListValue(answer, "instances", page);
    request.sendJSON(200, answer);
  }
}
