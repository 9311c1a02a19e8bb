package com.torvibex.app.ext.clash_detection.datatype;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.manager.HitsManager;
import com.torvibex.app.ext.clash_detection.manager.SettingsManager;
import com.torvibex.app.ext.clash_detection.model.SettingsItem;
import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the data type we support in this extension.
 */
public final class ClashDetectionDataType {
    /**
     * The name of the data type.
     */
    public static final String NAME = "Orbit Clash Detection";
    /**
     * The user name of the data type.
     */
    public static final String USERNAME = "Clash Detection";

    /**
     * The control panel.
     */
    private ControlPanel controlPanel;

    /**
     * The orbit client.
     */
    private I_OrbitClient orbitClient;

    /**
     * The point cloud file of the project.
     */
    private File pointCloudFile;
    /**
     * These directory and manager fields stay null until openProject reaches the step that assigns
     * them.
     */
    private File extensionDirectory;
    private File projectDirectory;
    private File pathDirectory;
    private File hitsDirectory;
    private File nearHitsDirectory;

    private File watchListDirectory;

    private File projectFile;
    private SettingsManager settingsManager;
    private HitsManager hitsManager;

    // CRS
    private String pointCloudCRS;
    private String pointCloudUsername;

    /**
     * Constructor.
     *
     * @param controlPanel The control panel.
     */
    public ClashDetectionDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // If create() throws, orbitClient stays null. If open() throws, the client exists but is
        // not open. In both cases openDataSet and closeDataSet log the failure instead of
        // propagating it, and openDataSet returns null.
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception e) {
            Message.printError("ClashDetectionDataType", e,"Error while opening orbit client");
        }
    }

    /**
     * This method close the orbit-client.
     */
    private void closeOrbitClient() {
        try {
            if (orbitClient!=null){
                orbitClient.close();
            }
        } catch (Exception e) {
            Message.printError("ClashDetectionDataType", e,"Error while closing orbit client");
        }
    }

    /**
     * This method open a DataSet and return the opened DataSet.
     * if a problem occurred when opening or the source resource doesn't exist, it returns null.
     *
     * @param opcFileName the name of the file we want to open.
     * @return the DataSet opened or null if a problem occurred.
     */
    public I_DataSet openDataSet(String opcFileName) {
        try {
            return orbitClient.openDataSet(opcFileName);
        } catch (Exception e) {
            Message.printError("ClashDetectionDataType", e, "Error while open dataset");
            return null;
        }
    }

    /**
     * This method close the DataSet corresponding to the given key.
     *
     * @param opcFileName the name of the file we want to close.
     */
    public void closeDataSet(String opcFileName) {
        try {
            // Failures are logged and not propagated, so callers cannot tell whether the close
            // succeeded.
            orbitClient.closeDataSet(opcFileName);
        } catch (Exception e) {
            Message.printError("ClashDetectionDataType", e, "Error while close dataset");
        }
    }

    /**
     * This method return the pointCloudFile.
     *
     * @return the pointCloudFile.
     */
    public File getPointCloudFile() {
        return pointCloudFile;
    }

    /**
     * This method return the path where the pointcloud is stored.
     *
     * @return the path where the pointcloudpath is stored.
     */
    public String getOpcFileName() {
        // Returns the path as stored, relative if the file was given relatively. This throws
        // NullPointerException until a project has been opened.
        return pointCloudFile.getPath();
    }

    /**
     * Check if a file is a point-cloud
     *
     * @param pointCloudFileName The file name.
     * @return true is the file is a pointCloud.
     */
    public static boolean checkOpc(String pointCloudFileName) {
        // The suffix test is case-sensitive: "scan.OPC" returns false, and null throws.
        return pointCloudFileName.endsWith(".opc");
    }

    /**
     * Close the project
     */
    public void closeProject() {
        // Datasets under the analyze directory are closed through the control panel's client
        // before this instance's own client is closed.
        HitsManager.closeDataSets(controlPanel.getOrbitClient(), getAnalyzeDirectory());
        closeOrbitClient();
    }

    /**
     * Delete the project
     */
    public void deleteProject() {
        // Performs the same two steps, in the same order, as closeProject.
        HitsManager.closeDataSets(controlPanel.getOrbitClient(), getAnalyzeDirectory());
        closeOrbitClient();
    }

    /**
     * This method is uses to open a project.
     *
     * @param pointCloudFile The point cloud file that we want to create the project on it.
     * @param betweenBrowser if it's a return to previous step.
     * @return true if the project is loaded otherwise false.
     */
    public boolean openProject(File pointCloudFile, boolean betweenBrowser) throws Exception {
        // The point cloud file is set first because getOpcFileName, used for the CRS lookup, reads
        // it. On a false return, fields assigned before the failing step keep their new values.
        this.pointCloudFile = pointCloudFile;
        // Load point cloud CRS
        loadPointCloudCRS(getOpcFileName());
        // Stops before any directory or project file is touched, so a point cloud without a CRS
        // leaves nothing on disk.
        if (pointCloudCRS==null) {
            ManageProjectUtils.showErrorNoSourceCRS(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            return false;
        }

        Message.print("ClashDetectionDataType", "Point Cloud-directory : " + pointCloudFile.getParentFile().getPath());
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(this.pointCloudFile, 
                "clashdetection", ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
        if (extensionDirectory==null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        // projectDirectory must be set before createDirectories and getAnalyzeDirectory, because
        // every build*Directory call resolves against it.
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory,
                betweenBrowser, ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
        if (projectDirectory == null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(projectDirectory);

        // get the occ
        projectFile = getOCCFile(projectDirectory);
        // An existing occ file is reused as it is. Only a missing one is created empty.
        if (!projectFile.exists()) {
            boolean create = projectFile.createNewFile();
            if (!create) {
                ManageProjectUtils.showErrorNoProjectFileCreated(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return false;
            }
        }
        // Create directories
        createDirectories();
        // Set properties of the occ-file
        SettingsManager.setProperties(projectFile, getOpcFileName());
        settingsManager = new SettingsManager((projectFile));

        // Initialize the HitsManager and open the necessary datasets
        hitsManager = new HitsManager(this);
        // Datasets are opened through the control panel's client, matching the client used to
        // close them in closeProject and deleteProject.
        HitsManager.openDataSets(controlPanel.getOrbitClient(), getAnalyzeDirectory());
        return true;
    }

    /**
     * This method is uses to open a project using a projectFile instead of the pointCloudFile.
     *
     * @param occFile  The project occ file to open.
     * @param pointCloudName The path of the opc-file we want to create the project on it.
     * @return false if a problem occurs, true in the case of success.
     */
    public boolean openProject(File occFile, String pointCloudName) {
        try {
            I_DataSet dataSet;
            // A null result from the source check aborts the open. The returned dataset is only
            // tested for null.
            if ((dataSet = ManageProjectUtils.checkSourceResource(pointCloudName,
                    controlPanel.getOrbitClient(), controlPanel.getDataSetList(),
                    ControlPanel.CLASH_DETECTION_DIALOG_TITLE))==null) {
                return false;
            }
            // Unlike the other openProject, the point cloud comes from a path string. All
            // exceptions in this variant are logged and turned into false.
            pointCloudFile = new File(pointCloudName);
            // Load point cloud CRS
            loadPointCloudCRS(getOpcFileName());
            if (pointCloudCRS==null) {
                ManageProjectUtils.showErrorNoSourceCRS(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return false;
            }

            // Set the occFile
            this.projectFile = occFile;
            // Get the projectDirectory
            projectDirectory = ManageProjectUtils.checkNameProject(projectFile,
                    ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            if (projectDirectory == null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(projectDirectory);

            // get Extension directory
            extensionDirectory = ManageProjectUtils.checkExtensionDirectory(projectDirectory,
                    pointCloudFile, "clashdetection",
                    ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);
            // Create the necessary directories.
            createDirectories();

            // Set properties of the occ-file
            SettingsManager.setProperties(projectFile, getOpcFileName());
            settingsManager = new SettingsManager((projectFile));

            // Initialize the HitsManager and open the necessary datasets
            hitsManager = new HitsManager(this);
            HitsManager.openDataSets(controlPanel.getOrbitClient(), getAnalyzeDirectory());
            return true;
        } catch (Exception e) {
            Message.printError("ClashDetectionDataType", e,"Error while open project");
            return false;
        }
    }

    /**
     *
     * @param occ The occ file.
     * @return The file name correspond to the occ file.
     */
    public static String getSourceFile(File occ) {
        // The "occ" and "clashdetection" values must match openProject and getOccFiles.
        return ManageProjectUtils.getSourceFile(occ, "occ", "clashdetection");
    }

    /**
     * Create the directories.
     */
    private void createDirectories() {
        // mkdir creates only the last path level, so the project directory must already exist. The
        // results of mkdir are not checked.
        pathDirectory = buildPathDirectory();
        if (!pathDirectory.exists()) {
            pathDirectory.mkdir();
        }
        hitsDirectory = buildHitsDirectory();
        if (!hitsDirectory.exists()) {
            hitsDirectory.mkdir();
        }
        nearHitsDirectory = buildNearHitsDirectory();
        if (!nearHitsDirectory.exists()) {
            nearHitsDirectory.mkdir();
        }
        watchListDirectory = buildWatchListDirectory();
        if (!watchListDirectory.exists()) {
            watchListDirectory.mkdir();
        }
        // The analyze directory location is decided by ManageProjectUtils, not by a fixed name
        // here.
        File analyze = getAnalyzeDirectory();
        if (!analyze.exists()) {
            analyze.mkdir();
        }
    }

    /**
     * This method return the name of the project.
     *
     * @return the name of the project.
     */
    public String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * This method return the projectFile.
     *
     * @return the projectFile.
     */
    public File getProjectFile() {
        return projectFile;
    }

    /**
     * This method return the all the filles in all directory.
     *
     * @return the all the filles in all directory.
     */
    public File[] getAllFiles() {
        //List for containing the File.
        ArrayList<File> listFiles = new ArrayList<>();

        // Files of Hits directory
        File hitsDir = buildHitsDirectory();
        // listFiles returns null when the directory does not exist or cannot be read, so this
        // expects createDirectories to have run. Paths are rebuilt from projectDirectory rather
        // than taken from the fields.
        File f[] = hitsDir.listFiles();
        for (int i = 0; i < f.length; i++) {
            // Only direct regular files are collected, so subdirectories and their contents are
            // skipped. The result lists hits files, then near hits, then watch list files.
            if (f[i].isFile()) {
                listFiles.add(f[i]);
            }
        }
        // Files of Near Hits directory
        File nearHitsDir = buildNearHitsDirectory();
        File f1[] = nearHitsDir.listFiles();
        for (int i = 0; i < f1.length; i++) {
            if (f1[i].isFile()) {
                listFiles.add(f1[i]);
            }
        }
        // Files of WatchList directory
        File watchListDir = buildWatchListDirectory();
        File f2[] = watchListDir.listFiles();
        for (int i = 0; i < f2.length; i++) {
            if (f2[i].isFile()) {
                listFiles.add(f2[i]);
            }
        }
        return listFiles.toArray(new File[0]);
    }

    /**
     * This method return the Hits directory, Near Hits Directory or WatchList Directory depending on classification
     * (Hit, Near or Watch).
     *
     * @param classification can be Hit or Near or Watch.
     * @return the directory depending on classification.
     */
    public File getDirectory(String classification) {
        // Matching is exact and case-sensitive ("hit" returns null). Any other value returns null,
        // and a null classification throws.
        if (classification.equals("Hit")) {
            return buildHitsDirectory();
        } else if (classification.equals("Near")) {
            return buildNearHitsDirectory();
        } else if (classification.equals("Watch")) {
            return buildWatchListDirectory();
        }
        return null;
    }

    /**
     * This method return the projectDirectory.
     *
     * @return the projectDirectory.
     */
    public File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * This method return the name of the project.
     *
     * @return the name of the project.
     */
    public String getProjectName() {
        // This takes the name from the project directory, while getNameProject derives it from the
        // occ file through ManageProjectUtils.
        return getProjectDirectory().getName();
    }

    /**
     * This method build and return the path directory.
     *
     * @return the pathDirectory.
     */
    private File buildPathDirectory() {
        return new File(getProjectDirectory(), "path");
    }

    /**
     * Get the path of the ".../path" directory.
     * 
     * @param copyFrom Directory where we extract the path.
     * @return path of the path-file.
     */
    public static String getFilePath(String copyFrom) {
        // Built by string concatenation with "/" and no check. For example, "C:/p" gives
        // "C:/p/path". The names must stay equal to those in the build*Directory methods.
        return copyFrom + "/" + "path";
    }

    /**
     * This method build and return the hits directory.
     *
     * @return the hitsDirectory.
     */
    private File buildHitsDirectory() {
        return new File(getProjectDirectory(), "hits");
    }

    /**
     * This method build and return the near hits directory.
     *
     * @return the near hitsDirectory.
     */
    private File buildNearHitsDirectory() {
        return new File(getProjectDirectory(), "near_hits");
    }

    /**
     * This method build and return the watchlist directory.
     *
     * @return the watchlist directory.
     */
    private File buildWatchListDirectory() {
        return new File(getProjectDirectory(), "watch_list");
    }

    /**
     * This method return the analyze directory of the project.
     * 
     * @return The directory.
     */
    public File getAnalyzeDirectory() {
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }

    /**
     * Get the "...hits" file path.
     * 
     * @param copyFrom Directory.
     * @return "...hits" file path.
     */
    public static String getFileHits(String copyFrom) {
        // Same rule as getFilePath: "C:/p" gives "C:/p/hits".
        return copyFrom + "/" + "hits";
    }
    /**
     * Get the "...near_hits" file path.
     *
     * @param copyFrom Directory.
     * @return "...near_hits" file path.
     */
    public static String getFileNearHits(String copyFrom) {
        // "C:/p" gives "C:/p/near_hits". The name must match buildNearHitsDirectory.
        return copyFrom + "/" + "near_hits";
    }
    /**
     * Get the "...watch_list" file path.
     *
     * @param copyFrom Directory.
     * @return "...watch_list" file path.
     */
    public static String getFileWatchList(String copyFrom) {
        // "C:/p" gives "C:/p/watch_list". The name must match buildWatchListDirectory.
        return copyFrom + "/" + "watch_list";
    }
    
    /**
     * This method return the occFile from the specific directory.
     *
     * @param directoryProject the directory where the occ file is stored.
     * @return the occFile.
     */
    public static File getOCCFile(File directoryProject) {
        // The file is resolved by ManageProjectUtils with extension "occ". It may not exist yet,
        // which openProject handles by creating it.
        return ManageProjectUtils.getProjectFile(directoryProject, "occ");
    }

    /**
     * This method return the path of occFile.
     *
     * @return the path of occFile.
     */
    public File getPathOcc() {
        // Returns the same object as getProjectFile.
        return projectFile;
    }

    /**
     * This method basically verifies whether the selected occ file is  the same as the current occ file.
     *
     * @param selectedFile is the chosen file for openProject methode.
     * @return true if they are the same otherwise false.
     */
    public boolean sameOccFile(File selectedFile) {
       // The comparison rule is the one in ManageProjectUtils. With no project open, projectFile
       // is null.
       return ManageProjectUtils.sameProjectFile(this.projectFile, selectedFile);
    }

    /**
     * This method check if the occ file is already opened.
     *
     * @param selectedOcc is the absolute path of the occ file.
     * @return true if it's opened otherwise false.
     */
    public boolean isOccFileOpen(File selectedOcc) {
        // The check is made against the occ file of the project currently held by this instance.
        return ManageProjectUtils.isProjectFileOpen(this.projectFile, selectedOcc);
    }

    /**
     * This method return the path of occFile.
     *
     * @param fileName represents the absolute path of the occ file.
     * @return File represents the occFile.
     */
    public static File getPathOccFile(String fileName) {
        return ManageProjectUtils.getPathFile(fileName, "occ");
    }

    /**
     * This method return the recentFileName.
     *
     * @return File getting the recentFileName.
     */
    public String getRecentFileName() {
        // Returns the project directory path, not a file path.
        return getProjectDirectory().getPath();
    }

    /**
     * This method return the pathDirectory.
     *
     * @return the pathDirectory.
     */
    public File getPathDirectory() {
        // This getter and the three below return null until createDirectories has run during
        // openProject.
        return pathDirectory;
    }

    /**
     * This method return the hitsDirectory.
     *
     * @return the hitsDirectory.
     */
    public File getHitsDirectory() {
        return hitsDirectory;
    }

    /**
     * This method return the nearHitsDirectory.
     *
     * @return the nearHitsDirectory.
     */
    public File getNearHitsDirectory() {
        return nearHitsDirectory;
    }

    /**
     * This method return the watch list Directory.
     *
     * @return the watchListDirectory.
     */
    public File getWatchListDirectory() {
        return watchListDirectory;
    }

    /**
     * This method returns the pointCloudCRS.
     *
     * @return the pointCloudCRS
     */
    public String getPointCloudCRS() {
        return pointCloudCRS;
    }

    /**
     * This method returns the pointCloudUsername.
     *
     * @return the pointCloudUsername
     */
    public String getPointCloudUsername() {
        return pointCloudUsername;
    }

    /**
     * Load the pointcloud-CRS
     *
     * @param dataSourcePath  The data source path.
     */
    private void loadPointCloudCRS(String dataSourcePath) {
        // Both values are reset before loading, so a failed or partial load never leaves the
        // previous project's CRS behind. The openProject variants treat a null CRS as "no source
        // CRS" and stop there.
        pointCloudCRS = null;
        pointCloudUsername = null;
        try {
            // Open the pointcloud-dataSet
            I_DataSet dataSet;
            if ((dataSet = openDataSet(dataSourcePath))==null) {
                return;
            }
            pointCloudCRS = dataSet.getDataSetDescription().getCRS();
            pointCloudUsername = dataSet.getDataSetDescription().getUserName();
            // The opc dataset is closed before the fallback opens the ocp dataset, so at most one
            // of them is open at a time.
            closeDataSet(dataSourcePath);

            // If CRS is not null
            if (pointCloudCRS!=null) {
                return;
            }

            // If CRS is null: get the CRS of the ocp-File
            File opcFile = new File(dataSourcePath);
            File opcDir = opcFile.getParentFile();
            File ocpDir = opcDir.getParentFile();
            File ocpFile = new File(ocpDir, "point_cloud.ocp");
            if (!ocpFile.exists()) {
                return;
            }
            final String ocpFilePath = ocpFile.getPath();
            // Open the ocp-dataSet
            Message.print("ClashDetectionDataType", "Get CRS of the ocp-file '" + ocpFilePath + "'");
            dataSet = openDataSet(ocpFilePath);
            if (dataSet==null) {
                return;
            }
            pointCloudCRS = dataSet.getDataSetDescription().getCRS();
            // The user name is replaced by the ocp value even when the ocp CRS is also null.
            pointCloudUsername = dataSet.getDataSetDescription().getUserName();
            closeDataSet(ocpFilePath);
        } catch (Exception e) {
            Message.printError("ClashDetectionDataType", e, "Error while get CRS of the pointcloud");
        }
    }

    /**
     * Return the settings.
     * 
     * @return the settings.
     */
    public SettingsItem getSettingsItem() {
        // Null until an openProject call has reached the SettingsManager step.
        if (settingsManager==null) {
            return null;
        }
        return settingsManager.getSettingsItem();
    }

    /**
     * Get the ClearanceObject and save all the trajectory items in hits, near hits and watchlist folder.
     *
     * @param clearanceObjects the ClearanceObjects which are to be saved in the input Objects folders.
     * @param createHits       the flag indicating whether Hits can be generated.
     * @param createNearHits   the flag indicating whether Nearhits can be generated
     * @param createWatchList  the flag indicating whether createWatchList can be generated
     */
    public void saveItemsForHistManager(ClearanceObject[] clearanceObjects, boolean createHits,
                                         boolean createNearHits, boolean createWatchList) {
        // Without an open project, or with no clearance objects, nothing is saved.
        if (hitsManager == null) {
            return;
        }
        if (clearanceObjects==null || clearanceObjects.length==0) {
            return;
        }
        hitsManager.saveItems(clearanceObjects, createHits, createNearHits, createWatchList);
    }

    /**
     * This method calls the method deleteAllFile from hitsManager.
     *
     * @param createAll true if all the file will be delete otherwise false its mean only hits.
     */
    public void deleteAllFilesInHitsDirectory(boolean createAll) {
        // Without an open project, this does nothing.
        if (hitsManager == null) {
            return;
        }
        hitsManager.deleteAllFiles(createAll);
    }

    /**
     * Write the status into the the status-file.
     *
     * @param classification The trajectory classification
     * @param status         The status value.
     * @param statusInfo     Info to the status.
     */
    public void saveStatus(String classification, String status, String statusInfo) {
        // The status is written to the status file first and then to the results dataset in the
        // analyze directory. Without an open project, neither happens.
        if (hitsManager == null) {
            return;
        }
        Message.print("ClashDetectionDataType", "Sequence '"+classification+"' has status '"+status+"'");
        hitsManager.writeStatus(classification, status, statusInfo);
        hitsManager.writeStatusToResultsDataSet(controlPanel.getOrbitClient(), getAnalyzeDirectory(),
                classification, status);
    }

    /**
     * Write the classification into the the classification-file.
     *
     * @param classification        The classification
     * @param newClassification     The new classification.
     * @param oldClassification     The old classification.
     */
    public void saveClassification(String classification, String newClassification, String oldClassification) {
        // Same order as saveStatus: the classification file is written first, then the results
        // dataset.
        if (hitsManager == null) {
            return;
        }
        Message.print("ClashDetectionDataType", "Sequence '"+classification+"' has classification '"+newClassification+"'");
        hitsManager.writeClassification(classification, newClassification, oldClassification);
        hitsManager.writeClassificationToResultsDataSet(controlPanel.getOrbitClient(), getAnalyzeDirectory(),
                classification, newClassification);
    }

    /**
     * Delete all ops-files in the "hits"-directory (and its sub-dirs, if they exist).
     */
    public void deleteOPSFiles() {
        // Without an open project, nothing is deleted.
        if (hitsManager == null) {
            return;
        }
       hitsManager.deleteOPSFiles();
    }

    /**
     * Change the settings.
     *
     * @param settingsItem  The settingsItem which is to be saved.
     * @param flagAllhits                   The option flagAllhits
     * @param includeNearHits               The option includeNearHits
     * @param includeWatchList              The option includeWatchLists
     * @param showHits                      The option showHits
     * @param showNearHits                  The option showNearHits
     * @param showWatchList                 The option showWatchList
     * @param showFollowUpOnly              The option showFollowUpOnly
     * @param cutBottom                     The option cutBottom
     * @param minPointsForCluster           The option minPointsForCluster
     * @param minimumNumberOfPoints         The option minimumNumberOfPoints
     * @param marginNearHits                The option marginNearHits
     * @param marginWatchList               The option marginWatchList
     * @param valueTrajectoryPathAdjustment The option valueTrajectoryPathAdjustment
     * @param shape                         The option shape
     */
    private static void applySettings(SettingsItem settingsItem, String flagAllhits,
                                      String includeNearHits, String includeWatchList, 
                                      String showHits, String showNearHits, String showWatchList,
                                      String showFollowUpOnly, String cutBottom, 
                                      String minPointsForCluster, String minimumNumberOfPoints, 
                                      String marginNearHits, String marginWatchList, 
                                      String valueTrajectoryPathAdjustment, String shape){
        // The values are stored as the strings given, with no parsing or range check.
        settingsItem.setFlagAllhits(flagAllhits);
        settingsItem.setIncludeNearHits(includeNearHits);
        settingsItem.setIncludeWatchList(includeWatchList);
        settingsItem.setShowHits(showHits);
        settingsItem.setShowNearHits(showNearHits);
        settingsItem.setShowWatchList(showWatchList);
        settingsItem.setShowFollowUpOnly(showFollowUpOnly);
        settingsItem.setCutBottom(cutBottom);
        settingsItem.setMinPointsForCluster(minPointsForCluster);
        settingsItem.setMinimumNumberOfPoints(minimumNumberOfPoints);
        settingsItem.setMarginNearHits(marginNearHits);
        settingsItem.setMarginWatchList(marginWatchList);
        settingsItem.setValueTrajectoryPathAdjustment(valueTrajectoryPathAdjustment);
        settingsItem.setShape(shape);
    }

    /**
     * This method creates a new SettingsItem  object.
     * then it fills all the data of itself to the respectively variables.
     * Finally it stores the settings.
     *
     * @param flagAllhits                   The option flagAllhits
     * @param includeNearHits               The option includeNearHits
     * @param includeWatchList              The option includeWatchLists
     * @param showHits                      The option showHits
     * @param showNearHits                  The option showNearHits
     * @param showWatchList                 The option showWatchList
     * @param showFollowUpOnly              The option showFollowUpOnly
     * @param cutBottom                     The option cutBottom
     * @param minPointsForCluster           The option minPointsForCluster
     * @param minimumNumberOfPoints         The option minimumNumberOfPoints
     * @param marginNearHits                The option marginNearHits
     * @param marginWatchList               The option marginWatchList
     * @param valueTrajectoryPathAdjustment The option valueTrajectoryPathAdjustment
     * @param shape                         The option shape
     */
    public void setSettingsManager(String flagAllhits, String includeNearHits, String includeWatchList,
                                   String showHits, String showNearHits, String showWatchList, 
                                   String showFollowUpOnly, String cutBottom, String minPointsForCluster, 
                                   String minimumNumberOfPoints, String marginNearHits, String marginWatchList, 
                                   String valueTrajectoryPathAdjustment, String shape) {
        // Without an open project, the settings are silently dropped.
        if (settingsManager == null) {
            return;
        }
        SettingsItem settingsItem = settingsManager.getSettingsItem();

        // Create a new SettingsItem, if it does not exist
        if (settingsItem==null) {
            settingsItem = new SettingsItem();
            applySettings(settingsItem, flagAllhits, includeNearHits, includeWatchList,
                    showHits, showNearHits, showWatchList, showFollowUpOnly,
                    cutBottom, minPointsForCluster, minimumNumberOfPoints,
                    marginNearHits, marginWatchList, valueTrajectoryPathAdjustment,
                    shape);
            settingsManager.addSettingsItem(settingsItem);

        // Just modify the existing SettingsItem
        }else {
            applySettings(settingsItem, flagAllhits, includeNearHits, includeWatchList,
                    showHits, showNearHits, showWatchList, showFollowUpOnly,
                    cutBottom, minPointsForCluster, minimumNumberOfPoints,
                    marginNearHits, marginWatchList, valueTrajectoryPathAdjustment,
                    shape);
            settingsManager.saveSettingsItem();
        }
    }

    /**
     * This method set the position of the shape.
     *
     * @param shapeClassName the position of the shape.
     */
    public void savePositionShape(String shapeClassName) {
        // Without an open project, the shape position is ignored.
        if (settingsManager == null) {
            return;
        }
        SettingsItem settingsItem = settingsManager.getSettingsItem();

        // When no settings item exists, the position is not stored and the control panel is not
        // refreshed.
        if (settingsItem != null) {
            settingsItem.setPositionShape(shapeClassName);
            settingsManager.savePositionShape();
            controlPanel.refreshSelectedShape(shapeClassName);
        }
    }

    /**
     * This method return the SelectedShape
     *
     * @return the shape ds selected.
     */
    public ShapeDataSet getSelectedShapeDataSet() {
        // Delegates to the control panel. No copy is made here.
        return controlPanel.getSelectedShapeDataSet();
    }

    /**
     * This method return the ClearanceObjects
     * 
     * @return the ClearanceObjects
     */
    public ClearanceObject[] getClearanceObjects() {
        // Null when no project has been opened. Callers must handle this.
        if (hitsManager==null) {
            return null;
        }
        return hitsManager.getClearanceObjects();
    }
    
    /**
     * Evaluate all directories from a directory and return a list of OpenProject entries.
     *
     * @param dir Given directory.
     * @return Found directories/ openProject-files in given directory.
     */
    public static ArrayList<OpenProject> getOccFiles(String dir) {
        // The "clashdetection" and "occ" values must match those used when projects are created.
        return ManageProjectUtils.getProjectFiles(dir, "clashdetection", "occ");
    }    
}
