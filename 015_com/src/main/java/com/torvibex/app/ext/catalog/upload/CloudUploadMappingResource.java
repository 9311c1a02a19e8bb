package com.torvibex.app.ext.catalog.upload;

import com.torvibex.app.ext.catalog.CatalogTypes;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.CloudUploadMappingRunUtils;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Set of methods call by the cloud upload extension to upload mapping
 *
 */
public final class CloudUploadMappingResource {


    /**
     * Get the resources to upload
     *
     * @param controlCenter   The control center class to get catalog themes
     *
     * @return a list of resource to upload
     */
    public static UploadResource[] getResourceFiles(ControlCenter controlCenter) {
        // Any exception is logged and an empty array is returned, so one failing mapping drops all
        // the others.
        try{
            Message.print("CloudUploadMappingResource", "Try to get upload resources");


            // Prepare list of resources
            ArrayList<UploadResource> resources = new ArrayList<>();

            //Get mapping themes from the catalog
            ArrayList<MappingResource> list = controlCenter.getAllMappingResources();

            //Check if themes match with our filter
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    MappingResource mapping = list.get(i);
                    if (!mapping.isArchive() &&
                        mapping.isAvailable() &&
                        mapping.canBeUpload()) {
                        // Add mapping to list
                        String type = CatalogTypes.getContentType(mapping.getCatalogType());
                        String projectFile = mapping.getProjectFile();

                        // Runs before the entry is built; if it throws, the catch empties the
                        // whole result.
                        Project.checkAndCopyDisplayEnvelope(projectFile);

                        ImageIcon logoMapping = CatalogTypes.getMappingIcon(mapping.getCatalogType());
                        File file = new File(projectFile);
                        // The display name is the parent folder of the project file, e.g. "roads"
                        // for ".../roads/project.xml"; a path with no parent folder throws here.
                        String channel = file.getParentFile().getName();
                        UploadResource uploadResource = new UploadResource(type,
                                logoMapping,
                                file.getPath(),
                                channel);
                        // Fills the new entry with the ids of earlier uploads before it is printed
                        // and listed.
                        mapping.setAlreadyUploadedIDs(uploadResource);//Get id of related resource if already uplodaded

                        uploadResource.print();

                        resources.add(uploadResource);
                    }
                }
            }

            return resources.toArray(new UploadResource[0]);
        }catch (Exception e){
            Message.printError("CloudUploadMappingResource", e, "Error while get resource files");
            return new UploadResource[0];
        }
    }


    /**
     * Get resource property for the given path
     *
     * @param resourcePath The path of the resources
     *
     * @return properties to update
     */
    public static Properties getMetaData(String resourcePath) {
        // Unlike the asset and generic variants, no catalog lookup is done here; the path is
        // passed on as is.
        return CloudUploadMappingRunUtils.getMetaData(resourcePath);
    }

    /**
     * Called when the API register the resource
     *
     * @param resourceRType The type of the resource
     * @param resourceRId The id of the resource
     * @param resourceRPath The path of the resource
     * @param resourceRFile The file of the resource
     */
    public static void resourceRegistered(String resourceRType, String resourceRId, String resourceRPath, String resourceRFile) {
        // Forwarded unchanged, whereas the asset and generic variants ignore this call.
        CloudUploadMappingRunUtils.resourceRegistered(resourceRType ,resourceRId, resourceRPath, resourceRFile);
    }
}
