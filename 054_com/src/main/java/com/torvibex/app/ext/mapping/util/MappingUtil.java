/*
 * Static helpers for a mapping project stored on disk: they build paths to the metadata folder and
 * its metadata.xml, load and save the metadata configuration list, pass log records to AccessLog,
 * recognise data folders by name and follow link.ini redirections. Missing-file lists kept as text
 * files in the metadata folder drive two clean-up paths: deleting image files, or removing
 * matching photo objects from a locations.ovt dataset. Other methods thin photo positions by
 * sequence, distance or orientation, collect photo file names from a dataset and rotate point
 * cloud files. No state is kept between calls; each call works through files.
 */
package com.torvibex.app.ext.mapping.util;

import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.model.MissingFile;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.underground.UndergroundUtil;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class contains static methods to analyse photo folders, open and save metadata properties ...
 */
public final class MappingUtil {

    /**
     * Name of the file listing the missing original panorama image files.
     */
    public static final String MISSING_ORIGINAL_PANORAMA_FILES = "missing_original_panorama_image_files.txt";

    /**
     * Name of the file listing the missing original panorama image files in cubic mode.
     */
    public static final String MISSING_ORIGINAL_PANORAMA_CUBIC_FILES = "missing_original_panorama_cubic_image_files.txt";

    /**
     * Name of the file listing the missing processed panorama image files.
     */
    public static final String MISSING_PROCESSED_PANORAMA_FILES = "missing_processed_panorama_image_files.txt";

    /**
     * Name of the file listing the missing original planar image files.
     */
    public static final String MISSING_ORIGINAL_PLANAR_FILES = "missing_original_planar_image_files.txt";

    /**
     * Name of the file listing the missing processed planar image files.
     */
    public static final String MISSING_PROCESSED_PLANAR_FILES = "missing_processed_planar_image_files.txt";

    /**
     * Name of the missing original panorama photo positions file.
     */
    public static final String MISSING_ORIGINAL_PANORAMA_POSITIONS = "missing_original_panorama_photo_positions.txt";

    /**
     * Name of the missing processed panorama photo positions file.
     */
    public static final String MISSING_PROCESSED_PANORAMA_POSITIONS = "missing_processed_panorama_photo_positions.txt";

    /**
     * Name of the missing original photo positions file.
     */
    public static final String MISSING_ORIGINAL_PLANAR_POSITIONS = "missing_original_planar_photo_positions.txt";

    /**
     * Name of the missing processed photo positions file.
     */
    public static final String MISSING_PROCESSED_PLANAR_POSITIONS = "missing_processed_planar_photo_positions.txt";

    /**
     * Name of the file with no unique panorama photo ids.
     */
    public static final String NO_UNIQUE_PANORAMA_PHOTO_IDS = "no_unique_panorama_photo_ids.txt";

    /**
     * Name of the file with no unique photo ids.
     */
    public static final String NO_UNIQUE_PLANAR_PHOTO_IDS = "no_unique_planar_photo_ids.txt";

    /**
     * Filter mode by number of photos in the sequence
     */
    public static final int FILTER_BY_SEQ_RANKING = 0;

    /**
     * Filter mode by distance between photos in the sequence
     */
    public static final int FILTER_BY_SEQ_DISTANCE = 1;

    /**
     * Filter mode by location and orientation
     */
    public static final int FILTER_BY_LOC_ORIEN = 2;


    /**
     * Get the point count
     * @param inputPointCloud
     * @return 
     */
    public static long getPointCount(String inputPointCloud) {
        // Starts at 0, which is also what the caller receives when no reader matches the path or
        // any step throws; the value comes from the provider's estimate, not from counting points.
        long pointCount = 0;

        try {
            ReadRequest request = new ReadRequest();

            PointCloudProvider delegate;

            // StandardReaders picks a provider for the path using a default ReadRequest; null
            // means no reader recognised the input, so 0 is returned directly without any log
            // message.
            if((delegate=StandardReaders.findProvider(inputPointCloud, request))==null) {
                return 0;
            } else {
                try {
                    pointCount = delegate.getPointCountEstimate();
                } finally {
                    // Closing in finally releases the provider even when the estimate throws; that
                    // exception still reaches the outer catch, is logged and leaves pointCount at
                    // 0.
                    delegate.close();
                }
            }
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while get pointcount");
        }

        return pointCount;
    }


    /**
     * Scans s from the start and returns the first character outside the ASCII digits, the ASCII
     * letters, space, '-' and '_' as a one-character string, or null when every character passes.
     * For example "site_01-a" gives null while "site.01" gives "."; a letter with an accent is
     * caught by the branch for characters above 'z'. A null string throws.
     */
    public static String checkWrongCharacters(String s) {
        int iLen = s.length();

        for(int i=0; i<iLen; i++) {
            char c = s.charAt(i);

            // numbers, alphas, space, '-', '_' : o.k.

            if(c==' ' || c=='-' || c=='_') {
                // ok
            } else if(c<'0') {
                // Everything below '0' except the three accepted symbols lands here, which
                // includes '.', '/', ',' and tab characters.
                return s.substring(i, i+1);
            } else if(c>'9' && c<'A') {
                // The gap between '9' and 'A' holds ':', ';', '<', '=', '>', '?' and '@'.
                return s.substring(i, i+1);
            } else if(c>'Z' && c<'a') {
                // Between 'Z' and 'a' lie '[', the backslash, ']', '^' and the backquote; '_' is
                // also in this range but was already accepted by the first branch.
                return s.substring(i, i+1);
            } else if(c>'z') {
                // Above 'z' are '{', '|', '}', '~' and every non-ASCII character.
                return s.substring(i, i+1);
            }
        }

        return null;
    }

    /**
     * Write the import log object
     * @param metadataFile
     * @param hasKinectImages
     * @param correspondingProject
     * @param movingCameraConfiguration
     * @param trajectoryParameters
     */
    public static void writeImportLogObject(File metadataFile, String hasKinectImages, String correspondingProject,
            String movingCameraConfiguration, String trajectoryParameters) {
        // Only hasKinectImages decides whether anything is written; the other three values are
        // passed on to AccessLog unchanged, null or not.
        if(hasKinectImages==null) {
            return;
        }

        // A fresh AccessLog is built over the metadata file on each call and none is cached in
        // this class, so every log wrapper below works the same way and keeps no state between
        // calls.
        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeImportLogObject(hasKinectImages, correspondingProject, movingCameraConfiguration, trajectoryParameters);
    }

    /**
     * Write the import log object
     * @param metadataFile
     * @param logObject
     */
    public static void writeImportLogObject(File metadataFile, ImportLogObject logObject) {
        // Unlike the string variant there is no null guard here, so a null logObject goes straight
        // to AccessLog.
        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeImportLogObject(logObject);
    }

    /**
     * Get the import log object
     * @param metadataFile
     */
    public static ImportLogObject getImportLogObject(File metadataFile) {
        // Reads through a new AccessLog for the given file; what comes back when the file holds no
        // import record is decided by AccessLog.
        AccessLog accessLog = new AccessLog(metadataFile);

        return accessLog.getImportLogObject();
    }

