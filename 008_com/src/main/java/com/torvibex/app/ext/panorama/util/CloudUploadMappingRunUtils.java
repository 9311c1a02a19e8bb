/*
 * Checks that a mapping resource, located through its omr file, holds every file a cloud upload
 * needs, and collects the resource's metadata as Properties. isCloudResourceFile walks the
 * envelope, metadata, point cloud, DTM, trajectory, panorama and planar parts in a fixed order and
 * stops at the first problem, returning its message, or null when nothing is missing. getMetaData
 * reads the content type from the sibling omr file and then fills in the rest through
 * addMetaDataProperties. getResourceMetaData is the MetaDataProvider entry point and simply
 * delegates to getMetaData. resourceRegistered writes an upload log into the parent of the given
 * folder.
 */
package com.torvibex.app.ext.panorama.util;

import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.metadata.PlanarConfiguration;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.core.coordinate.system.util.MetaDataTypes;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Checks mapping resources before a cloud upload and provides their metadata.
 */
public final class CloudUploadMappingRunUtils implements MetaDataProvider{

    /**
     * Checks if the location is an Orbit geospatial resource location,
     * if the resource contains all the needed files
     * for upload to the cloud.
     * 
     * @param resourceLocation The resource absolute file path.
     * 
     * @return String containing an error message, or null if the resource is accepted.
     */
    public static String isCloudResourceFile(final String resourceLocation) {
        // The omr file's parent directory is the mapping data directory, and every later path is
        // resolved against it.
        final File omr = new File(resourceLocation);
        // The path must both exist and end with the omr suffix. If either fails, the outer else
        // returns "No 'omr' file available" without checking anything else.
        if (omr.exists() && MoMaNames.endsWithOmrFile(omr.getPath())) {
                final File mappingDataDirectory = omr.getParentFile();
                final int version = Project.getVersion(mappingDataDirectory);
                // Resources with a version below 3 are rejected, and the message includes the
                // version that was read.
                if (version>=3) {
                    final File panoramaDirectory = new File(mappingDataDirectory, "envelope");
                    File file = new File(panoramaDirectory, "envelope.ovf");
                    if (file.exists()) {
                        // When the "ord" check fails, the message names the file that
                        // CloudUploadManager.getFile derives from the envelope path and the "ord"
                        // suffix, not envelope.ovf itself.
                        if (!CloudUploadManager.checkFile(file.getPath(), "ord")) {
                            file = CloudUploadManager.getFile(file.getPath(), "ord");
                            return "No file '" + file.getName() + "' available";
                        }
                    }
                    else {
                        // envelope.ovf is required even when the directory holds nothing else.
                        // Most later parts are checked only if their directory exists.
                        return "No file 'envelope.ovf' available";
                    }
                    // display_envelope.ovf must follow envelope.ovf, because a missing display
                    // file is copied from the envelope that was just checked.
                    file = new File(panoramaDirectory, "display_envelope.ovf");
                    if (!file.exists()) {
                        Project.copyDisplayEnvelope(new File(panoramaDirectory, "envelope.ovf"), file);
                    }
                    // Existence is tested again after the copy attempt, so this branch fails only
                    // if the copy did not produce the file.
                    if (file.exists()) {
                        if (!CloudUploadManager.checkFile(file.getPath(), "ord")) {
                            file = CloudUploadManager.getFile(file.getPath(), "ord");
                            return "No file '" + file.getName() + "' available";
                        }
                    }
                    else {
                        return "No file 'display_envelope.ovf' available";
                    }
                    // The metadata directory is optional, but if it exists, the file that
                    // getMetaDataFile2 picks inside it must exist too.
                    final File metaDataDir = MappingUtil.getMetaDataDirectory(mappingDataDirectory);
                    if (metaDataDir.exists()) {
                        file = MappingUtil.getMetaDataFile2(metaDataDir);
                        if (!file.exists()) {
                            return "No file '" + file.getName() + "' available";
                        }
                    }
                    
                    // The point cloud directory is optional. When it is present, point_cloud.opc
                    // is required, its "ord" and "olg" checks must pass in that order, and a
                    // failed CRS check returns CloudUploadUtil.MESSAGE_7 instead of a file name.
                    final File pointcloudDirectory = new File(mappingDataDirectory, "pointcloud");
                    if (pointcloudDirectory.exists()) {
                        final File pointcloudFile = new File(pointcloudDirectory, "point_cloud.opc");
                        if (pointcloudFile.exists()) {
                        	if (!CloudUploadManager.checkFile(pointcloudFile.getPath(), "ord")) {
                                final File f = CloudUploadManager.getFile(
                                        pointcloudFile.getPath(), 
                                        "ord");
                                return "No file '" + f.getName() + "' available";
                            }
                            if (!CloudUploadManager.checkFile(pointcloudFile.getPath(), "olg")) {
                                final File f = CloudUploadManager.getFile(
                                        pointcloudFile.getPath(), 
                                        "olg");
                                return "No file '" + f.getName() + "' available";
                            }
                            if (!ProjectChecks.checkCRSForPointCloudFile(pointcloudFile)) {
                                return CloudUploadUtil.MESSAGE_7;
                            }
                        }
                        else return "No file 'point_cloud.opc' available";
                    }
                    // The DTM directory is optional. When it is present, the DTM file must pass
                    // the "omi", "oiw" and "ord" checks in that order, and the first failure is
                    // reported.
                    final File dtmDirectory = DemUtils.getDtmDirectory(mappingDataDirectory);
                    if (dtmDirectory.exists()) {
                        final File dtmFile = DemUtils.getDtmFile(dtmDirectory);
                        if (dtmFile.exists()) {
                            if (!CloudUploadManager.checkFile(dtmFile.getPath(), "omi")) {
                                final File f = CloudUploadManager.getFile(
                                        dtmFile.getPath(), 
                                        "omi");
                                return "No file '" + f.getName() + "' available";
                            }
                            if (!CloudUploadManager.checkFile(dtmFile.getPath(), "oiw")) {
                                final File f = CloudUploadManager.getFile(
                                        dtmFile.getPath(), 
                                        "oiw");
                                return "No file '" + f.getName() + "' available";
                            }
                            if (!CloudUploadManager.checkFile(dtmFile.getPath(), "ord")) {
                                final File f = CloudUploadManager.getFile(
                                        dtmFile.getPath(), 
                                        "ord");
                                return "No file '" + f.getName() + "' available";
                            }
                        }
                        else return "No file '" + dtmFile.getPath() + "' available";
                    }
                    // Within the trajectory directory, trajectory.ovf is preferred and
                    // trajectory_consolidated.ovf is the fallback. Only one of them needs to pass
                    // the "ord" check.
                    final File trajectoryDirectory = new File(mappingDataDirectory, "trajectory");
                    if (trajectoryDirectory.exists()) {
                        File trajectoryFile = new File(trajectoryDirectory, "trajectory.ovf");
                        if (trajectoryFile.exists()) {
                        	if (!CloudUploadManager.checkFile(trajectoryFile.getPath(), "ord")) {
                        		trajectoryFile = CloudUploadManager.getFile(
                        				trajectoryFile.getPath(), 
                        				"ord");
                        		return "No file '" + trajectoryFile.getName() + "' available";
                        	}
                        }
                        else {
                        	trajectoryFile = new File(trajectoryDirectory, "trajectory_consolidated.ovf");
                        	if (trajectoryFile.exists()) {
                        		if (!CloudUploadManager.checkFile(trajectoryFile.getPath(), "ord")) {
                        			trajectoryFile = CloudUploadManager.getFile(
                        					trajectoryFile.getPath(), 
                        					"ord");
                        			return "No file '" + trajectoryFile.getName() + "' available";
                        		}
                        	}
                        	else return "No file 'trajectory.ovf' available";
                        }
                    }
                    // The simplified trajectory directory is optional, but when it exists its .ovt
                    // file must be present and pass the "ord" check.
                    final File tripDirectory = new File(mappingDataDirectory, "trajectory_simplified");
                    if (tripDirectory.exists()) {
                        final File file2 = new File(tripDirectory, "trajectory_simplified.ovt");
                        if (file2.exists()) {
                            if (!CloudUploadManager.checkFile(file2.getPath(), "ord")) {
                                final File f = CloudUploadManager.getFile(
                                        file2.getPath(), 
                                        "ord");
                                return "No file '" + f.getName() + "' available";
                            }
                        }
                        else return "No file 'trajectory_simplified.ovt' available";
                    }
                    // When panorama1 exists, its locations.ovt must pass the "ord" and "olg"
                    // checks and a "processed" entry must exist. Messages are prefixed with the
                    // directory name, e.g. "panorama1/locations.ovt".
                    final File panoramaDirectory2 = new File(mappingDataDirectory, "panorama1");
                    if (panoramaDirectory2.exists()) {
                        File file2 = new File(panoramaDirectory2, "locations.ovt");
                        if (file2.exists()) {
                            if (!CloudUploadManager.checkFile(file2.getPath(), "ord")) {
                                final File f = CloudUploadManager.getFile(
                                        file2.getPath(), 
                                        "ord");
                                return "No file '" + panoramaDirectory2.getName() + "/" + f.getName() + "' available";
                            }
                            if (!CloudUploadManager.checkFile(file2.getPath(), "olg")) {
                                final File f = CloudUploadManager.getFile(
                                        file2.getPath(), 
                                        "olg");
                                return "No file '" + panoramaDirectory2.getName() + "/" + f.getName() + "' available";
                            }
                        }
                        else return "No file '" + panoramaDirectory2.getName() + "/locations.ovt' available";
                        file2 = new File(panoramaDirectory2, "processed");
                        // Only existence is tested here, so a plain file named "processed" would
                        // also pass.
                        if (!file2.exists()) return "No file '" + panoramaDirectory2.getName() + "/processed' available";
                    }
                    // Two passes follow: this one collects the image planar directories and finds
                    // the highest number in their names, and the next ones check for gaps and
                    // per-directory content.
                    final File[] list = mappingDataDirectory.listFiles();
                    final ArrayList<File> planarList = new ArrayList<File>();
                    int highestPlanarNr = 0;
                    int nr;
                    for (int i=0; i<list.length; i++) {
                        final File file2 = list[i];
                        if (MappingUtil.isImagePlanarDirectory(file2)) {
                            planarList.add(file2);
                            // The number is the directory name with "planar" removed. Names that
                            // do not parse fall back to 0, so they never raise highestPlanarNr.
                            nr = (Numbers.getInteger(file2.getName().replace("planar", ""), 0));
                            if (nr>highestPlanarNr) {
                                highestPlanarNr = nr;
                            }
                        }
                    }
                    // Every number from 1 up to the highest one must have a directory. For
                    // example, with planar1 and planar3 present, highestPlanarNr is 3, and the
                    // loop finds planar2 missing and returns "No planar directory 'planar2'
                    // available".
                    if (highestPlanarNr>0) {
                        Message.print("CloudUploadMappingRunUtils", "Check highest number of the planar directories = " + highestPlanarNr);
                        for (int i=0; i<highestPlanarNr; i++) {
                            final String name = "planar" + (i+1);
                            final File planarDir = new File(mappingDataDirectory, name);
                            if (!planarDir.exists()) {
                                return "No planar directory '" + name + "' available";
                            }
                        }
                    }
                    // Each collected planar directory needs the same content as panorama1:
                    // locations.ovt with "ord" and "olg" checks, plus a "processed" entry.
                    for (int i=0; i<planarList.size(); i++) {
                        final File planarDir = planarList.get(i);
                        
                        File file2 = new File(planarDir, "locations.ovt");
                        if (file2.exists()) {
                            if (!CloudUploadManager.checkFile(file2.getPath(), "ord")) {
                                final File f = CloudUploadManager.getFile(
                                        file2.getPath(), 
                                        "ord");
                                return "No file '" + planarDir.getName() + "/" + f.getName() + "' available";
                            }
                            if (!CloudUploadManager.checkFile(file2.getPath(), "olg")) {
                                final File f = CloudUploadManager.getFile(
                                        file2.getPath(), 
                                        "olg");
                                return "No file '" + planarDir.getName() + "/" + f.getName() + "' available";
                            }
                        }
                        else return "No file '" + planarDir.getName() + "/locations.ovt' available";
                        file2 = new File(planarDir, "processed");
                        if (!file2.exists()) return "No file '" + planarDir.getName() + "/processed' available";
                    }
                }
                else return "No correct Mapping Resource version " + version;
        }
        else return "No 'omr' file available";
        // Reached only when every check above passed, so null means the resource is accepted.
        return null;
    }
    
