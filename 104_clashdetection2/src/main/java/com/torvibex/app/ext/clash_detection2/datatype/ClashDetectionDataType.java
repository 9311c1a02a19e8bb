package com.torvibex.app.ext.clash_detection2.datatype;

import com.torvibex.app.ext.clash_detection2.control.ControlPanel;
import com.torvibex.app.ext.clash_detection2.control.ShapeManager;
import com.torvibex.app.ext.clash_detection2.model.ClashDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.shapes.ShapeController;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JSlider;

/**
 * <p/> Manage an opened OCD project
 */
public final class ClashDetectionDataType implements DetectorParameterExtListener {
    /** Name of the OCD's data type */
    public static final String TYPE = "ocd";
    /** Name of the OCD extension */
    public static final String NAME = "Orbit Clash Detection";
    /** Name of the OCD extension */
    public static final String USERNAME = "Clash Detection";
    /** Name of the extension Directory */
    public static final String DIRECTORY = "clash_detection";

    /** Tag used in the log messages */
    private static final String TAG = "ClashDetectionDataType";

    // the control panel where everything happens
    private ControlPanel controlPanel;


    /**
     * Assigned only in the constructor; the path state and project-file loading and saving all go
     * through this object.
     */
    private RangeOfInterest rangeOfInterest;


    /** the client to open datasets */
    private I_OrbitClient orbitClient;

    /** the clash detector */
    private ClashDetector clashDetector;

    /** the point cloud associate with the project */
    private I_DataSet pointCloudDataSet;

    /** A shape parameters manager */
    private ShapeManager shapeManager;

    // file of the shape (shape is stored in a shape file)
    private File shapeFile;

    // the *.ocd project file
    private File projectFile;

    // the directory of the extension : "clash_detection" in OrbitSystem
    private File extensionDirectory;

    // directory of the project: the name of the *.ocd file
    private File projectDirectory;

