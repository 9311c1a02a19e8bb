/*
 * Static helpers behind the ContextShare upload panel. They pick the service environment from the
 * Reality Data Service URL and build console links from it. They find the file filters and local
 * files that make up a resource and create logins. They also write one-key job configuration files
 * for the new, update, compare, verify and download actions, delete those job files, and turn
 * service dates into display text. The one piece of shared state is the static environment:
 * setEnvironment writes it and getConsoleResourcesUrl reads it, so links match the service only
 * after setEnvironment has run. The catching methods log failures through Message and return null
 * or an empty result, while setEnvironment throws instead.
 */
package com.torvibex.app.ext.contextshare.control;

import com.torvibex.mapping3d.account.ContextShareLogin;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.mapping3d.session.upload.tool.UploadJob;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 *  Control
 *
 */
public final class ContextShareUploadControl {

    /** Name */
    public static final String EXTENSION_NAME = "contextshare_upload";

    /** ContextShare environment (dev, qa, live) */
    private static String environment = "live";

    /** Actions */
    public static final String ACTION_NEW = "new";
    /**
     * The action values are matched exactly, case included, by isNewAction through
     * isDownloadAction.
     */
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_COMPARE = "compare";
    public static final String ACTION_VERIFY = "verify";

    /** Resource selection type */
    public static final int RST_CATALOG = 0;
    /**
     * getFileFilter maps RST_ANY to a filter that starts at the source path itself and does not
     * search subfolders.
     */
    public static final int RST_ANY = 1;
    /**
     * RST_ALL starts from the source file's parent directory and searches subfolders recursively.
     */
    public static final int RST_ALL = 2;
    /**
     * RST_ALL_NO_SUBS also starts from the parent directory but does not go into subfolders.
     */
    public static final int RST_ALL_NO_SUBS = 3;

    /** Login feedback */
    public static final String LOGIN_FEEDBACK_CONNECT_CLIENT = Settings.getLanguage("contextshare_upload.feedback.login.connect", "No Connection Client.");
    /**
     * Each text is looked up once, when the class loads, through Settings.getLanguage with a key
     * and an English text. Because the fields are static final, they keep the text read at that
     * time.
     */
    public static final String LOGIN_FEEDBACK_INVALID = Settings.getLanguage("contextshare_upload.feedback.login.invalid", "Invalid login.");
    public static final String FEEDBACK_LOGIN = Settings.getLanguage("contextshare_upload.feedback.login", "No correct Connect login!");
    public static final String FEEDBACK_PROJECT = Settings.getLanguage("contextshare_upload.feedback.project", "No project selected!");
    public static final String FEEDBACK_RA = Settings.getLanguage("contextshare_upload.feedback.ra", "No Reality Data selected!");
    public static final String FEEDBACK_EMPTY = Settings.getLanguage("contextshare_upload.feedback.empty", "Resource name is empty!");
    public static final String FEEDBACK_WRONG_CHARACTERS = Settings.getLanguage("contextshare_upload.feedback.wrong_characters", "Resource name contains wrong characters! Enter another valid name.");
    public static final String FEEDBACK_CATALOG = Settings.getLanguage("contextshare_upload.feedback.catalog", "No catalog resource selected!");
    public static final String FEEDBACK_ANY = Settings.getLanguage("contextshare_upload.feedback.any", "Not one resource selected!");
    public static final String FEEDBACK_ALL = Settings.getLanguage("contextshare_upload.feedback.all", "No resource directory selected!");
    public static final String FEEDBACK_WRONG_SELECTION = Settings.getLanguage("contextshare_upload.register.wrong_selection", "Wrong resource selection!");
    public static final String FEEDBACK_ERROR = Settings.getLanguage("contextshare_upload.feedback.error", "Error when uploading!");
    
