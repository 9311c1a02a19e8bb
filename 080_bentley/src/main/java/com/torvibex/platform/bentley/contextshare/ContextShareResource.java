package com.torvibex.platform.bentley.contextshare;

import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFileServer;
import com.torvibex.platform.bentley.connectclient.CCTokenLoader;
import com.torvibex.platform.bentley.connectclient.ConnectClient;
import com.torvibex.tool.Times;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.storage.azure.AzureCloudFileStore;

/**
 * Opens a context-share:// resource and exposes its main file.
 *    
 */
public final class ContextShareResource extends ResourceFileServer implements Timer.Listener {
   public static final String PREFIX = "context-share://";

   private String resourceIdentifier;
   private String projectId;
   private String instanceId;
   private RealityDataService dataService;
   private RealityDataInstance realityData;
   private boolean readOnly;
   private FileAccessKey accessKey;
   private AzureCloudFileStore fileStore;
   
   public ContextShareResource() {
      resourceIdentifier = null;
      projectId = null;
      instanceId = null;
      dataService = null;
      realityData = null;
      readOnly = false;
      accessKey = null;
      fileStore = null;
   }

   @Override
   public final boolean canOpenResource(String resourceIdentifier) {
      // The prefix match is case-sensitive, and a null identifier throws.
      return resourceIdentifier.startsWith(PREFIX);
   }

   /**
    * Opens the resource and returns a URL string that identifies the root file of the resource.
    * Implements ResourceLoader.
    * @param resourceIdentifier unique string that identifies the resource
    * @param addToFileSystem whether to add the root directory of the resource to FileSystem
    * @param readOnly whether FileSystem access should be read-only
    * @return string that can be used to access the resource file store
    * @throws Exception if there is a problem opening the resource
    */
   @Override
   public final String openResource(String resourceIdentifier, boolean addToFileSystem, boolean readOnly) throws Exception {
      // The identifier has the form PREFIX + projectId + "/" + instanceId
      Message.print("ContextShareResource", "Opening contextshare resource '" + resourceIdentifier + "' (readOnly? " + readOnly + ")");
      // Without a "/" after the project id, splitted[1] throws; any segments after the instance id
      // are ignored.
      String[] splitted = resourceIdentifier.substring(PREFIX.length()).split("/");
      String projectId = splitted[0];
      String instanceId = splitted[1];
      Message.print("ContextShareResource", "The project id is '" + projectId + "'");
      Message.print("ContextShareResource", "The instance id is '" + instanceId + "'");

      String serviceURL = ConnectClient.GetBuddiUrl("RealityDataServices");
      Message.print("ContextShareResource", "Reality data service URL is '" + serviceURL + "'");
      
      // The loader caches the Connect Client token, so requests from dataService reuse it until it
      // ages.
      CCTokenLoader accessTokenLoader = new CCTokenLoader(serviceURL);
      dataService = new RealityDataService(serviceURL, null);
      dataService.setAccessTokenLoader(accessTokenLoader);
      this.readOnly = readOnly;
      realityData = dataService.getRealityData(projectId, instanceId);
      realityData.printInfo();
      // Write access is requested only when the resource is not opened read-only.
      accessKey = dataService.getRealityDataFileAccessKey(projectId, realityData.getId(), !this.readOnly);
      Message.print("ContextShareResource", "Connecting to azure container");
      fileStore = AzureCloudFileStore.fromContainerSAS(accessKey.getURL(), readOnly, false);
      
      if (addToFileSystem) {
         FileSystem.addStore(fileStore);
      }
      
      // Registers for timer ticks so the access key is renewed while the resource is open;
      // closeResource unregisters.
      SystemTimer.getTimer5().addListener(this);

      // Set last, after every step that can throw, so a failed open leaves resourceIdentifier null
      // and closeResource does nothing.
      this.resourceIdentifier = resourceIdentifier;
      this.projectId = projectId;
      this.instanceId = instanceId;

      // Return the full absolute URL of the main document
      String mainFilename = fileStore.getFileNamePrefix() + realityData.getRootDocument();
      Message.print("ContextShareResource", "The main file is '" + mainFilename + "'");
      return mainFilename;
   }

   /**
    * Returns the resourceIdentifier that was used to open the resource.
    * Implements ResourceLoader.
    * @return unique string that identifies the resource
    */
   @Override
   public final String getResourceIdentifier() {
      return resourceIdentifier;
   }
   
   /**
    * Closes the resource.
    * Implements ResourceLoader.
    */
   @Override
   public final void closeResource() {
      // Guard against closing twice
      if (resourceIdentifier != null) {
         Message.print("ContextShareResource", "Closing contextshare resource '" + resourceIdentifier + "'");
         SystemTimer.getTimer5().removeListener(this);

         FileSystem.removeStore(fileStore);
         // A null identifier marks the resource as closed, so a second close does nothing.
         resourceIdentifier = null;
      }
   }
   
   /**
    * Returns the FileStore instance that can be used to access the resource files.
    * Implements ResourceFileServer.
    * @return FileStore instance associated with this resource
    */
   @Override
   public final FileStore getFileStore() {
      return fileStore;
   }

   /**
    * Runs on each timer tick and renews the key once it is within 600 Times.currentTime units (10
    * × 60) of expiring. A failed renewal is only logged; the old key stays, so the renewal is
    * retried on the next tick.
    */
   @Override
   public final void timerEvent(Timer timer) {
      double currentTime = Times.currentTime();
      
      // Renew the access key shortly before it expires
      if (currentTime > accessKey.getExpireTime() - 10.0 * 60.0) {
         try {
            Message.print("ContextShareResource", "Renewing access token of contextshare resource '" + resourceIdentifier + "'");
            accessKey = dataService.getRealityDataFileAccessKey(projectId, realityData.getId(), !readOnly);
            // The existing store is pointed at the new SAS URL rather than replaced, so FileSystem
            // keeps the same store.
            fileStore.updateContainerSAS(accessKey.getURL());
         }
         catch (Exception e) {
            Message.printError("ContextShareResource", e, "Error while renewing contextshare access token");
         }
      }
   }
}
