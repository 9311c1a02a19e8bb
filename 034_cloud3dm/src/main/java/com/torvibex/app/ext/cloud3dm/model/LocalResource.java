/*
 * Describes one local file to be uploaded. The type, name, path, default content type, uploaded
 * flag and icon are fixed at construction. setResourceInfo later adds the file count, the total
 * byte size, a resource type taken from the file extension, and the metadata. sameStorageFormat
 * and sameFile compare the upload path with another path, either by extension suffix or by bare
 * file name.
 */
package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;

public final class LocalResource {
   private String uploadType;
   private String resourceName;
   private String uploadFile;
   private String defaultContentType;
   private boolean alreadyUploadedFlag;
   private ImageIcon groupIcon;
   private Long numberOfFiles;
   private Long numberOfBytes;
   private String resourceType;
   private Properties metaData;

   public LocalResource(String uploadType, String resourceName, String uploadFile, String defaultContentType, boolean alreadyUploadedFlag, ImageIcon groupIcon) {
      this.uploadType = uploadType;
      this.resourceName = resourceName;
      this.uploadFile = uploadFile;
      this.defaultContentType = defaultContentType;
      this.alreadyUploadedFlag = alreadyUploadedFlag;
      this.groupIcon = groupIcon;
   }

   public final String getUploadType() {
      return this.uploadType;
   }

   public final String getResourceName() {
      return this.resourceName;
   }

   public final String getUploadFile() {
      return this.uploadFile;
   }

   public final String getDefaultContentType() {
      return this.defaultContentType;
   }

   public final boolean alreadyUploaded() {
      return this.alreadyUploadedFlag;
   }

   public final ImageIcon getGroupIcon() {
      return this.groupIcon;
   }

   /**
    * uploadFiles must be non-null. In debug mode each file is listed with 1-based numbering.
    */
   public final void setResourceInfo(ArrayList<String> uploadFiles, Properties metaData) {
      Message.print("LocalResource", "Number of upload files : " + uploadFiles.size());
      if (Settings.isDebug()) {
         for(int i = 0; i < uploadFiles.size(); ++i) {
            Message.print("LocalResource", i + 1 + ") " + uploadFiles.get(i));
         }
      }

      // The sizes are converted through a String into Long, so 3 files give 3L.
      this.numberOfFiles = Long.valueOf("" + uploadFiles.size());
      this.numberOfBytes = Long.valueOf("" + FileFilter.getFileSize(uploadFiles));
      File file = new File(this.uploadFile);
      String[] folderFileNameExt = Files.split3(file.getPath());
      // Every dot is removed from the third part returned by split3, so an extension part of
      // ".las" gives "las".
      this.resourceType = folderFileNameExt[2].replace(".", "");
      this.metaData = metaData;
   }

   public final Long getNumberOfFiles() {
      return this.numberOfFiles;
   }

   public final Long getNumberOfBytes() {
      return this.numberOfBytes;
   }

   public final String getResourceType() {
      return this.resourceType;
   }

   public final Properties getMetaData() {
      // Without metadata, each call returns a new empty Properties, so changes made to it are not
      // kept.
      if (this.metaData == null) {
         return new Properties();
      } else {
         return this.metaData;
      }
   }

   public final boolean sameStorageFormat(String storageFormat) {
      if (storageFormat == null) {
         return false;
      } else if (this.uploadFile == null) {
         return false;
      } else {
         // The suffix match is case-sensitive: "scan.LAS" does not match storage format "las".
         return this.uploadFile.endsWith("." + storageFormat);
      }
   }

   public final boolean sameFile(String mappingFile) {
      if (mappingFile == null) {
         return false;
      } else if (this.uploadFile == null) {
         return false;
      } else {
         File fileOne = new File(this.uploadFile);
         String nameOne = fileOne.getName();
         File fileTwo = new File(mappingFile);
         String nameTwo = fileTwo.getName();
         Message.print("LocalResource", "Check the name of the files : " + nameOne + " <--> " + nameTwo);
         // Only the final names are compared, case-sensitively, so the same name in two different
         // folders counts as the same file.
         return nameOne.equals(nameTwo);
      }
   }
}
