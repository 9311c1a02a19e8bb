/*
 * Holds one row of the cloud upload table, built from either a resource model or a symbol model.
 * Each constructor copies the raw values (id, dates, counts, bytes, percentage) alongside their
 * display text. The isResource flag set there picks which fields getObjects exposes and which ones
 * search checks. Raw values go out through getObjects, while the text forms are what the getters
 * return for the cell renderer and what search matches against; setStatusUploading is the only
 * change after construction.
 */
package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.app.ext.cloud3dm.model.Mapping3DResource;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DSymbol;

import java.util.Date;

public class CloudUploadItem {

    private boolean isResource;
    private long resourceId;
    private String idText;
    private String resourceName;
    private String typeDescription;
    private Date createdDate;
    private String createdDateText;
    private Date modifiedDate;
    private String modifiedDateText;
    private long numFiles;
    private String numFilesText;
    private long numBytes;
    private String numBytesText;
    private long uploadPercentage;
    private String uploadPercentageText;
    private String storageSpaceName;
    private String status;
    /**
     * Null for resource rows; the symbol constructor copies it from the symbol model.
     */
    private String thumbnailImage;  // Only for Symbols

    /**
     * Marks the row as a resource; the date texts come from the model's static formatting helpers,
     * and the other texts come from its string getters.
     */
    public CloudUploadItem(Mapping3DResource resource) {
        isResource = true;

        resourceId = resource.getResourceId();
        // Text form of the numeric id, e.g. 1234 becomes "1234", used by getId and search.
        idText = ""+resourceId;
        resourceName = resource.getResourceName();
        typeDescription = resource.getResourceTypeDescription();
        createdDate = resource.getCreated_Date();
        createdDateText = Mapping3DResource.getCreatedDate(createdDate);
        modifiedDate = resource.getModified_Date();
        modifiedDateText = Mapping3DResource.getModifiedDate(modifiedDate);
        numFiles = resource.getNum_Files();
        numFilesText = resource.getNumFiles();
        numBytes = resource.getNum_Bytes();
        numBytesText = resource.getNumBytes();
        uploadPercentage = resource.getUpload_Percentage();
        uploadPercentageText = resource.getUploadPercentage();
        storageSpaceName = resource.getStorageSpaceName();
        status = resource.getResourceStatus();

        thumbnailImage = null;
    }

    /**
     * Same field mapping as the resource constructor, except that the row is flagged as a symbol
     * and keeps the thumbnail.
     */
    public CloudUploadItem(Mapping3DSymbol symbol) {
        isResource = false;

        resourceId = symbol.getResourceId();
        idText = ""+resourceId;
        resourceName = symbol.getResourceName();
        typeDescription = symbol.getResourceTypeDescription();
        createdDate = symbol.getCreated_Date();
        createdDateText = Mapping3DSymbol.getCreatedDate(createdDate);
        modifiedDate = symbol.getModified_Date();
        modifiedDateText = Mapping3DSymbol.getModifiedDate(modifiedDate);
        numFiles = symbol.getNum_Files();
        numFilesText = symbol.getNumFiles();
        numBytes = symbol.getNum_Bytes();
        numBytesText = symbol.getNumBytes();
        uploadPercentage = symbol.getUpload_Percentage();
        uploadPercentageText = symbol.getUploadPercentage();
        storageSpaceName = symbol.getStorageSpaceName();
        status = symbol.getResourceStatus();

        thumbnailImage = symbol.getThumbnailImage();
    }

    public String getId() {
        return idText;
    }

    public String getName() {
        return resourceName;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getCreated_Date() {
        return createdDateText;
    }

    public String getModified_Date() {
        return modifiedDateText;
    }

    public String getNumFiles() {
        return numFilesText;
    }

    public String getNumBytes() {
        return numBytesText;
    }

    public String getPercentage() {
        return uploadPercentageText;
    }

    /**
     * True whenever the symbol supplied any thumbnail value, even an empty string; resource rows
     * always return false.
     */
    public boolean hasThumbnail() {
        if (thumbnailImage != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the raw status that getObjects returns and search matches; the upload percentage fields
     * stay as they were.
     */
    public void setStatusUploading() {
        status = "uploading";
    }

    /**
     * Exact, case-sensitive comparison with "uploading"; a null status counts as not uploading.
     */
    public boolean isStatusUploading() {
        if (status == null) {
            return false;
        }
        return status.equals("uploading");
    }


    /**
     * Both arrays have ten entries in the same order. Only the third differs: it holds the type
     * description for resources and the thumbnail flag for symbols. Raw Date and number objects
     * are returned, not the formatted texts.
     */
    public Object[] getObjects() {
        if (isResource) {
            return new Object[] { resourceId, resourceName, typeDescription, createdDate, modifiedDate, numFiles, numBytes, uploadPercentage, storageSpaceName, status };
        }
        return new Object[] { resourceId, resourceName, hasThumbnail(), createdDate, modifiedDate, numFiles, numBytes, uploadPercentage, storageSpaceName, status };
    }

    public boolean search(String key) {
        // A null or blank key matches every item, so an empty filter keeps all rows.
        if ((key == null) || (key.trim().length() == 0)) {
            return true;
        }
        // The key is lowercased but not trimmed, so surrounding spaces must also match; e.g.
        // "Done" becomes "done" and matches a name such as "Bridge DONE".
        key = key.toLowerCase();

        // Fields are checked in order and the first hit returns true; symbol rows skip the type
        // description, which getObjects also leaves out for them.
        if (isResource) {
            if (idText.toLowerCase().contains(key)) return true;
            if (resourceName.toLowerCase().contains(key)) return true;
            if (typeDescription.toLowerCase().contains(key)) return true;
            if (createdDateText.toLowerCase().contains(key)) return true;
            if (modifiedDateText.toLowerCase().contains(key)) return true;
            if (numFilesText.toLowerCase().contains(key)) return true;
            if (numBytesText.toLowerCase().contains(key)) return true;
            if (uploadPercentageText.toLowerCase().contains(key)) return true;
            if (storageSpaceName.toLowerCase().contains(key)) return true;
            if (status.toLowerCase().contains(key)) return true;
        }
        else {
            if (idText.toLowerCase().contains(key)) return true;
            if (resourceName.toLowerCase().contains(key)) return true;
            if (createdDateText.toLowerCase().contains(key)) return true;
            if (modifiedDateText.toLowerCase().contains(key)) return true;
            if (numFilesText.toLowerCase().contains(key)) return true;
            if (numBytesText.toLowerCase().contains(key)) return true;
            if (uploadPercentageText.toLowerCase().contains(key)) return true;
            if (storageSpaceName.toLowerCase().contains(key)) return true;
            if (status.toLowerCase().contains(key)) return true;
        }
        return false;
    }
}
