/*
 * Checks an oblique project folder, found through the path of its orbit_oblique.oop project file,
 * for the files a Cloud upload needs, and builds the upload metadata from the project file and the
 * project's metadata file. isCloudResourceFile walks the folder in a fixed order (envelope,
 * metadata, point cloud, footprints, DTM, planar image folders, ortho) and stops at the first
 * missing piece, returning its message; null means every check passed. getMetaData, also reached
 * through the MetaDataProvider method getResourceMetaData, sets content_type and then hands the
 * metadata file to addProjectMetaData, which copies only non-blank values. resourceRegistered
 * passes the cloud identifiers to MappingUtil for the project folder. Every path is resolved from
 * the parent directory of the given resource path, and the class keeps no state between calls.
 */
package com.torvibex.app.ext.oblique.util;

import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.metadata.PlanarConfiguration;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.core.coordinate.system.util.MetaDataTypes;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

/**
 * Utility class used by the Cloud Upload manager functionality to check oblique projects for uploading to the Cloud.
 */
public final class CloudUploadObliqueProjectUtils
        implements MetaDataProvider {

    /**
     * Check to see if a file or directory in the local file system can be considered a valid resource to upload to
     * the Cloud.
     *
     * @param resource The path of the file or directory to be uploaded.
     * @return null if the resource is sane, and a non-null error message otherwise.
     */
    public static String isCloudResourceFile(String resource) {
        File resourceFile = new File(resource);
        // Both conditions must hold: the path has to name an existing entry whose path ends with
        // orbit_oblique.oop, so an existing /data/p1/other.oop still returns this message. All
        // later checks resolve from this file's parent directory.
        if (!resourceFile.exists() || !resourceFile.getPath().endsWith("orbit_oblique.oop")) {
            return "No orbit_oblique.oop available";
        }
        //Check envelope (mandatory)
        File projectDirectory = resourceFile.getParentFile();
        File envelopeDirectory = new File(projectDirectory, "envelope");
        File file = new File(envelopeDirectory, "envelope.ovf");
        if (!file.exists()){
            return "No file envelope.ovf available";
        }else {
            // When checkFile reports false for the "ord" extension, getFile is used only to get
            // that companion file's name for the message; the same check-then-name pattern repeats
            // for every extension below.
            if(!CloudUploadManager.checkFile(file.getPath(), "ord")){
                file = CloudUploadManager.getFile(file.getPath(), "ord");
                return "No file " + file.getName() + " available";
            }
        }
        //Check metadata (optional)
        File metaDataDirectory = MappingUtil.getMetaDataDirectory(projectDirectory);
        // Metadata is optional: with no metadata directory the step is skipped, but an existing
        // directory without the file from getMetaDataFile2 fails.
        if(metaDataDirectory.exists()) {
            file = MappingUtil.getMetaDataFile2(metaDataDirectory);
            if(!file.exists()){
                return "No file " + file.getName() + " available";
            }
        }
        //Check pointcloud (optional)
        File pointcloudDirectory = new File(projectDirectory, "pointcloud");
        // The point cloud is optional too, but when its directory exists point_cloud.opc must be
        // present and pass the "ord" check and then the "olg" check; the first one that fails is
        // the one reported.
        if (pointcloudDirectory.exists()) {
            file = new File(pointcloudDirectory, "point_cloud.opc");
            if (!file.exists()){
                return "No file point_cloud.opc available";
            }else {
                if(!CloudUploadManager.checkFile(file.getPath(), "ord")){
                    file = CloudUploadManager.getFile(file.getPath(), "ord");
                    return "No file " + file.getName() + " available";
                }
                if(!CloudUploadManager.checkFile(file.getPath(), "olg")){
                    file = CloudUploadManager.getFile(file.getPath(), "olg");
                    return "No file " + file.getName() + " available";
                }
            }
        }

        //Check footprints (mandatory)
        File footprintsDirectory = new File(projectDirectory, "footprints");
        // Footprints are mandatory: the else branch at the end returns an error when this
        // directory is absent, and the DTM, image and ortho checks sit inside this branch, so they
        // run only when footprints exist.
        if (footprintsDirectory.exists()) {
            file = new File(footprintsDirectory, "footprints.ovt");
            if (!file.exists()){
                return "No file footprints.ovt available";
            }else {
                if(!CloudUploadManager.checkFile(file.getPath(), "ord")){
                    file = CloudUploadManager.getFile(file.getPath(), "ord");
                    return "No file " + file.getName() + " available";
                }
            }
            //Check DTM (optional)
            File dtmDirectory = DemUtils.getDtmDirectory(projectDirectory);
            if(dtmDirectory.exists()) {
                file = DemUtils.getDtmFile(dtmDirectory);
                if (!file.exists()){
                    // Unlike the other messages this one uses getPath, so it shows the full DTM
                    // file path rather than only its name.
                    return "No file " + file.getPath() + " available";
                }else {
                    // The DTM file must pass the "omi", "oiw" and "ord" checks in that order.
                    if(!CloudUploadManager.checkFile(file.getPath(), "omi")){
                        file = CloudUploadManager.getFile(file.getPath(), "omi");
                        return "No file " + file.getName() + " available";
                    }
                    if(!CloudUploadManager.checkFile(file.getPath(), "oiw")){
                        file = CloudUploadManager.getFile(file.getPath(), "oiw");
                        return "No file " + file.getName() + " available";
                    }
                    if(!CloudUploadManager.checkFile(file.getPath(), "ord")){
                        file = CloudUploadManager.getFile(file.getPath(), "ord");
                        return "No file " + file.getName() + " available";
                    }
                }
            }

            //Check images (mandatory)
            File[] files = projectDirectory.listFiles();
            // Every entry of the project folder that Project.isImagePlanarDirectory accepts must
            // hold locations.ovt with its "ord" and "olg" companions and a processed directory;
            // the first failing folder ends the method. A project with no such folder passes this
            // step.
            for(int i=0; i<files.length; i++){
                File imagePlanarDirectory = files[i];
                if(Project.isImagePlanarDirectory(imagePlanarDirectory)) {
                    //Check locations
                    file = new File(imagePlanarDirectory, "locations.ovt");
                    if (!file.exists()) {
                        // Image folder messages carry the folder name as a prefix, e.g. "No file
                        // <folder>/locations.ovt available".
                        return "No file " + imagePlanarDirectory.getName() + "/locations.ovt available";
                    } else {
                        if (!CloudUploadManager.checkFile(file.getPath(), "ord")) {
                            file = CloudUploadManager.getFile(file.getPath(), "ord");
                            return "No file " + imagePlanarDirectory.getName() + "/" + file.getName() + " available";
                        }
                        if (!CloudUploadManager.checkFile(file.getPath(), "olg")) {
                            file = CloudUploadManager.getFile(file.getPath(), "olg");
                            return "No file " + imagePlanarDirectory.getName() + "/" + file.getName() + " available";
                        }
                    }
                    // The processed directory is resolved through MappingUtil.checkLinkDirectory
                    // instead of a plain child File; if what it returns does not exist the check
                    // fails, and the message does not name the image folder.
                    File processedDirectory = MappingUtil.checkLinkDirectory(imagePlanarDirectory, "processed", false);
                    if (!processedDirectory.exists()) {
                        return "No file processed available";
                    }
                }
            }
            //Check ortho (optional)
            File orthoDirectory = new File(projectDirectory, "ortho");
            // Ortho is optional; when present, ortho.omi must exist and pass the "oiw" check and
            // then the "ord" check.
            if(orthoDirectory.exists()) {
                file = new File(orthoDirectory, "ortho.omi");
                if (!file.exists()){
                    return "No file ortho.omi available";
                }else {
                    if(!CloudUploadManager.checkFile(file.getPath(), "oiw")){
                        file = CloudUploadManager.getFile(file.getPath(), "oiw");
                        return "No file " + file.getName() + " available";
                    }
                    if(!CloudUploadManager.checkFile(file.getPath(), "ord")){
                        file = CloudUploadManager.getFile(file.getPath(), "ord");
                        return "No file " + file.getName() + " available";
                    }
                }
            }
        } else {
            return "No directory footprints available";
        }

        // Reached only when every mandatory part exists and every optional part that is present is
        // complete.
        return null;
}

    /**
     * Retrieve the meta data associated to a given resource.
     *
     * @param resource The path of the file or directory to be uploaded.
     * @return The meta data.
     */
    public static Properties getMetaData(String resource) {
        // Created before the try so it is returned even when reading fails; any keys set before an
        // exception stay in it.
        Properties metaData = new Properties();
        try {
            File resourceFile = new File(resource);
            File projectDirectory = resourceFile.getParentFile();
            File projectFile = new File(projectDirectory, "orbit_oblique.oop");
            // content_type is set only when orbit_oblique.oop exists beside the resource and
            // Project.getContentType returns non-null; the project file is resolved by name, so
            // any resource path in the same folder leads to the same file.
            if(FileSystem.exists(projectFile.getPath())) {
                Properties obliqueProjectProperties = Resources.getProperties(projectFile.getPath());
                String contentType = Project.getContentType(obliqueProjectProperties);
                Message.print("CloudUploadObliqueProjectUtils", "Content-type = " + contentType);
                if(contentType != null) {
                    metaData.setProperty("content_type", contentType);
                }
            }


            // Reading uses getMetaDataFile on the project folder, while validation looks the file
            // up with getMetaDataFile2 on the metadata directory. addProjectMetaData catches its
            // own exceptions, so a bad metadata file still leaves content_type in the result.
            File metaDataFile = MappingUtil.getMetaDataFile(projectDirectory);
            addProjectMetaData(metaData, metaDataFile);
        } catch (Exception ex) {
            /**
             * Do not throw error.
             * Log error and return metaData without project meta data.
             */
            Message.printError("CloudUploadObliqueProjectUtils", ex, "Get meta data");
        }
        return metaData;
    }

    /**
     * initialMetaData is ignored: the returned Properties come only from getMetaData, so entries
     * passed in are not merged.
     */
    @Override
    public Properties getResourceMetaData(String resourcePath, Properties initialMetaData) {
        return getMetaData(resourcePath);
    }

    /**
     * Resolves the project folder from the resource path the same way as the other methods and
     * passes the cloud id key, id and base URL to MappingUtil.writeUploadLogObject for it.
     */
    public static void resourceRegistered(String resourcePath, String cloudIdKey, String cloudId, String cloudBaseUrl) {
        File resourceFile = new File(resourcePath);
        File projectDirectory = resourceFile.getParentFile();
        MappingUtil.writeUploadLogObject(projectDirectory, cloudIdKey, cloudId, cloudBaseUrl);
    }

    /**
     * Skips null values and ones that are empty after trim, e.g. "  ", so blank metadata never
     * adds or overwrites a key; a non-blank value is stored untrimmed.
     */
    private static void setPropertyIfNotBlank(Properties properties, String key, String value) {
        if(value == null || value.trim().length() == 0) {
            return;
        }
        properties.setProperty(key, value);
    }

    /**
     * Writes keys in a fixed order: crs and tags, one key per metadata type found, WGS bounds,
     * point cloud, planar, per-planar image counts, DTM, footprints and ortho. Any exception is
     * logged and stops the remaining keys, leaving those already set in place.
     */
    private static void addProjectMetaData(Properties properties, File metaDataFile) {
        try {
            MetaDataConfigurationList metaDataConfigurationList = MappingUtil.getMetaDataConfigurationList(metaDataFile);
            setPropertyIfNotBlank(properties, "crs", metaDataConfigurationList.infoObject.getCRS());
            setPropertyIfNotBlank(properties, "tags", metaDataConfigurationList.infoObject.getTags());
            for (String metaDataType :
                    MetaDataTypes.METADATA_TYPE_LIST) {
                MetaDataConfiguration metaDataConfiguration = metaDataConfigurationList.findMetaDataConfiguration(metaDataType);
                // A value of only spaces passes this length check but is still dropped by
                // setPropertyIfNotBlank.
                if (metaDataConfiguration != null && metaDataConfiguration.value != null && metaDataConfiguration.value.length() > 0) {
                    // The key is the configuration name with metadata_type_ removed, e.g.
                    // metadata_type_author becomes author.
                    setPropertyIfNotBlank(properties, metaDataConfiguration.name.replace("metadata_type_", ""), metaDataConfiguration.value);
                }
            }
            setPropertyIfNotBlank(properties, "wgsbounds_minx", metaDataConfigurationList.infoObject.getWgsBoundsMinx());
            setPropertyIfNotBlank(properties, "wgsbounds_miny", metaDataConfigurationList.infoObject.getWgsBoundsMiny());
            setPropertyIfNotBlank(properties, "wgsbounds_minz", metaDataConfigurationList.infoObject.getWgsBoundsMinz());
            setPropertyIfNotBlank(properties, "wgsbounds_maxx", metaDataConfigurationList.infoObject.getWgsBoundsMaxx());
            setPropertyIfNotBlank(properties, "wgsbounds_maxy", metaDataConfigurationList.infoObject.getWgsBoundsMaxy());
            setPropertyIfNotBlank(properties, "wgsbounds_maxz", metaDataConfigurationList.infoObject.getWgsBoundsMaxz());
            setPropertyIfNotBlank(properties, "pointcloud_crs", metaDataConfigurationList.infoObject.getPointcloudCrs());
            setPropertyIfNotBlank(properties, "pointcloud_point_count", metaDataConfigurationList.infoObject.getPointcloudCount());
            setPropertyIfNotBlank(properties, "pointcloud_version", metaDataConfigurationList.infoObject.getPointcloudVersion());
            setPropertyIfNotBlank(properties, "pointcloud_rgb", metaDataConfigurationList.infoObject.getPointcloudRgb());
            setPropertyIfNotBlank(properties, "pointcloud_intensity", metaDataConfigurationList.infoObject.getPointcloudIntensity());
            setPropertyIfNotBlank(properties, "pointcloud_timestamp", metaDataConfigurationList.infoObject.getPointcloudTimestamp());
            setPropertyIfNotBlank(properties, "planar_crs", metaDataConfigurationList.infoObject.getPlanarImagesCrs());
            setPropertyIfNotBlank(properties, "planar_position_count", metaDataConfigurationList.infoObject.getPlanarImagesCount());
            setPropertyIfNotBlank(properties, "planar_timestamp", metaDataConfigurationList.infoObject.getPlanarImagesTimestamp());

            // With getPlanars null no per-planar keys are written; otherwise each planar adds
            // name_image_count, e.g. a planar named north with processed count "120" gives
            // north_image_count=120.
            if(metaDataConfigurationList.infoObject.getPlanars() != null){
                for (PlanarConfiguration planar : metaDataConfigurationList.infoObject.getPlanars()) {
                    setPropertyIfNotBlank(properties, planar.getPlanarName()+"_image_count", planar.getProcessedCount());
                }
            }

            setPropertyIfNotBlank(properties, "dtm_available", metaDataConfigurationList.infoObject.getDtmAvailable());
            setPropertyIfNotBlank(properties, "dtm_crs", metaDataConfigurationList.infoObject.getDtmCRS());
            setPropertyIfNotBlank(properties, "footprints_available", metaDataConfigurationList.infoObject.getFootprintsAvailable());
            setPropertyIfNotBlank(properties, "footprints_count", metaDataConfigurationList.infoObject.getFootprintsCount());
            setPropertyIfNotBlank(properties, "footprints_crs", metaDataConfigurationList.infoObject.getFootprintsCrs());
            setPropertyIfNotBlank(properties, "ortho_available", metaDataConfigurationList.infoObject.getOrthoAvailable());
            setPropertyIfNotBlank(properties, "ortho_crs", metaDataConfigurationList.infoObject.getOrthoCRS());
        } catch (Exception ex) {
            /**
             * Do not throw error.
             * Log error.
             */
            Message.printError("CloudUploadObliqueProjectUtils", ex, "Error while adding project metadata.");
        }
    }
}