    /**
     * The job texts come in busy, done and failed groups with one entry per action; the create
     * entries belong to the new action.
     */
    public static final String JOB_FEEDBACK_CREATE_BUSY = Settings.getLanguage("contextshare_upload.feedback.job.create_busy", "Resource upload ongoing.");
    public static final String JOB_FEEDBACK_UPDATE_BUSY = Settings.getLanguage("contextshare_upload.feedback.job.update_busy", "Resource updating ongoing.");
    public static final String JOB_FEEDBACK_COMPARE_BUSY = Settings.getLanguage("contextshare_upload.feedback.job.compare_busy", "Resource comparing ongoing.");
    public static final String JOB_FEEDBACK_VERIFY_BUSY = Settings.getLanguage("contextshare_upload.feedback.job.verify_busy", "Resource verifying ongoing.");
    public static final String JOB_FEEDBACK_DOWNLOAD_BUSY = Settings.getLanguage("contextshare_upload.feedback.job.download_busy", "Resource downloading ongoing.");
    public static final String JOB_FEEDBACK_CREATE_DONE = Settings.getLanguage("contextshare_upload.feedback.job.create_done", "Resource uploaded.");
    public static final String JOB_FEEDBACK_UPDATE_DONE = Settings.getLanguage("contextshare_upload.feedback.job.update_done", "Resource updated from resource registry.");
    public static final String JOB_FEEDBACK_COMPARE_DONE = Settings.getLanguage("contextshare_upload.feedback.job.compare_done", "Resource compared from resource registry.");
    public static final String JOB_FEEDBACK_VERIFY_DONE = Settings.getLanguage("contextshare_upload.feedback.job.verify_done", "Resource verified from resource registry.");
    public static final String JOB_FEEDBACK_DOWNLOAD_DONE = Settings.getLanguage("contextshare_upload.feedback.job.download_done", "Resource downloaded from resource registry.");
    public static final String JOB_FEEDBACK_CREATE_FAILED = Settings.getLanguage("contextshare_upload.feedback.job.create_failed", "Error during resource uploading.");
    public static final String JOB_FEEDBACK_UPDATE_FAILED = Settings.getLanguage("contextshare_upload.feedback.job.update_failed", "Error during resource updating.");
    public static final String JOB_FEEDBACK_COMPARE_FAILED = Settings.getLanguage("contextshare_upload.feedback.job.compare_failed", "Error during resource comparing.");
    public static final String JOB_FEEDBACK_VERIFY_FAILED = Settings.getLanguage("contextshare_upload.feedback.job.verify_failed", "Error during resource verifying.");
    public static final String JOB_FEEDBACK_DOWNLOAD_FAILED = Settings.getLanguage("contextshare_upload.feedback.job.download_failed", "Error during resource downloading.");
    
    /** Dates */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * No time zone is set on this formatter, so both getOrbitDate overloads print in the default
     * time zone.
     */
    private static final SimpleDateFormat orbitDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    /**
     * Create
     */
    public static File createUserDataPath() {
        // Resolves the user data root from the <USERDATAPATH> meta mapping and appends the
        // extension name as a subdirectory.
        File upUserData = new File(Settings.getMetaMapping("<USERDATAPATH>"), EXTENSION_NAME);
        // mkdir creates only this last level. The File is returned whether or not that creation
        // succeeded.
        if (!upUserData.exists()) {
            upUserData.mkdir();
        }
        return upUserData;
    }

    /**
     * Get Environment
     */
    public static String getEnvironment() {
        return environment;
    }

    /**
     * Set Environment
     */
    public static void setEnvironment() {
        // The environment comes from the prefix of the Reality Data Service URL. A null URL, or
        // one with none of the four prefixes, throws and leaves the environment as it was.
        String rdsUrl = ContextShareLogin.getRDS_URL();
        if (rdsUrl == null) {
            throw new IllegalArgumentException("ContextShareUploadControl : No Reality Data Service URL");
        }
        if (rdsUrl.startsWith("https://dev-connect")) {
            environment = "dev";
        }
        else if (rdsUrl.startsWith("https://qa-connect")) {
            environment = "qa";
        }
        else if (rdsUrl.startsWith("https://connect")) {
            environment = "live";
        }
        else if (rdsUrl.startsWith("http://localhost")) {
            // The stand-in of the services on this machine: it has no web console.
            environment = "local";
        }
        else {
            throw new IllegalArgumentException("ContextShareUploadControl : Invalid Reality Data Service URL '"+ rdsUrl +"'"); 
        }
    }

