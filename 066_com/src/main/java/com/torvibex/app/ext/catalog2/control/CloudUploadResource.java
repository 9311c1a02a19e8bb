package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.CatalogExtension;
import com.torvibex.app.ext.catalog2.model.CatalogTypeViewer;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Util functions to get resources to upload to cloud
 */
public final class CloudUploadResource {

    /**
     * Get the resource files to upload to cloud
     * @param catalogExtension The extension
     * @param get3DModels: If true, get only 3D models, else get all resources
     * @return UploadResource array
     */
    public static UploadResource[] getResourceFiles(CatalogExtension catalogExtension, boolean get3DModels) {
        try {
            Message.print("CloudUploadResource", "Try to get upload resources (Get 3D models? "+get3DModels+")");
            ArrayList<UploadResource> resourcesList = new ArrayList<>();
            CatalogTypeViewer[] views = catalogExtension.getCatalogTypeViewers();
            for (int i = 0; i < views.length; i++) {
                CatalogTypeViewer view = views[i];
                String catalogType = view.getCatalogType();
                // Only the "catalog_resources" viewer is read, and other viewers add nothing. A
                // null catalog type throws and ends in the empty array.
                if(catalogType.equals("catalog_resources")){
                    // Resources
                    ArrayList<ResourceData> resourcesDataList = catalogExtension.getAllResources(catalogType);
                    if(resourcesDataList!= null) {
                        for (int j = 0; j < resourcesDataList.size(); j++) {
                            ResourceData resourceData = resourcesDataList.get(j);
                            if (!resourceData.isArchive() && resourceData.isAvailable() && resourceData.canBeUpload()) {
                                // With get3DModels set, only mesh and model formats pass, and
                                // point clouds (.opc) are excluded by is3DModelOrMesh. Without it,
                                // every eligible resource passes, 3D ones included, so the two
                                // modes overlap.
                                if(get3DModels && CatalogResourceFilter.is3DModelOrMesh(resourceData)){
                                    // Only 3D models and meshes
                                    // Type
                                    String type = view.getDefaultContentType();
                                    // File path
                                    String filePath = resourceData.getResourceFile();
                                    File file = new File(filePath);
                                    // Upload resource
                                    UploadResource resource = new UploadResource(type, null, file.getPath(), resourceData.getName());
                                    resource.print();
                                    resourcesList.add(resource);
                                }else if(!get3DModels){
                                    // Include 3D models
                                    // Type
                                    String type = view.getDefaultContentType();
                                    // File path
                                    String filePath = resourceData.getResourceFile();
                                    File file = new File(filePath);
                                    // Upload resource
                                    UploadResource resource = new UploadResource(type, null, file.getPath(), resourceData.getName());
                                    resource.print();
                                    resourcesList.add(resource);
                                }
                            }
                        }
                    }
                }
            }
            return resourcesList.toArray(new UploadResource[0]);
        }catch(Exception e){
            // On any exception the partial list is dropped and an empty array is returned. The
            // method never returns null.
            Message.printError("CloudUploadResource", e, "Error while get resource files");
        }
        return new UploadResource[0];
    }

    /**
     * Get the resource metadata if available
     * @param catalogExtension The extension
     * @param resourceFile The resource file
     * @return The resource metadata
     */
    public static Properties getMetaData(CatalogExtension catalogExtension, String resourceFile){
        ArrayList<ResourceData> resourcesDataList = catalogExtension.getAllResources("catalog_resources");
        if(resourcesDataList!= null) {
            // Both paths go through File, so their string forms are normalised the same way before
            // the exact, case-sensitive comparison. Relative and absolute forms of one file still
            // differ.
            String selectedPath = (new File(resourceFile)).getPath();
            for (int i = 0; i < resourcesDataList.size(); i++) {
                ResourceData resourceData = resourcesDataList.get(i);
                String resourcePath = (new File(resourceData.getResourceFile())).getPath();
                if (selectedPath.equals(resourcePath)) {
                    // The first matching resource wins. Null is returned when the list is missing
                    // or nothing matches.
                    return resourceData.getProperties();
                }
            }
        }
        return null;
    }

    /**
     * This method is called when the resource has been stored in cloud (ok or error)
     * @param resourceTypeId The resource typeId
     * @param resourceFile The resource file
     * @param resourceId The resource id
     * @param error Error message or null
     */
    public static void resourceRegistered(String resourceTypeId, String resourceFile, String resourceId, String error) {
        // Not used in this extension
    }

}
