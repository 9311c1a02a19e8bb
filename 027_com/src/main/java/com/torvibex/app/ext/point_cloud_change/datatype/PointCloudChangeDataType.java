package com.torvibex.app.ext.point_cloud_change.datatype;

import com.torvibex.app.ext.point_cloud_change.control.ControlPanel;
import com.torvibex.app.ext.point_cloud_change.model.PointCloudChangeDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.pointcloud.PointCloudComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * PointCloudChangeDataType is a class to open or create a project containing
 * additional data or results for a point cloud input
 *
 * Project directory
 *
 *  [analyze-dir]/change_detected_added.opc         :added objects point-cloud
 *  [analyze-dir]/change_detected_removed.opc       :removed objects point-cloud
 *  [analyze-dir]/change_voxel_clusters.ovf         :voxel clusters vector
 *  [area-dir]                                      :all input files for area
 *  [point-cloud-dir]                               :all input files for the comparison point-cloud
 *  [parameters-dir]                                :detector parameters
 *  [project].opcc                                  :Project file
 * 
 */

public final class PointCloudChangeDataType {
   
    //DataType constants
    public static final String TYPE = "opcc";
    public static final String NAME = "Orbit Point Cloud Change";
    public static final String USERNAME = "Point Cloud Change";    

    /**
     * Point Cloud Change DataType control panel
     */
    private ControlPanel controlPanel;
    /**
     * Range-of-Interest 
     */
    private RangeOfInterest rangeOfInterest;

    /**
     * Point cloud change detector for automatic detections
     */
    private PointCloudChangeDetector detector;
    /**
     * Orbit connection
     */
    private I_OrbitClient orbitClient;
    
    /**  
     * Source point-cloud dataset
     */
    private I_DataSet pointCloudDataSet;
    
    /**
     * Extension directory beside the source point-cloud dataset
     */
    private File extensionDirectory;
        
    /**
     * Project directory where the files and results are stored
     */
    private File projectDirectory;
    
    /**
     * Project file with project parameters (opcc-file)
     */
    private File projectFile;

    /**
     * Constructor of PointCloudChangeDataType
     * @param controlPanel
     */
    public PointCloudChangeDataType(ControlPanel controlPanel) {
        // The range-of-interest is built once here from the control panel's component and kept
        // across project opens and closes. Its default input option is the area, until a loaded
        // project file or a task-manager check sets it otherwise.
        this.controlPanel = controlPanel;
            
        //Create range-of-interest
        rangeOfInterest=new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent());

