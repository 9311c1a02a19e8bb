package com.torvibex.platform.bentley.connectclient;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The connection client installed on the desktop: it holds the user's sign-in, finds the
 * addresses of the vendor's services ("Buddi" discovery) and hands out security tokens for them.
 * It answers HTTP/JSON requests at the address of the setting "bentley.connectclient.url".
 */
final class ConnectClientNative {
   /** The setting with the address of the connection client. */
   static final String SETTING_URL = "bentley.connectclient.url";

   private static ConnectClientNative instance = null;

   private HTTPDownloader downloader;

   private ConnectClientNative() {
      downloader = new HTTPDownloader();
   }

   /**
    * Returns the one connection client.
    */
   static synchronized ConnectClientNative getInstance() {
      if (instance == null) {
         instance = new ConnectClientNative();
      }
      return instance;
   }

   /**
    * Returns the address of a service by its discovery key, or null when it is unknown.
    */
   String GetBuddiUrl(String keyName) {
      DataKey answer = request("/discovery?name=" + encode(keyName));
      return (answer == null) ? null : answer.getChildValue("url", null);
   }

   /**
    * Returns the version of the connection client, or null when it does not answer.
    */
   String GetClientVersion() {
      DataKey answer = request("/version");
      return (answer == null) ? null : answer.getChildValue("version", null);
   }

   /**
    * Returns the projects of the signed-in user; empty when the client does not answer.
    */
   ArrayList<IProjectInfo> GetProjects() {
      ArrayList<IProjectInfo> projects = new ArrayList<IProjectInfo>();
      DataKey answer = request("/projects");
      if (answer != null) {
         for (DataKey projectInstance : answer.getChildren("instances")) {
            projects.add(new IProjectInfoOnline(projectInstance.getChildValue("className", "Project"), projectInstance));
         }
      }
      return projects;
   }

   /**
    * Returns a security token of the signed-in user for a service, or null when nobody is signed in.
    */
   String GetSerializedDelegateSecurityToken(String serviceUrl) {
      DataKey answer = request("/token?service=" + encode(serviceUrl));
      return (answer == null) ? null : answer.getChildValue("token", null);
   }

   /**
    * Returns the signed-in user, or null when nobody is signed in.
    */
   IUserInfo GetUserInformation() {
      DataKey answer = request("/session");
      if (answer == null || !answer.getChildBooleanValue("signedIn", false)) {
         return null;
      }
      DataKey user = answer.getChild("user");
      return (user == null) ? null : new IUserInfoOnline(user);
   }

   /**
    * Is a user signed in to the connection client?
    */
   boolean IsLoggedIn() {
      DataKey answer = request("/session");
      return (answer != null) && answer.getChildBooleanValue("signedIn", false);
   }

   /* Asks the connection client; null (logged) when it is not set, does not answer or refuses. */
   private DataKey request(String path) {
      String clientURL = Settings.get(SETTING_URL, "").trim();
      if (clientURL.length() == 0) {
         Message.printError("ConnectClientNative", "No connection client, the setting '" + SETTING_URL + "' is not set");
         return null;
      }
      try {
         Properties responseHeaders = new Properties();
         DataKey answer = (DataKey) downloader.download("GET", clientURL + path, new Properties(), null, responseHeaders, "JSON");
         int responseCode = HTTPDownloader.getResponseCode(responseHeaders);
         if (!HTTPResponse.isSuccess(responseCode)) {
            String error = (answer == null) ? null : answer.getChildValue("error", null);
            Message.printError("ConnectClientNative", "The connection client refused '" + path + "': http " + responseCode + " " + error);
            return null;
         }
         return answer;
      }
      catch (Exception e) {
         Message.printError("ConnectClientNative", e, "Error while asking the connection client '" + clientURL + "'");
         return null;
      }
   }

   private static String encode(String value) {
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }
}
