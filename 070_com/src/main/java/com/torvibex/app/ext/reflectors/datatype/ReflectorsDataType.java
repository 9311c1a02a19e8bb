package com.torvibex.app.ext.reflectors.datatype;

import com.torvibex.app.ext.reflectors.control.ControlPanel;
import com.torvibex.app.ext.reflectors.model.ReflectorDetector;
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
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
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
 * A ReflectorsDataType is a class that create the project reflectors and the bands.
 */
public final class ReflectorsDataType implements ITrajectoryTrimManagerListener {

    /**
     * TYPE is the project file extension passed to ManageProjectUtils. getOreFiles spells "ore"
     * out literally, so the two must change together.
     */
    public static final String TYPE = "ore";
    public static final String NAME = "Orbit Reflectors";
    public static final String USERNAME = "Reflectors";

    private ReflectorDetector detector;         // the detector

    private I_OrbitClient orbitClient;          // the orbit client
    private I_DataSet pointCloudDataSet;        // the point cloud dataset

    private ControlPanel controlPanel;          // the control panel
    private File projectFile;                   // the project file "*.ore" (project descriptor)
    private File projectDirectory;              // the project directory
    private File extensionDirectory;            // the extension directory
    /**
     * This holds the bands, trim detection, trajectory and points of interest. Most public methods
     * here just delegate to it.
     */
    private RangeOfInterest rangeOfInterest;

    /**
     * Null means no test coordinate is set.
     */
    private CRSCoordinate testCoordinate;

