package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadControl;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This class implements a resource of a user, which is listed and saved in
 * Mapping3DRequest.
 */
public final class Mapping3DResource {

    /**
     * Null until setJobFile is called; no constructor sets it.
     */
    private File jobFile;

    private Long userId;
    private Long resourceId;
    private String resourceFile;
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
    private Properties metadata;

    /**
     * Constructor
     *
     * @param userId depend user
     * @param resourceId id of the resource
     * @param resourceFile resource file
     * @param resourceName resource name
     * @param resourceType resource type
     * @param typeDescription resource type description
     * @param createdAt when the resource was created
     * @param modifiedAt when the resource was modified
     * @param numFiles number of files
     * @param numBytes number of bytes of the file
     * @param uploadPercentage uploading status in percentage
     * @param resourceStatus resource status
     * @param storageSpaceId storage space id
     * @param storageSpaceName storage space name
     * @param uploadFile upload file
     */
    public Mapping3DResource(Long userId, Long resourceId, String resourceFile, String resourceName, String resourceType, String typeDescription, String createdAt, String modifiedAt, Long numFiles, Long numBytes, Long uploadPercentage, String resourceStatus, Long storageSpaceId, String storageSpaceName, String uploadFile) {
        this.userId = userId;
        this.resourceId = resourceId;
        this.resourceFile = resourceFile;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        this.typeDescription = typeDescription;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.numFiles = numFiles;
        this.numBytes = numBytes;
        this.uploadPercentage = uploadPercentage;
        this.resourceStatus = resourceStatus;
        this.storageSpaceId = storageSpaceId;
        this.storageSpaceName = storageSpaceName;
        this.uploadFile = uploadFile;
        // Resources built from raw fields start with empty metadata, so getMetadataValue returns
        // null for every key.
        this.metadata = new Properties();
    }

    /**
     * Constructor
     *
     * @param r a resource
     * @param uploadFile upload file
     * @param storageSpaceName storage space name
     */
    public Mapping3DResource(Resource r, String uploadFile, String storageSpaceName) {
        this.userId = r.userId;
        this.resourceId = r.id;
        this.resourceFile = r.file;
        this.resourceName = r.name;
        this.resourceType = r.type;
        // The description is derived from the type here, so both must be changed together if the
        // type ever changes.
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

        // Only these four keys are copied from the server metadata; any other key is dropped. A
        // null source leaves the metadata empty.
        Properties m = r.resource_metadata;
        Properties metadata = new Properties();
        if (m != null) {
            String content_type = m.getProperty("content_type", null);
            if (content_type != null) {
                metadata.put("content_type", content_type);
            }
            String object_point_count = m.getProperty("object_point_count", null);
            if (object_point_count != null) {
                metadata.put("object_point_count", object_point_count);
            }
            String object_line_count = m.getProperty("object_line_count", null);
            if (object_line_count != null) {
                metadata.put("object_line_count", object_line_count);
            }
            String object_area_count = m.getProperty("object_area_count", null);
            if (object_area_count != null) {
                metadata.put("object_area_count", object_area_count);
            }
        }
        this.metadata = metadata;

    }

    /**
     * Constructor
     *
     * @param r a resource
     * @param storageSpaceName storage space name
     */
    public Mapping3DResource(Resource r, String storageSpaceName) {
        // Resources built this way have no upload file.
        this(r, null, storageSpaceName);
    }

    /**
     * Gets a job file.
     *
     * @return a file
     */
    public final File getJobFile() {
        return jobFile;
    }

    /**
     * Sets a job file.
     *
     * @param jobFile a file
     */
    public final void setJobFile(File jobFile) {
        this.jobFile = jobFile;
    }

    /**
     * Gets a user id.
     *
     * @return a user id
     */
    public final Long getUserId() {
        return userId;
    }

    /**
     * Gets a resource id.
     *
     * @return an id
     */
    public final Long getResourceId() {
        return resourceId;
    }

    /**
     * Gets a file.
     *
     * @return a file
     */
    public final String getResourceFile() {
        return resourceFile;
    }

    /**
     * Gets a resource name.
     *
     * @return a name
     */
    public final String getResourceName() {
        return resourceName;
    }

    /**
     * Gets a upload file.
     *
     * @return upload file
     */
    public final String getUploadFile() {
        return uploadFile;
    }