    /**
     * Get Console Resource Url
     */
    public static String getConsoleResourcesUrl(
        String contextId) {
        // A null context id gives null before the environment is even checked.
        if (contextId == null) return null;
        // Each of dev, qa and live maps to its own console address, with the context id as the
        // contextId query value. The local environment, like any other value, falls through to
        // null.
        if (environment.equals("dev")) {
            return "https://dev-connect-contextshare.bentley.com/?contextId="+ contextId;
        }
        else if (environment.equals("qa")) {
            return "https://qa-connect-contextshare.bentley.com/?contextId="+ contextId;
        } 
        else if (environment.equals("live")) {
            return "https://connect-contextshare.bentley.com/?contextId="+ contextId;
        }
        return null;
    }
    
    /**
     * Is New Action
     */
    public static boolean isNewAction(String action) {
        // The call is made on the argument, so a null action throws NullPointerException here and
        // in the four checks below.
        return action.equals(ACTION_NEW);
    }
    
    /**
     * Is Update Action
     */
    public static boolean isUpdateAction(String action) {
        return action.equals(ACTION_UPDATE);
    }
    
    /**
     * Is Compare Action
     */
    public static boolean isCompareAction(String action) {
        return action.equals(ACTION_COMPARE);
    }
    
    /**
     * Is Verify Action
     */
    public static boolean isVerifyAction(String action) {
        return action.equals(ACTION_VERIFY);
    }
    
    /**
     * Is Download Action
     */
    public static boolean isDownloadAction(String action) {
        return action.equals(ACTION_DOWNLOAD);
    }

    /**
     * Get File Filter for another file
     */
    public static FileFilter getOtherFileFilter(
        File sourceFile,
        boolean isSubFolders,
        boolean isSubFoldersRecursive) {
        // With subfolders, the search starts at the parent directory. Without them, it starts at
        // the source path itself, which is what RST_ANY asks for.
        File startDir = isSubFolders ? sourceFile.getParentFile() : sourceFile;
        // Example: a source named scan.las gives ext .las. The filter gets .las as its single-file
        // extension only if GeoDataFormats counts it as a single-file format, and null otherwise.
        // The mirror flag separately tells the filter whether the format has corresponding files.
        String ext = "." + Files.getExtension(sourceFile.getPath());
        String sfe = GeoDataFormats.isFormatWithSingleFiles(ext) ? ext : null;
        boolean isMirror = GeoDataFormats.hasCorrespondingFiles(ext);
        return ResourceFilter.getFileFilter(startDir.getPath(),
            sfe, isSubFoldersRecursive, isMirror);
    }

    /**
     * Get files for another resource
     */
    public static ArrayList<String> getOtherResourceFiles(
        File sourceFile,
        boolean isSubFolders,
        boolean isSubFoldersRecursive) {
        // Files are always filtered in the source file's parent directory, even when the filter
        // itself starts at the source path.
        String sourceDir = sourceFile.getParent();
        FileFilter ff = getOtherFileFilter(sourceFile,
            isSubFolders, isSubFoldersRecursive);
        // Both a missing filter and a null filter result end in an empty list, so callers never
        // get null.
        ArrayList<String> files = ff == null ? 
            new ArrayList<String>() : ff.filterFiles(sourceDir);
        if (files == null) return new ArrayList<String>();
        ArrayList<String> listFiles = new ArrayList<String>();
        for (int f=0; f<files.size(); f++) {
            // Each filter result is joined to the parent directory with a forward slash. For
            // example, parent /data and entry a.las give /data/a.las.
            String path = sourceDir + "/" + files.get(f);
            listFiles.add(path);
        }
        return listFiles;
    }

