package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.account.BentleyIMSLogin;
import com.torvibex.mapping3d.account.CloudLogin;
import com.torvibex.mapping3d.account.ContextShareLogin;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.cluster.MappingCluster;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.mapping3d.session.SessionFileStore;
import com.torvibex.mapping3d.session.request.GetFileInfoRequest;
import com.torvibex.mapping3d.session.request.GetFileInfoResponse;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.platform.bentley.contextshare.ContextShareResource;
import com.torvibex.platform.bentley.contextshare.FileAccessKey;
import com.torvibex.platform.bentley.contextshare.RealityDataInstance;
import com.torvibex.platform.bentley.contextshare.RealityDataService;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;

import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Job to upload a resource. This class will create the upload session, and in turn
 * upload all the files in the resource. For an update, remote files with the same size
 * that are newer than the local files will not be uploaded again. Out-of-date remote
 * files are deleted before they are uploaded again.
 * <p>
 * This class can also be used to delete the remote files of a resource.
 * <ol>
 * <li>user of this class need login as the user who owns the resource, otherwise
 * the job will fail with an error status.</li>
 * </ol>
 *
 */
public final class UploadJob {

    // The different types of job

    /** New resource (resource is started from scratch). */
    public static final String JOB_TYPE_NEW_RESOURCE = "new";

    /** Update a resource (resource exists, is replaced). */
    public static final String JOB_TYPE_UPDATE_RESOURCE = "update";

    /** Delete a resource (resource is removed, all files deleted). */
    public static final String JOB_TYPE_DELETE_RESOURCE = "delete";

    /**
     * Download a resource (resource is downloaded from storage server into local
     * directory).
     */
    public static final String JOB_TYPE_DOWNLOAD_RESOURCE = "download";

    /**
     * Verify a resource (all files are verified only: no upload is done).
     */
    public static final String JOB_TYPE_VERIFY_RESOURCE = "verify";

    /**
     * List a resource (all files are listed only).
     */
    public static final String JOB_TYPE_LIST_RESOURCE = "list";

    /** Job error. */
    private static final Code ERROR_CODE = new Code(4, "Error");

    /** Job interrupted by the use (via ProgressMonitor). */
    private static final Code INTERRUPTED_CODE = new Code(5, "Interrupted by user");

    // The type of this upload job

    /** Type of the upload job */
    private String jobType;

    // The resource we are uploading to

    /** Resource we are uploading to */
    private Resource resource;

    /** New resource properties */
    private Resource newResource;

    /** Local directory */
    private String localDirectory;

    /** Name of the main resource file */
    private String mainFileName;

    /** List of local files relative to the resource directory */
    private ArrayList<String> localFiles;

    /** The total length of the local files */
    private long fileSize;

    /** Upload report lines */
    private ArrayList<String> reportLines;

    /** Upload error lines */
    private ArrayList<String> errorLines;

    /** The start time */
    private double startTime;

    /** The end time */
    private double endTime;

    /** Size of data uploaded */
    private long uploadSize;

    /** The job status (null means successful) */
    private Status jobStatus;

    /**
     * Create a new resource in the cloud (empty). This will add a new record in the
     * resource table of the database. The record can then be used to construct
     * upload job (new job type).
     *
     * @param login the login to the Cloud
     * @param name the name of the new resource
     * @param type the type of the new resource
     * @param localDirectory the local directory (to compute the file and file size)
     * @param directory the remote directory (unused)
     * @param fileList the list of files (relative to the local directory)
     * @param storageSpaceId id of the storage space
     * @param resourceMetadata the resource metadata
     * @return the new resource (if created) or a null if the resource could
     *         not be created (a message has been reported)
     * @throws Exception if an error occurs
     */
    public static Resource addResourceCloud(Login login,
                                            String name,
                                            String type,
                                            String localDirectory,
                                            String directory,
                                            ArrayList<String> fileList,
                                            Long storageSpaceId,
                                            Properties resourceMetadata) throws Exception {
        // Find the file size of all the files
        long fileSize = 0;
        // Sums the byte length of every listed file under localDirectory. An empty list gives 0
        // files and 0 bytes.
        for (String entry : fileList) {
            fileSize = fileSize + FileSystem.getFileLength(localDirectory + "/" + entry);
        }

        // Get the user info
        MInteger response = new MInteger(0);
        // The owner and organisation of the new record come from the logged-in user. If they
        // cannot be fetched, nothing is created and null is returned.
        User user = Mapping3D.getUserInfo(login.getAccessToken(), response);
        if (!Mapping3D.isOK(response)) {
            Message.print("UploadJob", "Unable to get user info");
            return null;
        }

        // Create our resource object
        Resource resource = new Resource();
        resource.name = name;
        resource.type = type;
        resource.userId = user.id;
        resource.organisationId = user.organisation.id;
        resource.upload_pct = new Long(0);
        resource.num_files = new Long(fileList.size());
        resource.num_bytes = new Long(fileSize);
        // Created and modified start with the same timestamp.
        resource.created_at = Mapping3D.TIMESTAMP_FORMAT.format(new Date());
        resource.modified_at = resource.created_at;
        resource.storage_spaceId = storageSpaceId;
        // Tags are taken from the metadata before the same Properties object is stored as
        // resource_metadata.
        resource.tags = CloudUploadManager.getTagsFromMetadataAndRemove(resourceMetadata);
        resource.resource_metadata = resourceMetadata;

        // And add our resource to the database
        Message.print("UploadJob", "Adding resource " + resource);
        // Returns the record as given back by the server, not the local object built above.
        Resource resultResource = Mapping3D.createResource(login.getAccessToken(), resource, response);
        if (!Mapping3D.isOK(response)) {
            Message.print("UploadJob", "Failed to add resource, response is " + response.get());
            return null;
        }
        else {
            Message.print("UploadJob", "Added resource " + resultResource);
            return resultResource;
        }
    }

