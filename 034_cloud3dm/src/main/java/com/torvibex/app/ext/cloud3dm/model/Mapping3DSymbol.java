package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadControl;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class implements a symbol resource of a user, including its thumbnail
 * image.
 *
 */
public final class Mapping3DSymbol {

    /**
     * Null until setJobFile is called; no constructor sets it.
     */
    private File jobFile;

    private Long userId;
    private Long resourceId;
    private String resourceFile;
    /**
     * Kept only on the symbol; getMapping3DResource does not pass it on.
     */
    private String thumbnailImage;
    private String resourceName;
    private String resourceType;
    private String typeDescription;
    private String createdAt;
    private String modifiedAt;
    private Long numFiles;
    private Long numBytes;
    private Long uploadPercentage;
    private String resourceStatus;
    private Long storageSpaceId;
    private String storageSpaceName;
    private String uploadFile;

    /**
     * Constructor
     *
     * @param r a resource
     * @param uploadFile upload file
     * @param storageSpaceName name of the storage
     */
    public Mapping3DSymbol(Resource r, String uploadFile, String storageSpaceName) {
        this.userId = r.userId;
        this.resourceId = r.id;
        this.resourceFile = r.file;
        this.thumbnailImage = r.thumbnail_image;
        this.resourceName = r.name;
        this.resourceType = r.type;
        // Derived from the type, as in Mapping3DResource, so the two must stay consistent.
        this.typeDescription = CloudUploadControl.getTypeDescription(resourceType);
        this.createdAt = r.created_at;
        this.modifiedAt = r.modified_at;
        this.numFiles = r.num_files;
        this.numBytes = r.num_bytes;
        this.uploadPercentage = r.upload_pct;
        this.resourceStatus = r.status;
        this.storageSpaceId = r.storage_spaceId;
        this.storageSpaceName = storageSpaceName;
        this.uploadFile = uploadFile;
    }

    /**
     * Constructor
     *
     * @param r a resource
     * @param storageSpaceName name of the storage
     */
    public Mapping3DSymbol(Resource r, String storageSpaceName) {
        // Symbols built this way have no upload file.
        this(r, null, storageSpaceName);
    }

    /**
     * This method gets a resource from the symbol element
     *
     * @return a mapping 3 D resource
     */
    public final Mapping3DResource getMapping3DResource() {
        Mapping3DResource r;
        // The stored type description is passed on, not derived again. The new resource has empty
        // metadata and no job file, and loses the thumbnail.
        r = new Mapping3DResource(userId, resourceId, resourceFile, resourceName, resourceType, typeDescription, createdAt, modifiedAt, numFiles, numBytes, uploadPercentage, resourceStatus, storageSpaceId, storageSpaceName, uploadFile);
        return r;
    }

    /**
     * Gets a jobFile.
     *
     * @return jobfile
     */
    public final File getJobFile() {
        return jobFile;
    }

    /**
     * Sets a jobFile.
     *
     * @param jobFile file
     */
    public final void setJobFile(File jobFile) {
        this.jobFile = jobFile;
    }

    /**
     * Gets an user id.
     *
     * @return userid
     */
    public final Long getUserId() {
        return userId;
    }

    /**
     * Gets a resource id.
     *
     * @return resource id
     */
    public final Long getResourceId() {
        return resourceId;
    }

    /**
     * Gets the resource file from user.
     *
     * @return resource file
     */
    public final String getResourceFile() {
        return resourceFile;
    }

    /**
     * Gets the thumbnail image.
     *
     * @return thumbnail image
     */
    public final String getThumbnailImage() {
        return thumbnailImage;
    }

    /**
     * Gets the name of the resource.
     *
     * @return name of the file
     */
    public final String getResourceName() {
        return resourceName;
    }

    /**
     * Gets the upload file.
     *
     * @return upload file
     */
    public final String getUploadFile() {
        return uploadFile;
    }

    /**
     * Gets the type of the resource.
     *
     * @return resource type
     */
    public final String getResourceType() {
        return resourceType;
    }

