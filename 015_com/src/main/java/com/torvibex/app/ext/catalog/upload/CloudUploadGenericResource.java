package com.torvibex.app.ext.catalog.upload;

import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.filter.CatalogGenericFilter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Same contract as the asset variant, but entries are typed "reference" and named by their
 * declaration name.
 */
public final class CloudUploadGenericResource {


    /**
     * Get the resources to upload
     *
     * @param controlCenter   The control center class to get catalog themes
     * @param only3dModel True if only import 3D models
     *
     * @return a list of resource to upload
     */
    public static UploadResource[] getResourceFiles(ControlCenter controlCenter, boolean only3dModel) {
        // Any exception is logged and an empty array is returned, so one failing reference drops
        // every other reference as well.
        try{
            Message.print("CloudUploadGenericResource", "Try to get upload resources (Get 3D models? "+only3dModel+")");


            // Prepare list of resources
            ArrayList<UploadResource> resources = new ArrayList<>();

            //Get generic themes from the catalog
            ArrayList<GenericResource> list = controlCenter.getAllGenericResources();

            //Check if themes match with our filter
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    GenericResource reference = list.get(i);
                    if (!reference.isArchive() &&
                            reference.isAvailable() &&
                            reference.canBeUpload()) {
                        // With only3dModel set, only 3D models or meshes pass; otherwise every
                        // uploadable reference passes.
                        boolean add = false;
                        if(only3dModel && CatalogGenericFilter.is3DModelOrMesh(reference)){
                            add = true;
                        }else if(!only3dModel){
                            add = true;
                        }
                        if(add) {
                            // Add reference to list
                            String type = "reference";
                            // The resource file is a path string here; wrapping it in File gives
                            // the same path form that getMetaData compares against.
                            File file = new File(reference.getResourceFile());

                            UploadResource uploadResource = new UploadResource(type,
                                    reference.getImageIcon(),
                                    file.getPath(),
                                    reference.getDeclarationName());
                            uploadResource.print();

                            resources.add(uploadResource);
                        }
                    }
                }
            }

            // An empty array, never null, when no reference qualifies or the list is null.
            return resources.toArray(new UploadResource[0]);
        }catch (Exception e){
            Message.printError("CloudUploadGenericResource", e, "Error while get resource files");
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

        //Get generic themes from the catalog
        ArrayList<GenericResource> list = controlCenter.getAllGenericResources();

        //Check if themes match with our filter
        if (list != null) {

            // Same path form as the File-wrapped resource paths below, so equal paths compare
            // equal.
            String pathToMatch = new File(resourcePath).getPath();

            for (int i = 0; i < list.size(); i++) {
                GenericResource generic = list.get(i);
                File file = new File(generic.getResourceFile());
                String path = file.getPath();

                // The first match wins; null is returned when nothing matches or the list is null.
                if (pathToMatch.equals(path)) {
                    properties = generic.getProperties();
                    break;
                }
            }
        }

        return properties;
    }
}
