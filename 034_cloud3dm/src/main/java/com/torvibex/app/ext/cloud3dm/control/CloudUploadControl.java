/*
 * Provides the static control layer for uploading, updating, downloading and deleting cloud
 * resources. It turns a username and password into a Login, fetches the User and checks its
 * groups, and builds a Mapping3DUser that holds the access token, organisation and storage spaces.
 * That user then seeds a Mapping3DRequest, which is filled with the non-group resources returned
 * by Mapping3D. New resources are registered remotely, and metadata is stamped and pushed back.
 * Each job is written as a small XML file named by resource id under the extension's user-data
 * folder, and deleteJobFile later removes all files that share that id prefix. Most failures are
 * logged and reported as a null or false return, not as exceptions.
 */
package com.torvibex.app.ext.cloud3dm.control;

import com.torvibex.app.ext.cloud3dm.model.LocalResource;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DRequest;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DResource;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DUser;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.Organisation;
import com.torvibex.mapping3d.model.user.Statistics;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Holds no instance state: every member is static. Callers read the account, resources and job
 * files only through these methods and the objects they return.
 */
public final class CloudUploadControl        
{
    
    /**
     * Used as the name of the sub-folder that createUserDataPath creates for login.xml and the
     * per-resource job files.
     */
    public final static String EXTENSION_NAME = "cloud_upload";
    
    /**
     * The four action names are compared with equals by the isXxxAction helpers and by
     * showResourceInSidebar, so the values are case-sensitive.
     */
    public final static String ACTION_NEW = "new";
    public final static String ACTION_DELETE = "delete";
    public final static String ACTION_UPDATE = "update";
    public final static String ACTION_DOWNLOAD = "download";
    
    
    //__________________________________________________________________________
    
    // Messages feedback
      
    private static final String feedbackLoginNOK = Settings.getLanguage("cloud_upload.feedback.login.invalid", "Invalid user or password.");
    /**
     * Each feedback text is resolved once, when the class loads, through Settings.getLanguage with
     * an English fallback. A language change after that point is not seen by these fields.
     */
    private static final String feedbackLoginOK = Settings.getLanguage("cloud_upload.feedback.login.ready", "Ready to upload.");   
    
    /**
     * Login texts for the browser-based login path. Subclasses or same-package code read them
     * through the protected getters below.
     */
    private static final String feedbackLoginSystemBrowser = Settings.getLanguage("cloud_upload.feedback.login.system_browser", "Login via system browser.");
    private static final String feedbackLoginBentleyIMS = Settings.getLanguage("cloud_upload.feedback.login.bentley_ims", "Can't get the Bentley IMS login.");
    
    /**
     * Reported when the user info, the permission check or the Mapping3DUser construction fails
     * during login.
     */
    private static final String feedbackUserNOK = Settings.getLanguage("cloud_upload.feedback.user.nok", "Can't get the user info.");
    private static final String feedbackAdministratorNOK = Settings.getLanguage("cloud_upload.feedback.administrator.nok", "No permission to manage resources.");
    private static final String feedbackMapping3dUserNOK = Settings.getLanguage("cloud_upload.feedback.mapping.nok", "Can't get the mapping3d user.");
    
    /**
     * Set as the response text of a Mapping3DRequest by getMapping3DResources when the resource
     * list is null or the call throws. Both listing methods also log it.
     */
    private static final String feedbackResourcesReached = Settings.getLanguage("cloud_upload.feedback.resources.reached", "Resources couldn't be reached.");
    /**
     * The permission, not-found and unknown texts map one-to-one to the response-code branches in
     * the two resource-listing methods.
     */
    private static final String feedbackResourcesPermissions = Settings.getLanguage("cloud_upload.feedback.resources.permissions", "No permissions to upload.");
    private static final String feedbackResourcesNotFound = Settings.getLanguage("cloud_upload.feedback.resources.not_found", "Resources could not be found.");
    private static final String feedbackResourcesUnknown = Settings.getLanguage("cloud_upload.feedback.resources.unknown", "Unknown response code.");
    
    /**
     * Texts for registering a new resource. Only the create-NOK text is used in this class, inside
     * registerResource; the rest are exposed through getters.
     */
    private static final String feedbackRegisterResourceCreateOK = Settings.getLanguage("cloud_upload.feedback.register.create_ok", "Resource register for upload.");
    private static final String feedbackRegisterResourceCreateNOK = Settings.getLanguage("cloud_upload.feedback.register.create_nok", "Resource can't be registered.");
    private static final String feedbackRegisterResourceError = Settings.getLanguage("cloud_upload.feedback.register.error", "Error during resource upload.");
    private static final String feedbackResourceExists = Settings.getLanguage("cloud_upload.feedback.register.exists", "Resource already exists.");
    private static final String feedbackResourceStorage = Settings.getLanguage("cloud_upload.feedback.register.storage", "Maximum storage volume exceeded.");
    private static final String feedbackStorageSpace = Settings.getLanguage("cloud_upload.feedback.register.storage_space", "No storage available.");
    private static final String feedbackResourceEmpty = Settings.getLanguage("cloud_upload.feedback.register.empty", "Resource name is empty!");
    
    /**
     * Delete and update registration texts, exposed through the protected getters for callers
     * outside this class.
     */
    private static final String feedbackRegisterResourceDeleteOK = Settings.getLanguage("cloud_upload.feedback.register.delete_ok", "Resource register for delete.");
    private static final String feedbackRegisterResourceDeleteNOK = Settings.getLanguage("cloud_upload.feedback.register.delete_nok", "Resource can't be deleted.");
    
    private static final String feedbackRegisterResourceUpdateOK = Settings.getLanguage("cloud_upload.feedback.register.update_ok", "Resource register for update.");
    private static final String feedbackUpdateResourceNOK = Settings.getLanguage("cloud_upload.feedback.register.update_nok", "Resource can't be updated.");
    /**
     * Exposed through getFeedbackUpdateMetaDataNOK, while updateMetaDataResource itself logs the
     * update-resource text on every failure branch.
     */
    private static final String feedbackUpdateMetaDataNOK = Settings.getLanguage("cloud_upload.feedback.register.update_metadata_nok", "Metadata can't be updated.");    
    
    //__________________________________________________________________________
    
    // Job feedback
           
