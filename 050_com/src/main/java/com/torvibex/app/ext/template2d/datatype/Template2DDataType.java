package com.torvibex.app.ext.template2d.datatype;

import com.torvibex.app.ext.template2d.control.ControlPanel;
import com.torvibex.app.ext.template2d.model.Template2DDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.test.TestUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Template2D type
 *
 */
public final class Template2DDataType implements ITrajectoryTrimManagerListener {

    /**
     * The unique type of intensity project-files
     */
    public final static String TYPE = "oit";

    /**
     * Name of intensity project-files
     */
    public final static String NAME = "Orbit Intensity Template 2D";

    /**
     * The user-name of the intensity template
     */
    public final static String USERNAME = "Intensity Template";

    /**
     * Reference to the control panel
     */
    private ControlPanel controlPanel;

    /**
     * The range of interest
     */
    private RangeOfInterest rangeOfInterest;

    /**
     * Reference to the open client connection
     */
    private I_OrbitClient orbitClient;

    /**
     * The detector for template 2D detection
     */
    private Template2DDetector detector;

    /**
     * The point-cloud dataset
     */
    private I_DataSet pointCloudDataSet;

    /**
     * The project file of the data type
     */
    private File projectFile;

    /**
     * The coordinate to test detection
     */
    private CRSCoordinate testCoordinate;

    /**
     * Directory of the extension
     */
    private File extensionDirectory;

    /**
     * Directory of the project
     */
    private File projectDirectory;