    /**
     * Get a resource in a context-share project. If 'realityDataId' is null, then we'll
     * create a new resource on ContextShare. Otherwise we'll gather the existing reality
     * data instance on ContextShare, with given 'realityDataId'.
     * The returned Resource is a virtual object whose file URL points to the
     * ContextShare reality data instance.
     *
     * @param login the login (on BCS)
     * @param realityDataType the reality data type (derived from the resource type if null)
     * @param realityDataName the reality data name (the resource name if empty)
     * @param realityDataId an optional reality data id. Create a new resource if it's null.
     * @param name the name of the new resource
     * @param resourceType the type of the new resource
     * @param localDirectory the local directory (to compute the file and file size)
     * @param directory the main file name of the resource
     * @param fileList the list of files (relative to the local directory)
     * @param resourceMetadata the resource metadata
     * @param classification the classification ("Model" if empty)
     * @return the resource
     * @throws Exception if an error occurs or the reality data could not be created or found
     */
    public static Resource addOrGetResourceContextShare(
            com.torvibex.mapping3d.account.Login login,
            String realityDataType,
            String realityDataName,
            String realityDataId,
            String name,
            String resourceType,
            String localDirectory,
            String directory,
            ArrayList<String> fileList,
            Properties resourceMetadata,
            String classification) throws Exception {
        // Find the file size of all the files
        long fileSize = 0;
        for (String entry : fileList) {
            fileSize = fileSize + FileSystem.getFileLength(localDirectory + "/" + entry);
        }

        // Convert the using resource type to its equivalent one on ContextShare
        String contextShareResourceType = resourceType;
        // The w3sm and 3dtiles types (any case) both become json on ContextShare. All other types
        // pass through unchanged.
        if (resourceType.equalsIgnoreCase("w3sm")) {
            Message.print("UploadJob", "Change resource type from w3sm to json");
            contextShareResourceType = "json";
        }
        else if (resourceType.equalsIgnoreCase("3dtiles")) {
            Message.print("UploadJob", "Change resource type from 3dtiles to json");
            contextShareResourceType = "json";
        }

        // Convert the root main file in the same way
        String mainFileName = directory;
        // The main file is renamed to match, but this test is case-sensitive. For example,
        // "root.w3sm" gets the json extension while "root.W3SM" is left unchanged.
        if (mainFileName.endsWith(".w3sm")) {
            Message.print("UploadJob", "Change main file from w3sm to json");
            mainFileName = Files.replaceExtension(mainFileName, "json");
        }
        else if (mainFileName.endsWith(".3dtiles")) {
            Message.print("UploadJob", "Change main file from 3dtiles to json");
            mainFileName = Files.replaceExtension(mainFileName, "json");
        }

        // Create our resource object
        Resource resource = new Resource();
        resource.id2 = realityDataId;
        resource.name = name;
        resource.type = contextShareResourceType;
        resource.num_files = new Long(fileList.size());
        resource.num_bytes = new Long(fileSize);

        Message.print("UploadJob", "Adding resource " + resource);
        Message.print("UploadJob", "Metadata is " + resourceMetadata);

        // Create a reality data on ContextShare
        Rectangle2D.Double footprint = null;
        // Only wgsbounds_minx is tested. When it is set, the other three must be present and
        // numeric too, or parseDouble throws.
        if (Strings.getLength(resourceMetadata.getProperty("wgsbounds_minx", "")) > 0) {
            double minx = Double.parseDouble(resourceMetadata.getProperty("wgsbounds_minx", ""));
            double miny = Double.parseDouble(resourceMetadata.getProperty("wgsbounds_miny", ""));
            double maxx = Double.parseDouble(resourceMetadata.getProperty("wgsbounds_maxx", ""));
            double maxy = Double.parseDouble(resourceMetadata.getProperty("wgsbounds_maxy", ""));
            // Rectangle2D.Double takes origin, width and height. For example, minx 4.3 and maxx
            // 4.5 give a width of 0.2.
            footprint = new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);
        }
        else
            Message.printWarning("UploadJob", "No footprint found!");
        // Content type, label CLN -> label BCS
        String contentType = resourceMetadata.getProperty("content_type", null);
        Message.print("UploadJob", "Content type = " + contentType);
        String label = CloudUploadManager.getLabelFromDefaultContentType(contentType);
        // An empty label is passed on as null.
        if (label.length() == 0)
            label = null;
        Message.print("UploadJob", "Label content type = " + label);
        // The cast throws ClassCastException for any login that is not a ContextShareLogin.
        ContextShareLogin csLogin = (ContextShareLogin)login;
        RealityDataService service = csLogin.getRealityDataService();
        // Reality data type + reality data instance name
        // Type
        String type = realityDataType;
        // With no explicit type, the upper-cased ContextShare type is used. For example, a w3sm
        // resource becomes "JSON".
        if (type == null)
            type = contextShareResourceType.toUpperCase();
        Message.print("UploadJob", "Data type = " + type);
        // Name
        String name2 = realityDataName;
        // A null or blank reality data name falls back to the resource name.
        if (name2 == null || name2.trim().length() == 0)
            name2 = name;
        Message.print("UploadJob", "Name = " + name2);
        String classificationToUse = classification;
        // A null or blank classification becomes "Model".
        if (classificationToUse == null || classificationToUse.trim().length() == 0)
            classificationToUse = "Model";
        Message.print("UploadJob", "Classification = " + classificationToUse);
        // A null id creates a new reality data and stores its id in id2. A given id is only
        // checked to exist; nothing on it is changed.
        if (realityDataId == null) {
            RealityDataInstance instance = RealityDataInstance.create(
                    1, null, name2, mainFileName,
                    null, type, classificationToUse, label, footprint);
            instance = service.createRealityData(csLogin.getProjectId(), instance);
            if (instance == null)
                throw new RuntimeException("UploadJob : Unable to create a new reality data instance on " +
                        "ContextShare");
            realityDataId = instance.getId();
            resource.id2 = realityDataId;
        }
        else {
            // Get the existing reality data
            RealityDataInstance instance = service.getRealityData(csLogin.getProjectId(), realityDataId);
            // A missing reality data throws instead of returning null, unlike addResourceCloud.
            if (instance == null)
                throw new RuntimeException("UploadJob : Unable to get the existing reality data instance '" +
                        realityDataId + "' on ContextShare");
        }

