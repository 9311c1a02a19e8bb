/*
 * Holds the state of one open trees project: the point cloud data set, a tree detector, the
 * project directories and project file, and a second orbit client. Area, path, seed point, band
 * and trim work, along with reading and writing the project file, is handed to a RangeOfInterest
 * that is built once in the constructor with this object as its listener. Each open method stores
 * the point cloud, builds a detector from the automated tree feature detector and resolves the
 * extension and project directories. The two interactive opens then create the subdirectories,
 * load parameters, load or create the project file, open the second client and open the data sets.
 * closeProject closes the data sets, drops the detector and point cloud, closes the second client
 * and releases the directory lock. Most path and detector getters need a successful open first,
 * because they dereference fields that are null before then.
 */
package com.torvibex.app.ext.trees.datatype;

import com.torvibex.app.ext.trees.control.ControlPanel;
import com.torvibex.app.ext.trees.model.TreeDetector;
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
 * Project data of the trees extension.
 */
public final class TreesDataType implements ITrajectoryTrimManagerListener {

    /**
     * USERNAME only feeds NAME, so NAME is "Orbit Trees". NAME is passed as the name argument
     * whenever the project file is created or saved.
     */
    public final static String USERNAME = "Trees";
    /**
     * Project file type. It is passed to ManageProjectUtils to build, find, list and read the
     * project's otr files.
     */
    public final static String TYPE = "otr";
    public final static String NAME = "Orbit " + USERNAME;

    
    /**
     * Replaced on each open and set to null by closeProject. getFeatureType and the data set open
     * and close methods dereference it.
     */
    private TreeDetector treeDetector;

    /*
     * Point cloud
     */
    private I_DataSet pointCloudDataSet;

    /*
     * Project file
     */

    private File projectFile;
    
    /**
     * Optional. Null means no test coordinate is set, which is the only check hasTestCoordinate
     * makes.
     */
    private CRSCoordinate testCoordinate = null;

    
    /**
     * Supplies the extension directory, desktop, data set list, preferences, properties and trim
     * type, plus the orbit client that is used for opening and closing data sets.
     */
    private ControlPanel controlPanel;
    /**
     * A second client, opened by openOrbitClient during the interactive opens. Writing and reading
     * points of interest and counting detected objects go through it.
     */
    private I_OrbitClient orbitClient;
    
    /**
     * Created once in the constructor and kept across projects. Project state such as area, path
     * and points is loaded into it from each project file.
     */
    private RangeOfInterest rangeOfInterest;
    

    
    /**
     * Resolved during an open. The project directory is derived from it.
     */
    private File extensionDirectory;
    /**
     * Base of every per-project subdirectory and file getter. It stays null until an open resolves
     * it and is not cleared by closeProject.
     */
    private File projectDirectory;

    