    /**
     * Get files for a catalog resource
     */
    public static ArrayList<String> getCatalogResourceFiles(
        File sourceFile) {
        // A catalog resource builds its filter from the source file path rather than from the
        // selection flags, then filters the parent directory and joins the paths just as
        // getOtherResourceFiles does.
        String sourceDir = sourceFile.getParent();
        FileFilter ff = ResourceFilter.createResourceFilter(sourceFile.getPath());
        ArrayList<String> files = ff == null ? 
            new ArrayList<String>() : ff.filterFiles(sourceDir);
        if (files == null) return new ArrayList<String>();
        ArrayList<String> listFiles = new ArrayList<String>();
        for (int f=0; f<files.size(); f++) {
            String path = sourceDir + "/" + files.get(f);
            listFiles.add(path);
        }
        return listFiles;
    }
    
    /**
     * Create login
     */
    protected static Login createLogin(
            boolean isFreeTrial,
            String account) {
        // A null or blank account is rejected before any call into UploadTool.
        if (account == null || account.trim().length() == 0) {
            Message.printError("ContextShareUploadControl", 
                "Can't get the login");
            return null;
        }
        try {
            Message.print("ContextShareUploadControl", "Is free upload? --> "+ isFreeTrial);
            Login pl;
            // Free-trial accounts get their login from createLoginFree and all others from
            // createLogin, both under the ContextShare service name.
            if (isFreeTrial) {
                pl = UploadTool.createLoginFree("ContextShare", account);
            } else {
                pl = UploadTool.createLogin("ContextShare", account);
            }
            return pl;
        }
        catch (Exception e) {
            // Any failure while creating the login is logged and turned into null, so callers must
            // test for null instead of catching an exception.
            Message.printError("ContextShareUploadControl", e,
                "Error while create login.");
            return null;
        }
    }

    /**
     * Get filefilter
     */
    public static FileFilter getFileFilter(String resource) {
        // A catalog selection returns null without logging an error. A null result can therefore
        // mean either a catalog resource or one of the failures logged below.
        int selectionType = UploadTool.getResourceSelectionType(resource);
        if (selectionType == RST_CATALOG) return null;
        // A negative value means no selection type was recorded for the resource.
        if (selectionType < 0) {
            Message.printError("ContextShareUploadControl", 
                "Resource selection type is empty!");
            return null;
        }
        String fileName = UploadTool.getResourceFileName(resource);
        // Without a source file name there is no path to start the filter from.
        if (fileName == null) {
            Message.printError("ContextShareUploadControl",
                "Resource filename is empty!");
            return null;
        }
        File sourceFile = new File(fileName);
        // get FileFilter for another resource
        if (selectionType == RST_ANY) {
            return getOtherFileFilter(sourceFile, false, false);
        }
        // get FileFilter for another resource (SubFolders)
        else if (selectionType == RST_ALL) {
            return getOtherFileFilter(sourceFile, true, true);
        }
        // get FileFilter for another resource (SubFolders NO)
        else if (selectionType == RST_ALL_NO_SUBS) {
            return getOtherFileFilter(sourceFile, true, false);
        }
        else {
            Message.printError("ContextShareUploadControl", 
                "Wrong resource selection type : "+ selectionType);
            return null;
        }
    }

    /**
     * Write "new" resource configuration file
     */
    protected static File writeNewResourceConfiguration(
        Login pl,
        String account_,
        File directory,
        int type,
        String project,
        String projectName,
        String resourceName,
        String resourceFile,
        FileFilter ff) {
        // Creation takes two passes. First, an upload job is built from a configuration whose
        // resource id is null, with 0_new.xml in the directory as its path, and is used only to
        // get the Resource and its id2. Then the configuration is rebuilt with that id and written
        // as <id>_new.xml.
        try {
            UploadJob cuj = 
                UploadTool.createUploadJob(pl, 
                    UploadTool.createNewResourceConfigurationContextShare(
                    type,
                    project,
                    null,
                    projectName,
                    resourceName,
                    resourceFile),
                new File(directory, "0_new.xml").getPath(), ff);
            // A missing job or resource returns null before any job file is written.
            if (cuj == null) return null;
            // get the resource information
            Resource resource = cuj.getResource();
            if (resource == null) return null;
            // get the resource Id
            String resourceId = resource.id2;
            Message.print("ContextShareUploadControl", 
                "Resource Id = "+ resourceId);
            // create the new job configuration
            String jobName = resourceId + "_new.xml";
            Properties props = UploadTool.createNewResourceConfigurationContextShare(
                    type,
                    project,
                    resourceId,
                    projectName,
                    resourceName,
                    resourceFile);
            // The job key is built for the ContextShare service with the account encoded by
            // StringEncoder, the same way in all five write methods.
            DataKey key = UploadTool.getJobListDataKey(
                "ContextShare", 
                StringEncoder.encode(account_),
                props
            );
            File jobFile = new File(directory, jobName);
            // The file holds exactly one DataKey, titled New Resource, and its File is returned so
            // the caller can later pass it to deleteJobFile.
            DataKeyStore.writeFile(jobFile.getPath(), "New Resource", new DataKey[] { key });
            return jobFile;
        }
        catch (Exception e) {
            Message.printError("ContextShareUploadControl", e,
                "Error while write new resource configuration.");
            return null;
        }
    }

