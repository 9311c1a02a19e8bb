package com.torvibex.app.ext.panorama.util.metadata;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;

import java.util.Properties;
import java.util.Set;

/**
 * This class contains methods to update the metadata of an existing resource in the cloud.
 * The metadata is regenerated from the local copy of the resource and merged with
 * the metadata already stored in the cloud.
 * <p>This method may be called by means of the main() method of the class:</p>
 * <pre>java com.torvibex.app.ext.panorama.util.metadata.UpdateCloudMetaData</pre>
 */
public final class UpdateCloudMetaData 
{
	/**
	 * Update the metadata of a resource (identified by its resourceid) in the cloud.
	 * @param rootDir The local directory of the corresponding root folder in the cloud.
	 * @param resourceId The the identifier of the resource that is stored in the cloud.
	 * @throws Exception If something went wrong. 
	 */
	private static void updateResourceMetadata(String rootDir, String resourceId) throws Exception
	{
        Message.print("UpdateCloudMetaData", "Creating login");
        Login login = UploadTool.createLogin("<USERNAME>", StringEncoder.decode("<ENCODED_PASSWORD>"));
        try
        {
        Message.print("UpdateCloudMetaData", "Getting resource '" + resourceId + "'");
        // main defaults resourceId to "", which makes this parse throw NumberFormatException. main
        // catches it and exits with 1.
        Long longRecourceId = new Long(resourceId);
        String fieldsToGet = "resource_metadata";
        MInteger responseCodeOut = new MInteger(0);
        Resource readResource = Mapping3D.getResource(null, login.getAccessToken(), longRecourceId, null, fieldsToGet, responseCodeOut);
        if (!Mapping3D.isOK(responseCodeOut))
        {
        	Message.print("UpdateCloudMetaData", "Failed to get resource declaration (" + responseCodeOut.get() + ")");
        	// The login is closed in the finally block.
        	throw new Exception("Failed to get resource declaration (" + responseCodeOut.get() + ")");
        }
        
        Properties oldMetadata = readResource.resource_metadata;
        if (oldMetadata == null)
        	oldMetadata = new Properties();
        Message.print("UpdateCloudMetaData", "The old metadata (" + oldMetadata.size() + ") of the Mapping Resource is " + oldMetadata);
        // This is plain concatenation with no separator added, so rootDir must end with one unless
        // readResource.file starts with one.
        String file = rootDir + readResource.file;
        Message.print("UpdateCloudMetaData", "The main file of the Mapping Resource is '" + file + "'");
        if (!FileSystem.exists(file))
        {
        	Message.print("UpdateCloudMetaData", "Failed to find Mapping Resource '" + file + "'");
        	throw new Exception("Failed to find Mapping Resource '" + file + "'");
        }
        Message.print("UpdateCloudMetaData", "Opening Mapping Resource project");        
        ServerProject serverProject = ServerProject.loadProject(file);
        Project project = serverProject.getProject();
        // The info configuration is saved and the project unloaded before the metadata provider
        // reads the same file.
        ProjectChecks.saveInfoConfiguration(project, false, null);
        serverProject.unloadProject();
        
        MetaDataProvider metaDataProvider = UploadTool.getMetaDataProvider(file);
        Properties newMetadata = metaDataProvider.getResourceMetaData(file, null);    
        if (newMetadata == null)
        	newMetadata = new Properties();
        
        Message.print("UpdateCloudMetaData", "The old metadata (" + oldMetadata.size() + ") of the Mapping Resource is " + oldMetadata);
        Message.print("UpdateCloudMetaData", "The new metadata (" + newMetadata.size() + ") of the Mapping Resource is " + newMetadata);

        // With no new metadata, no update is sent and the cloud metadata stays unchanged, yet
        // "Updated" is still printed.
        if (newMetadata.size() > 0)
        {
        	// Tag removal runs before the merge, so it touches only locally generated fields. Old
        	// fields are merged afterwards without this filter.
        	CloudUploadManager.removeTagsFromMetadata(newMetadata);

        	// Copy old fields to the new ones. Do not overwrite the new fields though
            Set<String> nameEnumerator = oldMetadata.stringPropertyNames();
            for (String name : nameEnumerator) 
            {
                String fieldNewValue = newMetadata.getProperty(name);
                // New values win, and old fields only fill gaps. For example, old {a=1,b=2} and
                // new {b=3,c=4} give {a=1,b=3,c=4}.
                if (fieldNewValue == null)
                {
                	String fieldOldValue = oldMetadata.getProperty(name);
                	newMetadata.setProperty(name, fieldOldValue);
                	Message.print("UpdateCloudMetaData", "Copied old metadata field '" + name + "' with value '" + fieldOldValue + "'");
                }
            }      

            Message.print("UpdateCloudMetaData", "The updated metadata (" + newMetadata.size() + ") of the Mapping Resource is " + newMetadata);

            Resource resourceUpdate = new Resource();
            resourceUpdate.clear();
            resourceUpdate.id = readResource.id;
            resourceUpdate.resource_metadata = newMetadata;

            // responseCodeOut is reused, and this call overwrites the code from the read.
            Mapping3D.updateResource(login.getAccessToken(), resourceUpdate, responseCodeOut);

            Message.print("UpdateCloudMetaData", "The update-resource response code is " + responseCodeOut.get());
            if (!Mapping3D.isOK(responseCodeOut))
            {
            	Message.print("UpdateCloudMetaData", "Failed to update resource declaration (" + responseCodeOut.get() + ")");
            	throw new Exception("Failed to update resource declaration (" + responseCodeOut.get() + ")");
            }
        }
        
        Message.print("UpdateCloudMetaData", "Updated resource " + resourceId);
        }
        finally
        {
        login.close();
        }
	}
	
	public static void main(String[] args)
    {
        try
        {
            Arguments arguments = new Arguments(args);

            // Needed for initialization
            Start.init(arguments);

            Message.print("UpdateCloudMetaData", "Start update cloud metadata");

            String rootDir = arguments.getValue("rootDir");
            String resourceId = arguments.getValue("resourceId", "");
            updateResourceMetadata(rootDir, resourceId);
            
            Message.print("UpdateCloudMetaData", "Done");
            // Failures in updateResourceMetadata, such as a failed read or a missing file,
            // throw an exception and give exit code 1.
            Start.exit(0);
        }
        catch (Exception exception)
        {
            Message.printError("UpdateCloudMetaData", exception, "Error");
            Start.exit(1);
        }
    }
}
