package com.torvibex.app.ext.oblique.datatype;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.model.CameraObject;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectManager;
import com.torvibex.app.ext.oblique.project.ProjectType;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.AbstractDataType;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudDataType;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Files;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JPopupMenu;

/**
 * Data type storing oblique project elements.
 */
public final class ObliqueDataType extends AbstractDataType implements ProjectManager.Context, DataType {

    /**
     * Type identifier for the datatype
     */
    public static final String DATATYPE_TYPE = "oblique";

    /**
     * The data type attribute name for the oblique project file
     */
    public static final String DATATYPE_PROJECT_FILE = "ProjectFile";

    /**
     * Current application
     */
    private Application application;

    /**
     * Orbit client
     */
    private I_OrbitClient orbitClient;

    /**
     * Server for the associated extension
     */
    private I_Service extensionServer;

    /**
     * Name of the associated extension
     */
    private String extensionName;

    /**
     * The declaration of the associated project
     */
    private ProjectDeclaration declaration;

    /**
     * The interface to the main view
     */
    private ObliqueViewInterface viewInterface;

    /**
     * Project management object
     */
    private Project project;

    /**
     * PointCloud data type
     */
    private PointCloudDataType pointCloudDataType;

    /**
     * Dtm data type
     */
    private DEMDataType dtmDataType;

    /**
     * Items of the datasets currently opened in the Layer manager
     */
    private ArrayList<DataSetItem> dataSetItems;

    /**
     * Items of the DataSet reference currently opened in the Layer manager
     */
    private ArrayList<DataSetItem> referenceItems;

    /**
     * List of the camera objects
     */
    private ArrayList<CameraObject> cameraObjects;

    /**
     * Footprints dataset
     */
    private I_DataSet footprintsDataSet;

    /**
     * Footprints model
     */
    private Model footprintsModel;

    /**
     * Models to access the footprints faster (one model for each direction in this array)
     */
    private Model[] directionalModels;

    /**
     * Models to access the footprints faster (one model for each camera in this array)
     */
    private Model[] cameraModels;

    /**
     * Constructor, initialize the objects and load the project
     *
     * @param location  Location of the DataSet
     * @param application The application this control belongs to
     * @param extensionServer Last registered extension server
     * @param extensionName Name of the extension for the project path
     * @param declaration Project declaration
     * @param viewInterface View interface
     * @throws Exception An error occured while initializing
     */
    public ObliqueDataType(DataSetLocation location,
                           ToolApplication application,
                           I_Service extensionServer,
                           String extensionName,
                           ProjectDeclaration declaration,
                           ObliqueViewInterface viewInterface)
                           throws Exception {
        // The item lists are created before initializeProject because loading the datasets adds to
        // them. The application argument must be an Application or null, otherwise the cast throws
        // ClassCastException.
        super(location);
        this.application = (Application) application;
        this.extensionServer = extensionServer;
        this.extensionName = extensionName;
        this.declaration = declaration;
        this.viewInterface = viewInterface;
        this.dataSetItems = new ArrayList<>();
        this.referenceItems = new ArrayList<>();
        try {
            initializeProject();
        } catch (Exception e) {
            releaseResources();
            throw e;
        }
    }

    /**
     * Complete initialization for a typical open procedure
     *
     * @throws Exception An error occured
     */
    private void initializeProject() throws Exception {
        // A new client is created on every initialization, because releaseResources closes it and
        // sets it to null before resetResources calls this again.
        this.orbitClient = OrbitClientFactory.create();
        this.orbitClient.open();
        // The location is the project file plus the extension added by openProject. The parent of
        // the trimmed path is the project directory, where the footprints and the DTM are looked
        // up.
        String projectFile = Files.trimExtension(getLocation().getLocation());
        Message.print("ObliqueDataType","Opening oblique project '" + projectFile + "'");
        String projectPath = FileSystem.getParentFile(projectFile);

        //Define the projects directory of the extension
        Message.print("ObliqueDataType","Extension name is '" + this.extensionName + "'");
        File dataDirectory;
        // Without an extension name, both the data directory and the working directory fall back
        // to the "oblique" extension paths.
        if (this.extensionName == null) {
            dataDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_oblique/projects"));
        } else {
            dataDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_" + this.extensionName + "/projects"));
        }

        //Find the extension working directory
        String workingPath;
        if (this.extensionName == null) {
            workingPath = Settings.replaceMetaMappings("<SYSTEMPATH>/ext/oblique/");
        } else {
            workingPath = Settings.replaceMetaMappings("<SYSTEMPATH>/ext/" + this.extensionName + "/");
        }
        // The desktop is null when there is no application, and the project manager is then built
        // without one.
        UIFDesktop desktop = this.application == null ? null : this.application.getDesktop();
        ProjectManager pm = new ProjectManager(this, workingPath, desktop, null, dataDirectory);
        this.project = new Project(pm, this.declaration);
        pm.setProject(this.project);
        //Little hack here to give the user name to the datatype
        getLocation().setUserName(this.declaration.getName());
        // Footprints are opened through this datatype's own client, which was opened just above,
        // so this call must stay after the client is created.
        readFootprints(projectPath);
        //Datasets this->Project->Type->DataSets
        loadDataSets();
        //Get the dataset dtm if exists
        this.dtmDataType = DemUtils.readDtmFromRunDirectory(projectPath);
        // This must run after both readFootprints (it needs footprintsModel) and loadDataSets (it
        // needs cameraObjects for the per-camera split).
        buildFastViewingModels();
    }