    /**
     * Write "update" resource configuration file
     */
    protected static File writeUpdateResourceConfiguration(
            String account_,
            File directory,
            String projectIdCS,
            int type,
            String locationName,
            String localDirectory) {
        try {
            // Update jobs are named after the project id, so every update for the same project
            // uses the same file name, <projectIdCS>_update.xml.
            Properties props = UploadTool.createUpdateResourceConfigurationContextShare(
               type,
               projectIdCS,
               locationName,
               localDirectory);
            DataKey key = UploadTool.getJobListDataKey(
                "ContextShare", 
                StringEncoder.encode(account_),
                props
            );
            String jobName = projectIdCS + "_update.xml";
            File jobFile = new File(directory, jobName);
            DataKeyStore.writeFile(jobFile.getPath(), "Update Resource", new DataKey[] { key });
            return jobFile;
        }
        catch (Exception e) {
            Message.printError("ContextShareUploadControl", e,
                "Error while write update resource configuration.");
            return null;
        }
    }

    /**
     * Write "compare" resource configuration file
     */
    protected static File writeCompareResourceConfiguration(
            String account_,
            File directory,
            String projectIdCS,
            int type,
            String locationName,
            String localDirectory) {
        try {
            // Compare builds its properties with UploadTool's verify configuration builder, using
            // the type and local directory. Its file is <projectIdCS>_compare.xml, titled Compare
            // Resource.
            Properties props = UploadTool.createVerifyResourceConfigurationContextShare(
               type,
               projectIdCS,
               locationName,
               localDirectory);
            DataKey key = UploadTool.getJobListDataKey(
                "ContextShare", 
                StringEncoder.encode(account_),
                props
            );
            String jobName = projectIdCS + "_compare.xml";
            File jobFile = new File(directory, jobName);
            DataKeyStore.writeFile(jobFile.getPath(), "Compare Resource", new DataKey[] { key });
            return jobFile;
        }
        catch (Exception e) {
            Message.printError("ContextShareUploadControl", e,
                "Error while write compare resource configuration.");
            return null;
        }
    }

    /**
     * Write "verify" resource configuration file
     */
    protected static File writeVerifyResourceConfiguration(
            String account_,
            File directory,
            String projectIdCS,
            String locationName) {
        try {
            // Verify needs no type or local directory; it writes a list configuration for just the
            // project and location.
            Properties props = UploadTool.createListResourceConfiguration(projectIdCS, locationName);
            DataKey key = UploadTool.getJobListDataKey(
                "ContextShare", 
                StringEncoder.encode(account_),
                props
            );
            String jobName = projectIdCS + "_verify.xml";
            File jobFile = new File(directory, jobName);
            DataKeyStore.writeFile(jobFile.getPath(), "Verify Resource", new DataKey[] { key });
            return jobFile;
        }
        catch (Exception e) {
            Message.printError("ContextShareUploadControl", e,
                "Error while write verify resource configuration.");
            return null;
        }
    }

