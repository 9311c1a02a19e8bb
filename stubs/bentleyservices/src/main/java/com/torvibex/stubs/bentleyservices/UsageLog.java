/*
 * Handles the "usage" endpoint in memory: each request is first checked for a token user, then
 * POST validates and appends an entry numbered by list size plus one, and GET returns only that
 * user's entries; handle is synchronized so concurrent posts never share an id.
 */
package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the vendor's usage logging service: POST "usage" with a JSON entry (productId,
 * productName, productVersion, time) logs a use of a product by the user of the request's token;
 * GET "usage" gives that user's entries back. Entries are kept while the stand-in runs.
 */
final class UsageLog
{
  private final Tokens tokens;
  private final List<DataKey> entries = new ArrayList<DataKey>();

  UsageLog(Tokens tokens)
  {
    this.tokens = tokens;
  }

  synchronized void handle(Request request, String path) throws Exception
  {
    String userName = this.tokens.checkAuthorization(request);
    if (userName == null)
    {
      request.sendError(401, "unauthorized", "A valid token is needed");
      return;
    }
    if (!path.equals("usage"))
    {
      request.sendError(404, "not_found", "No such endpoint");
      return;
    }
    DataKey answer = new DataKey("", "");
    if (request.getMethod().equals("POST"))
    {
      DataKey usage = request.getJSON();
      String productId = (usage == null) ? null : usage.getChildValue("productId", null);
      if (productId == null || !productId.matches("[0-9]+") || usage.getChildValue("productVersion", null) == null)
      {
        request.sendError(400, "bad_request", "A usage entry needs a numeric productId and a productVersion");
        return;
      }
      DataKey entry = new DataKey("entries", "");
      entry.addChild(new DataKey("id", Integer.toString(this.entries.size() + 1)));
      entry.addChild(new DataKey("user", userName).setValueType(9));
      entry.addChild(new DataKey("productId", productId));
      entry.addChild(new DataKey("productName", usage.getChildValue("productName", "")).setValueType(9));
      entry.addChild(new DataKey("productVersion", usage.getChildValue("productVersion", "")).setValueType(9));
      entry.addChild(new DataKey("time", usage.getChildValue("time", "")));
      entry.addChild(new DataKey("received", Instant.now().toString()));
      this.entries.add(entry);
      Message.print("UsageLog", "Logged product " + productId + " version " + usage.getChildValue("productVersion", "") + " for '" + userName + "'");
      answer.addChild(new DataKey("id", entry.getChildValue("id", "")));
      request.sendJSON(201, answer);
    }
    else if (request.getMethod().equals("GET"))
    {
      List<DataKey> mine = new ArrayList<DataKey>();
      for (DataKey entry : this.entries)
        if (userName.equals(entry.getChildValue("user", null)))
          mine.add(entry);
      JSON.setArrayListValue(answer, "entries", mine);
      request.sendJSON(200, answer);
    }
    else
    {
      request.sendError(405, "not_allowed", "Method " + request.getMethod() + " not allowed here");
    }
  }
}
