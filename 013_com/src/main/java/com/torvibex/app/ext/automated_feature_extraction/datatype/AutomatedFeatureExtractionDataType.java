package com.torvibex.app.ext.automated_feature_extraction.datatype;

import com.torvibex.app.ext.automated_feature_extraction.AutomatedFeatureExtractionExtension;
import com.torvibex.app.ext.automated_feature_extraction.control.ControlPanel;
import com.torvibex.app.ext.automated_feature_extraction.model.AutomatedDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.test.TestUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Class who manages attributes.
 * Each datatype has their own attributes.
 *
 */
public final class AutomatedFeatureExtractionDataType implements ITrajectoryTrimManagerListener {

    /**
     * Database type of the datatype
     */
    public static final String TYPE = "oae";

    /**
     * Name of the datatype
     */
    public static final String NAME = "Orbit Automated Extraction";

    /**
     * Name seen by the user
     */
    public static final String USERNAME = "Automated Extraction";

    /**
     * Detected objects results file name
     */
    public static final String DETECTED_FEATURES_RESULTS = "detected_features.ovf";

    /**
     * Candidate objects results file name
     */
    public static final String CANDIDATE_FEATURES_RESULTS = "candidate_features.ovf";

    /**
     * Detected features selection file name
     */
    public static final String DETECTED_FEATURES_SELECTION = "detected_features.ops";

    /**
     * Control panel
     */
    private ControlPanel controlPanel;

    /**
     * Orbit dataset manager client
     */
    private I_OrbitClient orbitClient;

    /**
     * Interface class for detectors
     */
    private AutomatedDetector detector;

    /**
     * PointCloud dataset
     */
    private I_DataSet pointCloudDataSet;

    /**
     * Fence to check area of interest
     */
    private SPath area;

    /**
     * Area CRS
     */
    private String areaCRS;

    /**
     * Path used to check area of interest
     */
    private SPath traject;

    /**
     * Trajectory CRS
     */
    private String trajectCRS;

    /**
     * Trajectory trim manager
     */
    private TrajectoryTrimManager trajectoryTrimManager;

    /**
     * Orbit automated extraction file
     */
    private File projectFile;

    /**
     * Test coordinate
     */
    private CRSCoordinate testCoordinate;

    /**
     * Detector directory
     */
    private File detectorDirectory;

    /**
     * Project directory
     */
    private File projectDirectory;

    /**
     * Constructor
     * @param controlPanel
     */
    public AutomatedFeatureExtractionDataType( ControlPanel controlPanel ) {
        // Only controlPanel is set here. Every other field stays null until an open method reaches
        // the step that assigns it, so most getters below need a successful open first.
        this.controlPanel = controlPanel;
    }