    /**
     * Write "download" resource configuration file
     */
    protected static File writeDownloadResourceConfiguration(
            String account_,
            File directory,
            String projectIdCS,
            String resourceIdCS,
            String locationName) {
        try {
            // Download adds the resource id to the project and location. The file name still uses
            // only the project id, so two downloads in one project both use
            // <projectIdCS>_download.xml.
            Properties props = UploadTool.createDownloadResourceConfiguration(projectIdCS, resourceIdCS, locationName);
            DataKey key = UploadTool.getJobListDataKey(
                "ContextShare", 
                StringEncoder.encode(account_),
                props
            );
            String jobName = projectIdCS + "_download.xml";
            File jobFile = new File(directory, jobName);
            DataKeyStore.writeFile(jobFile.getPath(), "Download Resource", new DataKey[] { key });
            return jobFile;
        }
        catch (Exception e) {
            Message.printError("ContextShareUploadControl", e,
                "Error while write download resource configuration.");
            return null;
        }
    }

    /**
     * Delete job file
     */
    protected static void deleteJobFile(File jobFile) {
        try {
            Message.print("ContextShareUploadControl", "Delete job file : "+ jobFile.getAbsolutePath());
            File dir = jobFile.getParentFile();
            String fileName = jobFile.getName();
            // The prefix runs up to and including the first underscore. For 12345_new.xml it is
            // 12345_, so every file in that directory starting with 12345_, such as
            // 12345_update.xml, is removed as well.
            String prefix = fileName.substring(0, fileName.indexOf("_") + 1);
            File[] files = dir.listFiles();
            for (int f=0; f<files.length; f++) {
                File file = files[f];
                String name = file.getName();
                if (name.startsWith(prefix)) {
                    String path = file.getPath();
                    Message.print("ContextShareUploadControl", "Delete file : "+ path);
                    // Each matching file is released from FileMonitor before it is deleted. The
                    // result of each deletion is only logged, never reported to the caller.
                    FileMonitor.releaseFile(path);
                    boolean done = FileSystem.deleteFile(path);
                    Message.print("ContextShareUploadControl", "File is deleted? "+ done);
                }
            }
        }
        catch (Exception e) {
            // Errors, such as listFiles returning null when the parent is not a readable
            // directory, are logged and not rethrown.
            Message.printError("ContextShareUploadControl", e,
                "Error while delete job file");
        }
    }

    /**
     * Get Date
     */
    public static Date getDate(
        String dateCS) {
        try {
            // Null or blank text gives null without any parsing.
            if (dateCS == null || dateCS.trim().length() == 0)
                return null;
            // drop the trailing zone designator before parsing
            String cut = dateCS.substring(0, ( dateCS.length() - 1 ) );
            // A trailing Z is read as UTC. Otherwise the date is parsed in the default time zone,
            // so any other zone designator is ignored. DateFormat.parse
            // also ignores text after the seconds, such as fractional digits.
            if (dateCS.endsWith("Z")) {
                // A new formatter is made on each call so that setting UTC does not change the
                // shared isoDateFormat, which parses in the default zone.
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return utcFormat.parse(cut);
            }
            return isoDateFormat.parse(cut);
        }
        catch(Exception e) {
            // Parse failures, including text too short for the pattern, are logged and give null.
            Message.printError("ContextShareUploadControl",
                e, "Error while get date");
            return null;
        }
    }

    /**
     * Get Orbit Date
     */
    public static String getOrbitDate(
        String dateCS) {
        try {
            // An empty, null or unparsable input gives an empty string, so the result is never
            // null.
            Date date = getDate(dateCS);
            if (date == null) return "";
            // The output is day-month-year with hours and minutes in the default time zone. A
            // value that ended in Z and was read as UTC is therefore shown shifted to local time.
            return orbitDateFormat.format(date);
        }
        catch(Exception e) {
            Message.printError("ContextShareUploadControl",
                e, "Error while get orbit date");
            return "";
        }
    }

    /**
     * Get Orbit Date
     */
    public static String getOrbitDate(
        Date date) {
        // This overload skips parsing but gives the same empty string for a null date or a
        // formatting failure.
        if (date == null) return "";
        try {
            return orbitDateFormat.format(date);
        }
        catch(Exception e) {
            Message.printError("ContextShareUploadControl",
                e, "Error while get orbit date");
            return "";
        }
    }
}
