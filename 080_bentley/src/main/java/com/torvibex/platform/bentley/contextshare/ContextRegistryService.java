/*
 * Lists the projects visible to an access token. The service URL chooses the API version, version
 * 2 for the three api.bentley.com project prefixes and version 1 otherwise. listProjects then
 * pages through that version's endpoint 1000 entries at a time, up to 10000 entries. Every entry
 * is wrapped in the matching project class and logged. The authorization header is rebuilt from
 * the current type and token on each listing.
 */
package com.torvibex.platform.bentley.contextshare;

import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 * Utility class to access the Bentley Context Registry Service.
 *    
 */
public class ContextRegistryService {
   // Path parts of the version 1 service
   public static String SERVICE_VERSION    = "v2.5";
   public static String SERVICE_REPOSITORY = "BentleyCONNECT";
   public static String SERVICE_SCHEMA     = "CONNECTEDContext";
   
   /**
    * Service URLs starting with any of these three prefixes use the version 2 API.
    */
   public static final String V2_SERVICE_URL     = "https://api.bentley.com/projects/";
   public static final String V2_SERVICE_URL_QA  = "https://qa-api.bentley.com/projects/";
   public static final String V2_SERVICE_URL_DEV = "https://dev-api.bentley.com/projects/";
   
   private int apiVersion;
   private String serviceUrl;
   private String authenticationType;
   private String accessToken;
   private HTTPDownloader downloader;
   
   public ContextRegistryService(String serviceUrl, String accessToken) {
      setServiceURL(serviceUrl);
      authenticationType = "Token";
      this.accessToken = accessToken;
      
      downloader = new HTTPDownloader();
   }

   public static int getApiVersionFromServiceURL(String serviceUrl) {
      if (serviceUrl != null) {
         if (Strings.startsWith(serviceUrl, V2_SERVICE_URL)) {
            return 2;
         }
         else if (Strings.startsWith(serviceUrl, V2_SERVICE_URL_QA)) {
            return 2;
         }
         else if (Strings.startsWith(serviceUrl, V2_SERVICE_URL_DEV)) {
            return 2;
         }
      }
      
      // Default API version
      return 1;
   }
   
   public String getServiceURL() {
      return serviceUrl;
   }
   
   /**
    * The version field is assigned only here, which keeps it in step with the URL; the constructor
    * also goes through this method.
    */
   public void setServiceURL(String serviceUrl) {
      this.serviceUrl = serviceUrl;
      this.apiVersion = getApiVersionFromServiceURL(serviceUrl);
   }
   
   public String getAuthenticationType() {
      return authenticationType;
   }
   
   public void setAuthenticationType(String authenticationType) {
      this.authenticationType = authenticationType;
   }
   
   public String getAccessToken() {
      return accessToken;
   }
   
   public void setAccessToken(String accessToken) {
      this.accessToken = accessToken;
   }

   public ArrayList<ContextRegistryProject> listProjects() throws Exception {
      Message.print("ContextRegistryService", "Listing reality data instances");
      
      if (apiVersion == 1) {
         ArrayList<ContextRegistryProject> projectList = new ArrayList<ContextRegistryProject>();

         int skipCount = 0;
         Properties headers = new Properties();
         Properties outHeaders = new Properties();
   
         // With the constructor defaults the header reads "Token " followed by the access token.
         headers.setProperty("Authorization", authenticationType + " " + accessToken);
         
         while (true) {
            String url = serviceUrl+SERVICE_VERSION+"/Repositories/"+SERVICE_REPOSITORY+"--Main" +
               "/"+SERVICE_SCHEMA+"/Project?rbacOnly=true" +
               "&$skip=" + skipCount +
               "&$top=" + 1000;
            
            outHeaders.clear();
            // waitFor blocks until the asynchronous download finishes, so pages are fetched one
            // after another.
            DataKey projectListData = (DataKey) downloader.downloadAsync("GET", url, headers, null, outHeaders, "JSON").waitFor();
            
            int projectCountInPage = 0;
            
            if (projectListData != null) {
               // Every child of the response root becomes a project, with no filtering by class.
               for (DataKey projectData : projectListData.listChildren()) {
                  projectList.add(new ContextRegistryProjectV1(projectData));
                  
                  projectCountInPage++;
               }
            }

            // For 2500 projects, pages of 1000, 1000 and 500 are read, and the short last page
            // ends the loop. Ten full pages reach the 10000 limit.
            if (projectCountInPage != 1000 || projectList.size() >= 10000) {
               break;
            }
            
            skipCount += 1000;
         }
         
         for (ContextRegistryProject project : projectList) {
            project.printInfo();
         }
         
         return projectList;
      }
      else if (apiVersion == 2) {
         ArrayList<ContextRegistryProject> projectList = new ArrayList<ContextRegistryProject>();
         
         int pageSize = 1000;
         int skipCount = 0;
         Properties headers = new Properties();
         Properties outHeaders = new Properties();
         
         headers.setProperty("Authorization", authenticationType + " " + accessToken);
         
         while (true) {
            String url = serviceUrl+"?rbacOnly=true" +
               "&$skip=" + skipCount +
               "&$top=" + pageSize;
            
            outHeaders.clear();
            DataKey projectListData = (DataKey) downloader.downloadAsync("GET", url, headers, null, outHeaders, "JSON2").waitFor();
            
            int projectCountInPage = 0;
            // Projects are read from the "projects" array of the "JSON2" response. A missing array
            // counts as an empty page and ends the loop.
            DataKey[] projectDataArray = JSON.getArrayValue(projectListData, "projects");
            
            if (projectDataArray != null) {
               for (DataKey projectData : projectDataArray) {
                  projectList.add(new ContextRegistryProjectV2(projectData));
                  
                  projectCountInPage++;
               }
            }
            
            if (projectCountInPage != pageSize || projectList.size() >= 10000) {
               break;
            }
            
            skipCount += pageSize;
         }
         
         for (ContextRegistryProject project : projectList) {
            project.printInfo();
         }
         
         return projectList;
      }
      else {
         Message.printError("ContextRegistryService", null, "Invalid API version " + apiVersion);
         return new ArrayList<ContextRegistryProject>(0);
      }
   }
}
