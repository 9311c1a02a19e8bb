package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.account.BentleyIMSLogin;
import com.torvibex.mapping3d.account.CloudLogin;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileStoreFactory;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class UploadTool {

    /**
     * The pattern has no colons or spaces, so the formatted text can go into a log file name as
     * well as into log lines.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Holds static helpers only and is never instantiated.
     */
    private UploadTool() {
    }

    /**
     * Create a cloud login for uploads
     *
     * @param username
     * @param password
     */
    public static Login createLogin(String username, String password) throws Exception {
        return CloudLogin.login("YOUR_APPLICATION_ID", "YOUR_CLIENT_SECRET", username, password, true);
    }

    /**
     * Create a free uploader login for uploads
     *
     * @param username
     * @param password
     */
    public static Login createLoginFree(String username, String password) throws Exception {
        return CloudLogin.login("YOUR_FREE_APPLICATION_ID", "YOUR_FREE_CLIENT_SECRET", username, password, true);
    }

    /**
     * Get the resource identification
     *
     * @param jobFile = upload configuration file
     */
    public static String getResourceId(String jobFile) {
        try {
            ArrayList<Properties> jobs = new ArrayList<Properties>();
            readJobList(jobFile, jobs);

            // Null is returned unless the file holds exactly one job. Read errors are logged here
            // and not thrown.
            if (jobs.size() != 1) {
                return null;
            }
            Properties job = jobs.get(0);
            return job.getProperty("ResourceId");
        } catch (Exception ex) {
            Message.printError("UploadTool", ex, "Error while read resource id.");
            return null;
        }
    }

    /**
     * Get the resource selection type
     *
     * @param jobFile = upload configuration file
     */
    public static int getResourceSelectionType(String jobFile) {
        try {
            ArrayList<Properties> jobs = new ArrayList<Properties>();
            readJobList(jobFile, jobs);

            if (jobs.size() != 1) {
                return -1;
            }
            Properties job = jobs.get(0);
            // -1 is returned when the file does not hold exactly one job, on a read error, and as
            // the fallback given to the integer parse.
            return Numbers.getInteger(job.getProperty("ResourceSelectionType"), -1);
        } catch (Exception ex) {
            Message.printError("UploadTool", ex, "Error while read resource selection type.");
            return -1;
        }
    }

    /**
     * Get the resource file name
     *
     * @param jobFile = upload configuration file
     */
    public static String getResourceFileName(String jobFile) {
        try {
            ArrayList<Properties> jobs = new ArrayList<Properties>();
            readJobList(jobFile, jobs);

            if (jobs.size() != 1) {
                return null;
            }
            Properties job = jobs.get(0);
            return job.getProperty("ResourceFileName");
        } catch (Exception ex) {
            Message.printError("UploadTool", ex, "Error while read resource filename.");
            return null;
        }
    }

    /**
     * Get the resource name
     *
     * @param jobFile = upload configuration file
     * @param defaultName = the name returned when no name can be found
     */
    public static String getResourceName(String jobFile, String defaultName) {
        try {
            ArrayList<Properties> jobs = new ArrayList<Properties>();
            readJobList(jobFile, jobs);

            if (jobs.size() != 1) {
                return defaultName;
            }
            Properties job = jobs.get(0);

            // The order is a non-blank ResourceName, then a name derived from a non-blank
            // ResourceFileName, then defaultName.
            String jobName = job.getProperty("ResourceName");
            if (jobName != null && jobName.trim().length() != 0) {
                return (jobName);
            }

            String resourceFileName = job.getProperty("ResourceFileName");
            if (resourceFileName == null || resourceFileName.trim().length() == 0) {
                return defaultName;
            }

            return ResourceFilter.getDefaultResourceName(resourceFileName);
        } catch (Exception ex) {
            Message.printError("UploadTool", ex, "Error while read resource name.");
            return defaultName;
        }
    }

    /**
     * Create a login datakey (login/password)
     *
     * @param username
     * @param password
     */
    public static DataKey getLoginDataKey(String username, String password) {
        // Null values become empty strings, so the key always has both UserName and Password
        // children.
        DataKey login = new DataKey("Login", "");

        if (username != null) {
            login.addChild(new DataKey("UserName", username));
        } else {
            login.addChild(new DataKey("UserName", ""));
        }

        if (password != null) {
            login.addChild(new DataKey("Password", password));
        } else {
            login.addChild(new DataKey("Password", ""));
        }
        return login;
    }

    /**
     * Create a  password encoded login datakey (login/encoded password)
     *
     * @param username
     * @param password
     */
    public static DataKey getEncodeLoginDataKey(String username, String password) {
        DataKey login = new DataKey("Login", "");

        if (username != null) {
            login.addChild(new DataKey("UserName", username));
        } else {
            login.addChild(new DataKey("UserName", ""));
        }

        if (password != null) {
            // Only a non-null password is encoded. A null one is stored as an empty, unencoded
            // value.
            login.addChild(new DataKey("Password", StringEncoder.encode(password)));
        } else {
            login.addChild(new DataKey("Password", ""));
        }
        return login;
    }

    /**
     * Returns null when the job list may start, otherwise the reason it may not. UserName is
     * stored encoded and is decoded here first.
     */
    public static String canStartJobFile(Properties jobList) {
        //-- Retrieve the credential
        String username = StringEncoder.decode(jobList.getProperty("UserName"));

        //-- Test
        if (username == null) {
            return "No username found";
        }

        // Users of this login kind can only start when the shared Mapping3D.bentleyIMSLogin is
        // already present.
        if (BentleyIMSLogin.isBentleyIMSUser(username)) {
            if (Mapping3D.bentleyIMSLogin == null) {
                return "No Bentley IMS login available";
            }
        }

        return null;
    }

    public static DataKey getJobListDataKey(String username, String password, Properties job) {
        DataKey jobList = new DataKey("JobList", "");

        //-- Add the login information
        jobList.addChild(getLoginDataKey(username, password));

        //-- Add the job information
        DataKey jobDataKey = new DataKey("Job", "");
        // Each job property becomes one child key. Values are cast to String, so a non-String
        // value throws ClassCastException.
        for (Iterator it = job.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            String value = (String) job.get(key);
            jobDataKey.addChild(new DataKey(key.toString(), value));
        }
        jobList.addChild(jobDataKey);

        return jobList;
    }

    /**
     * Create a resource configuration needed to create a resource
     *
     * @param storageSpaceId = the optional resource identification
     * @param resourceFile = the resource main file
     * @param resourceName = the optional resource name
     */
    public static Properties createNewResourceConfiguration(Long storageSpaceId, String resourceFile, String resourceName) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "new");
        if (storageSpaceId != null) {
            // The id is stored as decimal text, so 42 becomes "42".
            resource.setProperty("ResourceId", storageSpaceId + "");
        }
        resource.setProperty("ResourceFileName", resourceFile);
        if (resourceName != null) {
            resource.setProperty("ResourceName", resourceName);
        }
        return resource;
    }

    /**
     * Create a resource configuration needed to create a resource
     *
     * @param selectionType = the resource selection type
     * @param resourceType = the resource data type
     * @param resourceId = the optional resource identification
     * @param resourceFileName = the resource main file
     * @param resourceName = the resource name
     * @param resourceClassification = the resource classification
     */
    public static Properties createNewResourceConfigurationContextShare(int selectionType, String resourceType, String resourceId,
            String resourceFileName, String resourceName, String resourceClassification) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "new");
        resource.setProperty("ResourceSelectionType", selectionType + "");
        resource.setProperty("DataType", resourceType);

        if (resourceId != null) {
            resource.setProperty("ResourceId", resourceId);
        }
        resource.setProperty("ResourceFileName", resourceFileName);
        resource.setProperty("ResourceName", resourceName);
        resource.setProperty("Classification", resourceClassification);

        return resource;
    }

    /**
     * Create a resource configuration needed to update a resource
     *
     * @param storageSpaceId = the resource storage space identification
     * @param resourceFile = the resource main file
     */
    public static Properties createUpdateResourceConfiguration(Long storageSpaceId, String resourceFile) {
        // An update must target an existing resource, so a missing id is rejected before anything
        // is built.
        if (storageSpaceId == null) {
            throw new RuntimeException("UploadTool : Missing resource identifier");
        }
        Properties resource = new Properties();
        resource.setProperty("JobType", "update");
        resource.setProperty("ResourceId", storageSpaceId + "");
        resource.setProperty("ResourceFileName", resourceFile);
        return resource;
    }

    /**
     * Create a resource configuration needed to update a resource
     *
     * @param selectionType, storageSpaceId, resourceFile, storageSpaceName
     */
    public static Properties createUpdateResourceConfigurationContextShare(int selectionType, String storageSpaceId, String resourceFile,
            String storageSpaceName) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "update");
        resource.setProperty("ResourceSelectionType", selectionType + "");
        resource.setProperty("ResourceId", storageSpaceId);
        resource.setProperty("ResourceFileName", resourceFile);
        resource.setProperty("ResourceName", storageSpaceName);
        return resource;
    }

    /**
     * Create a resource configuration needed to verify a resource (no update)
     *
     * @param selectionType, storageSpaceId, storageSpaceName (the resource
     * file), logFileName
     */
    public static Properties createVerifyResourceConfigurationContextShare(int selectionType, String storageSpaceId, String storageSpaceName,
            String logFileName) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "verify");
        resource.setProperty("ResourceSelectionType", selectionType + "");
        resource.setProperty("ResourceId", storageSpaceId);
        resource.setProperty("ResourceFileName", storageSpaceName);
        resource.setProperty("VerifyFileName", logFileName);
        return resource;
    }

    /**
     * Create a resource configuration needed to delete a resource
     *
     * @param storageSpaceId = the resource storage space identification
     */
    public static Properties createDeleteResourceConfiguration(Long storageSpaceId) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "delete");
        resource.setProperty("ResourceId", storageSpaceId + "");
        return resource;
    }

    /**
     * Create a resource configuration needed to download a resource
     *
     * @param storageSpaceId = the resource storage space identification
     * @param resourceFile = the storage space file to download
     * @param destination = the destination folder for the download
     */
    public static Properties createDownloadResourceConfiguration(String storageSpaceId, String resourceFile, String destination) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "download");
        resource.setProperty("ResourceId", storageSpaceId);
        // For downloads, ResourceName holds the resource file. createDownloadJob uses it as a
        // sub-folder under DownloadDirectory.
        resource.setProperty("ResourceName", resourceFile);
        resource.setProperty("DownloadDirectory", destination);
        return resource;
    }

    /**
     * Create a resource configuration needed to list the files in a resource
     *
     * @param storageSpaceId = the resource storage space identification
     * @param destination = the destination file
     */
    public static Properties createListResourceConfiguration(String storageSpaceId, String destination) {
        Properties resource = new Properties();
        resource.setProperty("JobType", "list");
        resource.setProperty("ResourceId", storageSpaceId);
        resource.setProperty("ListFileName", destination);
        return resource;
    }

    /**
     * Get a metadata provider from a datafile (omr, omp, oop, oog,...)
     *
     * @param filename
     */
    public static MetaDataProvider getMetaDataProvider(String filename) throws Exception {
        //-- Detect the resource type
        if (filename.endsWith(".omr") || filename.endsWith(".omp")) {
            // The provider is picked by case-sensitive file extension and loaded by name. That
            // class must be on the classpath and have a public no-argument constructor. Any other
            // extension falls back to the reference provider.
            return ((MetaDataProvider) Class.forName("com.torvibex.app.ext.panorama.util.CloudUploadMappingRunUtils").newInstance());
        } else if (filename.endsWith(".oop") || filename.endsWith(".oog")) {
            return ((MetaDataProvider) Class.forName("com.torvibex.app.ext.oblique.util.CloudUploadObliqueProjectUtils").newInstance());
        } else {
            return ((MetaDataProvider) Class.forName("com.torvibex.app.torvibex.util.CloudUploadReference").newInstance());
        }
    }

    /**
     * Create an upload job
     *
     * @param login = cloud or share login
     * @param resourceJob = job configuration
     * @param jobFile = the configuration file (to look for the resource
     * filename relative to the file path)
     * @param filter = filter to select the resource/style files
     */
    public static UploadJob createUploadJob(Login login, Properties resourceJob, String jobFile, FileFilter filter) throws Exception {
        Message.print("UploadTool", "The job file is '" + jobFile + "'");
        Message.print("UploadTool", "Creating job from configuration " + resourceJob);

        //-- Check for a cloud login
        boolean isCloud = (login instanceof CloudLogin || login instanceof BentleyIMSLogin);
        Message.print("UploadTool", "Cloud login? " + isCloud);

        //-- Update the current Mapping3D environment
        String environment = resourceJob.getProperty("Environment");
        Message.print("UploadTool", "The cloud environment is '" + environment + "'");
        // This changes the global Mapping3D environment before anything else runs, and it stays in
        // effect for later jobs in the same run.
        if (environment != null) {
            Mapping3D.setEnvironment(environment);
        }

        //-- check the job file 
        String jobType = resourceJob.getProperty("JobType");
        // Every failure path below logs a message and returns null. Only a delete with a non-cloud
        // login throws.
        if (jobType == null) {
            Message.print("UploadTool", "Missing job type");
            return (null);
        }

        Resource r = null;
        String resourceIdStr = resourceJob.getProperty("ResourceId");
        //-- Get the resource from the user storage space
        if (resourceIdStr != null && resourceIdStr.length() > 0 && isCloud) {
            MInteger status = new MInteger(0);
            r = Mapping3D.getResource(null, login.getAccessToken(), new Long(resourceIdStr), null, "resource_metadata", status);
            if (!Mapping3D.isOK(status)) {
                Message.print("UploadTool", "Unable to find resource '" + resourceIdStr + "'");
                return (null);
            }
            Message.print("UploadTool", "Found existing resource '" + resourceIdStr + "'");
        }

        if (jobType.equalsIgnoreCase("new") || jobType.equalsIgnoreCase("update") || jobType.equalsIgnoreCase("verify")) {
            //-- Create or update the resource 
            String resourceFile = resourceJob.getProperty("ResourceFileName");
            //-- Get the absolute file path
            if (resourceFile.indexOf("/") >= 0 || resourceFile.indexOf("\\") >= 0) {
                //-- The resource file name already contains a path
            } else {
                // A bare file name is resolved next to the job file. A name holding '/' or '\' is
                // used exactly as given.
                resourceFile = FileSystem.getSiblingFile(jobFile, resourceFile);
            }

            if (!FileSystem.exists(resourceFile)) {
                Message.print("UploadTool", "Failed to find resource file '" + resourceFile + "'");
                return (null);
            }
            Message.print("UploadTool", "Uploading resource file '" + resourceFile + "'");

            String resourceDirectory = FileSystem.getParentFile(resourceFile);
            // A resource file with no parent directory is scanned in the current directory.
            if (resourceDirectory == null) {
                resourceDirectory = ".";
            }

            String resourcePath = FileSystem.getName(resourceFile, true);
            //-- Scan the resource files (get all files from the same directory as the resource)
            Message.print("UploadTool", "Scanning the resource directory '" + resourceDirectory + "'");
            // A caller's filter takes precedence. Otherwise the filter is derived from the
            // resource file.
            FileFilter f = filter;
            if (f == null) {
                f = ResourceFilter.createResourceFilter(resourceFile);
            }
            ArrayList<String> resourceFiles = f.filterFiles(resourceDirectory);
            Message.print("UploadTool", "Found " + resourceFiles.size() + " (filtered) resource files");
            // An empty scan aborts the job, so a job never uploads zero files.
            if (resourceFiles.size() == 0) {
                Message.print("UploadTool", "Failed to find resource files to upload");
                return (null);
            }

            if (r == null) {
                if (jobType.equalsIgnoreCase("new") || jobType.equalsIgnoreCase("update") || jobType.equalsIgnoreCase("verify")) {
                    //-- Add a new resource to the user storage space
                    String resourceName = ResourceFilter.getDefaultResourceName(resourceFile);
                    String type = FileSystem.getExtension(resourceFile);
                    Message.print("UploadTool", "Adding / updating a resource '" + resourceName + "' (" + type + ")");
                    Message.print("UploadTool", "The initial resource id is  '" + resourceIdStr + "'");
                    // A missing StorageSpaceId is sent as 0.
                    String storageSpaceId = resourceJob.getProperty("StorageSpaceId", "0");
                    Message.print("UploadTool", "The resource storage-space-id is '" + storageSpaceId + "'");

                    // No previous metadata exists for a new resource, so none is passed as the
                    // base.
                    Properties resource_metadata = getMetaDataProvider(resourceFile).getResourceMetaData(resourceFile, null);

                    if (isCloud) {
                        r = UploadJob.addResourceCloud(login, resourceName, type, resourceDirectory, resourcePath, resourceFiles,
                                new Long(storageSpaceId), resource_metadata);
                    } else {
                        // The context-share path takes DataType, ResourceName and Classification
                        // straight from the job configuration.
                        r = UploadJob.addOrGetResourceContextShare(login, resourceJob.getProperty("DataType"), resourceJob.getProperty("ResourceName"),
                                resourceIdStr, resourceName, type, resourceDirectory, resourcePath, resourceFiles, resource_metadata, resourceJob.getProperty("Classification"));
                    }
                    Message.print("UploadTool", "Added resource '" + r + "'");
                    if (r == null) {
                        Message.print("UploadTool", "Failed to add a new resource");
                        return (null);
                    }
                } else {
                    Message.print("UploadTool", "Failed to find the resource to update");
                    return (null);
                }
            }

            //-- Checking the jobType to see if there is more to do.
            if (jobType.equalsIgnoreCase("new")) {
                return (UploadJob.createNewJob(r, resourceDirectory, resourcePath, resourceFiles));
            } else {
                String resourceName = ResourceFilter.getDefaultResourceName(resourceFile);
                String resourceType = FileSystem.getExtension(resourceFile);

                //-- Create a new resource object
                Resource newr = null;

                // The new metadata is read from the resource file, with the existing metadata
                // passed in as a base. Tags are then stripped from it.
                Properties old_metadata = r.resource_metadata;
                Properties new_metadata = getMetaDataProvider(resourceFile).getResourceMetaData(resourceFile, r.resource_metadata);
                CloudUploadManager.removeTagsFromMetadata(new_metadata);

                Message.print("UploadTool", "Copying old metadata " + old_metadata);
                Message.print("UploadTool", "To new metadata " + new_metadata);
                // Old keys only fill gaps, so a key the new metadata already holds keeps its new
                // value. This runs after the tag removal, so any key that step left without a
                // value gets its old value back.
                if (old_metadata != null) {
                    for (String keyStr : old_metadata.stringPropertyNames()) {
                        if (new_metadata.getProperty(keyStr) == null) {
                            String value = old_metadata.getProperty(keyStr);
                            new_metadata.setProperty(keyStr, value);
                            Message.print("UploadTool", "Copied old metadata field '" + keyStr + "' with value '" + value + "'");
                        }
                    }
                }

                // The replacement keeps the existing id and name. Only the type, taken from the
                // file extension, and the merged metadata change.
                newr = new Resource();
                newr.id = r.id;
                newr.name = r.name;
                newr.type = resourceType;
                newr.resource_metadata = new_metadata;

                if (jobType.equalsIgnoreCase("verify")) {
                    return UploadJob.createVerifyJob(r, newr, resourceDirectory, resourcePath, resourceFiles);
                } else {
                    return UploadJob.createUpdateJob(r, newr, resourceDirectory, resourcePath, resourceFiles);
                }
            }
        } else if (jobType.equalsIgnoreCase("delete")) {
            // Delete needs a cloud login. It also needs r, which is fetched only when the job
            // carries a ResourceId.
            if (isCloud == false) {
                throw new RuntimeException("UploadTool : The delete job only works for Cloud resources");
            }
            if (r == null) {
                Message.print("UploadTool", "Unable to find resource '" + resourceIdStr + "'");
                return (null);
            }
            return (UploadJob.createDeleteJob(r));
        } else {
            Message.print("UploadTool", "Invalid job type '" + jobType + "'");
            return (null);
        }
    }

    public static FileSyncJob createDownloadJob(Login login, Properties jobConfig, PrintWriter log, ProgressMonitor progressMonitor) throws Exception {
        //-- Update the current Mapping3D environment
        String environment = jobConfig.getProperty("Environment");
        Message.print("UploadTool", "The cloud environment is '" + environment + "'");
        if (environment != null) {
            Mapping3D.setEnvironment(environment);
        }

        //-- Open the resource store to sync from
        Pair<FileStore, String> jobinfo = UploadJob.openResourceStore(login, jobConfig.getProperty("ResourceId"), true);
        FileStore sourceFileStore = jobinfo.getElement0();
        String srcfile = jobinfo.getElement1();
        // Files are searched in the directory of the store's source file, with a trailing '/'
        // added.
        String searchDirectory = FileSystem.getParentFile(srcfile) + "/";
        String resourcePath = null;
        String resourceFolderName = jobConfig.getProperty("ResourceName", null);
        String destinationPath;

        // With DownloadDirectory "out" and ResourceName "site", files go to "out/site". Without
        // ResourceName they go straight into "out".
        if (resourceFolderName == null) {
            destinationPath = jobConfig.getProperty("DownloadDirectory");
        } else { //resource folder under DownloadDirectory
            destinationPath = jobConfig.getProperty("DownloadDirectory") + "/" + resourceFolderName;
        }

        //-- Create the file sync job
        FileSyncJob sync = new FileSyncJob("sync", sourceFileStore, searchDirectory, resourcePath, destinationPath, null,
                false, log, progressMonitor);

        // The job holds the opened source store, and the caller must close it after running.
        // runJobs does this through closeResourceStore.
        return sync;
    }

    /**
     * Up/Down load the job list
     *
     * @param storageList = the list of storage configurations
     * @param user = the user configuration
     * @param joblist = the list of job to run
     * @param jobFile = the job file
     * @param filter = filter to select the resource files
     * @param log = the log writer
     * @param progressMonitor = the progress monitor
     * @throws Exception
     */
    public static void runJobs(ArrayList<Properties> storageList, Properties user, ArrayList<Properties> joblist, String jobFile, FileFilter filter, PrintWriter log, ProgressMonitor progressMonitor) throws Exception {
        //-- Retrieve the credential
        String username = StringEncoder.decode(user.getProperty("UserName"));
        // Credentials are kept encoded in the configuration and decoded only here.
        String password = StringEncoder.decode(user.getProperty("Password"));

        UploadJob.print("UploadTool", "Loggin in user '" + username + "'", log);
        // This always makes a cloud login. A null login returns before any file store is created
        // or registered.
        Login login = createLogin(username, password);
        if (login == null) {
            UploadJob.print("UploadTool", "NO LOGIN --> user '" + username + "'", log);
            return;
        }
        UploadJob.print("UploadTool", "Logged in user '" + username + "'", log);

        ArrayList<FileStore> fileStores = new ArrayList<FileStore>();

        //-- Create the file stores and append them to the filesystem
        for (Properties p : storageList) {
            // All stores are created before any is added to the file system.
            fileStores.add(FileStoreFactory.create(p.getProperty("name"), p));
        }

        for (FileStore fs : fileStores) {
            FileSystem.addStore(fs);
        }

        for (Properties job : joblist) {
            String jobType = job.getProperty("JobType");
            // Download and list jobs are handled here and never touch the authoring flag.
            if (jobType.equalsIgnoreCase("download")) {
                String resourceId = job.getProperty("ResourceId");

                FileSyncJob fsJob = createDownloadJob(login, job, log, progressMonitor);
                fsJob.runJob();
                UploadJob.closeResourceStore(login, resourceId, fsJob.getSourceFileStore());

                Message.print("UploadTool", "The download job state is " + fsJob.getStateDescription());
                Message.print("UploadTool", "Ran download job");
                continue;
            } else if (jobType.equalsIgnoreCase("list")) {
                String resourceId = job.getProperty("ResourceId");
                String listFileName = job.getProperty("ListFileName");

                Message.print("UploadTool", "Listing files of resource '" + resourceId + "'");

                String[] fileNames = UploadJob.listResourceFiles(login, resourceId);
                ArrayList<String> listResourceFiles = new ArrayList<String>(fileNames.length);
                for (String fn : fileNames) {
                    listResourceFiles.add(fn);
                }
                FileSystem.writeWholeTextFile(listFileName, listResourceFiles);

                Message.print("UploadTool", "The file count is " + fileNames.length);
                Message.print("UploadTool", "Ran list job");
                continue;
            }

            String resourceId = job.getProperty("ResourceId");
            boolean verify = jobType.equalsIgnoreCase("verify");

            // Every job except verify flags the resource as being authored while it runs, and
            // clears the flag afterwards, whether the job is skipped, runs or fails.
            if (verify == false) {
                //-- Flag the resource as being authored
                UploadJob.setResourceAuthoringContextShare(login, resourceId, true);
            }

            try {
                //-- Get the job to run
                UploadJob uploadJob = createUploadJob(login, job, jobFile, filter);
                // A job that cannot be made is skipped; createUploadJob has logged why.
                if (uploadJob == null) {
                    continue;
                }

                PrintWriter resourceLog = null;
                if (verify) {
                    String verifyFileName = job.getProperty("VerifyFileName");
                    Message.print("UploadTool", "Optional verify filename : " + verifyFileName);
                    if (verifyFileName != null) {
                        // The verify log flushes automatically on each println.
                        resourceLog = new PrintWriter(FileSystem.writeTextFile(verifyFileName), true);
                    }
                }

                //-- Process the job
                UploadJob.print("UploadTool", "Running job", log);

                uploadJob.run(login, log, resourceLog, progressMonitor);
                uploadJob.printStatistics(log);

                UploadJob.print("UploadTool", "Ran job", log);
            } finally {
                if (verify == false) {
                    //-- Clear the authoring flag, also when the job fails
                    UploadJob.setResourceAuthoringContextShare(login, resourceId, false);
                }
            }
        }

        //-- Close the cloud login
        login.close();

        //-- Remove the file stores from the filesystem
        for (FileStore fs : fileStores) {
            // Stores are removed from the file system before they are closed, so nothing can reach
            // a closed store through it.
            FileSystem.removeStore(fs);
        }

        //-- Close the file stores
        for (FileStore fs : fileStores) {
            fs.close();
        }
    }

    /**
     * Write the job list to a file
     *
     * @param filename = the job file
     * @param user = the user configuration
     * @param joblist = the list of job to run
     * @throws Exception
     */
    public static void writeToFile(String filename, Properties user, ArrayList<Properties> joblist) throws Exception {
        //-- Create a XML document
        Document document = XMLDocuments.newDocument();
        Element documentElement = document.getDocumentElement();
        Element jobListElement = XMLDocuments.appendElement(document, "JobList", null);

        //-- Write the login
        Element loginElement = XMLDocuments.appendElement(jobListElement, "Login", null);
        for (String key : user.stringPropertyNames()) {
            // Every login value is encoded on write. runJobs decodes UserName and Password when it
            // reads them back.
            XMLDocuments.appendElement(loginElement, key, StringEncoder.encode(user.getProperty(key, "")));
        }

        //-- Write the jobs
        for (Properties job : joblist) {
            Element jobElement = XMLDocuments.appendElement(jobListElement, "Job", null);
            for (String key : job.stringPropertyNames()) {
                // Job values are written as they are, without encoding.
                XMLDocuments.appendElement(jobElement, key, job.getProperty(key, ""));
            }
        }

        //--Write the document
        XMLDocuments.writeDocument(document, filename, true);
    }

    /**
     * Read the job list from a file
     *
     * @param filename = the job file
     * @param joblist = the output list of job configuration
     * @throws Exception
     */
    public static void readJobList(String filename, ArrayList<Properties> joblist) throws Exception {
        //-- Load the XML document
        Document document = XMLDocuments.readDocument(filename);
        Element documentElement = document.getDocumentElement();

        //-- Add each job to the list
        Element[] jobElements = XMLDocuments.getChildren2(documentElement, "Job");
        // Only direct "Job" children of the root are read, and the login is ignored. Each child
        // element name becomes a key, with "" for an empty value. A repeated name keeps the last
        // value.
        for (Element jobElement : jobElements) {

            //-- Add each job configuration to the list
            Properties resource = new Properties();
            for (Element parameterElement : XMLDocuments.getChildren2(jobElement, null)) {
                String parameterName = parameterElement.getNodeName();
                String parameterValue = XMLDocuments.getValue(parameterElement, "");
                resource.setProperty(parameterName, parameterValue);
            }

            // Jobs are appended, so the caller's list is not cleared first.
            joblist.add(resource);
        }
    }

    /**
     * Read the login configuration from a file
     *
     * @param filename = the job file
     * @param login = the output login configuration
     * @throws Exception
     */
    public static void readLoginFromFile(String filename, Properties login) throws Exception {
        //-- Load the XML document
        Document document = XMLDocuments.readDocument(filename);
        Element documentElement = document.getDocumentElement();

        //-- Read the login
        Element loginElement = XMLDocuments.getChildElement(documentElement, "Login");
        // Values go into the caller's Properties and overwrite any existing key with the same
        // name.
        for (Element parameterElement : XMLDocuments.getChildren2(loginElement, null)) {
            String parameterName = parameterElement.getNodeName();
            String parameterValue = XMLDocuments.getValue(parameterElement, "");
            login.setProperty(parameterName, parameterValue);
        }
    }

    /**
     * Read all the configuration from a file
     *
     * @param filename = the job file
     * @param storageList = the output list of storage configuration
     * @param login = the output login configuration
     * @param joblist = the output list of job configuration
     * @throws Exception
     */
    public static void readFromFile(String filename, ArrayList<Properties> storageList, Properties login, ArrayList<Properties> joblist) throws Exception {
        //-- Load the XML document
        Document document = XMLDocuments.readDocument(filename);
        Element documentElement = document.getDocumentElement();

        //-- Read the login
        Element loginElement = XMLDocuments.getChildElement(documentElement, "Login");
        for (Element parameterElement : XMLDocuments.getChildren2(loginElement, null)) {
            String parameterName = parameterElement.getNodeName();
            String parameterValue = XMLDocuments.getValue(parameterElement, "");
            login.setProperty(parameterName, parameterValue);
        }

        // Storage entries are read before jobs. Both lists are appended to, not cleared.
        for (Element storageElement : XMLDocuments.getChildren2(documentElement, "Storage")) {
            //-- Add each storage configuration to the list
            Properties resource = new Properties();
            for (Element parameterElement : XMLDocuments.getChildren2(storageElement, null)) {
                String parameterName = parameterElement.getNodeName();
                String parameterValue = XMLDocuments.getValue(parameterElement, "");
                resource.setProperty(parameterName, parameterValue);
            }

            storageList.add(resource);
        }

        //-- Add each job to the list
        Element[] jobElements = XMLDocuments.getChildren2(documentElement, "Job");
        for (Element jobElement : jobElements) {
            //-- Add each job configuration to the list
            Properties resource = new Properties();
            for (Element parameterElement : XMLDocuments.getChildren2(jobElement, null)) {
                String parameterName = parameterElement.getNodeName();
                String parameterValue = XMLDocuments.getValue(parameterElement, "");
                resource.setProperty(parameterName, parameterValue);
            }

            joblist.add(resource);
        }
    }

    public static void runUploadTool(String filename) throws Exception {
        Message.print("UploadTool", "Reading upload configuration '" + filename + "'");

        //-- Load the jobs from the XML file
        ArrayList<Properties> storageList = new ArrayList<Properties>();
        Properties login = new Properties();
        ArrayList<Properties> jobList = new ArrayList<Properties>();
        Message.print("UploadTool", "Reading file '" + filename + "'");
        readFromFile(filename, storageList, login, jobList);

        for (Properties l : storageList) {
            Message.print("UploadTool", "Read storage properties " + l);
        }

        // Only the key names are printed, so the stored credentials do not reach the console.
        Message.print("UploadTool", "Read login properties " + login.stringPropertyNames());
        for (Properties j : jobList) {
            Message.print("UploadTool", "Read job properties " + j);
        }

        //-- Process the job list
        String logfile = FileSystem.replaceExtension(filename, "." + timestampFormat.format(new Date()) + ".log");
        PrintWriter log = new PrintWriter(FileSystem.writeTextFile(logfile), true);
        log.println("Starting upload tool at " + timestampFormat.format(new Date()));
        try {
            // No caller filter is given, so each resource uses its own default filter. No progress
            // monitor is passed either.
            runJobs(storageList, login, jobList, filename, null, log, null);
        } catch (Exception ex1) {
            Message.printError("UploadTool", ex1, "Error while running upload jobs");
            log.println("Error while running upload jobs");
            ex1.printStackTrace(log);
        }

        log.println("Stopped upload tool at " + timestampFormat.format(new Date()));
        log.close();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            Arguments arguments;

            //-- Initialize the application components
            Start.init(arguments = new Arguments(args));

            //-- Read the transaction file
            String filename = arguments.getValue("file");
            // A missing "file" argument makes new File throw, and that is reported with exit code
            // 1.
            File f = new File(filename);
            // The path is made absolute so that bare resource names resolve next to the job file
            // whatever the working directory is.
            String filepath = f.getAbsolutePath();

            //-- Check the file existence
            if (FileSystem.exists(filepath) == false) {
                Message.print("UploadTool", "File '" + filepath + "' not found");
                Start.exit(2);
            }

            //-- Process the login/joblist in the file
            runUploadTool(filepath);

            //-- Exit successfully
            Message.print("UploadTool", "Done");
            Start.exit(0);
        } catch (Exception ex) {
            Message.printError("UploadTool", ex, "Error while testing");
            Start.exit(1);
        }
    }
}