    public final static String JOB_FEEDBACK_CREATE_BUSY = Settings.getLanguage("cloud_upload.feedback.job.create_busy", "Resource upload ongoing.");    
    /**
     * Public job texts are grouped as busy, done and failed for each of the four actions, so a job
     * runner can pick the one matching its action and state.
     */
    public final static String JOB_FEEDBACK_DELETE_BUSY = Settings.getLanguage("cloud_upload.feedback.job.delete_busy", "Resource deletion ongoing.");       
    public final static String JOB_FEEDBACK_UPDATE_BUSY = Settings.getLanguage("cloud_upload.feedback.job.update_busy", "Resource updating ongoing.");    
    public final static String JOB_FEEDBACK_DOWNLOAD_BUSY = Settings.getLanguage("cloud_upload.feedback.job.download_busy", "Resource downloading ongoing.");    
    
    /**
     * Final messages shown when a job of the matching action finishes without error.
     */
    public final static String JOB_FEEDBACK_CREATE_DONE = Settings.getLanguage("cloud_upload.feedback.job.create_done", "Resource uploaded.");    
    public final static String JOB_FEEDBACK_DELETE_DONE = Settings.getLanguage("cloud_upload.feedback.job.delete_done", "Resource deleted and removed from resource registry.");    
    public final static String JOB_FEEDBACK_UPDATE_DONE = Settings.getLanguage("cloud_upload.feedback.job.update_done", "Resource updated from resource registry.");        
    public final static String JOB_FEEDBACK_DOWNLOAD_DONE = Settings.getLanguage("cloud_upload.feedback.job.download_done", "Resource downloaded from resource registry.");        
    
    /**
     * Messages shown when a job of the matching action ends in error.
     */
    public final static String JOB_FEEDBACK_CREATE_FAILED = Settings.getLanguage("cloud_upload.feedback.job.create_failed", "Error during resource uploading.");    
    public final static String JOB_FEEDBACK_DELETE_FAILED = Settings.getLanguage("cloud_upload.feedback.job.delete_failed", "Error during resource deletion.");   
    public final static String JOB_FEEDBACK_UPDATE_FAILED = Settings.getLanguage("cloud_upload.feedback.job.update_failed", "Error during resource updating.");       
    public final static String JOB_FEEDBACK_DOWNLOAD_FAILED = Settings.getLanguage("cloud_upload.feedback.job.download_failed", "Error during resource downloading.");       
        
    //__________________________________________________________________________
    
    // Function
    
    //__________________________________________________________________________
    
    // Public information
    
    public static File createUserDataPath ( )
    {
        // The base folder comes from the user-data placeholder through Settings.getMetaMapping,
        // and this extension's name is appended to it. mkdir creates only that last level, so the
        // parent must already exist.
        File userDataPath = new File ( Settings.getMetaMapping ( "<USERDATAPATH>"), 
              CloudUploadControl.EXTENSION_NAME );
        if ( !userDataPath.exists() )
        {
            userDataPath.mkdir();
        }
        // The File is returned whether or not mkdir succeeded, because mkdir's boolean result is
        // ignored.
        return userDataPath;
    }
    
    public static String getAcceptTermsConditions ( ) 
    {
        // Reads the terms-and-conditions address from settings and falls back to the built-in
        // default when the key is absent.
        return Settings.get ( "3dmappingcloud.upload.accept_terms_conditions", 
              "https://cloud-service.example/terms-of-use/" );
    }
    
    public static String getConsoleResourcesUrl ( ) 
    {
        return Mapping3D.getConsoleResourcesUrl ( );
    }
    
    /**
     * Stamps which tool created the resource into the metadata Properties in place. A null
     * Properties is ignored.
     */
    public static void setResourceCreatedBy ( boolean isUploadTool, Properties resourceMetaData )
    {
        if ( resourceMetaData == null )
        {
            return;
        }
                
        String language;
        // The description text depends on whether the caller is the upload tool or the content
        // manager. The current version is then appended after one space, giving "<description>
        // <version>".
        if ( !isUploadTool )
        {
            language = Settings.getLanguage("uif.cloud_upload.content_manager.description", 
                  "Atlas Content Manager");
        }
        else
        {
            language = Settings.getLanguage("uif.cloud_upload.upload_tool.description", 
                  "Atlas Import & Upload Tool");
        }
        String version = language + " " + Versions.CURRENT_VERSION;
        Message.print ( "CloudUploadControl", "Add 'resource_created_by' : " + version );

        // setProperty overwrites any earlier value under this key, so calling this twice keeps
        // only the last stamp.
        resourceMetaData.setProperty("resource_created_by", version);
    }
    
    /**
     * Same composition as setResourceCreatedBy, but written under the last-updated key.
     * updateMetaDataResource calls it on the metadata fetched from the server before sending the
     * update.
     */
    public static void setResourceLastUpdatedBy ( boolean isUploadTool, Properties resourceMetaData )
    {
        if ( resourceMetaData == null )
        {
            return;
        }
        
        String language;
        if ( !isUploadTool )
        {
            language = Settings.getLanguage("uif.cloud_upload.content_manager.description", 
                  "Atlas Content Manager");
        }
        else
        {
            language = Settings.getLanguage("uif.cloud_upload.upload_tool.description", 
                  "Atlas Import & Upload Tool");
        }
        String version = language + " " + Versions.CURRENT_VERSION;
        Message.print ( "CloudUploadControl", "Add 'resource_last_updated_by' : " + version );

        // Overwrites the previous last-updated stamp, while any created-by entry in the same
        // Properties is left alone.
        resourceMetaData.setProperty("resource_last_updated_by", version);
    }
    
    /**
     * The action must not be null, because equals is called on it. A null action throws
     * NullPointerException here and in the three sibling checks.
     */
    public static boolean isNewAction ( String action )
    {
        return action.equals( ACTION_NEW );
    }
    
    public static boolean isUpdateAction ( String action )
    {
        return action.equals( ACTION_UPDATE );
    }
    
    public static boolean isDownloadAction ( String action )
    {
        return action.equals( ACTION_DOWNLOAD );
    }
    
    public static boolean isDeleteAction ( String action )
    {
        return action.equals( ACTION_DELETE );
    }
    