    /**
     * Constructor
     *
     * @param controlPanel The control panel
     */
    public Template2DDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // This object is passed as the trim-manager listener, so controlPanel must be non-null and
        // already provide the range component and trim mode.
        this.rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent(),
                this.controlPanel.getTrajectoryTrimMode(),
                this);
    }

    public final File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Set the point cloud selection on Side bar
     *
     * @param pointCloudDataSet PointCloud dataset
     * @param analyzeDirectory  Directory of the project
     */
    public final void setPointCloudSelectionSideBar(I_DataSet pointCloudDataSet,
                                                    File analyzeDirectory) {
        // A null or missing directory is ignored silently. Past this guard, pointCloudDataSet must
        // be non-null.
        if (analyzeDirectory == null || !analyzeDirectory.exists()) {
            return;
        }
        controlPanel.getDesktop().getMeasureManager().
                setPointCloudSelection(
                        pointCloudDataSet.getDataSetName(),
                        analyzeDirectory.getPath(),
                        null);
    }

    /**
     * Get the detector
     *
     * @return The detector
     */
    public final Template2DDetector getDetector() {
        return detector;
    }

    /**
     * @return the feature type
     */
    public final String getFeatureType() {
        // detector is null until an open method has created it and again after closeProject.
        // Feature-type based calls need an opened project.
        return detector.getFeatureType();
    }

    /**
     * Open client connection
     */
    private void openOrbitClient() {
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception e) {
            Message.printError("Template2DDataType", e, "Error while open orbit client");
            orbitClient = null;
        }
    }

    /**
     * @return true if 'area' option is checked, false otherwise
     */
    public final boolean optionArea() {
        return rangeOfInterest.optionArea();
    }

    /**
     * @return true if 'path' option is checked, false otherwise
     */
    public final boolean optionPath() {
        return rangeOfInterest.optionPath();
    }

    /**
     * @return true if 'seed-points' option is checked, false otherwise
     */
    public final boolean optionSeedPoints() {
        return rangeOfInterest.optionSeedPoints();
    }

    /**
     * Get the OIT file name
     *
     * @param oitFileName Name of the OIT file
     * @return The OIT file
     */
    public static File getPathOitFile(String oitFileName) {
        return ManageProjectUtils.getPathFile(oitFileName, TYPE);
    }

    /**
     * Check if is the same 'oit'-file
     *
     * @param oitFile The 'oit'-file
     * @return true if is the same file, false otherwise
     */
    public final boolean sameOitFile(File oitFile) {
        // projectFile is null before a project is opened, and that null is passed on as is.
        return ManageProjectUtils.sameProjectFile(projectFile, oitFile);
    }

    /**
     * Check if 'oit'-file is open
     *
     * @param oitFile The 'oit'-file
     * @return true if 'oit'-file is open, false otherwise
     */
    public final boolean isOitFileOpen(File oitFile) {
        return ManageProjectUtils.isProjectFileOpen(projectFile, oitFile);
    }

    /**
     * Get the name of the intensity project
     *
     * @return The name
     */
    public final String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Get the 'oit'-files from project
     *
     * @param projectName The project name
     * @return The list of intensity files
     */
    public static ArrayList<OpenProject> getOitFiles(String projectName) {
        // "template_2ds" must match the name used when the extension directory is created and read
        // in the open methods.
        return ManageProjectUtils.getProjectFiles(projectName,
                "template_2ds",
                TYPE);
    }

    /**
     * Get the OIT file in the Analyze directory (the project directory)
     *
     * @return The intensity project file (null if not exists)
     */
    public final File getOITFile() {
        return getOITFile(getProjectDirectory());
    }

    /**
     * Get the OIT file in the Analyze directory (the project directory)
     *
     * @param analyzeDirectory Directory to search the OIT file
     * @return The intensity project file (null if not exists)
     */
    public static File getOITFile(File analyzeDirectory) {
        return ManageProjectUtils.getProjectFile(analyzeDirectory, TYPE);
    }

    /**
     * @return true if has the test coordinate, false otherwise
     */
    public final boolean hasTestCoordinate() {
        // Equivalent to testCoordinate != null.
        if (testCoordinate != null) {
            return true;
        }
        return false;
    }

    /**
     * Get the test coordinate
     *
     * @return The test coordinate
     */
    public final CRSCoordinate getTestCoordinate() {
        return testCoordinate;
    }

    /**
     * Set the test coordinate
     *
     * @param coordinate The coordinate to test detection
     */
    public final void setTestCoordinate(CRSCoordinate coordinate) {
        // Passing null clears the coordinate; only the log message differs between the branches.
        if (coordinate == null) {
            Message.print("Template2DDataType", "Clear test coordinate");
        } else {
            Message.print("Template2DDataType", "Set new test coordinate");
        }
        this.testCoordinate = coordinate;
    }

    /**
     * @return the TrimDetection
     */
    public final TrimDetection getTrimDetection() {
        return rangeOfInterest.getTrimDetection();
    }

    /**
     * @return the bands
     */
    public final HashMap<String, CRSSpatialObject> getBands() {
        return rangeOfInterest.getBands();
    }

    /**
     * @return the TrajectoryTrimManager
     */
    public final TrajectoryTrimManager getTrajectoryTrimManager() {
        return rangeOfInterest.getTrajectoryTrimManager();
    }

    /**
     * Set band focus
     *
     * @param bandId The band identifier
     */
    public final void setBandFocus(String bandId) {
        rangeOfInterest.setBandFocus(bandId);
    }

    /**
     * Set focus gained
     *
     * @param bandId The band identifier
     */
    public final void setFocusGained(String bandId) {
        rangeOfInterest.setFocusGained(bandId);
    }

    /**
     * Check if calculate the trajectory bands
     */
    public final void checkCalculateTrajectoryBands() {
        rangeOfInterest.checkCalculateTrajectoryBands();
    }

    /**
     * Refresh the trajectory bands
     *
     * @param recentFileName The recent opened file
     */
    public final void refreshTrajectoryBands(String recentFileName) {
        rangeOfInterest.refreshTrajectoryBands(recentFileName);
    }

    /**
     * Configure the detector (number of parameters)
     *
     * @param properties       Properties to create detector
     * @param detector         The detector
     * @param parameterlistener Parameter listener
     * @return true if the detector is configured, false otherwise
     */
    private static boolean configureDetector(DataKey properties,
                                             Template2DDetector detector,
                                             IParameterListener parameterlistener) {
        // Returns false before touching the detector, so a failed configuration leaves its
        // parameter list uncreated.
        DataKey[] detectorsProperties;
        if ((detectorsProperties = PropertiesUtils.getDetectorsProperties(properties)) == null) {
            Message.printWarning("Template2DDataType", "No detectors-properties found");
            return false;
        }

        // Create the parameter-list
        detector.createParameterListFromDetector();

        // Get the detector-properties and its parameters
        DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties,
                detector.getFeatureType());
        ArrayList<String> parameters = PropertiesUtils.getEditableParametersList(detectorProperties);

        // Set the edit-modes
        detector.setEditModes(parameterlistener, parameters);

        // Sort the parameter-list
        detector.sortParameterList(parameters);

        // Create the dynamic panels
        detector.createPanels();

        return true;
    }

    /**
     * When the project is inactivated
     */
    public final void closeDataSets() {
        // Close data-sets in project-directory
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(),
                detector.getFeatureType(),
                getAnalyzeDirectory());
    }

    /**
     * When the project is activated
     */
    public final void openDataSets() {
        // Datasets in the analyze directory are opened first; the main-dataset lookup runs only
        // after that.
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(),
                detector.getFeatureType(),
                getAnalyzeDirectory());

        I_DataSet activeDataSet = DetectionUtils.findMainDataSetAdvanced(
                controlPanel.getOrbitClient(),
                detector.getFeatureType(),
                getAnalyzeDirectory());

        // Activate dataset in DataSet-list ...
        ManageProjectUtils.activateDataSetInDataSetList(
                controlPanel.getDataSetList(),
                activeDataSet);
    }

    /**
     * Close the datatype
     */
    public final void closeProject() {
        // closeDataSets reads detector.getFeatureType() and the analyze directory, so it must run
        // before detector is set to null below. Calling closeProject when detector is already null
        // fails with a NullPointerException.
        closeDataSets();

        // Close project
        detector = null;
        // Only detector and pointCloudDataSet are cleared. projectFile, projectDirectory,
        // extensionDirectory and orbitClient keep their values, and releaseDirectory below still
        // relies on projectDirectory.
        pointCloudDataSet = null;
        try {
            if (orbitClient != null) {
                orbitClient.close();
            }
        } catch (Exception e) {
            Message.printError("Template2DDataType", e, "Error while close orbit client");
        }

        // Release the project-directory
        DetectionUtils.releaseDirectory(getProjectDirectory());
    }

    /**
     * Open project from DataSet list
     *
     * @param pointCloudDataSet Point Cloud dataset
     * @param parameterListener Parameter listener
     * @param reuseProject      true to reuse the last project
     * @return true if is opened, false otherwise
     */
    public final boolean openProject(I_DataSet pointCloudDataSet,
                                     IParameterListener parameterListener,
                                     boolean reuseProject) {

        // Check if the point-cloud dataset exists
        if (pointCloudDataSet == null) {
            Message.printError("Template2DDataType", "Point Cloud dataset is 'null'");
            return false;
        }
        // The dataset is stored before the file check. A false return below still leaves this
        // field, and any detector or directory already set, replaced.
        this.pointCloudDataSet = pointCloudDataSet;

        // Get the selected point-cloud
        File pointCloudFile = getPointCloudFile();

        // Check if the point-cloud file not exists
        if (!pointCloudFile.exists()) {
            Message.printError("Template2DDataType", "Point Cloud dataset not exists");
            return false;
        }

        // Get the feature-detector
        FeatureDetector featureDetector = DetectorManager.
                getFeatureDetector(DetectorManager.FEATURETYPE_TEMPLATE_2D, "automated");
        if (featureDetector == null) {
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
            return false;
        }
        // Set the feature-detector
        detector = new Template2DDetector(featureDetector,
                new PreferenceDetector(controlPanel.getPreferenceManager()));
        Message.print("Template2DDataType", "Template 2D detector : " + detector.getLabel());

        // Configure the detector (create parameter-list and its panels)
        if (!configureDetector(controlPanel.getProperties(), detector, parameterListener)) {
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
            return false;
        }

        // Show the directory of the point cloud to work with
        Message.print("Template2DDataType", "PointCloud-directory : "
                + pointCloudFile.getParentFile().getPath());

        // Create the extension-directory from the file-name of the point-cloud
        extensionDirectory = ManageProjectUtils.
                createExtensionDirectory(pointCloudFile,
                        "template_2ds",
                        ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
        if (extensionDirectory == null) {
            return false;
        }
        // Show the extension-directory name
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        // Check the project-directory in the extension-directory
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory,
                reuseProject,
                ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
        // reuseProject is forwarded here and decides which project directory is checked or
        // offered.
        if (projectDirectory == null) {
            return false;
        }

        // Show the project-directory name
        ManageProjectUtils.printProjectDir(projectDirectory);

        // Create an area-of-interest directory, if not exists
        createAreaDirectory();

        // Create project directory to contain saved trajectories, if not exists
        createTrajectDirectory();

        // Create project directory to contain saved POI, if not exists
        createPointsDirectory();

        // Create the analyze-directory, if not exists
        createAnalyzeDirectory();

        // Create the parameters-directory
        createParametersDirectory();

        // If a test-directory exists then delete it
        TestUtils.checkTestDirectory(getProjectDirectory());

        // Load its parameters
        loadParameters(detector);

        // Get the project file ...
        projectFile = getOITFile();

        // Check if the project file not exists then create it
        initProjectFile();

        // Open orbit-client for this data-type
        openOrbitClient();
        if (orbitClient == null) {
            return false;
        }

        // Open datasets in analyze-directory
        openDataSets();

        return true;
    }

    /**
     * Open project
     *
     * @param projectFile      The project file
     * @param sourceFile       The source file
     * @param parameterListener Parameter listener
     * @return true if is opened, false otherwise
     */
    public final boolean openProject(File projectFile,
                                     String sourceFile,
                                     IParameterListener parameterListener) {
        // Every exception in this path is logged and turned into a false return. The dataset
        // overload above does not catch exceptions.
        try {
            Message.print("Template2DDataType",
                    "Open project with source file '" + sourceFile + "'");

            // Check the source file of dataset
            I_DataSet pointCloudDataSet = ManageProjectUtils.
                    checkSourceResource(sourceFile,
                            controlPanel.getOrbitClient(),
                            controlPanel.getDataSetList(),
                            ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
            if (pointCloudDataSet == null) {
                return false;
            }
            // Set the PointCloud dataset
            this.pointCloudDataSet = pointCloudDataSet;

            // Get the feature-detector
            FeatureDetector featureDetector = DetectorManager.
                    getFeatureDetector(DetectorManager.FEATURETYPE_TEMPLATE_2D, "automated");
            if (featureDetector == null) {
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
                return false;
            }

            // Set the feature-detector
            detector = new Template2DDetector(featureDetector,
                    new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("Template2DDataType", "Template 2D detector : " + detector.getLabel());

            // Configure the detector (create parameter-list and its panels)
            if (!configureDetector(controlPanel.getProperties(), detector, parameterListener)) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
                return false;
            }

            // Get the point-cloud file
            File pointcloudDirectory = getPointCloudFile();

            // Show the directory of the point cloud to work with
            Message.print("Template2DDataType",
                    "PointCloud-directory : " + pointcloudDirectory.getParentFile().getPath());
            // Get the extension-directory from the file-name of the point-cloud
            extensionDirectory = ManageProjectUtils.
                    getExtensionDirectory(pointcloudDirectory,
                            "template_2ds",
                            ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            // Show the extension-directory name
            ManageProjectUtils.printExtensionDir(extensionDirectory);
            // Get the project-directory in the extension-directory
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory,
                    projectFile,
                    ControlPanel.TEMPLATE_2D_DIALOG_TITLE);
            if (projectDirectory == null) {
                return false;
            }

            // Show the project-directory name
            ManageProjectUtils.printProjectDir(projectDirectory);

            // Create an area-of-interest directory, if not exists
            createAreaDirectory();

            // Create project directory to contain saved trajectories, if not exists
            createTrajectDirectory();

            // Create project directory to contain saved POI, if not exists
            createPointsDirectory();

            // Create the analyze-directory, if not exists
            createAnalyzeDirectory();

            // Create the parameters-directory
            createParametersDirectory();

            // If a test-directory exists then delete it
            TestUtils.checkTestDirectory(getProjectDirectory());

            // Load its parameters
            loadParameters(detector);

            // Get the project file ...
            this.projectFile = getOITFile();

            // Check if the project file not exists then create it
            initProjectFile();

            // Open orbit-client for this datatype
            openOrbitClient();
            if (orbitClient == null) {
                return false;
            }

            // Open datasets in analyze-directory
            openDataSets();

            return true;
        } catch (Exception e) {
            Message.printError("Template2DDataType", e, "Error while open project");
        }
        return false;
    }

    /**
     * Open the Template2D project from Task manager
     *
     * @param orbitClient Client to open datasets
     * @param projectFile The project file ('oit'-file)
     * @return true if the datatype is opened, false otherwise
     */
    public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient,
                                                    File projectFile) {
        // Unlike the two openProject methods, this path creates no directories, configures no
        // detector parameters and opens no datasets. It only checks that the saved project is
        // complete and then loads the project file.
        try {
            // Set the intensity project-file
            this.projectFile = projectFile;

            // Get the source-file name from Intensity-project-file
            String sourceFile = getSourceFile(this.projectFile);
            if (!ManageProjectUtils.hasSourceFile(sourceFile)) {
                return false;
            }

            // Create the point-cloud dataset
            pointCloudDataSet = orbitClient.openDataSet(sourceFile);
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                return false;
            }

            // Get the intensity detector
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(
                    DetectorManager.FEATURETYPE_TEMPLATE_2D, "automated");
            // Returns false without showing the error dialog that the interactive openProject
            // methods show.
            if (featureDetector == null) {
                return false;
            }

            // Set the feature-detector
            detector = new Template2DDetector(featureDetector,
                    new PreferenceDetector(this.controlPanel.getPreferenceManager()));
            Message.print("Template2DDataType", "Template 2D detector : " + detector.getLabel());

            // Get the point-cloud file and its parent directory
            File pointcloudDirectory = getPointCloudFile();
            File pointcloudParentDirectory = pointcloudDirectory.getParentFile();
            // Get the extension-directory from the file-name of the point-cloud
            String extensionDirectoryName = ManageProjectUtils.
                    getExtensionDirectoryName(pointcloudDirectory,
                            "template_2ds");
            // Get the extension-directory in order to find the intensity directory
            File extensoinDirectoryFile = new File(pointcloudParentDirectory, extensionDirectoryName);
            if (!ManageProjectUtils.hasSourceDirectory(extensoinDirectoryFile)) {
                return false;
            }
            // Set the extension-directory
            extensionDirectory = extensoinDirectoryFile;

            // Set the project-directory from the project-file name
            projectDirectory = ManageProjectUtils.
                    getProjectDirectory(extensionDirectory,
                            this.projectFile,
                            null);
            // No dialog title is passed here, unlike the interactive paths.
            if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
                return false;
            }

            // Check input option parameters : use trajectories or area of interest
            if (!rangeOfInterest.checkInputOption(this.projectFile, orbitClient, false, false, false)) {
                return false;
            }

            // Check if exists the analyze-directory
            if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
                return false;
            }

            // Check if the parameters-directory exists
            File parametersDirectory = getParametersDirectory();
            if (!PropertiesUtils.hasParametersDirectory(parametersDirectory)) {
                return false;
            }

            // Check if the parameters-file exists
            File parametersFile = getParametersFile(parametersDirectory);
            if (!PropertiesUtils.hasParametersFile(parametersFile)) {
                return false;
            }

            // Read the project file
            loadProjectFile();

            Message.print("Template2DDataType", "Datatype is opened");

            return true;
        } catch (Exception e) {
            Message.printError("Template2DDataType", e, "Error while open project from task manager");
        }
        return false;
    }

    /**
     * Get the relative source-file path
     *
     * @param pointCloudFile The intensity project-file
     * @return source-file from intensity project-file
     */
    public static String getSourceFile(File pointCloudFile) {
        // Get the source-file name
        return ManageProjectUtils.getSourceFile(pointCloudFile,
                TYPE,
                "template_2ds");
    }

    /**
     * Create 'area-of-interest' directory
     */
    private void createAreaDirectory() {
        File areaDirectory = getAreaDirectory();
        // mkdir creates only the last path element and its result is not checked. The project
        // directory must already exist.
        if (!areaDirectory.exists()) {
            areaDirectory.mkdir();
        }
    }

    /**
     * Get 'area-of-interest' directory
     *
     * @return The Area-of-interest directory (The AOI's will be saved here)
     */
    public final File getAreaDirectory() {
        return getAreaDirectory(getProjectDirectory());
    }

    /**
     * Get 'area-of-interest' directory
     *
     * @param projectDirectory The project directory
     * @return The Area-of-interest directory (The AOI's will be saved here)
     */
    public static File getAreaDirectory(File projectDirectory) {
        return AreasOfInterest.getAreaDirectory(projectDirectory);
    }

    /**
     * Create project directory to contain saved trajectories
     */
    private void createTrajectDirectory() {
        File trajectDirectory = getTrajectDirectory();
        if (!trajectDirectory.exists()) {
            trajectDirectory.mkdir();
        }
    }

    /**
     * Get trajectory directory
     *
     * @return The trajectory directory
     */
    public final File getTrajectDirectory() {
        return getTrajectDirectory(getProjectDirectory());
    }

    /**
     * Get trajectory directory
     *
     * @param projectDirectory The project directory
     * @return The trajectory directory
     */
    public static File getTrajectDirectory(File projectDirectory) {
        return PathController.getTrajectDirectory(projectDirectory);
    }

    /**
     * Create project directory to contain saved POI
     */
    private void createPointsDirectory() {
        File pointsDirectory = getPointsDirectory();
        if (!pointsDirectory.exists()) {
            pointsDirectory.mkdir();
        }
    }

    /**
     * Get points directory
     *
     * @return The points directory
     */
    public final File getPointsDirectory() {
        return getPointsDirectory(getProjectDirectory());
    }

    /**
     * Get points directory
     *
     * @param projectDirectory The project directory
     * @return The points directory
     */
    public static File getPointsDirectory(File projectDirectory) {
        return PointsOfInterest.getPointsDirectory(projectDirectory);
    }

    /**
     * Create 'analyze' directory
     */
    private void createAnalyzeDirectory() {
        File analyzeDirectory = getAnalyzeDirectory();
        // Same single-level mkdir as the other create methods. A missing project directory leaves
        // this directory uncreated without notice.
        if (!analyzeDirectory.exists()) {
            analyzeDirectory.mkdir();
        }
    }

    /**
     * Get 'analyze' directory
     *
     * @return The analyze directory
     */
    public final File getAnalyzeDirectory() {
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }

    /**
     * @return test directory
     */
    public final File getTestDirectory() {
        return TestUtils.getTestDirectory(getProjectDirectory());
    }

    /**
     * Delete the test directory
     */
    public final void deleteTestDirectory() {
        TestUtils.deleteTestDirectory(getProjectDirectory());
    }

    /**
     * Create 'parameters' directory
     */
    private void createParametersDirectory() {
        File parametersDirectory = getParametersDirectory();
        // Same single-level mkdir. Whether it succeeded is only seen later, when the parameters
        // file is resolved under it.
        if (!parametersDirectory.exists()) {
            parametersDirectory.mkdir();
        }
    }

    /**
     * Get 'parameters' directory
     *
     * @return The parameters directory
     */
    public final File getParametersDirectory() {
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }

    /**
     * Get the parameter file from the directory
     *
     * @return the file of parameters
     */
    public final File getParametersFile() {
        return getParametersFile(getParametersDirectory());
    }

    /**
     * Get the parameter file from the directory
     *
     * @param parametersDirectory file
     * @return the file of parameters
     */
    public static File getParametersFile(File parametersDirectory) {
        return PropertiesUtils.getParametersFile(parametersDirectory);
    }

    /**
     * Load the parameters from properties-file, if exists.
     *
     * @param detector The detector
     */
    private void loadParameters(Template2DDetector detector) {

        // Get the parameters-file of project
        File parametersFile = getParametersFile();

        // Check if the parameters-file not exists (Initial project)
        if (!parametersFile.exists()) {
            // Load the parameters from 'User-Data' in its initial position
            detector.setParameterListFromParametersInUserDataPath(parametersFile);
        } else {
            // Load the parameters from 'Project' in saved position
            detector.setParameterListFromParametersInProjectDirectory(parametersFile);
        }
    }

    /**
     * Get the points-of-interest file
     *
     * @param pointsDirectory Directory where the points are saved
     * @return The points-of-interest file
     */
    public static File getPointsOfInterestFile(File pointsDirectory) {
        return PointsOfInterest.getPointsOfInterestFile(pointsDirectory);
    }

    /**
     * Get the Points of interest file
     *
     * @return The points-of-interest file
     */
    public final File getPointsOfInterestFile() {
        return getPointsOfInterestFile(getPointsDirectory());
    }

    /**
     * @return if exists POI
     */
    public final boolean hasPointsOfInterest() {
        // Any count above zero counts as having points; an empty list gives false.
        if (getNumberOfPointsOfInterest() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return the number of points
     */
    public final int getNumberOfPointsOfInterest() {
        return getPointsOfInterest().size();
    }

    /**
     * @return the points
     */
    public final ArrayList<CRSSpatialObject> getPointsOfInterest() {
        return rangeOfInterest.getPointsOfInterest();
    }

    /**
     * Activate in graphics the points of the points-object file
     */
    public final void setPointsOfInterest() {
        PointsOfInterest.setPointsOfInterest(orbitClient,
                getPointsOfInterestFile(),
                getPointsOfInterest());
    }

    /**
     * Remove the points of interest
     */
    public final void removePointsOfInterest() {
        PointsOfInterest.
                removePointsOfInterest(getPointsOfInterestFile(), getPointsOfInterest());
    }

    /**
     * @param pointsFile Points to load in graphics
     * @return A message to warn to user
     */
    public final String addPointsOfInterest(File pointsFile) {
        // Delete the old points of interest
        removePointsOfInterest();

        // Check the points-of-interest from points-file
        String message = PointsOfInterest.checkPointsOfInterest(orbitClient, pointsFile);
        // A non-null message means the input was rejected. It is passed back for the caller to
        // show to the user.
        if (message != null) {
            return message;
        }
        // Create the file of points-object and activate it
        return PointsOfInterest.addPointsOfInterest(orbitClient,
                getPointsOfInterestFile(),
                pointsFile,
                getPointsOfInterest());
    }

    /**
     * @param objectList List of points to load in graphics
     * @return A message to warn to user
     */
    public final String addPointsOfInterest(ObjectList objectList) {
        // Delete the old points of interest
        removePointsOfInterest();

        // Check the points-of-interest in objects-list
        String message = PointsOfInterest.checkPointsOfInterest(objectList);
        // Same rule as the file overload: a non-null message rejects the list after the old points
        // were already removed.
        if (message != null) {
            return message;
        }
        // Create the file of points-object and activate it
        return PointsOfInterest.addPointsOfInterest(orbitClient,
                getPointsOfInterestFile(),
                objectList,
                getPointsOfInterest());
    }

    /**
     * @return the 3D bounds of the points of interest
     */
    public final CRSSpatialBounds getBoundsPointsOfInterest() {
        return PointsOfInterest.getBoundsPointsOfInterest(orbitClient,
                getPointsOfInterestFile());
    }

    /**
     * Init the project-file
     */
    private void initProjectFile() {
        // A missing file is created from the current dataset name and trim type; an existing one
        // is loaded. projectFile must not be null.
        if (!projectFile.exists()) {
            // Initialize the project-file
            createProjectFile();
        } else {
            // Load the project-file
            loadProjectFile();
        }
    }

    /**
     * @return the project file
     */
    public final File getProjectFile() {
        return projectFile;
    }

    /**
     * Create the project file
     */
    private void createProjectFile() {
        // The null argument and NAME are passed the same way in saveProjectFile, so creating and
        // saving write the same kind of header.
        rangeOfInterest.createProjectFile(projectFile,
                getPointCloudDataSetName(),
                controlPanel.getTrajectoryTrimType(),
                null, NAME);
    }

    /**
     * Load the project file
     */
    private void loadProjectFile() {
        rangeOfInterest.loadProjectFile(projectFile);
    }

    /**
     * @param canSaveDetectionRef true to can save detection ref file
     */
    public final void saveProjectFile(boolean canSaveDetectionRef) {
        rangeOfInterest.saveProjectFile(projectFile,
                getPointCloudDataSetName(),
                controlPanel.getTrajectoryTrimType(),
                null, NAME, canSaveDetectionRef);
    }

    /**
     * Save the trajectory-trim detection to file
     */
    public final void saveTrimDetection() {
        rangeOfInterest.saveTrimDetection(
                projectFile, controlPanel.getTrajectoryTrimType(), NAME);
    }

    /**
     * Get the point-cloud dataset
     *
     * @return The point-cloud dataset
     */
    public final I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    /**
     * @return Point-cloud CRS
     * @throws Exception if the dataset description can't be read
     */
    public final String getPointCloudCRS() throws Exception {
        // Throws when the dataset description cannot be read; pointCloudDataSet must be set.
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     * @return the point-cloud dataset name
     */
    public final String getPointCloudDataSetName() {
        return getPointCloudDataSet().getDataSetName();
    }

    /**
     * @return the point-cloud dataset file
     */
    public final File getPointCloudFile() {
        // The dataset name is used directly as a path. A relative name resolves against the
        // working directory.
        return new File(getPointCloudDataSetName());
    }

    /**
     * @return the project directory
     */
    public final File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * Get the name of the relevant project file
     *
     * @return The name of the file
     */
    public final String getRecentFileName() {
        // Returns the project directory path, not a file path, and throws if no project directory
        // is set.
        return getProjectDirectory().getPath();
    }

    /**
     * @return the directory to save areas (always null)
     */
    public final File getDirectoryToSaveAreas() {
        // Always returns null, whatever the project state.
        return null;
    }

    /**
     * Set the selected area
     *
     * @param areaDelimitation The polygonal-area
     */
    public final void setArea(I_DataSet areaDelimitation) {
        rangeOfInterest.setAreaDelimitation(areaDelimitation);
    }

    /**
     * @return true if has an area, false otherwise
     */
    public final boolean hasArea() {
        return rangeOfInterest.hasAreaDelimitation();
    }

    /**
     * @return the spatial area
     */
    public final SpatialArea getSpatialArea() {
        return rangeOfInterest.getSpatialAreaDelimitation();
    }

    /**
     * @return the coordinate reference system of area
     */
    public final String getAreaCRS() {
        return rangeOfInterest.getAreaDelimitationCRS();
    }

    /**
     * @return the area name
     */
    public final String getArea() {
        return rangeOfInterest.getAreaDelimitation();
    }

    /**
     * Set the selected trajectory
     *
     * @param trajectoryDataset The trajectory dataset
     * @param folderPath        The folder path
     */
    public final void setTraject(I_DataSet trajectoryDataset, boolean folderPath) {
        rangeOfInterest.setPath(trajectoryDataset, folderPath);
    }

    /**
     * @return true if has trajectory, false otherwise
     */
    public final boolean hasTraject() {
        return rangeOfInterest.hasPath();
    }

    /**
     * @return the trajectory path
     */
    public final String getTraject() {
        return rangeOfInterest.getPath();
    }

    /**
     * @param projectFile Intensity project-file
     * @return true if exists Intensity detection
     */
    public static boolean hasDetectedFileWithProjectFile(File projectFile) {
        // The project file's parent is taken as the project directory. This static check uses the
        // fixed template 2D feature type, so it works without a detector.
        File projectDirectory = projectFile.getParentFile();
        File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
        return DetectionUtils.hasDetectedFile(
                DetectorManager.FEATURETYPE_TEMPLATE_2D, analyzeDirectory);
    }

    /**
     * @return true if has a detected-file, false otherwise
     */
    public final boolean hasDetectedFile() {
        // Uses the detector's feature type, so it requires an opened project, unlike the static
        // variant above.
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * @return true if has a candidates-file, false otherwise
     */
    public final boolean hasCandidatesFile() {
        return DetectionUtils.hasCandidatesFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * @return the number of detected objects
     */
    public final String getNumberOfDetectedObjects() {
        // Uses this object's own orbitClient, which is null if openOrbitClient failed or was never
        // called.
        return DetectionUtils.getNumberOfDetectedObjects(
                orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * @return the number of candidate objects
     */
    public final String getNumberOfCandidateObjects() {
        return DetectionUtils.getNumberOfCandidateObjects(
                orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * Get the active-program trim-type
     *
     * @return The trim-type
     */
    public final int getTrimType() {
        return controlPanel.getTrajectoryTrimType();
    }

    /**
     * Get active trajectory line
     *
     * @return The trajectory
     */
    public final SpatialLine getTrajectoryLine() {
        return rangeOfInterest.getPathLine();
    }

    /**
     * @return the coordinate system active trajectory
     */
    public final String getTrajectoryCRS() {
        return rangeOfInterest.getPathCRS();
    }
}
// class Template2DDataType