    /**
     * Load the data sets associated to the project
     *
     * @throws Exception An exception occured while loading the datasets
     */
    private void loadDataSets() throws Exception {

        // get the dataSet list
        DataSetList dsl = application != null ? application.getDataSetList() : null;

        I_DataSet envelope;
        I_DataSet pointCloud;
        I_DataSet planar;
        ArrayList referenceDataSets;
        // Reference datasets are only listed and opened when a dataset list exists. They are
        // opened through the view's desktop client, not this datatype's client, so they must be
        // closed through that same client.
        if ((referenceDataSets = project.getType().getReferenceDataSets()) != null && dsl != null) {
            for (int ref = 0; ref < referenceDataSets.size(); ref++) {
                I_DataSet reference = (I_DataSet) referenceDataSets.get(ref);
                DataSetItem item = new DataSetItem(dsl, reference, null);
                // References also pass through updateListItem, so they end up in both dataSetItems
                // and referenceItems and are handled twice on close: once removed from the list
                // and once closed.
                updateListItem(true, dsl, item);
                item.setVisible(true);
                this.viewInterface.getDesktop().getOrbitClient().openDataSet(reference.getDataSetName());
                referenceItems.add(item);
            }
        }
        // Items are inserted at index 0, so the one added last appears first. The order here is
        // references, envelope, point cloud, planar, which leaves planar at the top. Only
        // references and planar are made visible.
        if ((envelope = this.project.getType().getDataSet("Envelope")) != null && dsl != null) {
            // Add the envelope to the dataSetList
            updateListItem(true, dsl, new DataSetItem(dsl, envelope, null));
        }
        if ((pointCloud = this.project.getType().getDataSet("PointCloud")) != null && dsl != null) {
            // Add the key dataSets to the dataset list
            updateListItem(true, dsl, new DataSetItem(dsl, pointCloud, null));
        }
        if ((planar = this.project.getType().getDataSet("Planar")) != null && dsl != null) {
            DataSetItem planarItem = new DataSetItem(dsl, planar, null);
            updateListItem(true, dsl, planarItem);
            planarItem.setVisible(true);
        }
        //Initiated the pointcloud datatype if exists
        if (pointCloud != null) {
            Message.print("ObliqueDataType","Opening pointcloud datatype");
            this.pointCloudDataType = new PointCloudDataType(new DataSetLocation("pointcloud", "", ""), pointCloud, new Properties());
        }
        //Get the list of camera objects
        this.cameraObjects = createCameraObjects(planar, getCRS());
    }

    /**
     * Add or remove this item from the dataSetList container
     * @param add If true add the item
     * @param dsl dataSetList container
     * @param item item to update
     */
    private void updateListItem(boolean add,DataSetList dsl,DataSetItem item){
        // get the datasetList container
        UIFDesktop desktop = application != null ? application.getDesktop() : null;
        // Without a desktop the item is neither shown nor recorded in dataSetItems, so later
        // removal loops have nothing to undo.
        if (desktop == null) {
            return;
        }
        DataSetListContainer dataSetListContainer = desktop.getDataSetListContainer();
        if(add){
            dsl.add(0, item);
            dataSetListContainer.refreshDataSetToOtherStates(add,item.getDataSet());
            dataSetItems.add(item);
        } else {
            // Removal leaves dataSetItems untouched because every caller iterates over that list
            // while calling this. Removing from it here would throw
            // ConcurrentModificationException. Callers clear the list after their loop.
            dsl.remove(item);
            dataSetListContainer.refreshDataSetToOtherStates(add,item.getDataSet());
        }
    }