    /**
     * Get the extension directory
     * @return File extension directory
     */
    public final File getExtensionDirectory(){
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Reads the stored detector, so it fails if no open method has set one yet.
     */
    public final String getFeatureType(){
        return detector.getFeatureType();
    }

    /**
     * Get the application
     * @return Application
     */
    public final Application getApplication(){
        return controlPanel.getApplication();
    }

    /**
     * Open the orbit client
     */
    private void openOrbitClient(){
        // A failure is logged and orbitClient is cleared, so both openProject methods return false.
        try{
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        }catch(Exception e){
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error while open orbit client");
            orbitClient = null;
        }
    }

    /**
     * Open a dataset in the orbit-client
     *
     * @param id
     * @return I_DataSet
     */
    private I_DataSet openDataSet(String id) {
        // Returns null on any failure, including when the client was never opened. Callers must
        // check for null.
        try {
            return orbitClient.openDataSet(id);
        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType", e, "Error while open dataset");
        }
        return null;
    }

    /**
     * Close a dataset in the orbit-client
     *
     * @param id
     */
    private void closeDataSet(String id) {
        // A failed close is only logged and never reaches the caller.
        try {
            orbitClient.closeDataSet(id);
        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType", e, "Error while close dataset");
        }
    }

    /**
     * Get the detector directory
     * @return File detector directory
     */
    public final File getDetectorDirectory(){
        return detectorDirectory;
    }

    /**
     * Get the Orbit Automated Extraction file for a given path
     * @param path
     * @return File
     */
    public static File getPathOaeFile( String path ) {
        // TYPE is the project file type passed to every ManageProjectUtils lookup, so changing it
        // changes which project files are created and found.
        return ManageProjectUtils.getPathFile(path, TYPE);
    }

    /**
     * Check if the Orbit Automated Extraction file is the same than the one indicated in parameter
     * @param file
     * @return boolean
     */
    public final boolean sameOaeFile( File file ){
        // Compares against the stored projectFile, which is still null before any open.
        return ManageProjectUtils.sameProjectFile(projectFile, file);
    }

    /**
     * Check if the Orbit Automated Extraction file is open
     * @param file
     * @return boolean
     */
    public final boolean isOaeFileOpen( File file ){
        return ManageProjectUtils.isProjectFileOpen(projectFile, file);
    }

    /**
     * Get the project name
     * @return String
     */
    public final String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Get all project OAE files, open or close
     * @param extensionDirectory
     * @param source
     * @return ArrayList of OpenProject
     */
    public static ArrayList<OpenProject> getOaeFiles( String extensionDirectory, String source ) {
        return ManageProjectUtils.getProjectFiles(extensionDirectory, source, TYPE);
    }

    /**
     * Check if the analyze directory has OPS file
     * @return boolean
     */
    public final boolean hasOPSFile(){
        // The path is built from the current projectDirectory, so this needs an opened project.
        return getOPSFile().exists();
    }

    /**
     * Get the OPS file
     * @return File
     */
    public final File getOPSFile(){
        return getOPSFile(getAnalyzeDirectory());
    }

    /**
     * Get the OPS file in a given directory
     * @param analyzeDirectory
     * @return File OPS file
     */
    public static File getOPSFile( File analyzeDirectory ){
        return new File(analyzeDirectory, DETECTED_FEATURES_SELECTION);
    }

    /**
     * Get the OAE file
     * @return File Orbit automated extraction file
     */
    public final File getOAEFile(){
        return getOAEFile(getProjectDirectory());
    }

    /**
     * Get the OAE file in a given directory
     * @param projectDirectory
     * @return File
     */
    public static File getOAEFile( File projectDirectory ){
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    /**
     * Check if the test coordinate is not null
     * @return boolean
     */
    public final boolean hasTestCoordinate(){
        if( testCoordinate != null ) return true;
        return false;
    }

    /**
     * Get the test coordinate
     * @return CRSCoordinate
     */
    public final CRSCoordinate getTestCoordinate(){
        return testCoordinate;
    }

    /**
     * Set the specified test coordinate to the automated feature extraction
     *
     * @param testCoordinate
     */
    public final void setTestCoordinate( CRSCoordinate testCoordinate) {
        // Passing null clears the coordinate, and hasTestCoordinate then returns false.
        if( testCoordinate == null ) Message.print("AutomatedFeatureExtractionDataType","Clear test coordinate");
        else Message.print("AutomatedFeatureExtractionDataType","Set new test coordinate");
        this.testCoordinate = testCoordinate;
    }

    /**
     * Get the trim detection
     * @return TrimDetection
     */
    public final TrimDetection getTrimDetection(){
        // The trim manager is created only by an open method, after the project directories are
        // resolved. This and the band methods below fail on null before that.
        return trajectoryTrimManager.getTrimDetection();
    }

    /**
     * Get the bands
     * @return HashMap of CRSSpatialObjects
     */
    public final HashMap<String, CRSSpatialObject> getBands(){
        return trajectoryTrimManager.getBands();
    }

    /**
     * Get the trajectory trim manager
     * @return TrajectoryTrimManager
     */
    public final TrajectoryTrimManager getTrajectoryTrimManager(){
        return trajectoryTrimManager;
    }

    /**
     * Set the band focus
     *
     * @param focus
     */
    public final void setBandFocus(String focus) {
        trajectoryTrimManager.setBandFocus(focus);
    }

    /**
     * Focus gained for a given band
     * @param focus
     */
    public final void setFocusGained(String focus) {
        trajectoryTrimManager.setFocusGained(focus);
    }

    /**
     * Check calculates the trajectory bands
     */
    public final void checkCalculateTrajectoryBands(){
        // Without a trajectory there is nothing to split into bands.
        if( traject == null ) return;
        // Bands are computed once. A non-empty band map is kept as it is, so only setTraject
        // forces a recalculation.
        if( trajectoryTrimManager.getBands().size() != 0 ) return;
        trajectoryTrimManager.calculateTrajectoryBands();
    }

    /**
     * Refresh trajectory bands for a given band
     * @param refresh
     */
    public final void refreshTrajectoryBands(String refresh) {
        trajectoryTrimManager.refreshTrajectoryBands(refresh);
    }

    // ************************** PROJECT METHODS *****************************

    /**
     * Close the Type Automated Feature Extraction
     */
    public final void closeProject() {

        // Close result datasets
        controlPanel.closeDataSet(getCandidatesFile());
        // Result files are located through the analyze directory of the current projectDirectory,
        // so they must be closed before that field changes. After closing, detector,
        // projectDirectory, projectFile and the orbitClient field stay set. pointCloudDataSet is
        // cleared, so getPointCloudFile and getPointCloudCRS fail until the next open.
        controlPanel.closeDataSet(getResultsFile());
        controlPanel.closeDataSet(getDetectedAreasFile());
        controlPanel.clearPointCloudSelectionPanel();

        // Reset the pointCloudDataSet
        pointCloudDataSet = null;

        // Close orbitClient
        try { if(orbitClient != null) orbitClient.close();
        } catch( Exception e ){ Message.printError("AutomatedFeatureExtractionDataType", e, "Error while close orbit client"); }

        // Release detector directory
        DetectionUtils.releaseDirectory(getDetectorDirectory());
    }

    /**
     * Open a Orbit Automated Extraction project
     *
     * @param detector
     * @param pointCloudDataSet
     * @param create
     * @return true if the project is opened with a valid project directory, and false if not
     */
    public final boolean openProject( AutomatedDetector detector, I_DataSet pointCloudDataSet, boolean create ) {

        // Unlike the other two open methods, this one has no catch, so exceptions from the helpers
        // reach the caller. detector and pointCloudDataSet are stored before the file check, so a
        // false return can still leave them replaced.
        if( detector == null ) return false;
        if( pointCloudDataSet == null ) return false;

        // Get the detector and the pointCloudDataSet
        this.detector = detector;
        this.pointCloudDataSet = pointCloudDataSet;

        // Test if the dataSet is valid, and get the pointCloudFile
        File pointCloudFile;
        // The dataset name is taken as a file path. A missing file stops the opening before any
        // directory is created.
        if( !(pointCloudFile = getPointCloudFile()).exists() ) return false;

        // getParentFile is null for a name with no directory part, and that would throw here.
        Message.print("AutomatedFeatureExtractionDataType","PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

        // Get the detector directory
        detectorDirectory = ManageProjectUtils.createExtensionDirectory(
                pointCloudFile,
                this.detector.getDirectoryName(),
                ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);

        // This overload uses the create and check variants and may make new directories. The other
        // overloads only look up existing ones.
        if( detectorDirectory == null ) return false;

        // New extension directory
        ManageProjectUtils.printExtensionDir(detectorDirectory);

        // Get the project directory
        projectDirectory = ManageProjectUtils.checkProjectDirectory(detectorDirectory, create, ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);

        // Check if the directory is valid
        if (projectDirectory == null) return false;

        // New project directory
        ManageProjectUtils.printProjectDir(projectDirectory);

        // The subdirectories are made with mkdir, which creates one level only and ignores
        // failure, so projectDirectory must already exist. They come before loadParameters, which
        // looks for the parameters file inside the parameters directory. Order after this: test
        // directory, parameters, project file, trim manager, then initProjectFile. The trim
        // manager must exist before initProjectFile, because both creating and loading the project
        // file go through it for the trim properties.
        createAreaDirectory();
        createTrajectDirectory();
        createAnalyzeDirectory();
        createParametersDirectory();

        // Check if the test directory exists
        TestUtils.checkTestDirectory(getProjectDirectory());

        // Set the parameters
        loadParameters(this.detector);

        // Project file
        projectFile = getOAEFile();

        // Initialize the trajectory trim manager
        trajectoryTrimManager = new TrajectoryTrimManager(controlPanel.getTrajectoryTrimMode(), this);

        // Init project
        initProjectFile();

        // Init the orbitClient
        openOrbitClient();
        if (orbitClient == null) {
            return false;
        }

        // Open results datasets
        controlPanel.openDataSet(getCandidatesFile(), false);
        // Only the results dataset is opened with true; the candidates and detected areas datasets
        // get false.
        controlPanel.openDataSet(getResultsFile(), true);
        controlPanel.openDataSet(getDetectedAreasFile(), false);

        // Failures inside initProjectFile are only logged, so true can be returned even when it
        // failed.
        return true;
    }

    /**
     * Open an Orbit Automated Extraction project
     *
     * @param projectFile
     * @param featureType
     * @param sourceFile absolute path
     * @return boolean True if the project is opened
     */
    public final boolean openProject(File projectFile, String featureType, String sourceFile) {

        try {
            // Every step sits in one try, so any exception from a helper ends in false instead of
            // reaching the caller.
            Message.print("AutomatedFeatureExtractionDataType", "Open project with feature type '" + featureType + "' and source file '" + sourceFile + "'");

            // If the feature type is null
            if (featureType == null) {
                Message.printError("AutomatedFeatureExtractionDataType", "No feature type found.");
                MessageDialog.showErrorDialog(
                        null,
                        Settings.getLanguage(
                                "automated_feature_extraction.datatype.error.dialog.message1",
                                "No feature type found."
                        ),
                        ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);
                return false;
            }

            // Find the corresponding detector
            AutomatedDetector detector = controlPanel.getAutomatedDetector(featureType);

            // If the detector is null
            if (detector == null) {
                Message.printError("AutomatedFeatureExtractionDataType", "The detector can't be found.");
                MessageDialog.showErrorDialog(
                        null,
                        Settings.getLanguage(
                                "automated_feature_extraction.datatype.error.dialog.message2",
                                "The detector can't be found."
                        ),
                        ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);
                return false;
            }

            // Set the detector
            this.detector = detector;

            // Get the point cloud DataSet
            I_DataSet pointCloudDataSet = ManageProjectUtils.checkSourceResource(sourceFile, controlPanel.getOrbitClient(),
                    controlPanel.getDataSetList(), ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);

            // If the point cloud DataSet is null
            if (pointCloudDataSet == null) return false;

            // Get the point cloud DataSet
            this.pointCloudDataSet = pointCloudDataSet;

            // Get the point cloud file
            File pointCloudFile = getPointCloudFile();

            // Unlike the first overload, the point cloud file is not checked for existence here. A
            // name with no parent directory makes getParentFile return null, and the outer catch
            // turns the resulting exception into false.
            Message.print("AutomatedFeatureExtractionDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

            // Get the detector directory
            detectorDirectory = ManageProjectUtils.getExtensionDirectory(
                    pointCloudFile,
                    this.detector.getDirectoryName(),
                    ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);

            // Check if it exists
            if (detectorDirectory == null) return false;

            // New extension directory
            ManageProjectUtils.printExtensionDir(detectorDirectory);

            // Get the project directory
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(detectorDirectory, projectFile, ControlPanel.AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);

            // Check if it exists
            if (this.projectDirectory == null) return false;

            // New project directory
            ManageProjectUtils.printProjectDir(this.projectDirectory);

            // Same directory setup and step order as the first overload. The trim manager is built
            // before initProjectFile for the same reason.
            createAreaDirectory();
            createTrajectDirectory();
            createAnalyzeDirectory();
            createParametersDirectory();

            // Check if the test directory exists
            TestUtils.checkTestDirectory(getProjectDirectory());

            // Set the parameters
            loadParameters(detector);

            // Create the project file link
            this.projectFile = getOAEFile();

            // Trajectory trim manager
            trajectoryTrimManager = new TrajectoryTrimManager(controlPanel.getTrajectoryTrimMode(), this);

            // Init project
            initProjectFile();

            // Init the orbitClient
            openOrbitClient();
            if (orbitClient == null) {
                return false;
            }

            // Open results datasets
            controlPanel.openDataSet(getCandidatesFile(), false);
            // Only the results dataset is opened with true.
            controlPanel.openDataSet(getResultsFile(), true);
            controlPanel.openDataSet(getDetectedAreasFile(), false);

            return true;

        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error while open project");
            return false;
        }
    }

    /**
     * Open the automated feature extraction from the task manager
     *
     * @param orbitClient
     * @param projectFile
     * @return boolean
     */
    public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File projectFile) {

        // projectFile is stored before any check, so it stays replaced even when false is
        // returned. This path opens every dataset through the orbitClient argument and never calls
        // openOrbitClient. It also creates no directories, never creates the project file, and
        // does not open result datasets in the control panel.
        try {
            // Set the project file
            this.projectFile = projectFile;

            // Get the feature type
            String featureType = getFeatureType(projectFile);

            // If no feature type is found
            if (featureType == null) {
                Message.printError("AutomatedFeatureExtractionDataType", "No feature type found.");
                // The feature type comes from the "FeatureType" key written by createProjectFile
                // and saveProjectFile.
                return false;
            }

            // Get the corresponding detector
            detector = AutomatedFeatureExtractionExtension.getAutomatedDetector(controlPanel.getDesktop(), featureType);

            // Check if the detector is valid
            if (detector == null) {
                Message.printError("AutomatedFeatureExtractionDataType", "Can't get the automated detector.");
                return false;
            }

            // Get the detector directory name
            String detectorDirectoryName = detector.getDirectoryName();

            // Get the source file
            String sourceFile = getSourceFile(projectFile, detectorDirectoryName);

            // If the source file is not found
            if (!ManageProjectUtils.hasSourceFile(sourceFile)) return false;

            // Try to open the source file
            pointCloudDataSet = orbitClient.openDataSet(sourceFile);

            // If the source DataSet can't be opened, return
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) return false;

            // Get the source file
            File pointCloudFile = getPointCloudFile();

            // Get the point_cloud directory
            File pointCloudDirectory = pointCloudFile.getParentFile();

            // Get the extension directory name
            String extensionDirectoryName = ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, detectorDirectoryName);

            // Get the extension directory
            File extensionDirectory = new File(pointCloudDirectory, extensionDirectoryName);

            // Check if the extension directory exists
            if (!extensionDirectory.exists()) {
                // The extension directory must already exist; this path never creates it.
                Message.printError("AutomatedFeatureExtractionDataType", "Can't find the sub-directory '" + extensionDirectoryName + "' in 'point_cloud' directory!");
                return false;
            }

            // Set the detector directory
            detectorDirectory = extensionDirectory;

            Message.print("AutomatedFeatureExtractionDataType", "'detector' directory : " + detectorDirectory.getPath());

            // Get the project directory
            projectDirectory = ManageProjectUtils.getProjectDirectory(detectorDirectory, projectFile, null);

            // If the project directory is not found
            if(!ManageProjectUtils.hasProjectDirectory(projectDirectory)) return false;

           // Get the area directory
            File areaDirectory = getAreaDirectory();

            // Get the fence file if the exist and it not null
            File fenceFile;
            // The area is optional. With no area directory or fence file the open continues and
            // area keeps its earlier value. Once a fence file is found, failing to open it or read
            // a fence from it fails the whole open. The conditions run left to right, so
            // getFenceFile is called only when the directory exists.
            if ((areaDirectory.exists()) && (fenceFile = FenceController.getFenceFile(areaDirectory, null)) != null && fenceFile.exists()) {
                // Get the area DataSet
                I_DataSet areaDataSet;

                // If the area DataSet can't be opened, return
                if (!AreasOfInterest.canOpenAreaDataSet(areaDataSet = orbitClient.openDataSet(fenceFile.getPath()))) return false;

                // Load the fence file
                area = FenceController.getFence(areaDataSet);

                // If the area of interest has't been set, return
                if (!AreasOfInterest.hasArea(area)) return false;

                // Get the CRS
                areaCRS = areaDataSet.getDataSetDescription().getCRS();
            }

            // Get the trajectory directory
            File trajectDirectory = getTrajectDirectory();

            // Get the path file if they exist and it is not null
            File trajFile;
            // Same rule as for the area: a missing trajectory file is tolerated, but a present one
            // that can't be opened or read fails the open.
            if ((trajectDirectory.exists()) && (trajFile = PathController.getPathFile(trajectDirectory)) != null && trajFile.exists()) {
                // Get the path DataSet
                I_DataSet pathDataSet;

                // If the path DataSet can't be opened, return
                if (!PathController.canOpenTrajectDataSet(pathDataSet = orbitClient.openDataSet(trajFile.getPath()))) return false;

                // Get the corresponding path
                traject = PathController.getPath(pathDataSet);

                // If the path has't been set, return
                if (!PathController.hasTraject(traject)) return false;

                // Get the CRS
                trajectCRS = pathDataSet.getDataSetDescription().getCRS();
            }

            // Get the analyze directory
            File analyzeDirectory = getAnalyzeDirectory();

            // If the analyze directory is not found
            if(!ManageProjectUtils.hasAnalyzeDirectory(analyzeDirectory)) return false;

            // Get the parameters directory
            File parametersDirectory = getParametersDirectory();

            // Check if the parameter directory is valid
            if ((!PropertiesUtils.hasParametersDirectory(parametersDirectory))) return false;

            // Get the parameter file
            File parametersFile = getParametersFile(parametersDirectory);

            // Check if the parameter file exists
            if ((!PropertiesUtils.hasParametersFile(parametersFile))) return false;

            // Trajectory trim manager
            trajectoryTrimManager = new TrajectoryTrimManager(controlPanel.getTrajectoryTrimMode(), this);

            // Load the project file
            loadProjectFile(this.projectFile);

            // On this path the parameters are only checked for presence. loadParameters is never
            // called, so the detector keeps whatever parameter list it already had.
            Message.print("AutomatedFeatureExtractionDataType", "Datatype is opened");

            return true;

        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error while open project from task manager");
            return false;
        }
    }

    /**
     * Get the source file in the project file
     *
     * @param projectFile
     * @param directory
     * @return String
     */
    public static String getSourceFile(File projectFile, String directory) {
        return ManageProjectUtils.getSourceFile(projectFile, TYPE, directory);
    }

    /**
     * Create the Area Directory
     */
    private void createAreaDirectory() {
        File areaDirectory = getAreaDirectory();
        // The result of mkdir is ignored, so a directory that could not be made shows up only when
        // files inside it are used.
        if(!areaDirectory.exists()) areaDirectory.mkdir();
    }

    /**
     * Get area directory for this project
     * @return File
     */
    public final File getAreaDirectory(){
        return getAreaDirectory(getProjectDirectory());
    }

    /**
     * Get area directory in a specified directory
     * @param projectDirectory Directory in which to search for directory
     * @return File : the area directory
     */
    public static File getAreaDirectory(File projectDirectory) {
        return AreasOfInterest.getAreaDirectory(projectDirectory);
    }

    /**
     * Create the Trajectory Directory
     */
    private void createTrajectDirectory() {
        File trajectDirectory = getTrajectDirectory();
        if(!trajectDirectory.exists()) trajectDirectory.mkdir();
    }

    /**
     * Get the trajectory directory for this project
     * @return File
     */
    public final File getTrajectDirectory(){
        return getTrajectDirectory(getProjectDirectory());
    }

    /**
     * Get the trajectory directory in a given directory
     *
     * @param directory
     * @return File trajectory directory
     */
    public static File getTrajectDirectory(File directory) {
        return PathController.getTrajectDirectory(directory);
    }

    /**
     * Create the Analyze Directory
     */
    private void createAnalyzeDirectory() {
        File analyzeDirectory = getAnalyzeDirectory();
        if(!analyzeDirectory.exists()) analyzeDirectory.mkdir();
    }

    /**
     * Get analyze directory for this project
     * @return File
     */
    public final File getAnalyzeDirectory(){
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }

    /**
     * Get the test directory
     * @return File test directory
     */
    public final File getTestDirectory(){
        return TestUtils.getTestDirectory(getProjectDirectory());
    }

    /**
     * Delete the test directory
     */
    public final void deleteTestDirectory(){
        TestUtils.deleteTestDirectory(getProjectDirectory());
    }

    /**
     * Create the Parameters Directory
     */
    private void createParametersDirectory() {
        File directory = getParametersDirectory();
        if(!directory.exists()) directory.mkdir();
    }

    /**
     * Get the parameter directory for this project
     * @return File
     */
    public final File getParametersDirectory(){
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }

    /**
     * Get the parameters file for this project
     * @return File
     */
    public final File getParametersFile(){
        return getParametersFile(getParametersDirectory());
    }

    /**
     * Get the parameters file in a given directory
     *
     * @param directory
     * @return File
     */
    public static File getParametersFile( File directory ){
        return PropertiesUtils.getParametersFile(directory);
    }

    /**
     * Load the parameters
     *
     * @param detector
     */
    private void loadParameters(AutomatedDetector detector) {
        // If the parameter files don't exist
        File file;
        // A missing file makes the detector reset with that file's path. An existing file has its
        // parameters loaded into the detector.
        if(!(file = getParametersFile()).exists()){
            // Reset the parameters and components
            detector.resetParametersAndComponents(file);
            return;
        }

        // Else, set the parameter list from the file
        detector.setParameterListFromParametersInProjectDirectory(file);
    }

    /**
     * Initialize the orbit-automated-extraction file
     */
    private void initProjectFile() {
        // A new project gets a freshly written file. For an existing one only the trim properties
        // are read back, and FeatureType and the source extension on disk are left as they are.
        if( !projectFile.exists() ) createProjectFile(projectFile);
        else loadProjectFile(projectFile);
    }

    /**
     * Get the project file
     * @return File
     */
    public final File getProjectFile(){
        return projectFile;
    }

    /**
     * Create the project file with ini preferences
     */
    private void createProjectFile(File projectFile) {
        try {
            // Needs detector, pointCloudDataSet and trajectoryTrimManager to be set already. It
            // writes "FeatureType", the source extension and the trim properties. Failures are
            // only logged, so the project may open without a file on disk.
            String type = detector.getFeatureType();

            // Get the extension of the source file
            String source = getPointCloudDataSetName();
            String ex = Files.getExtension(source);

            // PointCloud Properties
            Properties properties = new Properties();
            properties.setProperty("FeatureType", type);
            ManageProjectUtils.addSourceExtension(properties,ex);

            // Write trim detection
            trajectoryTrimManager.getTrimProperties(controlPanel.getTrajectoryTrimType(), properties );

            // Write properties
            Resources.setProperties(projectFile.getPath(), properties, NAME);

        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error create project file");
        }
    }

    /**
     * Load the project file with ini preferences
     */
    private void loadProjectFile(File projectFile) {
        // Only the trim properties are restored. When Resources returns null for the file, the
        // trim manager is left unchanged.
        try {
            Properties properties;

            /** Trajectory Properties */
            // Load trim detection
            if( (properties = Resources.getProperties(projectFile.getPath())) != null )
                trajectoryTrimManager.setTrimProperties(properties);

        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType",e, "Error reading project file.");
        }

    }

    /**
     * Save the project file with the current preferences
     */
    public final void saveProjectFile() {
        try {
            Properties properties;

            // Only an existing, readable file is rewritten; otherwise nothing is written. All keys
            // are read first and written back, so only FeatureType and the source extension
            // change, and the trim properties are kept.
            String path = projectFile.getPath();
            if( (properties = Resources.getProperties(path)) != null ) {

                // Get the feature type
                String type = detector.getFeatureType();

                // Get the extension of the source file;
                String source = getPointCloudDataSetName();
                String ex = Files.getExtension(source);

                // PointCloud Properties
                properties.setProperty("FeatureType", type);
                ManageProjectUtils.addSourceExtension(properties,ex);

                // Write properties
                Resources.setProperties(path, properties, NAME);
            }

        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error saving project file");
        }
    }

    /**
     * Save the trim detection
     */
    public final void saveTrimDetection() {
        try {
            Properties properties;
            // Same read-and-rewrite as saveProjectFile, but only the trim properties are replaced.
            String path = projectFile.getPath();

            if( (properties = Resources.getProperties(path)) != null ) {
                // Write trim detection
                trajectoryTrimManager.getTrimProperties(controlPanel.getTrajectoryTrimType(), properties );

                // Write properties
                Resources.setProperties(path, properties, NAME );
            }

        } catch (Exception e) {
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error saving trim detection");
        }
    }

    /**
     * Get the feature type from an oae file
     *
     * @param projectFile
     * @return String or null if the Orbit Automated Extraction file doesn't contain the feature type
     */
    public static String getFeatureType( File projectFile ) {

        // Returns null for a null or missing file, for properties Resources can't read, for a file
        // without the "FeatureType" key, and after any exception.
        if( projectFile == null ) return null;
        if( !projectFile.exists() ) return null;

        try {
            Properties properties;
            if( (properties = Resources.getProperties(projectFile.getPath())) == null ) return null;

            String claz;
            if( (claz = properties.getProperty("FeatureType")) != null ) {
                return claz;
            }

        } catch( Exception e ){
            Message.printError("AutomatedFeatureExtractionDataType",e,"Error while get feature type");
        }
        return null;
    }

    /**
     * Get the automated detector
     * @return Detector
     */
    public final AutomatedDetector getDetector(){
        return detector;
    }

    /**
     * Get the point cloud dataSet
     * @return I_DataSet
     */
    public final I_DataSet getPointCloudDataSet(){
        return pointCloudDataSet;
    }

    /**
     * Get the CRS of the point cloud dataSet.
     *
     * @return the CRS of the point cloud dataSet.
     * @throws Exception error when obtaining dataSet CRS.
     */
    public final String getPointCloudCRS() throws Exception {
        // Throws once pointCloudDataSet is null, for example after closeProject.
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     * Get the pointCloudFile name
     * @return String
     */
    public final String getPointCloudDataSetName(){
        return getPointCloudDataSet().getDataSetName();
    }

    /**
     * Get the pointCloudFile
     * @return File
     */
    public final File getPointCloudFile(){
        // The dataset name is used directly as a path, so a relative name resolves against the
        // working directory.
        return new File(getPointCloudDataSetName());
    }

    /**
     * Get the project directory
     * @return File
     */
    public final File getProjectDirectory(){
        return projectDirectory;
    }

    // *************************** ACTIONS *******************************

    /**
     * Get a recent file name
     * @return Path of the project directory
     */
    public final String getRecentFileName() {
        // Needs an opened project; a null projectDirectory throws here.
        return getProjectDirectory().getPath();
    }

    /**
     * Set the area to check trajectory inside the area of interest
     *
     * @param areaDataSet
     */
    public final void setArea(I_DataSet areaDataSet) {
        // If reading the CRS throws, area already holds the new fence while areaCRS keeps its
        // previous value. The error is only logged.
        try{
            // If the I_DataSet is null, reset the area of interest
            if( areaDataSet == null ){
                // A null dataset clears the fence and its CRS together.
                area = null;
                areaCRS = null;
                return;
            }

            // Load the fence file
            area = FenceController.getFence(areaDataSet);

            // Get the CRS
            areaCRS = areaDataSet.getDataSetDescription().getCRS();

        }catch(Exception e){
            Message.printError("AutomatedFeatureExtractionDataType", e, "Error while set area");
        }
    }

    /**
     * Check if the area is not null
     * @return boolean
     */
    public final boolean hasArea(){
        if( area != null ) return true;
        return false;
    }

    /**
     * Get the spatial area
     * @return SpatialArea
     */
    public final SpatialArea getSpatialArea(){
        if( area == null ) return null;
        // Builds a new SpatialArea from the stored fence on each call.
        return new SpatialArea(area);
    }

    /**
     * Get the area CRS
     * @return String CRS
     */
    public final String getAreaCRS(){
        return areaCRS;
    }

    /**
     * Get the area surface
     * @return String
     */
    public final String getArea(){
        // Surface of the fence
        return ControlManager.getAreaSurface(area, areaCRS );
    }

    /**
     * Set the trajectory used to check if it is inside of the area of interest
     *
     * @param trajectoryDataSet
     */
    public final void setTraject(I_DataSet trajectoryDataSet) {
        // If reading the CRS throws, traject is already replaced while trajectCRS keeps its
        // previous value. When the control panel hides the path, the old bands stay, and
        // checkCalculateTrajectoryBands will not replace them because it only fills an empty band
        // map.
        try{
            // If the trajectoryDataSet is null, reset the trajectory
            if( trajectoryDataSet == null ){
                traject = null;
                trajectCRS = null;
            }else{
                // Bands are recalculated right after this even when the path is shown, so traject
                // and trajectCRS must be set together first.
                traject = PathController.getPath(trajectoryDataSet);
                trajectCRS = trajectoryDataSet.getDataSetDescription().getCRS();
            }

            // Update the trajectory
            if( controlPanel.showPath() )
                trajectoryTrimManager.calculateTrajectoryBands();

        }catch(Exception e){
            Message.printError("AutomatedFeatureExtractionDataType", e, "Error while set traject");
        }
    }

    /**
     * Check if the traject is not null
     * @return boolean
     */
    public final boolean hasTraject(){
        if( traject != null ) return true;
        return false;
    }

    /**
     * Get the length of the path
     * @return String
     */
    public final String getTraject(){
        // Length of the path
        return ControlManager.getPathLength(traject, trajectCRS);
    }

    /**
     * Check if the results file ( vector layer ) exists.
     * @return boolean
     */
    public final boolean hasResultsFile(){
        return getResultsFile().exists();
    }

    /**
     * Get the results file
     * @return File
     */
    public final File getResultsFile(){
        return getResultsFile( getAnalyzeDirectory() );
    }

    /**
     * Get the results file ( the vector layer ) in the analyze directory,
     *
     * @param analyzeDirectory
     * @return File
     */
    public static File getResultsFile( File analyzeDirectory ){
        return new File(analyzeDirectory, DETECTED_FEATURES_RESULTS );
    }

    /**
     * Check if the candidates file ( vector layer ) exists.
     * @return boolean
     */
    public final boolean hasCandidatesFile(){
        return getCandidatesFile().exists();
    }

    /**
     * Get the candidates file
     * @return File
     */
    public final File getCandidatesFile(){
        return getCandidatesFile( getAnalyzeDirectory() );
    }

    /**
     * Get the candidates file ( the vector layer ) in the analyze directory,
     *
     * @param analyzeDirectory
     * @return File
     */
    public static File getCandidatesFile( File analyzeDirectory ){
        return new File(analyzeDirectory, CANDIDATE_FEATURES_RESULTS );
    }

    /**
     * Get the detected areas file
     * @return File
     */
    public final File getDetectedAreasFile(){
        return getDetectedAreasFile( getAnalyzeDirectory());
    }

    /**
     * Get the detected areas file in the analyze directory
     *
     * @param analyzeDirectory
     * @return File
     */
    public static File getDetectedAreasFile( File analyzeDirectory ){
        // This file name has no constant, unlike the other result and selection names.
        return new File(analyzeDirectory, "detected_features_areas.ovf");
    }

    public final File getDirectoryToSaveAreas(){
        return null;
    }

    /**
     * Get the source legend file
     *
     * @param directory
     * @param sourceFile
     * @param band
     * @return File
     */
    public static File getSourceLegendFile( File directory, String sourceFile, String band) {
        // First, the legend file with the name of the band into his name
        String legendPath = Files.replaceExtension(new File(directory, band + "_" + sourceFile).getPath(), "olg");

        // If it exists, return it
        File legendFile;
        // The band-specific legend wins. For band "b1" and sourceFile "scan.las" it first tries
        // b1_scan.las in directory, with the extension replaced by olg, and falls back to the name
        // without the band prefix.
        if ((legendFile = new File(legendPath)).exists()) return legendFile;

        // Else, get the source legend file
        return getSourceLegendFile(directory, sourceFile);
    }

    /**
     * Get the source legend file
     *
     * @param directory
     * @param sourceFile
     * @return File
     */
    public static File getSourceLegendFile( File directory, String sourceFile) {

        // Try to open the legend
        String legendPath = Files.replaceExtension(new File(directory, sourceFile).getPath(), "olg");

        // If the legend file doesn't exist, return null
        File legendFile;
        // Returns null when no legend file exists at that path.
        if ((legendFile = new File(legendPath)).exists()) return legendFile;
        return null;
    }

    /**
     * Get the target legend file
     *
     * @param directory
     * @param targetFile
     * @return File
     */
    public static File getTargetLegendFile( File directory, String targetFile ) {
        String legendPath = Files.replaceExtension(new File(directory, targetFile).getPath(), "olg");
        // Unlike the source lookups, this returns the path whether or not the file exists.
        return new File(legendPath);
    }

    /**
     * Get the results file with OAE file
     *
     * @param projectFile
     * @return File
     */
    public static File getResultsFileWithProjectFile( File projectFile ){
        // Get the parent directory of the project file
        File detectorDirectory = projectFile.getParentFile();

        // Get the results file
        return getResultsFile(ManageProjectUtils.getAnalyzeDirectory(detectorDirectory));
    }

    /**
     * Get the detected objects
     * @return String
     */
    public final String getDetectedObjects(){
        try {
            File resultFile;
            // Returns "-" when the results file is missing and "0" when it exists but can't be
            // opened through this.orbitClient. Otherwise it returns the object count, and "error"
            // after an exception. The dataset is opened and closed on every call.
            if ((!(resultFile = getResultsFile()).exists())) return "-";

            String objectNumber = "0";

            I_DataSet resultDataSet;
            if ((resultDataSet = openDataSet(resultFile.getPath())) != null) {

                // Search for the number of objects into the result file
                objectNumber = "" + resultDataSet.getObjectCount();

                // Close the DataSet
                closeDataSet(resultFile.getPath());
            }

            return objectNumber;
        }catch(Exception e){
            Message.printError("AutomatedFeatureExtractionDataType", e, "Error while get detected objects.");
            return "error";
        }
    }

    /**
     * Get the candidates objects
     * @return String
     */
    public final String getCandidatesObjects(){
        try{
            File candidateFile;
            // Same return values as getDetectedObjects, for the candidates file.
            if ((!(candidateFile = getCandidatesFile()).exists())) return "-";

            String objectNumber = "0";

            I_DataSet candidateDataSet;
            if ((candidateDataSet = openDataSet(candidateFile.getPath())) != null) {

                // Search for the number of objects into the candidate file
                objectNumber = "" + candidateDataSet.getObjectCount();

                // Close the DataSet
                closeDataSet(candidateFile.getPath());
            }

            return objectNumber;
        }catch(Exception e){
            Message.printError("AutomatedFeatureExtractionDataType", e, "Error while get candidates objects.");
            return "error";
        }
    }

    /**
     * Get the trajectory trim type
     * @return Integer
     */
    public final int getTrimType(){
        // Read from the control panel each time, not from the project file.
        return controlPanel.getTrajectoryTrimType();
    }

    /**
     * Get the trajectory line
     * @return SpatialLine
     */
    public final SpatialLine getTrajectoryLine(){
        // Builds a new SpatialLine from the stored path on each call.
        if( traject == null ) return null;
        return new SpatialLine(traject);
    }

    /**
     * Get the trajectory CRS
     * @return String
     */
    public final String getTrajectoryCRS(){
        return trajectCRS;
    }

}
