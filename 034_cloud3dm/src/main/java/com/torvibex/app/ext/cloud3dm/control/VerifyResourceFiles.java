/*
 * Works out, on a background thread, the type, storage format, file count and total size for a
 * chosen file and its related resource files. It sends the results to CloudUploadPanel.
 * startVerify stores the path and suffix and then starts the thread. verify() reports the flag
 * that is set while the work runs. After each flag change, setVisibleResourcePanels is called so
 * the panel can react.
 */
package com.torvibex.app.ext.cloud3dm.control;

import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

public final class VerifyResourceFiles implements Runnable {
   private CloudUploadPanel uploadPanel;
   private String filePath;
   private String suffix;
   private boolean verifyingFlag;

   public VerifyResourceFiles(CloudUploadPanel uploadPanel) {
      this.uploadPanel = uploadPanel;
   }

   public final boolean verify() {
      return this.verifyingFlag;
   }

   @Override
   public final void run() {
      try {
         Message.print("VerifyResourceFiles", "-- Start Verify Resource Files --");
         this.verifyingFlag = true;
         this.uploadPanel.setVisibleResourcePanels();
         // The old details are cleared first. If a later step fails, the cleared values stay.
         this.uploadPanel.setResourceDetails("", null, "", "");
         File file = new File(this.filePath);
         String parentFolder = file.getParent();
         // Only files in the chosen file's parent folder are considered, filtered against the
         // chosen path.
         ArrayList<String> resourceFiles = CloudUploadControl.getFilterFiles(parentFolder, this.filePath);
         String storageFormat = Files.getExtension(this.filePath);
         // The displayed type is the file's extension followed directly by the suffix passed to
         // startVerify.
         String type = storageFormat + this.suffix;
         String files = "" + resourceFiles.size();
         // The byte total of the filtered files is turned into readable text for display.
         String size = CloudUploadManager.getFileSizeRepresentation(CloudUploadControl.getFileSize(parentFolder, resourceFiles));
         this.uploadPanel.setResourceDetails(type, storageFormat, files, size);
         this.verifyingFlag = false;
         this.uploadPanel.setVisibleResourcePanels();
         Message.print("VerifyResourceFiles", "-- Stop Verify Resource Files --");
      } catch (Exception e) {
         Message.printError("VerifyResourceFiles", e, "Error while Verify Resource Files");
         // The error path also clears the flag and refreshes visibility, so the panel does not
         // stay in the verifying state.
         this.verifyingFlag = false;
         this.uploadPanel.setVisibleResourcePanels();
      }

   }

   public final void startVerify(String filePath, String suffix) {
      this.filePath = filePath;
      this.suffix = suffix;
      Thread runPrg = new Thread(this);
      runPrg.start();
   }
}