    /**
     * Constructor
     * @param controlPanel the view
     */
    public ClashDetectionDataType(ControlPanel controlPanel) {
        // The RangeOfInterest is built once from the panel's component and is only assigned here,
        // so every project opened through this object shares it; it holds the path and does all
        // reads and writes of the .ocd project file.
        this.controlPanel = controlPanel;
        this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent());
    }

    /**
     * Get the extension directory
     * @return the directory
     */
    public File getExtensionDirectory(){
        return controlPanel.getExtensionDirectory();
    }

    /**
     * Get the clash detector
     * @return the clash detector
     */
    public ClashDetector getDetector(){
        return clashDetector;
    }

    /**
     * Get the feature type of the clash detector
     * @return the feature type
     */
    public String getFeatureType(){
        // Valid only while a project is open: clashDetector is null before openProject succeeds
        // and after closeProject, and many methods here, including the parameter listener, go
        // through this call.
        return clashDetector.getFeatureType();
    }

    /**
     * Get the shape parameter manager
     * @return the shape parameter manager
     */
    public ShapeManager getShapeManager(){
        return shapeManager;
    }


    /**
     * Open the client to open data sets
     */
    private void openOrbitClient(){
        // A failure is logged and orbitClient is cleared, so both openProject overloads return
        // false; closeProject checks it for null.
        try {
            orbitClient  = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception e) {
            Message.printError(TAG, e, "Error while open orbit client");
            orbitClient = null;
        }
    }

    /**
     * Give the path of the ocd file from a path of an other ocd file
     * @param path the path of an ocd file
     * @return a file
     */
    public static File getPathOcdFile(String path){
        return ManageProjectUtils.getPathFile(path, TYPE);
    }

    /**
     * Check that the given file is the current ocd file
     * @param ocdFile the path of an ocd file
     * @return true if the file is the current ocd file
     */
    public boolean sameOcdFile(File ocdFile){
        return ManageProjectUtils.sameProjectFile(projectFile, ocdFile);
    }

    /**
     * Check if the current ocd is open
     * @param ocdFile the file of an ocd file
     * @return true if the ocd is open
     */
    public boolean isOcdFileOpen(File ocdFile){
        return ManageProjectUtils.isProjectFileOpen(projectFile, ocdFile);
    }

    /**
     * Get the name of the current ocd file
     * @return the name of the clash detection project
     */
    public String getNameProject(){
        return ManageProjectUtils.getNameProject(projectFile);
    }

    /***
     * Get the list of the project file in the directory clash_detection extension of the point cloud directory
     * @param pathPointCloud the path of the point Cloud opened in ORbitSytem
     * @return the list of project file associate to the point cloud
     */
    public static ArrayList<OpenProject> getOcdFiles(String pathPointCloud) {
        return ManageProjectUtils.getProjectFiles(pathPointCloud, DIRECTORY, TYPE);
    }

    /**
     * Get the current ocd file
     * @return the file of the current ocd file
     */
    public File getOCDFile(){
        return getOCDFile(getProjectDirectory());
    }

    /**
     * Get the ocd file associate with the ocd directory
     * @param ocdDir ocd directory
     * @return the file of the ocd file
     */
    public static File getOCDFile(File ocdDir) {
        return ManageProjectUtils.getProjectFile(ocdDir, ClashDetectionDataType.TYPE);
    }


    /**
     * Apply the clash detector properties to the given clash detector
     * @param properties the properties
     * @param detector the clash detector
     * @param listener the knowledge parameter listener
     * @return true if succeeded
     */
    private static boolean applyDetectorProperties(DataKey properties, ClashDetector detector, IParameterListener listener){
        DataKey[] detectorsProperties;

        detectorsProperties = PropertiesUtils.getDetectorsProperties(properties);
        // The only failure reported is a missing detectors-properties block; callers turn false
        // into the no-parameters dialog.
        if(detectorsProperties == null){
            Message.printWarning(TAG, "No detectors-properties found");
            return false;
        }

        // Order matters: the parameter list must exist before edit modes are set on it and before
        // it is sorted, and panels are created last so they reflect both the edit modes and the
        // sorted order.
        detector.createParameterListFromDetector();
        DataKey detectorProperties = PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());
        ArrayList<String> editableParameterList = PropertiesUtils.getEditableParametersList(detectorProperties);
        detector.setEditModes(listener, editableParameterList);
        detector.sortParameterList(editableParameterList);
        detector.createPanels();

        return true;
    }

    /**
     * Set the shape to a new position along the path
     * @param position the new position of the shape
     */
    public void setNewShapePosition(int position){
        controlPanel.setNewShapePosition(position, false);
    }

    /**
     * Close all the clash detection dataset
     */
    public void closeDataSets() {
        // Uses the control panel's client, not the orbitClient field. It calls getFeatureType, so
        // it needs a live clashDetector and must run before closeProject clears it.
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), clashDetector.getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Open all the clash detection dataset
     */
    public void openDataSets() {
        // Datasets are opened through the control panel's client; the orbitClient field opened in
        // openOrbitClient is used instead by getNumberOfDetectedObjects.
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), clashDetector.getFeatureType(), getAnalyzeDirectory());

        // activate the main dataset
        I_DataSet ds = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(), clashDetector.getFeatureType(), getAnalyzeDirectory());
        // After opening, the main dataset of the analyze directory is made the active entry in the
        // panel's dataset list.
        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), ds);
    }

    /**
     * close the OCD project
     */
    public void closeProject() {
        // close the dataset of the clash detector that are opened
        closeDataSets();
        // Precondition: a project was opened, since clashDetector and shapeManager are used here
        // without null checks. Datasets are closed before clashDetector is cleared because
        // closeDataSets reads its feature type.
        shapeManager.close();

        // close the clash detector
        clashDetector = null;

        // close current dataset
        pointCloudDataSet = null;

        // close the orbit client
        try {
            if(orbitClient != null) {
                orbitClient.close();
            }
        } catch (Exception e) {
            // A close failure is only logged so the directory release and listener removal below
            // still run.
            Message.printError(TAG, e, "Error while close orbit client");
        }

        // release the project directory (not used by the detector anymore)
        DetectionUtils.releaseDirectory(getProjectDirectory());

        // projectDirectory is not cleared, so getProjectDirectory and the getters built on it keep
        // returning the closed project's paths.
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
    }

    /**
     * Open an ocd project from an point cloud opened in ORBitSystem
     * @param pointCloudDataSet : the opened dataset of the point cloud
     * @param listener knowledge parameter listener
     * @param checkRemoveOption true if an option is add in the file choose dialog
     * @return true is success
     */
    public boolean openProject(I_DataSet pointCloudDataSet, IParameterListener listener, boolean checkRemoveOption){
        // check the point cloud dataset
        if(pointCloudDataSet == null){
            // Past this check the dataset is stored before anything else because getPointCloudFile
            // derives the file from the dataset name.
            Message.printError(TAG, "Point Cloud dataset is 'null'");
            return false;
        }

        // save dataset
        this.pointCloudDataSet = pointCloudDataSet;

        // save pointcloudfile
        File pointCloudFile = getPointCloudFile();

        // check if point cloud file exists
        if(!pointCloudFile.exists()){
            Message.printError(TAG, "Point Cloud dataset not exists");
            return false;
        }

        // get the feature detector and create the clash detector
        FeatureDetector featureDetector;

        featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_CLASH_DETECTION, "automated");
        if(featureDetector == null){
            // This and the next two failures show a dialog to the user; the task-manager path
            // returns false silently in the same cases.
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            return false;
        }

        // create clash detector
        clashDetector = new ClashDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
        Message.print(TAG, "Clash detector : " + clashDetector.getLabel());

        // read the properties and apply them
        boolean ok = applyDetectorProperties(controlPanel.getProperties(), clashDetector , listener);
        if(!ok){
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            return false;
        }

        // create directories
        Message.print(TAG, "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

        // The extension directory sits next to the point cloud file; null means the helper already
        // reported the problem.
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, DIRECTORY, ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
        if(extensionDirectory == null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(extensionDirectory);

        // checkRemoveOption is handed to the project-directory helper, which decides the directory
        // to use; null means no directory was chosen or created.
        projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, checkRemoveOption, ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
        if(projectDirectory == null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(projectDirectory);

        // These four need projectDirectory already set, since each path is derived from
        // getProjectDirectory. Each uses File.mkdir, which creates only the last level and leaves
        // the result unchecked.
        createTrajectDirectory();
        createShapeDirectory();
        createAnalyzeDirectory();
        createParametersDirectory();

        // load and set the parameters
        loadDetectorParameters(clashDetector);

        // init the ocd file
        projectFile = getOCDFile();
        // Detector parameters are loaded before this and projectFile is derived from the project
        // directory just above. A new project gets a fresh .ocd file; an existing one is loaded
        // into rangeOfInterest.
        initProjectFile();



        // open the orbit client to open data sets
        openOrbitClient();

        // open the data sets
        openDataSets();

        // create the ShapeParameterManager
        shapeManager = new ShapeManager(this);
        // Checked once shapeManager exists, because closeProject uses it without a null check.
        if(orbitClient == null) {
            return false;
        }

        // activate the OCD listener, to be notified when a detector parameter has been changed
        DetectorParameterExtUpdater.addDetectorParameterListener(this);

        // The parameter listener is registered only after shapeManager exists, because
        // detectorParameterExtChanged dereferences shapeManager.
        return true;
    }



    /**
     * Open an ocd project from a business manager
     * @param ocdDirectory the ocd directory
     * @param pointCloudDataSet the name of the point cloud dataset
     * @param knowledgeParameterListener the knowledge parameter listener
     * @return true if succeeded
     */
    public boolean openProject(File ocdDirectory, String pointCloudDataSet, IParameterListener knowledgeParameterListener) {
        // Same sequence as the point-cloud overload, but every exception from the steps below is
        // logged and turned into false.
        try {
            Message.print(TAG, "Open project with source file '" + pointCloudDataSet + "'");

            // check the point cloud dataset
            I_DataSet ds;

            // The source name is resolved into an opened dataset through the panel's client and
            // dataset list; null means it could not be resolved and the helper reported it.
            ds = ManageProjectUtils.checkSourceResource(pointCloudDataSet, controlPanel.getOrbitClient(), controlPanel.getDataSetList(), ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            if(ds == null){
                return false;
            }
            this.pointCloudDataSet = ds;

            // get the feature detector and create the clash detector
            FeatureDetector featureDetector;

            featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_CLASH_DETECTION, "automated");
            if(featureDetector == null){
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return false;
            }

            // create clash detector
            clashDetector = new ClashDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print(TAG, "Clash detector : " + clashDetector.getLabel());

            // read the properties and apply them
            boolean ok = applyDetectorProperties(controlPanel.getProperties(), clashDetector , knowledgeParameterListener);
            if(!ok){
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return false;
            }

            // get the directories
            File pointCloudFile = getPointCloudFile();
            Message.print(TAG, "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

            // Unlike the other overload this looks up existing directories rather than creating
            // the extension directory or choosing a project directory; ocdDirectory selects which
            // project is used.
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, DIRECTORY, ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            if(extensionDirectory == null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);

            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, ocdDirectory, ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
            if(projectDirectory == null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(projectDirectory);

            createTrajectDirectory();
            createShapeDirectory();
            createAnalyzeDirectory();
            createParametersDirectory();

            // load and set the parameters
            loadDetectorParameters(clashDetector);

            // init the ocd file
            projectFile = getOCDFile();
            initProjectFile();



            // open the orbitclient to open data sets
            openOrbitClient();

            // open the data sets
            openDataSets();

            // create the ShapeParameterManager
            shapeManager = new ShapeManager(this);
            // Checked once shapeManager exists, because closeProject uses it without a null check.
            if(orbitClient == null) {
                return false;
            }

            // activate the OCD listener, to be notified when a detector parameter has been changed
            DetectorParameterExtUpdater.addDetectorParameterListener(this);


            return true;
        } catch (Exception e) {
            Message.printError(TAG, e, "Error while open project");
            return false;
        }
    }

    /**
     * Open a project from an ocd file opened in OrbitSystem
     * @param client the system client
     * @param ocdFile the ocd file
     * @return true is succeed
     */
    public boolean openProjectFromTaskManager(final I_OrbitClient client, final File ocdFile) {
        try {


            // get the project file
            this.projectFile = ocdFile;

            String pointCloudDatasetName;

            // projectFile is assigned just above because both the source-name lookup here and the
            // project-directory lookup below resolve from it.
            pointCloudDatasetName = getSourceFile(projectFile);
            if(!ManageProjectUtils.hasSourceFile(pointCloudDatasetName)){
                return false;
            }

            // check that the dataset name is correct, open the dataset
            pointCloudDataSet = client.openDataSet(pointCloudDatasetName);
            if(!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)){
                return false;
            }

            // get the feature detector and create the clash detector
            FeatureDetector featureDetector;

            // No dialog on failure in this path; the caller only receives false.
            featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_CLASH_DETECTION, "automated");
            if(featureDetector == null){
                return false;
            }

            // create clash detector
            clashDetector = new ClashDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print(TAG, "Clash detector : " + clashDetector.getLabel());

            // save the extension directory
            File pointCloudFile = getPointCloudFile();
            // The extension directory name is derived from the point cloud file and looked up
            // beside it; it is only checked here, never created.
            File pointCloudDirectory = pointCloudFile.getParentFile();
            String extensionDirectoryName = ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, DIRECTORY);
            File myExtensions_directory = new File(pointCloudDirectory, extensionDirectoryName);

            // check that the extensions_directory exists
            if(!ManageProjectUtils.hasSourceDirectory(myExtensions_directory)){
                return false;
            }
            extensionDirectory = myExtensions_directory;


            // save the project directory
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, projectFile, null);
            if(!ManageProjectUtils.hasProjectDirectory(projectDirectory)){
                return false;
            }

            // RangeOfInterest
            if(!rangeOfInterest.checkInputOption(projectFile, client, false, false, false)){
                return false;
            }

            // shapefile
            File shapeDirectory;

            // check that the shape directory exists
            shapeDirectory = getShapeDirectory();
            if(!ShapeController.hasShapeDirectory(shapeDirectory)){
                return false;
            }

            File shape_file;

            // check that the shape file exists
            shape_file = ShapeController.getShapeFile(shapeDirectory);
            if(!ShapeController.hasShapeFile(shape_file)){
                return false;
            }

            // check that the shapefile has datasets
            I_DataSet shapeDataSet;

            // open the shape dataset
            shapeDataSet = client.openDataSet(shape_file.getPath());
            // The shape dataset is opened only to confirm it is readable; shapeFile is set only
            // after that check passes, so it is never left pointing at an unreadable file.
            if(!ShapeController.canOpenShapeDataSet(shapeDataSet)){
                return false;
            }
            this.shapeFile = shape_file;

            // check parameterfile for detection
            if(!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())){
                return false;
            }

            // check that parameter directory
            File parameterDirectory = getParametersDirectory();
            if(!PropertiesUtils.hasParametersDirectory(parameterDirectory)){
                return false;
            }

            // check that the parameter file exists
            File parameterFile = getParametersFile(parameterDirectory);
            // Only the presence of the parameter file is checked here; in this path the detector
            // gets neither applyDetectorProperties nor loadDetectorParameters.
            if(!PropertiesUtils.hasParametersFile(parameterFile)){
                return false;
            }


            // init the ocd file
            loadProjectFile();

            // create the ShapeParameterManager
            shapeManager = new ShapeManager(this);

            // This path only loads an existing project file and never creates one. It uses the
            // passed-in client, so it opens no own orbit client, no detection datasets and
            // registers no parameter listener.
            Message.print(TAG, "Datatype is opened");
            return true;
        } catch (Exception e) {
            Message.printError(TAG, e, "Error while open project from task manager");
            return false;
        }
    }


    /**
     * Get the point cloud name from the ocd file
     * @param ocdFile an ocs file
     * @return the name of the point cloud opened
     */
    public static String getSourceFile(File ocdFile) {
        return ManageProjectUtils.getSourceFile(ocdFile, TYPE, DIRECTORY);
    }



    /**
     * Check that the trajectdirectory of the project exists, else, create this directory
     */
    private void createTrajectDirectory(){
        // File.mkdir creates only this last level, so the project directory must already exist; a
        // failed mkdir is not detected here.
        File trajectdirectory = getTrajectDirectory();
        if(!trajectdirectory.exists()){
            trajectdirectory.mkdir();
        }
    }

    /**
     * Get the traject directory of the current project
     * @return traject directory
     */
    public File getTrajectDirectory() {
        return getTrajectDirectory(getProjectDirectory());
    }

    /**
     * Get the traject directory for the ocd directory
     * @param OCDDir ocd directory
     * @return the trajectdirectory of the ocd directory
     */
    public static File getTrajectDirectory(File OCDDir) {
        return PathController.getTrajectDirectory(OCDDir);
    }

    /**
     * Check that the shapedirectory of the project exists, else, create this directory
     */
    private void createShapeDirectory(){
        File shapeDirectory = getShapeDirectory();
        if(!shapeDirectory.exists()){
            shapeDirectory.mkdir();
        }
    }

    /**
     * Get the shape directory of the current project
     * @return shape directory
     */
    public File getShapeDirectory() {
        return getShapeDirectory(getProjectDirectory());
    }

    /**
     * Get the shape directory for the ocd directory
     * @param OCDDir ocd directory
     * @return the shapedirectory of the ocd directory
     */
    public static File getShapeDirectory(File OCDDir) {
        return ShapeController.getShapeDirectory(OCDDir);
    }



    /**
     * Check that the analyze_data directory of the project exists, else, create this directory
     */
    private void createAnalyzeDirectory(){
        File analyzedirectory = getAnalyzeDirectory();
        if(!analyzedirectory.exists()){
            analyzedirectory.mkdir();
        }
    }

    /**
     * Get the analyze_data directory of the current project
     * @return analyze_data directory
     */
    public File getAnalyzeDirectory(){
        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }


    /**
     * Check that the parameters directory of the project exists, else, create this directory
     */
    private void createParametersDirectory(){
        File parameterdirectory = getParametersDirectory();
        if(!parameterdirectory.exists()){
            parameterdirectory.mkdir();
        }
    }

    /**
     * Get the parameters directory of the current project
     * @return parameters directory
     */
    public File getParametersDirectory(){
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }

    /**
     * Get the parameters file of the current project
     * @return parameters file
     */
    public File getParametersFile(){
        return getParametersFile(getParametersDirectory());
    }

    /**
     * Get the parameters file of the parameterdir directory
     * @param parameterdir parameter directory
     * @return the parameters file of a parameter directory
     */
    public static File getParametersFile(File parameterdir){
        return PropertiesUtils.getParametersFile(parameterdir);
    }

    /**
     * Load the parameters of the detector that will be used for detection
     */
    private void loadDetectorParameters(ClashDetector detector) {
        // get the parameters file in the project directory
        File ParameterFile = getParametersFile();

        // check that the parameter file exists in the project directory
        if(!ParameterFile.exists()){
            // set the parameters from the userdatapath
            detector.setParameterListFromParametersInUserDataPath(ParameterFile);
        }else{
            // set the parameters from the parameter file in project directory
            detector.setParameterListFromParametersInProjectDirectory(ParameterFile);
        }

    }

    /**
     * Check that the project files exists, else create the file
     */
    private void initProjectFile() {
        // Existence decides the branch: a missing file is created from the current dataset name
        // and NAME, an existing one is loaded into rangeOfInterest, never overwritten.
        if(!projectFile.exists()) {
            createProjectFile();
        }else{
            loadProjectFile();
        }
    }

    /**
     * Get the current project file
     * @return the file of the project
     */
    public File getProjectFile(){
        return projectFile;
    }

    /**
     * Create a project file
     */
    private void createProjectFile() {
        // Writes the point cloud dataset name and NAME into the new project file, so
        // pointCloudDataSet must already be set.
        rangeOfInterest.createProjectFile(projectFile, getPointCloudDataSetName(), null, NAME);


    }

    /**
     * Load the project file
     */
    private void loadProjectFile() {
        rangeOfInterest.loadProjectFile(projectFile);
    }

    /**
     * Save the project file
     * @param saveTraject flag passed on when saving the project file
     */
    public void saveProjectFile(boolean saveTraject){
        // Rewrites the project file with the current dataset name; saveTraject is passed through
        // unchanged.
        rangeOfInterest.saveProjectFile(projectFile, getPointCloudDataSetName(), null, NAME , saveTraject);

    }

    /**
     * Get the point cloud dataset of the ocd project
     * @return the point cloud dataset
     */
    public I_DataSet getPointCloudDataSet(){
        return pointCloudDataSet;
    }

    /**
     * Get the crs of the point cloud dataset of the ocd project
     * @return the crs of the point cloud dataset
     * @throws Exception issue where get the crs of the point cloud dataset
     */
    public String getPointCloudCRS() throws Exception {
        // Throws if no point cloud dataset is set or its description cannot be read.
        return pointCloudDataSet.getDataSetDescription().getCRS();
    }

    /**
     * Get the point cloud dataset name of the ocd project
     * @return the name of the point cloud dataset
     */
    public String getPointCloudDataSetName(){
        return getPointCloudDataSet().getDataSetName();
    }

    /**
     * Get the point cloud dataset file of the ocd project
     * @return the file of the point cloud dataset
     */
    public File getPointCloudFile(){
        // The dataset name is taken as a file path; open and directory steps rely on getParentFile
        // of this file.
        return new File(getPointCloudDataSetName());
    }


    /**
     * Get the project directory ie the ocd directory : ...myPointCloudDataSet.laz.clash_detection/FILENAME.ocd
     * @return the ocd directory
     */
    public File getProjectDirectory() {
        return projectDirectory;
    }

    /**
     * Get the path of the project directory
     * @return the path of the project directory
     */
    public String getRecentFileName(){
        // Returns the project directory path, not the .ocd file path.
        return getProjectDirectory().getPath();
    }


    /**
     * Set a new traject
     * @param dsPath : the path of the traject opened in OrbitSystem
     * @param slider component to go along the path
     * @param flipped true if the direction of the point cloud is inverted to the path
     */
    public void setTraject(I_DataSet dsPath, JSlider slider, boolean flipped){
        // Order matters: the path is set first, the metric lines are built from it, and the
        // reference frame at index 0 needs that list. Any exception is logged and the slider is
        // left as it was.
        try {
            // set the traject
            rangeOfInterest.setPath(dsPath, flipped);

            // create the metric line
            shapeManager.createMetricLineList();


            // create the reference frame at a position of the metric line
            shapeManager.createReferenceFrameWithIndex(0);


            // change element to the slider ( to go along the path)
            slider.setMinimum(0);
            // The slider range is 0 to the metric line count inclusive, e.g. 120 metric lines give
            // 0 to 120.
            slider.setMaximum(shapeManager.getNumberOfMetricLines());

            // Resetting to 0 matches the reference frame created at index 0 above.
            slider.setValue(0);

        } catch (Exception e) {
            Message.printError(TAG, e, "Error while set traject");
        }
    }

    /**
     * Create the reference frame at a position onj the metriclines from a position (index) of the list
     * @param index : a position along the path
     */
    public void createReferenceFrameWithIndex(int index){
        shapeManager.createReferenceFrameWithIndex(index);
    }

    /**
     * Create the reference frame at a position onj the metriclines of the given position along the path
     * @param position : a position along the path
     */
    public void createReferenceFrameWithPosition(double position){
        shapeManager.createReferenceFrameWithPosition(position);
    }

    /**
     * Set the new path position = the new position along the path
     */
    public void setNewPathPosition(){
        shapeManager.setNewPathPosition();
    }


    /**
     * Check if the shapemanager has a reference frame
     * @return true if the shapemanager has a reference frame
     */
    public boolean hasReferenceFrame(){
        return shapeManager.hasReferenceFrame();
    }

    /**
     * Get the traject file of the ocd directory
     * @return the traject file, if exists, null else
     */
    public File getTrajectFile(){
        File trajectDir = getTrajectDirectory();
        // Returns null when the traject directory is missing; otherwise the path file lookup is
        // left to PathController.
        if(!PathController.hasTrajectDirectory(trajectDir)){
            return null;
        }
        return PathController.getPathFile(trajectDir);
    }

    /**
     * Check if the ocd directory has an associate traject
     * @return true if the project has an associate traject
     */
    public boolean hasTraject(){
        return rangeOfInterest.hasPath();
    }

    /**
     * Get the name of the traject dataset of the project
     * @return the name of the traject dataset of the project
     */
    public String getTraject(){
        return rangeOfInterest.getPath();
    }

    /**
     * Get a spatial line of the traject
     * @return the SpatialLine
     */
    public SpatialLine getTrajectLine(){
        return rangeOfInterest.getPathLine();
    }

    /**
     * Get the crs of the traject
     * @return the crs of the traject
     */
    public String getTrajectCRS(){
        return rangeOfInterest.getPathCRS();
    }

    /**
     * Get the position of the shape on the path
     * @return position on the path
     */
    public Coord2dDouble getPositionOnPath(){
        return ShapeParameters.getPositionOnPath(shapeFile);
    }

    /**
     * Set the position of the shape on the path and change the selected shape
     * @param new_position : the new position on the path
     */
    public void setPositionOnPath(Coord2dDouble new_position){
        // The position is written into the shape file first, then the selected shape is rebuilt
        // from that file so the display matches what was stored.
        ShapeParameters.setPositionOnPath(shapeFile, new_position);

        // refresh the shape
        shapeManager.refreshSelectedShape(shapeFile);
    }

    /**
     * Get the shape Shapefile of the current project
     * @return the shape file
     */
    public File getShapeFile(){
        return shapeFile;
    }

    /**
     * Set the shape file
     */
    public void setShapeFile() {

        // get the shapedirectory of the project
        File shapeDirectory = ShapeController.getShapeDirectory(getProjectDirectory());

        // check if the shape file exists in the shape directory
        File shape_file = ShapeController.getShapeFile(shapeDirectory);
        // shapeFile becomes null when no shape file is found, which makes hasShape false;
        // setSelectedShapes below is called with null in that case.
        if(ShapeController.hasShapeFile(shape_file)){
            this.shapeFile = shape_file;
        }else{
            this.shapeFile = null;
        }

        // set selected shape
        shapeManager.setSelectedShapes(shapeFile);
    }

    /**
     * Refresh the shape, if the shape is changed
     * @param sliceDrawingChange : true if the shape has been modified by drawing in a viewer
     */
    public void refreshShapeFile(boolean sliceDrawingChange) {

        // if the slide has been modified, refresh the position
        if(sliceDrawingChange){
            // A drawing change only updates the already selected shape from the file; otherwise
            // the selection is cleared and rebuilt, and the panel's components re-enabled.
            this.shapeManager.refreshSelectedShape(shapeFile);

        }else {
            // else, clear the shape manager and set new selected shapes
            this.shapeManager.clearSelectedShape();
            this.shapeManager.setSelectedShapes(shapeFile);
            this.controlPanel.enabledComponents();

        }
    }

    /**
     * Add a saved shape file to the shape directory
     * @param savedShapeFile the shape file to save in the shape directory
     */
    public void saveShapeFile(File savedShapeFile){

        // get the shapedirectory of the project
        File shapeDirectory = ShapeController.getShapeDirectory(getProjectDirectory());

        // delete the old shape file
        ShapeController.deleteShapeFile(shapeDirectory);

        // save the new shape file
        ShapeController.saveShapeFile(shapeDirectory, savedShapeFile);

        // set shape files
        setShapeFile();
    }

    /**
     * Check if the project has a shapefile
     * @return true if a shape file is associate with the project
     */
    public boolean hasShape(){
        // shapeFile is null until a shape is found by setShapeFile or the task-manager open, and
        // after setShapeFile finds none.
        if(shapeFile == null){
            return false;
        }
        return true;
    }

    /**
     * Check if the shape manager has visible shapes
     * @return true if the shapemanager has visible shapes
     */
    public boolean hasVisibleShapes(){
        return shapeManager.hasVisibleShapes();
    }

    /**
     * Get the OverlayDrawObject list of the slice
     * @return the slice
     */
    public ArrayList<OverlayDrawObject> getSliceShape(){
        return shapeManager.getSliceShape();
    }

    /**
     * Get the OverlayDrawObject list of the boxes
     * @return the boxes
     */
    public ArrayList<OverlayDrawObject> getOverlayShapes(){
        return shapeManager.getOverlayShapes();
    }

    /**
     * Get the slice OverlayDrawObject point
     * @return the OverlayDrawObject point
     */
    public OverlayDrawObject getOverlayPoint(){
        return shapeManager.getOverlayPoint();
    }

    /**
     * Get the principal direction of the slice
     * @param crs the crs of the point cloud
     * @return the normal direction of the slice
     */
    public OPoint3D getSliceNormalDirection(String crs){
        return shapeManager.getSliceNormalDirection(crs);
    }

    /**
     * Get a point inside the shape
     * @param crs the crs of the points destination
     * @return a point inside the shape
     */
    public OPoint3D getCenterPointInsideTheShape(String crs){
        return shapeManager.getCenterPointInsideTheShape(crs);
    }

    /**
     * If the view is a 3D view, set the position of the view to follow the shape. The position of the shape (and the viewer) is not changed.
     * If the view is a 2D view, set the origin of the view to follow the shape.
     */
    public void updateViewPosition(ControlPanel controlPanel){
        // The controlPanel parameter is used here rather than the field.
        if(controlPanel.getDesktop().isView3D()){
            // get the viewer
            Viewer viewer;
            // The GL viewer is preferred when the desktop is in GL mode; otherwise the plain 3D
            // viewer is used.
            if(controlPanel.getDesktop().isViewGL()){
                viewer = controlPanel.getViewerComponentGL().getViewer();
            }else{
                viewer = controlPanel.getViewerComponent3D().getViewer();
            }
            // set the new position of the view = position - slice_point
            if(viewer != null){
                // get the difference point between the slice center and the center point of the boxes
                String crs_viewer = viewer.getViewCRS();
                // The difference point is expressed in the viewer's CRS so it can be added
                // directly to the view position.
                OPoint3D difference_point = shapeManager.getDifferencePoint(crs_viewer);

                // change the position
                if(difference_point != null) {

                    // The view is shifted by the shape's offset, e.g. a view at (100, 200, 10)
                    // with a difference of (5, -3, 0) moves to (105, 197, 10). A null difference
                    // leaves the view unchanged.
                    OPoint3D new_position = viewer.getViewPosition().add(difference_point);
                    viewer.setViewPosition(crs_viewer, new_position);
                }
            }



        } else{
            //  2D
            // get the view component
            I_ViewportComponent view2dmanager = controlPanel.getViewportComponent2D();
            // In 2D the view is recentred on the box centre instead of shifted, and nothing
            // happens without a 2D viewport.
            if(view2dmanager != null){

                // get the view definition
                ViewDefinition view_definition = view2dmanager.getViewDefinition();

                // get the CRS of the box
                String crs = view_definition.getCRS();

                // get the center point of the boxes
                OPoint3D center_point = shapeManager.getCenterPoint(crs);

                // change the position = the center point of the boxes
                if(center_point != null) {

                    // Only x and y go into the origin; the centre's z is ignored in 2D.
                    double x = center_point.getX();
                    double y = center_point.getY();
                    view_definition.setOrigin(x, y);

                    // The changed definition is set back on the viewport so the new origin takes
                    // effect.
                    view2dmanager.getViewport().setViewDefinition(view_definition);
                }

            }
        }

    }


    /**
     * Check ift a Ocd directory has detected file in the analyze directory
     * @param projectFile the project file whose directory is checked
     * @return true id the analyze directory of the current project has detected file
     */
    public static boolean hasDetectedFileWithProjectFile(File projectFile){
        // Works without an open project: the analyze directory is derived from the .ocd file's
        // parent and the fixed clash-detection feature type is used, since no detector instance
        // exists.
        File ocddirectory = projectFile.getParentFile();
        File analyze_directory = ManageProjectUtils.getAnalyzeDirectory(ocddirectory);
        return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_CLASH_DETECTION, analyze_directory);
    }

    /**
     * Check ift a project has detected file in the analyze directory
     * @return true id the analyze directory of the current project has detected file
     */
    public boolean hasDetectedFile(){
        // Instance variant: uses the open detector's feature type and the current project's
        // analyze directory.
        return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
    }

    /**
     * Get the total number of clashes for a feature type
     * @param feature_type : the featuretype of the clash detection program
     * @return the number of detected objects in the analyze directory
     */
    public String getNumberOfDetectedObjects(String feature_type){

        // get the label array
        String[] label_array = new String[]{FeatureAttributes.TYPE,feature_type};

        // Counts with the orbitClient field, which is only set by openOrbitClient in the two
        // openProject overloads. The label array pairs FeatureAttributes.TYPE with the caller's
        // feature_type, while getFeatureType selects the dataset set.
        return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), getAnalyzeDirectory(), label_array);
    }

    /**
     * True only if the main selection file of the current analyze directory exists on disk.
     */
    public boolean hasMainOpsFile(){
        return getMainOpsFile().exists();
    }

    public File getMainOpsFile(){
        return MultisetReadAdvanced.getProjectMainSelectionFile(getAnalyzeDirectory(), false);
    }

    /**
     * Update the shape manager if the shape flags are modified by a detector listener
     * @param detectorType : the type of detector associate with the parameter changed
     * @param parameterName : the name of the parameter that has changed
     */
    @Override
    public void detectorParameterExtChanged(String detectorType, String parameterName) {
        // set the selected shape with the new selection boolean
        if(detectorType.equals(getFeatureType())){
            // the listener is from the detector of this project

            // four distinct parameters that could be changed : all_hits flag, near_hits flags, watch_list flags and cut_bottom
            if(parameterName.equals("clashdetector.flag_all_hits")){
                // get the new selected shapes
                shapeManager.setSelectedShapes(shapeFile);
                // Notifications for other detector types and parameters not named here are
                // ignored. Each selection-flag or margin change rebuilds the selected shapes from
                // shapeFile, then re-enables components before the viewers are rendered.
                controlPanel.enabledComponents();

                // render the viewer
                controlPanel.renderViewersWhenShapeSelected(false);
            }else if(parameterName.equals("clashdetector.near_hits_include")
                    ||parameterName.equals("clashdetector.near_hits_margin")){

                // get the new selected shapes
                shapeManager.setSelectedShapes(shapeFile);
                controlPanel.enabledComponents();

                // render the viewer
                controlPanel.renderViewersWhenShapeSelected(false);
            }else if(parameterName.equals("clashdetector.watch_list_include")
                    || parameterName.equals("clashdetector.watch_list_margin")){

                // get the new selected shapes
                shapeManager.setSelectedShapes(shapeFile);
                controlPanel.enabledComponents();

                // render the viewer
                controlPanel.renderViewersWhenShapeSelected(false);
            }else if(parameterName.equals("clashdetector.cut_bottom")){

                // apply the cut bottom parameter to the shapes
                shapeManager.setParameterCutBottom();
                // cut_bottom is applied to the existing shapes instead of rebuilding the
                // selection; components and viewers are then refreshed the same way.
                controlPanel.enabledComponents();

                // render the viewer
                controlPanel.renderViewersWhenShapeSelected(false);

            }
        }
    }
}
