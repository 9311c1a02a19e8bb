/*
 * A GET to authorize shows a form that carries the request's parameters in hidden fields. Its POST
 * checks the password and stores a Grant under a random code, then redirects to the local address.
 * A POST to token removes the code, so each code is traded at most once. It checks the expiry,
 * client, redirect, and that the SHA-256 of the verifier matches the challenge, then stores the
 * grant under a new refresh token. Refresh tokens are looked up, not removed, so one can be used
 * again. Each map is guarded by its own lock because handle is not synchronized.
 */
package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the vendor's identity service (its "/connect" endpoints): "authorize" shows a
 * sign-in page and sends the browser back to the application's local redirect address with a
 * code; "token" trades the code (with its proof key, PKCE S256) or a refresh token for tokens.
 */
final class IdentityService
{
  /** How long a code may wait to be traded, in milliseconds. */
  private static final long CODE_LIFETIME = 120_000;

  private final Accounts accounts;
  private final Tokens tokens;
  private final Map<String, Grant> codes = new HashMap<String, Grant>();
  private final Map<String, Grant> refreshTokens = new HashMap<String, Grant>();

  /* What a code or a refresh token stands for. */
  private static final class Grant
  {
    DataKey user;
    String clientId;
    String redirectUri;
    String codeChallenge;
    String scope;
    long expiry;
  }

  IdentityService(Accounts accounts, Tokens tokens)
  {
    this.accounts = accounts;
    this.tokens = tokens;
  }

  void handle(Request request, String path) throws Exception
  {
    if (path.equals("authorize"))
      authorize(request);
    else if (path.equals("token") && request.getMethod().equals("POST"))
      token(request);
    else
      request.sendError(404, "not_found", "No such endpoint");
  }

  /* The sign-in page (GET) and its answer (POST). */
  private void authorize(Request request) throws Exception
  {
    Map<String, String> parameters = request.getMethod().equals("POST") ? request.getForm() : request.getQuery();
    String redirectUri = parameters.get("redirect_uri");
    if (!"code".equals(parameters.get("response_type")) || parameters.get("client_id") == null || !isLocal(redirectUri) ||
        parameters.get("code_challenge") == null || !"S256".equals(parameters.get("code_challenge_method")))
    {
      request.send(400, "text/plain; charset=utf-8", "Bad sign-in request: a code request with a local redirect_uri and an S256 code_challenge is needed".getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (request.getMethod().equals("GET"))
    {
      sendPage(request, 200, parameters, null);
      return;
    }
    DataKey user = this.accounts.checkPassword(parameters.get("userName"), parameters.get("password"));
    if (user == null)
    {
      Message.print("IdentityService", "Sign-in of '" + parameters.get("userName") + "' refused");
      sendPage(request, 401, parameters, "Wrong user name or password.");
      return;
    }
    Grant grant = new Grant();
    grant.user = user;
    grant.clientId = parameters.get("client_id");
    grant.redirectUri = redirectUri;
    grant.codeChallenge = parameters.get("code_challenge");
    grant.scope = parameters.get("scope");
    grant.expiry = System.currentTimeMillis() + CODE_LIFETIME;
    String code = this.tokens.randomText(24);
    synchronized (this.codes)
    {
      this.codes.put(code, grant);
    }
    Message.print("IdentityService", "Sign-in of '" + user.getValue() + "' granted");
    String state = parameters.get("state");
    request.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code) +
        ((state == null) ? "" : "&state=" + encode(state)));
  }

  /* Trades a code or a refresh token for tokens. */
  private void token(Request request) throws Exception
  {
    Map<String, String> form = request.getForm();
    String grantType = form.get("grant_type");
    Grant grant;
    String refreshToken;
    if ("authorization_code".equals(grantType))
    {
      synchronized (this.codes)
      {
        grant = this.codes.remove(form.get("code"));
      }
      if (grant == null || grant.expiry < System.currentTimeMillis() || !grant.clientId.equals(form.get("client_id")) ||
          !grant.redirectUri.equals(form.get("redirect_uri")) || !grant.codeChallenge.equals(challengeOf(form.get("code_verifier"))))
      {
        request.sendError(400, "invalid_grant", "The code is unknown, expired, or not for this client, redirect or proof key");
        return;
      }
      refreshToken = this.tokens.randomText(32);
      synchronized (this.refreshTokens)
      {
        this.refreshTokens.put(refreshToken, grant);
      }
    }
    else if ("refresh_token".equals(grantType))
    {
      refreshToken = form.get("refresh_token");
      synchronized (this.refreshTokens)
      {
        grant = this.refreshTokens.get(refreshToken);
      }
      if (grant == null || !grant.clientId.equals(form.get("client_id")))
      {
        request.sendError(400, "invalid_grant", "The refresh token is unknown or not for this client");
        return;
      }
    }
    else
    {
      request.sendError(400, "unsupported_grant_type", "Unsupported grant type '" + grantType + "'");
      return;
    }
    DataKey answer = new DataKey("", "");
    answer.addChild(new DataKey("access_token", this.tokens.issue(grant.user, grant.clientId, grant.scope)));
    answer.addChild(new DataKey("id_token", this.tokens.issue(grant.user, grant.clientId, "openid")));
    answer.addChild(new DataKey("refresh_token", refreshToken));
    answer.addChild(new DataKey("token_type", "Bearer"));
    answer.addChild(new DataKey("expires_in", Long.toString(Tokens.LIFETIME)));
    request.sendJSON(200, answer);
  }

  /* Only addresses on this machine may receive codes. */
  private static boolean isLocal(String redirectUri)
  {
    try
    {
      URI uri = new URI(redirectUri);
      String host = uri.getHost();
      return "http".equals(uri.getScheme()) && host != null &&
          (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]"));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static String challengeOf(String verifier) throws Exception
  {
    if (verifier == null)
      return "";
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
  }

  /* The sign-in form; the request's parameters go back in hidden fields. */
  private static void sendPage(Request request, int status, Map<String, String> parameters, String error) throws Exception
  {
    StringBuilder page = new StringBuilder("<html><head><title>Sign in</title></head><body><h1>Sign in</h1>");
    if (error != null)
      page.append("<p>").append(escape(error)).append("</p>");
    page.append("<form method=\"post\" action=\"authorize\">");
    for (String name : new String[] { "response_type", "client_id", "redirect_uri", "scope", "state", "code_challenge", "code_challenge_method" })
      if (parameters.get(name) != null)
        page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(parameters.get(name))).append("\">");
    page.append("<p>User name <input name=\"userName\"></p><p>Password <input type=\"password\" name=\"password\"></p>");
    page.append("<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>");
    request.send(status, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String encode(String value)
  {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
