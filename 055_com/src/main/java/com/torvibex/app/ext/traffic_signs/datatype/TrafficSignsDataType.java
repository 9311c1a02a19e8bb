/*
 * Holds the state of one traffic sign detection project opened on a point cloud dataset: the
 * dataset, the detector, the extension and project directories, the project file and a private
 * orbit client. Three entry points open a project: openProject from a dataset, openProject from a
 * project directory and source resource, and openProjectFromTaskManager. Each sets
 * pointCloudDataSet first, because the extension and project directories are derived from the
 * dataset's name read as a file path. Most getters for directories and files derive from
 * projectDirectory, so they only give usable results after an open has succeeded. Area, path, seed
 * points, bands and reading or writing the project file are delegated to a RangeOfInterest created
 * in the constructor, and closeProject releases datasets, detector and client.
 */
package com.torvibex.app.ext.traffic_signs.datatype;

import com.torvibex.app.ext.traffic_signs.control.ControlPanel;
import com.torvibex.app.ext.traffic_signs.model.TrafficSignDetector;
import com.torvibex.app.framework.Application;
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
 * Data type to manage traffic signs.
 *
 */
public final class TrafficSignsDataType implements ITrajectoryTrimManagerListener {

    /**
     * Type key passed to ManageProjectUtils to find, list and resolve project files, and to
     * getSourceFile to read the source name back out of a project file.
     */
    public final static String TYPE = "ots";
    /**
     * Written into the project file by createProjectFile, saveProjectFile and saveTrimDetection.
     */
    public final static String NAME = "Orbit Traffic Signs";
    public final static String USERNAME = "Traffic Signs";

    /**
     * Shared context: it supplies the application, desktop, properties, preference manager,
     * dataset list, trim type and the orbit client used to open and close detection datasets.
     */
    private ControlPanel controlPanel;

    /**
     * Created once in the constructor and kept across projects; it owns the area, path, seed
     * points, bands and trim detection, and it reads and writes the project file.
     */
    private RangeOfInterest rangeOfInterest;

    /**
     * This class's own client, created by openOrbitClient near the end of both openProject
     * overloads and closed in closeProject. It is distinct from controlPanel.getOrbitClient(),
     * which openDataSets and closeDataSets use; the points-of-interest and object-count methods
     * use this one.
     */
    private I_OrbitClient orbitClient;
    /**
     * Null until an open method reaches detector creation, and set back to null by closeProject;
     * getFeatureType and the dataset methods dereference it.
     */
    private TrafficSignDetector trafficSignDetector;

    /**
     * Its dataset name is read as a file path by getPointCloudFile, so every derived directory
     * hangs off this dataset.
     */
    private I_DataSet pointCloudDataSet;

    private File projectFile;

    /**
     * Null means no test coordinate is defined; see hasTestCoordinate.
     */
    private CRSCoordinate testCoordinate;

    // static
    private File extensionDirectory;
    // context
    private File projectDirectory;