    /**
     * Return the camera object matching the given camera name
     *
     * @param cameras Camera objects
     * @param cameraName Camera name
     * @return Camera object
     */
    private static CameraObject findCamera(ArrayList<CameraObject> cameras,String cameraName){
        // Returns the first camera whose isCamera accepts the name, or null when none does.
        for(int i=0;i<cameras.size();i++){
            CameraObject camera = cameras.get(i);
            if(camera.isCamera(cameraName)){
                return camera;
            }
        }
        return null;
    }

    /**
     * Create the list of distinct cameras in an oblique data set
     *
     * @param photosDataSet Photos data set
     * @param crs CRS
     * @return camera objects
     */
    private static ArrayList<CameraObject> createCameraObjects(I_DataSet photosDataSet,String crs) {
        // Cameras are grouped by camera name in the order each name first appears. Photos with
        // cameras A, B, A give two objects: A with two photo ids and B with one. The first photo
        // of a camera supplies its description. The resulting order defines the indexes of
        // cameraModels.
        ArrayList<CameraObject> cameras = new ArrayList<>();
        if (photosDataSet == null) {
            return cameras;
        }
        try {
            Model[] models = photosDataSet.getModels();
            Message.print("ObliqueDataType","Number of models : "+models.length);
            for (int i = 0; i < models.length; i++) {
                // Iterate on individual models
                Model model = models[i];
                PhotoProject project = new PhotoProject("dummy", crs, model);
                for (int j = 0; j < project.getPhotoCount(); j++) {
                    DataSetObject photo = project.getPhoto(j);
                    String photoName = PhotoProject.getCameraName(photo);
                    CameraObject cameraObject = findCamera(cameras,photoName);
                    if(cameraObject==null){
                        String photoDescription = PhotoProject.getCameraDescription(photo);
                        cameraObject = new CameraObject(photoName,photoDescription);
                        cameraObject.addPhotoId(PhotoProject.getPhotoId(photo));
                        cameras.add(cameraObject);
                    }else{
                        cameraObject.addPhotoId(PhotoProject.getPhotoId(photo));
                    }
                }
            }
            Message.print("ObliqueDataType","- Number of camera objects : "+cameras.size());
            for(int i=0;i<cameras.size();i++){
                Message.print("ObliqueDataType",(i+1)+") "+cameras.get(i).toString());
            }
        } catch (Exception e) {
            Message.printError("ObliqueDataType",e,"Error while get the list with camera objects");
        }
        return cameras;
    }

    /**
     * Get the list of camera objects for this project
     *
     * @return The list of cameras for this project, including their ids and descriptions
     */
    public final ArrayList<CameraObject> getCameraObjects(){
        return this.cameraObjects;
    }

    /**
     * Get the footprints dataset
     *
     * @param projectDirectory Name of the oblique project
     */
    private void readFootprints(String projectDirectory){
        try{
            Message.print("ObliqueDataType","Read footprints");
            // Fields are cleared first so that a missing file or a failed open leaves nulls, not
            // the footprints of a previous initialization. Errors are only logged.
            this.footprintsDataSet = null;
            this.footprintsModel = null;
            this.directionalModels = null;
            this.cameraModels = null;

            // The footprints directory is only logged. The dataset itself is opened from the
            // footprints file directly in the project directory.
            String footprintsDir = projectDirectory + "/footprints";
            Message.print("ObliqueDataType","Footprints directory '" + footprintsDir + "'");
            String footprintsFile = projectDirectory + "/" + Project.getFileNameFootprints();
            Message.print("ObliqueDataType","Opening footprints file '" + footprintsFile + "'");
            if (FileSystem.exists(footprintsFile)) {
                Message.print("ObliqueDataType","Footprints file '" + footprintsFile + "' found");
                this.footprintsDataSet = this.orbitClient.openDataSet(footprintsFile);
                this.footprintsModel = this.footprintsDataSet.getModel(1L);
            }
        } catch (Exception e){
            Message.printError("ObliqueDataType",e,"Error while read footprints");
        }
    }

    /**
     * Return the footprints dataset
     *
     * @return Footprints dataset
     */
    public final I_DataSet getFootprintsDataSet(){
        return this.footprintsDataSet;
    }

    /**
     * Return the footprints model
     *
     * @return Footprints model
     */
    public final Model getFootprintsModel(){
        return this.footprintsModel;
    }

    /**
     * Build models derived from the footprints to access the footprints faster
     */
    private void buildFastViewingModels(){
        // Without footprints, both model arrays stay null, and getFastViewingModel then returns
        // null in both modes.
        if(this.footprintsModel!=null){
            this.directionalModels = splitByDirection(this.footprintsModel);
            this.cameraModels = splitByCamera(this.footprintsModel,this.cameraObjects);
        }
    }