        //Set default input option
        rangeOfInterest.setDefaultInputOptionOnArea();        
    }

    /**
     * Sub-result files
     * @param projectDir
     * @return additional result- or detection files
     */
    public static File[] getSubResultFiles(File projectDir) {
        // The order is fixed: 0 is the added-objects point cloud, 1 the removed-objects point
        // cloud, 2 the voxel-cluster vector. The file names match the project layout in the class
        // comment.
        File[] files = new File[3];
        files[0] = MultisetReadAdvanced.getProjectPointCloudFile(projectDir, false, "change_detected_added.opc");
        files[1] = MultisetReadAdvanced.getProjectPointCloudFile(projectDir, false, "change_detected_removed.opc");
        files[2]=MultisetReadAdvanced.getProjectVectorFile(projectDir, false, "change_voxel_clusters.ovf");
        return files;
    }

    /**
     * Get the extension-directory of the control panel
     * @return extension directory
     */
    public File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Get Application of the control panel
     * @return application
     */
    public Application getApplication() {
        return controlPanel.getApplication();
    }

    /**
     * Get point cloud change detector
     * @return  point cloud change detector
     */
    public PointCloudChangeDetector getDetector() {
        return detector;
    }

    /**
     * Get feature type
     * @return  feature type
     */
    public String getFeatureType() {
        // Valid only while a project is open. Before openProject, or after closeProject, detector
        // is null and this throws a NullPointerException.
        return detector.getFeatureType();
    }    
    
    /**
     * Open orbit client connection
     */
    private void openOrbitClient() {
        // A failure is logged and orbitClient is cleared, so both openProject methods return false.
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception ex) {
            Message.printError("PointCloudChangeDataType", ex, "Error while open orbit client");
            orbitClient = null;
        }
    }

    //--------------------------------------------------------------------------
    //Project
    
    /**
     * Get opcc file for a project name
     * @param projectName
     * @return opcc-file
     */
    public static File getPathOpccFile(String projectName) {
        return ManageProjectUtils.getPathFile(projectName, PointCloudChangeDataType.TYPE);
    }    
    
    /**
     * Same project file
     * @param openFile
     * @return if the opcc files are identical
     */
    public boolean sameOpccFile(File openFile) {
        return ManageProjectUtils.sameProjectFile(projectFile, openFile);
    }
    
    /**
     * Same project as file
     * @param openFile
     * @return if the opcc file is open
     */
    public boolean isOpccFileOpen(File openFile) {
        return ManageProjectUtils.isProjectFileOpen(projectFile, openFile);
    }

    /**
     * Get the project name
     * @return opened project name
     */
    public String getNameProject() {
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /**
     * Get the all opcc files within PointCloudChange extension folder
     * @param baseDir
     * @return List of OpenProject
     */
    public static ArrayList<OpenProject> getOpccFiles(String baseDir) {
        // "point_cloud_change" has to match the extension directory name used when projects are
        // created and opened, or existing projects are not found.
        return ManageProjectUtils.getProjectFiles(baseDir, "point_cloud_change", PointCloudChangeDataType.TYPE);
    }


    /**
     * Get the opcc file in the actually open project directory
     * @return Project-file for actually open project-directory
     */
    public File getOPCCFile( ) {
        return getOPCCFile(getProjectDirectory());
    }    
    
    /**
     * Get the opcc file in the project directory
     * @return Project-file for project-directory
     */
    public static File getOPCCFile(File projectDir) {
        return ManageProjectUtils.getProjectFile(projectDir, PointCloudChangeDataType.TYPE);
    }

    //--------------------------------------------------------------------------

    /**
     * Init and check properties and parameters for the detectors
     *
     *   1. Find the detectors properties
     *   2. Create parameter list from detectors and edit-modes for the parameters
     *   3. Create all panels with parameters for the detectors
     *
     * @param properties xml-file properties
     * @param detector
     * @param parameterListener
     *
     * @return whether the detectors are initialized successfully
     */
    private static boolean initDetector(DataKey properties, PointCloudChangeDetector detector, IParameterListener parameterListener) {
        //Find the detectors properties
        DataKey[] detectorsProperties = PropertiesUtils.getDetectorsProperties(properties);

        // Returning false makes both interactive openProject variants show the missing-parameters
        // dialog and abort.
        if (detectorsProperties == null) {
            Message.printWarning("PointCloudChangeDataType", "No detectors-properties found");
            return false;
        }

        // The parameter list is built before edit modes and sorting, which both act on this list.
        // Panels are created last, from the final list.
        detector.createParameterListFromDetector();

        DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());
        ArrayList<String> editableParameters = PropertiesUtils.getEditableParametersList(detectorProperties);

        detector.setEditModes(parameterListener, editableParameters);

        detector.sortParameterList(editableParameters);

        detector.createPanels();

        return true;
    }

    /**
     * Close all project datasets
     */
    public void closeDataSets(){
        // Needs an open project, with the detector set and a project directory. This uses the
        // control panel's client, not the orbitClient field opened by this class.
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());

        File[] subResultFiles=getSubResultFiles(getAnalyzeDirectory());
        DetectionUtils.closeDataSets(controlPanel.getOrbitClient(), subResultFiles);

    }

    /**
     * Open all project datasets
     */
    public void openDataSets() {
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), detector.getFeatureType(), getAnalyzeDirectory());

        File[] subResultFiles=getSubResultFiles(getAnalyzeDirectory());
        DetectionUtils.openDataSets(controlPanel.getOrbitClient(), subResultFiles);
    }

    /**
     * Close the project
     */
    public void closeProject() {
        // Datasets are closed before the detector is cleared, because closeDataSets reads
        // detector.getFeatureType() and would fail once detector is null.
        closeDataSets();

        detector = null;

        pointCloudDataSet = null;

        try {
            if (orbitClient != null) {
                // Only the client opened by openOrbitClient is closed. The field is not cleared,
                // and the control panel's client stays open.
                orbitClient.close();
            }
        } catch (Exception ex) {
            Message.printError("PointCloudChangeDataType", ex, "Error while close orbit client");
        }

        //Release project directory
        DetectionUtils.releaseDirectory(getProjectDirectory());
    }

    /**
     * Open project for a point-cloud dataset
     * @param dataSet
     * @param parameterListener
     * @param createNew
     * @return true if the project is created successfully
     */
    public boolean openProject(I_DataSet dataSet, IParameterListener parameterListener, boolean createNew) {
        //Save source dataset
        if(dataSet ==null){
            Message.printError("PointCloudChangeDataType", "Point Cloud dataset is 'null'");
            return false;
        }
        
        // The dataset is stored before getPointCloudFile() is called, because that path is derived
        // from the stored dataset's name. On any later failure the field keeps this dataset.
        pointCloudDataSet = dataSet;

        File pointCloudFile = getPointCloudFile();
        // The dataset name is taken as a file path. A dataset that is open but has no file at that
        // path is rejected.
        if (!pointCloudFile.exists()) {
            Message.printError("PointCloudChangeDataType", "Point Cloud dataset not exists");
            return false;
        }

        //Create detector for feature-type
        FeatureDetector automatedDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated");
        if(automatedDetector==null){
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);        
            return false;
        }
        detector = new PointCloudChangeDetector(automatedDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
        Message.print("PointCloudChangeDataType", "Change detector : " + detector.getLabel());

        //Init detector and check parameters for detector
        boolean isInitiated = initDetector(controlPanel.getProperties(), this.detector, parameterListener);
        if (!isInitiated) {
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE); 
            return false;
        }
        
        //---- Build project directory ----  
        Message.print("PointCloudChangeDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

        //Create/Get extension folder
        this.extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, "point_cloud_change", ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);
        if (this.extensionDirectory == null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(this.extensionDirectory);

        //Check project directory
        this.projectDirectory = ManageProjectUtils.checkProjectDirectory(this.extensionDirectory, createNew, ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);
        if (this.projectDirectory == null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(this.projectDirectory);

        //Create project sub-folders
        createPointCloudDirectory();
        createAreaDirectory();
        createAnalyzeDirectory();
        createParametersDirectory();

        //Load detector parameters from project or from user-data-path
        loadParameters(detector);

        //Check or create project file (opcc-file)
        projectFile = getOPCCFile();
        initProjectFile();

        //Open orbit connection
        openOrbitClient();
        if (orbitClient == null) {
            return false;
        }

        //Open result files in control
        openDataSets();

        return true;
    }

    /**
     * Open project for a point-cloud dataset
     *
     * @param projectDir
     * @param sourceFile Source Point-Cloud-DataSet-file
     * @param parameterListener
     *
     * @return true if the project is open successfully
     */
    public boolean openProject(File projectDir, String sourceFile, IParameterListener parameterListener) {
        // Unlike the dataset-based overload, this one catches any exception, so a failure part-way
        // returns false. Fields set before the failure keep their values.
        try {
            //Save source dataset
            Message.print("PointCloudChangeDataType", "Open project with source file '" + sourceFile + "'");

            //Get source point cloud as orbit dataset
            I_DataSet sourceDataSet = ManageProjectUtils.checkSourceResource(sourceFile, controlPanel.getOrbitClient(), controlPanel.getDataSetList(), ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);
            if(sourceDataSet==null){
                return false;
            }
            pointCloudDataSet = sourceDataSet;

            //Create detector for feature-type
            FeatureDetector automatedDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated");
            if(automatedDetector==null){
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);      
                return false;
            }
            detector = new PointCloudChangeDetector(automatedDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("PointCloudChangeDataType", "Change detector : " + detector.getLabel());

            //Init detector and check parameters for detector
            boolean isInitiated = initDetector(controlPanel.getProperties(), this.detector, parameterListener);
            if (!isInitiated) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE); 
                return false;
            }
            
            //---- Build project directory ----  
            File pointCloudFile = getPointCloudFile();
            // A dataset name without a parent path gives getParentFile() == null. The call then
            // throws, and the catch returns false.
            Message.print("PointCloudChangeDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

            //Get extension folder
            this.extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "point_cloud_change", ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);
            if (this.extensionDirectory == null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(this.extensionDirectory);

            //Get and check project directory
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, projectDir, ControlPanel.POINT_CLOUD_CHANGE_DIALOG_TITLE);
            if (this.projectDirectory == null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(this.projectDirectory);

            //Create project sub-folders
            createPointCloudDirectory();
            createAreaDirectory();
            createAnalyzeDirectory();
            createParametersDirectory();

            //Load detector parameters from project or from user-data-path
            loadParameters(detector);

            //Open or create project file (opcc-file)
            projectFile = getOPCCFile();
            initProjectFile();

            //Open orbit connection
            openOrbitClient();
            if (orbitClient == null) {
                return false;
            }

            //Open result files in control
            openDataSets();

            return true;
        } catch (Exception ex) {
            Message.printError("PointCloudChangeDataType", ex, "Error while open project");
            return false;
        }
    }

    /**
     * Open a project from task manager
     * @param orbitClient
     * @param projectFile
     * @return if the project is open from task manager
     */
    public boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File projectFile) {
        // Runs without dialogs and without initDetector, so detector panels and edit modes are
        // never set up. It also creates no folders: each expected directory and the parameters
        // file must already exist, or it returns false.
        try {
            //Create project
            this.projectFile = projectFile;

            //Check source file
            String sourceFile = getSourceFile(this.projectFile);
            if (!ManageProjectUtils.hasSourceFile(sourceFile)) {
                return false;
            }

            //Open source dataset
            pointCloudDataSet = orbitClient.openDataSet(sourceFile);
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)){
                return false;
            }

            //Create detector
            FeatureDetector automatedDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, "automated");
            // Unlike the interactive opens, no error dialog is shown here, only false.
            if (automatedDetector == null) {
                return false;
            }
            detector = new PointCloudChangeDetector(automatedDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("PointCloudChangeDataType", "Change detector : " + detector.getLabel());
            
            //Check extension directory
            File pointCloudFile = getPointCloudFile();
            File pointCloudDir = pointCloudFile.getParentFile();
            String extensionSubdir=ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, "point_cloud_change");
            // The extension directory is only resolved here, never created, so a project without
            // it is rejected.
            File extensionDir = new File(pointCloudDir, extensionSubdir);
            if (!ManageProjectUtils.hasSourceDirectory(extensionDir)) {
                return false;
            }
            this.extensionDirectory=extensionDir;
                        
            //Get project directory
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, this.projectFile, null);
            if ( !ManageProjectUtils.hasProjectDirectory(this.projectDirectory) ) {
                return false;
            }
            
            //Check input option of range-of-interest
            if (!rangeOfInterest.checkInputOption(this.projectFile, orbitClient, false, false,false)) {
                return false;
            }

            //Find analyze directory
            File analyzeDir = getAnalyzeDirectory();
            if (!ManageProjectUtils.hasAnalyzeDirectory(analyzeDir)) {
                return false;
            }

            //Check parameters directory and file of the project
            File parametersDir = getParametersDirectory();
            if (!PropertiesUtils.hasParametersDirectory(parametersDir)) {
                return false;
            }
            File parametersFile = getParametersFile(parametersDir);
            if (!PropertiesUtils.hasParametersFile(parametersFile)) {
                return false;
            }

            //Load project file
            loadProjectFile();

            Message.print("PointCloudChangeDataType", "Datatype is opened");
            return true;
        } catch (Exception ex) {
            Message.printError("PointCloudChangeDataType", ex, "Error while open project from task manager");
            return false;
        }
    }

    /**
     * get Source-dataset-file from opcc file
     * @param opccFile
     * @return 
     */
    public static String getSourceFile(File opccFile) {
        return ManageProjectUtils.getSourceFile(opccFile, PointCloudChangeDataType.TYPE, "point_cloud_change");
    }

    //-------------------------------------------------------------------------
    //Area-of-Interest
    
    /**
     * Area-directory for the project
     */
    private void createAreaDirectory(){
        // File.mkdir's result is ignored, so a failed create shows up only later, when files
        // inside are resolved. The same applies to the other create methods.
        File dir=getAreaDirectory();
        if(!dir.exists()){
            dir.mkdir();
        }    
    }
    
    /**
     * Area-directory for the project
     */
    public File getAreaDirectory(){
        return getAreaDirectory(getProjectDirectory());
    }    
    
    /**
     * Area-directory for current project
     * @param projectDir
     * @return
     */
    public static File getAreaDirectory(File projectDir){
        return AreasOfInterest.getAreaDirectory(projectDir);
    }

    //-------------------------------------------------------------------------
    //Point Cloud
    
    /**
     * Create point cloud directory
     */
    private void createPointCloudDirectory(){
        File dir=getPointCloudDirectory();
        if(!dir.exists()){
            dir.mkdir();
        }     
    }
    
    /**
     * Point-Cloud-directory for the project
     */
    public File getPointCloudDirectory(){
        return getPointCloudDirectory(getProjectDirectory());
    }
    
    /**
     * Point-Cloud-directory for the project
     * @param projectDir
     * @return
     */
    public static File getPointCloudDirectory(File projectDir){
        return PointCloudComponent.getPointCloudDirectory(projectDir);
    }
        
    //-------------------------------------------------------------------------
    //Analyze
    
    /**
     * analyze directory
     */
    private void createAnalyzeDirectory(){
        File dir=getAnalyzeDirectory();
        if(!dir.exists()){
            dir.mkdir();
        }         
    }
        
    /**
     * Analyze directory for the project
     * @return 
     */
    public File getAnalyzeDirectory(){
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }      
    
    //-------------------------------------------------------------------------
    //Parameters
    
    /**
     * Parameters-directory for the project
     */
    private void createParametersDirectory(){
        File dir=getParametersDirectory();
        if(!dir.exists()){
            dir.mkdir();
        }           
    }    
    
    /**
     * Parameters-directory for the project
     * @return 
     */
    public File getParametersDirectory(){
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }      
        
    /**
     * Get the parameters-file for the project 
     * @return
     */
    public File getParametersFile(){
        return getParametersFile(getParametersDirectory());
    }     
    
    /**
     * Get the parameters-file for the project 
     * @param parameterDir
     * @return
     */
    public static File getParametersFile(File parameterDir){
        return PropertiesUtils.getParametersFile(parameterDir);
    }           
           
       
    /**
     * Load parameters from userpath or project
     *
     * @param detector
     */
    private void loadParameters(PointCloudChangeDetector detector) {
        //Get property-file of project
        File parametersFile = getParametersFile();

        // A missing parameters file means a new project, so values come from the user data path.
        // An existing file always takes precedence.
        if (!parametersFile.exists()) {
            //Load parameter from user-path
            detector.setParameterListFromParametersInUserDataPath(parametersFile);           
        } else {
            //Load parameter from project directory
            detector.setParameterListFromParametersInProjectDirectory(parametersFile);
        }
    }
    
    //--------------------------------------------------------------------------
    //OPCC-ProjectFile
    
    /**
     * Init project file, create or load
     */
    private void initProjectFile() {
        // An existing opcc file is loaded, never overwritten. A new one is written with the source
        // dataset name and this type's NAME.
        if (!projectFile.exists()) {
            createProjectFile();
        } else {
            loadProjectFile();
        }
    }            

    /**
     * Get project file
     * @return 
     */
    public File getProjectFile() {
        return projectFile;
    }      
    
    /**
     * Create project file
     */
    private void createProjectFile() {
        rangeOfInterest.createProjectFile(projectFile, getPointCloudDataSetName(), null, PointCloudChangeDataType.NAME);
    }

    /**
     * Load project file
     */
    private void loadProjectFile() {
        rangeOfInterest.loadProjectFile(projectFile);
    }

    /**
     * Save project file
     * @param showErrorDialog
     */
    public void saveProjectFile(boolean showErrorDialog) {
        rangeOfInterest.saveProjectFile(projectFile, getPointCloudDataSetName(), null, PointCloudChangeDataType.NAME,showErrorDialog);
    }      
    
    //--------------------------------------------------------------------------

    /**
     * Get point cloud source dataset
     * @return
     */
    public I_DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }
    
    /**
     * Get CRS of PointCloudDataSet
     * @return coordinate reference system 
     * @throws Exception 
     */
    public String getPointCloudCRS() throws Exception{
        // Throws a NullPointerException when no source dataset is set. Exceptions from the dataset
        // description are passed on to the caller.
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     * Get source dataset name
     * @return
     */
    public String getPointCloudDataSetName() {
        return getPointCloudDataSet().getDataSetName();
    }

    /**
     * Get point cloud file
     * @return
     */
    public File getPointCloudFile() {
        // The dataset name is used as the path. For example, a name of "/data/scan.opc" gives
        // "/data" as the parent directory, beside which the extension directory is placed.
        return new File(getPointCloudDataSetName());
    }

    /**
     * Get current project directory
     * @return
     */
    public File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * Get recent file-name of the project
     * @return recent file-name
     */
    public String getRecentFileName(){
        // The recent entry is the project directory path, not the opcc file.
        return getProjectDirectory().getPath();
    }

    //--------------------------------------------------------------------------

    /**
     * Compare point-cloud file for comparison point-cloud
     * @param pointCloudDir
     * @return
     */
    public static File getComparePointCloudFile(File pointCloudDir) {
        return PointCloudComponent.getPointCloudFile(pointCloudDir);
    }

    /**
     * Compare point-cloud file for comparison point-cloud
     * @return
     */
    public File getComparePointCloudFile() {
        return getComparePointCloudFile(getPointCloudDirectory());
    }
    
    /**
     * Has a link to comparison point-cloud
     * 
     * @return 
     */
    public boolean hasLinkComparePointCloud(){
        return PointCloudComponent.hasLinkPointCloud(getComparePointCloudFile());       
    }    
    
    /**
     * Get name of comparison point-cloud
     * @return name (file-name of dataset)
     */
    public String getNameComparePointCloud() {
        return PointCloudComponent.getLinkPointCloudName(getComparePointCloudFile());     
    }

    /**
     * Get filename of comparison point-cloud
     * @return filename
     */
    public String getFileComparePointCloud() {
        return PointCloudComponent.getLinkPointCloudFile(getComparePointCloudFile());
    }

    /**
     * Has comparison point-cloud
     * @return
     */ 
    public boolean hasComparePointCloud() {
        // This checks only that the link file exists in the point-cloud directory, not that the
        // linked point cloud is still present.
        return getComparePointCloudFile().exists();        
    }

    /**
     * Remove comparison point-cloud
     */
    public void removeComparePointCloud(){
        PointCloudComponent.removePointCloud(getComparePointCloudFile());    
    } 

    /**
     * Add comparison point-cloud
     *
     * @param comparePointCloudFile
     *
     * @return error-message or null (ok)
     */
    public String addComparePointCloud(File comparePointCloudFile) {
        //Check point clouds
        String error=PointCloudComponent.checkPointCloud(orbitClient, getPointCloudFile(), comparePointCloudFile);
        // The new point cloud is checked before the existing link is removed, so a rejected file
        // leaves the current comparison point cloud in place.
        if( error!=null ){
            return error;
        }
        
        //Remove existing comparison point-cloud
        removeComparePointCloud();            

        //Create new  
        return PointCloudComponent.addPointCloud(getComparePointCloudFile(), comparePointCloudFile);
    }    

    //--------------------------------------------------------------------------
    /**
     * Set area for current project
     * 
     * @param areaDataSet Area delimitation dataset
     */
    public void setArea(I_DataSet areaDataSet) {
        rangeOfInterest.setAreaDelimitation(areaDataSet);
    }

    /**
     * Has area
     * @return
     */
    public boolean hasArea() {
        return rangeOfInterest.hasAreaDelimitation();
    }

    /**
     * Get spatial area from range-of-interest
     * @return
     */
    public SpatialArea getSpatialArea() {
        return rangeOfInterest.getSpatialAreaDelimitation();        
    }    
    
    /**
     * Get CRS of range-of-interest
     * @return
     */
    public String getAreaCRS() {
        return rangeOfInterest.getAreaDelimitationCRS();
    }    

    /**
     * Get area
     * @return area delimitation of the range-of-interest
     */
    public String getArea() {
        return rangeOfInterest.getAreaDelimitation();
    }

    //--------------------------------------------------------------------------

    /**
     * Has detected file
     * @param projectFile
     * @return
     */
    public static boolean hasDetectedFileWithProjectFile(File projectFile) {
        // The project directory is taken as the opcc file's parent. Since no detector instance
        // exists here, the fixed point-cloud-change feature type is used.
        File projectDirectory=projectFile.getParentFile();
        File analyzeDirectory=ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
        return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE, analyzeDirectory);
    }
        
    /**
     * Has detected file
     * @return
     */
    public boolean hasDetectedFile() {
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }
        
    /**
     * Get number of detected objects
     * @return number of detected objects as text
     */
    public String getNumberOfDetectedObjects() {
        // This uses the orbitClient field, which is null if openOrbitClient failed or never ran
        // (the task-manager path).
        return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), null);
    }

}
