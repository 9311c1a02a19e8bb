package com.torvibex.app.ext.consolidation.process2;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImageryConsolidation2;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.orbit.core.dataset.WrapperStreamDataSet;
import com.torvibex.orbit.core.dataset.modify.ClipByArea;
import com.torvibex.orbit.core.dataset.modify.ModificationList;
import com.torvibex.orbit.core.dataset.modify.ModifiedDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.AreaClipProvider2;
import com.torvibex.orbitx.pointcloud.util.GroupReader;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.Area;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Process Mapping Util class
 *
 */
public final class ProcessUtil {

    /** Code : Error */
    public final static Code PROCESS_ERROR = new Code(1, Settings.
                                getLanguage("consolidation.run.error", 
                                    "Process Mapping Resource Error"));
    /** Code : Cancel */
    public final static Code PROCESS_CANCEL = new Code(2, Settings.
                                getLanguage("consolidation.run.cancel", 
                                    "Process Mapping Resource Cancel"));
    
    
    /**
     * Get error status
     * @param message Message
     * @return Error status
     */
    public static Status getErrorStatus(String message) {
        Message.printError("ProcessUtil", message);
        return new Status(PROCESS_ERROR, message);
    }
    
    /**
     * Get error status
     * @param e Exception
     * @param message Message
     * @return Error status
     */
    public static Status getErrorStatus(Exception e, String message) {
        Message.printError("ProcessUtil", e, message);
        return new Status(PROCESS_ERROR, message);
    }
    
    /**
     * Set monitor
     * @param progressMonitor ProgressMonitor
     * @param message Message
     */
    public static void setMonitor(ProgressMonitor progressMonitor, String message) {
        Message.print("ProcessUtil", message);
        if (progressMonitor != null) {
            progressMonitor.setMessage(message);
            // Each new message resets progress to zero, so the bar restarts for every step.
            progressMonitor.position(0.0);
        }
    }
    
