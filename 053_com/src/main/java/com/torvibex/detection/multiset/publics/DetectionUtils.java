package com.torvibex.detection.multiset.publics;

import com.torvibex.detection.multiset.MultisetServiceAdvanced;
import com.torvibex.detection.multiset.MultisetServiceSimplified;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.username.DataSetUserName;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Some utility methods used by the services.
 */
public final class DetectionUtils {

    /**
     * Release (remove) a file.
     *
     * @param file File.
     */
    private static void releaseFile(File file) {
        // Only existing files are released. Failures are logged and swallowed so callers can go
        // on.
        try {
            if (file.exists()) {
                FileMonitor.releaseFile(file.getPath());
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e,
                    "Error while release file");
        }
    }

    /**
     * Release (remove) the project files which in a directory and with defined
     * exztension.
     *
     * @param directory Directory.
     * @param extension Filename extension.
     */
    private static void releaseFilesWithExtension(File directory, String extension) {
        File file;
        // The pattern is "*" plus the extension, e.g. '*.ops'. Entries that are not regular files
        // are skipped below.
        String[] fileNames = Files.listFiles(directory, "*" + extension, true);
        for (int i = 0; i < fileNames.length; i++) {
            file = new File(fileNames[i]);
            if (file.isFile()) {
                DetectionUtils.releaseFile(file);
            }
        }
    }

    /**
     * Release (remove) the project files in defined directory.
     *
     * @param directory Directory.
     */
    public static void releaseDirectory(File directory) {
        // A null directory is ignored.
        if (directory == null) {
            return;
        }

        // Release .ops files in directory.
        DetectionUtils.releaseFilesWithExtension(directory, ".ops"); //NOI18N
        // Release .opa files in directory.
        DetectionUtils.releaseFilesWithExtension(directory, ".opa"); //NOI18N
        // Release .omi files in directory.
        DetectionUtils.releaseFilesWithExtension(directory, ".omi"); //NOI18N
    }

    /**
     * Release and delete a file.
     *
     * @param file File.
     * @return True if succeeded, otherwise false.
     */
    public static boolean deleteFile(File file) {
        // Null returns false without touching the file system. A failed release is logged and the
        // delete still runs.
        if (file == null) {
            return false;
        }

        // Release file.
        DetectionUtils.releaseFile(file);

        // Delete the file.
        return file.delete();
    }

