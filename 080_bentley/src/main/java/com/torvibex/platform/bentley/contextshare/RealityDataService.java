package com.torvibex.platform.bentley.contextshare;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.AsyncValueLoader;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 * Utility class to access the reality data service of a project (version 1 layout: instances of
 * class RealityData in the schema S3MX of the repository "S3MXECPlugin--PROJECT").
 *    
 */
public class RealityDataService {
   // Path parts of the version 1 service
   public static String SERVICE_VERSION    = "v2.5";
   public static String SERVICE_REPOSITORY = "S3MXECPlugin";
   public static String SERVICE_SCHEMA     = "S3MX";

   private String serviceUrl;
   private String accessToken;
   private AsyncValueLoader<String> accessTokenLoader;
   private HTTPDownloader downloader;

   /**
    * @param serviceUrl the address of the reality data service
    * @param accessToken the security token, or null when a token loader gives it
    */
   public RealityDataService(String serviceUrl, String accessToken) {
      this.serviceUrl = serviceUrl;
      this.accessToken = accessToken;
      this.accessTokenLoader = null;
      downloader = new HTTPDownloader();
   }

   /**
    * Sets the loader that gives the token for each request (renewing it when it has aged).
    */
   public void setAccessTokenLoader(AsyncValueLoader<String> accessTokenLoader) {
      this.accessTokenLoader = accessTokenLoader;
   }

   /**
    * Returns the token the requests use: the loader's when one is set.
    */
   public String getAccessToken() {
      if (accessTokenLoader != null) {
         accessToken = accessTokenLoader.getValue();
      }
      return accessToken;
   }

   /**
    * Sets the token of the requests; it replaces the token loader.
    */
   public void setAccessToken(String accessToken) {
      this.accessToken = accessToken;
      this.accessTokenLoader = null;
   }

   /**
    * Gets one reality data of a project.
    *
    * @return the reality data, or null when the project has none with this id
    * @throws Exception when the service fails
    */
   public RealityDataInstance getRealityData(String projectId, String realityDataId) throws Exception {
      Properties outHeaders = new Properties();
      DataKey answer = (DataKey) request("GET", realityDataURL(projectId) + "/" + realityDataId, null, outHeaders);
      int responseCode = HTTPDownloader.getResponseCode(outHeaders);
      if (responseCode == 404) {
         Message.print("RealityDataService", "No reality data '" + realityDataId + "' in project '" + projectId + "'");
         return null;
      }
      check(responseCode, answer, "getting reality data '" + realityDataId + "'");
      DataKey instance = (answer == null) ? null : answer.getChild("instances");
      return (instance == null) ? null : new RealityDataInstance(1, instance);
   }

   /**
    * Lists the reality data of a project, in pages of 1000 up to 10000.
    *
    * @param type the type of the reality data to list ("all" for every type)
    * @throws Exception when the service fails
    */
   public ArrayList<RealityDataInstance> listRealityData(String projectId, String type) throws Exception {
      Message.print("RealityDataService", "Listing reality data of project '" + projectId + "', type '" + type + "'");
      ArrayList<RealityDataInstance> list = new ArrayList<RealityDataInstance>();
      String filter = type.equals("all") ? "" : "&$filter=" + URLEncoder.encode("Type eq '" + type + "'", StandardCharsets.UTF_8);
      int skipCount = 0;
      while (true) {
         String url = realityDataURL(projectId) + "?$skip=" + skipCount + "&$top=1000" + filter;
         Properties outHeaders = new Properties();
         DataKey answer = (DataKey) request("GET", url, null, outHeaders);
         check(HTTPDownloader.getResponseCode(outHeaders), answer, "listing reality data");

         int countInPage = 0;
         if (answer != null) {
            for (DataKey instance : answer.getChildren("instances")) {
               list.add(new RealityDataInstance(1, instance));
               countInPage++;
            }
         }
         // Stops on a short page or at 10000 reality data.
         if (countInPage != 1000 || list.size() >= 10000) {
            break;
         }
         skipCount += 1000;
      }
      return list;
   }

   /**
    * Creates a reality data in a project.
    *
    * @param instance the reality data to create (see RealityDataInstance.create)
    * @return the reality data as created, with its id; null when the service refused it
    * @throws Exception when the service cannot be reached
    */
   public RealityDataInstance createRealityData(String projectId, RealityDataInstance instance) throws Exception {
      Properties outHeaders = new Properties();
      DataKey answer = (DataKey) request("POST", realityDataURL(projectId), instance.getDetails(), outHeaders);
      int responseCode = HTTPDownloader.getResponseCode(outHeaders);
      if (!HTTPResponse.isSuccess(responseCode) || answer == null) {
         Message.printError("RealityDataService", "The reality data was not created: http " + responseCode + " " + errorOf(answer));
         return null;
      }
      DataKey created = answer.getChildWithPath("changedInstance/instanceAfterChange");
      return (created == null) ? null : new RealityDataInstance(1, created);
   }

