/*
 * Answers the client endpoints from one shared sign-in state. A POST to "session" checks the
 * password with Accounts and keeps the user, and DELETE clears it. "token" and "projects" answer
 * 401 until someone is signed in. handle is synchronized, so the signed-in user is read and set
 * under one lock. Errors return early; every other path ends in one 200 JSON answer.
 */
package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the connection client installed on the desktop (its "/client" endpoints): it
 * holds one user's sign-in (POST "session" with userName and password, DELETE "session" to sign
 * out), tells who is signed in ("session"), finds the services' addresses ("discovery?name=KEY"),
 * hands out tokens of the signed-in user for a service ("token?service=URL") and lists the
 * user's projects ("projects").
 */
final class ConnectionClient
{
  /** The version the client reports. */
  private static final String VERSION = "1.0";

  private final Accounts accounts;
  private final Tokens tokens;
  private final Map<String, String> discovery;
  private DataKey signedInUser = null;

  ConnectionClient(Accounts accounts, Tokens tokens, Map<String, String> discovery)
  {
    this.accounts = accounts;
    this.tokens = tokens;
    this.discovery = discovery;
  }

  synchronized void handle(Request request, String path) throws Exception
  {
    DataKey answer = new DataKey("", "");
    if (path.equals("version"))
    {
      answer.addChild(new DataKey("version", VERSION).setValueType(9));
    }
    else if (path.equals("discovery"))
    {
      String name = request.getQuery().get("name");
      String url = (name == null) ? null : this.discovery.get(name);
      if (url == null)
      {
        request.sendError(404, "unknown_service", "No service is known as '" + name + "'");
        return;
      }
      answer.addChild(new DataKey("name", name).setValueType(9));
      answer.addChild(new DataKey("url", url));
    }
    else if (path.equals("session") && request.getMethod().equals("POST"))
    {
      Map<String, String> form = request.getForm();
      DataKey user = this.accounts.checkPassword(form.get("userName"), form.get("password"));
      if (user == null)
      {
        Message.print("ConnectionClient", "Sign-in of '" + form.get("userName") + "' refused");
        request.sendError(401, "access_denied", "Wrong user name or password");
        return;
      }
      this.signedInUser = user;
      Message.print("ConnectionClient", "'" + user.getValue() + "' is signed in");
      describeSession(answer);
    }
    else if (path.equals("session") && request.getMethod().equals("DELETE"))
    {
      this.signedInUser = null;
      describeSession(answer);
    }
    else if (path.equals("session"))
    {
      describeSession(answer);
    }
    else if (path.equals("token") || path.equals("projects"))
    {
      if (this.signedInUser == null)
      {
        request.sendError(401, "not_signed_in", "Nobody is signed in to the connection client");
        return;
      }
      if (path.equals("token"))
      {
        String service = request.getQuery().get("service");
        answer.addChild(new DataKey("token", this.tokens.issue(this.signedInUser, (service == null) ? "" : service, null)));
      }
      else
      {
        List<DataKey> projects = this.accounts.listContexts("Project", this.signedInUser.getValue());
        JSON.setArrayListValue(answer, "instances", projects);
      }
    }
    else
    {
      request.sendError(404, "not_found", "No such endpoint");
      return;
    }
    request.sendJSON(200, answer);
  }

  private void describeSession(DataKey answer)
  {
    answer.addChild(new DataKey("signedIn", Boolean.toString(this.signedInUser != null)));
    if (this.signedInUser != null)
      answer.addChild(Accounts.describeUser(this.signedInUser));
  }
}