    /**
     * Looks up a readable name for the resource type in GeoDataFormats. An unknown type yields the
     * literal "wrong type" instead of null, so callers can display the result directly.
     */
    public static String getTypeDescription ( String resourceType )
    {
        String description = GeoDataFormats.getDescription ( resourceType );
        
        if ( description == null )
        {
            return "wrong type";
        }
        
        return description;
    }
    
    /**
     * Environment getter and setter both go straight to the static Mapping3D state, so a change
     * affects every later Mapping3D call in the process.
     */
    public static String getEnvironment ( )
    {
        return Mapping3D.getEnvironment( );
    }

    public static void setEnvironment ( String environment )
    {
        Mapping3D.setEnvironment( environment );
    } 
    
    /**
     * A filter is created for the resource type. If none exists for that type, the empty list made
     * here is returned; otherwise the list comes from the filter itself.
     */
    public static ArrayList<String> getFilterFiles ( String resourcePath, String resourceType )
    {
        FileFilter filter = ResourceFilter.createResourceFilter( resourceType );
        ArrayList<String> filterList = new ArrayList<>();
        if ( filter != null )
        {
            filterList = filter.filterFiles( resourcePath );
        }
        return filterList;
    }

    /**
     * Sums the size of the filtered files under resourcePath. The list is normally the result of
     * getFilterFiles for the same path.
     */
    public static long getFileSize ( String resourcePath, ArrayList<String> filterFiles )
    {
        return FileFilter.getFileSize ( resourcePath, filterFiles );
    }
    
    //__________________________________________________________________________
    
    // Protected control
    
    protected static String getFeedbackLoginOK ( )
    {
        // The protected getters expose the private feedback texts without letting callers replace
        // them.
        return feedbackLoginOK;
    }
    
     protected static String getFeedbackLoginNOK ( )
    {
        return feedbackLoginNOK;
    }
     
    protected static String getFeedbackLoginSystemBrowser ( )
    {
        return feedbackLoginSystemBrowser;
    }
    
    protected static String getFeedbackLoginBentleyIMS ( )
    {
        return feedbackLoginBentleyIMS;
    }
    
    protected static String getFeedbackUserNOK ( )
    {
        return feedbackUserNOK;
    }
    
    protected static String getFeedbackAdministratorNOK ( )
    {
        return feedbackAdministratorNOK;
    }
    
    protected static String getFeedbackMapping3dUserNOK ( )
    {
        return feedbackMapping3dUserNOK;
    }

    protected static String getFeedbackRegisterResourceCreateOK ( )
    {
        return feedbackRegisterResourceCreateOK;
    }
    
    protected static String getFeedbackRegisterResourceDeleteOK ( )
    {
        return feedbackRegisterResourceDeleteOK;
    }
    
    protected static String getFeedbackRegisterResourceUpdateOK ( )
    {
        return feedbackRegisterResourceUpdateOK;
    }
    
    protected static String getFeedbackRegisterResourceCreateNOK ( )
    {
        return feedbackRegisterResourceCreateNOK;
    }
    
    protected static String getFeedbackRegisterResourceError ( )
    {
        return feedbackRegisterResourceError;
    }
    
    protected static String getFeedbackRegisterResourceDeleteNOK ( )
    {
        return feedbackRegisterResourceDeleteNOK;
    }
    
    protected static String getFeedbackUpdateResourceNOK ( )
    {
        return feedbackUpdateResourceNOK;
    }
    
    protected static String getFeedbackUpdateMetaDataNOK ( )
    {
        return feedbackUpdateMetaDataNOK;
    }

    protected static String getFeedbackResourceExists ( )
    {
        return feedbackResourceExists;
    }

    protected static String getFeedbackStorageSpace ( )
    {
        return feedbackStorageSpace;
    }
    
    protected static String getFeedbackResourceStorage ( )
    {
        return feedbackResourceStorage;
    }

    protected static String getFeedbackResourceEmpty ( )
    {
        return feedbackResourceEmpty;
    }



    //__________________________________________________________________________
    
    protected static Login createLogin ( boolean isFree, String user, String password )   
    {      
        // A blank or whitespace-only user or password is rejected before any remote call, and the
        // result is null. For example, user "  " trims to length 0.
        if ( user.trim().length() == 0 || password.trim().length() == 0 )
        {
            Message.printError ( "CloudUploadControl", "Can't get the login" );
            return null;
        }
        try        
        {
            Login login;

            Message.print ( "CloudUploadControl", "Is free upload? --> " + isFree );
            // The flag picks between the free login and the normal login on UploadTool. Both take
            // the same credentials.
            if ( isFree )
            {
                login = UploadTool.createLoginFree ( user, password );
            }
            else
            {
                login = UploadTool.createLogin ( user, password );
            }

            return login;
        }
        catch ( Exception ex ) 
        {
            // Any exception from the login call is logged and turned into null, so callers test
            // only for null.
            Message.printError ( "CloudUploadControl", ex, "Error while create login." );
            return null;
        }         
    }

    /**
     * Returns a boxed Long so that null can signal failure, which is distinct from zero used
     * bytes.
     */
    protected static Long getTotalUsedStorage ( Mapping3DUser mapping3DUser )
    {
        try
        {
            Statistics statistics;
            // MInteger acts as an out parameter: Mapping3D writes the HTTP-style response code
            // into it, and it is only logged here.
            MInteger responseCode = new MInteger ( 0 );
            
            statistics = Mapping3D.getStatistics ( mapping3DUser.getAccessToken(), 
                  mapping3DUser.getOrganisationId(), responseCode );
            
            if ( statistics == null )
            {
                Message.printError ( "CloudUploadControl", 
                      "Can't get the total used storage : " + responseCode );
                return null;
            }
            
            // Only used_bytes is taken from the statistics; the rest of the object is discarded.
            return statistics.used_bytes;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while get total used storage." );
            return null;
        }
    }