    /**
     * Gets a resource type.
     *
     * @return a type
     */
    public final String getResourceType() {
        return resourceType;
    }

    /**
     * Gets a resource type description.
     *
     * @return resource type and description
     */
    public final String getResourceTypeDescription() {
        // A type "oar" with description d gives "oar_d"; a null part appears as the text "null".
        return resourceType + "_" + typeDescription;
    }

    /**
     * Gets created date.
     *
     * @param createdAt timestamp
     * @return created date
     */
    public static String getCreatedDate(Date createdAt) {
        if (createdAt == null) {
            return "";
        }
        try {
            // A new formatter per call, because SimpleDateFormat instances are not safe to share
            // between threads. The output is day-month-year with no time.
            String date_format = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(date_format);
            return sdf.format(createdAt);
        } catch (Exception ex) {
            Message.printError("Mapping3DResource", ex, "Error while get created date");
            return "";
        }
    }

    /**
     * Gets a create date.
     *
     * @return create date
     */
    public final Date getCreated_Date() {
        try {
            // Blank or unparsable timestamps give null, so getCreatedDate(getCreated_Date())
            // yields "" for them.
            if (createdAt == null || createdAt.trim().length() == 0) {
                return null;
            }
            return Mapping3D.TIMESTAMP_FORMAT.parse(createdAt);
        } catch (Exception ex) {
            Message.printError("Mapping3DResource", ex, "Error while get created date");
            return null;
        }
    }

    /**
     * Gets a modified date.
     *
     * @param modifiedAt timestamp
     * @return a modified date
     */
    public static String getModifiedDate(Date modifiedAt) {
        if (modifiedAt == null) {
            return "";
        }
        try {
            // Same day-month-year layout as getCreatedDate, plus 24-hour hours and minutes.
            String date_format = "dd-MM-yyyy HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(date_format);
            return sdf.format(modifiedAt);
        } catch (Exception ex) {
            Message.printError("Mapping3DResource", ex, "Error while get modified date");
            return "";
        }
    }

    /**
     * Gets a modified date.
     *
     * @return modified date
     */
    public final Date getModified_Date() {
        try {
            // Blank or unparsable timestamps give null, which getModifiedDate turns into "".
            if (modifiedAt == null || modifiedAt.trim().length() == 0) {
                return null;
            }
            return Mapping3D.TIMESTAMP_FORMAT.parse(modifiedAt);
        } catch (Exception ex) {
            Message.printError("Mapping3DResource", ex, "Error while get modified date");
            return null;
        }
    }

    /**
     * Get number of files.
     *
     * @return number of files
     */
    public final String getNumFiles() {
        // A null count appears as the text "null", not as an empty string.
        return numFiles + "";

    }

    /**
     * Gets a number of files.
     *
     * @return number of files.
     */
    public final Long getNum_Files() {
        return numFiles;

    }

    /**
     * Get number of bytes.
     *
     * @return number of bytes
     */
    public final String getNumBytes() {
        return CloudUploadManager.getFileSizeRepresentation(numBytes);
    }

    /**
     * Gets a num of bytes.
     *
     * @return number of bytes
     */
    public final Long getNum_Bytes() {
        return numBytes;
    }

    /**
     * Gets a upload percentage.
     *
     * @return a percentage
     */
    public final String getUploadPercentage() {
        // For example 45 gives "45%"; a null value gives "null%".
        return uploadPercentage + "%";
    }

    /**
     * Gets a upload percentage.
     *
     * @return a percentage
     */
    public final Long getUpload_Percentage() {
        return uploadPercentage;
    }

    /**
     * Gets a resource status.
     *
     * @return a resource status
     */
    public final String getResourceStatus() {
        return resourceStatus;
    }

    /**
     * Gets a storage space id.
     *
     * @return a storage space id
     */
    public final Long getStorageSpaceId() {
        return storageSpaceId;
    }

    /**
     * Gets a storage space name.
     *
     * @return name
     */
    public final String getStorageSpaceName() {
        return storageSpaceName;
    }

    /**
     * Gets a metadata value
     *
     * @param key of the metadata
     * @return a value
     */
    public final String getMetadataValue(String key) {
        // Null for any key outside the four copied by the Resource constructor.
        return metadata.getProperty(key, null);
    }
}