    /**
     * Gets the resource type with its description.
     *
     * @return resource type
     *
     */
    public final String getResourceTypeDescription() {
        // A type t with description d gives "t_d"; a null part appears as the text "null".
        return resourceType + "_" + typeDescription;
    }

    /**
     * Gets the date when the resource was created.
     *
     * @param created_at date
     * @return create date
     */
    public static String getCreatedDate(Date created_at) {
        if (created_at == null) {
            return "";
        }
        try {
            // A new formatter per call, because SimpleDateFormat instances are not safe to share
            // between threads.
            String date_format = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(date_format);
            return sdf.format(created_at);
        } catch (Exception ex) {
            Message.printError("Mapping3DSymbol", ex, "Error while get created date");
            return "";
        }
    }

    /**
     * Gets the date when the resource was created.
     *
     * @return date
     */
    public final Date getCreated_Date() {
        try {
            // Blank or unparsable timestamps give null, and getCreatedDate turns that into "".
            if (createdAt == null || createdAt.trim().length() == 0) {
                return null;
            }
            return Mapping3D.TIMESTAMP_FORMAT.parse(createdAt);
        } catch (Exception ex) {
            Message.printError("Mapping3DSymbol", ex, "Error while get created date");
            return null;
        }
    }

    /**
     * Gets date when the resource was modified.
     *
     * @param modified_at date of the modified
     * @return modified date
     */
    public static String getModifiedDate(Date modified_at) {
        if (modified_at == null) {
            return "";
        }
        try {
            // Same day-month-year layout as getCreatedDate, plus 24-hour hours and minutes.
            String date_format = "dd-MM-yyyy HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(date_format);
            return sdf.format(modified_at);
        } catch (Exception ex) {
            Message.printError("Mapping3DSymbol", ex, "Error while get modified date");
            return "";
        }
    }

    /**
     * Gets the date when the resource was modified.
     *
     * @return modification date
     */
    public final Date getModified_Date() {
        try {
            // Blank or unparsable timestamps give null, and getModifiedDate turns that into "".
            if (modifiedAt == null || modifiedAt.trim().length() == 0) {
                return null;
            }
            return Mapping3D.TIMESTAMP_FORMAT.parse(modifiedAt);
        } catch (Exception ex) {
            Message.printError("Mapping3DSymbol", ex, "Error while get modified date");
            return null;
        }
    }

    /**
     * Gets the number of files from the resource.
     *
     * @return number of files
     */
    public final String getNumFiles() {
        // A null count appears as the text "null".
        return numFiles + "";
    }

    /**
     * Gets the number of files from the resource.
     *
     * @return number of files
     */
    public final Long getNum_Files() {
        return numFiles;

    }

    /**
     * Gets the number of bytes that are saved from the resource.
     *
     * @return number of bytes
     */
    public final String getNumBytes() {
        return CloudUploadManager.getFileSizeRepresentation(numBytes);
    }

    /**
     * Gets the number of bytes that are saved from the resource.
     *
     * @return number of bytes
     */
    public final Long getNum_Bytes() {
        return numBytes;
    }

    /**
     * Gets the upload status of the resource in percentage.
     *
     * @return upload state in percentage
     */
    public final String getUploadPercentage() {
        // For example 45 gives "45%"; a null value gives "null%".
        return uploadPercentage + "%";
    }

    /**
     * Gets the upload status of the resource in percentage.
     *
     * @return upload state in percentage
     */
    public final Long getUpload_Percentage() {
        return uploadPercentage;
    }

    /**
     * Gets the status from the resource.
     *
     * @return resource status
     */
    public final String getResourceStatus() {
        return resourceStatus;
    }

    /**
     * Gets the identifier from the storage space.
     *
     * @return storage space id
     */
    public final Long getStorageSpaceId() {
        return storageSpaceId;
    }

    /**
     * Gets the name from the storage space.
     *
     * @return name
     */
    public final String getStorageSpaceName() {
        return storageSpaceName;
    }

}
