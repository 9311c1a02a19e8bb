/*
 * Base for OAuth-style logins that keeps the current tokens. Subclasses implement doLogin and
 * refreshAccessToken, and they reach the service through callTokenService. That method POSTs a
 * form body to the service's /token path and, on success, stores the returned tokens and the time
 * of the request. getAccessToken uses that state under a lock, refreshing when under three minutes
 * remain before expiry.
 */
package com.torvibex.platform.bentley.ims;

import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.message.Message;

import java.util.Properties;

public abstract class IMSLogin {

  protected String     imsServiceURL;
  protected String     clientId;
  protected String     scopes;
  protected HTTPDownloader httpClient;
  /**
   * Taken by getAccessToken around the expiry check and the refresh.
   */
  protected Object     threadLock;

  protected String accessToken;
  protected JsonWebToken accessTokenJWT;
  protected String refreshToken;
  protected String idToken;
  protected String tokenType;
  /**
   * tokenRequestedAt plus tokenExpiresIn gives the expiry, compared against Times.currentTime().
   */
  protected double tokenExpiresIn;
  protected double tokenRequestedAt;

  public IMSLogin(String imsServiceURL, String clientId, String scopes) {
    this.imsServiceURL = imsServiceURL;
    this.clientId      = clientId;
    this.scopes        = scopes;
    this.httpClient    = new HTTPDownloader();
    this.threadLock    = new Object();
    accessToken        = null;
    accessTokenJWT     = null;
    refreshToken       = null;
    idToken            = null;
    tokenType          = null;
    tokenExpiresIn     = 0d;
    tokenRequestedAt   = 0d;
  }

  public String getClientId() {
    return clientId;
  }

  public String getAccessTokenType() {
    return tokenType;
  }

  /**
   * Returns null until a token call has succeeded. Requested at 1000 with expires_in 3600, expiry
   * is 4600, and at time 4421 the check 4421+180 > 4600 triggers a refresh. The refresh result is
   * ignored, so a failed refresh returns whatever accessToken then holds.
   */
  public String getAccessToken() {
    synchronized(threadLock) {
      if (accessToken == null)
        return null;
      if (Times.currentTime()+3*60d > tokenRequestedAt+tokenExpiresIn)
        refreshAccessToken();
      return accessToken;
    }
  }

  /**
   * Called only for its refresh side effect, so the parsed token matches the refreshed access
   * token.
   */
  public JsonWebToken getAccessTokenJWT() {
    getAccessToken();
    return accessTokenJWT;
  }

  public abstract boolean doLogin() throws Exception;

  protected abstract boolean refreshAccessToken();

  /**
   * The body is sent as ASCII, and the authorization value gets "Basic " prepended, so callers
   * pass the encoded credentials; null sends no Authorization header. A non-success code returns
   * false and leaves all token fields unchanged.
   */
  protected boolean callTokenService(String tokenRequestBody, String tokenRequestHeaderValue_authorization) throws Exception {

    Properties requestHeader = new Properties();
    requestHeader.setProperty("Content-Type", "application/x-www-form-urlencoded");
    if (tokenRequestHeaderValue_authorization != null)
      requestHeader.setProperty("Authorization", "Basic "+tokenRequestHeaderValue_authorization);

    Properties responseHeader = new Properties();
    byte[] postData = tokenRequestBody.getBytes(Strings.CHARSET_ASCII);

    // Taken before the request, so network delay makes the computed expiry early, never late.
    double tokenRequestTime = Times.currentTime();
    Object tokenResponseContent = httpClient.download("POST", imsServiceURL+"/token", requestHeader, postData, responseHeader, "JSON");
    int tokenResponseCode = HTTPDownloader.getResponseCode(responseHeader);
    Message.print("IMSLogin", "Token service http response code: "+tokenResponseCode);
    if (HTTPResponse.isSuccess(tokenResponseCode) == false) {
      Message.print("IMSLogin", "Failed request to the token service, http error "+tokenResponseCode);
      return false;
    } else {
      DataKey dk = (DataKey)tokenResponseContent;
      Message.print("IMSLogin", "Token response values:");
      for (DataKey dkChild : dk.listChildren()) {
        String dkChildName = dkChild.getName();
        String dkChildValue = dkChild.getValue();
        // Token values are secrets and are not written to the log
        if (dkChildName != null && dkChildName.endsWith("_token"))
          dkChildValue = "***";
        else if (dkChildValue.length() > 20)
          dkChildValue = dkChildValue.substring(0, 20)+"...";
        Message.print("IMSLogin", "Response property '"+dkChildName+"' has value '"+dkChildValue+"'");
      }
      // Each field keeps its earlier value when the response lacks that key, so a refresh response
      // without refresh_token keeps the old refresh token.
      accessToken      = dk.getChildValue("access_token", accessToken);
      accessTokenJWT   = JsonWebToken.create(accessToken);
      refreshToken     = dk.getChildValue("refresh_token", refreshToken);
      idToken          = dk.getChildValue("id_token", idToken);
      tokenType        = dk.getChildValue("token_type", tokenType);
      // A missing expires_in falls back to the old value's text, such as "3600.0", which parses
      // back to the same number.
      tokenExpiresIn   = Double.parseDouble(dk.getChildValue("expires_in", ""+tokenExpiresIn));
      tokenRequestedAt = tokenRequestTime;
      // Only presence and length are logged, never the token itself.
      if (refreshToken != null)
        Message.print("IMSLogin", "Have refresh token? "+(refreshToken.length() > 0));
      else
        Message.print("IMSLogin", "No refresh token");
      if (idToken != null)
        Message.print("IMSLogin", "Have id token? "+(idToken.length() > 0));
      else
        Message.print("IMSLogin", "No id token");
      if (accessToken != null)
        Message.print("IMSLogin", "Have access token? "+(accessToken.length() > 0));
      else
        Message.print("IMSLogin", "No access token");
      if (accessToken != null)
        Message.print("IMSLogin", "Access token length is "+accessToken.length());
      Message.print("IMSLogin", "Access token type is '"+tokenType+"'");
      Message.print("IMSLogin", "Access token expires in "+tokenExpiresIn+" seconds");
      return true;
    }

  }

}