    /**
     * Split the given model of footprints into 4 models according to the north, east, south and west tags
     *
     * @param footprints Footprints model to split
     * @return Directional footprints models
     */
    private static Model[] splitByDirection(Model footprints){
        // Index order is N=0, E=1, S=2, W=3, matching getFastViewingModel in global mode.
        // Footprints with any other direction value go into no model.
        Model[] models = new Model[4];
        for(int i=0;i<models.length;i++){
            models[i] = Model.create(footprints.getDefinition());
        }
        if(footprints==null){
            return null;
        }
        for(int i=0;i<footprints.getObjectCount();i++){
            SpatialInformationObject object = footprints.getObject(i);
            String direction = (String) object.getAttribute(footprints.getDefinition(),"Attributes","OG_DIRECTION");
            if("N".equals(direction)){
                models[0].addObject(object,true);
            }else if("E".equals(direction)){
                models[1].addObject(object,true);
            }else if("S".equals(direction)){
                models[2].addObject(object,true);
            }else if("W".equals(direction)){
                models[3].addObject(object,true);
            }
        }
        return models;
    }

    /**
     * Split the given model of footprints into n models according to the camera tags (n is equal to the size of the camera array)
     *
     * @param footprints Footprints model to split
     * @param cameras Cameras
     * @return Camera footprints models
     */
    private static Model[] splitByCamera(Model footprints,ArrayList<CameraObject> cameras){
        // models[i] holds the footprints of cameras.get(i), so the order of the camera list fixes
        // the model index. For example, cameras [A, B] give two models, and a footprint tagged B
        // goes to models[1]. The cost is cameras times footprints attribute lookups.
        Model[] models = new Model[cameras.size()];
        for(int i=0;i<models.length;i++){
            models[i] = Model.create(footprints.getDefinition());
        }
        if(footprints==null){
            return null;
        }
        for(int i=0;i<cameras.size();i++){
            CameraObject camera = cameras.get(i);
            for(int j=0;j<footprints.getObjectCount();j++){
                SpatialInformationObject object = footprints.getObject(j);
                String cameraName = (String) object.getAttribute(footprints.getDefinition(),"Attributes","OG_CAMERA_NAME");
                if(camera.isCamera(cameraName)){
                    models[i].addObject(object,true);
                }
            }
        }
        return models;
    }