        // Now create a resource corresponding to this reality data
        ContextShareResource csResource = new ContextShareResource();
        // The returned resource's file is whatever openResource gives for the context-share URL
        // built from the project id and reality data id.
        resource.file = csResource.openResource("context-share://" + csLogin.getProjectId()
                        + "/" + realityDataId, true, false);
        // The opened resource is kept in the login's list, where runContextShareJob and
        // closeResourceStore look it up.
        csLogin.getResourceList().add(csResource);
        return resource;
    }

    /**
     * Convert a ContextShare reality data instance to local representation Resource.
     *
     * @param instance the reality data instance
     * @return the corresponding resource
     */
    private static Resource toResource(RealityDataInstance instance) {
        Resource resource = new Resource();
        resource.id2 = instance.getId();
        resource.name = instance.getName();
        resource.file = instance.getRootDocument();
        resource.type = instance.getType();
        resource.created_at = instance.getCreatedTimestamp();
        resource.modified_at = instance.getModifiedTimestamp();
        resource.description = instance.getDescription();
        // A size that cannot be read as a long becomes 0.
        resource.num_bytes = new Long(Numbers.getLong(instance.getSize(), 0L));
        resource.resource_metadata = new Properties();
        resource.resource_metadata.setProperty("Classification", instance.getClassification());
        String contentType = instance.getContentType();
        // Properties rejects null values, which is why the content type is checked before it is
        // stored.
        if (contentType != null)
            resource.resource_metadata.setProperty("ContentType", contentType);
        String owner = instance.getOwnedBy();
        resource.resource_metadata.setProperty("Owner", owner);
        return resource;
    }

    /**
     * Get all the resources from context-share project related to our login.
     *
     * @param login the login
     * @return list of resources / reality data instances
     * @throws Exception if an error occurs
     */
    public static ArrayList<Resource> getResourcesContextShare(Login login) throws Exception {
        // Get all the reality data instances on context-share
        ContextShareLogin csLogin = (ContextShareLogin)login;
        // The cast throws ClassCastException for any login that is not a ContextShareLogin.
        RealityDataService service = csLogin.getRealityDataService();
        ArrayList<RealityDataInstance> instances = service.listRealityData(csLogin.getProjectId(), "all");
        Message.print("UploadJob", "Number of RealityData : " + instances.size());

        // And wrap them into resources
        ArrayList<Resource> resourceList = new ArrayList<Resource>();
        // One resource per reality data instance, in the order the service returns them.
        for (int i = 0; i < instances.size(); i++) {
            RealityDataInstance instance = instances.get(i);
            Resource resource = toResource(instance);
            resourceList.add(resource);
        }
        return resourceList;
    }

    /**
     * Set authoring property for given resource on ContextShare.
     * <p> Sets the authoring property of the reality data on ContextShare
     * in case of a ContextShare login is provided in. Other logins are not
     * supported and return false.</p>
     *
     * @param login the user login
     * @param id the reality data id
     * @param authoring the new authoring state
     * @return true if everything is ok
     * @throws Exception server exception
     */
    public static boolean setResourceAuthoringContextShare(Login login, String id, boolean authoring)
        throws Exception {
        // Any login that is not a ContextShareLogin returns false without contacting a server.
        if (login instanceof ContextShareLogin) {
            // A null id is refused before any service call.
            if (id == null) {
                Message.printError("UploadJob", "No resource id to set authoring property!");
                return false;
            }

            // The id is a reality data id
            Message.print("UploadJob", "Set authoring property for resource '" + id + "' --> " + authoring);

            // Set the authoring property for this reality data on ContextShare
            ContextShareLogin csLogin = (ContextShareLogin)login;
            RealityDataService service = csLogin.getRealityDataService();
            boolean ok = service.setRealityDataAuthoring(csLogin.getProjectId(), id, authoring);
            Message.print("UploadJob", "Authoring has been set? " + ok);
            return ok;
        }
        else {
            return false;
        }
    }

    /**
     * Find a resource on context-share project related to our login.
     *
     * @param login the login
     * @param realityDataId the reality data id (or null)
     * @return the resource, or null if not found
     * @throws Exception if an error occurs
     */
    public static Resource findResourceContextShare(Login login, String realityDataId) throws Exception {
        // A null id returns null without contacting the service.
        if (realityDataId == null)
            return null;

        // Get this reality data
        ContextShareLogin csLogin = (ContextShareLogin)login;
        RealityDataService service = csLogin.getRealityDataService();
        RealityDataInstance instance = service.getRealityData(csLogin.getProjectId(), realityDataId);
        if (instance == null) {
            Message.print("UploadJob", "No RealityData found : " + realityDataId);
            return null;
        }
        else {
            Message.print("UploadJob", "We have RealityData : " + realityDataId);

            // And wrap it into a resource
            return toResource(instance);
        }
    }

    /**
     * Create a new job to create a new resource. The job will upload all the
     * files of the resource, set the resource file and set the resource to
     * ready status.
     *
     * @param resource the resource declaration
     * @param localDirectory the local directory
     * @param mainFileName the main file name in the local directory
     * @param fileList the local files to upload
     * @return the new job
     */
    public static UploadJob createNewJob(
                                Resource resource, String localDirectory, String mainFileName,
                                ArrayList<String> fileList) {
        return new UploadJob(JOB_TYPE_NEW_RESOURCE, resource, null,
                             localDirectory, mainFileName, fileList);
    }

    /**
     * Create a new job to update a resource. Only the missing or outdated
     * files will be uploaded. The job will upload the files of the resource,
     * set the resource to ready status, and it will also unload the resource.
     *
     * @param resource the resource declaration
     * @param newResource the new resource properties
     * @param localDirectory the local directory
     * @param mainFileName the main file name in the local directory
     * @param fileList the local files to upload
     * @return the new job
     */
    public static UploadJob createUpdateJob(
                                Resource resource, Resource newResource, String localDirectory,
                                String mainFileName, ArrayList<String> fileList) {
        return new UploadJob(JOB_TYPE_UPDATE_RESOURCE, resource, newResource,
                             localDirectory, mainFileName, fileList);
    }

    /**
     * Create a new job to verify a resource. No upload is done.
     *
     * @param resource the resource declaration
     * @param newResource the new resource properties
     * @param localDirectory the local directory
     * @param mainFileName the main file name in the local directory
     * @param fileList the local files to verify
     * @return the new job
     */
    public static UploadJob createVerifyJob(
                                Resource resource, Resource newResource, String localDirectory,
                                String mainFileName, ArrayList<String> fileList) {
        return new UploadJob(JOB_TYPE_VERIFY_RESOURCE, resource, newResource,
                             localDirectory, mainFileName, fileList);
    }

    /**
     * Create a new job to delete a resource. The job will delete all the
     * files of the resource, and set the resource status to deleted.
     *
     * @param resource the resource declaration
     * @return the new job
     */
    public static UploadJob createDeleteJob(Resource resource) {
        return new UploadJob(JOB_TYPE_DELETE_RESOURCE, resource, null, null, null, null);
    }

    /**
     * Create a new upload job.
     *
     * @param jobType the job type
     * @param resource the resource being uploaded
     * @param newResource the new resource properties (required for an update)
     * @param localDirectory the local directory
     * @param mainFileName the main file in the local directory
     * @param fileList the local files
     */
    private UploadJob(String jobType, Resource resource, Resource newResource,
                      String localDirectory, String mainFileName,
                      ArrayList<String> fileList) {
        // Only new, update, delete and verify are accepted. The download and list type constants
        // are rejected here.
        if (!jobType.equals(JOB_TYPE_NEW_RESOURCE) && !jobType.equals(JOB_TYPE_UPDATE_RESOURCE) &&
                !jobType.equals(JOB_TYPE_DELETE_RESOURCE) && !jobType.equals(JOB_TYPE_VERIFY_RESOURCE))
            throw new IllegalArgumentException("UploadJob : Invalid job type '" + jobType + "'");
        if (resource == null)
            throw new IllegalArgumentException("UploadJob : Missing resource");
        // An update needs the new properties, because run copies its name and metadata and the
        // type check below reads its type.
        if (jobType.equals(JOB_TYPE_UPDATE_RESOURCE) && newResource == null)
            throw new IllegalArgumentException("UploadJob : Missing new resource for update");

        // Save the user info
        this.jobType = jobType;
        this.resource = resource;
        this.newResource = newResource;
        this.localDirectory = localDirectory;
        this.mainFileName = mainFileName;

        // Save our local files as we see them
        this.localFiles = new ArrayList<String>();
        // The file list is copied, so later changes to the caller's list do not affect this job. A
        // null list gives an empty job.
        if (fileList != null)
            this.localFiles.addAll(fileList);

        // Find the file size of all the local files
        this.fileSize = 0;
        // Sizes are read once, here. Files that change after construction keep the old size for
        // progress and the final "ready" test.
        for (String entry : this.localFiles) {
            this.fileSize = this.fileSize + FileSystem.getFileLength(localDirectory + "/" + entry);
        }

        // Verify that the local files match the resource declaration
        Message.print("UploadJob", "The job type is [" + jobType + "]");
        Message.print("UploadJob", "Uploading to resource " + resource);
        Message.print("UploadJob", "The local file count is : " + this.localFiles.size());
        Message.print("UploadJob", "The remote file count is: " + resource.num_files + " (from the resource declaration)");
        Message.print("UploadJob", "The local file size is : " + this.fileSize);
        Message.print("UploadJob", "The remote file size is: " + resource.num_bytes + " (from the resource declaration)");
        // New and update jobs need at least one file. Delete and verify jobs may have none.
        if ((jobType.equals(JOB_TYPE_NEW_RESOURCE) || jobType.equals(JOB_TYPE_UPDATE_RESOURCE)) &&
                this.localFiles.size() == 0)
            throw new IllegalArgumentException("UploadJob : No local files to upload");
        // For a new resource, a count or size different from the declaration is only a warning.
        // run later overwrites the stored values with the local ones.
        if (jobType.equals(JOB_TYPE_NEW_RESOURCE) &&
                (this.localFiles.size() != resource.num_files || this.fileSize != resource.num_bytes)) {
            if (this.localFiles.size() != resource.num_files)
                Message.printWarning("UploadJob", "The local file count " + this.localFiles.size() + " does not match the resource " + resource.num_files);
            if (this.fileSize != resource.num_bytes)
                Message.printWarning("UploadJob", "The local file size " + this.fileSize + " does not match the resource " + resource.num_bytes);
        }
        // An update cannot change the resource type; the comparison ignores case.
        if (jobType.equals(JOB_TYPE_UPDATE_RESOURCE) &&
                !newResource.type.equalsIgnoreCase(resource.type))
            throw new RuntimeException("UploadJob : Cannot update resource type '" +
                resource.type + "' to '" + newResource.type + "'");

        // Initialize the upload report
        this.reportLines = new ArrayList<String>();
        this.errorLines = new ArrayList<String>();

        // Initialize other information
        this.startTime = 0;
        this.endTime = 0;
        this.uploadSize = 0;
        this.jobStatus = null;
    }

    /**
     * Return the job type.
     *
     * @return the job type
     */
    public final String getJobType() {
        return(this.jobType);
    }

    /**
     * Get the resource we are uploading to.
     *
     * @return the resource
     */
    public final Resource getResource() {
        return(this.resource);
    }

    /**
     * Get the file count to upload.
     *
     * @return the file count
     */
    public final int getFileCount() {
        return(this.localFiles.size());
    }

    /**
     * Find the file size. This is the size of the local files.
     *
     * @return the file size
     */
    public final long getFileSize() {
        return(this.fileSize);
    }

    /**
     * Get the upload size (is available). The upload size may differ from
     * the file size, if not all the files had to be uploaded.
     *
     * @return the upload size
     */
    public final long getUploadSize() {
        return(this.uploadSize);
    }

    /**
     * Get the upload time (is available).
     *
     * @return the upload time
     */
    public final double getUploadTime() {
        // Both times stay 0 until a run sets them, so this is 0 before a run and after an early
        // error.
        return(this.endTime - this.startTime);
    }

    /**
     * Get the job status (is available).
     *
     * @return the job status
     */
    public final Status getJobStatus() {
        return(this.jobStatus);
    }

    /**
     * Writes a summary of the last run to the log and to jobWriter (if not null).
     */
    public final void printStatistics(PrintWriter jobWriter) {
        print("UploadJob", "Uploaded resource '" + this.localDirectory + "/" + this.mainFileName + "'", jobWriter);
        print("UploadJob", "Job resource " + getResource(), jobWriter);
        print("UploadJob", "Job error status " + getJobStatus(), jobWriter);
        // Integer division, so 1.5 MB shows as 1 MB.
        print("UploadJob", "Upload size is " + getUploadSize() + " (" + getUploadSize() / 1024 / 1024 + " MB)", jobWriter);
        print("UploadJob", "Upload time is " + Numbers.doubleToString(getUploadTime(), 3) + " seconds", jobWriter);
        if (getUploadTime() > 0) {
            // A zero upload time skips the rate. For example, 10 485 760 bytes in 5 seconds gives
            // 10 485 760 / 1024 / 5 = 2048 KB/s.
            double rate = getUploadSize() / 1024.0 / getUploadTime();
            print("UploadJob", "Upload rate is " + Numbers.doubleToString(rate, 2) + " KB/s", jobWriter);
        }
    }

    /**
     * Write a message with the message tool, but also with the writer tool.
     *
     * @param tag the tag
     * @param message the message
     * @param jobWriter the writer to save the message (null is handled)
     */
    public static void print(String tag, String message, PrintWriter jobWriter) {
        Message.print(tag, message);
        if (jobWriter != null)
            jobWriter.println(message);
    }

    /**
     * Upload a file. If the file has already been uploaded in full, the method
     * will not upload anything (and return the file length). If the file is being
     * uploaded (and has been partially uploaded), then the upload will continue.
     * If the file has not been uploaded, then it will be uploaded.
     *
     * @param session the upload session
     * @param login the user login
     * @param resource the resource we have Session open
     * @param remoteDirectory the remote directory of the resource
     * @param fileName the file name to upload (will be appended to remote directory)
     * @param fileLength the file length (in bytes)
     * @param uploadProgress the length successfully uploaded (for upload progress monitor)
     * @param progressPercent the latest progress percent to upload progress monitor
     * @param progressMonitor the progress monitor (or null)
     * @return the file length (in bytes) written to the remote file (0 if problem uploading)
     * @throws Exception if an error occurs
     */
    private long uploadFile(Session session, Login login, Resource resource,
            String remoteDirectory, String fileName,
            long fileLength, long uploadProgress,
            int progressPercent, ProgressMonitor progressMonitor) throws Exception {
        // Skips, resumes or uploads one file. Returns the file length when the remote copy is
        // complete (skipped, already uploaded, or finished here) and 0 on any refused or failed
        // transfer, so the caller can spot a failure by comparing the result with the local
        // length. this.uploadSize only grows by the size of each part read and sent, so files
        // skipped as up-to-date add nothing to it.
        String localFileName = this.localDirectory + "/" + fileName;
        String remoteFileName = remoteDirectory + fileName;

        // Check if the remote file has the same size and date
        Message.print("UploadJob", "Uploading resource file '" + remoteFileName + "' size " + fileLength);
        if (this.jobType.equals(JOB_TYPE_UPDATE_RESOURCE)) {
            // Get the remote file info
            GetFileInfoResponse response = (GetFileInfoResponse)session.process(resource, new GetFileInfoRequest(login.getAccessToken(), 0L, resource.id, remoteFileName));
            Message.print("UploadJob", "Remote file size " + response.getLength());
            Message.print("UploadJob", ">local file size " + fileLength);
            Message.print("UploadJob", "Remote file last-modified " + Times.DATETIME_FORMAT.format(response.getLastModified()));
            Message.print("UploadJob", ">local file last-modified " + Times.DATETIME_FORMAT.format(FileSystem.getFileLastModified(localFileName)));

            // Check the file date and size
            if (response.getExists()) {
                // Decision for an update when the remote file exists. If the size is the same and
                // the local file is older than the remote one, nothing is sent. If the local file
                // is more than 60 * 1000 ms newer, the remote file is deleted first and then sent
                // again in full. Anything else falls through without a delete and is left to the
                // upload request. For example, a local file modified 30 s after the remote one is
                // not deleted, because 30 000 is not more than 60 000.
                long localTimeStamp = FileSystem.getFileLastModified(localFileName);
                if (fileLength == response.getLength() && localTimeStamp < response.getLastModified()) {
                    Message.print("UploadJob", "Remote file '" + remoteFileName + "' is up-to-date");
                    return(fileLength);
                }
                else if (localTimeStamp > response.getLastModified() + 60 * 1000) {
                    // Delete the remote file
                    Message.print("UploadJob", "Deleting remote file '" + remoteFileName + "' because it is out-of-date");
                    DeleteFileResponse deleteResponse = (DeleteFileResponse)session.process(resource, new DeleteFileRequest(login.getAccessToken(), resource.id, remoteFileName));
                    if (deleteResponse.getStatus() != SessionResponse.STATUS_OK)
                        Message.print("UploadJob", "Got status " + deleteResponse.getStatus() + " (" + deleteResponse.getStatusDescription() + ") when deleting resource file '" + remoteFileName + "'");
                }
            }
        }

        // Prepare to upload the file
        UploadFilePartResponse response = (UploadFilePartResponse)session.process(resource, new UploadFilePartRequest(login.getAccessToken(), resource.id, remoteFileName, fileLength, 0, null));
        // The first request carries offset 0 and no data; it only opens the transfer. The status
        // codes handled here are 0 (send parts), 1 (already complete), 2 (no permission) and 3 (no
        // partial file). Any other value is treated as a failure.
        if (response.getStatus() == SessionResponse.STATUS_NO_PERMISSION) {
            Message.printError("UploadJob", "No permission to upload file '" + fileName + "'");
            return(0);
        }
        if (response.getStatus() == UploadFilePartResponse.STATUS_NO_PARTIAL_FILE) {
            Message.printError("UploadJob", "No remote (partial) file to upload file '" + fileName + "'");
            return(0);
        }
        // A file the server reports as complete must match the local length. A mismatch throws
        // instead of returning 0, which ends the whole job rather than just marking this file as
        // failed.
        if (response.getStatus() == UploadFilePartResponse.STATUS_COMPLETE) {
            Message.print("UploadJob", "Already oploaded");
            if (response.getFileSize() != fileLength)
                throw new RuntimeException("UploadJob : Remote filesize " + response.getFileSize() + " does not match local filesize " + fileLength + " for file '" + fileName + "'");
            return(fileLength);
        }
        if (response.getStatus() != UploadFilePartResponse.STATUS_SEND_PART) {
            Message.printError("UploadJob", "Invalid status " + response.getStatus() + " to start upload");
            return(0);
        }

        // Upload all the file parts
        int status = response.getStatus();
        long partOffset = response.getPartOffset();
        int partSize = response.getPartSize();
        int reportedProgressPercent = progressPercent;
        // The server drives the transfer. Each response gives the offset and size of the next part
        // to send, which is how a partly uploaded file carries on from where it stopped. The loop
        // ends on any status other than 0.
        while (status == UploadFilePartResponse.STATUS_SEND_PART) {
            Message.print("UploadJob", "Uploading offset " + Numbers.toDottedNumber(partOffset) + " of " + Numbers.toDottedNumber(fileLength) + ", size " + partSize);

            // Read the next file part
            byte[] data = null;
            try {
                data = FileSystem.readFilePart(localFileName, partOffset, partSize);
            }
            catch (Exception e) {
                Message.printError("UploadJob", e, "Error while reading file '" + localFileName + "'");
            }
            // A read error is logged in the catch above and leaves data null, which gives up on
            // this file with 0. The caller then counts it as failed.
            if (data == null) {
                Message.print("UploadJob", "Aborting upload of file '" + localFileName + "'");
                FileSystem.releaseFile(localFileName);
                return(0);
            }

            // Update the upload size
            this.uploadSize = this.uploadSize + partSize;

            // Upload the next file part
            response = (UploadFilePartResponse)session.process(resource, new UploadFilePartRequest(login.getAccessToken(), resource.id, remoteFileName, fileLength, partOffset, data));
            // From here on, partOffset and partSize describe the next part the server wants, not
            // the part just sent.
            status = response.getStatus();
            partOffset = response.getPartOffset();
            partSize = response.getPartSize();

            // Compute the new resource progress percent
            long progress = uploadProgress + partOffset + partSize;
            // The percent is over the whole job, not this file. uploadProgress is the bytes
            // already done in earlier files. For example, 50 MB done before plus a next part
            // ending at 10 MB, out of 240 MB in total, gives (int) 25.0 = 25.
            int percent = (int)(progress * 100.0 / this.fileSize);
            // The resource record is only written when the whole-number percent goes up, so a big
            // file costs at most about 100 server updates.
            if (percent > reportedProgressPercent) {
                reportedProgressPercent = percent;
                Message.print("UploadJob", "Uploaded " + reportedProgressPercent + " percent (upload file)");
                Resource update = new Resource();
                update.clear();
                update.id = resource.id;
                update.upload_pct = new Long(percent);
                Mapping3D.updateResource(login.getAccessToken(), update, new MInteger(0));
            }

            // Update the progress monitor
            if (progressMonitor != null)
                progressMonitor.position(progress);

            // Stop uploading
            if (progressMonitor != null && progressMonitor.shouldCancel()) {
                FileSystem.releaseFile(localFileName);
                return(partOffset + partSize);
            }
        }
        // Only reached when the part loop ends normally; the early returns above release the
        // file themselves.
        FileSystem.releaseFile(localFileName);

        // Check the response status
        if (status != UploadFilePartResponse.STATUS_COMPLETE) {
            // The loop must end on status 1 (complete) for the file to count as uploaded.
            Message.printError("UploadJob", "Invalid status " + status + " to end upload");
            return(0);
        }
        return(fileLength);
    }

    /**
     * Run the upload job - for context-share.
     *
     * @param login the user login for context-share
     * @param jobWriter the job writer to save a list of processed files (or null)
     * @param reportWriter the report writer to save the upload progress (or null)
     * @param progressMonitor the progress monitor (or null)
     * @return the job status (null means successful)
     * @throws Exception if an error occurs
     */
    private Status runContextShareJob(com.torvibex.mapping3d.account.Login login,
                                      PrintWriter jobWriter,
                                      PrintWriter reportWriter,
                                      ProgressMonitor progressMonitor) throws Exception {
        // The login and reality data of our current project
        ContextShareLogin csLogin = (ContextShareLogin)login;
        // The ContextShare job works on the reality data id stored in id2, not on the numeric id.
        String realityDataId = this.resource.id2;
        String remoteUrl = "context-share://" + csLogin.getProjectId() + "/" + realityDataId;
        print("UploadJob", "ContextShare project id '" + csLogin.getProjectId() + "'", jobWriter);
        print("UploadJob", "ContextShare resource id '" + realityDataId + "'", jobWriter);

        // Find the remote resource on ContextShare in order to open a session
        ContextShareResource resource = csLogin.findResource(remoteUrl);
        // The resource must already be in the login's list. addOrGetResourceContextShare and
        // openResourceStore are the methods shown that add to it.
        if (resource == null)
            throw new RuntimeException("UploadJob : Unable to find resource '" + remoteUrl + "'");

        // The source file store (client side)
        FileStore client = FileSystem.getLocalFileStore();
        String source = this.localDirectory + "/";
        Message.print("UploadJob", "Source dir is '" + source + "'");

        // The target file store (server side)
        FileStore server = resource.getFileStore();
        String target = this.resource.getDataDirectory();
        Message.print("UploadJob", "Target dir is '" + target + "'");

        // Run the data upload
        if (this.jobType.equals(JOB_TYPE_NEW_RESOURCE) ||
                this.jobType.equals(JOB_TYPE_UPDATE_RESOURCE) ||
                this.jobType.equals(JOB_TYPE_VERIFY_RESOURCE)) {
            // This job is just one file sync operation
            print("UploadJob", "ContextShare upload job start", jobWriter);
            this.startTime = Times.currentTime();
            // The local file list is passed as the exclusions argument of the sync job. Verify
            // runs the same job with the operation "verify".
            ArrayList<String> exclusions = this.localFiles;
            String operation = "sync";
            if (this.jobType.equals(JOB_TYPE_VERIFY_RESOURCE))
                operation = "verify";
            FileSyncJob syncJob = new FileSyncJob(operation, client, source, server, target,
                    exclusions, false, jobWriter, progressMonitor);
            this.jobStatus = null;
            int status = syncJob.runJob();
            // Only status 4 becomes a job status (interrupted). Any other value leaves jobStatus
            // null.
            if (status == FileSyncJob.STATE_INTERRUPTED)
                this.jobStatus = new Status(INTERRUPTED_CODE, null);

            // Save the job report (as we can)
            if (reportWriter != null) {
                ArrayList<String> reports = syncJob.getReport();
                Message.print("UploadJob", "Number of report lines = " + reports.size());
                for (String report : reports)
                    reportWriter.println(report);
            }
            this.endTime = Times.currentTime();
            // The upload size comes from the sync job, so it can be below getFileSize when files
            // did not need sending.
            this.uploadSize = syncJob.getSizeDone();
            print("UploadJob", "ContextShare upload job done", jobWriter);
            return(this.jobStatus);
        }

        if (this.jobType.equals(JOB_TYPE_DELETE_RESOURCE)) {
            // This job is just one file delete operation
            print("UploadJob", "ContextShare delete job start", jobWriter);
            this.startTime = Times.currentTime();
            ArrayList<String> exclusions = new ArrayList<String>();
            // A delete is a "sync" with an empty list and the flag set to true. It writes no
            // report and leaves uploadSize at 0.
            FileSyncJob syncJob = new FileSyncJob("sync", client, source, server, target,
                    exclusions, true, jobWriter, progressMonitor);
            this.jobStatus = null;
            int status = syncJob.runJob();
            if (status == FileSyncJob.STATE_INTERRUPTED)
                this.jobStatus = new Status(INTERRUPTED_CODE, null);
            this.endTime = Times.currentTime();
            print("UploadJob", "ContextShare delete job done", jobWriter);
            return(this.jobStatus);
        }

        // Invalid job type
        throw new RuntimeException("UploadJob : Invalid job type '" + this.jobType + "'");
    }

    /**
     * Run the upload job.
     *
     * @param login the user login
     * @param jobWriter the job writer to save a list of processed files (or null)
     * @param reportWriter the report writer to save the upload progress (or null)
     * @param progressMonitor the progress monitor (or null)
     * @return the job status (null means successful)
     * @throws Exception if an error occurs
     */
    public final Status run(com.torvibex.mapping3d.account.Login login,
                            PrintWriter jobWriter,
                            PrintWriter reportWriter,
                            ProgressMonitor progressMonitor) throws Exception {
        Message.print("UploadJob", "Running job with resource " + this.resource);
        Message.print("UploadJob", "Job type " + this.jobType);

        // Login type
        if (login instanceof CloudLogin || login instanceof BentleyIMSLogin) {
            Message.print("UploadJob", "3DMC login found");
        }
        else if (login instanceof ContextShareLogin) {
            Message.print("UploadJob", "ContextShare login found");

            // ContextShare logins take a separate path entirely. The owner check and the
            // resource-table updates below apply only to CloudLogin and BentleyIMSLogin.
            return runContextShareJob(login, jobWriter, reportWriter, progressMonitor);
        }
        else
            throw new RuntimeException("UploadJob : Invalid login type " + login);

        // Get the user personal info
        MInteger response = new MInteger(0);
        User user = Mapping3D.getUserInfo(login.getAccessToken(), response);
        if (!Mapping3D.isOK(response)) {
            Message.print("UploadJob", "Unable to get user info, aborting job");
            this.jobStatus = new Status(ERROR_CODE, null);
            return(this.jobStatus);
        }
        Message.print("UploadJob", "User id is " + user.id + ", name '" + user.first_name + " " + user.last_name + "'");

        // Check if the user id matches the resource owner id
        if (user.id.longValue() != this.resource.userId.longValue()) {
            // Only the user who owns the resource may run the job. This is checked before anything
            // remote is changed.
            Message.print("UploadJob", "The login user id " + user.id + " does not match the resource owner id " + this.resource.userId);
            this.jobStatus = new Status(ERROR_CODE, null);
            return(this.jobStatus);
        }

        // Set the initial file name for a new resource (if missing)
        if (this.jobType.equals(JOB_TYPE_NEW_RESOURCE) && this.resource.file == null) {
            // The resource table does not have the resource file yet, set it now
            this.resource.directory = Resource.getDefaultDataLocation(user.organisation.id, this.resource.id);
            // A new resource gets its directory from the organisation id and resource id, and its
            // file from that directory plus the main file name. Only id and file are set on the
            // cleared update record, so only the file location is sent.
            this.resource.file = this.resource.directory + this.mainFileName;

            // Save the resource file
            Message.print("UploadJob", "Setting resource declaration file to '" + this.resource.file + "'");
            Resource resource = new Resource();
            resource.clear();
            resource.id = this.resource.id;
            resource.file = this.resource.file;
            Mapping3D.updateResource(login.getAccessToken(), resource, response);
            if (!Mapping3D.isOK(response)) {
                this.jobStatus = new Status(ERROR_CODE, "Error while updating the file location of the new resource");
                return(this.jobStatus);
            }
        }

        // Set the resource status and other upload state for the new and updated resources
        if (this.jobType.equals(JOB_TYPE_NEW_RESOURCE) || this.jobType.equals(JOB_TYPE_UPDATE_RESOURCE)) {
            // Update the resource upload information
            Resource resource = new Resource();
            // The record is marked "uploading" before any data moves. A cancelled or failed run
            // therefore leaves it in that state rather than "ready".
            resource.clear();
            resource.id = this.resource.id;
            resource.status = "uploading";

            // Set any update of the resource size
            if (this.resource.num_files != this.getFileCount()) {
                // The stored count and size are replaced by the local ones in memory as well. The
                // final "ready" test then compares against the local total.
                resource.num_files = new Long(this.getFileCount());
                this.resource.num_files = resource.num_files;
            }
            if (this.resource.num_bytes != this.getFileSize()) {
                resource.num_bytes = new Long(this.getFileSize());
                this.resource.num_bytes = resource.num_bytes;
            }

            // Also reset any updated resource name and properties
            if (this.jobType.equals(JOB_TYPE_UPDATE_RESOURCE)) {
                // An update also applies the new name and metadata. Its type was already required
                // to match in the constructor.
                resource.name = this.newResource.name;
                resource.resource_metadata = this.newResource.resource_metadata;
            }
            Mapping3D.updateResource(login.getAccessToken(), resource, response);
            if (!Mapping3D.isOK(response)) {
                this.jobStatus = new Status(ERROR_CODE, "Error while updating the upload properties of the resource");
                return(this.jobStatus);
            }
        }

        // Get the remote upload session
        Properties properties = new Properties();
        properties.setProperty("secure", "true");
        Session session = Session.create("upload", login, properties);
        // The same 300.0 response timeout is used for the view sessions opened in
        // openResourceStore.
        session.setResponseTimeout(300.0);
        session.openResource(this.resource);

        // Get the root directory of the resource
        String remoteDirectory = this.resource.getDataDirectory();
        Message.print("UploadJob", "The remote directory is '" + remoteDirectory + "'");

        // Upload file(s) - start with a copy of all the local files
        if (this.jobType.equals(JOB_TYPE_NEW_RESOURCE) || this.jobType.equals(JOB_TYPE_UPDATE_RESOURCE)) {
            Message.print("UploadJob", "Updating resource " + this.resource);
            // Both the main file and the data directory must be known before any upload. Otherwise
            // the remote file names could not be built.
            if (this.resource.file == null)
                throw new RuntimeException("UploadJob : Resource " + this.resource + " has no file");
            if (this.resource.getDataDirectory() == null)
                throw new RuntimeException("UploadJob : Resource " + this.resource + " has no data directory");
            int progressPercent = 0;
            long progress = 0;
            this.startTime = Times.currentTime();

            // Start the progress monitor
            if (progressMonitor != null)
                progressMonitor.newTask("Uploading files", 0, this.fileSize);

            // Upload each file in turn
            ArrayList<String> errorFileList = new ArrayList<String>();
            for (int i = 0; i < this.localFiles.size(); i++) {
                String fileName = this.localFiles.get(i);
                Message.print("UploadJob", "Uploading file '" + fileName + "' (" + (i + 1) + " of " + this.localFiles.size() + ")");
                long fileSize = FileSystem.getFileLength(this.localDirectory + "/" + fileName);

                // Upload the file (part by part) and update the progress percent
                long length;
                try {
                    length = uploadFile(
                        session, login, this.resource, remoteDirectory, fileName,
                        fileSize, progress, progressPercent, progressMonitor);
                }
                catch (Exception e) {
                    session.close();
                    throw e;
                }
                // Files reported as up-to-date or already complete return their full length. An
                // update with nothing changed still ends at 100 percent and "ready".
                progress = progress + length;
                if (length != fileSize)
                    Message.print("UploadJob", "Failed to upload file '" + fileName + "'");

                // Update the progress percent
                if (length != fileSize)
                    errorFileList.add(fileName);
                // Same whole-job percent rule as in uploadFile, but only checked once per file.
                // For example, 3 files of 100, 100 and 50 bytes give 40, 80 and 100 percent.
                int percent = (int)(progress * 100.0 / this.fileSize);
                if (percent > progressPercent) {
                    progressPercent = percent;
                    Message.print("UploadJob", "Uploaded " + progressPercent + " percent");

                    // Update the resource progress percent
                    Resource update = new Resource();
                    update.clear();
                    update.id = this.resource.id;
                    update.upload_pct = new Long(percent);
                    Mapping3D.updateResource(login.getAccessToken(), update, response);
                }

                // Update the progress monitor
                if (progressMonitor != null)
                    progressMonitor.position(progress);

                // Check if the user has cancelled
                if (progressMonitor != null && progressMonitor.shouldCancel() == true) {
                    // Cancelling leaves the resource "uploading" with its last percent. The
                    // progress monitor task is not finished on this path.
                    if (session != null)
                        session.close();
                    this.jobStatus = new Status(INTERRUPTED_CODE, null);
                    return(this.jobStatus);
                }
            }
            this.endTime = Times.currentTime();

            // Compute the errors (if any)
            Message.print("UploadJob", "Found " + errorFileList.size() + " failed files");
            for (int i = 0; i < errorFileList.size(); i++) {
                Message.print("UploadJob", "Failed file " + i + " is '" + errorFileList.get(i) + "'");
            }
            Message.print("UploadJob", "Local files have " + this.getFileSize() + " bytes (in " + this.localFiles.size() + " files)");
            Message.print("UploadJob", "Uploaded " + progress + " bytes (with " + errorFileList.size() + " failed files)");
            Message.print("UploadJob", "Resource declaration has " + this.resource.num_bytes + " bytes (in " + this.resource.num_files + " files)");

            // Update the resource upload information (upload percent and status)
            Resource resource = new Resource();
            resource.clear();
            resource.id = this.resource.id;
            // For uploads, the upload size may differ from the resource size
            resource.upload_pct = new Long((int)Math.round(progress * 100.0 / this.getFileSize()));
            // "ready" only when every byte was accounted for. The percent is rounded here but
            // truncated in the loop, so 999 of 1000 bytes stores 100 while the status stays
            // "uploading".
            resource.status = (progress == this.resource.num_bytes) ? "ready" : "uploading";
            Message.print("UploadJob", "Upload percent is " + resource.upload_pct);
            Message.print("UploadJob", "Upload status is '" + resource.status + "'");
            Mapping3D.updateResource(login.getAccessToken(), resource, response);
            if (!Mapping3D.isOK(response)) {
                session.close();
                this.jobStatus = new Status(ERROR_CODE, "Error while finalizing the upload properties of the resource");
                return(this.jobStatus);
            }
        }

        // Delete all the remote files from the server
        if (this.jobType.equals(JOB_TYPE_DELETE_RESOURCE)) {
            Message.print("UploadJob", "Deleting resource " + this.resource);
            Message.print("UploadJob", "Remote dir is '" + remoteDirectory + "'");

            // Find the remote file list
            Message.print("UploadJob", "Listing remote files");
            // A null server name means nothing can be listed, and the delete loop runs zero times.
            String remoteFileName = (session == null) ? remoteDirectory : session.getServerFileName(remoteDirectory);
            String[] remoteFiles = null;
            if (remoteFileName == null)
                remoteFiles = new String[0];
            else {
                remoteFiles = FileSystem.listFilesAsync(remoteFileName).waitFor();
            }
            Message.print("UploadJob", "Found " + remoteFiles.length + " remote files");
            // Sorting gives a stable delete order and a stable first-10 log sample.
            Arrays.sort(remoteFiles);
            for (int i = 0; i < Math.min(10, remoteFiles.length); i++)
                Message.print("UploadJob", "Raw remote file '" + remoteFiles[i] + "'");

            // Strip of the filename from the prefix
            int prefixSize = (remoteFileName == null) ? 0 : remoteFileName.length();
            Message.print("UploadJob", "Stripping filename prefix");
            for (int i = 0; i < remoteFiles.length; i++) {
                String fileName = remoteFiles[i];
                // Each listed name carries the full server path. Removing remoteFileName.length()
                // characters turns it back into a name relative to the resource directory, which
                // is rebuilt with remoteDirectory below.
                fileName = fileName.substring(prefixSize);
                remoteFiles[i] = fileName;
            }
            for (int i = 0; i < Math.min(10, remoteFiles.length); i++)
                Message.print("UploadJob", "Remote file '" + remoteFiles[i] + "'");

            // Start the progress monitor
            if (progressMonitor != null)
                progressMonitor.newTask("Deleting files", 0, remoteFiles.length);

            // Delete each remote file in turn
            for (int i = 0; i < remoteFiles.length; i++) {
                String fileName = remoteFiles[i];
                Message.print("UploadJob", "Deleting file '" + fileName + "'");

                // The file name is relative to the resource directory (already)
                String deleteFileName = remoteDirectory + fileName;

                // Delete the remote file
                Message.print("UploadJob", "Deleting resource file '" + deleteFileName + "'");
                DeleteFileResponse deleteResponse = (DeleteFileResponse)session.process(this.resource, new DeleteFileRequest(login.getAccessToken(), this.resource.id, deleteFileName));
                // A failed delete is only logged. The loop goes on, and the record is still marked
                // deleted afterwards.
                if (deleteResponse.getStatus() != SessionResponse.STATUS_OK)
                    Message.print("UploadJob", "Got status " + deleteResponse.getStatus() + " (" + deleteResponse.getStatusDescription() + ") when deleting resource file '" + deleteFileName + "'");

                // Check if the user has cancelled
                if (progressMonitor != null)
                    progressMonitor.position(i + 1);
                if (progressMonitor != null && progressMonitor.shouldCancel() == true) {
                    if (session != null)
                        session.close();
                    this.jobStatus = new Status(INTERRUPTED_CODE, null);
                    return(this.jobStatus);
                }
            }

            // Update the resource upload information (upload percent and status)
            Resource resource = new Resource();
            // After a delete the record keeps its id but has zero files, zero bytes, zero percent
            // and status "deleted". is_basemap is also set to null.
            resource.clear();
            resource.id = this.resource.id;
            resource.num_files = new Long(0);
            resource.num_bytes = new Long(0);
            resource.upload_pct = new Long(0);
            resource.status = "deleted";
            resource.is_basemap = null;
            Mapping3D.updateResource(login.getAccessToken(), resource, response);
            if (!Mapping3D.isOK(response)) {
                session.close();
                this.jobStatus = new Status(ERROR_CODE, "Error while updating the resource declaration");
                return(this.jobStatus);
            }
        }

        // Close the remote session (as we can)
        if (session != null)
            session.close();

        // Unload the resource from the storage server (will be reloaded)
        if (this.jobType.equals(JOB_TYPE_UPDATE_RESOURCE)) {
            // Only updates unload the resource from the storage servers, after the session is
            // closed. A failed unload is only logged, and the job still returns success.
            Message.print("UploadJob", "Unloading the resource from the storage servers");
            boolean updated = MappingCluster.unloadResource(login, user, this.resource);
            if (updated)
                Message.print("UploadJob", "Unloaded the resource from the storage servers");
            else {
                Message.print("UploadJob", "Failed to unload the resource from the storage servers");
            }
        }

        // Close the progress monitor
        if (progressMonitor != null)
            progressMonitor.finishTask();

        // The job has completed successfully
        this.jobStatus = null;
        // A null status means success. This is the only exit of the cloud path that reports it.
        return(this.jobStatus);
    }

    /**
     * Open the file store of a resource.
     *
     * @param login the user login
     * @param resourceId the resource id (to open)
     * @param server unused
     * @return the file store and the resource root file name
     * @throws Exception if an error occurs
     */
    static Pair<FileStore, String> openResourceStore(Login login, String resourceId, boolean server) throws Exception {
        // Login type
        if (login instanceof CloudLogin || login instanceof BentleyIMSLogin) {
            // The user must be an admin or an uploader who owns the resource
            MInteger response = new MInteger(0);
            // Access needs the same organisation, and then either the resource_admin group or the
            // resource_uploader group together with ownership of this resource.
            User user = Mapping3D.getUserInfo(login.getAccessToken(), response);
            if (!Mapping3D.isOK(response))
                throw new RuntimeException("UploadJob : Failed to get user info");

            // Get the 3DMC resource information
            Resource resource = Mapping3D.getResource(null, login.getAccessToken(), new Long(resourceId), null, "resource_metadata", response);
            if (!Mapping3D.isOK(response))
                throw new RuntimeException("UploadJob : Failed to get resource '" + resourceId + "'");
            // A user from another organisation is refused, even if they are an admin.
            if (user.organisation.id.longValue() != resource.organisationId.longValue())
                throw new RuntimeException("UploadJob : The user is not belong to the resource organization");

            // Check if the user is an administrator
            boolean isAdmin = false;
            for (UserGroup userGroup : user.userGroups) {
                if (userGroup.type.equals("resource_admin")) {
                    isAdmin = true;
                    break;
                }
            }

            // Check if this user an uploader who owns the resource
            // The user uploader is only global, the resource id is not checked
            boolean isUploader = false;
            // An admin skips the uploader check.
            if (!isAdmin) {
                for (UserGroup userGroup : user.userGroups) {
                    if (userGroup.type.equals("resource_uploader")) {
                        isUploader = true;
                        break;
                    }
                }
                // The uploader group is global, so ownership is checked against the resource's
                // userId here.
                if (isUploader && user.id.longValue() != resource.userId.longValue())
                    isUploader = false;
            }

            // Check is the user is authorized
            if (!isAdmin && !isUploader)
                throw new RuntimeException("UploadJob : The user has no permission to download this resource");

            // Create a new view session
            Properties properties = new Properties();
            properties.setProperty("secure", "true");
            // The session stays open after this method returns. closeResourceStore reaches it
            // through the SessionFileStore returned here.
            Session session = Session.create("view", login, properties);
            session.setResponseTimeout(300.0);
            session.openResource(resource);

            // Find the resource main file
            String resourceFile = session.getServerFileName(resource.file);

            // Create the file store for download
            FileStore fileStore = session.getFileStore();
            // The second element is the server file name of the resource's main file;
            // listResourceFiles takes its parent as the root.
            return(new Pair<FileStore, String>(fileStore, resourceFile));
        }
        else if (login instanceof ContextShareLogin) {
            // The login in the context share login
            ContextShareLogin csLogin = (ContextShareLogin)login;

            // Get the remote resource on ContextShare, open a session for this
            // resource in order to get its file store
            ContextShareResource resource = new ContextShareResource();
            String resourceFile;
            String url = "context-share://" + csLogin.getProjectId() + "/" + resourceId;
            // The ContextShare resource is added to the login's list below, so that
            // closeResourceStore can find, remove and close it.
            resourceFile = resource.openResource(url, false, true);

            // And track this resource for later releases
            csLogin.getResourceList().add(resource);

            // The file store for this resource and its root file name
            FileStore fileStore = resource.getFileStore();
            // The second element is the root file name returned by openResource.
            return(new Pair<FileStore, String>(fileStore, resourceFile));
        }
        else {
            // Invalid login type
            throw new RuntimeException("UploadJob : Invalid login type");
        }
    }

    /**
     * Close the file store of a resource.
     *
     * @param login the user login
     * @param resourceId the resource id (to close)
     * @param sessionStore the session FileStore to close
     * @throws Exception if an error occurs
     */
    static void closeResourceStore(Login login, String resourceId, FileStore sessionStore) throws Exception {
        // Login type
        if (login instanceof CloudLogin || login instanceof BentleyIMSLogin) {
            // Close the resource session
            SessionFileStore fileStore = (SessionFileStore)sessionStore;
            // The store must be the one opened by openResourceStore for a cloud login, or this
            // cast fails.
            Session session = fileStore.getSession();
            session.close();
        }
        else if (login instanceof ContextShareLogin) {
            // The login in the context share login
            ContextShareLogin csLogin = (ContextShareLogin)login;

            // Get the remote resource on ContextShare and close it there
            String url = "context-share://" + csLogin.getProjectId() + "/" + resourceId;
            // A resource not in the login's list is ignored without error.
            ContextShareResource resource = csLogin.findResource(url);
            if (resource != null) {
                // Remove and close the resource session
                csLogin.getResourceList().remove(resource);
                resource.closeResource();
            }
        }
    }

    //
    // Specific informations
    //

    /**
     * Get the AZURE (Secure Access Signature) URL of the resource (for internal use only).
     * This method is only implemented for a ContextShare login, it returns null otherwise.
     *
     * @param login the user login
     * @param resourceId the reality data id
     * @param server the access flag passed on to the reality data service
     * @return the URL (or null)
     * @throws Exception if an error occurs
     */
    public static String getAzureSAS_URL(Login login, String resourceId, boolean server) throws Exception {
        if (login instanceof ContextShareLogin) {
            ContextShareLogin csLogin = (ContextShareLogin)login;

            // The file information on ContextShare
            String projectId = csLogin.getProjectId();
            RealityDataService service = csLogin.getRealityDataService();
            // The server flag is passed straight to the reality data service. A null key, or a
            // login that is not a ContextShareLogin, gives null.
            FileAccessKey key = service.getRealityDataFileAccessKey(projectId, resourceId, server);
            if (key != null)
                return(key.getURL());
        }
        return(null);
    }

    /**
     * List the remote files of the resource. This method will open the file
     * store of the resource and list the root directory of the resource.
     *
     * @param login the user login
     * @param resourceId the resource id (to list)
     * @return the list of filenames (relative to the resource directory)
     * @throws Exception if an error occurs
     */
    public static String[] listResourceFiles(Login login, String resourceId) throws Exception {
        // Open the resource file store
        Pair<FileStore, String> pair = openResourceStore(login, resourceId, true);
        FileStore fileStore = pair.getElement0();

        // Find the resource root directory
        String resourceFile = pair.getElement1();
        // The listing root is the directory of the main file, with a trailing slash so that the
        // stripped names have no leading separator.
        String root = FileSystem.getParentFile(resourceFile) + "/";

        // Get the list of files (with full path)
        String[] fileList;
        try {
            fileList = fileStore.listFiles(root);
        }
        finally {
            closeResourceStore(login, resourceId, fileStore);
        }
        // A null listing is treated as an empty directory.
        if (fileList == null)
            fileList = new String[0];

        // Strip the directory from the filenames
        for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i];
            // Removes the root prefix and turns backslashes into slashes. For example, root "a/b/"
            // and entry "a/b/tiles\x.bin" give "tiles/x.bin".
            fileName = fileName.substring(root.length());
            fileList[i] = fileName;
            fileList[i] = fileName.replace('\\', '/');
        }
        // The names are sorted so the list comes back in a stable order.
        Arrays.sort(fileList);
        return(fileList);
    }

}