    /**
     * Gets the metadata of the Torvibex resource stored at the specified folder location.
     * 
     * @param folderPath The TorviBex Geospatial Resource folder path.
     * 
     * @return Metadata.
     */
    public static Properties getMetaData(String folderPath) {
        // Failures are logged and never thrown, so callers always get a Properties object, which
        // may be empty or only partly filled.
        Message.print("CloudUploadMappingRunUtils", "Getting metadata at location '"+folderPath+"'");
        final Properties properties = new Properties();
        try {
            // The omr path is derived from the folder as a sibling file, and both the content type
            // and the metadata file are looked up from it.
            final String resourcePath = MoMaNames.getSiblingOmrFilePath(folderPath);
            if (FileSystem.exists(resourcePath)) {
                final Properties resourceProperties = Resources.getProperties(resourcePath);
                final String contentType = Project.getContentType(resourceProperties);
                Message.print("CloudUploadMappingRunUtils", "Content-type = "+contentType);
                // content_type is set only when the project reports one, so the key can be absent.
                if (contentType!=null) {
                    properties.setProperty("content_type", contentType);
                }
            }
            // The metadata file is read even when the omr file does not exist.
            // addMetaDataProperties catches its own errors, so a failure there does not remove the
            // content type.
            final File file1 = MappingUtil.getMetaDataFile(resourcePath);
            addMetaDataProperties(properties, file1);
        }
        catch (Exception e) {
            Message.printError("CloudUploadMappingRunUtils", e, "Get metadata");
        }
        return properties;
    }
    