    /**
     * Return the index of the camera object matching the given camera name
     *
     * @param cameras Camera objects
     * @param cameraName Camera name
     * @return Camera index
     */
    private static int indexOfCamera(ArrayList<CameraObject> cameras,String cameraName){
        // Returns -1 when no camera matches the name.
        for(int i=0;i<cameras.size();i++){
            CameraObject camera = cameras.get(i);
            if(camera.isCamera(cameraName)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the footprints model associated to the view selection
     *
     * @param global Is global view or local view enabled
     * @param orientation Current orientation
     * @return Footprints model
     */
    public final Model getFastViewingModel(boolean global,String orientation){
        // Unknown orientations return null in both modes.
        if(global){
            if(this.directionalModels==null){
                return null;
            }
            if(orientation.equals("N")){
                return this.directionalModels[0];
            }else if(orientation.equals("E")){
                return this.directionalModels[1];
            }else if(orientation.equals("S")){
                return this.directionalModels[2];
            }else if(orientation.equals("W")){
                return this.directionalModels[3];
            } else {
                return null;
            }
        }else{
            if(this.cameraModels==null){
                return null;
            }
            // The selected camera names are read in the order N, S, W, E (indexes 0 to 3), which
            // differs from the N, E, S, W order of the directional models, so the two branches
            // must not share an index table.
            String[] cameras = this.viewInterface.getSelectedCameraNames();
            if(orientation.equals("N")){
                String camera = cameras[0];
                // A null selected camera name for a side means no camera is chosen, and there is
                // no model to show.
                if(camera==null){
                    return null;
                }else{
                    // The index comes from the position of the camera in cameraObjects, which is
                    // also the position of its model in cameraModels, because splitByCamera builds
                    // one model per camera in the same order.
                    return this.cameraModels[indexOfCamera(this.cameraObjects,camera)];
                }
            }else if(orientation.equals("S")){
                String camera = cameras[1];
                if(camera==null){
                    return null;
                }else{
                    return this.cameraModels[indexOfCamera(this.cameraObjects,camera)];
                }
            }else if(orientation.equals("W")){
                String camera = cameras[2];
                if(camera==null){
                    return null;
                }else{
                    return this.cameraModels[indexOfCamera(this.cameraObjects,camera)];
                }
            }else if(orientation.equals("E")){
                String camera = cameras[3];
                if(camera==null){
                    return null;
                }else{
                    return this.cameraModels[indexOfCamera(this.cameraObjects,camera)];
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Close and release all resources opened or kept by the datatype
     */
    private void releaseResources(){
        // Closing order matters: list items first, then the point cloud, the references, the
        // project and the footprints. Footprints still need orbitClient, which is closed after
        // them. The DTM comes last. Each close has its own catch so one failure does not skip the
        // rest.
        try {
            //Delete from the layer manager
            DataSetList dsl = application != null ? application.getDataSetList() : null;
            if (dsl != null) {
                for(DataSetItem item : dataSetItems){
                    updateListItem(false,dsl,item);
                }
            }
            this.dataSetItems.clear();
            //Close the PointCloudDataType
            if(this.pointCloudDataType!=null){
                try{
                    this.pointCloudDataType.closeGroup();
                }catch (Exception e){
                    Message.printError("ObliqueDataType",e,"Error while closing pointcloud");
                }
            }
            this.pointCloudDataType=null;

            //Close the reference datasets
            for(DataSetItem item : referenceItems){
                try{
                    this.viewInterface.getDesktop().getOrbitClient().closeDataSet(item.getDataSetName());
                }catch (Exception e){
                    Message.printError("ObliqueDataType",e,"Error while closing reference dataset");
                }
            }
            this.referenceItems.clear();

            if(project!=null){
                try{
                    this.project.close();
                }catch (Exception e){
                    Message.printError("ObliqueDataType",e,"Error while closing project");
                }
            }
            this.project=null;
            if(this.footprintsDataSet!=null){
                try{
                    this.orbitClient.closeDataSet(this.footprintsDataSet.getDataSetName());
                }catch (Exception e){
                    Message.printError("ObliqueDataType",e,"Error while closing footprints dataset");
                }
            }
            this.footprintsDataSet=null;
            this.footprintsModel=null;
            this.directionalModels=null;
            this.cameraModels=null;
            //Close the orbit client
            if(this.orbitClient!=null){
                try{
                this.orbitClient.close();
                }catch (Exception e){
                    Message.printError("ObliqueDataType",e,"Error while closing orbit client");
                }
            }
            this.orbitClient=null;
            if(this.dtmDataType!=null){
                try{
                    this.dtmDataType.closeGroup();
                }catch (Exception e){
                    Message.printError("ObliqueDataType",e,"Error while closing dtm");
                }
            }
            this.dtmDataType = null;
        } catch (Exception e){
            Message.printError("ObliqueDataType",e,"Error while close resources.");
        }
    }

    /**
     * Close and re-open the datasets.
     *
     * @throws Exception An error occured while closing and re-opening the datasets
     */
    public final void refreshDataSets() throws Exception {
        // Only the listed datasets, the point cloud and the references are reloaded here. The
        // project, the footprints, the orbit client and the DTM stay open.
        Message.print("ObliqueDataType","Refresh dataSets in datasetlist");
        DataSetList dsl = application != null ? application.getDataSetList() : null;
        if (dsl != null) {
            for(DataSetItem item : dataSetItems){
                updateListItem(false,dsl,item);
            }
        }
        this.dataSetItems.clear();
        //Close the PointCloudDataType
        if(this.pointCloudDataType!=null){
            try{
            this.pointCloudDataType.closeGroup();
            } catch (Exception e){
                Message.printError("ObliqueDataType",e,"Error while closing pointcloud");
            }
        }
        this.pointCloudDataType=null;
        for(DataSetItem referenceItem : referenceItems){
            this.viewInterface.getDesktop().getOrbitClient().closeDataSet(referenceItem.getDataSetName());
        }
        this.referenceItems.clear();
        //Refresh project
        ProjectType type = this.project.getType();
        // Resources of the project type are reset before loadDataSets, so the datasets fetched by
        // name are read again.
        type.resetResources();
        loadDataSets();
        Message.print("ObliqueDataType","Refreshing is done");
    }

    /**
     * Called by the program when the datatype won't be used anymore
     */
    public final void close() {
        releaseResources();
    }

    /**
     * Reset all resources
     *
     * @throws Exception An error occurred while resetting resources
     */
    public final void resetResources() throws Exception {
        // A full close and reopen with the same location, declaration and extension settings.
        Message.print("ObliqueDataType","Resetting all resources");
        releaseResources();
        initializeProject();
    }

    /**
     * Assumes that the footprints dataset has been rebuilt while resetting the resources of the datatype
     *
     * @param previousDataType Previous version of this datatype
     * @throws Exception An error occurred while resetting resources
     */
    public final void resetResourcesAfterProcessFootprints(ObliqueDataType previousDataType) throws Exception {
        Message.print("ObliqueDataType","--Resetting all resources after processing footprints");
        // The prefix is read from the previous datatype before releaseResources runs, because
        // releasing sets project to null. When previousDataType is this instance, reading it
        // afterwards would fail.
        String prefix = previousDataType.getProject().getProjectFileName();
        File envelopeFile = new File(Project.getFileNameEnvelope(prefix));
        releaseResources();
        // Delete the envelope file because it's wrong (footprints file re-created)
        if (FileSystem.exists(envelopeFile.getPath())) {
            Message.print("ObliqueDataType","-Delete the envelope because new footprints dataset");
            MappingFileUtil.deleteFile(envelopeFile);
        }
        initializeProject();
    }

    /**
     * Get the render parameters for the point cloud types
     *
     * @return A set of parameters to render pointcloud layers
     */
    public final PointCloudLayer.RenderParameters getPointCloudRenderParameters() {
        PointCloudLayer.RenderParameters rp;
        // Without a point cloud, default parameters are returned, never null.
        if (this.pointCloudDataType != null) {
            rp = this.pointCloudDataType.getRenderParameters();
        } else {
            rp = new PointCloudLayer.RenderParameters();
        }
        return rp;
    }

    /**
     * Get the project object
     *
     * @return The project object
     */
    public final Project getProject(){
        return this.project;
    }

    /**
     * Get the PointCloudDataType object
     *
     * @return The PointCloudDataType object
     */
    public final PointCloudDataType getPointCloudDataType(){
        return this.pointCloudDataType;
    }

    /**
     * Get the DTMDataType object
     *
     * @return The DTMDataType object
     */
    public final DEMDataType getDtmDataType(){
        return this.dtmDataType;
    }

    /**
     * Get the point cloud dataset
     *
     * @return Point cloud dataset
     * @throws Exception An error occurred while loading the dataset
     */
    public final I_DataSet getPointCloudDataSet() throws Exception {
        return this.project.getType().getDataSet("PointCloud");
    }

    /**
     * Get the envelope dataset
     *
     * @return Envelope dataset
     * @throws Exception An error occurred while loading the dataset
     */
    public final I_DataSet getEnvelopeDataSet() throws Exception {
        return this.project.getType().getDataSet("Envelope");
    }

    /**
     * Get the spatial bounds for this data type
     *
     * @return The spatial bounds object
     * @throws Exception An error occurred while getting the bounds
     */
    public final CRSSpatialBounds getDataBounds() throws Exception{
        // After closeGroup or close the project is null, and no bounds are reported.
        if(this.project==null){
            return null;
        }
        // The first dataset of these kinds that has a CRS and valid bounds wins. Otherwise the
        // result is null.
        String[] kinds = {"Envelope","Planar","PointCloud"};
        for (String kind : kinds) {
            I_DataSet ds = project.getType().getDataSet(kind);
            if (ds != null) {
                String crs = ds.getDataSetDescription().getCRS();
                if (crs == null) {
                    continue;
                }
                SpatialBounds nativeBounds = ds.getBounds();
                if (nativeBounds == null) {
                    continue;
                }
                if (!nativeBounds.isValid()) {
                    continue;
                }
                return new CRSSpatialBounds(crs, nativeBounds);
            }
        }
        return null;
    }

    /**
     * Returns the unique (meta-data) identifier (category) of this datatype
     *
     * @return The unique (meta-data) identifier (category) of this datatype
     */
    public final String getDataTypeIdentifier() {
        return DATATYPE_TYPE;
    }

    /**
     * Returns the coordinate reference system used by this datatype (if has one)
     *
     * @return The coordinate reference system used by this datatype (if has one)
     * @throws Exception An error occurred while reading the data
     */
    public final String getCRS() throws Exception {
        // Planar takes precedence over PointCloud. Returns null when neither exists. Requires an
        // open project, since project is dereferenced directly.
        I_DataSet ds = this.project.getType().getDataSet("Planar");
        if (ds != null) {
            return ds.getDataSetDescription().getCRS();
        }
        ds = this.project.getType().getDataSet("PointCloud");
        if (ds != null) {
            return ds.getDataSetDescription().getCRS();
        }
        return null;
    }

    /**
     * Returns the bounds defined by this datatype object (if has one - should not to read the data to know the bounds)
     *
     * @return The bounds defined by this datatype object (if has one - should not to read the data to know the bounds)
     * @throws Exception An error occurred while reading the data
     */
    public final SpatialBounds getSpatialBounds() throws Exception {
        // The envelope bounds of the project are returned in the CRS given by getCRS.
        return this.project.getEnvelopeBounds().transformTo(getCRS()).getBounds();
    }

    /**
     * Returns an array containing all the (known) sub-datatypes
     *
     * @return An array containing all the (known) sub-datatypes
     */
    public final DataType[] getEmbeddedDataTypes() {
        // Returns an empty array, never null, when there is no point cloud.
        if (this.pointCloudDataType != null) {
            return new DataType[]{this.pointCloudDataType};
        } else {
            return new DataType[0];
        }
    }

    /**
     * Create the layers corresponding to this datatype
     *
     * @param location Viewer object (e.g. the view window)
     * @return An array of all the layers created
     */
    public final Layer[] createLayers(Object location) {
        // Layers are created only for a Viewer, and only the point cloud contributes any.
        if (!(location instanceof Viewer)) {
            return new Layer[0];
        }
        ArrayList<Layer> layers = new ArrayList<>();
        if (this.pointCloudDataType != null) {
            for (Layer layer : this.pointCloudDataType.createLayers(location)) {
                layers.add(layer);
            }
        }
        return layers.toArray(new Layer[0]);
    }

    /**
     * Returns true if this datatype has (in some ways) created this layer
     *
     * @param layer Layer
     * @return True if this datatype has (in some ways) created this layer, false otherwise
     */
    public final boolean hasCreatedLayer(Layer layer) {
        // On every path, only layers created by the point cloud datatype give true.
        if ((this.pointCloudDataType != null) && (this.pointCloudDataType.hasCreatedLayer(layer))) {
            return true;
        }
        if (!layer.isDataTypeLayer()) {
            return false;
        }
        if (!layer.getDataTypeLocation().same(getLocation())) {
            return false;
        }
        return false;
    }

    /**
     * Give the user the opportunity to change layer options
     *
     * @param layer Layer
     * @param owner Parent window
     * @param context Use context of the layer
     */
    public final void editLayerParameters(Layer layer, Component owner, LayerUseContext context) {
        // Only point cloud layers get an editor. Other layers return without action.
        if ((this.pointCloudDataType != null) && (this.pointCloudDataType.hasCreatedLayer(layer))) {
            this.pointCloudDataType.editLayerParameters(layer, owner, context);
        } else {
            if (!layer.isDataTypeLayer()) {
                return;
            }
            if (!layer.getDataTypeLocation().same(getLocation())) {
                return;
            }
        }
    }

    /**
     * Get the array of mouse gestures that this datatype associates to a given layer
     *
     * @param layer Layer
     * @return The array of mouse gestures that this datatype associates to a given layer
     */
    public final MouseGesture[] getLayerMouseGestures(Layer layer) {
        // Gestures are delegated to the point cloud datatype. Every other layer gets an empty
        // array.
        if ((this.pointCloudDataType != null) && (this.pointCloudDataType.hasCreatedLayer(layer))) {
            return this.pointCloudDataType.getLayerMouseGestures(layer);
        }
        if (!hasCreatedLayer(layer)) {
            return new MouseGesture[0];
        }
        return new MouseGesture[0];
    }

    /**
     * Get the array of overlays that this datatype associates to a given layer
     *
     * @param layer Layer
     * @return The array of overlays that this datatype associates to a given layer
     */
    public final ViewOverlay[] getLayerOverlays(Layer layer) {
        // Overlays are delegated to the point cloud datatype. Every other layer gets an empty
        // array.
        if ((this.pointCloudDataType != null) && (this.pointCloudDataType.hasCreatedLayer(layer))) {
            return this.pointCloudDataType.getLayerOverlays(layer);
        }
        if (!hasCreatedLayer(layer)) {
            return new ViewOverlay[0];
        }
        return new ViewOverlay[0];
    }

    /**
     * Add other GUI elements on the context menu of a layer
     *
     * @param layer Layer
     * @param popupMenu Context menu
     */
    public final void addLayerActions(Layer layer, JPopupMenu popupMenu) {
        if (!hasCreatedLayer(layer)) {
            return;
        }
    }

    /**
     * Closes the group (when the user closes the project)
     *
     * @throws Exception An error occurred while closing
     */
    @Override
    public final void closeGroup() throws Exception {
        //Close the group
        Message.print("ObliqueDataType","Closing oblique project '" + Files.trimExtension(getLocation().getLocation()) + "'");
        //Remove from the layerManager
        DataSetList dsl = application != null ? application.getDataSetList() : null;
        if (dsl != null) {
            for(DataSetItem item : dataSetItems){
                updateListItem(false,dsl,item);
            }
        }
        this.dataSetItems.clear();
        for(DataSetItem item : referenceItems){
            this.viewInterface.getDesktop().getOrbitClient().closeDataSet(item.getDataSetName());
        }
        this.referenceItems.clear();
        if(this.pointCloudDataType!=null){
            try{
                this.pointCloudDataType.closeGroup();
            }catch (Exception e){
                Message.printError("ObliqueDataType",e,"Error while closing pointcloud");
            }
        }
        this.pointCloudDataType=null;
        if(this.project!=null){
            try{
                this.project.close();
            }catch (Exception e){
                Message.printError("ObliqueDataType",e,"Error while closing project");
            }
        }
        this.project=null;
        if(this.footprintsDataSet!=null){
            try{
                this.orbitClient.closeDataSet(this.footprintsDataSet.getDataSetName());
            } catch (Exception e){
                Message.printError("ObliqueDataType",e,"Error while closing footprints dataset");
            }
        }
        this.footprintsDataSet=null;
        this.footprintsModel=null;
        this.directionalModels=null;
        this.cameraModels=null;
        if (this.orbitClient != null) {
            try{
                this.orbitClient.close();
            } catch (Exception e){
                Message.printError("ObliqueDataType",e,"Error while closing orbit client");
            }
        }
        this.orbitClient = null;
        if(this.dtmDataType!=null){
            try{
                this.dtmDataType.closeGroup();
            }catch (Exception e){
                Message.printError("ObliqueDataType",e,"Error while closing dtm");
            }
        }
        this.dtmDataType = null;
        // Runs last, after every resource of this datatype is released.
        super.closeGroup();
    }

    /**
     * Get the Orbit client object
     *
     * @return orbit client object
     */
    @Override
    public final I_OrbitClient getOrbitClient() {
        return this.orbitClient;
    }

    /**
     * Load other dataSets for this project
     *
     * @param project Project
     * @param path Path of the dataSet to add
     * @param parentexec Not used here
     * @return DataSet added
     * @throws Exception An error occurred while adding the new dataSet
     */
    @Override
    public final I_DataSet addDataSet(Project project, String path, String parentexec) throws Exception{
        // The path is opened through this datatype's client, so it is released when that client
        // closes. The project and parentexec arguments are ignored.
        return this.orbitClient.openDataSet(path);
    }

    /**
     * Get the server login object
     *
     * @return Server login object
     */
    @Override
    public final ServerLogin getServerLogin() {
        // Without an application there is no login to return.
        if (this.application == null) {
            return null;
        }
        return this.application.getServerLogin();
    }

    /**
     * Returns the associated extension server
     *
     * @return The associated extension server
     */
    @Override
    public final I_Service getExtensionServer() {
        return this.extensionServer;
    }

    /**
     * Get the ObliqueDataType instance
     *
     * @return The ObliqueDataType instance
     */
    @Override
    public final ObliqueDataType getObliqueDataType() {
        return this;
    }

    /**
     * Sets the extension server
     *
     * @param server Server for the extension
     */
    public final void setExtensionServer(I_Service server) {
        this.extensionServer = server;
    }

    /**
     * Returns true if a dataset is opened by the datatype
     *
     * @param fileName Name of the dataset
     * @return True if a dataset is opened by the datatype
     */
    public final boolean hasOpenedDataSet(String fileName){
        // Names are compared ignoring case: first against the listed items, then against the point
        // cloud datasets.
        for(DataSetItem item : this.dataSetItems){
            if(item.getDataSetName().equalsIgnoreCase(fileName)){
                return true;
            }
        }
        if(this.pointCloudDataType==null){
            return false;
        }else{
            DataSet[] pcDataSets = this.pointCloudDataType.getPointCloudDataSets();
            for (DataSet pcDataSet : pcDataSets) {
                if (pcDataSet.getDataSetName().equalsIgnoreCase(fileName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Open an oblique project
     *
     * @param declaration Project declaration
     * @param application The application this control belongs to
     * @param extensionServer Last registered extension server
     * @param extensionName Name of the extension for the project path
     * @param viewInterface View interface
     * @return New datatype
     * @throws Exception An error occured while initializing
     */
    public static ObliqueDataType openProject(ProjectDeclaration declaration,
                                              Application application,
                                              I_Service extensionServer,
                                              String extensionName,
                                              ObliqueViewInterface viewInterface) throws Exception{
        // An empty file is written when none exists, so the location always refers to an existing
        // ".oblique" file. Its name and path are both set to that file name.
        String fileName = declaration.getProjectFile() + ".oblique";
        if(!FileSystem.exists(fileName)){
            FileSystem.writeFile(fileName,new byte[0]);
        }
        DataSetLocation location = new DataSetLocation(DATATYPE_TYPE,fileName,fileName);
        return new ObliqueDataType(location,
                                   application,
                                   extensionServer,
                                   extensionName,
                                   declaration,
                                   viewInterface);
    }


}