   /**
    * Gets the key to the files of a reality data.
    *
    * @param writeAccess true for read and write access, false for read access
    * @throws Exception when the service fails or gives no key
    */
   public FileAccessKey getRealityDataFileAccessKey(String projectId, String realityDataId, boolean writeAccess) throws Exception {
      String url = realityDataURL(projectId) + "/" + realityDataId + "/FileAccess.FileAccessKey" +
            "?$filter=Permissions+eq+'" + (writeAccess ? "Write" : "Read") + "'";
      Properties outHeaders = new Properties();
      DataKey answer = (DataKey) request("GET", url, null, outHeaders);
      check(HTTPDownloader.getResponseCode(outHeaders), answer, "getting the file access key of '" + realityDataId + "'");
      DataKey urlKey = (answer == null) ? null : answer.getChildWithPath("instances/properties/Url");
      String keyURL = (urlKey == null) ? null : urlKey.getValue();
      if (keyURL == null) {
         throw new RuntimeException("RealityDataService : No file access key for reality data '" + realityDataId + "'");
      }
      return new FileAccessKey(keyURL, getSignatureExpiry(keyURL));
   }

   /**
    * Sets the "Authoring" property of a reality data.
    *
    * @return true when the service changed it
    * @throws Exception when the service cannot be reached
    */
   public boolean setRealityDataAuthoring(String projectId, String realityDataId, boolean authoring) throws Exception {
      DataKey change = new DataKey("instance", "");
      change.addChild(new DataKey("instanceId", realityDataId));
      change.addChild(new DataKey("className", "RealityData"));
      change.addChild(new DataKey("schemaName", SERVICE_SCHEMA));
      change.addChild(new DataKey("properties", "")).addChild(new DataKey("Authoring", Boolean.toString(authoring)));
      Properties outHeaders = new Properties();
      DataKey answer = (DataKey) request("POST", realityDataURL(projectId) + "/" + realityDataId, change, outHeaders);
      int responseCode = HTTPDownloader.getResponseCode(outHeaders);
      if (!HTTPResponse.isSuccess(responseCode)) {
         Message.printError("RealityDataService", "Authoring of '" + realityDataId + "' not set: http " + responseCode + " " + errorOf(answer));
         return false;
      }
      return true;
   }

   private String realityDataURL(String projectId) {
      // The service address is joined with a "/" whether or not it ends with one.
      String base = serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
      return base + SERVICE_VERSION + "/Repositories/" + SERVICE_REPOSITORY + "--" + projectId + "/" + SERVICE_SCHEMA + "/RealityData";
   }

   /* Sends a request with the token; a body is the instance, sent as {"instance": ...}. */
   private Object request(String method, String url, DataKey instance, Properties outHeaders) throws Exception {
      Properties headers = new Properties();
      headers.setProperty("Authorization", "Token " + getAccessToken());
      byte[] body = null;
      if (instance != null) {
         DataKey wrapper = new DataKey("", "");
         DataKey instanceKey = wrapper.addChild(new DataKey("instance", ""));
         for (DataKey child : instance.listChildren()) {
            instanceKey.addChild(child);
         }
         headers.setProperty("Content-Type", "application/json");
         body = JSON.encode(wrapper).getBytes(StandardCharsets.UTF_8);
      }
      return downloader.download(method, url, headers, body, outHeaders, "JSON");
   }

   private static void check(int responseCode, DataKey answer, String what) {
      if (!HTTPResponse.isSuccess(responseCode)) {
         throw new RuntimeException("RealityDataService : Error while " + what + ": http " + responseCode + " " + errorOf(answer));
      }
   }

   private static String errorOf(DataKey answer) {
      return (answer == null) ? "" : answer.getChildValue("errorMessage", "");
   }

   /* The expiry ("se", ISO 8601) of a shared access signature address, in seconds. */
   private static double getSignatureExpiry(String keyURL) {
      int idx = keyURL.indexOf('?');
      if (idx >= 0) {
         for (String pair : keyURL.substring(idx + 1).split("&")) {
            if (pair.startsWith("se=")) {
               return Instant.parse(URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8)).toEpochMilli() / 1000.0;
            }
         }
      }
      throw new RuntimeException("RealityDataService : The file access key has no expiry '" + keyURL + "'");
   }
}