    /**
     *
     * @param controlPanel
     */
    public TrafficSignsDataType(ControlPanel controlPanel) {
        // Initialize controlPanel
        this.controlPanel = controlPanel;
        // The range of interest is wired to the control panel's range component and trim mode, and
        // gets this object as its trim manager listener. For that reason controlPanel must be
        // assigned on the line before.
        rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent(), this.controlPanel.getTrajectoryTrimMode(), this);
    }

    /**
     *
     * @return
     */
    public File getExtensionDirectory() {
        // Reads the control panel's extension directory, not the extensionDirectory field that the
        // open methods set.
        return controlPanel.getExtensionDirectory();
    }

    /**
     *
     * @param pointCloudSelection
     * @param visibleReferenceFile
     */
    public void setPointCloudSelectionSideBar(I_DataSet pointCloudSelection, File visibleReferenceFile) {
        // A null or nonexistent reference file makes this a no-op, so the measure manager keeps
        // its previous selection.
        if ((visibleReferenceFile == null) ||
                (!visibleReferenceFile.exists())) {
            return;
        }
        // Passes the dataset name and the reference file's path, with null as the third argument.
        controlPanel.getDesktop().getMeasureManager().setPointCloudSelection(pointCloudSelection.getDataSetName(), visibleReferenceFile.getPath(), null);
    }

    /**
     *
     * @return
     */
    public Application getApplication() {
        return controlPanel.getApplication();
    }

    /**
     *
     * @return
     */
    public TrafficSignDetector getDetector() {
        // Null before any project is opened and after closeProject.
        return trafficSignDetector;
    }

    /**
     *
     * @return
     */
    public String getFeatureType() {
        // Dereferences the detector, so it is only valid between a successful detector creation
        // and closeProject.
        return trafficSignDetector.getFeatureType();
    }

    /**
     * client for orbit engine in session
     */
    private void openOrbitClient() {
        // open orbit client
        try {
            // A failure here is logged and orbitClient is cleared, so both openProject methods
            // return false.
            orbitClient = OrbitClientFactory.create();
            // create and open both sit inside the try, so an exception from either one leaves
            // orbitClient null for the callers' null checks.
            orbitClient.open();
        }
        catch (Exception e) {
            Message.printError("TrafficSignsDataType", e, "Error while open orbit client");
            orbitClient = null;
        }
    }

    /**
     *
     * @return
     */
    public boolean optionArea() {
        // This and the next two option methods forward to rangeOfInterest and report its current
        // option.
        return rangeOfInterest.optionArea();
    }

    /**
     *
     * @return
     */
    public boolean optionPath() {
        return rangeOfInterest.optionPath();
    }
    /**
     *
     * @return
     */
    public boolean optionSeedPoints() {
        return rangeOfInterest.optionSeedPoints();
    }
    /**
     *
     * @param directory
     * @return
     */
    public static File getPathOtsFile(String directory) {
        // Static, so the project file path can be resolved from a directory path string without an
        // open project.
        return ManageProjectUtils.getPathFile(directory, TYPE);
    }

    /**
     *
     * @param otsFile
     * @return
     */
    public boolean sameOtsFile(File otsFile) {
        // projectFile is null until an open method sets it, so the comparison then runs against
        // null.
        return ManageProjectUtils.sameProjectFile(this.projectFile, otsFile);
    }

    /**
     *
     * @param otsFile
     * @return
     */
    public boolean isOtsFileOpen(File otsFile) {
        // Same inputs as sameOtsFile, but asks ManageProjectUtils whether the given file is the
        // open project file.
        return ManageProjectUtils.isProjectFileOpen(this.projectFile, otsFile);
    }

    /**
     * Get the name to use for the current project
     *
     * @return
     */
    public String getNameProject() {
        // Derives the name from the current projectFile.
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Get a list of project files
     *
     * @param directory
     * @return
     */
    public static ArrayList<OpenProject> getOtsFiles(String directory) {
        // "trafficsigns" is the same token used to create or find the extension directory and to
        // read the source file, so listing and opening agree on the directory layout.
        return ManageProjectUtils.getProjectFiles(directory, "trafficsigns", TYPE);
    }

    /**
     *
     * @return
     */
    public File getOTSFile() {
        // Uses the projectDirectory field, which stays null until an open method resolves it.
        return getOTSFile(getProjectDirectory());
    }

    /**
     *
     * @param projectDirectory
     * @return
     */
    public static File getOTSFile(File projectDirectory) {
        // The same resolution the open methods use to set projectFile, given only a project
        // directory.
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    /**
     * true if testcoordinate has been defined
     * @return
     */
    public boolean hasTestCoordinate() {
        // True exactly when a coordinate is stored; setTestCoordinate(null) turns it back to
        // false.
        if (testCoordinate != null) {
            return true;
        }
        return false;
    }

    /**
     *
     * @return
     */
    public CRSCoordinate getTestCoordinate() {
        return testCoordinate;
    }

    /**
     *
     * @param coordinate
     */
    public void setTestCoordinate(CRSCoordinate coordinate) {
        // The log message tells clearing (null) apart from setting; either way the field is
        // overwritten.
        if (coordinate == null) {
            Message.print(this.getClass().getSimpleName(), "Clear test coordinate");
        }
        else {
            Message.print(this.getClass().getSimpleName(), "Set new test coordinate");
        }

        testCoordinate = coordinate;
    }

    /**
     *
     * @return
     */
    public TrimDetection getTrimDetection() {
        // Trim detection state lives in rangeOfInterest; saveTrimDetection writes it to the
        // project file.
        return rangeOfInterest.getTrimDetection();
    }

    /**
     *
     * @return
     */
    public HashMap<String, CRSSpatialObject> getBands() {
        // Bands are keyed by a string name; setBandFocus and refreshTrajectoryBands take the same
        // tab name.
        return rangeOfInterest.getBands();
    }

    /**
     *
     * @return
     */
    public TrajectoryTrimManager getTrajectoryTrimManager() {
        return rangeOfInterest.getTrajectoryTrimManager();
    }

    /**
     *
     * @param tabName
     */
    public void setBandFocus(String tabName) {
        rangeOfInterest.setBandFocus(tabName);
    }

    /**
     *
     * @param tabName
     */
    public void setFocusGained(String tabName) {
        rangeOfInterest.setFocusGained(tabName);
    }

    /**
     *
     */
    public void checkCalculateTrajectoryBands() {
        // Forwards to rangeOfInterest, which holds the trajectory bands.
        rangeOfInterest.checkCalculateTrajectoryBands();
    }

    /**
     *
     * @param tabName
     */
    public void refreshTrajectoryBands(String tabName) {
        rangeOfInterest.refreshTrajectoryBands(tabName);
    }

    /**
     * Loads the editable detector parameters from the properties and builds
     * the detector panels.
     */
    private static boolean loadDetectorParameters(DataKey properties, TrafficSignDetector detector, IParameterListener parameterListener) {
        // search elements-tag
        DataKey[] detectorsProperties = PropertiesUtils.getDetectorsProperties(properties);
        // Returns false only when the properties contain no detectors section; callers then show
        // the missing-parameters error and abort the open.
        if (detectorsProperties == null) {
            Message.printWarning("TrafficSignsDataType", "No detectors-properties found");
            return false;
        }
        // create parameter list from detector
        detector.createParameterListFromDetector();
        // search element with proper id
        DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());
        // use detector properties to make physical changes to detector itself.
        ArrayList<String> parameterPropertiesList = PropertiesUtils.getEditableParametersList(detectorProperties);
        // upload parameters specified in editable_parameters to current edit modes of the detector to control GUI editing.
        detector.setEditModes(parameterListener, parameterPropertiesList);
        // sort parameter list
        detector.sortParameterList(parameterPropertiesList);
        // create gui
        detector.createPanels();
        // return succes
        return true;
    }

    /**
     *
     */
    public void closeDataSets() {
        // Needs the detector's feature type and the analyze directory, so it only works while a
        // project is open, and it uses the control panel's client rather than orbitClient.
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), trafficSignDetector.getFeatureType(), getAnalyzeDirectory());
    }

    /**
     *
     */
    public void openDataSets() {
        // open detected-dataset
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), trafficSignDetector.getFeatureType(), getAnalyzeDirectory());
        // select detected
        I_DataSet detectedDataSet = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(), trafficSignDetector.getFeatureType(), getAnalyzeDirectory());
        // After opening the detection datasets, the main detected one is looked up by feature type
        // and analyze directory and activated in the dataset list.
        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), detectedDataSet);
    }

    /**
     *
     */
    public void closeProject() {
        // delete resources
        closeDataSets();
        // release detector
        trafficSignDetector = null;
        // The detector and dataset are cleared only after closeDataSets has run, because that call
        // reads the detector's feature type.
        pointCloudDataSet = null;
        // close orbit client
        try {
            // orbitClient can be null when an earlier open failed at openOrbitClient or never
            // reached it.
            if (orbitClient != null) {
                orbitClient.close();
            }
        }
        catch (Exception e) {
            // A failing close is logged and not rethrown, so the project directory below is still
            // released.
            Message.printError("TrafficSignsDataType", e, "Error while close orbit client");
        }

        // release directory (used by detection)
        DetectionUtils.releaseDirectory(getProjectDirectory());
    }

    /**
     *
     * @param inputDataSet
     * @param listener
     * @return
     */
    public boolean openProject(I_DataSet inputDataSet, IParameterListener listener, boolean newProject) {
        // test point cloud dataset
        if (inputDataSet == null) {
            // Rejected before any field changes, so a previously stored dataset stays in place.
            Message.printError("TrafficSignsDataType", "Point Cloud dataset is 'null'");
            return false;
        }
        // set point cloud dataset
        pointCloudDataSet = inputDataSet;
        // The dataset name is taken as a path on disk. A dataset that is not backed by an existing
        // file stops the open here, after pointCloudDataSet has already been replaced.
        File pointCloudFile = getPointCloudFile();
        if (!pointCloudFile.exists()) {
            Message.printError("TrafficSignsDataType", "Point Cloud dataset not exists");
            return false;
        }
        // check and set detector
        FeatureDetector internalDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_TRAFFIC_SIGN, "automated");
        // Only the "automated" traffic-sign detector is accepted; if none is registered, an error
        // dialog is shown and the open stops.
        if (internalDetector == null) {
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
            return false;
        }
        // Builds a new wrapper on every open, combining the internal detector with preferences
        // from the control panel, and replaces any previous detector.
        trafficSignDetector = new TrafficSignDetector(internalDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
        Message.print(this.getClass().getSimpleName(), "Traffic sign detector : " + trafficSignDetector.getLabel());
        // Builds the editable parameter list and panels from the control panel properties; see
        // loadDetectorParameters.
        boolean built = loadDetectorParameters(this.controlPanel.getProperties(), trafficSignDetector, listener);
        if (!built) {
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
            return false;
        }
        // get directories parentFile (= system directory)
        Message.print(this.getClass().getSimpleName(), "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());
        // determine directories in the points cloud file's directory

        // check if extension-directory has been set
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, "trafficsigns", ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
        // createExtensionDirectory may create the directory next to the point cloud. The second
        // overload uses getExtensionDirectory, which only accepts an existing one.
        if (extensionDirectory == null) {
            // return; error message is shown by ManageProjectUtils.createExtensionDirectory
            return false;
        }
        // display extension directory
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        // check if project-directory has been set
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, newProject, ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
        // newProject is forwarded, so checkProjectDirectory decides between creating a new project
        // directory and reusing one.
        if (projectDirectory == null) {
            // return message is shown by ManageProjectUtils.checkProjectDirectory
            return false;
        }
        // display project directory
        ManageProjectUtils.printProjectDir(projectDirectory);

        // create sub-directories
        this.createAreaDirectory();
        // Each create method makes its directory only when it is missing, using mkdir without
        // parents, so projectDirectory must already exist at this point.
        this.createTrajectDirectory();
        this.createPointsDirectory();
        this.createAnalyzeDirectory();
        this.createParametersDirectory();

        // create test-directory
        TestUtils.checkTestDirectory(getProjectDirectory());

        // set parameter list (use parameters.xml-file if exists, else use parameters from user directory instead)
        setDetectorParameterList(trafficSignDetector);

        // project-file
        projectFile = TrafficSignsDataType.getOTSFile(projectDirectory);

        // load or create project-file & rangeOfInterest settings
        loadOrCreateProjectFile();

        // open orbit client
        openOrbitClient();
        // The client is opened after the directories and project file are handled, so returning
        // false here leaves those on disk and the detector assigned.
        if (orbitClient == null) {
            return false;
        }

        // open datasets (source and eventually analyze data)
        openDataSets();

        // Reached only after every step has passed and the detection datasets are open.
        return true;
    }

    /**
     * open project from control panel
     * @param projectDirectory
     * @param sourceResource
     * @param listener
     * @return
     */
    public boolean openProject(File projectDirectory, String sourceResource, IParameterListener listener) {
        // The whole sequence is wrapped so that any exception becomes a logged error and a false
        // result.
        try {
            Message.print(this.getClass().getSimpleName(), "Open project with source file '" + sourceResource + "'");

            // open source-dataset
            I_DataSet inputDataSet = ManageProjectUtils.checkSourceResource(sourceResource, controlPanel.getOrbitClient(), controlPanel.getDataSetList(), ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
            // checkSourceResource opens or finds the source dataset with the control panel's
            // client and list; on failure it returns null and the open stops.
            if (inputDataSet == null) {
                return false;
            }

            // set source-dataset
            pointCloudDataSet = inputDataSet;


            // check and set detector
            FeatureDetector internalDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_TRAFFIC_SIGN, "automated");
            // Same detector lookup and error dialog as the dataset overload.
            if (internalDetector == null) {
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
                return false;
            }
            // Replaces any previous detector with a new wrapper for this project.
            trafficSignDetector = new TrafficSignDetector(internalDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("TrafficSignsDataType", "Traffic sign detector : " + trafficSignDetector.getLabel());
            // A missing detectors section shows the missing-parameters dialog and aborts before
            // any directory is touched.
            boolean built = loadDetectorParameters(this.controlPanel.getProperties(), trafficSignDetector, listener);
            if (!built) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
                return false;
            }


            // determine fixed parent directory (= system directory)
            File pointCloudFile = getPointCloudFile();
            // Unlike the dataset overload, this overload does not check that the point cloud file
            // exists before deriving directories from it.
            Message.print("TrafficSignsDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());
            // determine directories in point cloud file's directory

            // check if extension-directory exists (previously used)
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "trafficsigns", ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
            // getExtensionDirectory only returns an existing extension directory, so a source
            // without a previous traffic-sign project stops here.
            if (extensionDirectory == null) {
                // return; error message is shown by ManageProjectUtils.getExtensionDirectory
                return false;
            }
            // display extension directory
            ManageProjectUtils.printExtensionDir(extensionDirectory);

            // check if project-directory exists (previously used)
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectDirectory, ControlPanel.TRAFFIC_SIGNS_DIALOG_TITLE);
            // The parameter projectDirectory shadows the field; it is checked against the
            // extension directory, and the result is stored in the field.
            if (this.projectDirectory == null) {
                // return; error message is shown by ManageProjectUtils.getProjectDirectory
                return false;
            }
            // display project directory
            ManageProjectUtils.printProjectDir(this.projectDirectory);

            // create sub-directories
            this.createAreaDirectory();
            // Missing subdirectories are recreated, so an existing project with a deleted folder
            // is repaired on open.
            this.createTrajectDirectory();
            this.createPointsDirectory();
            this.createAnalyzeDirectory();
            this.createParametersDirectory();

            // create test-directory
            TestUtils.checkTestDirectory(getProjectDirectory());
            
            // set parameter list
            setDetectorParameterList(trafficSignDetector);

            // project-file
            projectFile = getOTSFile();

            // load or create project-file & rangeOfInterest settings
            loadOrCreateProjectFile();

            // open orbit client
            openOrbitClient();
            // Same client handling as the other overload: a null client means the open failed.
            if (orbitClient == null) {
                return false;
            }

            // open datasets (source and eventually analyze data)
            openDataSets();

            // True only after the client has opened and openDataSets has run.
            return true;
        }
        catch (Exception e)
        {
            // Exceptions from any step above, including dataset or directory handling, end here.
            Message.printError("TrafficSignsDataType", e, "Error while open project");
            return false;
        }
    }

    /**
     * 
     * @param orbitClient
     * @param otsFile
     * @return 
     */
    public boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File otsFile) {
        // This path opens without dialogs or panels: it uses the passed client instead of
        // openOrbitClient, skips loadDetectorParameters and openDataSets, and only checks
        // directories instead of creating them.
        try {
            // Must be set first, because the source file name is read from the project file.
            projectFile = otsFile;
            
            // get source file name
            String sourceFileName = TrafficSignsDataType.getSourceFile(projectFile);
            // check source file name
            if (!ManageProjectUtils.hasSourceFile(sourceFileName)) {
                // A project file without a usable source name stops the open before any dataset is
                // opened.
                return false;
            }
            // open source dataset
            pointCloudDataSet = orbitClient.openDataSet(sourceFileName);
            // check source dataset
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                // return; error message is shown by ManageProjectUtils.cantOpenSourceDataSet
                return false;
            }
            // check and set detector
            FeatureDetector internalDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_TRAFFIC_SIGN, "automated");
            // Returns false without a dialog, unlike the interactive open paths.
            if (internalDetector == null) {
                // todo : errormessage necessary
                return false;
            }
            // The detector is created without edit modes or panels, since loadDetectorParameters
            // is not called here.
            trafficSignDetector = new TrafficSignDetector(internalDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("TrafficSignsDataType", "Traffic sign detector : " + trafficSignDetector.getLabel());

            // get parent-directory
            File pointCloudFile = getPointCloudFile();
            // The extension directory name is resolved under the point cloud's parent directory,
            // the same place the interactive opens use.
            File parentDirectory = pointCloudFile.getParentFile();
            // get extension-directory
            String extensionDirectoryName = ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, "trafficsigns");
            // extension-directory in the point cloud's directory
            File extensionDirectory = new File(parentDirectory, extensionDirectoryName);

            // check extension-directory
            if (!ManageProjectUtils.hasSourceDirectory(extensionDirectory)) {
                // The extension directory must already exist; it is never created on this path.
                return false;
            }

            // The field is set only after the check, so a rejected directory leaves the previous
            // value in place.
            this.extensionDirectory = extensionDirectory;

            // get projectFile-directory
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectFile, null);

            // check projectFile-directory
            if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
                // The project directory is derived from the extension directory and the given
                // project file, and it must already exist.
                return false;
            }

            // check area-directory, path-directory and context-file
            // areaFile, trajectPathFile and seedPointsFile can be null
            if (!rangeOfInterest.checkInputOption(projectFile, orbitClient, false, false, false)) {
                // All three boolean flags are false and the passed client is used, so
                // rangeOfInterest validates the inputs recorded in the project file.
                return false;
            }

            // check analyze-directory
            if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
                // The analyze directory, which holds detection output, must exist beforehand.
                return false;
            }

            // check parameter-directory and parameter-file
            if (!PropertiesUtils.hasParametersDirectory(getParametersDirectory())) {
                // Both the parameters directory and its file must exist, because
                // setDetectorParameterList is not called on this path.
                return false;
            }
            // A project that was never opened interactively, and so has no project parameters
            // file, is rejected here.
            if (!PropertiesUtils.hasParametersFile(getParametersFile(getParametersDirectory()))) {
                return false;
            }

            // load project-file & rangeOfInterest settings
            loadProjectFile();

            // Unlike the interactive opens, no orbit client is opened and no datasets are
            // activated.
            Message.print(this.getClass().getSimpleName(), "Datatype is opened");
            return true;
        }
        catch (Exception e) {
            // Any exception, for example from openDataSet, is logged and reported as false.
            Message.printError(this.getClass().getSimpleName(), e, "Error while open project from task manager");
            return false;
        }
    }

    // ==================
    // Static
    // ==================

    /**
     * 
     * @param otsFile
     * @return 
     */
    public static String getSourceFile(File otsFile) {
        // Static so the source dataset can be read from a project file before any project is open,
        // as openProjectFromTaskManager does.
        return ManageProjectUtils.getSourceFile(otsFile, TYPE, "trafficsigns");
    }

    /**
     * area
     */
    private void createAreaDirectory() {
        // create area-directory
        File areaDirectory =  getAreaDirectory();
        // Creates only the leaf directory; the project directory must exist.
        if (!areaDirectory.exists()) {
            areaDirectory.mkdir();
        }
    }

    /**
     *
     * @return
     */
    public File getAreaDirectory() {
        // Derived from projectDirectory on each call, so it follows the currently open project.
        return TrafficSignsDataType.getAreaDirectory(getProjectDirectory());
    }

    /**
     *
     * @param projectDirectory
     * @return
     */
    public static File getAreaDirectory(File projectDirectory) {
        // The area directory layout is defined by AreasOfInterest.
        return AreasOfInterest.getAreaDirectory(projectDirectory);
    }


    /**
     * trajectories
     */
    private void createTrajectDirectory() {
        // create trajectories-directory
        File trajectoriesDirectory =  getTrajectDirectory();
        // Same missing-only creation rule as the area directory.
        if (!trajectoriesDirectory.exists()) {
            trajectoriesDirectory.mkdir();
        }
    }

    /**
     *
     * @return
     */
    public File getTrajectDirectory() {
        return TrafficSignsDataType.getTrajectDirectory(getProjectDirectory());
    }

    /**
     *
     * @param projectDirectory
     * @return
     */
    public static File getTrajectDirectory(File projectDirectory) {
        // The trajectory directory layout is defined by PathController.
        return PathController.getTrajectDirectory(projectDirectory);
    }


    /**
     * seed points
     */
    private void createPointsDirectory() {
        // create points-directory
        File pointsDirectory =  getPointsDirectory();
        if (!pointsDirectory.exists()) {
            // Created only when missing; the seed points file lives in this directory.
            pointsDirectory.mkdir();
        }
    }

    /**
     *
     * @return File
     */
    public File getPointsDirectory() {
        return TrafficSignsDataType.getPointsDirectory(getProjectDirectory());
    }

    /**
     *
     * @param projectDirectory
     * @return
     */
    public static File getPointsDirectory(File projectDirectory) {
        // The points directory layout is defined by PointsOfInterest.
        return PointsOfInterest.getPointsDirectory(projectDirectory);
    }


    /**
     * analyze
     */

    /**
     * 
     */
    private void createAnalyzeDirectory() {
        // create analyze-directory
        File analyzeDirectory =  getAnalyzeDirectory();
        if (!analyzeDirectory.exists()) {
            // The analyze directory holds detection output; dataset opening and detected-file
            // checks look it up here.
            analyzeDirectory.mkdir();
        }
    }

    /**
     *
     * @return
     */
    public File getAnalyzeDirectory() {
        // Recomputed on every call from projectDirectory, so it is only meaningful once a project
        // is open.
        File projectDirectory = getProjectDirectory();
        return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
    }



    /**
     * test
     */

    /**
     *
     * @return
     */
    public File getTestDirectory() {
        // Same directory that openProject prepares with checkTestDirectory.
        return TestUtils.getTestDirectory(getProjectDirectory());
    }

    /**
     *
     */
    public void deleteTestDirectory()
    {
        // Deletes the test directory of the current project directory.
        TestUtils.deleteTestDirectory(getProjectDirectory());
    }



    /**
     * parameters
     */

    /**
     *
     */
    private void createParametersDirectory() {
        // create parameters-directory
        File parametersDirectory =  getParametersDirectory();
        // Created only when missing, before setDetectorParameterList looks for the parameters file
        // inside it.
        if (!parametersDirectory.exists()) {
            parametersDirectory.mkdir();
        }
    }

    /**
     *
     * @return File
     */
    public File getParametersDirectory() {
        File projectDirectory = getProjectDirectory();
        return PropertiesUtils.getParametersDirectory(projectDirectory);
    }

    /**
     * get (copy) project parameters-file
     * 
     * @return
     */
    public File getParametersFile() {
        // Resolves the file path inside the current parameters directory; the file itself may not
        // exist yet.
        return TrafficSignsDataType.getParametersFile(getParametersDirectory());
    }

    public static File getParametersFile(File parametersDirectory) {
        // Static so openProjectFromTaskManager can check the file from a directory alone.
        return PropertiesUtils.getParametersFile(parametersDirectory);
    }

    /**
     * Chooses the source of the detector's parameter list from whether the project already has its
     * own parameters file.
     */
    private void setDetectorParameterList(TrafficSignDetector detector)
    {
        File parameterFile = getParametersFile();
        // On the first open of a new project the file is missing, so the user data variant is used
        // and given the project file path; on later opens the project's own file is read.
        if (!parameterFile.exists()) {
            detector.setParameterListFromParametersInUserDataPath(parameterFile);
        }
        else {
            detector.setParameterListFromParametersInProjectDirectory(parameterFile);
        }
    }


    /**
     * points of interest
     */

    /**
     * @param pointsDirectory 
     *
     * @return File
     */
    public static File getPointsOfInterestFile(File pointsDirectory) {
        // The file name and layout within the points directory are defined by PointsOfInterest.
        return PointsOfInterest.getPointsOfInterestFile(pointsDirectory);
    }

    /**
     * @return File
     */
    public File getPointsOfInterestFile() {
        return TrafficSignsDataType.getPointsOfInterestFile(getPointsDirectory());
    }

    /**
     *
     * @return true = has points of interest
     */
    public boolean hasPointsOfInterest() {
        // True for one or more points, false for zero.
        if (getNumberOfPointsOfInterest() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return 
     */
    public int getNumberOfPointsOfInterest() {
        ArrayList<CRSSpatialObject> pointsOfInterest = getPointsOfInterest();
        // Counts the in-memory list held by rangeOfInterest, not the contents of the file.
        return pointsOfInterest.size();
    }

    /**
     *
     * @return
     */
    public ArrayList<CRSSpatialObject> getPointsOfInterest() {
        // Returns the list from rangeOfInterest; the add and remove methods below pass this same
        // list to PointsOfInterest.
        return rangeOfInterest.getPointsOfInterest();
    }

    /**
     *
     */
    public void setPointsOfInterest() {
        // Uses this class's orbitClient, which is null until openOrbitClient succeeds.
        PointsOfInterest.setPointsOfInterest(orbitClient, getPointsOfInterestFile(), getPointsOfInterest());
    }

    /**
     *
     */
    public void removePointsOfInterest() {
        // Works on both the points file and the in-memory list.
        PointsOfInterest.removePointsOfInterest(getPointsOfInterestFile(), getPointsOfInterest());
    }
    
    /**
     * @param pointsOfInterest file with points of interest
     * 
     * @return error message or null
     */
    public String addPointsOfInterest(File pointsOfInterest) {
        // removePointsOfInterest runs before validation, so a rejected file still leaves the
        // previous points removed.
        removePointsOfInterest();
        
        // A non-null result is an error message and is returned unchanged, skipping the add.
        String error = PointsOfInterest.checkPointsOfInterest(orbitClient, pointsOfInterest);
        if (error != null) {
            return error;
        }
        // Returns the add result: null on success or an error message.
        return PointsOfInterest.addPointsOfInterest( orbitClient, getPointsOfInterestFile(), pointsOfInterest, getPointsOfInterest());
    }

    /**
     * @param objectList
     * @return error message or null
     */
    public String addPointsOfInterest(ObjectList objectList) {
        // always delete first all seed-points in memory
        removePointsOfInterest();
        // Validates the selected objects after the removal above; a non-null message aborts the
        // add.
        String error = PointsOfInterest.checkPointsOfInterest(objectList);
        if (error != null) {
            return error;
        }
        // Adds from the selection into the same file and in-memory list as the file-based
        // overload.
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), objectList, getPointsOfInterest());
    }

    /**
     * @return
     */
    public CRSSpatialBounds getBoundsPointsOfInterest() {
        // Bounds are computed from the points file through orbitClient, not from the in-memory
        // list.
        return PointsOfInterest.getBoundsPointsOfInterest(orbitClient, getPointsOfInterestFile());
    }


    /**
     * traffic signs
     */
    private void loadOrCreateProjectFile() {
        // check project-file with rangeOfInterest settings
        if (!projectFile.exists()) {
            // A new project gets a project file built from the current settings; an existing file
            // is read into rangeOfInterest instead.
            createProjectFile();
        } else {
            loadProjectFile();
        }
    }

    /**
     *
     * @return
     */
    public File getProjectFile() {
        // Null until an open method has run.
        return projectFile;
    }
    
    /**
     * 
     */
    private void createProjectFile() {
        // Records the source dataset name, trim type and NAME, with null as the fourth argument.
        rangeOfInterest.createProjectFile(
                projectFile,
                getPointCloudDataSetName(),
                controlPanel.getTrajectoryTrimType(),
                null,
                NAME);
    }

    /**
     * 
     */
    private void loadProjectFile() {
        // Loads the range of interest settings from projectFile; it is used by both interactive
        // and task manager opens.
        rangeOfInterest.loadProjectFile(projectFile);
    }

    /**
     *
     * @param saveAreaSource
     */
    public void saveProjectFile(boolean saveAreaSource) {
        // Same fields as createProjectFile, plus saveAreaSource, which is forwarded to
        // rangeOfInterest.
        rangeOfInterest.saveProjectFile(
                projectFile,
                getPointCloudDataSetName(),
                controlPanel.getTrajectoryTrimType(),
                null,
                NAME,
                saveAreaSource);
    }

    /**
     *
     */
    public void saveTrimDetection() {
        // Saves only the trim detection part, using the same trim type and NAME as a full save.
        rangeOfInterest.saveTrimDetection(projectFile, controlPanel.getTrajectoryTrimType(), NAME);
    }

    /**
     *
     * @return
     */
    public I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    /**
     * 
     * @return
     * @throws Exception
     */
    public String getPointCloudCRS() throws Exception {
        // Reads the CRS from the dataset description; it fails if no dataset is set.
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     *
     * @return
     */
    public String getPointCloudDataSetName(){
        // Dereferences pointCloudDataSet, so it needs an open or a point cloud assigned first.
        return pointCloudDataSet.getDataSetName();

    }

    /**
     *
     * @return
     */
    public File getPointCloudFile(){
        // The name is used directly as a path, so a dataset named /data/scan.las gives a file
        // whose parent, /data, is where the extension directory is resolved.
        return new File(getPointCloudDataSetName());
    }

    /**
     *
     * @return
     */
    public File getProjectDirectory() {
        // Null until an open method resolves it; the path getters built on it depend on that.
        return projectDirectory;
    }


    /**
     * 
     * @return 
     */
    public String getRecentFileName() {
        // The recent entry is the project directory's path, not the project file.
        return getProjectDirectory().getPath();
    }

    /**
     *
     * @param areaDataSet
     */
    public void setArea(I_DataSet areaDataSet) {
        // The area is set from a dataset, and the area state is kept in rangeOfInterest.
        rangeOfInterest.setAreaDelimitation(areaDataSet);
    }

    /**
     *
     * @return true = has area delimitation
     */
    public boolean hasArea() {
        // Forwards to rangeOfInterest's area delimitation.
        return rangeOfInterest.hasAreaDelimitation();
    }

    /**
     *
     * @return
     */
    public SpatialArea getSpatialArea() {
        return rangeOfInterest.getSpatialAreaDelimitation();
    }

    /**
     * 
     * @return 
     */
    public String getAreaCRS() {
        return rangeOfInterest.getAreaDelimitationCRS();
    }

    /**
     * 
     * @return 
     */
    public String getArea() {
        return rangeOfInterest.getAreaDelimitation();
    }

    /**
     *
     * @param pathDataSet
     * @param editMode
     */
    public void setTraject(I_DataSet pathDataSet, boolean editMode) {
        // editMode is forwarded with the path dataset to rangeOfInterest.
        rangeOfInterest.setPath(pathDataSet, editMode);
    }

    /**
     * true if trajectory has been defined
     * @return
     */
    public boolean hasTraject() {
        // Forwards to rangeOfInterest's path state.
        return rangeOfInterest.hasPath();
    }

    /**
     *
     * @return
     */
    public String getTraject() {
        return rangeOfInterest.getPath();
    }

    /**
     * detected
     */

    /**
     *
     * @param trafficSigns
     * @return
     */
    public static boolean hasDetectedFileWithProjectFile(File trafficSigns) {
        // Static and based on the fixed traffic-sign feature type rather than a detector, so it
        // works without an open project. The project file's parent is taken as the project
        // directory, and its analyze directory is checked.
        File projectDirectory = trafficSigns.getParentFile();
        File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
        return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_TRAFFIC_SIGN, analyzeDirectory);
    }

    /**
     *
     * @return
     */
    public boolean hasDetectedFile() {
        // Instance variant that uses the open detector's feature type and the current analyze
        // directory.
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * true if file with candidate-objects exists
     * @return 
     */   
    public boolean hasCandidatesFile() {
        // Same inputs as hasDetectedFile, but checks for the candidates file.
        return DetectionUtils.hasCandidatesFile(getFeatureType(), getAnalyzeDirectory());
    }
    
    /**
     *
     * @return
     */
    public String getNumberOfDetectedObjects() {
        // Counts through this class's orbitClient with null as the last argument; the result is a
        // string.
        return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     * 
     * @return 
     */
    public String getNumberOfCandidateObjects() {
        // Same inputs as the detected count, for candidate objects.
        return DetectionUtils.getNumberOfCandidateObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

    /**
     *
     * @return
     */
    public int getTrimType() {
        // Reads the trim type live from the control panel; the save methods pass the same value.
        return controlPanel.getTrajectoryTrimType();
    }

    /**
     * get pathLine
     * @return
     */
    public SpatialLine getTrajectoryLine() {
        // The path line comes from rangeOfInterest's stored path.
        return rangeOfInterest.getPathLine();
    }

    /**
     * 
     * @return 
     */
    public String getTrajectoryCRS() {
        // Forwards to rangeOfInterest's path CRS.
        return rangeOfInterest.getPathCRS();
    }

    /**
     *
     * @return
     */
    public File getDirectoryToSaveAreas() {
        return null;
    }

}
