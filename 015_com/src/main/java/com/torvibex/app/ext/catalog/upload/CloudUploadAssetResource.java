package com.torvibex.app.ext.catalog.upload;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Set of methods call by the cloud upload extension to upload asset
 *
 */
public final class CloudUploadAssetResource {



    /**
     * Get the resources to upload
     *
     * @param controlCenter   The control center class to get catalog themes
     *
     * @return a list of resource to upload
     */
    public static UploadResource[] getResourceFiles(ControlCenter controlCenter) {
        // Any exception is logged and turns into an empty array, so callers never get null, but
        // one failing asset also drops every other asset from the result.
        try{
            Message.print("CloudUploadAssetResource", "Try to get upload resources");


            // Prepare list of resources
            ArrayList<UploadResource> resources = new ArrayList<>();

            //Get asset themes from the catalog
            ArrayList<AssetResource> list = controlCenter.getAllAssetResources();

            //Check if themes match with our filter
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    AssetResource asset = list.get(i);
                    // An asset is offered only when it is not archived, is available, can be
                    // uploaded and has no data control.
                    if (!asset.isArchive() &&
                        asset.isAvailable() &&
                        asset.canBeUpload() &&
                        !asset.hasDataControl()) {
                        // Add asset to list
                        String type = "asset";
                        // A null file would throw at getPath below and, through the catch, empty
                        // the whole list.
                        File file = asset.getResourceFile();

                        UploadResource uploadResource = new UploadResource(type,
                                asset.getImageIcon(),
                                file.getPath(),
                                asset.getName());
                        uploadResource.print();

                        resources.add(uploadResource);
                    }
                }
            }

            // The zero-length array lets toArray size the result; no match or a null list gives an
            // empty array.
            return resources.toArray(new UploadResource[0]);
        }catch (Exception e){
            Message.printError("CloudUploadAssetResource", e, "Error while get resource files");
            return new UploadResource[0];
        }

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
    }

    /**
     * Get resource property for the given path
     *
     * @param resourcePath The path of the resources
     * @param controlCenter   The control center class to get catalog themes
     *
     * @return properties to update
     */
    public static Properties getMetaData(ControlCenter controlCenter, String resourcePath) {
        // Attibutes to get
        Properties properties = null;

        //Get asset themes from the catalog
        ArrayList<AssetResource> list = controlCenter.getAllAssetResources();

        //Check if themes match with our filter
        if (list != null) {

            // Passing the path through File puts it in the same form as the asset paths built
            // below, for example removing a trailing separator, so equals compares like with like.
            String pathToMatch = new File(resourcePath).getPath();

            for (int i = 0; i < list.size(); i++) {
                AssetResource asset = list.get(i);
                File file = asset.getResourceFile();
                String path = file.getPath();

                // The first matching asset wins; when nothing matches or the list is null, null is
                // returned.
                if (pathToMatch.equals(path)) {
                    properties = asset.getProperties();
                    break;
                }
            }
        }

        return properties;
    }
}