    /**
     * Lists the storage spaces the user can see, with the token given as a separate argument.
     */
    protected static StorageSpace[] getStorageSpaces ( String accessToken, User user )   
    {      
        try  
        {
            StorageSpace[] storageSpaces;
            MInteger responseCode = new MInteger ( 0 );
            
            storageSpaces = Mapping3D.listStorageSpaces ( accessToken, user, responseCode );
            
            // An empty array is treated the same as a failed call and returns null.
            // getMapping3DUser therefore rejects a user with zero storage spaces.
            if ( storageSpaces == null || storageSpaces.length == 0 )
            {
                Message.printError ( "CloudUploadControl", 
                      "Can't list the storage spaces : " + responseCode );
                return null;
            }
            
            return storageSpaces;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", 
                  ex, "Error while get storage spaces." );
            return null;
        }    
    }

    /**
     * Fetches the user profile with the login's access token. It returns null on a null result or
     * on any exception, and logs the response code in the first case.
     */
    protected static User getUser ( Login login )
    {
        try
        {
            User user;
            MInteger responseCode = new MInteger ( 0 );

            // The login must not be null: getAccessToken is called inside the try, so a null login
            // ends in the catch and returns null.
            user = Mapping3D.getUserInfo ( login.getAccessToken(), responseCode );
            
            if ( user == null )
            {
                Message.printError ( "CloudUploadControl", "Can't get the user : " + responseCode );
                return null;
            }
            
            return user;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, "Error while get user." );
            return null;
        }
    }

    /**
     * Grants upload permission when at least one group type is either admin or uploader. A null
     * user, a null group list or an empty group list gives false.
     */
    protected static boolean checkPermissions ( User user )
    {
        Message.print ( "CloudUploadControl", 
              "Check permissions (user must be 'resource_admin' or 'resource_uploader')" );
        
        if ( user == null || user.userGroups == null )
        {
            return false;
        }
        
        List<UserGroup> userGroups = user.userGroups;
        
        if ( userGroups.size () == 0 )
        {
            return false;
        }
        
        Message.print ( "CloudUploadControl", "Number of usergroups : " + userGroups.size() );
        
        boolean isAdmin = false;
        boolean isUploader = false;
        
        // The loop has no break, so both flags can be set. The outcome only needs either one, and
        // every group type is logged along the way.
        for ( int i = 0; i < userGroups.size(); i++ )
        {
            UserGroup userGroup = userGroups.get( i );
            String type = userGroup.type; 
            Message.print ( "CloudUploadControl", "Type : " + type );
            // Groups with a null type are skipped instead of failing the equals call.
            if ( type != null )
            {
                if ( type.equals( "resource_admin" ) )
                {
                    isAdmin = true;
                }
                if ( type.equals( "resource_uploader" ) )
                {
                    isUploader = true;
                }
            }
        }

        if ( !isAdmin && !isUploader )
        {
            return false;
        }
        
        return true;
    }

    /**
     * Builds the session user from the login and the fetched profile, then attaches the storage
     * spaces. Any failure on the way, including a missing storage-space list, returns null.
     */
    protected static Mapping3DUser getMapping3DUser ( Login login, User user ) 
    {
        if ( user == null )
        {
            return null;
        }
        
        try
        {       
            // The display name is the first name, plus a space and the last name when the last
            // name is non-empty. For example, first "X" and last "Y" give "X Y", while first "X"
            // and last "" give "X".
            String userName = user.first_name;
            if ( user.last_name.length() > 0 )
            {
                userName += " " + user.last_name;
            }    
            Message.print ( "CloudUploadControl", "We have an user : " + userName );

            Organisation organisation = user.organisation;
            // The organisation's default storage space id is stored on the Mapping3DUser for later
            // registrations that do not pick a space.
            Long defaultStorageSpaceId = organisation.default_storage_space.id;
            Message.print ( "CloudUploadControl", 
                  "Default storage space id : " + defaultStorageSpaceId );

            // Unlike checkPermissions, only the admin group counts here. Uploaders stay
            // non-administrators, and the loop stops at the first admin group found.
            boolean isAdministrator = false;
            if ( user != null && user.userGroups != null )
            {
                List<UserGroup> userGroups = user.userGroups;
                if ( userGroups.size () != 0 )
                {              
                    for ( int i = 0; i < userGroups.size(); i++ )
                    {
                        UserGroup userGroup = userGroups.get( i );
                        String type = userGroup.type;     
                        if ( type != null && type.equals( "resource_admin" ) )
                        {
                            isAdministrator = true;
                            break;
                        }
                    }
                }
            }

            Message.print ( "CloudUploadControl", 
                  "Is the user an administrator? " + isAdministrator );
            
            // The Mapping3DUser is built first because the storage-space call below reads the
            // access token from it instead of from the login directly.
            Mapping3DUser mapping3DUser = new Mapping3DUser( login, user.id, userName, 
                    organisation.id, organisation.storage_amount, defaultStorageSpaceId, 
                    isAdministrator );

            StorageSpace[] storageSpaces = getStorageSpaces ( mapping3DUser.getAccessToken(), 
                  user );            
            // Without storage spaces the whole user is rejected, even though the profile was
            // fetched successfully.
            if ( storageSpaces == null )
            {
                return null;
            }
            Message.print ( "CloudUploadControl", "Number of storage spaces : " + storageSpaces.length );
            // The spaces are stored on the user so that Mapping3DRequest can later resolve a space
            // id to its name.
            mapping3DUser.setStorageSpaces ( storageSpaces );
            
            return mapping3DUser;    
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while get mapping3d user." );
            return null;
        }
    }
    
    /**
     * Both getMapping3DResources and refreshMapping3DResources list resources through this one
     * call, with the same list name, flag and filter expression, so the initial load and later
     * refreshes see the same set.
     */
    private static Resource[] listCloudUploadResources ( String accessToken, 
          MInteger responseCode ) throws Exception
    {
        return Mapping3D.listResources ( accessToken, 
                "cloudupload_resources", true, 
                "or(name%='object_%_count'," + 
                    "name='content_type'," + 
                    "name='group_child_type'," + 
                    "name='group_child_content_type')",
                responseCode );        
    }

    /**
     * The returned request is never null. On failure it carries a feedback text set through
     * setResponse and holds no resources, so callers check the response and not the return value.
     */
    protected static Mapping3DRequest getMapping3DResources ( File userDataPath,
          Mapping3DUser mapping3DUser ) 
    {           
        Mapping3DRequest mapping3dRequest = new Mapping3DRequest ( mapping3DUser );
        
        try
        {
            MInteger responseCode = new MInteger ( 0 );
            Resource[] resourcesCloudUpload;
            
            resourcesCloudUpload = listCloudUploadResources ( mapping3DUser.getAccessToken(),
                  responseCode );
            
            // A null list is checked before the response code, and it covers transport failures
            // where no code was set.
            if ( resourcesCloudUpload == null )
            {        
                Message.printError ( "CloudUploadControl", 
                      feedbackResourcesReached );
                mapping3dRequest.setResponse ( feedbackResourcesReached );
                return mapping3dRequest;
            }
            // The code checks run in a fixed order: no permission, then not found, then OK. Any
            // other code falls through to the unknown-code response below.
            if ( Mapping3D.isNoPermission ( responseCode ) )
            {
              Message.printError ( "CloudUploadControl", 
                    feedbackResourcesPermissions );
              mapping3dRequest.setResponse ( feedbackResourcesPermissions );
              return mapping3dRequest;
            }
            if ( Mapping3D.isNotFound ( responseCode ) )
            {
                Message.printError ( "CloudUploadControl", 
                      feedbackResourcesNotFound );
                mapping3dRequest.setResponse ( feedbackResourcesNotFound );
                return mapping3dRequest;
            }    
            if ( Mapping3D.isOK ( responseCode ) )
            {
                Message.print ( "CloudUploadControl", 
                      "Number of resources : " + resourcesCloudUpload.length );
                
                // Group resources are skipped, and each remaining resource is wrapped together
                // with its storage space name.
                for ( int i = 0; i < resourcesCloudUpload.length; i ++ )
                {                    
                    Resource resource = resourcesCloudUpload[i];
                    if ( isNotGroupResource ( resource ) )
                    {                         
                        // The space name is resolved from the space list held by the request,
                        // which came from the Mapping3DUser it was built with.
                        String storageSpaceName = mapping3dRequest.getStorageSpaceName ( 
                              resource.storage_spaceId );
                        Mapping3DResource mapping3dResource = new Mapping3DResource ( 
                              resource, storageSpaceName );
                        mapping3dRequest.addMapping3DResource ( mapping3dResource );
                    }
                }
                                
                // add also the symbols of the resources
                addMapping3DSymbols ( mapping3dRequest, userDataPath, mapping3DUser );
                        
                return mapping3dRequest;
            }
            
            // unknown response code            
            Message.printError ( "CloudUploadControl", feedbackResourcesUnknown );
            mapping3dRequest.setResponse ( feedbackResourcesUnknown );
            return mapping3dRequest;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while get mapping3d resources." );
            // An exception is reported with the same text as a null list, so callers cannot tell
            // the two cases apart from the response text.
            mapping3dRequest.setResponse ( feedbackResourcesReached );
            return mapping3dRequest;
        }
    }
    
    /**
     * The body is empty, so the call in getMapping3DResources leaves the request unchanged.
     */
    protected static void addMapping3DSymbols ( Mapping3DRequest mapping3dRequest, 
            File userDataPathCloudUpload, Mapping3DUser mapping3dUser )
    {
        // no symbols are added
    }
    
    /**
     * Inverts Resource.isGroup, so that the filter conditions in both listing loops read
     * positively.
     */
    private static boolean isNotGroupResource ( Resource resource )
    {
        if ( Resource.isGroup ( resource ) )
        {
            return false;
        }
        return true;
    }

    public static boolean showResourceInSidebar ( String action, 
            Mapping3DUser mapping3DUser, Mapping3DResource mapping3dResource ) 
    {
        // for download it is possible that the resource is created by a normal user
        // and the action is executed by an administrator
        if ( action.equals( CloudUploadControl.ACTION_DOWNLOAD ) &&
             mapping3DUser.isAdministrator() )
        {
            return true;
        }
        
        // Any action other than an admin download requires the current user to own the resource.
        // Long.equals compares values, so equal ids held in different Long objects still match,
        // which == would not ensure.
        Long ownerId = mapping3dResource.getUserId();
        if ( ownerId.equals( mapping3DUser.getUserId() ) )
        {
            return true;
        }
        
        return false;      
    }

    public static boolean showResourceInTab ( Mapping3DUser mapping3DUser, 
            Mapping3DResource selectedResource )
    {             
        // Tab visibility uses only ownership; unlike the sidebar check, administrators get no
        // exception for downloads.
        Long ownerId = selectedResource.getUserId();
        if ( ownerId.equals( mapping3DUser.getUserId() ) )
        {
            return true;
        }
        
        return false;
    }


    /**
     * Reloads the resource list into an existing request. A null request is ignored.
     */
    protected static void refreshMapping3DResources ( File userDataPath,
          Mapping3DRequest mapping3DRequest )
    {
        if ( mapping3DRequest == null )
        {
            return;
        }
        
        try
        {         
            Message.print ( "CloudUploadControl", 
                  "- Refresh mapping3d resources -" );
            
            String accessToken = mapping3DRequest.getAccessToken();
            
            // The list is cleared before the remote call, so on any failure below the request is
            // left empty, not stale. No response text is set, unlike getMapping3DResources.
            mapping3DRequest.clearMapping3DResources();

            MInteger responseCode = new MInteger ( 0 );
            Resource[] resourcesCloudUpload;
            resourcesCloudUpload = listCloudUploadResources ( accessToken, responseCode );
            
            if ( resourcesCloudUpload == null )
            {        
                Message.printError ( "CloudUploadControl", 
                      feedbackResourcesReached );
                return;
            }
            if ( Mapping3D.isNoPermission ( responseCode ) )
            {
              Message.printError ( "CloudUploadControl", 
                    feedbackResourcesPermissions );
              return;
            }
            if ( Mapping3D.isNotFound ( responseCode ) )
            {
                Message.printError ( "CloudUploadControl", 
                      feedbackResourcesNotFound );
                return;
            }     
            if ( Mapping3D.isOK ( responseCode ) )
            {         
                Message.print ( "CloudUploadControl", 
                      "Number of resources : " + resourcesCloudUpload.length );
                
                Mapping3DResource mapping3dResource;                
                // Same group filtering and wrapping as the initial load. Symbols are not added
                // here.
                for ( int i = 0; i < resourcesCloudUpload.length; i ++ )
                {
                    Resource resourceCloudUpload = resourcesCloudUpload[i];
                    if ( isNotGroupResource ( resourceCloudUpload ) )
                    {
                        // Each kept resource is logged with its id, status and upload percentage.
                        Message.print ( "CloudUploadControl", 
                              "Resource '" + resourceCloudUpload.name + 
                              "' (" + resourceCloudUpload.id + ") with status '" + 
                              resourceCloudUpload.status + "'" + " (" + 
                              resourceCloudUpload.upload_pct + ")" );

                        String storageSpaceName = mapping3DRequest.getStorageSpaceName ( 
                              resourceCloudUpload.storage_spaceId );

                        mapping3dResource = new Mapping3DResource ( resourceCloudUpload, storageSpaceName );
                        mapping3DRequest.addMapping3DResource ( mapping3dResource );
                    }
                }
                        
                return;
            }
            
            // unknown response code            
            Message.printError ( "CloudUploadControl", feedbackResourcesUnknown );
            return;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while get mapping3d resources." );
            return;
        }
    }
    
    /**
     * The body is empty, so calling it has no effect on the request.
     */
    protected static void refreshMapping3DSymbols ( File userDataPathCloudUpload,
          Mapping3DRequest mapping3dRequest )
    {

    }

    /**
     * Encodes the credentials into a single DataKey through UploadTool and writes it to login.xml
     * in the given folder, replacing any earlier file. Errors are only logged.
     */
    protected static void writeLoginFile ( File userDataPathCloudUpload,
          String user, String password ) 
    {
        try
        {
            DataKey dataKeyLogin = UploadTool.getEncodeLoginDataKey ( user, password );
            
            File loginFile = new File ( userDataPathCloudUpload, "login.xml" );
            DataKeyStore.writeFile ( loginFile.getPath(), "User Login", new DataKey[]{ dataKeyLogin } );                          
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while write login to file." );
        }
    }
    
    /**
     * Clears the credentials by writing a key built from null user and password, not by deleting
     * the file, so login.xml keeps existing afterwards.
     */
    protected static void clearLoginFile ( File userDataPathCloudUpload )
    {
        try
        {
            DataKey dataKeyLogin = UploadTool.getEncodeLoginDataKey ( null, null );
            File loginFile = new File ( userDataPathCloudUpload, "login.xml" );
            DataKeyStore.writeFile ( loginFile.getPath(), "User Login", new DataKey[]{ dataKeyLogin } );                          
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while clear login file." );
        }
    }

    /**
     * With the flag set, a fixed pair is returned without reading the disk, and the stored file is
     * not used at all.
     */
    protected static String[] readLoginFile ( boolean isBentleyIMS, File userDataPath ) 
    {
        try
        {
            if ( isBentleyIMS )
            {
                return new String[] {"BentleyIMS", ""};
            }
            
            File loginFile = new File ( userDataPath, "login.xml" );
            // No login file means no stored login, and the result is null, not an empty pair.
            if ( !loginFile.exists() )
            {
                return null;
            }

            DataKey[] dataKeysLogin;
            dataKeysLogin = DataKeyStore.readFile ( loginFile.getPath() );

            // A null or empty key array also yields null.
            if ( dataKeysLogin == null || dataKeysLogin.length == 0 )
            {
                return null;
            }

            // Expects at least two keys, with the user at index 0 and the password at index 1. The
            // result is always a two-element array {user, password}.
            String user = dataKeysLogin[0].getValue();
            String password = dataKeysLogin[1].getValue();

            return new String[] {user, password};
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while read login from file." );
            return null;
        }
    }

    /**
     * Builds a Resource from the request's user and organisation plus the local file counts,
     * registers it remotely, and wraps the server's answer with the local upload file. It returns
     * null on any failure.
     */
    protected static Mapping3DResource registerResource (                
            Mapping3DRequest mapping3dRequest, Long storageSpaceId, 
            LocalResource localResource, String resourceName, boolean isSymbol)
    {
        try
        {
            String accessToken = mapping3dRequest.getAccessToken();
            Long userId = mapping3dRequest.getUserId();
            Long organisationId = mapping3dRequest.getOrganisationId();
            
            Resource resource = new Resource ( );
            resource.userId = userId;
            resource.organisationId = organisationId;
            resource.storage_spaceId = storageSpaceId;
            resource.name = resourceName;
            resource.num_files = localResource.getNumberOfFiles(); 
            resource.num_bytes = localResource.getNumberOfBytes();
            
            // Symbols always get the type "symbol"; otherwise the local resource's own type is
            // used.
            if ( !isSymbol )
            {
                resource.type = localResource.getResourceType();
            }
            else
            {
                resource.type = "symbol";
            }
            
            // Types "omi" and "otm", in any letter case, are flagged as basemaps; all other types
            // leave is_basemap at its default.
            if ( resource.type.equalsIgnoreCase( "omi" ) ||
                 resource.type.equalsIgnoreCase( "otm" ) )
            {
                Message.print ( "CloudUploadControl", "Set resource as basemap" );                        
                resource.is_basemap = 1;
            }
            
            Properties resourceMetaData = localResource.getMetaData();
            
            // The tags are taken before the metadata is attached below, so whatever that call
            // removes from the Properties is not sent again as metadata.
            resource.tags = CloudUploadManager.getTagsFromMetadataAndRemove ( resourceMetaData );
            Message.print( "CloudUploadControl", "Tags are : " + resource.tags );            

            Message.print ( "CloudUploadControl", "Properties are : " + resourceMetaData );                        

            resource.resource_metadata = resourceMetaData;
            
            Resource createResource;
            MInteger responseCode = new MInteger ( 0 );            
            // The server's copy is kept, not the local one, so the id and storage space come from
            // the server.
            createResource = Mapping3D.createResource ( accessToken, resource, responseCode );

            // A null result and a non-OK code both return null, and the two log lines tell them
            // apart by the number in the message.
            if ( createResource == null )                                                          
            {
                Message.printError ( "CloudUploadControl", "RESPONSE CODE (1) : " + responseCode );
                Message.printError ( "CloudUploadControl", feedbackRegisterResourceCreateNOK );
                return null;
            }   
            if ( Mapping3D.isOK ( responseCode ) )
            {
                // resource created

                String storageSpaceName = mapping3dRequest.getStorageSpaceName ( createResource.storage_spaceId );
                // The storage space name is taken from the id in the server's response, not from
                // the id that was sent.
                Mapping3DResource mapping3dResource = new Mapping3DResource ( createResource,
                      localResource.getUploadFile(), storageSpaceName );
                
                return mapping3dResource;
            }         
            
            // other response code
            Message.printError ( "CloudUploadControl", "RESPONSE CODE (2) : " + responseCode );
            Message.printError ( "CloudUploadControl", feedbackRegisterResourceCreateNOK );
            return null;                        
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, "Error while register resource." );
            return null;
        }
    }
    
    /**
     * Fetches the resource's current metadata, stamps the last-updated field, and sends it back
     * together with the new name. True means both calls returned OK.
     */
    protected static boolean updateMetaDataResource ( boolean isUploadTool, String accessToken, 
          Long resourceId, String resourceName )
    {
        try
        {
            MInteger responseCode = new MInteger ( 0 );
            Resource resourceFromConsole = null;
            
            // Only the resource_metadata field is requested. The other arguments are passed as
            // null.
            resourceFromConsole = Mapping3D.getResource ( null, accessToken, 
                  resourceId, null, "resource_metadata", responseCode );

            if ( resourceFromConsole == null )                                                          
            {
                Message.printError ( "CloudUploadControl", 
                      "RESPONSE CODE (1) : " + responseCode );
                Message.printError ( "CloudUploadControl", 
                      feedbackUpdateResourceNOK );
                return false;
            }   
            if ( Mapping3D.isOK ( responseCode ) )
            {
                // The update object carries only id, name and metadata, so the server receives
                // just those fields from this call.
                Resource updateResource = new Resource ();
                updateResource.id = resourceFromConsole.id;
                updateResource.name = resourceName;
                updateResource.resource_metadata = resourceFromConsole.resource_metadata;
                // Stamps the metadata object fetched from the server. A null metadata is skipped
                // by setResourceLastUpdatedBy and reported as nothing to update.
                setResourceLastUpdatedBy ( isUploadTool, updateResource.resource_metadata );
                
                Message.print ( "CloudUploadControl", "Print metadata when update resource :" );
                if ( updateResource.resource_metadata != null )
                {
                    Message.print ( "CloudUploadControl", 
                          "Metadata = " + updateResource.resource_metadata.toString() );
                }
                else
                {
                    Message.print ( "CloudUploadControl", 
                          "No metadata to update" );
                }
                
                boolean updatedResource;
                MInteger updateResponseCode = new MInteger ( 0 );
                updatedResource = Mapping3D.updateResource ( accessToken, updateResource, updateResponseCode );
                
                // The boolean result is checked first, and the response code is checked only after
                // it is true. The numbers in the log messages (3) and (4) tell the two cases
                // apart.
                if ( updatedResource == false )
                {
                    Message.printError ( "CloudUploadControl", "RESPONSE CODE (3) : " + updateResponseCode );                    
                    Message.printError ( "CloudUploadControl", 
                          feedbackUpdateResourceNOK );
                    return false;
                }
                if ( Mapping3D.isOK ( updateResponseCode ) )
                {
                    // metadata updated
                    return true;
                }               
                
                Message.printError ( "CloudUploadControl", "RESPONSE CODE (4) : " + updateResponseCode );
                Message.printError ( "CloudUploadControl", 
                      feedbackUpdateResourceNOK );
                return false;
            }    
            
            // response code not ok or not found
            Message.printError ( "CloudUploadControl", "RESPONSE CODE (2) : " + responseCode );
            Message.printError ( "CloudUploadControl", 
                  feedbackUpdateResourceNOK );
            return false;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while update metadata of the resource." );
            return false;
        }
    }
    
    /**
     * Maps a status to a coloured dot icon. toString is compared, so any object whose text matches
     * works. Null or an unknown status gives the grey dot.
     */
    protected static ImageIcon getIconStatus ( Object objectStatus )
    {
        if ( objectStatus == null )
        {
            return Resources.getImageIcon ( "ogx_dot8_grey.png" );
        }
        
        if ( objectStatus.toString().equals( "new" ) )
        {
            return Resources.getImageIcon ( "ogx_dot8_yellow.png" );
        }
        if ( objectStatus.toString().equals( "ready" ) )
        {
            return Resources.getImageIcon ( "ogx_dot8_green.png" );
        }
        if ( objectStatus.toString().equals( "uploading" ) )
        {
            return Resources.getImageIcon ( "ogx_dot8_orange.png" );
        }
        if ( objectStatus.toString().equals( "deleting" ) )
        {
            return Resources.getImageIcon ( "ogx_dot8_blue.png" );
        }
        if ( objectStatus.toString().equals( "deleted" ) )
        {
            return Resources.getImageIcon ( "ogx_dot8_red.png" );
        }
        
        return Resources.getImageIcon ( "ogx_dot8_grey.png" );
    }
    
    /**
     * Uses the same status words as getIconStatus, but returns translated labels. Null gives
     * "Error", and an unknown status gives "No status".
     */
    protected static String getDescriptionStatus ( Object objectStatus )
    {
        if ( objectStatus == null )
        {
            return "Error";
        }
        
        if ( objectStatus.toString().equals( "new" ) )
        {
            return Settings.getLanguage("cloud_upload.label.new", "Registered for Upload");
        }
        if ( objectStatus.toString().equals( "ready" ) )
        {
            return Settings.getLanguage("cloud_upload.label.ready", "Uploaded");
        }
        if ( objectStatus.toString().equals( "uploading" ) )
        {
            return Settings.getLanguage("cloud_upload.label.uploading", "Uploading");
        }
        if ( objectStatus.toString().equals( "deleting" ) )
        {
            return Settings.getLanguage("cloud_upload.label.deleting", "Deleting");
        }
        if ( objectStatus.toString().equals( "deleted" ) )
        {
            return Settings.getLanguage("cloud_upload.label.deleted", "Deleted");
        }
        
        return "No status";
    }
    
    /**
     * Green when a thumbnail exists, red otherwise. These are the same icons the status mapping
     * uses for "ready" and "deleted".
     */
    protected static ImageIcon getIconThumbnail ( boolean hasThumbnail )
    {
        if ( hasThumbnail )
        {
            return Resources.getImageIcon ( "ogx_dot8_green.png" );
        }
        
        return Resources.getImageIcon ( "ogx_dot8_red.png" );
    }
    
    
    //__________________________________________________________________________

    // Methods for job creation
    
    protected static File writeNewResourceConfiguration ( boolean isBentleyIMS, 
          File userDataPathCloudUpload, Mapping3DResource mapping3dResource )
    {
        // Reads the stored login, builds the job properties, wraps both into one job-list key and
        // writes it as "<id>_new.xml". For resource id 42 the file is "42_new.xml".
        try
        {
            String[] loginData = readLoginFile ( isBentleyIMS, userDataPathCloudUpload );
            
            Properties properties = UploadTool.createNewResourceConfiguration ( 
                  mapping3dResource.getResourceId(), mapping3dResource.getUploadFile(), null );
            
            // The credentials go into the job file at index 0 and 1 of the login data, in the same
            // order readLoginFile returns them.
            DataKey dataKeyList = UploadTool.getJobListDataKey ( loginData[0],
                  loginData[1], properties );

            // write key to file
            String fileName = mapping3dResource.getResourceId() + "_new.xml";
            File resourceFile = new File ( userDataPathCloudUpload, fileName );
            DataKeyStore.writeFile ( resourceFile.getPath(), "New Resource", 
                  new DataKey[]{ dataKeyList } );   

            return resourceFile;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while write new resource configuration." );
            return null;
        }
    }
    
    /**
     * Same pattern as the new-resource job, with only the id in the properties and the file named
     * "<id>_delete.xml".
     */
    protected static File writeDeleteResourceConfiguration ( boolean isBentleyIMS,
          File userDataPathCloudUpload, Long resourceId )
    {
        try
        {
            String[] loginData = readLoginFile ( isBentleyIMS, userDataPathCloudUpload );
            
            Properties properties = UploadTool.createDeleteResourceConfiguration ( resourceId );

            DataKey dataKeyList = UploadTool.getJobListDataKey ( loginData[0],
                  loginData[1], properties );

            String fileName = resourceId + "_delete.xml";
            File resourceFile = new File ( userDataPathCloudUpload, fileName );
            DataKeyStore.writeFile ( resourceFile.getPath(), "Delete Resource", 
                  new DataKey[]{ dataKeyList } );   

            return resourceFile;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while write delete resource configuration." );
            return null;
        }
    }
    
    /**
     * Same pattern, carrying the new name. The file is named "<id>_update.xml".
     */
    protected static File writeUpdateResourceConfiguration ( boolean isBentleyIMS, 
          File userDataPathCloudUpload, Long resourceId, String resourceName )
    {
        try
        {
            String[] loginData = readLoginFile ( isBentleyIMS, userDataPathCloudUpload );
            
            Properties properties = UploadTool.createUpdateResourceConfiguration ( 
                  resourceId, resourceName );

            DataKey dataKeyList = UploadTool.getJobListDataKey ( loginData[0],
                  loginData[1], properties );

            String fileName = resourceId + "_update.xml";
            File resourceFile = new File ( userDataPathCloudUpload, fileName );
            DataKeyStore.writeFile ( resourceFile.getPath(), "Update Resource", 
                  new DataKey[]{ dataKeyList } );   

            return resourceFile;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while write update resource configuration." );
            return null;
        }
    }
    
    /**
     * Same pattern for downloads. The target path and the password are passed on to UploadTool.
     */
    protected static File writeDownloadResourceConfiguration ( boolean isBentleyIMS, 
          File userDataPathCloudUpload, Long resourceId, String downloadPath,
          String password )
    {
        try
        {
            String[] loginData = readLoginFile ( isBentleyIMS, userDataPathCloudUpload );
            
            // The id is turned into a String by concatenation, so a null id becomes the text
            // "null".
            Properties properties = UploadTool.createDownloadResourceConfiguration ( 
                  resourceId + "", downloadPath, password );        

            DataKey dataKeyList = UploadTool.getJobListDataKey ( loginData[0],
                  loginData[1], properties );

            // The id comes first in every job file name, which is what lets deleteJobFile find all
            // of a resource's files by prefix.
            String fileName = resourceId + "_download.xml";
            File resourceFile = new File ( userDataPathCloudUpload, fileName );
            DataKeyStore.writeFile ( resourceFile.getPath(), "Download Resource", 
                  new DataKey[]{ dataKeyList } );   

            return resourceFile;
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while write download resource configuration." );
            return null;
        }
    }
    
    //__________________________________________________________________________
    
    // Methods to delete the job files
    
    protected static void deleteJobFile ( File jobFile )
    {
        // Deletes every file in the job file's folder whose name starts with the same id prefix,
        // including the job file itself. Errors are only logged.
        try
        {
            Message.print ( "CloudUploadControl", 
                  "Delete job file : " + jobFile.getAbsolutePath() );
            
            File resourcePath = jobFile.getParentFile();
            String fileName = jobFile.getName();
            // The prefix runs up to and including the first underscore. For "42_new.xml", index is
            // 2 and the prefix is "42_", so "42_delete.xml" is also removed while "420_new.xml" is
            // not.
            int index = fileName.indexOf ( "_" );
            String searchFileStart = fileName.substring ( 0, index + 1 );
            
            File[] resourceFiles = resourcePath.listFiles();
            File resourceFile;
            String resourceFileName;
            String resourceFilePath;
            boolean delete;
            // Each matching file is released and deleted on its own, so one failed delete does not
            // stop the loop.
            for ( int i = 0; i < resourceFiles.length; i++ )
            {
                resourceFile = resourceFiles[i];
                resourceFileName = resourceFile.getName();
                if ( resourceFileName.startsWith( searchFileStart ) )
                {
                    resourceFilePath = resourceFile.getPath();                    
                    Message.print ( "CloudUploadControl", 
                          "Delete file : " + resourceFilePath );
                    
                    // first release the file
                    FileMonitor.releaseFile ( resourceFilePath );
                    
                    // then try to delete
                    delete = FileSystem.deleteFile ( resourceFilePath );
                    // The delete result is only logged; the method reports no failure to its
                    // caller.
                    Message.print ( "CloudUploadControl", 
                          "File is deleted? " + delete );
                }
            }    
        }
        catch ( Exception ex ) 
        {
            Message.printError ( "CloudUploadControl", ex, 
                  "Error while delete job file" );
        }
    }

    
}