    /**
     * Creates the data type for the given control panel.
     *
     * @param controlPanel
     */
    public ReflectorsDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // The data type registers itself as the trim manager listener. rangeOfInterest is never
        // null after construction, which is why the many delegating methods below do no null
        // check.
        this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent(), controlPanel.getTrajectoryTrimMode(), this);
    }

    /**
     * Gets the extension directory from the control panel.
     *
     * @return the extension directory
     */
    public File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Sets the point cloud selection which is used from sidebar for measuring.
     *
     * @param pointCloudDataSet
     * @param pointCloudFile
     */
    public void setPointCloudSelectionSideBar(I_DataSet pointCloudDataSet, File pointCloudFile) {
        // Returns silently when the file is missing. pointCloudDataSet is dereferenced only once
        // the file exists.
        if ((pointCloudFile == null) || (pointCloudFile.exists() == false)) {
            return;
        }
        // A null third argument is passed to the measure manager's selection.
        controlPanel.getDesktop().getMeasureManager().setPointCloudSelection(pointCloudDataSet.getDataSetName(),
                pointCloudFile.getPath(), null);
    }

    /**
     * Gets the used detector
     *
     * @return
     */
    public ReflectorDetector getDetector() {
        return detector;
    }

    /**
     * Gets the feature type of the used detector
     *
     * @return
     */
    public String getFeatureType() {
        // The detector is null until an open succeeds and again after closeProject, so calling
        // this at those times throws NullPointerException.
        return detector.getFeatureType();
    }

    /**
     * Opens the orbit client.
     */
    private void openOrbitClient() {
        try {
            orbitClient = OrbitClientFactory.create();
            // A failure is logged and orbitClient is cleared, so both open methods return false.
            orbitClient.open();

        } catch (Exception exception) {
            Message.printError("ReflectorsDataType", exception, "Error while open orbit client");
            orbitClient = null;
        }
    }

    /**
     * Returns true if the trajectories option is taken into account
     *
     * @return
     */
    public boolean optionPath() {
        return rangeOfInterest.optionPath();
    }

    /**
     * Returns true if the seedpoints option is taken into account
     *
     * @return
     */
    public boolean optionSeedPoints() {
        return rangeOfInterest.optionSeedPoints();
    }

    /**
     * Gets the file name for the given extension type on Path.
     *
     * @param type the extension type
     * @return a file
     */
    public static File getPathOreFile(String type) {
        return ManageProjectUtils.getPathFile(type, ReflectorsDataType.TYPE);
    }

    /**
     * Returns true if the ore file is the same project file.
     *
     * @param oreFile Ore file to check.
     */
    public boolean sameOreFile(File oreFile) {
        return ManageProjectUtils.sameProjectFile(projectFile, oreFile);
    }

    /**
     * Returns true if the ore file is opened.
     *
     * @param oreFile Ore file to check.
     */
    public boolean isOreFileOpen(File oreFile) {
        return ManageProjectUtils.isProjectFileOpen(projectFile, oreFile);
    }

    /**
     * Gets the name of the project.
     *
     * @return String
     */
    public String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Gets all Ore file names in the given directory as Ore files.
     *
     * @param parentDirectory the parent directory
     * @return the Ore file list
     */
    public static ArrayList<OpenProject> getOreFiles(String parentDirectory) {
        // "reflectors" is the extension name also used when creating and finding the extension
        // directory and reading the source file.
        return ManageProjectUtils.getProjectFiles(parentDirectory, "reflectors", "ore");
    }

    /**
     * Gets the Ore file in the project directory.
     *
     * @return the Ore file in the project directory
     */
    public File getOREFile() {
        // Before an open succeeds the project directory is null, and that null is passed on.
        return ReflectorsDataType.getOREFile(getProjectDirectory());
    }

    /**
     * Gets the Ore file in the project directory.
     *
     * @param projectDirectory a project directory
     * @return the Ore file in the project directory
     */
    public static File getOREFile(File projectDirectory) {
        return ManageProjectUtils.getProjectFile(projectDirectory, ReflectorsDataType.TYPE);
    }

    /**
     * Returns true if the test coordinate exists.
     */
    public boolean hasTestCoordinate() {
        // True exactly when a coordinate has been set and not cleared with null.
        if (testCoordinate != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the test coordinate.
     *
     * @return CRSCoordinate
     */
    public CRSCoordinate getTestCoordinate() {
        return testCoordinate;
    }

    /**
     * Sets the test coordinate.
     *
     * @param testCoordinate the test coordinate, or null to clear it.
     */
    public void setTestCoordinate(CRSCoordinate testCoordinate) {
        // Null clears the coordinate. Both branches only log before assigning.
        if (testCoordinate == null) {
            Message.print("ReflectorsDataType", "Clear test coordinate");
        } else {
            Message.print("ReflectorsDataType", "Set new test coordinate");
        }
        this.testCoordinate = testCoordinate;
    }

    /**
     * @return the trim detection
     */
    public TrimDetection getTrimDetection() {
        return rangeOfInterest.getTrimDetection();
    }

    /**
     * @return the bands
     */
    public HashMap<String, CRSSpatialObject> getBands() {
        return rangeOfInterest.getBands();
    }

    /**
     * @return the trajectory trim manager
     */
    public TrajectoryTrimManager getTrajectoryTrimManager() {
        return rangeOfInterest.getTrajectoryTrimManager();
    }

    /**
     * Set the focus to the band.
     *
     * @param bandName Name of the band.
     */
    public void setBandFocus(String bandName) {
        rangeOfInterest.setBandFocus(bandName);
    }

    /**
     * Sets the focus to the band.
     *
     * @param bandName Name of the selected band
     */
    public void setFocusGained(String bandName) {
        rangeOfInterest.setFocusGained(bandName);
    }

    /**
     * Checks and calculates the trajectory bands.
     */
    public void checkCalculateTrajectoryBands() {
        rangeOfInterest.checkCalculateTrajectoryBands();
    }

    /**
     * Refreshes the trajectory bands.
     */
    public void refreshTrajectoryBands(String trimDetectionPath) {
        rangeOfInterest.refreshTrajectoryBands(trimDetectionPath);
    }

    /**
     * Sets the parameter list in the detector from the detector properties found below the given data key
     * and creates the parameter panels.
     *
     * @param parentDataKey Parent data key
     * @param detector      Detector
     * @param listener      Listener to the input panels to manage the edit mode.
     * @return true if parameter list exists
     */
    private static boolean setDetectorParameters(DataKey parentDataKey, ReflectorDetector detector, IParameterListener listener) {
        DataKey[] properties;
        DataKey property;
        ArrayList parameterList;
        String type;

        // False is returned only when no detectors-properties block exists. A missing entry for
        // this feature type is not checked here.
        properties = PropertiesUtils.getDetectorsProperties(parentDataKey);

        if (properties == null) {
            Message.printWarning("ReflectorsDataType", "No detectors-properties found");
            return false;
        }

        // The parameter list is built from the detector before edit modes and sorting are applied
        // to it. Doing the steps out of order would act on an empty or stale list.
        detector.createParameterListFromDetector();

        type = detector.getFeatureType();
        property = PropertiesUtils.getDetectorProperties(properties, type);

        parameterList = PropertiesUtils.getEditableParametersList(property);
        // Edit modes are set before sorting and panel creation, so the panels are built from the
        // final ordered list.
        detector.setEditModes(listener, parameterList);
        detector.sortParameterList(parameterList);
        detector.createPanels();

        return true;
    }

    /**
     * Closes the dataset(s).
     */
    public void closeDataSets() {
        File inputDirectory;
        String featureType;

        // This uses the control panel's orbit client, the same one openDataSets opens on.
        featureType = detector.getFeatureType();
        inputDirectory = getAnalyzeDirectory();

        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), featureType, inputDirectory);
    }

    /**
     * Opens the dataset(s).
     */
    public void openDataSets() {
        File inputDirectory;
        String featureType;
        I_DataSet mainDataSet;

        featureType = detector.getFeatureType();
        inputDirectory = getAnalyzeDirectory();

        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), featureType, inputDirectory);

        // The main dataset is located after all datasets are open, then activated in the control
        // panel's dataset list.
        mainDataSet = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(), featureType, inputDirectory);

        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), mainDataSet);
    }

    /**
     * Closes the ore project.
     */
    public void closeProject() {
        /*
        * Close orbit datasets
        */
        this.closeDataSets();

        // The project directory is deliberately not cleared here, because releaseDirectory below
        // still reads it through getProjectDirectory.
        this.detector = null;
        this.pointCloudDataSet = null;
        /*
         * Close orbit client.
         */
        try {
            if (this.orbitClient != null) {
                this.orbitClient.close();
            }
        } catch (Exception exception) {
            Message.printError("ReflectorsDataType", exception, "Error while close orbit client");
        }
        DetectionUtils.releaseDirectory(getProjectDirectory());
    }

    /**
     * Creates all Ore sub directories and prepare to open the dialog.
     *
     * @param pointCloudDataSet Point cloud dataset.
     * @param parameterListener Listener to the PropertyPanels. Used to get the original edit mode.
     * @param forceCreate       Passed on when checking the project directory.
     * @return false if open failed
     */
    public boolean openProject(I_DataSet pointCloudDataSet, IParameterListener parameterListener, boolean forceCreate) {
        boolean exists_parameters;
        File inputDirectory;
        FeatureDetector detector;

        // check dataset
        if (pointCloudDataSet == null) {
            Message.printError("ReflectorsDataType", "Point Cloud dataset is 'null'");
            return false;
        }
        // The dataset is stored before the remaining checks because getPointCloudFile reads it. A
        // later failure returns false but leaves this field, and possibly the detector, set.
        this.pointCloudDataSet = pointCloudDataSet;

        // check file for the point cloud dataset
        inputDirectory = getPointCloudFile();

        // Despite its name, inputDirectory is the point cloud file built from the dataset name,
        // and its parent is the point cloud directory.
        if (inputDirectory.exists() == false) {
            Message.printError("ReflectorsDataType", "Point Cloud dataset not exists");
            return false;
        }
        // check detector
        detector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_REFLECTOR, "semi_automated");

        if (detector == null) {
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.REFLECTORS_DIALOG_TITLE);
            return false;
        } else {
            // The generic detector is wrapped with preferences from the control panel's preference
            // manager.
            this.detector = new ReflectorDetector(detector, new PreferenceDetector(controlPanel.getPreferenceManager()));

            Message.print("ReflectorsDataType", "Reflector detector : " + this.detector.getLabel());
        }

        // set parameters
        exists_parameters = setDetectorParameters(controlPanel.getProperties(), this.detector, parameterListener);

        if (exists_parameters == false) {
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.REFLECTORS_DIALOG_TITLE);
            return false;
        }
        /*
         * Create the object as extension of the reflectors and the directory of the project.
         */
        Message.print("ReflectorsDataType", "PointCloud-directory : " + inputDirectory.getParentFile().getPath());
        /*
        * Get the extension directory of the project.
        * Create the extension directory as sub-directory of each point cloud directory if not exists.
        */
        this.extensionDirectory = ManageProjectUtils.createExtensionDirectory(inputDirectory, "reflectors", ControlPanel.REFLECTORS_DIALOG_TITLE);

        // A null result ends the open. Directories already created stay in place.
        if (this.extensionDirectory == null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(this.extensionDirectory);
        /*
        * Get the project directory of the ore project and create directories.
        * The project directory is the sub directory of the extension directory
        * which is related to the point cloud.
        */
        this.projectDirectory = ManageProjectUtils.checkProjectDirectory(this.extensionDirectory, forceCreate, ControlPanel.REFLECTORS_DIALOG_TITLE);

        if (this.projectDirectory == null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(this.projectDirectory);

        // The sub directories are created only after the project directory exists, because mkdir
        // creates just the last path element.
        createTrajectDirectory();
        createPointsDirectory();

        createAnalyzeDirectory();
        createParametersDirectory();

        TestUtils.checkTestDirectory(getProjectDirectory());

        // load parameters
        loadParameters(this.detector);

        // ore file which describes the project
        this.projectFile = this.getOREFile();

        // load or create the project file
        initProjectFile();

        // open orbit client
        openOrbitClient();
        if (this.orbitClient == null) {
            return false;
        }

        // open analyze IO-orbit dataset(s)
        openDataSets();

        return true;
    }

    /**
     * Opens the project by project directory.
     *
     * @param projectDirectory  Ore project directory.
     * @param sourceResource    Source resource for the current input point cloud to check if it's the same than
     *                          the input point cloud dataset of the ore project.
     * @param parameterListener Listener to the PropertyPanels. Used to get the original edit mode.
     * @return false if open failed
     */
    public boolean openProject(File projectDirectory, String sourceResource, IParameterListener parameterListener) {
        boolean exists_parameters;
        File inputDirectory;
        FeatureDetector detector;
        I_DataSet pointCloudDataSet;

        try {
            // check source resource
            Message.print("ReflectorsDataType", "Open project with source file '" + sourceResource + "'");

            pointCloudDataSet = ManageProjectUtils.checkSourceResource(sourceResource, controlPanel.getOrbitClient(), controlPanel.getDataSetList(),
                    ControlPanel.REFLECTORS_DIALOG_TITLE);

            if (pointCloudDataSet == null) {
                return false;
            }
            this.pointCloudDataSet = pointCloudDataSet;

            // check detector
            detector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_REFLECTOR, "semi_automated");

            if (detector == null) {
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.REFLECTORS_DIALOG_TITLE);
                return false;
            } else {
                this.detector = new ReflectorDetector(detector, new PreferenceDetector(controlPanel.getPreferenceManager()));

                Message.print("ReflectorsDataType", "Reflector detector : " + this.detector.getLabel());
            }

            // set parameters
            exists_parameters = setDetectorParameters(controlPanel.getProperties(), this.detector, parameterListener);

            if (exists_parameters == false) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.REFLECTORS_DIALOG_TITLE);
                return false;
            }

            /*
            * Get the point cloud file and create the object as extension of the point cloud directory
            * and the directory of the project.
            */
            inputDirectory = this.getPointCloudFile();
            Message.print("ReflectorsDataType", "PointCloud-directory : " + inputDirectory.getParentFile().getPath());

            /*
            * Get the extension directory of the project.
            */
            this.extensionDirectory = ManageProjectUtils.getExtensionDirectory(inputDirectory, "reflectors", ControlPanel.REFLECTORS_DIALOG_TITLE);

            if (extensionDirectory == null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);

            //Get the project directory
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectDirectory, ControlPanel.REFLECTORS_DIALOG_TITLE);

            if (this.projectDirectory == null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(this.projectDirectory);


            /*
            * Create the sub directories of the project directory.
            */
            createTrajectDirectory();
            createPointsDirectory();

            createAnalyzeDirectory();
            createParametersDirectory();

            TestUtils.checkTestDirectory(getProjectDirectory());

            // load parameters
            loadParameters(this.detector);

            // ore file which describes the project
            this.projectFile = this.getOREFile();

            // load or create the project file
            initProjectFile();

            // open orbit client
            openOrbitClient();
            if (this.orbitClient == null) {
                return false;
            }

            // open analyze IO-orbit dataset(s)
            openDataSets();

            return true;

        } catch (Exception exception) {
            Message.printError("ReflectorsDataType", exception, "Error while open project");
            return false;
        }
    }

    /**
     * Checks if the the project directory is found and open the datatype
     *
     * @param orbit_client
     * @param projectFile  the project file
     * @return
     */
    public boolean openProjectFromTaskManager(I_OrbitClient orbit_client, File projectFile) {
        try {
            // projectFile is assigned first because getSourceFile and getProjectDirectory both
            // read the project described by it.
            this.projectFile = projectFile;

            String source_file = getSourceFile(this.projectFile);

            if (!ManageProjectUtils.hasSourceFile(source_file)) {
                return false;
            }

            // try to open the source data set
            pointCloudDataSet = orbit_client.openDataSet(source_file);

            // The method continues only when cantOpenSourceDataSet returns true for the opened
            // dataset.
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                return false;
            }

            /*
            * Check detector
            */
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_REFLECTOR,
                    "semi_automated");

            // Unlike the interactive open methods, this path shows no error dialog and does not
            // call setDetectorParameters.
            if (featureDetector == null) {
                return false;
            } else {
                this.detector = new ReflectorDetector(featureDetector, new PreferenceDetector(this.controlPanel.getPreferenceManager()));
                Message.print("ReflectorsDataType", "Reflector detector : " + this.detector.getLabel());
            }

            /*
            * Get the point cloud file and the extension directory in the point cloud directory.
            * The extension directory must already exist.
            */
            File pointCloudFile = getPointCloudFile();
            File pointCloudDirectory = pointCloudFile.getParentFile();
            // The extension directory name is derived from the point cloud file, and that
            // directory is resolved inside the point cloud's parent directory.
            File pointCloudDirectory_ref = pointCloudFile;
            String extensionName = ManageProjectUtils.getExtensionDirectoryName(pointCloudDirectory_ref, "reflectors");
            String child = extensionName;
            File extensionDirectory = new File(pointCloudDirectory, child);

            // Nothing is created on this path, so the extension, project, analyze and parameters
            // directories and the parameters file must all already exist.
            if (!ManageProjectUtils.hasSourceDirectory(extensionDirectory)) {
                return false;
            }
            this.extensionDirectory = extensionDirectory;

            // A null dialog title is passed because this path runs without the interactive dialog.
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, this.projectFile, null);

            if (!ManageProjectUtils.hasProjectDirectory(this.projectDirectory)) {
                return false;
            }

            if (!rangeOfInterest.checkInputOption(this.projectFile, orbit_client, false, false, false)) {
                return false;
            }

            File detector_analyzer = this.getAnalyzeDirectory();

            if (!ManageProjectUtils.hasAnalyzeDirectory(detector_analyzer)) {
                return false;
            }

            File parameters_directory = getParametersDirectory();

            if (!PropertiesUtils.hasParametersDirectory(parameters_directory)) {
                return false;
            }

            File parameters_file;
            parameters_file = getParametersFile(parameters_directory);

            if (!PropertiesUtils.hasParametersFile(parameters_file)) {
                return false;
            }

            // The project file is only loaded, never created, and no datasets or orbit client are
            // opened here. The caller's orbit_client is used instead.
            this.loadProjectFile();

            Message.print("ReflectorsDataType", "Datatype is opened");

            return true;

        } catch (Exception exception) {
            Message.printError("ReflectorsDataType", exception, "Error while open project from task manager");
        }
        return false;
    }

    /**
     * Gets the source-file (point cloud-file) which is decribed in the ore-file.
     *
     * @param projectFile OreProject file
     * @return the source file for the given ore directory
     */
    public static String getSourceFile(File projectFile) {
        return ManageProjectUtils.getSourceFile(projectFile, ReflectorsDataType.TYPE, "reflectors");
    }

    /**
     * Create the trajectory directory
     */
    private void createTrajectDirectory() {
        File trajectDirectory;

        trajectDirectory = getTrajectDirectory();

        if (trajectDirectory.exists() == false) {
            // mkdir creates only the last element, so the project directory must already exist.
            trajectDirectory.mkdir();
        }
    }

    /**
     * Gets the directory where the trajectories are located.
     *
     * @return the trajectory directory
     */
    public File getTrajectDirectory() {
        return ReflectorsDataType.getTrajectDirectory(getProjectDirectory());
    }

    /**
     * Gets the directory where the input trajectories are located.
     *
     * @param projectDirectory a project directory
     * @return the trajectory directory
     */
    public static File getTrajectDirectory(File projectDirectory) {
        return PathController.getTrajectDirectory(projectDirectory);
    }

    /**
     * Create the points directory
     */
    private void createPointsDirectory() {
        File directory;

        directory = getPointsDirectory();

        if (directory.exists() == false) {
            // This depends on the project directory existing, as createTrajectDirectory does.
            directory.mkdir();
        }
    }

    /**
     * Gets the directory which contains the points of interest.
     *
     * @return the points of interest directory
     */
    public File getPointsDirectory() {
        return ReflectorsDataType.getPointsDirectory(getProjectDirectory());
    }

    /**
     * Gets the directory which contains the points of interest.
     *
     * @param projectDirectory a project directory
     * @return the points of interest directory
     */
    public static File getPointsDirectory(File projectDirectory) {
        return PointsOfInterest.getPointsDirectory(projectDirectory);
    }

    /**
     * Create the analyze directory
     */
    private void createAnalyzeDirectory() {
        File analyzeDirectory;

        analyzeDirectory = getAnalyzeDirectory();

        if (analyzeDirectory.exists() == false) {
            // The analyze directory also holds the datasets opened and closed by openDataSets and
            // closeDataSets.
            analyzeDirectory.mkdir();
        }
    }

    /**
     * Gets the detected analyze objects directory.
     *
     * @return the analyze directory
     */
    public File getAnalyzeDirectory() {
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }

    /**
     * Gets the directory that contains the test data.
     *
     * @return
     */
    public File getTestDirectory() {
        return TestUtils.getTestDirectory(getProjectDirectory());
    }

    /**
     * Deletes the directory that contains the test data.
     */
    public void deleteTestDirectory() {
        TestUtils.deleteTestDirectory(getProjectDirectory());
    }

    /**
     * Create the parameters directory
     */
    private void createParametersDirectory() {
        File directory;

        directory = getParametersDirectory();

        if (directory.exists() == false) {
            // The parameters file is later looked up in this directory.
            directory.mkdir();
        }
    }

    /**
     * Gets the parameters directory.
     *
     * @return File
     */
    public File getParametersDirectory() {
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }

    /**
     * Gets the parameters file.
     *
     * @return File
     */
    public File getParametersFile() {
        return getParametersFile(getParametersDirectory());
    }

    /**
     * Gets the parameters file.
     *
     * @param parametersDirectory ore parameters directory
     * @return File
     */
    public static File getParametersFile(File parametersDirectory) {
        return PropertiesUtils.getParametersFile(parametersDirectory);
    }

    /**
     * Loads the current used parameters from the parameters file.
     *
     * @param reflectorDetector Detector.
     */
    private void loadParameters(ReflectorDetector reflectorDetector) {
        File parametersFile;

        parametersFile = getParametersFile();
        /*
        * Check that the file exists. If the parameter file not exists,
        * use the default parameters.
        */
        if (parametersFile.exists() == false) {
            // use default parameters from user directory
            reflectorDetector.setParameterListFromParametersInUserDataPath(parametersFile);
        } else {
            // use project file in project directory
            reflectorDetector.setParameterListFromParametersInProjectDirectory(parametersFile);
        }
    }

    /**
     * Gets the points of interest file in the given directory.
     *
     * @param detectionsDirectory the points directory
     * @return the points-of-interest file
     */
    public static File getPointsOfInterestFile(File detectionsDirectory) {
        return PointsOfInterest.getPointsOfInterestFile(detectionsDirectory);
    }

    /**
     * Gets the points of interest file in the points directory.
     *
     * @return the points-of-interest file
     */
    public File getPointsOfInterestFile() {
        return getPointsOfInterestFile(getPointsDirectory());
    }

    /**
     * Returns true if points of interest exist
     *
     * @return
     */
    public boolean hasPointsOfInterest() {
        // Each call fetches the list again through getPointsOfInterest.
        if (getNumberOfPointsOfInterest() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gets the number of points of interest.
     *
     * @return the number of points of interest.
     */
    public int getNumberOfPointsOfInterest() {
        return getPointsOfInterest().size();
    }

    /**
     * Gets the points of interest.
     *
     * @return
     */
    public ArrayList<CRSSpatialObject> getPointsOfInterest() {
        return rangeOfInterest.getPointsOfInterest();
    }

    /**
     * Sets the points of interest.
     */
    public void setPointsOfInterest() {
        // This writes the in-memory points to the points-of-interest file using this data type's
        // own orbit client.
        PointsOfInterest.setPointsOfInterest(orbitClient, getPointsOfInterestFile(), getPointsOfInterest());
    }

    /**
     * Removes the points of interest dataset.
     */
    public void removePointsOfInterest() {
        PointsOfInterest.removePointsOfInterest(getPointsOfInterestFile(), getPointsOfInterest());
    }

    /**
     * Adds a new points of interest dataset.
     *
     * @param pointsOfInterestFile Points of interest file.
     * @return String of error on failure
     */
    public String addPointsOfInterest(File pointsOfInterestFile) {
        String invalidMessage;

        // The current points are removed before the new input is validated, so a rejected input
        // does not restore them.
        removePointsOfInterest();
        // check points of interest
        invalidMessage = PointsOfInterest.checkPointsOfInterest(orbitClient, pointsOfInterestFile);

        // A non-null message means the input was rejected. It is returned without anything being
        // added.
        if (invalidMessage != null) {
            return invalidMessage;
        }
        // add points of interest
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), pointsOfInterestFile, getPointsOfInterest());
    }

    /**
     * Adds a new points of interest dataset.
     *
     * @param objectList Points of interest as list.
     * @return String of error on failure
     */
    public String addPointsOfInterest(ObjectList objectList) {
        String invalidMessage;

        removePointsOfInterest();
        // check points of interest
        invalidMessage = PointsOfInterest.checkPointsOfInterest(objectList);

        // A non-null message means the list was rejected and nothing is added.
        if (invalidMessage != null) {
            return invalidMessage;
        }
        // add points of interest
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), objectList, getPointsOfInterest());
    }

    /**
     * Gives the bounds of the points of interest.
     *
     * @return CRSSpatialBounds
     */
    public CRSSpatialBounds getBoundsPointsOfInterest() {
        return PointsOfInterest.getBoundsPointsOfInterest(orbitClient, getPointsOfInterestFile());
    }

    /**
     * Init project file or load it if existing.
     */
    private void initProjectFile() {
        // An existing project file is loaded and a missing one is created from the current dataset
        // name and trim type.
        if (projectFile.exists() == false) {
            createProjectFile();
        } else {
            loadProjectFile();
        }
    }

    /**
     * Gets the Ore file for the project directory.
     *
     * @return File
     */
    public File getProjectFile() {
        return projectFile;
    }

    /**
     * Creates a new Ore file which describes the project.
     */
    private void createProjectFile() {
        // The null argument and NAME are passed the same way as in saveProjectFile, so both write
        // the same descriptor layout.
        rangeOfInterest.createProjectFile(projectFile, this.getPointCloudDataSetName(), controlPanel.getTrajectoryTrimType(), null,
                ReflectorsDataType.NAME);
    }

    /**
     * Loads the Ore file for the project directory.
     */
    private void loadProjectFile() {
        rangeOfInterest.loadProjectFile(projectFile);
    }

    /**
     * Saves the Ore file for the project directory.
     */
    public void saveProjectFile(boolean saveTrajectory) {
        // saveTrajectory controls whether the trajectory is written along with the descriptor.
        rangeOfInterest.saveProjectFile(projectFile, this.getPointCloudDataSetName(), controlPanel.getTrajectoryTrimType(), null,
                ReflectorsDataType.NAME, saveTrajectory);
    }

    /**
     * Saves the trim detection.
     */
    public void saveTrimDetection() {
        rangeOfInterest.saveTrimDetection(projectFile, controlPanel.getTrajectoryTrimType(), ReflectorsDataType.NAME);
    }

    /**
     * Gets the point cloud dataset.
     *
     * @return the dataset
     */
    public I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    /**
     * Gets the CRS of the point cloud.
     *
     * @return String the CRS definition name, from the DataSet Description.
     * @throws Exception
     */
    public String getPointCloudCRS() throws Exception {
        // Throws NullPointerException when no point cloud dataset has been set.
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     * Gets the point cloud dataset name.
     *
     * @return the point cloud dataset name
     */
    public String getPointCloudDataSetName() {
        return pointCloudDataSet.getDataSetName();
    }

    /**
     * Gets the point cloud file from the point cloud dataset name.
     *
     * @return File
     */
    public File getPointCloudFile() {
        // The dataset name is used directly as a file path. A relative name resolves against the
        // working directory.
        return new File(getPointCloudDataSetName());
    }

    /**
     * Gets the project directory.
     *
     * @return the project directory or null if not set
     */
    public File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * Gets the path of the project directory.
     * @return
     */
    public String getRecentFileName() {
        // Throws NullPointerException before a project directory is set.
        return getProjectDirectory().getPath();
    }

    /**
     * Sets the trajectory data set.
     *
     * @param trajectDataSet Trajectory dataset or null to remove.
     * @param isCalledFromPath true if called by open path file
     */
    public void setTraject(I_DataSet trajectDataSet, boolean isCalledFromPath) {
        // A null dataset removes the trajectory.
        rangeOfInterest.setPath(trajectDataSet, isCalledFromPath);
    }

    /**
     * Returns true if the trajectory dataset exists.
     *
     * @return
     */
    public boolean hasTraject() {
        return rangeOfInterest.hasPath();
    }

    /**
     * Gets the trajectory name as path.
     *
     * @return String
     */
    public String getTraject() {
        return rangeOfInterest.getPath();
    }

    /**
     * Returns true if there is a detected file in the analyze directory of the project.
     *
     * @param projectFile Project file of reflectors extension.
     * @return boolean
     */
    public static boolean hasDetectedFileWithProjectFile(File projectFile) {
        // Static, so it works without an open project. The project directory is the project file's
        // parent, and the reflector feature type is used instead of the detector's.
        File projectDirectory = projectFile.getParentFile();
        File detectorAnalyzer = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);

        return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_REFLECTOR, detectorAnalyzer);
    }

    /**
     * Returns true if a detected file exists.
     *
     * @return boolean
     */
    public boolean hasDetectedFile() {
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Returns true if the candidate file exists in the analyze directory.
     *
     * @return boolean
     */
    public boolean hasCandidatesFile() {
        return DetectionUtils.hasCandidatesFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Returns the number of detected objects.
     *
     * @return String
     */
    public String getNumberOfDetectedObjects() {
        // The count is returned as a String, and null is passed as the last argument.
        return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * Returns the number of candidate objects.
     *
     * @return String
     */
    public String getNumberOfCandidateObjects() {
        return DetectionUtils.getNumberOfCandidateObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * @return Trim type of the control panel.
     */
    public int getTrimType() {
        // The trim type is read from the control panel each time, not cached.
        return controlPanel.getTrajectoryTrimType();
    }

    /**
     * @return the trajectory line
     */
    public SpatialLine getTrajectoryLine() {
        return rangeOfInterest.getPathLine();
    }

    /**
     * @return a text string with the crs
     */
    public String getTrajectoryCRS() {
        return rangeOfInterest.getPathCRS();
    }

    public File getDirectoryToSaveAreas() {
        return null;
    }
}