    /**
     * Check if the process should cancel
     * @param progressMonitor ProgressMonitor
     * @param statuses StatusList
     * @return true if the process should cancel, else false.
     */
    public static boolean shouldStop(ProgressMonitor progressMonitor, StatusList statuses) {
        if (progressMonitor != null) {
            boolean shouldCancel = progressMonitor.shouldCancel();
            if (shouldCancel) {
                // A cancel status is added only to an empty list, so an error already recorded
                // stays the only entry. The statuses list must not be null once a cancel is
                // requested. A null monitor means the process never stops here.
                if (statuses.size() == 0) {
                    Status status = new Status(ProcessUtil.PROCESS_CANCEL, ""
                            + Settings.getLanguage("consolidation.cancel", "Executing cancelled"));
                    statuses.add(status);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Release a file
     * @param file File
     */
    public static void releaseFile(File file) {
        // Failures, including a null file, are logged and not thrown.
        try {
            if (file.exists()) {
                FileMonitor.releaseFile(file.getPath());
            }
        }
        catch (Exception e) {
            Message.printError("ProcessUtil", e, "Error while release file");
        }
    }

    /**
     * Delete a file and its .ord and .olg files
     * @param file File
     */
    public static void delete3Files(File file) {
        if (file != null && file.exists()) {
            // The file is released before deletion so the monitor does not keep it open. The .ord
            // and .olg companions share the file's path with a changed extension. They are removed
            // even if the main delete fails. A null or missing main file skips them too.
            releaseFile(file);
            file.delete();
            
            File ord = new File(Files.replaceExtension(file.getAbsolutePath(), "ord"));
            if (ord.exists()) {
                ord.delete();
            }
            
            File olg = new File(Files.replaceExtension(file.getAbsolutePath(), "olg"));
            if (olg.exists()) {
                olg.delete();
            }
        }
    }
    
    /**
     * Copy blur configuration file
     * @param source Source Directory
     * @param destination Destination Directory
     * @throws Exception Exception
     */
    private static void copyBlurConfiguration(File source, File destination) throws Exception {
        // The boolean check comes first, and the file is then fetched separately. Nothing is
        // copied when either step finds no configuration.
        boolean hasConfiguration = BlurManager.hasConfigurationBlur(new File[]{source});
        if (hasConfiguration) {
            File f = BlurManager.hasConfigurationBlur(null, source);
            if (f != null) {
                Files.copyFile(f, new File(destination, f.getName()), null);
            }
        }
    }
    
    /**
     * Copy erase configuration file
     * @param source Source Directory
     * @param destination Destination Directory
     * @throws Exception Exception
     */
    private static void copyEraseConfiguration(File source, File destination) throws Exception {
        boolean hasConfiguration = EraseManager.hasConfigurationErase(new File[]{source});
        if (hasConfiguration) {
            File f = EraseManager.hasConfigurationErase(null, source);
            if (f != null) {
                Files.copyFile(f, new File(destination, f.getName()), null);
            }
        }
    }
    
    /**
     * Copy link file
     * @param source Source Directory
     * @param destination Destination Directory
     * @throws Exception Exception
     */
    private static void copyLinkFile(File source, File destination) throws Exception {
        File linkFileOriginal = MappingUtil.getLinkFile(source);
        if (linkFileOriginal.exists()) {
            File linkFileProcess = MappingUtil.getLinkFile(destination);
            // Any existing link file at the destination is deleted first, so the copy replaces it.
            if (linkFileProcess.exists()) {
                linkFileProcess.delete();
            }
            Message.print("ProcessUtil", "Copy link.ini : '" + linkFileOriginal.getAbsolutePath() + "' to '" + linkFileProcess.getAbsolutePath() + "'");
            Files.copyFile(linkFileOriginal, linkFileProcess, null);
        }
    }
    
    /**
     * Create 'original' and 'processed' directories
     * @param move Move?
     * @param panoramaDirectory Panorama directory
     * @param panoramaOutputDirectory Panorama output directory
     * @param properties Properties
     * @param copyConfiguration Copy configuration? (blur and erase)
     * @param copyLinkFile Copy link file?
     */
    public static void createOriginalAndProcessedDirectories(boolean move, File panoramaDirectory, File panoramaOutputDirectory, Properties properties, boolean copyConfiguration, boolean copyLinkFile) {
        // One exception ends the whole method, so a failure in 'original' also skips 'processed'.
        // It is logged, not thrown.
        try {
            boolean createImageSubDirs = ConsolidationParameters.getCreateImageSubDirs(properties);
            Message.print("ProcessUtil", "Create image sub directories : " + createImageSubDirs);
            
            boolean imageOriginal = ConsolidationParameters.getImageOriginal(properties);
            Message.print("ProcessUtil", "Copy original images? " + imageOriginal);
            
            boolean imageProcess = ConsolidationParameters.getImageProcessed(properties);
            Message.print("ProcessUtil", "Copy processed images? " + imageProcess);
            
            // directory 'original'
            File originalSourceDirectory = new File(panoramaDirectory, "original");
            // Only existing source directories are mirrored. mkdir creates a single level, so
            // panoramaOutputDirectory must already exist.
            if(originalSourceDirectory.exists()) {
                File originalDestinationDirectory = new File(panoramaOutputDirectory, "original");
                originalDestinationDirectory.mkdir();
                if (copyConfiguration) {
                    copyBlurConfiguration(originalSourceDirectory, originalDestinationDirectory);
                }
                if (copyConfiguration) {
                    copyEraseConfiguration(originalSourceDirectory, originalDestinationDirectory);
                }
                // The link file is copied only when copying rather than moving, when it is wanted,
                // when that image kind is selected, and when images are not placed into
                // sub-directories.
                if (!move && copyLinkFile && imageOriginal && !createImageSubDirs) {
                    copyLinkFile(originalSourceDirectory, originalDestinationDirectory);
                }
            }
            
            // directory 'processed'
            File processSourceDirectory = new File(panoramaDirectory, "processed");
            if(processSourceDirectory.exists()) {
                File processDestinationDirectory = new File(panoramaOutputDirectory, "processed");
                processDestinationDirectory.mkdir();
                if (copyConfiguration) {
                    copyBlurConfiguration(processSourceDirectory, processDestinationDirectory);
                }
                if (copyConfiguration) {
                    copyEraseConfiguration(processSourceDirectory, processDestinationDirectory);
                }
                if (!move && copyLinkFile && imageProcess && !createImageSubDirs) {
                    copyLinkFile(processSourceDirectory, processDestinationDirectory);
                }
            }
        }
        catch (Exception e) {
            Message.printError("ProcessUtil", e, "Create original and processed directories.");
        }
    }
    
    /**
     * Copy ord and olg files
     * @param imageFile Image File
     * @param source Source Directory
     * @param destination Destination Directory
     */
    public static void copyOrdAndOlgFiles(String imageFile, File source, File destination) {
        try {
            // The base name runs up to the first dot, so "pano.0001.jpg" looks for "pano.ord" and
            // "pano.olg". A name without a dot makes substring throw, which is logged, and nothing
            // is copied.
            int index = imageFile.indexOf(".");
            String name = imageFile.substring(0, index);
            
            File ordOriginal = new File(source, name + ".ord");
            if (ordOriginal.exists()) {
                Files.copyFile(ordOriginal, new File(destination, name + ".ord"), null);
            }
            
            File olgOriginal = new File(source, name + ".olg");
            if (olgOriginal.exists()) {
                Files.copyFile(olgOriginal, new File(destination, name + ".olg"), null);
            }
        }
        catch (Exception e) {
            Message.printError("ProcessUtil", e, "Copy ord and olg files.");
        }
    }
    
    /**
     * Get panorama run directories
     * @param panoramaDirectory Sub Panorama Directory
     * @param checkFile If true, check if file "locations.ovt" exists
     * @return Run directories
     */
    public static ArrayList<File> getRunPanoramaDirectories(File panoramaDirectory, boolean checkFile) {
        ArrayList<File> runPanoramaDirectories = new ArrayList<File>();
        // panoramaDirectory must be an existing, readable directory. Otherwise listFiles returns
        // null and the loop throws NullPointerException.
        File[] children = panoramaDirectory.listFiles();
        for (int i=0; i<children.length; i++) {
            File child = children[i];
            boolean ok = MappingUtil.isImagePanoramaDirectory(child);
            if (ok) {
                if (checkFile) {
                    // With checkFile set, only directories holding a file named exactly
                    // "locations.ovt" are kept.
                    boolean yes = containsLocationFile(child);
                    if (yes) {
                        runPanoramaDirectories.add(child);
                    }
                }
                else {
                    runPanoramaDirectories.add(child);
                }
            }
        }
        Message.print("ProcessUtil", "Number of panorama sub-directories : " + runPanoramaDirectories.size());
        return runPanoramaDirectories;
    }
    
    /**
     * Get planar run directories in a panorama run directory
     * @param panoramaDirectory Sub Panorama Directory
     * @param checkFile If true, check if file "locations.ovt" exists
     * @return Planar directories
     */
    public static ArrayList<File> getRunPlanarDirectories(File panoramaDirectory, boolean checkFile) {
        ArrayList<File> runPlanarDirectories = new ArrayList<File>();
        // The same precondition applies: listFiles returns null for a missing directory and the
        // loop then throws.
        File[] children = panoramaDirectory.listFiles();
        for (int i=0; i<children.length; i++) {
            File child = children[i];
            boolean ok = MappingUtil.isImagePlanarDirectory(child);
            if (ok) {
                if (checkFile) {
                    boolean yes = containsLocationFile(child);
                    if (yes) {
                        runPlanarDirectories.add(child);
                    }
                }
                else {
                    runPlanarDirectories.add(child);
                }
            }
        }
        Message.print("ProcessUtil", "Number of planar sub-directories : " + runPlanarDirectories.size());
        return runPlanarDirectories;
    }
    
    /**
     * Delete all files with prefix
     * @param directory Directory
     * @param prefix Prefix
     * @throws Exception Exception
     */
    public static void deleteAllFilesWithPrefix(File directory, String prefix) throws Exception {
        if (directory.exists()) {
            File[] children = directory.listFiles();
            for (int i=0; i<children.length; i++) {
                File child = children[i];
                // Only files directly inside the directory are deleted. Sub-directories and their
                // contents are left alone. Failed deletes are ignored.
                if (!child.isDirectory()) {
                    String name = child.getName();
                    if (name.startsWith(prefix)) {
                        child.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Get opc file in run directory
     * @param runDirectory Run Directory
     * @return .opc file
     * @throws Exception Exception
     */
    public static File getRunOpcFile(File runDirectory) throws Exception {
        File opcFile = null;
        if (!runDirectory.exists()) {
            return null;
        }
        File[] children = runDirectory.listFiles();
        for (int i=0; i<children.length; i++) {
            File child = children[i];
            String path = child.getPath();
            // The first ".opc" file in listFiles order is taken. That order is not specified, so
            // with several matches the choice is arbitrary. The match is case-sensitive. Null is
            // returned when there is none.
            if (path.endsWith(".opc")) {
                opcFile = child;
                break;
            }
        }
        return opcFile;
    }
    
    /**
     * Write point cloud write options to file (.write.options.ini)
     * @param opcFile .opc file
     * @param properties Properties
     * @throws Exception Exception
     */
    public static void writePointcloudWriteOptionsFiles(File opcFile, Properties properties) throws Exception {
        String[] basename = Files.split3(opcFile.getPath());
        String writeOptionsPath = basename[1] + ".write.options.ini";
        File ptsWriteOptionsFile = new File(opcFile.getParentFile(), writeOptionsPath);
        // Any existing options file is deleted first, so the given properties replace it rather
        // than merge into it. The file sits beside the .opc, named from the second part of split3
        // plus ".write.options.ini".
        if(ptsWriteOptionsFile.exists()) {
            ptsWriteOptionsFile.delete();
        }
        Resources.setProperties(ptsWriteOptionsFile.getPath(), properties, "Orbit Write Options");
    }
    
    /**
     * Write photo images to a Project
     * @param firstPass First pass?
     * @param projectDestination Output Project
     * @param projectSource Input Project
     * @param properties Properties
     * @param prefixes Prefixes
     * @param monitor Progress monitor
     * @throws Exception Exception
     */
    public static void writePhotoImages(boolean firstPass, Project projectDestination, Project projectSource, Properties properties, HashMap<String, String> prefixes, ProgressMonitor monitor) throws Exception {
        boolean imageOriginal = ConsolidationParameters.getImageOriginal(properties);
        Message.print("ProcessUtil", "Copy/move original images? " + imageOriginal);
        String imageOriginalType = ConsolidationParameters.getImageOriginalType(properties);
        Message.print("ProcessUtil", "Original type : " + imageOriginalType);
        
        boolean imageProcessed = ConsolidationParameters.getImageProcessed(properties);
        Message.print("ProcessUtil", "Copy/move processed images? " + imageProcessed);
        String imageProcessedType = ConsolidationParameters.getImageProcessedType(properties);
        Message.print("ProcessUtil", "Processed type : " + imageProcessedType);
        
        boolean createImageSubDirs = ConsolidationParameters.getCreateImageSubDirs(properties);
        Message.print("ProcessUtil", "Create image sub directories : " + createImageSubDirs);
        
        // original images
        if (imageOriginal) {
            // Only "copy" and "move" are acted on. Any other type leaves that image kind
            // untouched. The last boolean passed is true for copy and false for move.
            if (imageOriginalType.equals("copy")) {
                ProcessImageUtil.copyPhotoImages(firstPass, projectSource, projectDestination, prefixes, true, false, createImageSubDirs, true, monitor);
            }
            else if (imageOriginalType.equals("move")) {
                ProcessImageUtil.copyPhotoImages(firstPass, projectSource, projectDestination, prefixes, true, false, createImageSubDirs, false, monitor);
            }
        }
        
        // processed images
        if (imageProcessed) {
            if (imageProcessedType.equals("copy")) {
                ProcessImageUtil.copyPhotoImages(firstPass, projectSource, projectDestination, prefixes, false, true, createImageSubDirs, true, monitor);
            }
            else if (imageProcessedType.equals("move")) {
                ProcessImageUtil.copyPhotoImages(firstPass, projectSource, projectDestination, prefixes, false, true, createImageSubDirs, false, monitor);
            }
        }
    }
    
    /**
     * Write photo images to a Project
     * @param firstPass First pass?
     * @param projectDestination Output Project
     * @param projectSources Input Projects
     * @param properties Properties
     * @param prefixes Prefixes
     * @param monitor Progress monitor
     * @throws Exception Exception
     */
    public static void writePhotoImages(boolean firstPass, Project projectDestination, ArrayList<Project> projectSources, Properties properties, HashMap<String, String> prefixes, ProgressMonitor monitor) throws Exception {
        Message.print("ProcessUtil", "Write images with " + projectSources.size() + " source Mapping Resources");
        // Every source is written into the same destination project, in list order.
        for(int i=0; i<projectSources.size(); i++) {
            Project projectSource = projectSources.get(i);
            writePhotoImages(firstPass, projectDestination, projectSource, properties, prefixes, monitor);
        }
    }
    
    /**
     * Optimize imagery
     * @param projectDestinationPano Output Project
     * @param projectSources Input Projects
     * @param properties Properties
     * @param processProperties Specified properties
     * @param statuses Specified statuses
     * @param prefixes Prefixes
     * @param monitor Progress monitor
     * @param imageProcessDirectory Panorama (Image Process) directory name
     * @throws Exception Exception
     */
    public static void optimizeImagery(Project projectDestinationPano, ArrayList<Project> projectSources, Properties properties, Properties processProperties, StatusList statuses, HashMap<String, String> prefixes, ProgressMonitor monitor, String imageProcessDirectory) throws Exception {
        Message.print("ProcessUtil", "Optimize images with " + projectSources.size() + " source Mapping Resources");
        for(int i=0; i<projectSources.size(); i++) {
            Project projectSourcePano = projectSources.get(i);
            optimizeImagery(projectDestinationPano, projectSourcePano, properties, processProperties, statuses, prefixes, monitor, imageProcessDirectory);
        }
    }
    
    /**
     * Check the extension of a file
     * @param file File
     * @param extension Extension
     * @return File with extension
     */
    public static File checkExtension(File file, String extension) {
        // No file is renamed on disk. The same File is returned when it already has the extension;
        // otherwise a new File with the extension replaced is returned.
        if (Files.hasExtension(file.getPath(), extension)) {
            return file;
        }
        else {
            return new File(Files.replaceExtension(file.getPath(), extension));
        }
    }
    
    /**
     * Check if the directory contains a location file
     * @param directory Directory
     * @return True if contains a location file, else false
     */
    private static boolean containsLocationFile(File directory) {
        // The name match is exact and case-sensitive. A directory that cannot be listed makes
        // listFiles return null, and the loop throws.
        File[] children = directory.listFiles();
        for (int i=0; i<children.length; i++) {
            File child = children[i];
            if (child.isFile()) {
                String name = child.getName();
                if (name.equals("locations.ovt")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Add location file to HashMap, keyed by the directory name
     * @param panoramaDirectory Panorama (Image Process) directory
     * @param locationFileMap HashMap
     */
    public static void addLocationFile(File panoramaDirectory, HashMap<String, ArrayList<File>> locationFileMap) {
        File f = new File(panoramaDirectory, "locations.ovt");
        if (f.exists()) {
            Message.print("ProcessUtil", "Add location file : " + f.getPath());
            // The key is only the directory's name, so same-named directories under different
            // parents add to one list.
            String key = panoramaDirectory.getName();
            ArrayList<File> list = locationFileMap.get(key);
            if (list == null) {
                list = new ArrayList<File>();
                list.add(f);
                locationFileMap.put(key, list);
            }
            else {
                list.add(f);
            }
        }
    }

    /**
     * Check prefix
     * @param number Number
     * @return Prefix
     */
    public static String checkPrefix(int number) {
        // The number is shifted by one and zero-padded to three digits, so 0 gives "001", 9 gives
        // "010" and 99 gives "100". When number + 1 is 1000 or more, no branch matches and null is
        // returned.
        int numberTmp = number + 1;
        
        String prefix = null;
        if (numberTmp < 10) {
            prefix = "00" + numberTmp;
        }
        else if (numberTmp < 100) {
            prefix = "0" + numberTmp;
        }
        else if (numberTmp < 1000) {
            prefix = "" + numberTmp;
        }
        return prefix;
    }

    /**
     * Change the extensions of a vector file
     * @param file File
     * @param properties Properties
     * @param delete If false, the source file is deleted after conversion
     * @throws Exception Exception
     */
    public static void changeVectorExtension(File file, Properties properties, boolean delete) throws Exception {
        String vectorFormat = ConsolidationParameters.getVectorFormat(properties);
        if (file.exists() && !Files.hasExtension(file.getPath(), vectorFormat)) {
            I_DataSet datasetFrom = OrbitClientFactory.openDataSet(file.getPath());
            File destinationFile = new File(Files.replaceExtension(file.getPath(), vectorFormat));
            Message.print("ProcessUtil", "Creating new dataset '" + destinationFile.getPath() + "'");
            StatusList statuses;
            try {
                statuses = OrbitClientFactory.writeDataSet(destinationFile.getPath(), datasetFrom);
            }
            finally {
                // The source dataset is closed and then released before the delete, since an open
                // handle can keep the file from being removed.
                datasetFrom.close();
            }
            if (statuses.size() == 0) {
                Message.print("ProcessUtil", "Creating new dataset is successfully");
            }
            else {
                Message.print("ProcessUtil", "Error while creating new dataset");
            }
            
            // The source is deleted when delete is false and the write reported no errors.
            if (!delete && statuses.size() == 0) {
                Message.print("ProcessUtil", "Delete ovt/ovf file : " + file.getPath());
                FileMonitor.releaseFile(file.getPath());
                boolean deleted = FileSystem.deleteFile(file.getPath());
                Message.print("ProcessUtil", "Deleted? " + deleted);
            }
        }
    }
    
    /**
     * Optimize imagery
     * @param projectDestinationPano Destination Project Mapping Resource
     * @param projectSourcePano Source Project Mapping Resource
     * @param properties Properties
     * @param processProperties Specified properties for imagery process
     * @param statuses Specified statuses list
     * @param prefixes Prefixes used if we create sub-directories for images
     * @param monitor ProgressMonitor
     * @param imageProcessDirectory Panorama (Image Process) directory name
     * @throws Exception Exception
     */
    public static void optimizeImagery(Project projectDestinationPano, Project projectSourcePano, Properties properties, Properties processProperties, StatusList statuses, HashMap<String, String> prefixes, ProgressMonitor monitor, String imageProcessDirectory) throws Exception {
        boolean imageOptimize = ConsolidationParameters.getImageOptimize(properties);
        Message.print("ProcessUtil", "Optimize imagery is selected? " + imageOptimize);
        if (imageOptimize) {
            boolean imageProcessedBlurring = ConsolidationParameters.getImageProcessedBlurring(properties);
            ProcessUtil.setMonitor(monitor, "Optimize imagery (apply blurring = " + imageProcessedBlurring + ")");
            // Quality defaults to 90 when the property is missing or cannot be read as an integer.
            int quality = Numbers.getInteger(processProperties.getProperty("quality"), 90);
            // A new StatusList is passed as the first list, so nothing added to it reaches the
            // caller.
            ProcessImageryConsolidation2.processAll(projectDestinationPano, projectSourcePano, new StatusList(), statuses, monitor, imageProcessedBlurring, imageProcessDirectory, quality, processProperties, prefixes);
            // Errors from processing are logged and then cleared. After this call the caller's
            // list is empty, and optimisation failures do not stop later steps.
            if (statuses.size() != 0) {
                Message.printError("ProcessUtil", "Error while optimize imagery : " + statuses.size() + " error(s)");
                statuses.clear();
            }
        }
    }

    /**
     * Create sub-directories for images
     * @param file Vector file
     * @param prefixes Prefixes
     * @param projectSources Project sources
     * @param dataset DataSet
     * @return Models
     */
    public static Model[] createImageSubDirs(File file, HashMap<String, String> prefixes, ArrayList<Project> projectSources, I_DataSet dataset) {
        try {
            Model[] models = dataset.getModels();
            
            File vectorDirectory = file.getParentFile();
            File panoramaDirectory = vectorDirectory.getParentFile();
            String panoramaDirectoryName = panoramaDirectory.getName();
            // The prefix is looked up by the name of the grandparent directory of the vector file.
            // This assumes a layout of panorama directory, then vector directory, then file. When
            // no prefix is found, the models are returned unchanged.
            String prefix = prefixes.get(panoramaDirectoryName);
            Message.print("ProcessUtil", "- Create image sub directories with name : " + prefix);
            
            if (prefix != null) {
                for(int i=0; i<projectSources.size(); i++) {
                    Project projectSource = projectSources.get(i);
                    File ptsDirectory = projectSource.getProjectDirectory();
                    String directoryName = ptsDirectory.getName();
                    // Attributes are rewritten only when a source project directory has the same
                    // name as that panorama directory.
                    if (directoryName.equals(panoramaDirectoryName)) {
                        Message.print("ProcessUtil", "We can update the columns '" + PhotoAttributes.PHOTO_ID.getName() + "' and '" + PhotoAttributes.FILE_NAME.getName() + "'");
                        for (int j = 0; j < models.length; j++) {
                            Model model = models[j];
                            ModelDefinition definition = model.getDefinition();
                            AttributeSetDefinition attributeSetDefinition = definition.findAttributeSet("Attributes");
                            if (attributeSetDefinition != null) {
                                int objectCount = model.getObjectCount();
                                Message.print("ProcessUtil", "Number of objects to update : " + objectCount);
                                for (int k = 0; k < objectCount; k++) {
                                    SpatialInformationObject object = model.getObject(k);
                                    for (int l = 0; l < object.getAttributeSetCount(); l++) {
                                        AttributeSet currentAttributeSet = object.getAttributeSetAt(l);
                                        // PHOTO_ID
                                        Object oPhotoId = currentAttributeSet.getObject(object, attributeSetDefinition, PhotoAttributes.PHOTO_ID.getName(), null);
                                        if (oPhotoId != null) {
                                            // Ids and file names get the prefix. For example,
                                            // prefix "001" turns photo id 17 into "001_17" and
                                            // file name "img.jpg" into "001/img.jpg". The changes
                                            // are made on the loaded models only; the caller has
                                            // to write them out.
                                            currentAttributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(PhotoAttributes.PHOTO_ID.getName()), prefix + "_" + oPhotoId);
                                        }
                                        else {
                                            Message.printWarning("ProcessUtil", "Can't change '" + PhotoAttributes.PHOTO_ID.getName() + "'");
                                        }
                                        // FILE_NAME
                                        Object oFileName = currentAttributeSet.getObject(object, attributeSetDefinition, PhotoAttributes.FILE_NAME.getName(), null);
                                        if (oFileName != null) {
                                            currentAttributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(PhotoAttributes.FILE_NAME.getName()), prefix + "/" + oFileName);
                                        }
                                        else {
                                            Message.printWarning("ProcessUtil", "Can't change '" + PhotoAttributes.FILE_NAME.getName() + "'");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return models;
        }
        catch(Exception e) {
            // Any failure returns null rather than the partly updated models.
            Message.printError("ProcessUtil", e, "Error while create image sub dirs.");
            return null;
        }
    }

    /**
     * Clipping dataset file
     * @param file Dataset file
     * @param clipCRS Clipping source CRS
     * @param spatialArea Clipping spatial area
     * @param monitor ProgressMonitor
     */
    public static void clippingDataSetFile(File file, String clipCRS, SpatialArea spatialArea, ProgressMonitor monitor) {
        File renamed = null;
        try {
            if (!file.exists()) {
                return;
            }
            if (clipCRS == null) {
                Message.print("ProcessUtil", "Clipping CRS is 'null'");
                return;
            }
            // The file is released before the rename, so that the file monitor does not keep a
            // hold on the path being moved.
            releaseFile(file);
            
            String path = file.getPath();
            Message.print("ProcessUtil", "Clipping dataset file '" + path + "' with CRS '" + clipCRS + "'");
            
            String[] split = Files.split3(path);
            // The source is renamed to a "memory_" name so that the original path is free to
            // receive the clipped output. Reading then comes from the renamed file and writing
            // goes back to the first path.
            String newPath = split[0] + "/memory_" + split[1] + split[2];
            File newFile = new File(newPath);
            Message.print("ProcessUtil", "Rename file '" + file.getPath() + "' to '" + newFile.getPath() + "'");
            boolean renameTo = file.renameTo(newFile);
            // A failed rename returns before anything is opened or written, so the dataset is left
            // as it was under its own name.
            if (!renameTo) {
                Message.printError("ProcessUtil", "Can't rename source file");
                return;
            }
            renamed = newFile;
            
            SpatialArea area = null;
            String formattedCRS = "4326";
            // When clipCRS differs from "4326", the area is transformed between "4326" and
            // clipCRS. Otherwise a copy is used. In both cases ClipByArea gets an object built
            // from spatialArea, never spatialArea itself.
            if (!clipCRS.equals(formattedCRS)) {
                area = spatialArea.transformCRS(formattedCRS, clipCRS);
            }
            else {
                area = spatialArea.copy();
            }
            ClipByArea modification = new ClipByArea(area);
            
            ModificationList modifications = new ModificationList();
            modifications.add(modification);
            
            I_DataSet modelWrapperBis = OrbitClientFactory.openDataSet(newFile.getPath());
            StatusList statuses;
            try {
                ModifiedDataSet modifiedDataSet = new ModifiedDataSet(modelWrapperBis, modifications);
                statuses = OrbitClientFactory.writeDataSet(path, new WrapperStreamDataSet(modifiedDataSet));
            }
            finally {
                modelWrapperBis.close();
            }
            if (statuses.size() == 0) {
                Message.print("ProcessUtil", "Creating clipping dataset is successfully");
            }
            else {
                Message.printError("ProcessUtil", "Error while creating clipping dataset");
            }
            // The renamed source is removed only after a successful write. After a failed write,
            // the output is removed and the source is renamed back to the original path.
            if (statuses.size() != 0) {
                restoreFile(newFile, file);
            }
            else if (newFile.exists()) {
                newFile.delete();
            }
        }
        catch(Exception e) {
            Message.printError("ProcessUtil", e, "Error while clipping dataset file");
            if (renamed != null && renamed.exists()) {
                restoreFile(renamed, file);
            }
        }
        
    }
    
    /**
     * Rename a renamed source back to its original path
     * @param renamed Renamed source file
     * @param file Original file
     */
    private static void restoreFile(File renamed, File file) {
        releaseFile(file);
        if (file.exists()) {
            file.delete();
        }
        boolean restored = renamed.renameTo(file);
        Message.print("ProcessUtil", "Restore file '" + renamed.getPath() + "'? " + restored);
    }
    
    /**
     * Get group reader
     * @param fileNames File names
     * @return Group reader
     */
    public static GroupReader getGroupReader(String[] fileNames) {
        try {
            // Null or empty input and any construction failure all give null, so callers must
            // check the result.
            if (fileNames == null || fileNames.length == 0) {
                return null;
            }
            GroupReader gr = new GroupReader(fileNames);
            return gr;
        }
        catch(Exception e) {
            Message.printError("ProcessUtil", e, "Error while get group reader");
            return null;
        }
    }
    
    /**
     * Get clipping point cloud provider
     * @param groupReader GroupReader
     * @param clipCRS Clipping source CRS
     * @param spatialArea Clipping spatial area
     * @return PointCloudProvider
     */
    public static PointCloudProvider getClippingPointCloudProvider(GroupReader groupReader, String clipCRS, SpatialArea spatialArea) {
        // A null reader gives null before any clipping work is done.
        if (groupReader == null) {
            return null;
        }
        
        try {
            SpatialObject area = null;
            String formattedCRS = "4326";
            // A null clipCRS throws here, is caught, and gives null.
            if (!clipCRS.equals(formattedCRS)) {
                area = spatialArea.transformCRS(formattedCRS, clipCRS);
            }
            else {
                area = spatialArea.copy();
            }
            // The clipping shape is taken from the area's path as a java.awt.geom.Area. clipCRS is
            // passed to the provider twice.
            Area a = new Area(area.getPath());
            AreaClipProvider2 acp = new AreaClipProvider2(clipCRS, groupReader, clipCRS, a);
            return acp;
        }
        catch(Exception e) {
            Message.printError("ProcessUtil", e, "Error while get clipping point cloud provider");
            return null;
        }
    }
}