    /**
     * Delete data set files.
     *
     * @param datasetFile Data set file.
     */
    public static void deleteFiles(File datasetFile) {
        // datasetFile must not be null. Companion files share the base name: 'C:\data\Points.ovf'
        // also removes 'Points.ord', 'Points.olg' and 'Points.osl'.
        String path = datasetFile.getAbsolutePath();
        File file;

        // Delete data set file.
        if (datasetFile.exists()) {
            // Delete results are ignored here and below, so a file that cannot be deleted stays
            // without notice.
            datasetFile.delete();
        }

        // Check whether file with extension 'ord' exists.
        file = new File(Files.replaceExtension(path, "ord"));

        // Delete file with extension 'ord'.
        if (file.exists()) {
            file.delete();
        }

        // Check whether file with extension 'olg' exists.
        file = new File(Files.replaceExtension(path, "olg"));

        // Delete file with extension 'olg'.
        if (file.exists()) {
            file.delete();
        }

        // Check whether file with extension 'osl' exists.
        file = new File(Files.replaceExtension(path, "osl"));

        // Delete file with extension 'osl'.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Delete the project directory.
     *
     * @param directory Project directory.
     */
    public static void deleteProjectDirectory(File directory) {
        if (directory == null) {
            return;
        }
        try {
            // Files are released before the recursive delete. Any failure is logged and not
            // thrown.
            Message.print("DetectionUtils",
                    "Delete the project directory : "
                            + directory.getAbsolutePath());
            // Release files in project directory.
            DetectionUtils.releaseDirectory(directory);
            // Delete the project directory.
            Files.deleteFile(directory, true);
        } catch (Exception e) {
            Message.printError("DetectionUtils", e,
                    "Error while delete the project directory");
        }
    }

    /**
     * Clear the work files in analyze directory.
     *
     * @param analyzeDirectory Analyze directory.
     */
    public static void clearAnalyzeDirectory(File analyzeDirectory) {
        try {
            File file;
            Message.print("DetectionUtils",
                    "Clear the analyze directory : "
                            + analyzeDirectory.getAbsolutePath());

            // listFiles returns null when the path is not a directory or cannot be read. The
            // resulting exception is caught and logged below, as is a null analyzeDirectory.
            File[] files = analyzeDirectory.listFiles();
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                if (file.isFile()) {
                    FileMonitor.releaseFile(file.getPath());
                    // Delete the file.
                    boolean success = file.delete();
                    // An undeletable file only warns and the loop continues, unlike
                    // removeFilesInDirectory, which stops at the first one.
                    if (!success) {
                        Message.printWarning("DetectionUtils",
                                "Unable to delete file '"
                                        + file.getPath() + "'");
                    }
                } else if (file.isDirectory()) {
                    // Release the files in the sub-directory.
                    DetectionUtils.releaseDirectory(file);
                    // Delete the sub-directory.
                    Files.deleteFile(file, true);
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e,
                    "Error while clear the files in the analyze directory");
        }
    }

    /**
     * Remove files from project directory/sub directory.
     *
     * @param projectDirectory Project directory.
     */
    public static void removeFilesInDirectory(File projectDirectory) {
        if (projectDirectory == null) {
            return;
        }
        try {
            File file;
            Message.print("DetectionUtils",
                    "Remove the files in directory '"
                            + projectDirectory.getName() + "'");
            // A missing directory warns and returns before anything is listed.
            if (!projectDirectory.exists()) {
                Message.printWarning("DetectionUtils",
                        "Directory '" + projectDirectory.getPath()
                                + "' not exists!");
                return;
            }

            File[] fileList = projectDirectory.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                file = fileList[i];
                if (file.isFile()) {
                    FileMonitor.releaseFile(file.getPath());
                    boolean success = file.delete();
                    if (!success) {
                        // Throwing ends the loop, so the remaining entries stay in place. The
                        // catch below only logs it.
                        throw new RuntimeException("DetectionUtils : "
                                + "Unable to delete file '" + file.getPath()
                                + "'");
                    }
                } else if (file.isDirectory()) {
                    // Sub-directories are released first, then deleted recursively.
                    DetectionUtils.releaseDirectory(file);
                    Files.deleteFile(file, true);
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while remove "
                            + "the files in the '"
                            + projectDirectory.getName() + "' directory");
        }
    }

    /**
     * Copy the data set description to new storage-location.
     *
     * @param sourceFilename Source filename, complete path!
     * @param targetFilename Target filename, complete path!
     * @throws Exception
     */
    public static void copyDescription(String sourceFilename,
                                       String targetFilename) throws Exception {
        String sourceName;
        String targetName;
        File source;
        File target;
        // Create description file name.
        sourceName = Files.replaceExtension(sourceFilename, "ord");
        source = new File(sourceName);
        // Only the .ord description is copied, and only when it exists. Copy errors propagate to
        // the caller.
        if (source.exists()) {
            targetName = Files.replaceExtension(targetFilename, "ord");
            target = new File(targetName);
            Files.copyFile(source, target, null);
        }
    }

    /**
     * Create description file.
     *
     * @param filename Filename
     * @param crs      CRS
     * @throws Exception
     */
    public static void createDescription(String filename, String crs)
            throws Exception {
        // The description gets only the CRS: no data type, no user name and an empty model list.
        DataSetDescription description = new DataSetDescription(filename);

        // Set-up CRS.
        description.setCRS(crs);

        // Create the description file.
        ResourceDescriptor.writeFile(filename, description,
                new ModelDefinition[]{});
    }

    /**
     * Save description file in ord-format. Description file includes only meta-information
     * of data set, but not their content.
     *
     * @param isSimplified       If data set belongs to the Reference data, than set 'true', otherwise 'false'.
     * @param extensionDirectory Extension directory.
     * @param filename           Filename (complete path!).
     * @param crs                CRS
     * @param dataType           Descriptor-attribute 'DataType'.
     * @param defaultUserName    Default user name.
     * @param models             Interpretation-models, may be null.
     * @throws Exception
     */
    public static void saveDescriptionFile(boolean isSimplified, String extensionDirectory, String filename, String crs,
                                           String dataType, String defaultUserName, ModelDefinition[] models)
            throws Exception {
        // This stays null unless an extension description with a non-blank display name is found.
        // Null later means defaultUserName is used. If that is null too, no user name is set.
        String userName = null;
        File extFile;

        // The two branches only decide where the user name is looked up. The description written
        // afterwards is built the same way for both.
        if (!isSimplified) {
            // This code is only used for an Advanced-Reference result.
            File tmpFile;
            String nameDir;
            String nameFile;
            String extensionPath;
            String userName2;

            // A null, missing or non-directory extension path is not an error. The user-name
            // lookup is just skipped.
            if ((extensionDirectory != null) && (FileSystem.exists(extensionDirectory))) {
                extFile = new File(extensionDirectory);
                if (extFile.isDirectory()) {
                    // Get e.g. nameDir='Points'
                    tmpFile = new File(filename);
                    // filename must have a parent directory, otherwise getParentFile() returns
                    // null and the method throws.
                    nameDir = tmpFile.getParentFile().getName();
                    // Get nameFile='PTS01'
                    nameFile = tmpFile.getName();
                    // Get extensionPath='C:\...\Points_PTS01.ord'
                    extensionPath = new File(extFile, nameDir + "_" + nameFile).getPath();
                    extensionPath = Files.replaceExtension(extensionPath, "ord");
                    // Does file 'nameDir_nameFile.ord' with a user name exist in extension-directory?
                    if ((tmpFile = new File(extensionPath)).exists()
                            && ((userName2 = DataSetUserName.getDisplayName(tmpFile.getPath())) != null)
                            && (userName2.trim().length() > 0)) {
                        userName = userName2;
                    } else {
                        // Get e.g. extensionPath='C:\...\PTS01.ord'
                        extensionPath = new File(extFile, nameFile).getPath();
                        extensionPath = Files.replaceExtension(extensionPath, "ord");
                        // Does file 'nameFile.ord' available in extension-directory?
                        if ((tmpFile = new File(extensionPath)).exists()) {
                            userName2 = DataSetUserName.getDisplayName(tmpFile.getPath());
                            // A blank display name counts as absent and leaves userName null.
                            if ((userName2 != null) && (userName2.trim().length() > 0)) {
                                userName = userName2;
                            }
                        }
                    }
                }
            }
        } else {
            // The extension files for the Reference data have only one 'level'.
            String projectPath = MultisetServiceSimplified.getProjectFileWithoutCreateDirs(dataType, filename).getPath();

            if ((extensionDirectory != null) && (FileSystem.exists(extensionDirectory))) {
                extFile = new File(extensionDirectory);
                if (extFile.isDirectory()) {
                    // Get description-filename of the project file...
                    String descr = Files.replaceExtension(projectPath, "ord");
                    // Create short filename for description.
                    descr = FileSystem.getName(descr, true);
                    // Now create a path for the extension file
                    descr = new File(extFile, descr).getPath();
                    if (FileSystem.exists(descr)) {
                        String userName2 = DataSetUserName.getDisplayName(descr);
                        if ((userName2 != null) && (userName2.trim().length() != 0)) {
                            userName = userName2;
                        }
                    }
                }
            }
        }

        DataSetDescription description = new DataSetDescription(filename);

        // Set-up CRS.
        description.setCRS(crs);
        // Set-up DataType.
        if (dataType != null) {
            // A null data type leaves the description's data type unset.
            description.setDataType(dataType);
        }

        // Set new user name to data set-desription.
        if (userName != null) {
            // Get user name from extension directory.
            Message.print("DetectionUtils", "Set username '" + userName + " from extension directory '"
                    + extensionDirectory + "'");
            // A name from the extension directory always overrides defaultUserName.
            description.setUserName(userName);
        } else if (defaultUserName != null) {
            // Set default user name
            Message.print("DetectionUtils", "Set default username '" + defaultUserName + "'");
            description.setUserName(defaultUserName);
        }

        // Store interpretation-models in ord-file.
        if (models == null) {
            // ResourceDescriptor.writeFile always receives an array, empty when no models are
            // given.
            models = new ModelDefinition[]{};
        }

        // Create the description file (*.ord).
        ResourceDescriptor.writeFile(filename, description, models);
    }

    /**
     * Return the legend-file.
     *
     * @param file File (e.g. Points.ovf)
     * @return File, e.g. 'Points.olg'
     */
    private static File getLegendFile(File file) {
        // Example: 'Points.ovf' gives 'Points.olg' in the same directory.
        String legendFilename = Files.replaceExtension(file.getPath(), "olg");
        return new File(legendFilename);
    }

    /**
     * Returns a file pointing to the standardized ext file.
     *
     * @param systemName The system associated with the extension directory.
     * @return A directory.
     */
    private static File getExtensionDirectory(String systemName) {
        // Resolves to <SYSTEMPATH>/ext/systemName, where Settings maps <SYSTEMPATH>.
        File root = new File(Settings.getMetaMapping("<SYSTEMPATH>"));
        root = new File(root, "ext");
        return new File(root, systemName);
    }

    /**
     * Copy the files 'Points.olg' and 'Points.osl' from extension directory to target location
     * (e.g. project directory). The file 'Points.osl' will be copied only if it exists.
     *
     * @param sourceFile Source file (*.olg), e.g. C:\..\Points.olg'
     * @param targetFile Target file (*.olg), e.g. D:\results\Legends\Points.olg'
     */
    private static void copyLegendFiles(File sourceFile, File targetFile) {
        File file1;
        File file2;
        String path;
        // Failures are logged and never thrown, so callers cannot tell whether the copy worked.
        try {
            Message.print("DetectionUtils", "Copy source legend file '" + sourceFile.getPath()
                    + "' to target location '" + targetFile.getPath() + "'");
            // If this copy throws, the symbol library below is not copied either.
            Files.copyFile(sourceFile, targetFile, null);
            // Does file "Points.osl" exists?
            path = Files.replaceExtension(sourceFile.getPath(), "osl");
            file1 = new File(path);
            // Yes...
            if (file1.exists()) {
                // The .osl target sits beside the target .olg, e.g.
                // 'D:\results\Legends\Points.osl'.
                path = Files.replaceExtension(targetFile.getPath(), "osl");
                file2 = new File(path);
                Message.print("DetectionUtils", "Copy source symbol-library file '" + file1.getPath()
                        + "' to target location '" + file2.getPath() + "'");
                Files.copyFile(file1, file2, null);
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e,
                    "Error while copy legend file.");
        }
    }

    /**
     * Check the Simplified legend-file and copy it into the project directory if it not exists yet.
     *
     * @param systemName       Name of ORBIT System.
     * @param dataType         Data type.
     * @param projectDirectory Project directory.
     */
    public static void checkLegendFileSimplified(String systemName, String dataType,
                                                 String projectDirectory) {
        if (systemName == null) {
            return;
        }
        // The source legend is <SYSTEMPATH>/ext/systemName plus the short name of the project
        // file's .olg.
        File extensionPath = DetectionUtils.getExtensionDirectory(systemName);
        File projectFile = MultisetServiceSimplified.getProjectFileWithoutCreateDirs(dataType, projectDirectory);
        String filename = Files.replaceExtension(projectFile.getPath(), "olg");
        File file = new File(extensionPath, FileSystem.getName(filename, true));
        File targetLegendFile = DetectionUtils.getLegendFile(new File(projectDirectory));
        if (file.exists() && !targetLegendFile.exists()) {
            // The target legend path is derived from the projectDirectory string itself, not from
            // the project file. The copy runs only when the source exists and the target legend
            // does not exist yet.
            DetectionUtils.copyLegendFiles(file, targetLegendFile);
        }
    }

    /**
     * Check the Advanced legend-files and copy them into the project directory if they not exists yet.
     *
     * @param systemName       Environment.
     * @param dataType         Data type.
     * @param targetDirectory  Target directory.
     * @param legendDataType   Data type used to find a related legend-file.
     */
    public static void checkLegendFilesAdvanced(String systemName, String dataType,
                                                File targetDirectory, String legendDataType) {
        // A null system name gives no extension directory, so nothing is copied.
        if (systemName == null) {
            return;
        }
        File extensionPath = DetectionUtils.getExtensionDirectory(systemName);
        checkLegendFilesAdvanced(extensionPath, dataType, targetDirectory, legendDataType);
    }

    /**
     * Copy the legend-file (*.olg) from the extension directory next to the target file.
     *
     * @param extensionPath File-path of extension directory.
     * @param targetFile    Target file (result-file in project).
     * @param dataType      Data type selected in component UI.
     */
    private static void copyAdvancedLegendFile(File extensionPath, File targetFile, String dataType) {
        File legendFile;
        File[] legendFiles;
        File tmpFile;
        String dirName;
        String filename2;

        // Check whether the legend-file, e.g. 'Points.olg', exists in target directory.
        legendFile = DetectionUtils.getLegendFile(targetFile);
        // An existing target legend is never replaced, so repeated checks keep a legend already in
        // the project.
        if (legendFile.exists()) {
            // If legend-file already exists, then return.
            Message.print("DetectionUtils", "Target legend"
                    + " file '" + legendFile.getPath() + "' already exists");
            return;
        }

        // There are three candidates in priority order. The first one that exists is copied and
        // later ones are ignored.
        legendFiles = new File[3];

        // First prio.: Filename 'dirName_fileName.olg', e.g. Points_PTS01.olg.
        tmpFile = new File(extensionPath, targetFile.getParentFile().getName()
                + "_" + targetFile.getName());
        filename2 = Files.replaceExtension(tmpFile.getPath(), "olg");
        legendFiles[0] = new File(filename2);

        // Second prio.: Filename 'name_dataType.olg'.
        if (dataType != null) {
            String[] names = Files.split3(targetFile.getAbsolutePath());
            dirName = names[1];
            // The name is names[1] from Files.split3 of the absolute target path, then an
            // underscore, dataType and '.olg'.
            filename2 = dirName + "_" + dataType + ".olg";
            tmpFile = new File(extensionPath, filename2);
            legendFiles[1] = tmpFile;
        }

        // Third prio.: Filename 'fileName.olg', e.g. PTS01.olg.
        tmpFile = new File(extensionPath, targetFile.getName());
        filename2 = Files.replaceExtension(tmpFile.getPath(), "olg");
        legendFiles[2] = new File(filename2);

        File legend1 = null;
        for (int i=0; i<legendFiles.length; i++) {
            if ((legendFiles[i] != null) && legendFiles[i].exists()) {
                legend1 = legendFiles[i];
                break;
            }
        }
        // A missing candidate only logs a warning, and the target stays without a legend.
        if (legend1 == null) {
            Message.printWarning("DetectionUtils", "No legend file available on location " + extensionPath);
            return;
        }
        // Use legend-file from extension-directory.
        DetectionUtils.copyLegendFiles(legend1, legendFile);
    }

    /**
     * Check the Advanced legend-files and copy them into the project directory if they not exists yet.
     *
     * @param extensionDirectory  Extension directory.
     * @param dataType            Data type of the result files.
     * @param targetDirectory     Target directory.
     * @param legendDataType      Data type to find related legend-file.
     */
    public static void checkLegendFilesAdvanced(File extensionDirectory, String dataType,
                                                File targetDirectory, String legendDataType) {
        File file;

        // Detected-file in result-directory.
        file = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(dataType, targetDirectory);
        // Each of the six result files gets its own legend check. Missing result files are
        // skipped, and a legend already beside a result file is kept.
        if (file.exists()) {
            copyAdvancedLegendFile(extensionDirectory, file, legendDataType);
        }

        // Candidates-file in result-directory.
        file = MultisetServiceAdvanced.getCandidatesFileWithoutCreateDirs(dataType, targetDirectory);
        if (file.exists()) {
            copyAdvancedLegendFile(extensionDirectory, file, legendDataType);
        }

        // 2D '_accepted'-file in result-directory.
        file = MultisetServiceAdvanced.getOutlines2DFileWithoutCreateDirs(targetDirectory, false);
        if (file.exists()) {
            copyAdvancedLegendFile(extensionDirectory, file, legendDataType);
        }

        // 2D '_rejected'-file in result-directory.
        file = MultisetServiceAdvanced.getOutlines2DFileWithoutCreateDirs(targetDirectory, true);
        if (file.exists()) {
            copyAdvancedLegendFile(extensionDirectory, file, legendDataType);
        }

        // 3D '_accepted'-file in result-directory.
        file = MultisetServiceAdvanced.getOutlines3DFileWithoutCreateDirs(targetDirectory, false);
        if (file.exists()) {
            copyAdvancedLegendFile(extensionDirectory, file, legendDataType);
        }

        // 3D '_rejected'-file in result-directory.
        file = MultisetServiceAdvanced.getOutlines3DFileWithoutCreateDirs(targetDirectory, true);
        if (file.exists()) {
            copyAdvancedLegendFile(extensionDirectory, file, legendDataType);
        }
    }

    /**
     * Check the Simplified legend-file and copy it into the target directory if it not
     * exists yet.
     *
     * @param extensionDirectory      Extension directory.
     * @param dataType                Data type.
     * @param targetDirectory         Target-directory.
     */
    public static void checkLegendFilesSimplified(File extensionDirectory, String dataType,
                                                  File targetDirectory) {
        // A null data type leaves out the data-type candidate.
        File projectFile = MultisetServiceSimplified.getProjectFile(dataType, targetDirectory);
        if (projectFile.exists()) {
            DetectionUtils.copyAdvancedLegendFile(extensionDirectory, projectFile, null);
        }
    }

    /**
     * Check the sub-result legend file and copy it to the target files
     * if needed.
     *
     * @param readDirectory        Read-directory.
     * @param targetFiles          List of selected target files.
     * @param checkAllSubDirs      If true, copy the legend-file only when the target has none yet,
     *                             otherwise copy it always.
     */
    public static void checkLegendSubResultFiles(File readDirectory, File[] targetFiles, boolean checkAllSubDirs) {
        if (targetFiles == null) {
            return;
        }
        // Any exception, e.g. from a null entry in targetFiles, is logged and ends the loop. Later
        // targets are then not processed.
        try {
            File targetFile;
            File sourceFile;

            for (int i = 0; i < targetFiles.length; i++) {
                targetFile = targetFiles[i];
                if (targetFile.exists()) {
                    // True copies only into targets that have no legend yet. False copies the
                    // same-named legend whether or not one is already beside the target.
                    if (checkAllSubDirs) {
                        // Copy the legend-file from read-directory, if the target has none yet.
                        DetectionUtils.checkLegendFile(readDirectory, targetFile);
                    } else {
                        // Copy the legend-file of the same name from the read-directory
                        // next to the target file.
                        sourceFile = new File(Files.replaceExtension(new File(readDirectory, targetFile.getName()).getPath(), "olg"));
                        if (sourceFile.exists()) {
                            DetectionUtils.copyLegendFiles(sourceFile,
                                    new File(Files.replaceExtension(targetFile.getPath(), "olg")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e,
                    "Error while check legend sub-result files.");
        }
    }

    /**
     * Check the legend file and copy it into the target directory
     * if needed.
     *
     * @param sourceDirectory Source directory.
     * @param targetFile  Target file.
     */
    public static void checkLegendFile(File sourceDirectory, File targetFile) {
        File targetLegendFile;
        if (targetFile == null) {
            return;
        }
        if (!targetFile.exists()) {
            return;
        }
        targetLegendFile = new File(Files.replaceExtension(targetFile.getPath(), "olg"));
        // Only a missing target legend is filled in. An existing one is kept.
        if (!targetLegendFile.exists()) {
            // Copy legend file into the target(sub)-directory...

            // Copy the legend-file if exists. For example
            // from 'LAS_V1/LAS_V1.olg' --> 'LAS_V2'.
            File sourceLegendFile = new File(Files.replaceExtension(new File(sourceDirectory,
                    targetFile.getName()).getPath(), "olg"));
            // If the source directory has no legend of that name, the target simply stays without
            // one.
            if (sourceLegendFile.exists()) {
                // Copy file.
                DetectionUtils.copyLegendFiles(sourceLegendFile, targetLegendFile);
            }
        }
    }

    /**
     * Open a data set in the client, if it exists and is not opened yet.
     *
     * @param client      Client.
     * @param dataSetFile Data set file.
     */
    public static void openDataSet(I_OrbitClient client, File dataSetFile) {
        try {
            I_DataSet dataSet;
            // Non-existing files are skipped silently. A data set already known to the client is
            // not opened a second time. Exceptions, including a null file, are logged.
            if (dataSetFile.exists()) {
                // Is dataset already opened in the client?
                dataSet = client.findDataSet(dataSetFile.getPath());
                if (dataSet == null) {
                    // Dataset is not opened yet, open it.
                    client.openDataSet(dataSetFile.getPath());
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while open dataset.");
        }
    }

    /**
     * Open all project data files available in given directory.
     *
     * @param client        Client.
     * @param directory     Result-Directory.
     * @param datasetSuffix Related data-set filename suffix.
     */
    public static void openDataSetsInDirectory(I_OrbitClient client, File directory,
                                               String datasetSuffix) {
        // Check returned file-object.
        if ((directory == null) || (!directory.exists()) || (!directory.isDirectory())) {
            return;
        }

        File dataSetFile;
        // The pattern is "*" plus the suffix, so datasetSuffix must carry the dot when an
        // extension is meant, e.g. ".ovf".
        String[] dataSets = Files.listFiles(directory, "*" + datasetSuffix, false);
        for (int i = 0; i < dataSets.length; i++) {
            dataSetFile = new File(dataSets[i]);
            openDataSet(client, dataSetFile);
        }
    }

    /**
     * Open all Advanced-dataset available in given directory.
     *
     * @param client        Client.
     * @param dataType      Data type.
     * @param directory     Result-Directory.
     */
    public static void openDataSetsAdvanced(I_OrbitClient client, String dataType, File directory) {
        // Check returned file-object.
        if (directory == null) {
            return;
        }

        // An exception from a file getter ends the remaining opens. Each openDataSet call already
        // logs its own errors.
        try {
            File file;
            File candidatesFile;
            File detectedFile;

            // Open detected faetures in Advanced directory.
            file = new File(directory, "detected_features.ovf");
            openDataSet(client, file);

            // Open candidate features in Advanced directory.
            file = new File(directory, "candidate_features.ovf");
            openDataSet(client, file);

            // Open candidates outlines in Advanced directory.
            candidatesFile = MultisetServiceAdvanced.getCandidatesFileWithoutCreateDirs(dataType, directory);
            // Rejected outlines are opened only when a candidates file exists, and before it.
            // Accepted outlines are opened the same way, only with the detected file and before
            // it.
            if (candidatesFile.exists()) {
                // Open candidates-outlines rejected 2D in Advanced directory.
                file = MultisetServiceAdvanced.getOutlines2DFileWithoutCreateDirs(directory, true);
                openDataSet(client, file);

                // Open candidates-outlines rejected 3D in Advanced directory.
                file = MultisetServiceAdvanced.getOutlines3DFileWithoutCreateDirs(directory, true);
                openDataSet(client, file);

                // Open candidate features.
                openDataSet(client, candidatesFile);
            }

            // Open detected feautres outlines in Advanced directory.
            detectedFile = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(dataType, directory);
            if (detectedFile.exists()) {
                // Open detected-outlines accepted 2D in Advanced directory.
                file = MultisetServiceAdvanced.getOutlines2DFileWithoutCreateDirs(directory, false);
                openDataSet(client, file);

                // Open detected-outlines accepted 3D in Advanced directory.
                file = MultisetServiceAdvanced.getOutlines3DFileWithoutCreateDirs(directory, false);
                openDataSet(client, file);

                // Open detected feautres.
                openDataSet(client, detectedFile);
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while open datasets.");
        }
    }

    /**
     * Open all Simplified-dataset available in given directory.
     *
     * @param client        Client.
     * @param dataType      Data type.
     * @param directory     Result-Directory.
     */
    public static void openDataSetsSimplified(I_OrbitClient client, String dataType, File directory) {
        // Check returned file-object.
        if (directory == null) {
            return;
        }

        try {
            // Open feature.
            File file = MultisetServiceSimplified.getProjectFile(dataType, directory);
            openDataSet(client, file);
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while open datasets.");
        }
    }

    /**
     * Find the Advanced main-dataset.
     *
     * @param client        Client.
     * @param dataType      Data type.
     * @param directory     Result-Directory.
     * @return Main data set, 'null' if not found
     */
    public static I_DataSet findMainDataSetAdvanced(I_OrbitClient client, String dataType, File directory) {
        try {
            File file;
            // Check detected faetures in Advanced directory.
            file = new File(directory, "detected_features.ovf");
            // When 'detected_features.ovf' exists, it decides the result alone. Its lookup result
            // is returned even when null, and the data-type file is not tried.
            if (file.exists()) {
                // Find dataset.
                return client.findDataSet(file.getPath());
            } else {
                // Check the detected-outlines in Advanced directory.
                file = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(dataType, directory);
                // Find the detected-outlines dataset.
                if (file.exists()) {
                    // This only looks up the data set and never opens it.
                    return client.findDataSet(file.getPath());
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while find main dataset.");
            return null;
        }
        return null;
    }

    /**
     * Find the Simplified main-dataset.
     *
     * @param client        Client.
     * @param dataType      Data type.
     * @param directory     Result-Directory.
     * @return Main dataset, 'null' if not found.
     */
    public static I_DataSet findMainDataSetSimplified(I_OrbitClient client, String dataType, File directory) {
        try {
            File file;
            // Check the project file in Simplified directory.
            file = MultisetServiceSimplified.getProjectFile(dataType, directory);
            // Find the project dataset.
            if (file.exists()) {
                // This only looks up the data set and never opens it, so null means it is not
                // known to the client.
                return client.findDataSet(file.getPath());
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while find main dataset.");
            return null;
        }
        return null;
    }

    /**
     * Open all given data set files.
     *
     * @param client        Client.
     * @param directories   Data set files.
     */
    public static void openDataSets(I_OrbitClient client, File[] directories) {
        // Check returned file-object.
        if (directories == null) {
            return;
        }
        // Each entry is passed on as a data set file. A null entry is logged by openDataSet and
        // the loop continues.
        for (int i = 0; i < directories.length; i++) {
            openDataSet(client, directories[i]);
        }
    }


    /**
     * Close data set.
     *
     * @param client         Client.
     * @param dataSetFile    Data set file.
     */
    public static void closeDataSet(I_OrbitClient client,
                                    File dataSetFile) {
        try {
            I_DataSet dataSet;

            // Only existing files that the client reports as open are closed. Exceptions,
            // including a null file, are logged.
            if (dataSetFile.exists()) {
                // Is data set already opened in the client?
                dataSet = client.findDataSet(dataSetFile.getPath());
                if (dataSet != null) {
                    client.closeDataSet(dataSetFile.getPath());
                }
            }
        } catch (Exception e) {
            Message.printError("DetectionUtils", e,
                    "Error while close dataset.");
        }
    }

    /**
     * Close all project data files available in given directory.
     *
     * @param client        Client.
     * @param directory     Related result-Directory.
     * @param datasetSuffix Related data-set filename suffix.
     */
    public static void closeDataSetsInDirectory(I_OrbitClient client,
                                                File directory, String datasetSuffix) {
        // Check returned file-object.
        if ((directory == null) || (!directory.exists())
                || (!directory.isDirectory())) {
            return;
        }

        File dataSet;
        // The same "*" plus suffix pattern is used as when opening, so open and close affect the
        // same files.
        String[] dataSets = Files.listFiles(directory, "*" + datasetSuffix, false);
        for (int i = 0; i < dataSets.length; i++) {
            dataSet = new File(dataSets[i]);
            closeDataSet(client, dataSet);
        }
    }

    /**
     * Close all Advanced-datasets available in given directory.
     *
     * @param client        Client.
     * @param dataType      Data type.
     * @param directory     Result-Directory.
     */
    public static void closeDataSetsAdvanced(I_OrbitClient client, String dataType, File directory) {
        // Check returned file-object.
        if (directory == null) {
            return;
        }

        // Close detected faetures in Advanced directory.
        File file = new File(directory, "detected_features.ovf");
        // Every candidate is passed on regardless of presence. closeDataSet skips files that do
        // not exist or are not open. Outlines are closed before the candidates and detected files.
        closeDataSet(client, file);

        // Close candidate-feautres in Advanced directory.
        file = new File(directory, "candidate_features.ovf");
        closeDataSet(client, file);

        // Close candidates-2D-outlines rejected in Advanced directory.
        file = MultisetServiceAdvanced.getOutlines2DFileWithoutCreateDirs(directory, true);
        closeDataSet(client, file);

        // Close candidates-3D-outlines rejected in Advanced directory.
        file = MultisetServiceAdvanced.getOutlines3DFileWithoutCreateDirs(directory, true);
        closeDataSet(client, file);

        // Close candidates-outlines in Advanced directory.
        file = MultisetServiceAdvanced.getCandidatesFileWithoutCreateDirs(dataType, directory);
        closeDataSet(client, file);

        // Close detected-outlines accepted 2D in Advanced directory.
        file = MultisetServiceAdvanced.getOutlines2DFileWithoutCreateDirs(directory, false);
        closeDataSet(client, file);

        // Close detected-outlines accepted 3D in Advanced directory.
        file = MultisetServiceAdvanced.getOutlines3DFileWithoutCreateDirs(directory, false);
        closeDataSet(client, file);

        // Close detected feautres.
        file = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(dataType, directory);
        closeDataSet(client, file);
    }

    /**
     * Close all Simplified-datasets available in given directory.
     *
     * @param client        Client.
     * @param dataType      Data type.
     * @param directory     Result-Directory.
     */
    public static void closeDataSetsSimplified(I_OrbitClient client, String dataType, File directory) {
        // Check returned file-object.
        if (directory == null) {
            return;
        }
        File file;
        // Close feature.
        file = MultisetServiceSimplified.getProjectFile(dataType, directory);
        closeDataSet(client, file);
    }

    /**
     * Close all given data set files.
     *
     * @param client        Client.
     * @param directories   Data set files.
     */
    public static void closeDataSets(I_OrbitClient client, File[] directories) {
        // Check returned file-objects.
        if (directories == null) {
            return;
        }
        // Each entry is passed on as a data set file. A null entry is logged by closeDataSet and
        // the loop continues.
        for (int i = 0; i < directories.length; i++) {
            closeDataSet(client, directories[i]);
        }
    }

    /**
     * Return true if a reference project directory contains the detected-file
     * (e.g. 'detected_features.ovf' or 'Points.ovf') in a standard - directory-structure
     * (e.g. in directory 'bdd').
     *
     * @param dataType           Data type.
     * @param referenceDirectory Reference directory.
     * @return true or false.
     */
    public static boolean hasDetectedFile(String dataType, File referenceDirectory) {
        if (referenceDirectory == null) {
            return false;
        }
        File file;

        // At first verify whether Advanced Reference file exists.
        file = new File(referenceDirectory, "detected_features.ovf");
        // The fixed-name Advanced file is checked first. The data-type file is only consulted when
        // it is missing.
        if (file.exists()) {
            return true;
        }

        // Verify whether Simplified Reference file exists.
        file = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(dataType, referenceDirectory);

        return file.exists();
    }

    /**
     * Return true if a reference project directory contains the candidate-file
     * (e.g. 'candidate_features.ovf' or 'Points_candidates.ovf') in a standard - directory-structure
     * (e.g. in directory 'bdd').
     *
     * @param dataType           Data type.
     * @param referenceDirectory Reference directory.
     * @return true or false.
     */
    public static boolean hasCandidatesFile(String dataType, File referenceDirectory) {
        if (referenceDirectory == null) {
            return false;
        }

        File file;

        // At first verify whether Advanced Reference candidate-file exists.
        file = new File(referenceDirectory, "candidate_features.ovf");
        // The fixed-name file is checked first. The data-type candidates file is only consulted
        // when it is missing.
        if (file.exists()) {
            return true;
        }

        // Verify whether Simplified Reference candidate-file exists.
        file = MultisetServiceAdvanced.getCandidatesFileWithoutCreateDirs(dataType, referenceDirectory);

        return file.exists();
    }

    /**
     * Return true if a reference project directory contains the project-file of Simplified reference
     * (e.g. 'Points.ovf') in a standard - directory-structure (e.g. in directory 'bdd').
     *
     * @param dataType           Data type.
     * @param referenceDirectory Reference directory.
     * @return true or false.
     */
    public static boolean hasProjectFileSimplified(String dataType, File referenceDirectory) {
        if (referenceDirectory == null) {
            return false;
        }

        File checkFile;

        // Verify whether Simplified Reference file exists.
        checkFile = MultisetServiceSimplified.getProjectFile(dataType, referenceDirectory);
        return checkFile.exists();
    }

    /**
     * Return the project-file of Simplified reference (e.g. 'Points.ovf') in a standard -
     * directory-structure (e.g. in directory 'bdd').
     *
     * @param dataType           Data type.
     * @param referenceDirectory Reference directory.
     * @return Project file, 'null' if the reference directory is 'null'.
     */
    public static File getProjectFileSimplified(String dataType, File referenceDirectory) {
        // Callers must handle null here. Any non-null directory yields a file, whether or not it
        // exists.
        if (referenceDirectory == null) {
            return null;
        }
        return MultisetServiceSimplified.getProjectFile(dataType, referenceDirectory);
    }

    /**
     * Get number of objects in a dataset.
     *
     * @param client         Client.
     * @param datasetFile    Data set file.
     * @param typeOfObject   String-array - Attribute-path and value.
     * @return Number of objects
     */
    private static String countObjects(I_OrbitClient client,
                                         File datasetFile, String[] typeOfObject) {
        // Counts and reports the result as a string. On success it is the count. It is "0" when
        // the data set cannot be opened or the restricted search returns null. It is "error" when
        // anything throws, so callers can show the value directly.
        try {
            // This stays "0" if openDataSet returns null, because the data set then cannot be
            // counted.
            String result = "0";

            // Use the already running client.
            I_DataSet externalDataSet;
            // With a caller's client, the data set is opened and closed on that client. Without
            // one, a client is created, opened and closed just for this count.
            if (client != null) {
                // Open the data set in the client.
                externalDataSet = client.openDataSet(datasetFile.getPath());
                if (externalDataSet != null) {
                    try {
                        // typeOfObject must hold at least two entries: the attribute path at index 0
                        // and the required value at index 1. A shorter array throws and ends as
                        // "error". A null array counts every object.
                        if (typeOfObject != null) {
                            // Not all objects should be listed.
                            // Set up restriction for features.
                            AttributeRestriction restriction = new AttributeRestriction(1L);
                            restriction.add(new AttributeRestrictionItem("Attributes",
                                    typeOfObject[0], new Object[]{typeOfObject[1]}, false));
                            // List the internal objects.
                            ObjectHolder[] objects = externalDataSet.findObjects(restriction);
                            if (objects != null) {
                                result = "" + objects.length;
                            }
                        } else {
                            // List the internal objects.
                            long count = externalDataSet.getObjectCount();
                            result = "" + count;
                        }
                    } finally {
                        // The data set is closed right after counting, even in the caller's client, so
                        // it is not left open by this call.
                        client.closeDataSet(datasetFile.getPath());
                    }
                }
            } else {
                // Only a temporary client.
                I_OrbitClient tmpClient;
                tmpClient = OrbitClientFactory.create();
                try {
                    tmpClient.open();

                    // Open the external dataset.
                    externalDataSet = tmpClient.openDataSet(datasetFile.getPath());
                    if (externalDataSet != null) {
                        try {
                            if (typeOfObject != null) {
                                // Not all objects should be listed.
                                // Set up restriction for features.
                                AttributeRestriction restriction = new AttributeRestriction(1L);
                                restriction.add(new AttributeRestrictionItem("Attributes",
                                        typeOfObject[0], new Object[]{typeOfObject[1]}, false));
                                // List the internal objects.
                                ObjectHolder[] objects = externalDataSet.findObjects(restriction);
                                if (objects != null) {
                                    result = "" + objects.length;
                                }
                            } else {
                                // List the internal objects.
                                long count = externalDataSet.getObjectCount();
                                result = "" + count;
                            }
                        } finally {
                            tmpClient.closeDataSet(datasetFile.getPath());
                        }
                    }
                } finally {
                    tmpClient.close();
                }
            }
            return result;
        } catch (Exception e) {
            Message.printError("DetectionUtils", e, "Error while get number of objects.");
            return "error";
        }
    }

    /**
     * Get number of detected-objects in a dataset of Advanced project.
     *
     * @param client      Running orbit-client.
     * @param dataType    Data type.
     * @param projectDir  Project-Path.
     * @param typeOfObject Attribute-path and value, or null for all objects.
     *
     * @return Number of objects or '-' otherwise.
     */
    public static String getNumberOfDetectedObjects(I_OrbitClient client, String dataType, File projectDir,
                                                    String[] typeOfObject) {
        // Returns "-" for a null directory or when neither file exists. Otherwise it returns the
        // countObjects result, which may be "error".
        if (projectDir == null) {
            return "-";
        }

        File file;

        // Check the detected-outlines in Reference directory.
        file = new File(projectDir, "detected_features.ovf");
        // The fixed-name file wins over the data-type file when both exist.
        if (file.exists()) {
            return countObjects(client, file, typeOfObject);
        }

        // Check the detected-outlines in Reference directory.
        file = MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(dataType, projectDir);
        if (file.exists()) {
            return countObjects(client, file, typeOfObject);
        }

        return "-";
    }

    /**
     * Get number of candidate-objects in a dataset of Advanced project.
     *
     * @param client      Running orbit-client.
     * @param dataType    Data type.
     * @param projectDir  Project-Path.
     * @param typeOfObject Attribute-path and value, or null for all objects.
     *
     * @return Number of objects or '-' otherwise.
     */
    public static String getNumberOfCandidateObjects(I_OrbitClient client, String dataType, File projectDir,
                                                     String[] typeOfObject) {
        if (projectDir == null) {
            return "-";
        }

        File file;

        // Check the candidate-outlines in Reference directory.
        file = new File(projectDir, "candidate_features.ovf");
        // The fixed-name file wins over the data-type file when both exist.
        if (file.exists()) {
            return countObjects(client, file, typeOfObject);
        }

        // Check the candidate-outlines in Reference directory.
        file = MultisetServiceAdvanced.getCandidatesFileWithoutCreateDirs(dataType, projectDir);
        if (file.exists()) {
            return countObjects(client, file, typeOfObject);
        }

        return "-";
    }

    /**
     * Get number of objects in a dataset of a Simplified project.
     *
     * @param client      Running orbit-client.
     * @param dataType    Data type.
     * @param projectDir  Project-Path.
     * @param typeOfObject Attribute-path and value, or null for all objects.
     *
     * @return Number of objects or '-' otherwise.
     */
    public static String getNumberOfObjectsSimplified(I_OrbitClient client, String dataType, File projectDir,
                                                      String[] typeOfObject) {
        // Returns "-" for a null directory or a missing project file. Otherwise it returns the
        // countObjects result, which may be "error".
        if (projectDir == null) {
            return "-";
        }

        File file;

        // Check the project file in Reference directory.
        file = MultisetServiceSimplified.getProjectFile(dataType, projectDir);
        if (file.exists()) {
            return countObjects(client, file, typeOfObject);
        }

        return "-";
    }
}
