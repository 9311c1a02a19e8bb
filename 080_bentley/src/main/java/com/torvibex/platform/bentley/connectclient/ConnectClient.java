/*
 * Static entry point to the Connect Client: URL lookups, client version, security tokens, user
 * info and login state all go to the native singleton. Project lists come two ways. GetProjects
 * pages through the context service over HTTP, using a token from that same native client, and
 * builds a fresh list on each call. GetProjectsOld keeps the native client's list in a static
 * field until a refresh is asked for. FindProject searches the HTTP result.
 */
package com.torvibex.platform.bentley.connectclient;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;

public class ConnectClient {
   public static String ENV_DEVELOPMENT;
   public static String ENV_QA;
   public static String ENV_PERF_TEST;
   public static String ENV_PRODUCTION;
   public static String ENV_PROD_STAGING;
   
   //Cached list of projects
   private static ArrayList<IProjectInfo> projects = null;
   
   private ConnectClient() {
   }

   public static String GetBuddiUrl(String keyName) {
      return ConnectClientNative.getInstance().GetBuddiUrl(keyName);
   }
   
   public static String GetClientVersion() {
      return ConnectClientNative.getInstance().GetClientVersion();
   }
   
   /**
    * Appends matching contexts to projectList page by page. A count of 0 or less means at most
    * 10000 are fetched.
    */
   private static void listContexts(String className, ArrayList<IProjectInfo> projectList, int count) throws Exception {
      int maxCount = count;
   
      if (maxCount <= 0) {
         maxCount = 10000;
      }
      
      Message.print("ConnectClient", "Listing contexts of type '" + className + "' (rbacOnly), max " + maxCount);
      
      String contextServiceURL = ConnectClient.GetBuddiUrl("CONNECTEDContextService.URL");
      int skipCount = 0;
      int top = 1000;

      // The page size is the smaller of maxCount and 1000: a count of 250 fetches a single page of
      // 250, and a count of 2500 fetches pages at skip 0, 1000 and 2000.
      if (maxCount > 0 && maxCount < 1000) {
         top = maxCount;
      }
      
      HTTPDownloader downloader = new HTTPDownloader();
      Properties headers = new Properties();
      Properties outHeaders = new Properties();

      // One token is fetched before the loop and reused for every page request.
      headers.setProperty("Authorization", "Token " + ConnectClient.GetSerializedDelegateSecurityToken(contextServiceURL));
      
      while (true) {
         String url = contextServiceURL+"/v2.5/Repositories/BentleyCONNECT--Main" +
            "/CONNECTEDContext/"+className+"?rbacOnly=true" +
            "&$skip=" + skipCount +
            "&$top=" + top;
         
         // Cleared before each request so that only the current response's headers are held.
         outHeaders.clear();
         
         Message.print("ConnectClient", "Getting page offset " + skipCount + " size " + top);
         
         DataKey contextsData = (DataKey) downloader.download("GET", url, headers, null, outHeaders, "JSON");
         
         int contextCountInPage = 0;
         
         for (DataKey contextInstance : contextsData.getChildren("instances")) {
            String contextClassName = contextInstance.getChildValue("className", "");
            
            // Instances of another class are skipped and not counted, so a page holding any of
            // them counts fewer than top and ends the loop.
            if (contextClassName.equals(className)) {
            	IProjectInfoOnline project = new IProjectInfoOnline(className, contextInstance);
            	projectList.add(project);
               
               Message.print("ConnectClient", "Found context '" + project.getName() + "' (" + project.getId() + ")");
               contextCountInPage++;
            }
         }
         
         Message.print("ConnectClient", "Page contained " + contextCountInPage + " contexts, total count is " + projectList.size());

         // Since && binds tighter than ||, the loop stops once the limit is reached or a page is
         // not full. Whole pages are added, so the list can end above maxCount, for example 3000
         // entries for a count of 2500.
         if (maxCount > 0 && projectList.size() >= maxCount || contextCountInPage != top) {
            break;
         }
         
         skipCount += top;
      }
      
      Message.print("ConnectClient", "Found " + projectList.size() + " contexts");
   }

   /**
    * Projects and assets are each limited by count separately, so the result can hold up to twice
    * count. A failure in either listing is logged, and whatever that listing had already added is
    * kept.
    */
   public static ArrayList<IProjectInfo> GetProjects(int count) {
      ArrayList<IProjectInfo> projectList = new ArrayList<IProjectInfo>();
      
      // List all the projects
      try {
         listContexts("Project", projectList, count);
      }
      catch (Exception e) {
         Message.printError("ConnectClient", e, "Error while getting projects");
      }
      
      // List all the assets
      ArrayList<IProjectInfo> assetList = new ArrayList<IProjectInfo>();
      
      try {
         listContexts("Asset", assetList, count);
      }
      catch (Exception e) {
         Message.printError("ConnectClient", e, "Error while getting assets");
      }
      
      for (IProjectInfo asset : assetList) {
         projectList.add(asset);
      }
      
      return projectList;
   }
   
   /**
    * The cached list is shared by every caller until refresh is true.
    */
   public static ArrayList<IProjectInfo> GetProjectsOld(boolean refresh) {
      // Drop the cached list when a refresh is asked for
      if (refresh) {
         projects = null;
      }
      
      if (projects == null) {
         Message.print("ConnectClient", "Getting connected projects");
         
         projects = ConnectClientNative.getInstance().GetProjects();

         Message.print("ConnectClient", "Got connected projects");
      }
      
      return projects;
   }
   
   public static IProjectInfo FindProject(String idOrName) {
      // Passing -1 lets each context type return up to 10000 entries.
      ArrayList<IProjectInfo> projectList = GetProjects(-1);

      // Ids are matched across the whole list before any name is compared, so an id match wins
      // over an earlier entry with the same name.
      for (IProjectInfo project : projectList) {
         if (idOrName.equals(project.getId())) {
            return project;
         }
      }

      for (IProjectInfo project : projectList) {
         if (idOrName.equals(project.getName())) {
            return project;
         }
      }
      
      return null;
   }
   
   public static String GetSerializedDelegateSecurityToken(String serviceUrl) {
      return ConnectClientNative.getInstance().GetSerializedDelegateSecurityToken(serviceUrl);
   }
   
   public static IUserInfo GetUserInformation() {
      return ConnectClientNative.getInstance().GetUserInformation();
   }
   
   public static boolean IsLoggedIn() {
      return ConnectClientNative.getInstance().IsLoggedIn();
   }
}