    /**
     * Write the add log object
     * @param metadataFile
     * @param addComment
     */
    public static void writeAddLogObject(File metadataFile, String addComment) {
        // A null comment means nothing to record, so the metadata file is not touched at all.
        if(addComment==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeAddLogObject(addComment);
    }

    /**
     * Write the processed log object
     * @param metadataFile
     * @param filterProcessingConfiguration
     * @param position2DProcessingConfiguration
     */
    public static void writeProcessedLogObject(File metadataFile, String filterProcessingConfiguration, String position2DProcessingConfiguration) {
        // The filter configuration is the value that gates the write; a null position2D
        // configuration is still written through.
        if(filterProcessingConfiguration==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeProcessedLogObject(filterProcessingConfiguration, position2DProcessingConfiguration);
    }

    /**
     * Get the processed log objects
     * @param metadataFile
     */
    public static ProcessedLogObject[] getProcessedLogObjects(File metadataFile) {
        // Returns whatever array AccessLog builds from the file; this wrapper adds no filtering or
        // ordering.
        AccessLog accessLog = new AccessLog(metadataFile);

        return accessLog.getProcessedLogObjects();
    }

    /**
     * Write the in process log object
     * @param metadataFile
     * @param startValues
     * @param nextProcess
     */
    public static void writeInProcessLogObject(File metadataFile, String startValues, String nextProcess) {
        // startValues gates the write; nextProcess may be null and is passed on as it is.
        if(startValues==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeInProcessLogObject(startValues, nextProcess);
    }

    /**
     * Write the consolidated log object
     * @param metadataFile
     * @param startValues
     * @param nextProcess
     */
    public static void writeConsolidatedLogObject(File metadataFile, String startValues, String nextProcess) {
        // Same guard as the in-process record: a null startValues skips the write regardless of
        // nextProcess.
        if(startValues==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeConsolidatedLogObject(startValues, nextProcess);
    }

    /**
     * Get the consolidated log objects
     * @param metadataFile
     */
    public static ConsolidatedLogObject[] getConsolidatedLogObjects(File metadataFile) {
        AccessLog accessLog = new AccessLog(metadataFile);

        return accessLog.getConsolidatedLogObjects();
    }

    /**
     * Write the export log object
     * @param metadataFile
     * @param startValues
     * @param nextProcess
     * @param consolidationType
     */
    public static void writeExportLogObject(File metadataFile, String startValues, String nextProcess, String consolidationType) {
        // A null startValues skips the write even if nextProcess or consolidationType are set.
        if(startValues==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeExportLogObject(startValues, nextProcess, consolidationType);
    }

    /**
     * Write the open log object
     * @param metadataFile
     * @param open
     */
    public static void writeOpenLogObject(File metadataFile, String open) {
        if(open==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeOpenLogObject(open);
    }

    /**
     * Write the process image log object
     * @param metadataFile
     * @param startValues
     * @param processType
     * @param processValues
     * @param imageType
     */
    public static void writeProcessImageLogObject(File metadataFile, String startValues, String processType, String processValues,
                                                  String imageType) {
        // Only startValues is checked; processType, processValues and imageType reach AccessLog as
        // given.
        if(startValues==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeProcessImageLogObject(startValues, processType, processValues, imageType);
    }

    /**
     * Write the process point cloud log object
     * @param metadataFile
     * @param startValues
     * @param processType
     * @param processValues
     */
    public static void writeProcessPointCloudImageLogObject(File metadataFile, String startValues, String processType, String processValues) {
        if(startValues==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeProcessPointCloudImageLogObject(startValues, processType, processValues);
    }

    /**
     * Write the process panorama log object
     * @param metadataFile
     * @param startValues
     * @param distortionCorrection
     * @param previousImageType
     * @param imageType
     * @param imageSize
     */
    public static void writeProcessPanoramaImageLogObject(File metadataFile, String startValues, String distortionCorrection,
                                                          String previousImageType, String imageType,
                                                          String imageSize) {
        // Only startValues is checked here; the distortion, image type and size values may be null
        // and are written through unchanged.
        if(startValues==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeProcessPanoramaImageLogObject(startValues, distortionCorrection, previousImageType, imageType, imageSize);
    }

    /**
     * Write the delivery log object
     * @param metadataFile
     * @param software
     * @param softwareVersion
     * @param deliveredData
     */
    public static void writeDeliveryLogObject(File metadataFile, String software, String softwareVersion, String deliveredData) {
        // The software name is the required field; a null version or delivered-data text is still
        // written.
        if(software==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeDeliveryLogObject(software, softwareVersion, deliveredData);
    }

    /**
     * Write the upload log object
     * @param metadataFile
     * @param uploadDescription
     * @param performedBy
     * @param deliveredData
     */
    public static void writeUploadLogObject(File metadataFile, String uploadDescription, String performedBy, String deliveredData) {
        // The upload description is the required field; performedBy and deliveredData are not
        // checked.
        if(uploadDescription==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeUploadLogObject(uploadDescription, performedBy, deliveredData);
    }

    /**
     * Records what was removed; a null removedData writes nothing, and as with the other wrappers
     * the record goes through a new AccessLog over metadataFile.
     */
    public static void writeRemoveLogObject(File metadataFile, String removedData) {

        if(removedData==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeRemoveLogObject(removedData);
    }

    /**
     * Read the log object
     * @param metadataFile metadata file
     * @return log configuration
     */
    public static LogObject readLogObject(File metadataFile) {
        AccessLog accessLog = new AccessLog(metadataFile);

        return accessLog.readLogObject();
    }

    /**
     * Write the log configuration
     * @param metadataFile metadata file
     * @param logConfiguration log configuration
     */
    public static void writeLogObject(File metadataFile, LogObject logConfiguration) {
        // The AccessLog method reached is writeLogConfiguration; a null object is dropped before
        // it is called.
        if(logConfiguration==null) {
            return;
        }

        AccessLog accessLog = new AccessLog(metadataFile);

        accessLog.writeLogConfiguration(logConfiguration);
    }

    /**
     * Create the meta-data directory if not yet exist
     * @param outputPath
     */
    public static void createMetaDataDirectory(File outputPath) {
        // mkdir creates only the metadata folder itself, so outputPath must already exist; its
        // boolean result is not checked, so a failure shows up only when a later write into the
        // folder fails.
        File metaDataPath = getMetaDataDirectory(outputPath);

        if(!metaDataPath.exists()) {
            metaDataPath.mkdir();
        }
    }

    /**
     * Get the meta-data directory
     * @param baseDirectory
     * @return
     */
    public static File getMetaDataDirectory(File baseDirectory) {

        // The folder name is fixed: for /proj/photos this gives /proj/photos/metadata, the folder
        // every reader and writer of missing-file lists and metadata.xml in this class uses.
        return new File(baseDirectory, "metadata");
    }

    /**
     * Get meta-data file to base directory
     * @param baseDirectory
     * @return
     */
    public static File getMetaDataFile(File baseDirectory) {
        File metaDataPath = getMetaDataDirectory(baseDirectory);

        // Combining the two helpers gives baseDirectory/metadata/metadata.xml; nothing is created
        // on disk.
        return getMetaDataFile2(metaDataPath);
    }

    /**
     * Get the meta-data file in the meta-data directory
     * @param metadataDirectory
     * @return
     */
    public static File getMetaDataFile2(File metadataDirectory) {

        return new File(metadataDirectory, "metadata.xml");
    }

    /**
     * Get the meta-data file in the meta-data directory
     * @param metadataDirectory
     * @return
     */
    public static File getMetaDataFile3(File metadataDirectory) {

        // Builds the same metadataDirectory/metadata.xml path as getMetaDataFile2.
        return new File(metadataDirectory, "metadata.xml");
    }

    /**
     * Get meta-data file name
     * @return
     */
    public static String getMetaDataFileName() {
        // Relative name resolved against a project base in the String-based methods below; it must
        // stay in step with getMetaDataDirectory and getMetaDataFile2 so both families address the
        // same file.
        return "metadata/metadata.xml";
    }

    /**
     * Get meta-data file name
     * @return
     */
    public static String getMetaDataFileName(String toolType) {
        // toolType is inserted directly before metadata.xml with no separator, so "cubic_" gives
        // "metadata/cubic_metadata.xml".
        return "metadata/" + toolType + "metadata.xml";
    }

    /**
     * Get the meta-data file
     * @param projectFile
     * @return
     */
    public static File getMetaDataFile(String projectFile) {
        // get user-directory
        String userDirectory = Resources.getBase(projectFile);

        // The relative metadata/metadata.xml name is combined with the base that Resources.getBase
        // derives from the project file.
        String metaDataFileName = Resources.combine(userDirectory, getMetaDataFileName());

        // get directory in which the file will be saved
        File file = new File(metaDataFileName);

        File parentPath = file.getParentFile();
        if(!parentPath.exists()) {
            // A side effect of this getter: the metadata folder is created here so later writers
            // can open the file; mkdir makes a single level and its result is ignored.
            parentPath.mkdir();
        }

        return file;
    }

    /**
     * Get the meta-data properties
     * @param projectFile
     * @return
     */
    public static Properties getMetadataProperties(String projectFile) {
        try {
            // A new Properties object is filled on each call, one property per configuration name;
            // a repeated name overwrites the earlier value.
            Properties metaDataProperties = new Properties();

            // Loading creates and saves an empty metadata file when none exists, so this read can
            // write to disk.
            MetaDataConfigurationList metaDataConfigurationList = loadMetaDataConfigurationList(projectFile);

            if(metaDataConfigurationList!=null) {
                MetaDataConfiguration metaDataConfigurations[] = metaDataConfigurationList.getMetaDataConfigurations();

                for(int i=0; i<metaDataConfigurations.length; i++) {
                    MetaDataConfiguration metaDataConfiguration = metaDataConfigurations[i];

                    // Properties rejects a null value with a NullPointerException, which the catch
                    // below turns into a null return for the whole call.
                    metaDataProperties.setProperty(metaDataConfiguration.getName(), metaDataConfiguration.getValue());
                }

            }

            return metaDataProperties;
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while get metadata properties.");

            // Callers get null, not an empty Properties, on any failure, so they must tell the two
            // cases apart.
            return null;
        }
    }

    public static void copyMetadataProperties(MetaDataConfigurationList metaDataConfigurationList, Properties metaDataProperties) {
        // Both inputs are required; either being null makes the copy a silent no-op.
        if(metaDataConfigurationList==null || metaDataProperties==null) {
            return;
        }

        try {
            MetaDataConfiguration metaDataConfigurations[] = metaDataConfigurationList.getMetaDataConfigurations();

            // The copy runs from the properties into the configurations: only names the list
            // already defines are updated, and extra properties are ignored.
            for(int i=0; i<metaDataConfigurations.length; i++) {
                MetaDataConfiguration metaDataConfiguration = metaDataConfigurations[i];

                String value = metaDataProperties.getProperty(metaDataConfiguration.getName());
                if(value==null) {
                    // A name without a property is reset to empty text instead of keeping its old
                    // value, so list a=1, b=2 with properties holding only a=5 ends as a=5 with b
                    // blank.
                    value = "";
                }

                metaDataConfiguration.setValue(value);
            }

        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while copy metadata properties.");
        }
    }

    /**
     * Save the meta-data properties
     * @param projectFile
     * @param metaDataProperties
     */
    public static void saveMetadataProperties(String projectFile, Properties metaDataProperties) {
        if(projectFile==null || metaDataProperties==null) {
            return;
        }

        try {
            // The list is reread from disk so only names it already defines are saved; because of
            // the load, copy, save order, names missing from metaDataProperties are saved blank.
            MetaDataConfigurationList metaDataConfigurationList = loadMetaDataConfigurationList(projectFile);

            copyMetadataProperties(metaDataConfigurationList, metaDataProperties);

            // save the meta-data file

            saveMetaDataConfiguration(projectFile, metaDataConfigurationList);
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while save metadata properties.");
        }
    }

    /**
     * Open the meta-data configuration list
     * @param projectFile
     * @return
     * @throws Exception
     */
    public static MetaDataConfigurationList getMetaDataConfigurationList(String projectFile) throws Exception {
        // get user-directory
        String userDirectory = Resources.getBase(projectFile);

        String metaDataFileName = Resources.combine(userDirectory, getMetaDataFileName());

        // get directory in which the file will be saved
        File file = new File(metaDataFileName);

        // The metadata folder is created before loading; loadMetaDataConfigurationList then
        // resolves the same file again through getMetaDataFile.
        File parentPath = file.getParentFile();
        if(!parentPath.exists()) {
            parentPath.mkdir();
        }

        // If no file exists yet, the load writes an empty list to disk and returns it.
        MetaDataConfigurationList metaDataConfigurationList = loadMetaDataConfigurationList(projectFile);

        return metaDataConfigurationList;
    }

    /**
     * Load the meta-data configuration list
     * @param projectFile
     * @return
     * @throws Exception
     */
    public static MetaDataConfigurationList loadMetaDataConfigurationList(String projectFile) throws Exception {
        MetaDataConfigurationList metaDataConfigurationList;

        // getMetaDataFile also creates the metadata folder, which the save in the else branch
        // needs.
        File metaDataFile = getMetaDataFile(projectFile);
        Message.print("MappingUtil", "Loading metadata file '"+metaDataFile.getPath()+"' for project file '"+projectFile+"'");

        if(FileSystem.exists(metaDataFile.getPath())) {
            Message.print("MappingUtil", "Found metadata file '"+metaDataFile.getPath()+"'");

            // The records read from the file are attached as children of a new root named
            // Configuration, and DataKeyReader builds the typed list from that root.
            DataKey dataKey = new DataKey("Configuration", "");

            // The header text 'Mapping MetaData Configuration' matches the one
            // writeMetaDataConfigurationFile writes; the store instance is obtained from the
            // file's name.
            DataKey dataKeysGlobal[] = DataKeyStore.getReadInstance(metaDataFile.getName()).readFromFile(metaDataFile.getPath(), "Mapping MetaData Configuration");

            // copy
            dataKey.addChildren(dataKeysGlobal);

            // DataKeyReader.create builds an object of the class given by its canonical name; the
            // cast assumes that type comes back.
            metaDataConfigurationList = (MetaDataConfigurationList) DataKeyReader.create(dataKey, MetaDataConfigurationList.class.getCanonicalName());

            // check the meta-data configuration list
            MetaDataConfigurationList.checkMetaDataConfigurationList(metaDataConfigurationList);
        } else {
            Message.print("MappingUtil", "Metadata file '"+metaDataFile.getPath()+"' not found");

            // With no file, an empty list is created and saved at once, so a second call for the
            // same project finds the file and parses it.
            metaDataConfigurationList = new MetaDataConfigurationList();

            saveMetaDataConfiguration(projectFile, metaDataConfigurationList);
        }

        return metaDataConfigurationList;
    }

    /**
     * Load the meta-data configuration list
     * @param metaDataFile
     * @return
     * @throws Exception
     */
    public static MetaDataConfigurationList getMetaDataConfigurationList(File metaDataFile) throws Exception {
        // Same parsing as the project-file variant, but a missing file is not created: an empty
        // in-memory list is returned and nothing is written.
        MetaDataConfigurationList metaDataConfigurationList;

        Message.print("MappingUtil", "Loading metadata file '"+metaDataFile.getPath()+"'");

        if(FileSystem.exists(metaDataFile.getPath())) {
            Message.print("MappingUtil", "Found metadata file '"+metaDataFile.getPath()+"'");

            DataKey dataKey = new DataKey("Configuration", "");

            DataKey dataKeysGlobal[] = DataKeyStore.getReadInstance(metaDataFile.getName()).readFromFile(metaDataFile.getPath(), "Mapping MetaData Configuration");

            // copy
            dataKey.addChildren(dataKeysGlobal);

            metaDataConfigurationList = (MetaDataConfigurationList) DataKeyReader.create(dataKey, MetaDataConfigurationList.class.getCanonicalName());

            // check the meta-data configuration list
            MetaDataConfigurationList.checkMetaDataConfigurationList(metaDataConfigurationList);
        } else {
            Message.print("MappingUtil", "Metadata file '"+metaDataFile.getPath()+"' not found");

            metaDataConfigurationList = new MetaDataConfigurationList();
        }

        return metaDataConfigurationList;
    }

    /**
     * Get the metadata configuration file
     * @param projectFile
     * @return
     * @throws Exception
     */
    public static File getMetaDataConfigurationFile(String projectFile) throws Exception {
        // get user-directory
        String userDirectory = Resources.getBase(projectFile);

        // Pure lookup: the path is built as in getMetaDataFile but no folder is created, and null
        // means there is no metadata file yet.
        String metaDataFileName = Resources.combine(userDirectory, getMetaDataFileName());

        // get files
        File file = new File(metaDataFileName);

        if(file.exists()) {
            return file;
        }

        return null;

    }

    /**
     * Write the meta-data file
     * @param file
     * @throws Exception
     */
    private static void writeMetaDataConfigurationFile(File file, MetaDataConfigurationList metaDataConfigurationList) throws Exception {
        // DataKeyWriter turns the list's properties into a key tree; renaming its root to
        // Configuration and wrapping it in a one-element array gives the layout written under the
        // shared header.
        DataKey dk = DataKeyWriter.getProperties(metaDataConfigurationList);
        dk.setName("Configuration");

        DataKey dataKeys[] = new DataKey[] {dk};

        // The file is written at its own path, so its folder must already exist; both save methods
        // below make sure of that before calling here.
        DataKeyStore.getWriteInstance(file.getName()).writeToFile(file.getPath(),
                                            "Mapping MetaData Configuration", dataKeys);
    }

    /**
     * Save the meta-data configuration list
     * @param projectFile
     * @param metaDataConfigurationList
     * @throws Exception
     */
    public static void saveMetaDataConfiguration(String projectFile, MetaDataConfigurationList metaDataConfigurationList) throws Exception {
        // Both arguments are checked up front with an unchecked exception so a null never reaches
        // path resolution or the writer.
        if(projectFile==null) {
            throw new RuntimeException("Wrong project file");
        }

        if(metaDataConfigurationList==null) {
            throw new RuntimeException("Cannot save metadata configuration list.");
        }

        // get the meta-data file
        File file = getMetaDataFile(projectFile);

        // write the meta-data file
        writeMetaDataConfigurationFile(file, metaDataConfigurationList);
    }

    /**
     * Save the meta-data configuration list
     * @param metaDataFile
     * @param metaDataConfigurationList
     * @throws Exception
     */
    public static void saveMetaDataConfiguration(File metaDataFile, MetaDataConfigurationList metaDataConfigurationList) throws Exception {
        if(metaDataFile==null) {
            throw new RuntimeException("Wrong metadata file");
        }

        if(metaDataConfigurationList==null) {
            throw new RuntimeException("Cannot save metadata configuration list.");
        }

        File parentFile = metaDataFile.getParentFile();

        // mkdir creates only the direct parent, such as the metadata folder, and not any missing
        // folder above it.
        if(!parentFile.exists()) {
            parentFile.mkdir();
        }

        // write the meta-data file
        writeMetaDataConfigurationFile(metaDataFile, metaDataConfigurationList);
    }

    /**
     * True as soon as any of the four panorama lists exists, tested in the order original files,
     * processed files, original positions, processed positions; the content is not read, but
     * writeMissingFilesInMetadataDirectory deletes a list rather than leave it empty.
     */
    public static boolean hasMissingPanoramaFilesInMetadataDirectory(File outputPath) {
        File metaDataDirectory = getMetaDataDirectory(outputPath);

        File file = new File(metaDataDirectory, MISSING_ORIGINAL_PANORAMA_FILES);
        if(file.exists()) {
            return true;
        }

        file = new File(metaDataDirectory, MISSING_PROCESSED_PANORAMA_FILES);
        if(file.exists()) {
            return true;
        }

        file = new File(metaDataDirectory, MISSING_ORIGINAL_PANORAMA_POSITIONS);
        if(file.exists()) {
            return true;
        }

        file = new File(metaDataDirectory, MISSING_PROCESSED_PANORAMA_POSITIONS);
        if(file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Planar counterpart of the panorama check; the argument is used as the base folder whose
     * metadata subfolder holds the four planar lists.
     */
    public static boolean hasMissingPlanarFilesInMetadataDirectory(File photoDataType) {
        File metaDataDirectory = getMetaDataDirectory(photoDataType);

        File file = new File(metaDataDirectory, MISSING_ORIGINAL_PLANAR_FILES);
        if(file.exists()) {
            return true;
        }

        file = new File(metaDataDirectory, MISSING_PROCESSED_PLANAR_FILES);
        if(file.exists()) {
            return true;
        }

        file = new File(metaDataDirectory, MISSING_ORIGINAL_PLANAR_POSITIONS);
        if(file.exists()) {
            return true;
        }

        file = new File(metaDataDirectory, MISSING_PROCESSED_PLANAR_POSITIONS);
        if(file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Each entry of lines becomes one line in metadata/fileName, replacing any previous content; a
     * null or zero-length array deletes the file instead, so when only this method writes a list
     * its presence means at least one entry. The metadata folder must exist, since FileWriter does
     * not create folders.
     */
    public static void writeMissingFilesInMetadataDirectory(File outputPath, String fileName, String lines[]) throws Exception {
        File metaDataPath = getMetaDataDirectory(outputPath);

        File file = new File(metaDataPath, fileName);

        if(lines==null || lines.length==0) {
            if(file.exists()) {
                Files.deleteFile(file, false);
            }
        } else {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsolutePath()));

            try {
                for(int i=0; i<lines.length; i++) {
                    String line = lines[i];

                    bw.write(line);
                    bw.newLine();
                }
            } finally {
                bw.close();
            }
        }
    }

    /**
     * Collects the names held in one missing-file list; a list that does not exist gives an empty
     * list, not null.
     */
    private static ArrayList<String> readMissingFileNames(File photoDataType, String missingFileName) throws Exception {
        ArrayList<String> imageFileNames = new ArrayList<String>();

        File metaDataPath = getMetaDataDirectory(photoDataType);

        File file = new File(metaDataPath, missingFileName);

        if(file.exists()) {
            BufferedReader bw = new BufferedReader(new FileReader(file.getAbsolutePath()));

            try {
                while(bw.ready()) {
                    String line = bw.readLine();

                    // Blank lines and lines whose first character is '#' are skipped; kept lines
                    // are stored untrimmed, so a name with leading spaces keeps them and later
                    // exact comparisons include them.
                    if(line.trim().length()!=0 && line.charAt(0)!='#') {
                        imageFileNames.add(line);
                    }
                }
            } finally {
                bw.close();
            }
        }

        return imageFileNames;
    }

    /**
     * Returns null both when the list file is absent and when it holds only blank or comment
     * lines, so callers receive a MissingFile only when there is at least one name.
     */
    private static MissingFile loadMissingFile(File photoDataType, String missingFileName) throws Exception {
        File metaDataPath = getMetaDataDirectory(photoDataType);

        File file = new File(metaDataPath, missingFileName);

        if(file.exists()) {
            ArrayList<String> imageFileNames = readMissingFileNames(photoDataType, missingFileName);

            if(imageFileNames.size()==0) {
                return null;
            }

            // The MissingFile is labelled with the list's file name before the names are added.
            MissingFile missingFile = new MissingFile(missingFileName);

            missingFile.addFiles(imageFileNames);

            return missingFile;
        }

        return null;
    }

    /**
     * Builds the panorama entries in a fixed order, the two positions lists first and then the two
     * image-files lists; each loaded list gets a description of the action that reconciles it,
     * deleting images when positions are missing and deleting positions when images are missing.
     */
    public static MissingFile[] getMissingPanoramaFiles(File photoDataType) {
        ArrayList<MissingFile> missingFilesList = new ArrayList<MissingFile>();

        try {

            MissingFile missingFile = loadMissingFile(photoDataType, MISSING_ORIGINAL_PANORAMA_POSITIONS);
            if(missingFile!=null) {
                missingFile.setDescription("Delete original image files on disk");

                missingFilesList.add(missingFile);
            }

            missingFile = loadMissingFile(photoDataType, MISSING_PROCESSED_PANORAMA_POSITIONS);
            if(missingFile!=null) {
                missingFile.setDescription("Delete processed image files on disk");

                missingFilesList.add(missingFile);
            }

            missingFile = loadMissingFile(photoDataType, MISSING_ORIGINAL_PANORAMA_FILES);
            if(missingFile!=null) {
                missingFile.setDescription("Delete photo positions to match original images");

                missingFilesList.add(missingFile);
            }

            missingFile = loadMissingFile(photoDataType, MISSING_PROCESSED_PANORAMA_FILES);
            if(missingFile!=null) {
                missingFile.setDescription("Delete photo positions to match processed images");

                missingFilesList.add(missingFile);
            }
        } catch(Exception e) {
            // A failing list is logged, the lists loaded before it are still returned, and the
            // lists after it in the order are not tried.
            Message.printError("MappingUtil", e, "Error while get missing panorama files.");
        }

        return missingFilesList.toArray(new MissingFile[0]);
    }

    /**
     * Planar counterpart of getMissingPanoramaFiles, with the same order, descriptions and error
     * handling.
     */
    public static MissingFile[] getMissingPlanarFiles(File photoDataType) {
        ArrayList<MissingFile> missingFilesList = new ArrayList<MissingFile>();

        try {

            MissingFile missingFile = loadMissingFile(photoDataType, MISSING_ORIGINAL_PLANAR_POSITIONS);
            if(missingFile!=null) {
                missingFile.setDescription("Delete original image files on disk");

                missingFilesList.add(missingFile);
            }

            missingFile = loadMissingFile(photoDataType, MISSING_PROCESSED_PLANAR_POSITIONS);
            if(missingFile!=null) {
                missingFile.setDescription("Delete processed image files on disk");

                missingFilesList.add(missingFile);
            }

            missingFile = loadMissingFile(photoDataType, MISSING_ORIGINAL_PLANAR_FILES);
            if(missingFile!=null) {
                missingFile.setDescription("Delete photo positions to match original images");

                missingFilesList.add(missingFile);
            }

            missingFile = loadMissingFile(photoDataType, MISSING_PROCESSED_PLANAR_FILES);
            if(missingFile!=null) {
                missingFile.setDescription("Delete photo positions to match processed images");

                missingFilesList.add(missingFile);
            }
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while get missing planar files.");
        }

        return missingFilesList.toArray(new MissingFile[0]);
    }

    /**
     * Each listed name is joined with the extension exactly as given, so the extension must carry
     * its own dot: name cam1/0001 with .jpg targets imageDirectory/cam1/0001.jpg. Names without a
     * file on disk are skipped and the result of delete is not checked.
     */
    public static void deleteImageFilesOnDisk(MissingFile missingFile, File imageDirectory, String extension) {
        if(missingFile==null) {
            return;
        }

        // A null or absent folder, for example one a link file points to that does not exist, ends
        // the call without a message.
        if(imageDirectory==null || !imageDirectory.exists()) {
            return;
        }

        if(extension==null) {
            return;
        }

        String fileNames[] = missingFile.getFiles();

        Message.print("MappingUtil", "Try to delete image files : "+fileNames.length);

        for(int i=0; i<fileNames.length; i++) {
            String fileName = fileNames[i];

            File file = new File(imageDirectory, fileName + extension);

            if(file.exists()) {
                Message.print("MappingUtil", "Delete image file : "+file.getAbsolutePath());

                file.delete();
            }
        }
    }

    /**
     * Removes from model 1 of currentDataset/locations.ovt every photo whose file name attribute
     * equals a listed name, then saves the dataset back to the same file.
     */
    public static void deletePhotoPositionsInDataSet(MissingFile missingFile, File currentDataset) {
        if(missingFile==null) {
            return;
        }

        try {
            if(currentDataset==null || !currentDataset.exists()) {
                return;
            }

            String fileNames[] = missingFile.getFiles();

            Message.print("MappingUtil", "Try to delete photo positions : "+fileNames.length);

            // open the dataset

            File file = new File(currentDataset, "locations.ovt");

            MemoryDataSet memoryDataSet = MemoryDataSet.loadFile(file.getAbsolutePath());

            // The file is saved whenever it loaded, even when nothing matched or model 1 is
            // absent.
            if(memoryDataSet!=null) {
                Model model = memoryDataSet.findModel(1L);

                if(model!=null) {

                    SpatialInformationObject spatialObjects[] = model.getObjects();

                    for(int i=0; i<spatialObjects.length; i++) {
                        SpatialInformationObject spatialInformationObject = spatialObjects[i];

                        // get the possible attribute
                        Object imageFileNameInDataset = spatialInformationObject.getAttribute(model.getDefinition(), "Attributes", PhotoAttributes.FILE_NAME.getName());

                        // Objects without a file name attribute in the Attributes group are always
                        // kept.
                        if(imageFileNameInDataset!=null) {
                            String imageFileNameInDatasetStr = imageFileNameInDataset.toString();

                            // get fixed file name
                            imageFileNameInDatasetStr = imageFileNameInDatasetStr.replaceAll("\\\\", "/");

                            // Backslashes in the stored name were turned into '/', so a stored
                            // cam\0001.jpg matches a list entry cam/0001.jpg; the comparison is
                            // exact and case-sensitive.
                            for(int j=0; j<fileNames.length; j++) {
                                String fileName = fileNames[j];

                                if(fileName.equals(imageFileNameInDatasetStr)) {
                                    Message.print("MappingUtil", "Delete photo position : "+fileName);

                                    // remove the spatial information object because of the missing image file
                                    model.removeObject(spatialInformationObject);

                                    // Once an object is removed no other list name needs to be
                                    // checked against it.
                                    break;
                                }
                            }
                        }

                    }
                }

                // save the memory-dataset
                memoryDataSet.saveFile(file.getAbsolutePath(), false, false);
            }
        } catch(Exception e) {
            // All failures, including load and save errors, are only logged; the caller is not
            // told whether any positions were removed.
            Message.printError("MappingUtil", e, "Error while delete photo positions in dataset.");
        }
    }

    /**
     * Applies an image-files list to the positions datasets: panorama lists act on the panorama1
     * folder, planar lists on every child folder named planar1 to planar10, each with the same
     * list. Any other list name, including the positions lists, does nothing here.
     */
    public static void deletePhotoPositions(File photoDataType, String missingFileName) {
        try {
            if(photoDataType==null || !photoDataType.exists()) {
                return;
            }

            if(missingFileName==null) {
                return;
            }

            MissingFile missingFile = loadMissingFile(photoDataType, missingFileName);

            if(missingFile==null) {
                return;
            }

            if(missingFileName.equals(MISSING_ORIGINAL_PANORAMA_FILES)) {
                File currentDataset = new File(photoDataType, "panorama1");

                deletePhotoPositionsInDataSet(missingFile, currentDataset);
            } else if(missingFileName.equals(MISSING_PROCESSED_PANORAMA_FILES)) {
                File currentDataset = new File(photoDataType, "panorama1");

                deletePhotoPositionsInDataSet(missingFile, currentDataset);
            } else if(missingFileName.equals(MISSING_ORIGINAL_PLANAR_FILES)) {
                // The children are listed once; each planar folder gets its own load, removal and
                // save of locations.ovt.
                File children[] = photoDataType.listFiles();

                for(int i=0; i<children.length; i++) {
                    File planarDirectory = children[i];

                    if(isImagePlanarDirectory(planarDirectory)) {
                        File currentDataset = planarDirectory;

                        deletePhotoPositionsInDataSet(missingFile, currentDataset);
                    }
                }
            } else if(missingFileName.equals(MISSING_PROCESSED_PLANAR_FILES)) {
                File children[] = photoDataType.listFiles();

                for(int i=0; i<children.length; i++) {
                    File planarDirectory = children[i];

                    if(isImagePlanarDirectory(planarDirectory)) {
                        File currentDataset = planarDirectory;

                        deletePhotoPositionsInDataSet(missingFile, currentDataset);
                    }
                }
            }

        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while delete photo positions.");
        }
    }

    /**
     * Counterpart of deletePhotoPositions for the positions lists: names of photos that have no
     * position are deleted as image files. Original images use verifyExtension0Str and processed
     * images verifyExtension1Str; the image-files lists are ignored here.
     */
    public static void deleteImageFilesOnDisk(File photoDataType, String missingFileName, String verifyExtension0Str, String verifyExtension1Str) {
        try {
            if(photoDataType==null || !photoDataType.exists()) {
                return;
            }

            if(missingFileName==null) {
                return;
            }

            MissingFile missingFile = loadMissingFile(photoDataType, missingFileName);

            if(missingFile==null) {
                return;
            }

            if(missingFileName.equals(MISSING_ORIGINAL_PANORAMA_POSITIONS)) {
                File currentDataset = new File(photoDataType, "panorama1");

                File imageDirectory = new File(currentDataset, "original");

                // The original folder is resolved with checkLinkImport false, so only link.ini is
                // followed and images stored where it points are the ones deleted.
                deleteImageFilesOnDisk(missingFile, checkLinkDirectory(imageDirectory, false), verifyExtension0Str);
            } else if(missingFileName.equals(MISSING_PROCESSED_PANORAMA_POSITIONS)) {
                File currentDataset = new File(photoDataType, "panorama1");

                File imageDirectory = new File(currentDataset, "processed");

                deleteImageFilesOnDisk(missingFile, checkLinkDirectory(imageDirectory, false), verifyExtension1Str);
            } else if(missingFileName.equals(MISSING_ORIGINAL_PLANAR_POSITIONS)) {
                // Every planar1 to planar10 folder is handled the same way, each with its own
                // original subfolder and its own link file.
                File children[] = photoDataType.listFiles();

                for(int i=0; i<children.length; i++) {
                    File planarDirectory = children[i];

                    if(isImagePlanarDirectory(planarDirectory)) {
                        File currentDataset = planarDirectory;

                        File imageDirectory = new File(currentDataset, "original");

                        deleteImageFilesOnDisk(missingFile, checkLinkDirectory(imageDirectory, false), verifyExtension0Str);
                    }
                }
            } else if(missingFileName.equals(MISSING_PROCESSED_PLANAR_POSITIONS)) {
                File children[] = photoDataType.listFiles();

                for(int i=0; i<children.length; i++) {
                    File planarDirectory = children[i];

                    if(isImagePlanarDirectory(planarDirectory)) {
                        File currentDataset = planarDirectory;

                        File imageDirectory = new File(currentDataset, "processed");

                        deleteImageFilesOnDisk(missingFile, checkLinkDirectory(imageDirectory, false), verifyExtension1Str);
                    }
                }
            }

        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while delete image files on disk.");
        }
    }

    /**
     * Thins the photo positions in currentDataset/locations.ovt according to mode and saves the
     * file back. value0 is used by FILTER_BY_SEQ_RANKING, value1 is the distance threshold of the
     * two spatial modes and value2 holds the orientation tolerances of FILTER_BY_LOC_ORIEN. An
     * unknown mode removes nothing but the file is still saved.
     */
    public static void deletePhotoPositionsInDataSetByFiltering(File currentDataset, int mode, int value0, double value1, OPoint3D value2) {
        try {
            if(currentDataset==null || !currentDataset.exists()) {
                return;
            }

            File file = new File(currentDataset, "locations.ovt");

            MemoryDataSet memoryDataSet = MemoryDataSet.loadFile(file.getAbsolutePath());

            if(memoryDataSet!=null) {
                Model model = memoryDataSet.findModel(1L);

                if(model!=null) {

                    // The objects are copied into a separate list and sorted by ascending object
                    // id, so the sequence filters see photos in id order whatever order the model
                    // returns them in.
                    ArrayList<SpatialInformationObject> spatialInformationObjectList = new ArrayList<SpatialInformationObject>();

                    SpatialInformationObject spatialObjects[] = model.getObjects();

                    for(int i=0; i<spatialObjects.length; i++) {
                        SpatialInformationObject spatialInformationObject = spatialObjects[i];

                        spatialInformationObjectList.add(spatialInformationObject);
                    }

                    // sort the spatial-information-objects

                    Collections.sort(spatialInformationObjectList, new Comparator<SpatialInformationObject>() {
                        @Override
                        public int compare(SpatialInformationObject spatialInformationObject0,
                                           SpatialInformationObject spatialInformationObject1) {

                            long objectId0 = spatialInformationObject0.getObjectId();
                            long objectId1 = spatialInformationObject1.getObjectId();

                            return Numbers.compareLong(objectId0, objectId1);
                        }
                    });

                    // remove objects

                    // 1) filter by ranking position

                    if(mode==FILTER_BY_SEQ_RANKING) {

                        // Keeps the first photo and then every (value0+1)-th one. With value0 = 2:
                        // i=0 sets ranking to 3, i=1 and i=2 are removed, i=3 is kept and moves
                        // ranking to 6, so indices 0, 3, 6 and so on survive. value0 = 0 keeps
                        // every photo.
                        int ranking = 0;

                        for(int i=0; i<spatialInformationObjectList.size(); i++) {
                            SpatialInformationObject spatialInformationObject = spatialInformationObjectList.get(i);

                            if(i==0) {
                                // skip the first one
                                ranking = value0 + 1;
                            } else if(i<ranking) {
                                // remove all except the found ranking value
                                Message.print("MappingUtil", "Delete photo position with object-id '"+spatialInformationObject.getObjectId()+"'");

                                // Removal happens on the model while the loop walks the sorted
                                // copy, so the indices used for ranking stay stable.
                                model.removeObject(spatialInformationObject);
                            } else {
                                // compute the next ranking
                                ranking = ranking + value0 + 1;
                            }
                        }

                    // 2) filter by distance between the photos

                    } else if(mode==FILTER_BY_SEQ_DISTANCE) {

                        // Distances are measured in the CRS that createMetricCRS builds around the
                        // centre of the dataset bounds, with each point transformed from the
                        // dataset's CRS.
                        DataSetDescription dsd = memoryDataSet.getDataSetDescription();

                        String projectedCRS = dsd.getCRS();

                        String metricCRSName = LocalGeoGraphicPlane.createMetricCRS(projectedCRS, memoryDataSet.getBounds().getCenter3D());

                        // The try/finally drops the temporary CRS even if a transform throws, so
                        // it is not left registered after the call.
                        try {
                        CRSTransform crsTransform = new CRSTransform(projectedCRS, metricCRSName);

                        // Each photo is compared with the last photo that was kept, not with its
                        // direct predecessor. With value1 = 2 and photos along a line at 0, 1, 3
                        // and 4: 1 is removed (1 from 0), 3 is kept (3 from 0) and 4 is removed (1
                        // from 3).
                        Coord3dDouble previousPt = null;
                        Coord3dDouble currentPt;

                        for(int i=0; i<spatialInformationObjectList.size(); i++) {
                            SpatialInformationObject spatialInformationObject = spatialInformationObjectList.get(i);

                            // The cast assumes every object is a SpatialPoint, and only its first
                            // coordinate is used.
                            SpatialPoint spatialPoint = (SpatialPoint) spatialInformationObject.getSpatialObject();

                            Coordinate pt = spatialPoint.getCoordinate(0);

                            currentPt = crsTransform.transform(pt);

                            if(previousPt!=null) {

                                double distance = CoordinateUtils.distance3D(previousPt, currentPt);

                                if(distance<value1) {
                                    // Remove the photo, the previous point is kept.
                                    Message.print("MappingUtil", "Delete photo position with object-id '"+spatialInformationObject.getObjectId()+"'");

                                    model.removeObject(spatialInformationObject);
                                    // continue skips the update below, so previousPt stays at the
                                    // last kept photo.
                                    continue;
                                }

                            }

                            previousPt = currentPt;
                        }
                        } finally {
                        // delete the local CRS
                        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRSName), true);
                        }


                    // 3) filter by location and orientation

                    } else if(mode==FILTER_BY_LOC_ORIEN) {

                        // Uses the same temporary CRS set-up and finally-drop as the distance
                        // mode.
                        DataSetDescription dsd = memoryDataSet.getDataSetDescription();

                        String projectedCRS = dsd.getCRS();

                        String metricCRSName = LocalGeoGraphicPlane.createMetricCRS(projectedCRS, memoryDataSet.getBounds().getCenter3D());

                        try {
                        CRSTransform crsTransform = new CRSTransform(projectedCRS, metricCRSName);

                        Coord3dDouble previousPt;

                        Message.print("MappingUtil", "Start filtering with "+spatialInformationObjectList.size()+" objects");

                        // list with the object-ids which are already deleted

                        ArrayList<String> objectIdDeleteList = new ArrayList<String>();

                        // Each photo in id order that has not itself been removed acts as a
                        // reference; ids removed so far are kept as strings in objectIdDeleteList
                        // and skipped here.
                        for(int i=0; i<spatialInformationObjectList.size(); i++) {
                            SpatialInformationObject spatialInformationObject = spatialInformationObjectList.get(i);

                            long objectId = spatialInformationObject.getObjectId();

                            if(objectIdDeleteList.contains(""+objectId)) {
                                // skip this one
                                continue;
                            }

                            SpatialPoint spatialPoint = (SpatialPoint) spatialInformationObject.getSpatialObject();

                            Coordinate pt = spatialPoint.getCoordinate(0);

                            previousPt = crsTransform.transform(pt);

                            OPoint3D orientation0 = PhotoProjection.getOrientation(model.getDefinition(), spatialInformationObject);

                            double orientation0X = orientation0.getX();
                            double orientation0Y = orientation0.getY();
                            double orientation0Z = orientation0.getZ();

                            // compare with the remaining objects

                            ArrayList<SpatialInformationObject> tmpList = new ArrayList<SpatialInformationObject>();

                            // Candidates are taken from the model at this point, not from the
                            // sorted copy made before filtering.
                            SpatialInformationObject spatialObjects1[] = model.getObjects();

                            for(int i1=0; i1<spatialObjects1.length; i1++) {
                                SpatialInformationObject spatialInformationObject1 = spatialObjects1[i1];

                                tmpList.add(spatialInformationObject1);
                            }

                            for(int j=0; j<tmpList.size(); j++) {
                                SpatialInformationObject spatialInformationObject1 = tmpList.get(j);

                                long objectId1 = spatialInformationObject1.getObjectId();

                                if(objectId!=objectId1) {
                                    // check if may be the same position
                                    SpatialPoint spatialPoint1 = (SpatialPoint) spatialInformationObject1.getSpatialObject();

                                    Coordinate pt1 = spatialPoint1.getCoordinate(0);

                                    Coord3dDouble currentPt = crsTransform.transform(pt1);

                                    double distance = CoordinateUtils.distance3D(previousPt, currentPt);

                                    // A candidate closer than value1 is removed only if all three
                                    // orientation components also lie strictly inside a window of
                                    // half the matching value2 component around the reference.
                                    // With value2 = (10, 10, 10) and a reference X of 90, a
                                    // candidate X of 94 passes while 95 fails; Y and Z are tested
                                    // the same way.
                                    if(distance<value1) {
                                        // check the orientation of the two photos

                                        double offset0X = value2.getX()/2.0;
                                        double offset0Y = value2.getY()/2.0;
                                        double offset0Z = value2.getZ()/2.0;

                                        OPoint3D orientation1 = PhotoProjection.getOrientation(model.getDefinition(), spatialInformationObject1);

                                        double orientation1X = orientation1.getX();
                                        double orientation1Y = orientation1.getY();
                                        double orientation1Z = orientation1.getZ();

                                        // test all three orientation angles
                                        if(orientation0X-offset0X<orientation1X && orientation0X+offset0X>orientation1X) {
                                            if(orientation0Y-offset0Y<orientation1Y && orientation0Y+offset0Y>orientation1Y) {
                                                if(orientation0Z-offset0Z<orientation1Z && orientation0Z+offset0Z>orientation1Z) {
                                                    Message.print("MappingUtil", "Photo '"+objectId+"' will remove photo with object-id '"+objectId1+"'");

                                                    model.removeObject(spatialInformationObject1);

                                                    // The removed id is recorded so that photo never
                                                    // becomes a reference later in the outer loop.
                                                    objectIdDeleteList.add(""+objectId1);
                                                }
                                            }
                                        }
                                    }

                                }

                            }
                        }

                        Message.print("MappingUtil", "After filtering there are "+model.getObjectCount()+" objects retained");
                        } finally {
                        // delete the local CRS
                        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRSName), true);
                        }
                    }

                }

                // save the memory-dataset
                memoryDataSet.saveFile(file.getAbsolutePath(), false, false);
            }

        } catch(Exception e) {
            // Errors are logged; when one happens before the save, the file on disk keeps its
            // previous content.
            Message.printError("MappingUtil", e, "Error while delete photo positions in dataset by sequence.");
        }
    }

    /**
     * Joins directory and fileName, then follows any link file inside the joined path and wraps
     * the resolved path in a new File.
     */
    public static File checkLinkDirectory(File directory, String fileName, boolean checkLinkImport) {
        File file = new File(directory, fileName);

        return new File(MappingUtil.checkLinkDirectory(file.getAbsolutePath(), checkLinkImport));
    }

    /**
     * True when baseDirectory holds link.ini; link.import.ini is not considered here.
     */
    public static boolean hasLinkFile(File baseDirectory) {
        return FileSystem.exists(getLinkFile(baseDirectory).getPath());
    }

    public static File getLinkFile(File baseDirectory) {
        String baseFileName = baseDirectory.getPath();

        // The '/' separator is appended to the path as plain text.
        String linkFileName = baseFileName + "/link.ini";

        return new File(linkFileName);
    }

    /**
     * Resolves a folder that may be redirected by a link file inside it. When checkLinkImport is
     * true link.import.ini is preferred; otherwise, or if it is absent, link.ini is used. With
     * neither file photoPath itself is returned, the same String instance, which
     * checkLinkDirectory(File, boolean) relies on.
     */
    public static String checkLinkDirectory(String photoPath, boolean checkLinkImport) {
        if(photoPath==null) {
            return null;
        }

        String linkFileName = null;

        // first check for the link.import file

        if(checkLinkImport) {
            String tmp = photoPath + "/link.import.ini";

            if(FileSystem.exists(tmp)) {
                linkFileName = tmp;
            }

            Message.print("MappingUtil", "Has link-import file? "+(linkFileName!=null));
        }

        // if no link-import file exists

        if(linkFileName==null) {

            String tmp = photoPath + "/link.ini";

            if(FileSystem.exists(tmp)) {
                linkFileName = tmp;
            } else {
                return photoPath;
            }
        }

        try {
            // Only the first line of the link file is read; it holds the target folder.
            BufferedReader br = new BufferedReader(FileSystem.readTextFile(linkFileName), 256);

            String dataPrefix;
            try {
                dataPrefix = br.readLine();
            } finally {
                br.close();
            }

            // An empty link file yields null, not the original path.
            if(dataPrefix==null) {
                return null;
            } else {
                // test for relative path

                if(Strings.startsWith(dataPrefix, "./") || Strings.startsWith(dataPrefix, ".\\")) {
                    // A target starting with ./ or .\ is taken relative to the folder holding the
                    // link file, and the leading dot is replaced by that folder: link.ini in
                    // /data/cam with ./img resolves to /data/cam/img.
                    String parent = FileSystem.getParentFile(linkFileName);

                    dataPrefix = parent + Strings.substringFrom(dataPrefix, 1);
                }

                return dataPrefix;
            }
        } catch(Exception e) {
            // Read errors are rethrown unchecked with the link file's name, unlike most methods
            // here, which log and carry on.
            throw new RuntimeException("MappingUtil : Error while reading link file '"+linkFileName+"'", e);
        }
    }

    /**
     * Get the fixed path if a link directory exists
     * @param baseDirectory
     * @return
     */
    public static File checkLinkDirectory(File baseDirectory, boolean checkLinkImport) {
        if(baseDirectory==null) {
            return null;
        }

        String baseDirectoryStr = baseDirectory.getPath();
        String linkFix = checkLinkDirectory(baseDirectoryStr, checkLinkImport);

        // Comparing references works because the String overload returns the very same instance
        // when no link file exists; then the original File object is returned, and a resolved link
        // gives a new File.
        if(linkFix==baseDirectoryStr) {
            return baseDirectory;
        }

        return new File(linkFix);
    }

    /**
     * Depth-first search in listFiles order for the first file whose path ends with suffix,
     * compared case-sensitively, e.g. ".jpg"; its size comes from
     * MaskParameters.getWidthAndHeight. The first matching file settles its folder: if its size
     * cannot be read, null is returned for that folder without trying its other files, and the
     * parent folder then moves on to its next child.
     */
    public static Integer[] getWidthAndHeightOfFirstImageFile(File directory, String suffix) {
        if(directory==null || !directory.exists()) {
            return null;
        }

        File children[] = directory.listFiles();

        for(int i=0; i<children.length; i++) {
            File child = children[i];

            if(child.isDirectory()) {
                Integer imageWidthAndHeight[] = getWidthAndHeightOfFirstImageFile(child, suffix);

                if(imageWidthAndHeight!=null) {
                    return imageWidthAndHeight;
                }
            } else {
                String childPath = child.getPath();

                if(childPath.endsWith(suffix)) {
                    Integer imageWidthAndHeight[] = MaskParameters.getWidthAndHeight(child);

                    if(imageWidthAndHeight!=null) {
                        return imageWidthAndHeight;
                    }

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Get the list with the photo filenames
     * @param dataset
     * @param cubicPhotoFileNamesMap Map in which the cubic image file names will be set (optional)
     * @return
     * @throws Exception
     */
    public static ArrayList<String> getListWithPhotoFileNames(I_DataSet dataset, HashMap<String, ArrayList<String>> cubicPhotoFileNamesMap, ProgressMonitor pm) throws Exception {
        // The object count sets the progress range; position counts objects across all model
        // definitions and starts at 1.
        long objectCount = dataset.getObjectCount();

        if(pm!=null) {
            pm.newTask("Get photo filenames...", 0, objectCount);
        }

        int position=1;

        // to store the image-filenames
        ArrayList<String> photoFileNames = new ArrayList<String>();

        ModelDefinition definitions[] = dataset.getModelDefinitions();

        for(ModelDefinition definition : definitions) {
            // get the model iterator

            ModelIterator modelIterator = dataset.getModel(definition.getId(), null, true, true, null);

            Model model;

            try {
            // Models are read block by block, and the iterator is closed in finally even when
            // reading throws.
            while((model=modelIterator.nextBlock())!=null) {
                for(int i=0; i<model.getObjectCount(); i++) {
                    if(pm!=null) {
                        pm.positionWithMessage(position, "Get photo filenames "+position+"/"+objectCount);
                        position++;
                    }

                    SpatialInformationObject informationObject = model.getObject(i);
                    DataSetObject dataSetObject = new DataSetObject(dataset, definition, informationObject);

                    // Only the first file name of each photo goes into the returned list; a photo
                    // with no names is logged and skipped.
                    String fileNames[] = PhotoProject.getFileNames(dataSetObject);

                    if(fileNames.length==0) {
                        Message.printWarning("MappingUtil", "No photo filenames found for '"+dataSetObject.toString()+"'!");
                    } else {

                        // get the first filename
                        String fileName = fileNames[0];

                        // use '/' as separator
                        fileName = fileName.replaceAll("\\\\", "/");

                        // check that the filename not already saved
                        if(!photoFileNames.contains(fileName)) {
                            // Repeats are reported but not added, so the list keeps first-seen
                            // order with each name once.
                            photoFileNames.add(fileName);
                        } else {
                            Message.printWarning("MappingUtil", "Photo filename '"+fileName+"' is already in the list!");
                        }

                        // A photo with exactly six names has its normalised names, without
                        // repeats, stored under its first name; a later photo with the same first
                        // name replaces the earlier entry.
                        if(cubicPhotoFileNamesMap!=null && fileNames.length==6) {

                            ArrayList<String> cubicPhotoFileNames = new ArrayList<String>();

                            for(int j=0; j<fileNames.length; j++) {
                                String tmpFileName = fileNames[j];

                                tmpFileName = tmpFileName.replaceAll("\\\\", "/");

                                // check that the cubic filename not already saved
                                if(!cubicPhotoFileNames.contains(tmpFileName)) {
                                    cubicPhotoFileNames.add(tmpFileName);
                                } else {
                                    Message.printWarning("MappingUtil", "Cubic photo filename '"+tmpFileName+"' is already in the list!");
                                }
                            }

                            cubicPhotoFileNamesMap.put(fileName, cubicPhotoFileNames);
                        }
                    }
                }
            }

            } finally {
                modelIterator.close();
            }
        }

        // return the generated list

        return photoFileNames;
    }

    /**
     * Check if the photos have a unique photo ids and if the camera names are all set.
     * @param dataset
     * @return
     * @throws Exception
     */
    public static ArrayList<String> checkUniquePhotoId(I_DataSet dataset) throws Exception {

        // Returns one camera-tab-photoId line for each repeated occurrence, so a pair seen three
        // times yields two lines; an empty list means every checked pair was unique.
        ArrayList<String> messages = new ArrayList<String>();

        // to store the unique photo ids with the camera name and photo id
        ArrayList<String> photoIds = new ArrayList<String>();

        ModelDefinition definitions[] = dataset.getModelDefinitions();

        for(ModelDefinition definition : definitions) {
            // get the model iterator

            ModelIterator modelIterator = dataset.getModel(definition.getId(), null, true, true, null);

            Model model;

            try {
            while((model=modelIterator.nextBlock())!=null) {
                for(int i=0; i<model.getObjectCount(); i++) {

                    SpatialInformationObject informationObject = model.getObject(i);
                    DataSetObject dataSetObject = new DataSetObject(dataset, definition, informationObject);

                    String cameraName = PhotoProject.getCameraName(dataSetObject);

                    // Photos without a camera name or a photo id are warned about and left out of
                    // the uniqueness check entirely.
                    if(cameraName==null) {
                        Message.printWarning("MappingUtil", "No 'camera name' found for '"+dataSetObject.toString()+"'!");

                        continue;
                    }

                    String photoId = PhotoProject.getPhotoId(dataSetObject);

                    if(photoId==null) {
                        Message.printWarning("MappingUtil", "No 'photo id' found for '"+dataSetObject.toString()+"'!");

                        continue;
                    }

                    // get the unique ids with the camera name and photo id
                    String photoUniqueId = cameraName+" "+photoId;

                    // check that the id is not already saved
                    if(!photoIds.contains(photoUniqueId)) {
                        // The key joins camera name and photo id with a space, so the same photo
                        // id under two cameras is not a repeat.
                        photoIds.add(photoUniqueId);
                    } else {
                        Message.printWarning("MappingUtil", "Photo '"+dataSetObject.toString()+"' is already in the list with unique photo ids!");

                        String msg = cameraName+"\t"+photoId;

                        messages.add(msg);
                    }
                }
            }

            } finally {
                modelIterator.close();
            }
        }

        return messages;
    }

    /**
     * Get the camera locations from the selected image directory
     * @param imageDirectoryStr
     * @return
     */
    public static ArrayList<File> getCameraLocations(String imageDirectoryStr) {

        // to store the camera directories
        ArrayList<File> cameraSubDirectoryList = new ArrayList<File>();

        // An empty list, not null, is returned for a null or missing path.
        if(imageDirectoryStr==null) {
            return cameraSubDirectoryList;
        }

        File imageDirectory = new File(imageDirectoryStr);

        if(!imageDirectory.exists()) {
            return cameraSubDirectoryList;
        }

        // Candidates are the siblings of imageDirectory, that is the children of its parent,
        // including imageDirectory itself.
        File parentDirectory = imageDirectory.getParentFile();

        File children[] = parentDirectory.listFiles();

        for(int i=0; i<children.length; i++) {
            File cameraDirectory = children[i];

            // The panorama test here is the variant without exclusions; a folder matching neither
            // panorama1 nor planar1 to planar10 is left out.
            boolean correct = MappingUtil.isImagePanoramaDirectory2(cameraDirectory);

            if(correct) {
                cameraSubDirectoryList.add(cameraDirectory);
            } else {
                correct = MappingUtil.isImagePlanarDirectory(cameraDirectory);

                if(correct) {
                    cameraSubDirectoryList.add(cameraDirectory);
                }
            }
        }

        return cameraSubDirectoryList;
    }

    /**
     * Tests if the directory is a valid image directory
     * @param directory
     * @return true, if the directory is a valid image directory
     */
    public static boolean isImageDirectory(File directory) {
        // test with panorama directory
        boolean correct = MappingUtil.isImagePanoramaDirectory(directory);

        // Accepts a folder named panorama1 or planar1 to planar10.
        if(!correct) {
            // test with planar directory
            correct = MappingUtil.isImagePlanarDirectory(directory);

            if(!correct) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the image type directories
     * @param cameraDirectory
     * @return
     */
    public static ArrayList<File> getImageTypeDirectories(File cameraDirectory) {

        ArrayList<File> discoveredDirectories = new ArrayList<File>();

        try {
            // Any exception, including one from a null listing when cameraDirectory is not a
            // readable folder, is logged and the folders found so far are returned.
            File children[] = cameraDirectory.listFiles();

            for(int i=0; i<children.length; i++) {
                File child = children[i];

                boolean correct = isImageDirectory(child);

                if(correct) {
                    discoveredDirectories.add(child);
                }
            }
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while get directories of the image-type");
        }

        return discoveredDirectories;
    }

    /**
     * Tests if the directory is a panorama directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isImagePanoramaDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        // Names ending in _ortho and the planar-groups folder are rejected before the exact test,
        // so the result is true only for a folder named exactly panorama1.
        if(name.endsWith("_ortho")) {
            return false;
        }

        if(name.equals("panorama_planargroups")) {
            return false;
        }

        // name = 'panorama1'
        if(name.equals("panorama1")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if the directory is a panorama directory (correct name and is a directory, no exclusions)
     * @param directory
     * @return
     */
    public static boolean isImagePanoramaDirectory2(File directory) {
        // Unlike isImagePanoramaDirectory this variant applies no rejection rules before the
        // panorama1 test.
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        // name = 'panorama1'
        if(name.equals("panorama1")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if the directory is a planar directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isImagePlanarDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        // Accepts planar1 through planar10 exactly: planar0, planar11 and planar01 are all
        // rejected.
        for(int i=1; i<11; i++) {
            if(name.equals("planar"+i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests if the directory is a image group directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isImageGroupDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        if(name.equals("panorama_planargroups")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if the directory is a point-cloud directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isPointCloudDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        if(name.equals("pointcloud")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if the directory is a DTM directory
     * @param directory
     * @return
     */
    public static boolean isDtmDirectory(File directory) {
        // Delegates entirely to DemUtils; no name or existence check is done here.
        return DemUtils.isDtmDirectory(directory);
    }

    /**
     * Tests if a GPR directory is detected
     * @param directory
     * @return
     */
    public static boolean isGprDirectory(File directory) {
        // Delegates entirely to UndergroundUtil; no name or existence check is done here.
        return UndergroundUtil.isGprDirectory(directory);
    }

    /**
     * Tests if the directory is an envelope directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isEnvelopeDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        if(name.equals("envelope")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if the directory is a trajectory directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isTrajectoryDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        // Only the exact name trajectory matches; trajectory_simplified is recognised by the next
        // method instead.
        if(name.equals("trajectory")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if the directory is a simplified trajectory directory (correct name and is a directory)
     * @param directory
     * @return
     */
    public static boolean isSimplifiedTrajectoryDirectory(File directory) {
        if(directory==null) {
            return false;
        }

        if(!directory.isDirectory()) {
            return false;
        }

        String name = directory.getName();

        if(name.equals("trajectory_simplified")) {
            return true;
        }

        return false;
    }

    /**
     * Write the created image sub-directories
     * @param baseDirectory
     * @param parentToOriginDirectoryNameMap Map with the parent name as key and the original name as value
     */
    public static void writeCreatedImageSubDirectoriesInMetadataDirectory(File baseDirectory, HashMap<String, String> parentToOriginDirectoryNameMap)
            throws Exception {

        // Nothing is written for a null or empty map, so a file left by an earlier call stays in
        // place.
        if(parentToOriginDirectoryNameMap==null || parentToOriginDirectoryNameMap.size()==0) {
            return;
        }

        File metaDataDirectory = MappingUtil.getMetaDataDirectory(baseDirectory);

        if(!metaDataDirectory.exists()) {
            metaDataDirectory.mkdir();
        }

        // create the file for writing

        File file = new File(metaDataDirectory, "created_image_sub_directories.txt");

        // The metadata folder was made above because FileWriter creates no folders; the writer is
        // closed in finally.
        BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsolutePath()));
        try {

        // Get the sorted [map by value]
        TreeMap<String, String> originToParentNameMap = new TreeMap<String, String>();

        // Inverting the map lets the TreeMap sort the lines by original name. If two parent names
        // share one original name only one survives, and which one depends on HashMap iteration
        // order.
        Set<String> keys = parentToOriginDirectoryNameMap.keySet();

        // swapping
        for(String key : keys) {
            originToParentNameMap.put(parentToOriginDirectoryNameMap.get(key), key);
        }

        keys = originToParentNameMap.keySet();

        for(String origin : keys) {
            String parent = originToParentNameMap.get(origin);

            // Each line reads original=parent, so parent cam_a with original IMG_DIR gives
            // IMG_DIR=cam_a; the file is rewritten from scratch on each call.
            bw.write(origin+"="+parent);
            bw.newLine();
        }
        } finally {
        bw.close();
        }
    }

    /**
     * The link file sits beside the project file, named by appending .OrbitCameraLink.ini to what
     * FileSystem.getName returns for the project file with false.
     */
    private static String getOrbitCameraLinkFileName(String dataKeyProjectFileName) {

        return FileSystem.getParentFile(dataKeyProjectFileName)+"/"+
                FileSystem.getName(dataKeyProjectFileName, false)+".OrbitCameraLink.ini";
    }

    /**
     * Get the 'orbit camera link' locations in <path, cameraName> form.
     * @param baseDirectory
     * @param dataKeyProjectFileName
     * @return
     */
    public static HashMap<String, String> getOrbitCameraLinkLocations(File baseDirectory, String dataKeyProjectFileName) {
        // Each property key is a camera folder relative to baseDirectory and its value the linked
        // path; the result maps the path, with backslashes turned into '/', to the camera name
        // MappingFileUtil reads from that folder. Keys with blank values are skipped, and two keys
        // whose paths normalise alike leave only one entry.
        try {
            HashMap<String, String> linkLocations = new HashMap<String, String>();

            if(dataKeyProjectFileName==null) {
                return linkLocations;
            }

            String linkFileName = getOrbitCameraLinkFileName(dataKeyProjectFileName);

            Message.print("MappingUtil", "Check 'OrbitCameraLink' config file : "+linkFileName);

            if(!FileSystem.exists(linkFileName)) {
                return linkLocations;
            }

            Properties linkProperties = Resources.getProperties(linkFileName);
            if(linkProperties==null) {
                return linkLocations;
            }

            Set<Object> keys = linkProperties.keySet();
            for(Object key : keys) {
                String keyStr = key.toString();

                String path = linkProperties.getProperty(keyStr, null);
                if(path==null || path.trim().length()==0) {
                    Message.printWarning("MappingUtil", "No link for camera directory : "+keyStr);
                    continue;
                }

                File cameraDirectory = new File(baseDirectory, keyStr);

                String cameraName = MappingFileUtil.getCameraName(cameraDirectory);

                // Change the backslash to slash
                String dataKeyImageStr = path.replaceAll("\\\\", "/");

                Message.print("MappingUtil", "Add orbit camera link : "+dataKeyImageStr+" --> "+cameraName);

                linkLocations.put(dataKeyImageStr, cameraName);
            }

            return linkLocations;
        } catch(Exception e) {
            // Any error gives an empty map, the same result as when no link file exists.
            Message.printError("MappingUtil", e, "Error while get 'orbit camera link' locations");

            return new HashMap<String, String>();
        }
    }

    /**
     * Get the orbit camera link locations in <path, camera directory name> form.
     * @param baseDirectory
     * @param dataKeyProjectFileName
     * @return
     */
    public static HashMap<String, String> getOrbitCameraLinkLocations2(File baseDirectory, String dataKeyProjectFileName) {
        // Same parsing as getOrbitCameraLinkLocations, but each path maps to the property key
        // itself instead of a camera name, so no camera folder is read.
        try {
            HashMap<String, String> linkLocations = new HashMap<String, String>();

            if(dataKeyProjectFileName==null) {
                return linkLocations;
            }

            String linkFileName = getOrbitCameraLinkFileName(dataKeyProjectFileName);

            Message.print("MappingUtil", "Check 'OrbitCameraLink' config file : "+linkFileName);

            if(!FileSystem.exists(linkFileName)) {
                return linkLocations;
            }

            Properties linkProperties = Resources.getProperties(linkFileName);
            if(linkProperties==null) {
                return linkLocations;
            }

            Set<Object> keys = linkProperties.keySet();
            for(Object key : keys) {
                String keyStr = key.toString();

                String path = linkProperties.getProperty(keyStr, null);
                if(path==null || path.trim().length()==0) {
                    Message.printWarning("MappingUtil", "No link for camera directory : "+keyStr);
                    continue;
                }

                // Change the backslash to slash

                String path2 = path.replaceAll("\\\\", "/");

                Message.print("MappingUtil", "Add orbit camera link : "+path2+" --> "+keyStr);

                linkLocations.put(path2, keyStr);
            }

            return linkLocations;
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while get 'orbit camera link' locations");

            return new HashMap<String, String>();
        }
    }

    /**
     * Get the colorized point cloud file name
     * @param projectFile
     * @return
     */
    public static String getColorizedPointCloudFileName(String projectFile) {

        // Both colorized names point into a pointcloud folder beside the project file.
        return FileSystem.getParentFile(projectFile)+"/pointcloud/point_cloud.colorized.opc";
    }

    /**
     * Get the colorized point cloud attribute file name
     * @param projectFile
     * @return
     */
    public static String getColorizedPointCloudAttributeFileName(String projectFile) {

        return FileSystem.getParentFile(projectFile)+"/pointcloud/point_cloud.colorized.opa";
    }

    /**
     * Get the next original point cloud file name
     * Scanning the point cloud directory to get the next number
     * @param parentDirectory
     * @return
     */
    private static String getNextOriginalPointCloudFileName(File parentDirectory) {
        // Returns the first unused point_cloud.original.n.opc path counting from 1: with .1 and .2
        // present it returns .3. A path that is not a folder gives null.
        if(!parentDirectory.isDirectory()) {
            return null;
        }

        int counter = 1;

        while(true) {
            String fileName = "point_cloud.original."+counter+".opc";

            File file = new File(parentDirectory, fileName);

            if(!FileSystem.exists(file.getPath())) {
                return file.getPath();
            }

            counter++;
        }
    }

    /**
     * The .opc rename must succeed or false is returned with nothing else moved; the .ord and .olg
     * side files are moved only if present, and their rename results are ignored.
     */
    private static boolean renamePointCloudFiles(String originPointCloudFileName, String destinationPointCloudFileName) throws Exception {
        // .opc
        boolean ok = FileSystem.renameFile(originPointCloudFileName, destinationPointCloudFileName);

        if(!ok) {
            return false;
        }

        // .ord
        String fileName = Files.replaceExtension(originPointCloudFileName, "ord");

        if(FileSystem.exists(fileName)) {
            String fileName2 = Files.replaceExtension(destinationPointCloudFileName, "ord");

            FileSystem.renameFile(fileName, fileName2);
        }

        // .olg
        fileName = Files.replaceExtension(originPointCloudFileName, "olg");

        if(FileSystem.exists(fileName)) {
            String fileName2 = Files.replaceExtension(destinationPointCloudFileName, "olg");

            FileSystem.renameFile(fileName, fileName2);
        }

        return true;
    }

    /**
     * Look if the new created point cloud exists in the point cloud directory.
     * If yes, rename the actual point cloud to original and rename the new created point cloud to actual.
     * @param projectFile
     */
    public static void renameNewCreatedColorizedPointCloud(String projectFile) {
        try {

            // Acts only when a colorized cloud exists and a current point_cloud.opc is there to
            // replace; otherwise nothing changes on disk.
            String colorizedPointCloudFileName = MappingUtil.getColorizedPointCloudFileName(projectFile);
            if(!FileSystem.exists(colorizedPointCloudFileName)) {
                // not new created
                return;
            }

            String parent = FileSystem.getParentFile(projectFile);

            // Check if the pointcloud file exists
            String pointCloudFileName = parent + "/pointcloud/point_cloud.opc";
            if(!FileSystem.exists(pointCloudFileName)) {
                // nothing to do
                return;
            }

            // We have a new created point-cloud ...

            // 1) renaming the point_cloud.opc to the next point_cloud.original.<n>.opc name and all the associated files
            File pointCloudDirectory = new File(FileSystem.getParentFile(pointCloudFileName));

            // The current cloud is moved away first so its name is free; if the colorized rename
            // then fails, the current cloud stays under its original.n name.
            String originPointCloudFileName = MappingUtil.getNextOriginalPointCloudFileName(pointCloudDirectory);

            if(!MappingUtil.renamePointCloudFiles(pointCloudFileName, originPointCloudFileName)) {
                // error to rename one of the point-cloud files
                return;
            }

            // 2) now rename the point_cloud.colorized.op? files to point_cloud.op?

            String pointCloudFileName2 = parent + "/pointcloud/point_cloud.opc";

            // The colorized .opc and its side files take over the point_cloud names.
            if(!MappingUtil.renamePointCloudFiles(colorizedPointCloudFileName, pointCloudFileName2)) {
                // error to rename one of the point-cloud files
                return;
            }
        } catch(Exception e) {
            Message.printError("MappingUtil", e, "Error while rename the new created colorized point cloud.");
        }
    }

    /**
     * Check if import/import.ini pixel values are absolute.
     * @param imageTypeDirectory
     * @return the 'absolute' value of annotations/import/import.ini, or returnValue if it can not be found
     */
    public static boolean absolutePixelValues(File imageTypeDirectory, boolean returnValue) throws Exception {
        // Looks for imageTypeDirectory/annotations/import/import.ini.
        File annotationsDirectory = new File(imageTypeDirectory, "annotations");

        File annotationsImportDirectory = new File(annotationsDirectory, "import");

        File annotationFile = new File(annotationsImportDirectory, "import.ini");

        if(!FileSystem.exists(annotationFile.getAbsolutePath())) {
            return returnValue;
        }

        Properties properties = Resources.getProperties(annotationFile.getAbsolutePath());
        if(properties==null) {
            return returnValue;
        }
        String absolutePixelValuesStr = properties.getProperty("absolute", null);

        if(absolutePixelValuesStr==null) {
            return returnValue;
        }

        // returnValue is the answer for a missing file, unreadable properties and a missing
        // absolute key, and it is also passed to Numbers.getBoolean as its fallback.
        return Numbers.getBoolean(absolutePixelValuesStr, returnValue);
    }


}
