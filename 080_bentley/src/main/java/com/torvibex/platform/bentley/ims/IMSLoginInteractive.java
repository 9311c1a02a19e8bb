package com.torvibex.platform.bentley.ims;

import com.torvibex.tool.message.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Signs the user in through the system browser: the authorization code flow with a proof key
 * (PKCE). The identity service's "/authorize" page asks for the user's sign-in and sends the
 * browser back to the redirect address, where this class listens for the code; the code is then
 * traded for the tokens at "/token".
 */
public class IMSLoginInteractive extends IMSLogin {
   /** How long the user may take to sign in, in seconds. */
   private static final int LOGIN_TIMEOUT = 300;

   private String redirectURI;

   /**
    * @param imsServiceURL the address of the identity service (its "/authorize" and "/token" follow it)
    * @param clientId the client identifier of the application
    * @param redirectURI the local address the browser is sent back to (http, with host and port)
    * @param scopes the scopes asked for, separated by spaces
    */
   public IMSLoginInteractive(String imsServiceURL, String clientId, String redirectURI, String scopes) {
      super(imsServiceURL, clientId, scopes);
      this.redirectURI = redirectURI;
   }

   /**
    * Opens the sign-in page and waits for the user to sign in.
    *
    * @return true once the tokens are stored; false when the sign-in was refused, timed out or
    *         the token service failed
    */
   @Override
   public boolean doLogin() throws Exception {
      /* The state and the proof key of this sign-in. */
      SecureRandom random = new SecureRandom();
      String state = randomText(random, 16);
      String codeVerifier = randomText(random, 32);
      String codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));

      /* Listen where the browser comes back. */
      URI redirect = new URI(redirectURI);
      CompletableFuture<Map<String, String>> answer = new CompletableFuture<Map<String, String>>();
      HttpServer server = HttpServer.create(new InetSocketAddress(redirect.getHost(), redirect.getPort()), 0);
      server.createContext(redirect.getPath(), exchange -> answerRedirect(exchange, answer));
      server.start();

      try {
         /* Send the user to the sign-in page. */
         String authorizeURL = imsServiceURL + "/authorize?response_type=code" +
               "&client_id=" + encode(clientId) +
               "&redirect_uri=" + encode(redirectURI) +
               "&scope=" + encode(scopes) +
               "&state=" + state +
               "&code_challenge=" + codeChallenge +
               "&code_challenge_method=S256";
         Message.print("IMSLoginInteractive", "Opening the sign-in page of '" + imsServiceURL + "'");
         openBrowser(authorizeURL);

         Map<String, String> result;
         try {
            result = answer.get(LOGIN_TIMEOUT, TimeUnit.SECONDS);
         }
         catch (TimeoutException e) {
            Message.printError("IMSLoginInteractive", "No sign-in within " + LOGIN_TIMEOUT + " seconds");
            return false;
         }

         /* Check the answer belongs to this sign-in. */
         if (!state.equals(result.get("state"))) {
            Message.printError("IMSLoginInteractive", "The sign-in answer has another state, it is ignored");
            return false;
         }
         String code = result.get("code");
         if (code == null) {
            Message.printError("IMSLoginInteractive", "The sign-in was refused: " + result.get("error"));
            return false;
         }

         /* Trade the code for the tokens. */
         String body = "grant_type=authorization_code" +
               "&code=" + encode(code) +
               "&redirect_uri=" + encode(redirectURI) +
               "&client_id=" + encode(clientId) +
               "&code_verifier=" + codeVerifier;
         synchronized (threadLock) {
            return callTokenService(body, null);
         }
      }
      finally {
         server.stop(0);
      }
   }

   /**
    * Trades the refresh token for a new access token.
    *
    * @return false when there is no refresh token or the token service refused
    */
   @Override
   protected boolean refreshAccessToken() {
      if (refreshToken == null) {
         Message.print("IMSLoginInteractive", "No refresh token, the access token is not refreshed");
         return false;
      }
      try {
         return callTokenService("grant_type=refresh_token" +
               "&refresh_token=" + encode(refreshToken) +
               "&client_id=" + encode(clientId), null);
      }
      catch (Exception e) {
         Message.printError("IMSLoginInteractive", e, "Error while refreshing the access token");
         return false;
      }
   }

   /**
    * Shows the sign-in page to the user: in the system browser, or else as an address to open.
    *
    * @param url the address of the sign-in page
    * @throws Exception when the browser cannot be started
    */
   protected void openBrowser(String url) throws Exception {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
         Desktop.getDesktop().browse(new URI(url));
      }
      else {
         Message.print("IMSLoginInteractive", "Open this address in a browser to sign in: " + url);
      }
   }

   /* Takes the parameters of the redirect and tells the user the browser may be closed. */
   private static void answerRedirect(HttpExchange exchange, CompletableFuture<Map<String, String>> answer) {
      try {
         Map<String, String> parameters = new HashMap<String, String>();
         String query = exchange.getRequestURI().getRawQuery();
         if (query != null) {
            for (String pair : query.split("&")) {
               int idx = pair.indexOf('=');
               if (idx > 0) {
                  parameters.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
               }
            }
         }
         String text = parameters.containsKey("code") ? "You are signed in. You can close this window."
               : "The sign-in failed. You can close this window.";
         byte[] page = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
         exchange.sendResponseHeaders(200, page.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
         }
         answer.complete(parameters);
      }
      catch (Exception e) {
         Message.printError("IMSLoginInteractive", e, "Error while reading the sign-in answer");
      }
      finally {
         exchange.close();
      }
   }

   private static String randomText(SecureRandom random, int byteCount) {
      byte[] bytes = new byte[byteCount];
      random.nextBytes(bytes);
      return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
   }

   private static String encode(String value) {
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }
}