    @Override
    public final Properties getResourceMetaData(String folderPath, Properties properties) {
    	return getMetaData(folderPath);
    }
    
    /**
     * Notifies the Torvibex Geospatial Resource Mapping at the specified path 
     * that an upload to the cloud 
     * was performed successfully.
     * 
     * @param folderPath The torvibex resource folder path.
     * @param user The username.
     * @param catalogName The catalog name.
     * @param catalogPassword The catalog password.
     */
    public static void resourceRegistered(String folderPath, String user, String catalogName, 
            String catalogPassword) {
        // The upload log goes into the parent of the given folder, which is the directory that
        // holds the resource folder.
        final File resourceDirectory = new File(folderPath);
        final File dataDirectory = resourceDirectory.getParentFile();
        MappingUtil.writeUploadLogObject(dataDirectory, user, catalogName, 
                catalogPassword);
    }
    
    /**
     * Null and whitespace-only values leave the key unset, while any other value is stored
     * untrimmed. For example, "  " is skipped and " a " is stored as " a ".
     */
    private static void setPropertyIfNotBlank(Properties properties, String key, String value) {
        if (value!=null) {
            if (value.trim().length()!=0) {
                properties.setProperty(key, value);
            }
        }
    }
    
    /**
     * Properties are added in a fixed order inside one try block. If an exception occurs partway
     * through, the keys already set stay and the rest are skipped, and the error is only logged.
     */
    private static void addMetaDataProperties(Properties properties, File file1) {
        try {
            final MetaDataConfigurationList metaDataList = MappingUtil.getMetaDataConfigurationList(file1);
            setPropertyIfNotBlank(properties, "crs", metaDataList.infoObject.getCRS());
            setPropertyIfNotBlank(properties, "tags", metaDataList.infoObject.getTags());
            setPropertyIfNotBlank(properties, "version", metaDataList.infoObject.getVersion());
            setPropertyIfNotBlank(properties, "camera_height", 
                    metaDataList.infoObject.getCameraHeight());
            // Only metadata types that have a configuration with a non-empty value are gathered,
            // keyed by the configuration name. Unlike setPropertyIfNotBlank, a whitespace-only
            // value is kept here. The collected set is then passed to
            // CloudUploadManager.setMetadataProperties together with the target properties.
            final Properties mdProperties = new Properties();
            for (int i=0; i<MetaDataTypes.METADATA_TYPE_LIST.length; i++) {
                final MetaDataConfiguration c = metaDataList.findMetaDataConfiguration(MetaDataTypes.METADATA_TYPE_LIST[i]);
                if (c!=null) {
                    if (c.value!=null) {
                        if (c.value.length()>0) {
                            mdProperties.put(c.name, c.value);
                        }
                    }
                }
            }
            CloudUploadManager.setMetadataProperties(mdProperties, properties);
            setPropertyIfNotBlank(properties, "wgsbounds_minx", 
                    metaDataList.infoObject.getWgsBoundsMinx());
            setPropertyIfNotBlank(properties, "wgsbounds_miny", 
                    metaDataList.infoObject.getWgsBoundsMiny());
            setPropertyIfNotBlank(properties, "wgsbounds_minz", 
                    metaDataList.infoObject.getWgsBoundsMinz());
            setPropertyIfNotBlank(properties, "wgsbounds_maxx", 
                    metaDataList.infoObject.getWgsBoundsMaxx());
            setPropertyIfNotBlank(properties, "wgsbounds_maxy", 
                    metaDataList.infoObject.getWgsBoundsMaxy());
            setPropertyIfNotBlank(properties, "wgsbounds_maxz", 
                    metaDataList.infoObject.getWgsBoundsMaxz());
            setPropertyIfNotBlank(properties, "trajectory_crs", 
                    metaDataList.infoObject.getTrajectoryCRS());
            setPropertyIfNotBlank(properties, "trajectory_length", 
                    metaDataList.infoObject.getTrajectoryLength());
            setPropertyIfNotBlank(properties, "trajectory_timestamp", 
                    metaDataList.infoObject.getTrajectoryTimestamp());
            setPropertyIfNotBlank(properties, "pointcloud_crs", 
                    metaDataList.infoObject.getPointcloudCrs());
            setPropertyIfNotBlank(properties, "pointcloud_crs_header", 
                    metaDataList.infoObject.getPointcloudCrsHeader());
            setPropertyIfNotBlank(properties, "pointcloud_point_count", 
                    metaDataList.infoObject.getPointcloudCount());
            setPropertyIfNotBlank(properties, "pointcloud_version", 
                    metaDataList.infoObject.getPointcloudVersion());
            setPropertyIfNotBlank(properties, "pointcloud_rgb", 
                    metaDataList.infoObject.getPointcloudRgb());
            setPropertyIfNotBlank(properties, "pointcloud_intensity", 
                    metaDataList.infoObject.getPointcloudIntensity());
            setPropertyIfNotBlank(properties, "pointcloud_timestamp", 
                    metaDataList.infoObject.getPointcloudTimestamp());
            setPropertyIfNotBlank(properties, "dtm_available", 
                    metaDataList.infoObject.getDtmAvailable());
            setPropertyIfNotBlank(properties, "dtm_crs", 
                    metaDataList.infoObject.getDtmCRS());
            setPropertyIfNotBlank(properties, "ortho_available", 
                    metaDataList.infoObject.getOrthoAvailable());
            setPropertyIfNotBlank(properties, "ortho_crs", 
                    metaDataList.infoObject.getOrthoCRS());
            setPropertyIfNotBlank(properties, "mesh_available", 
                    metaDataList.infoObject.getMeshAvailable());
            setPropertyIfNotBlank(properties, "mesh_crs", 
                    metaDataList.infoObject.getMeshCRS());
            setPropertyIfNotBlank(properties, "panorama_crs", 
                    metaDataList.infoObject.getSphericalImagesCrs());
            setPropertyIfNotBlank(properties, "panorama_position_count", 
                    metaDataList.infoObject.getSphericalImagesCount());
            setPropertyIfNotBlank(properties, "panorama_timestamp", 
                    metaDataList.infoObject.getSphericalImagesTimestamp());
            setPropertyIfNotBlank(properties, "panorama1_image_count", 
                    metaDataList.infoObject.getSphericalImagesProcessedCount());
            setPropertyIfNotBlank(properties, "planar_crs", 
                    metaDataList.infoObject.getPlanarImagesCrs());
            setPropertyIfNotBlank(properties, "planar_position_count", 
                    metaDataList.infoObject.getPlanarImagesCount());
            setPropertyIfNotBlank(properties, "planar_timestamp", 
                    metaDataList.infoObject.getPlanarImagesTimestamp());
            // Each planar configuration adds its own key made from its name, e.g. a planar named
            // "planar2" yields "planar2_image_count".
            if (metaDataList.infoObject.getPlanars()!=null) {
                final PlanarConfiguration[] pcList = metaDataList.infoObject.getPlanars();
                for (int i=0; i<pcList.length; i++) {
                    final PlanarConfiguration pc = pcList[i];
                    setPropertyIfNotBlank(properties, pc.getPlanarName() + "_image_count", 
                            pc.getProcessedCount());
                }
            }
        }
        catch (Exception ex) {
            Message.printError(CloudUploadMappingRunUtils.class.getSimpleName(), 
                    ex, "Error while adding Mapping Resource metadata.");
        }
    }
}