    /**
     * The control panel must already provide its range-of-interest component and trim mode. This
     * object is registered as the trim manager listener before any project is open.
     */
    public TreesDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        
        rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent(), 
                this.controlPanel.getTrajectoryTrimMode(), 
                this);
    }
    
    
    /**
     * Returns the control panel's directory, not the extensionDirectory field that the open
     * methods set.
     */
    public File getExtensionDirectory() {
        return this.controlPanel.getExtensionDirectory();
    }
    
    /**
     * Does nothing unless f is non-null and exists. In that case selectedDataSet must be non-null,
     * because its name is read.
     */
    public void setPointCloudSelectionSideBar(I_DataSet selectedDataSet, File f) {
    	if (f != null && f.exists()) {
	    	this.controlPanel.getDesktop().getMeasureManager().setPointCloudSelection(
	    			selectedDataSet.getDataSetName(), 
	    			f.getPath(), 
	    			null);
    	}
    }

    /*
     * Get Detector
     */

    public TreeDetector getDetector() {
        // Null before the first open and after closeProject.
        return this.treeDetector;
    }

    /**
     * Needs an opened project, since treeDetector is dereferenced.
     */
    public String getFeatureType() {
        return this.treeDetector.getFeatureType();
    }



    /**
     * Errors are only logged, never thrown. After a failure, orbitClient is cleared and both
     * openProject methods return false. This client serves the points of
     * interest and the counts. Data sets are opened and closed through the control panel's client
     * instead.
     */
    private void openOrbitClient() {
        try {
            this.orbitClient = OrbitClientFactory.create();
            // open is only reached if create succeeded. A failure in either call leaves the field
            // null, which the open methods check.
            this.orbitClient.open();
        } catch (Exception e) {
            Message.printError(this.getClass().getSimpleName(), e, "Error while open orbit client");
            this.orbitClient = null;
        }
    }
    
    
    
    
    
    /*
     * Option to delimit detection area
     */
    public boolean optionArea() {
        // These three option queries, like the trim, band and focus methods below, forward
        // straight to RangeOfInterest and keep no state here.
        return rangeOfInterest.optionArea();
    }
    
    /*
     * Option path
     */
    public boolean optionPath() {
        return rangeOfInterest.optionPath();
    }
    
    /*
     * Option seed points
     */
    public boolean optionSeedPoints() {
    	return rangeOfInterest.optionSeedPoints();
    }



    


    
    
    /*
     * OTR file from a path
     */
    public static File getPathOtrFile(String path) {
        // Static, so a project path can be resolved without an instance. The type suffix comes
        // from TYPE.
        return ManageProjectUtils.getPathFile(path, TreesDataType.TYPE);
    }
    
    
    /**
     * Compared against the current projectFile, which is null before any open.
     */
    public boolean sameOtrFile(File otrFile) {
        return ManageProjectUtils.sameProjectFile(this.projectFile, otrFile);
    }
    
    public boolean isOtrFileOpen(File otrFile) {
        return ManageProjectUtils.isProjectFileOpen(this.projectFile, otrFile);
    }
    
    public String getNameProject() {
        return ManageProjectUtils.getNameProject(this.projectFile);
    }
    
    /**
     * Lists project files of type TYPE under the given path, tagged with the extension name
     * "trees".
     */
    public static ArrayList<OpenProject> getOtrFiles(String pathOtrFile) {
        return ManageProjectUtils.getProjectFiles(pathOtrFile, "trees", TYPE);
    }

    
    /*
     * OTR file
     */
    public File getOTRFile() {
        // Derived from the project directory, so it needs an opened project.
        return TreesDataType.getOTRFile(this.getProjectDirectory());
    }
    
    public static File getOTRFile(File projectDir) {
        return ManageProjectUtils.getProjectFile(projectDir, TYPE);
    }

    
    /*
     * Test coordinate
     */
    
    public boolean hasTestCoordinate() {
        // True exactly when a coordinate has been set and not cleared with null.
        if (testCoordinate != null) {
            return true;
        }
        return false;
    }

    public CRSCoordinate getTestCoordinate() {
        return testCoordinate;
    }
    
    /**
     * Passing null clears the coordinate. Both cases are logged before the field is replaced.
     */
    public void setTestCoordinate(CRSCoordinate coordinate) {
        if (coordinate == null) {
            Message.print(this.getClass().getSimpleName(), "Clear test coordinate");
        } else {
            Message.print(this.getClass().getSimpleName(), "Set new test coordinate");
        }   
        testCoordinate = coordinate;
    }
    


    /*
     * Trim detection
     */
    
    public TrimDetection getTrimDetection() 
    {
        // The trim detection, bands and trajectory trim manager all belong to RangeOfInterest, so
        // they survive project changes here.
        return rangeOfInterest.getTrimDetection();
    }
    
    public HashMap<String,CRSSpatialObject> getBands() {
        return rangeOfInterest.getBands();
    }
    
    public TrajectoryTrimManager getTrajectoryTrimManager() {
        return rangeOfInterest.getTrajectoryTrimManager();
    }
    
    /*
     * Trajectory Trim Manager listener
     */
    
    public void setBandFocus(String name) {
        rangeOfInterest.setBandFocus(name);
    }
    
    public void setFocusGained(String name) {
        rangeOfInterest.setFocusGained(name);
    }

    public void checkCalculateTrajectoryBands() {
        rangeOfInterest.checkCalculateTrajectoryBands();
    }
    
    public void refreshTrajectoryBands(String name) {
        rangeOfInterest.refreshTrajectoryBands(name);
    }



    /**
     * Returns false only when no detectors-properties keys exist under the main key. Otherwise the
     * parameter list is built from the detector, the properties entry matching the detector's
     * feature type is found, its editable parameter names get edit modes tied to the listener, the
     * list is sorted by those names, and the panels are created last.
     */
    private static boolean initDetectorParameters(
            DataKey mainPropertiesKey, 
            TreeDetector detector, 
            IParameterListener parameterListener)
    {
        DataKey[] detectorsPropertiesKeys = PropertiesUtils.getDetectorsProperties(mainPropertiesKey);
        
        if (detectorsPropertiesKeys == null) {
            Message.printWarning("TreesDataType", "No detectors-properties found");
            return false;
        }

        // The list is built before edit modes and sorting, which both work on it.
        detector.createParameterListFromDetector();
        
        /*
         * Set the properties
         */
        DataKey detectorPropertiesKey = PropertiesUtils.getDetectorProperties(
                detectorsPropertiesKeys, 
                detector.getFeatureType());
        ArrayList<String> editableParameters = PropertiesUtils.getEditableParametersList(detectorPropertiesKey);
        detector.setEditModes(parameterListener, editableParameters);
        
        /*
         * Sort the properties
         */
        detector.sortParameterList(editableParameters);
        detector.createPanels();
        
        return true;
    }

    
    public void closeDataSets() 
    {
        // Uses the control panel's client, not this.orbitClient. It reads the detector's feature
        // type and the analyze directory, so it must run before treeDetector is cleared.
        DetectionUtils.closeDataSetsAdvanced(this.controlPanel.getOrbitClient(), treeDetector.getFeatureType(), getAnalyzeDirectory());
    }
    
    public void openDataSets() 
    {
        // Opens the data sets for this feature type in the analyze directory, then finds the main
        // one and activates it in the control panel's data set list.
        DetectionUtils.openDataSetsAdvanced(this.controlPanel.getOrbitClient(), treeDetector.getFeatureType(), getAnalyzeDirectory());
        I_DataSet mainDataSet = DetectionUtils.findMainDataSetAdvanced(this.controlPanel.getOrbitClient(), treeDetector.getFeatureType(), getAnalyzeDirectory());
        ManageProjectUtils.activateDataSetInDataSetList(this.controlPanel.getDataSetList(), mainDataSet);
    }
        

    /**
     * The order matters: closeDataSets needs treeDetector, so the detector is nulled only
     * afterwards. The lock release last still works because projectDirectory is never cleared.
     */
    public void closeProject() 
    {
        /*
         * Close data sets
         */
        closeDataSets();
        
        /*
         * Tree detector
         */
        treeDetector = null;
        
        /*
         * Point cloud data set
         */
        pointCloudDataSet = null;
        
        /*
         * Orbit client
         */
        try {
            // The client is null when openOrbitClient failed or no interactive open ran. Close
            // errors are only logged, so the lock is still released.
            if (this.orbitClient != null) {
                this.orbitClient.close();
            }
        } catch (Exception e) {
            Message.printError(this.getClass().getSimpleName(), e, "Error while close orbit client");
        }
       
        /*
         * Release the lock of the project directory
         */
        DetectionUtils.releaseDirectory(this.getProjectDirectory());
    }

    
    /**
     * Open a new project from the point cloud resource
     * @param pointCloudDataSet
     * @param parameterListener
     * @param updateWarningEnable
     * @return
     */
    public boolean openProject(
            I_DataSet pointCloudDataSet,
            IParameterListener parameterListener,
            boolean updateWarningEnable) {
        // Interactive open for a chosen point cloud. On a false return, fields set by earlier
        // steps keep their new values and nothing is rolled back.
        File pointCloudDataSetFile;
        File pointCloudDirectory;

        /*
         * Point cloud dataset
         */
        if (pointCloudDataSet == null) {
            Message.printError(TreesDataType.class.getSimpleName(), "Point Cloud dataset is 'null'");
            return false;
        }

        // Stored first, because getPointCloudFile derives the file from this data set's name.
        this.pointCloudDataSet = pointCloudDataSet;

        
        /*
         * Point cloud file
         */
        pointCloudDataSetFile = this.getPointCloudFile();
        // The data set name is used as a file path. For example, a name ending in cloud.las in
        // some folder becomes that file, and its parent folder is the point cloud directory.
        if (!pointCloudDataSetFile.exists()) {
            Message.printError(TreesDataType.class.getSimpleName(), "Point Cloud dataset not exists");
            return false;
        }
        
        /*
         * Detector
         */
        FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_TREE, "automated");
        // Only the "automated" tree detector is looked up. A missing one shows an error dialog and
        // ends the open.
        if (featureDetector == null) {
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.TREES_DIALOG_TITLE);
            return false;
        }
        // A fresh detector is built on every open, backed by the control panel's preferences.
        treeDetector = new TreeDetector(featureDetector, 
                new PreferenceDetector(controlPanel.getPreferenceManager()));
    	Message.print(TreesDataType.class.getSimpleName(), "Tree detector : " + treeDetector.getLabel());
        
        /*
         * Detector parameters 
         */
        if (!initDetectorParameters(controlPanel.getProperties(), treeDetector, parameterListener)) {
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.TREES_DIALOG_TITLE);
            return false;
        }

        /*
         * Point cloud directory
         */
        pointCloudDirectory = pointCloudDataSetFile.getParentFile();
        // In this method the point cloud directory is only logged.
        Message.print(TreesDataType.class.getSimpleName(), "PointCloud-directory : " + pointCloudDirectory.getPath());

        /*
         * Extension directory
         */
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudDataSetFile, "trees", ControlPanel.TREES_DIALOG_TITLE);
        if (extensionDirectory == null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        /*
         * Root directory
         */
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, updateWarningEnable, ControlPanel.TREES_DIALOG_TITLE);
        if (projectDirectory == null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(projectDirectory);

        /*
         * Area directory
         */
        this.createAreaDirectory();

        /*
         * Trajectories directory
         */
        this.createTrajectDirectory();

        /*
         * Roots of trees directory
         */
        this.createPointsDirectory();
        
        /*
         * Analyze directory
         */
        this.createAnalyzeDirectory();

        /*
         * properties directory
         */
        this.createParametersDirectory();

        /*
         * Test directory
         */
        TestUtils.checkTestDirectory(this.getProjectDirectory());
        
        /*
         * properties
         */
        this.loadParametersFile(treeDetector);

        /*
         * Load or create project file
         */
        projectFile = this.getOTRFile();
        loadOrCreateProjectFile();
        
        /*
         * Open orbit client
         */
        openOrbitClient();
        if (this.orbitClient == null) {
            return false;
        }
        
        /*
         * Open data sets
         */
        openDataSets();
        return true;
    }

    
    
    /**
     * Interactive open of an existing project. Any exception is logged and turned into false.
     */
    public boolean openProject(File otrFile, String sourceFile, IParameterListener parameterListener) 
    { 			
        try {
            Message.print(TreesDataType.class.getSimpleName(), "Open project with source file '" + sourceFile + "'");
            File pointCloudDataSetFile;
            File pointCloudDirectory;

            /*
             * Open point cloud dataset if needed
             */
            I_DataSet sourceDataSet = ManageProjectUtils.checkSourceResource(
                    sourceFile, 
                    this.controlPanel.getOrbitClient(), 
                    this.controlPanel.getDataSetList(), 
                    ControlPanel.TREES_DIALOG_TITLE);
            if (sourceDataSet == null) {
                return false;
            }
            pointCloudDataSet = sourceDataSet;

            /*
             * Detector
             */
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_TREE, "automated");
            if (featureDetector == null) {
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.TREES_DIALOG_TITLE);
                return false;
            }
            treeDetector = new TreeDetector(featureDetector, 
                    new PreferenceDetector(controlPanel.getPreferenceManager()));
        	Message.print(TreesDataType.class.getSimpleName(), "Tree detector : " + treeDetector.getLabel());
        
            /*
             * Detector parameters 
             */
            if (!initDetectorParameters(controlPanel.getProperties(), treeDetector, parameterListener)) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.TREES_DIALOG_TITLE);
                return false;
            }

            /*
             * Point cloud file and directory
             */
            pointCloudDataSetFile = this.getPointCloudFile();
            pointCloudDirectory = pointCloudDataSetFile.getParentFile();
            Message.print(TreesDataType.class.getSimpleName(), "PointCloud-directory : " + pointCloudDirectory.getPath());

            /*
             * Extension Directory
             */
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(
                    pointCloudDataSetFile, 
                    "trees", 
                    ControlPanel.TREES_DIALOG_TITLE);
            if (extensionDirectory == null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);

            /*
             * Root directory
             */
            projectDirectory = ManageProjectUtils.getProjectDirectory(
                    extensionDirectory, 
                    otrFile, 
                    ControlPanel.TREES_DIALOG_TITLE);
            if (projectDirectory == null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(projectDirectory);

            /*
             * Area directory
             */
            this.createAreaDirectory();

            /*
             * Trajectories directory
             */
            this.createTrajectDirectory();

            /*
             * Roots of trees directory
             */
            this.createPointsDirectory();
            
            /*
             * Analyze directory
             */
            this.createAnalyzeDirectory();

            /*
             * properties directory
             */
            this.createParametersDirectory();

            /*
             * Test directory
             */
            TestUtils.checkTestDirectory(this.getProjectDirectory());
            
            /*
             * Properties
             */
            this.loadParametersFile(treeDetector);

            /*
             * Load or create project file
             */
            projectFile = this.getOTRFile();
            loadOrCreateProjectFile();
            
            /*
             * Open orbit client
             */
            openOrbitClient();
            if (this.orbitClient == null) {
                return false;
            }
            
            /*
             * Open data sets
             */
            openDataSets();
            return true;
        } catch (Exception e) {
            Message.printError(TreesDataType.class.getSimpleName(), e, "Error while open project");
            return false;
        }
    }




    




    /**
     * Open a new project from the project's resources
     * @param orbitClient
     * @param otrFile
     * @return
     */
    public boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File otrFile) {
        // Non-interactive open that uses the given client. It passes null as the dialog title,
        // calls no showError helper, runs neither initDetectorParameters nor loadParametersFile,
        // creates no directories and does not open this.orbitClient. It only checks that the
        // expected parts exist and then loads the project file. Every failed check returns false.
        File treeDetectorDir;

        try {
        	
            // Set first, because getSourceFile reads it to find the point cloud name.
            projectFile = otrFile;
            // --- CHECK PROJECT FILES --- //

            /*
             * Source file
             */
            String sourceFile = getSourceFile(projectFile);
            if (!ManageProjectUtils.hasSourceFile(sourceFile)) {
                return false;
            }

            /*
             * Open point cloud dataset
             */
            pointCloudDataSet = orbitClient.openDataSet(sourceFile);
            // The open continues only when cantOpenSourceDataSet returns true for the data set
            // just opened.
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                return false;
            }
            

            /*
             * Tree detector
             */
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_TREE, "automated");
            if (featureDetector == null) {
                return false;
            }
            treeDetector = new TreeDetector(featureDetector, 
                    new PreferenceDetector(controlPanel.getPreferenceManager()));
        	Message.print(TreesDataType.class.getSimpleName(), "Tree detector : " + treeDetector.getLabel());
            
            /*
             * Extension directory
             */
            treeDetectorDir = this.getPointCloudFile().getParentFile();
            // The extension directory is computed by name next to the point cloud file and must
            // already exist.
            File sourceDirectory = 
                    new File(treeDetectorDir, ManageProjectUtils.getExtensionDirectoryName(this.getPointCloudFile(), "trees"));
            if (!ManageProjectUtils.hasSourceDirectory(sourceDirectory)) {
                return false;
            }
            extensionDirectory = sourceDirectory;
            
            // Null is passed as the dialog title in this path.
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, otrFile, null);
            if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
                return false;
            }


            // The area, path and seed point inputs recorded in the otr file are checked with the
            // given client. The three flags are all passed as false.
            if (!rangeOfInterest.checkInputOption(otrFile, orbitClient, false, false, false)) {
                return false;
            }

            /*
             * Analyze directory
             */
            if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
                return false;
            }

            /*
             * Parameters directory
             */
            File parametersDirectory = this.getParametersDirectory();
            if (!PropertiesUtils.hasParametersDirectory(parametersDirectory)) {
                return false;
            }

            /*
             * Parameters file
             */
            File parametersFile = TreesDataType.getParametersFile(parametersDirectory);
            if (!PropertiesUtils.hasParametersFile(parametersFile)) {
                return false;
            }

            // Load only. This path never creates a project file.
            loadProjectFile();
            
            Message.print(this.getClass().getSimpleName(), "Datatype is opened");
            
            return true;
        } catch (Exception e) {
            Message.printError(this.getClass().getSimpleName(), e, "Error while open project from task manager");
            return false;
        }
    }


    
    
    /*
     * Source file
     */
    public static String getSourceFile(File otrFile) {
        // Reads the source file name stored in the given otr file.
        return ManageProjectUtils.getSourceFile(otrFile, TYPE, "trees");
    }

        
    /*
     * Area directory
     */

    private void createAreaDirectory() {
        File areaFld = this.getAreaDirectory();
        if (!areaFld.exists()) {
            // mkdir makes one level only, so the project directory must already exist. The same
            // holds for the other create methods below.
            areaFld.mkdir();
        }
    }
    
    public File getAreaDirectory() {
        return TreesDataType.getAreaDirectory(getProjectDirectory());
    }
    
    /**
     * The static overloads resolve paths from any project directory without an instance. This one
     * and the two below take their layout from AreasOfInterest, PathController and
     * PointsOfInterest.
     */
    public static File getAreaDirectory(File projectDir) {
        return AreasOfInterest.getAreaDirectory(projectDir);
    }
 

        
    private void createTrajectDirectory() {
        File trajectoryFld = this.getTrajectDirectory();
        if (!trajectoryFld.exists()) {
            trajectoryFld.mkdir();
        }
    }

    public File getTrajectDirectory() {
        return TreesDataType.getTrajectDirectory(getProjectDirectory());
    }
    
    public static File getTrajectDirectory(File projectDir) {
        return PathController.getTrajectDirectory(projectDir);
    }
    
        
    private void createPointsDirectory() {
        File pointsFld = this.getPointsDirectory();
        if (!pointsFld.exists()) {
            pointsFld.mkdir();
        }
    }

    public File getPointsDirectory() {
        return TreesDataType.getPointsDirectory(getProjectDirectory());
    }
    
    public static File getPointsDirectory(File projectDir) {
        return PointsOfInterest.getPointsDirectory(projectDir);
    }
    

        
    /*
     * Analyze directory
     */

    private void createAnalyzeDirectory() {
        File analyzeDir = this.getAnalyzeDirectory();
        if (!analyzeDir.exists()) {
            analyzeDir.mkdir();
        }
    }
    
    /**
     * Holds the detected and candidate files that the data set, hasDetectedFile and count methods
     * look up.
     */
    public File getAnalyzeDirectory() {
        return ManageProjectUtils.getAnalyzeDirectory(this.getProjectDirectory());
    }

    
    
    /*
     * Test directory
     *
     * Checked when a project is opened
     */
        
    public File getTestDirectory() {
        // The test directory is checked on both interactive opens. These helpers just resolve it
        // from the project directory and delete it.
        return TestUtils.getTestDirectory(this.getProjectDirectory());
    }
    
    public void deleteTestDirectory() {
        TestUtils.deleteTestDirectory(this.getProjectDirectory());
    }      

    
    /*
     * Parameters
     */
        
    private void createParametersDirectory() {
        File directoryNew = this.getParametersDirectory();
        if (!directoryNew.exists()) {
            directoryNew.mkdir();
        }
    }

    /*
     * Params directory
     */
    public File getParametersDirectory() {
        return PropertiesUtils.getParametersDirectory(this.getProjectDirectory());
    }

    /*
     * Params file
     */
    public File getParametersFile() {
        return TreesDataType.getParametersFile(getParametersDirectory());
    }

    public static File getParametersFile(File paramsDir) {
        return PropertiesUtils.getParametersFile(paramsDir);
    }
    
    /**
     * When the project's parameters file is missing, the detector fills its list from the user
     * data path given that file. Otherwise it reads the project's own copy.
     */
    private void loadParametersFile(TreeDetector treeDetector) {
        File paramsFile = this.getParametersFile();
        if (!paramsFile.exists()) {
            treeDetector.setParameterListFromParametersInUserDataPath(paramsFile);
        } else {
            treeDetector.setParameterListFromParametersInProjectDirectory(paramsFile);
        }
}
    
    
    public static File getPointsOfInterestFile(File pointDirectory) {
        return PointsOfInterest.getPointsOfInterestFile(pointDirectory);
    }
    
    public File getPointsOfInterestFile() {
        return TreesDataType.getPointsOfInterestFile(getPointsDirectory());
    }

    
    /*
     * Has roots of trees
     */
    public boolean hasPointsOfInterest() {
        // True when the RangeOfInterest list has at least one point. An empty list gives false.
        if (this.getNumberOfPointsOfInterest() > 0) {
            return true;
        }
        return false;
    }

    public int getNumberOfPointsOfInterest() {
        return this.getPointsOfInterest().size();
    }
    
    /*
     * Coordinates of roots of trees
     */
    public ArrayList<CRSSpatialObject> getPointsOfInterest() {
        return rangeOfInterest.getPointsOfInterest();
    }
    
    /*
     * Write points of a trees to the disk
     */
    public void setPointsOfInterest() {
        // Writes the current points through this.orbitClient, so it needs an interactive open that
        // opened that client.
        PointsOfInterest.setPointsOfInterest(orbitClient, getPointsOfInterestFile(), getPointsOfInterest());
    }

    /*
     * Remove "roots-of-trees" files
     */
    public void removePointsOfInterest() {
        PointsOfInterest.removePointsOfInterest(getPointsOfInterestFile(), getPointsOfInterest());
    }

    /*
     * Add "roots-of-trees" from a file
     */
    public String addPointsOfInterest(File pointFile) 
    { 
        // Existing points are removed before the new file is checked. A non-null string from the
        // check is returned as is and ends the add, with the old points already gone.
        removePointsOfInterest();
        
        String error;
        
        error = PointsOfInterest.checkPointsOfInterest(orbitClient, pointFile);
        if (error != null) return error;
        
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), pointFile, getPointsOfInterest());
    }

    /*
     * Add points of interest from a selection
     */
    public String addPointsOfInterest(ObjectList coordinateSelection) 
    { 
        // Same flow as the file variant, except the selection is checked without the client.
        removePointsOfInterest();
        
        String error;

        error = PointsOfInterest.checkPointsOfInterest(coordinateSelection);
        if (error != null) return error;
        
        return PointsOfInterest.addPointsOfInterest(orbitClient, getPointsOfInterestFile(), coordinateSelection, getPointsOfInterest());
    }
    
    /*
     * Envelope
     */
    public CRSSpatialBounds getBoundsPointsOfInterest() {
        // Reads the bounds from the stored points file through this.orbitClient.
        return PointsOfInterest.getBoundsPointsOfInterest(orbitClient, getPointsOfInterestFile());
    }

    

    
    /*
     * Load or create project file
     */
    private void loadOrCreateProjectFile() {
        // A missing file is created from current state. An existing one is loaded into
        // RangeOfInterest.
        if (!projectFile.exists()) {
            this.createProjectFile();
        } else {
            this.loadProjectFile();
        }
    }


    public File getProjectFile() {
        return projectFile;
    }
    
    private void createProjectFile() {
        // Records the point cloud name, the control panel's trim type and NAME. The fourth
        // argument is always null here and in saveProjectFile.
        this.rangeOfInterest.createProjectFile(this.projectFile, 
                getPointCloudDataSetName(), 
                this.controlPanel.getTrajectoryTrimType(), 
                null,
                NAME);
    }


    private void loadProjectFile() {
        this.rangeOfInterest.loadProjectFile(this.projectFile);
    }


    public void saveProjectFile(boolean closeProject) 
    { 
        // closeProject is handed through unchanged to RangeOfInterest.
        this.rangeOfInterest.saveProjectFile(
                this.projectFile, 
                getPointCloudDataSetName(), 
                this.controlPanel.getTrajectoryTrimType(), 
                null,
                NAME,
                closeProject);
    }


    public void saveTrimDetection() {
        // Saves only the trim detection state, with the current trim type, into the project file.
        this.rangeOfInterest.saveTrimDetection(this.projectFile, 
                this.controlPanel.getTrajectoryTrimType(), 
                NAME);
    }
    

    /***************************
     *
     * Public class access
     * 
     ***************************/
    
    
    public I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    public String getPointCloudCRS() throws Exception {
        // Declared to throw, since reading the data set description may fail.
        return this.pointCloudDataSet.getDataSetDescription().getCRS();
    }

    public String getPointCloudDataSetName() {
        return pointCloudDataSet.getDataSetName();
    }

    public File getPointCloudFile() {
        // The data set name is treated as a file path. Every point cloud directory and extension
        // directory lookup starts here.
        return new File(this.getPointCloudDataSetName());
    }


    public File getProjectDirectory() {
        return projectDirectory;
    }
    
    public String getRecentFileName() {
        // The recent-file entry is the project directory path, not the otr file.
        return this.getProjectDirectory().getPath();
    }

    
    /*
     * Area
     */
    
    public void setArea(I_DataSet areaDataSet) 
    {
        // The area, like the trajectory below, is stored in RangeOfInterest and persisted through
        // the project file.
        this.rangeOfInterest.setAreaDelimitation(areaDataSet);
    }
    
    public boolean hasArea() {
        return this.rangeOfInterest.hasAreaDelimitation();
    }
    
    public SpatialArea getSpatialArea() {
        return this.rangeOfInterest.getSpatialAreaDelimitation();
    }
    
    public String getAreaCRS() {
        return this.rangeOfInterest.getAreaDelimitationCRS();
    }
    
    public String getArea() {
        return this.rangeOfInterest.getAreaDelimitation();
    }
    

    
    /*
     * Trajectory
     */
    
    public void setTraject(I_DataSet trajectoryDataSet, boolean createTrajectoryDocument) 
    {
        // The flag is passed through and decides in RangeOfInterest whether a trajectory document
        // is created.
        this.rangeOfInterest.setPath(trajectoryDataSet, createTrajectoryDocument);
    }

    
    public boolean hasTraject() {
        return this.rangeOfInterest.hasPath();
    }
    
    public String getTraject() {
        return this.rangeOfInterest.getPath();
    }

    
    
    
    /*
     * Detected Trees
     */
    public static boolean hasDetectedFileWithProjectFile(File projectFile) {
        // Static, so it works without an open project. It takes the project directory as the
        // parent of the given file and uses the fixed tree feature type instead of the detector's.
        File projectDirectory = projectFile.getParentFile();
        File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
        return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_TREE, analyzeDirectory);
    }
    
    public boolean hasDetectedFile() {
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }

    public boolean hasCandidatesFile() {
        return DetectionUtils.hasCandidatesFile(getFeatureType(), getAnalyzeDirectory());
    }
    
    /**
     * The count is returned as a string, read through this.orbitClient. The last argument is
     * always null here and in the candidate count.
     */
    public String getNumberOfDetectedObjects() {
        return DetectionUtils.getNumberOfDetectedObjects(
                this.orbitClient, 
                getFeatureType(), 
                getAnalyzeDirectory(), 
                null);
    }
    
    public String getNumberOfCandidateObjects() {
        return DetectionUtils.getNumberOfCandidateObjects(
                this.orbitClient, 
                getFeatureType(), 
                getAnalyzeDirectory(), 
                null);
    }
    
    /*
     * For detection action
     */
    public int getTrimType() {
        // Trim type is read live from the control panel, not stored in the project state.
        return this.controlPanel.getTrajectoryTrimType();
    }
    
    public SpatialLine getTrajectoryLine() {
        return this.rangeOfInterest.getPathLine();
    }
    
    public String getTrajectoryCRS() {
        return this.rangeOfInterest.getPathCRS();
    }

    public File getDirectoryToSaveAreas() {
        // Always returns null, so callers must handle a null directory.
        return null;
    }
  
}
