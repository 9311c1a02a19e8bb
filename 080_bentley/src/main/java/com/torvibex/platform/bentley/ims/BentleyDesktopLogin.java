/*
 * Starts interactive desktop logins against an identity service. Callers build a mutable list of
 * extra scopes with scopes(), and a login factory adds the required scopes and joins them with
 * spaces. The factory then decodes a stored client id and runs an interactive login, returning it
 * only when doLogin succeeds. The service URL comes from a setting, and each factory has its own
 * default.
 */
package com.torvibex.platform.bentley.ims;

import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;

import java.util.ArrayList;

public final class BentleyDesktopLogin {

  /**
   * Private, so the class is only used through its static members.
   */
  private BentleyDesktopLogin() {
  }

  public static final String SCOPE_ORBIT_3DM = "orbit-3dm";

  public static final String PREFIX_ORBIT_3DM_ACCESS_TOKEN = "[bi]";

  public static final String  SCOPE_RD_READ   = "realitydata:read";
  public static final String  SCOPE_RD_MODIFY = "realitydata:modify";

  /**
   * Copies the arguments into a new mutable list that addRequiredScopes can append to;
   * scopes(SCOPE_RD_READ) gives ["realitydata:read"], and no arguments gives an empty list.
   */
  public static ArrayList<String> scopes(String ... scopeValues) {
    ArrayList<String> list = new ArrayList<String>();
    for (String scopeElement : scopeValues)
      list.add(scopeElement);
    return list;
  }

  /**
   * Appends missing required scopes in place after the caller's own, skipping any already present,
   * so ["realitydata:read"] becomes ["realitydata:read", "openid", "email", "organization",
   * "offline_access"]; null starts from a new list.
   */
  private static ArrayList<String> addRequiredScopes(ArrayList<String> scopes) {
    if (scopes == null)
      scopes = new ArrayList<String>();
    if (!scopes.contains("openid"))
      scopes.add("openid");
    if (!scopes.contains("email"))
      scopes.add("email");
    if (!scopes.contains("organization"))
      scopes.add("organization");
    if (!scopes.contains("offline_access"))
      scopes.add("offline_access");
    return scopes;
  }

  /** The setting that names the identity service of both logins (the vendor's by default). */
  public static final String IMS_URL_SETTING = "bentley.ims.url";

  /**
   * A non-null caller list is changed in place. A failed login returns null, while exceptions from
   * decoding or doLogin propagate.
   */
  public static IMSLogin desktopLoginProd(ArrayList<String> scopes) throws Exception {
    String IMS_URL     = Settings.get(IMS_URL_SETTING, "https://ims.bentley.com/connect");
    String CLIENT_ID   = "DR0FKjI/JlQlVTUyCvatvLi+7r2t+7Pu4uWTnOHK4YOH/dujv/32gw==";
             CLIENT_ID   = StringEncoder.decode("[sc3:"+CLIENT_ID+"]");
    String REDIRECT_URI = "http://127.0.0.1:33108/login_redirect.html";
    scopes = addRequiredScopes(scopes);
    String SCOPES = Strings.join(scopes, " ");
    IMSLoginInteractive imsLogin = new IMSLoginInteractive(IMS_URL, CLIENT_ID, REDIRECT_URI, SCOPES);
    boolean loginSuccessful = imsLogin.doLogin();
    return loginSuccessful ? imsLogin : null;
  }

  /**
   * Same steps as desktopLoginProd, differing only in the default service URL and the stored
   * client id.
   */
  public static IMSLogin desktopLoginQA(ArrayList<String> scopes) throws Exception {
    String IMS_URL     = Settings.get(IMS_URL_SETTING, "https://qa-ims.bentley.com/connect");
    String CLIENT_ID   = "HwgUKzwjJFQ6R0cyP67n1cSi1NnB2u3K44rqi/mR1sCK";
             CLIENT_ID   = StringEncoder.decode("[sc3:"+CLIENT_ID+"]");
    String REDIRECT_URI = "http://127.0.0.1:33108/login_redirect.html";
    scopes = addRequiredScopes(scopes);
    String SCOPES = Strings.join(scopes, " ");
    IMSLoginInteractive imsLogin = new IMSLoginInteractive(IMS_URL, CLIENT_ID, REDIRECT_URI, SCOPES);
    boolean loginSuccessful = imsLogin.doLogin();
    return loginSuccessful ? imsLogin : null;
  }

}
