package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.CatalogExtension;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.model.CatalogTypeViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.CloudUploadMappingRunUtils;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Util functions to get mapping run resources to upload to cloud
 */
public final class CloudUploadMappingRun {

    /**
     * Get the resource files to upload to cloud
     * @param catalogExtension The extension
     * @return UploadResource array
     */
    public static UploadResource[] getResourceFiles(CatalogExtension catalogExtension) {
        try {
            Message.print("CloudUploadMappingRun", "Try to get upload resources");
            ArrayList<UploadResource> resourcesList = new ArrayList<>();
            CatalogTypeViewer[] views = catalogExtension.getCatalogTypeViewers();
            for (int i = 0; i < views.length; i++) {
                CatalogTypeViewer view = views[i];
                // Only viewers that have a panorama viewer contribute mapping runs.
                if(view.getPanoramaViewer()!= null){
                    String catalogType = view.getCatalogType();
                    ArrayList<MappingRunData> mappingRunsList = catalogExtension.getAllMappingRuns(catalogType);
                    if(mappingRunsList!= null) {
                        for (int j = 0; j < mappingRunsList.size(); j++) {
                            MappingRunData mappingRunData = mappingRunsList.get(j);
                            // Archived, unavailable and non-uploadable runs are skipped.
                            if (!mappingRunData.isArchive() && mappingRunData.isAvailable() && mappingRunData.canBeUpload()) {
                                // Type
                                String type = view.getDefaultContentType();
                                // File path
                                String filePath = mappingRunData.getProjectFile();
                                Project.checkAndCopyDisplayEnvelope(filePath); //Check envelope and copy it
                                File file = new File(filePath);
                                // The upload name is the folder that holds the project file, e.g.
                                // a project file inside "run_07" is named "run_07". A path with no
                                // parent folder throws here, which ends the whole scan.
                                String name = file.getParentFile().getName();

                                // Upload resource
                                UploadResource resource = new UploadResource(type, null, file.getPath(), name);
                                // The resource has no group icon. Already uploaded IDs are set on
                                // the resource after construction.
                                mappingRunData.setAlreadyUploadedIDs(resource);
                                resource.print();
                                resourcesList.add(resource);
                            }
                        }
                    }
                }
            }
            return resourcesList.toArray(new UploadResource[0]);
        }catch(Exception e){
            // Any exception discards the runs collected so far, and an empty array is returned.
            // The method never returns null.
            Message.printError("CloudUploadMappingRun", e, "Error while get resource files");
        }
        return new UploadResource[0];
    }

    /**
     * Get the resource metadata if available
     * @param resourceFile The resource file
     * @return The resource metadata
     */
    public static Properties getMetaData(String resourceFile){
        return CloudUploadMappingRunUtils.getMetaData(resourceFile);
    }

    /**
     * This method is called when the resource has been stored in cloud (ok or error)
     * @param resourceTypeId The resource typeId
     * @param resourceFile The resource file
     * @param resourceId The resource id
     * @param error Error message or null
     */
    public static void resourceRegistered(String resourceTypeId, String resourceFile, String resourceId, String error) {
        CloudUploadMappingRunUtils.resourceRegistered(resourceTypeId, resourceFile, resourceId, error);
    }

}
