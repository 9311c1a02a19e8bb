/*
 * Holds one cloud-side resource. The name, storage space id, label and action come from the
 * constructor. setResourceInfo later copies the counts, type, id and file from a Mapping3DResource
 * and picks a list icon. omr resources get their icon from the content_type metadata. Vector
 * formats get a POINT, LINE or AREA icon, chosen by the first object count that is above zero.
 * Other recognised formats get their group icon, and unrecognised formats get none.
 */
package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.formats.GeoGroupTypes;

import javax.swing.ImageIcon;

public final class CloudResource {
   private String resourceName;
   private Long storageSpaceId;
   private String label;
   private Long numberOfFiles;
   private Long numberOfBytes;
   private String resourceType;
   private Long resourceId;
   private String resourceFile;
   private String action;
   /**
    * Null when the format is not recognised or no icon lookup gives one; the list row is then
    * drawn without an icon.
    */
   private ImageIcon groupIcon;
   /**
    * Null until setResourceInfo runs; until then the count, type, id and file getters also return
    * null.
    */
   private Mapping3DResource mapping3DResource;

   public CloudResource(String resourceName, Long storageSpaceId, String label, String action) {
      this.resourceName = resourceName;
      this.storageSpaceId = storageSpaceId;
      this.label = label;
      this.action = action;
   }

   public final String getResourceName() {
      return this.resourceName;
   }

   public final Long geStorageSpaceId() {
      return this.storageSpaceId;
   }

   public final String getLabel() {
      return this.label;
   }

   /**
    * mapping3DResource must be non-null and have a non-null resource type, or this method throws.
    */
   public final void setResourceInfo(Mapping3DResource mapping3DResource) {
      this.mapping3DResource = mapping3DResource;
      this.numberOfFiles = this.mapping3DResource.getNum_Files();
      this.numberOfBytes = this.mapping3DResource.getNum_Bytes();
      this.resourceType = this.mapping3DResource.getResourceType();
      this.resourceId = this.mapping3DResource.getResourceId();
      this.resourceFile = this.mapping3DResource.getResourceFile();
      ImageIcon groupIcon;
      String format = this.mapping3DResource.getResourceType();
      // The omr check ignores letter case, and it comes before the format-to-type lookup.
      if (format.equalsIgnoreCase("omr")) {
         String contentType = mapping3DResource.getMetadataValue("content_type");
         groupIcon = CloudUploadManager.getMappingGroupIcon(contentType);
      } else {
         String type = GeoGroupTypes.getTypeFromFormat(format);
         if (type != null) {
            if (type.equals("vector")) {
               String spatialType = null;
               int countPoints = 0;
               String txtPointCount = mapping3DResource.getMetadataValue("object_point_count");
               if (txtPointCount != null) {
                  // A missing count stays 0; an unparseable text gives the default of 0 that is
                  // passed in here.
                  countPoints = Numbers.getInteger(txtPointCount, 0);
               }

               // The counts are tested in the order points, lines, areas. For example, a point
               // count of "0" and a line count of "12" gives LINE. All three at zero leaves
               // spatialType null.
               if (countPoints > 0) {
                  spatialType = "POINT";
               } else {
                  int countLines = 0;
                  String txtLineCount = mapping3DResource.getMetadataValue("object_line_count");
                  if (txtLineCount != null) {
                     countLines = Numbers.getInteger(txtLineCount, 0);
                  }

                  if (countLines > 0) {
                     spatialType = "LINE";
                  } else {
                     int countAreas = 0;
                     String txtAreaCount = mapping3DResource.getMetadataValue("object_area_count");
                     if (txtAreaCount != null) {
                        countAreas = Numbers.getInteger(txtAreaCount, 0);
                     }

                     if (countAreas > 0) {
                        spatialType = "AREA";
                     }
                  }
               }

               groupIcon = SpatialObjectUtil.getObjectSpatialTypeIcon(spatialType);
               // When the spatial lookup gives null, the generic vector group icon is used
               // instead.
               if (groupIcon == null) {
                  groupIcon = GeoGroupTypes.getResourceIcon(type);
               }
            } else {
               groupIcon = GeoGroupTypes.getResourceIcon(type);
            }
         } else {
            // A format that GeoGroupTypes does not recognise gets no icon.
            groupIcon = null;
         }
      }

      this.groupIcon = groupIcon;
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

   public final Long getResourceID() {
      return this.resourceId;
   }

   public final String getResourceFile() {
      return this.resourceFile;
   }

   public final String getAction() {
      return this.action;
   }

   public final ImageIcon getGroupIcon() {
      return this.groupIcon;
   }

   public final Mapping3DResource getMapping3DResource() {
      return this.mapping3DResource;
   }
}
