/*
 * Opens a mapping project from a ".moma" location and presents it as a map datatype. loadProject
 * opens an orbit client and builds a ProjectManager and Project with this object as their context.
 * loadDataSets then adds each dataset the project has to the desktop dataset list, and creates an
 * embedded PointCloudDataType when a point cloud exists. The orbit client, project, point cloud,
 * DTM and added list items are shared state. closeResources, refreshDataSets, resetResources and
 * closeGroup tear that state down, recording the names of visible items first so a reload can show
 * them again. createLayers builds the layers, and the layer query methods ask the embedded point
 * cloud datatype first.
 */
package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.pointcloud.GroundHeight;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.overlay.ParameterOverlay;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.ICalibrationListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.MapCanvasUpdater;
import com.torvibex.app.ext.panorama.util.ResourceMapper;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.detector.annotations.AnnotationUtil;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.datatype.AbstractDataType;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudDataType;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.tool_photo.debugger.PhotoDebugger;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * Acts as the ProjectManager.Context for its own project. The project opens its datasets through
 * addDataSet, which uses the orbit client opened in loadProject, so the client must exist before a
 * Project is built.
 */
public final class MoMaDataType extends AbstractDataType implements ProjectManager.Context, DataType {
    /**
     * Used as the DataSetLocation type in openProject and returned by getDataTypeIdentifier.
     */
    public static final String TYPE = "moma";
    
    private Application application;
    /**
     * Passed on unchanged to the embedded PointCloudDataType when one is created.
     */
    private Properties properties;
    /**
     * Created once in the constructor and kept across project reloads. It is given to every
     * LayerPanorama and also to every LayerPhotoMarker, so both layers read the same panorama
     * settings.
     */
    private LayerPanorama.RenderParameters panoramaRenderParameters;
    private LayerPhotoMarker.RenderParameters photoMarkerRenderParameters;
    /**
     * Shared by every LayerTrajectory and by the trajectory control panel, so edits in the panel
     * reach all trajectory layers.
     */
    private LayerTrajectory.RenderParameters trajectoryRenderParameters;
    /**
     * Created by the first call to getTrajectoryParameterControlPanel and reused afterwards;
     * closeGroup hides it but keeps the reference.
     */
    private LayerTrajectoryControlPanel trajectoryControlPanel;
    /**
     * Replaced by a new client on every loadProject call, and closed and nulled by closeResources
     * and closeGroup; addDataSet depends on it being open.
     */
    private I_OrbitClient orbitClient;
    private I_Service extensionServer;
    private String extensionId;
    private MappingManager.Context mappingContext;
    private PanoramaViewer panoramaViewer;
    /**
     * Built once in the constructor and given to every Project that loadProject creates, so the
     * same mapper outlives project reloads.
     */
    private ResourceMapper resourceMapper;
    /**
     * Null after closeResources or closeGroup until loadProject runs again.
     */
    private Project project;
    /**
     * Set only when the project has a PointCloud dataset; its layers, gestures and overlays are
     * handled before this class's own layers.
     */
    private PointCloudDataType pointCloudDataType;
    /**
     * Read from the run directory on each loadProject and may be null when no DTM is found there.
     */
    private DEMDataType dtmDataType;
    /**
     * Items this datatype inserted into the shared dataset list, kept so they can be removed again
     * through updateDataSetItem; the list is cleared after each removal pass.
     */
    private ArrayList<DataSetItem> dataSetItems;
    /**
     * Holds at most one listener, so adding a listener replaces the previous one.
     */
    private ICalibrationListener calibrationListener;
    /**
     * One monitor for all viewers, created by the first createLayers call and retargeted by later
     * ones.
     */
    private ThumbnailLoadMonitor thumbnailLoadMonitor;

    /**
     * Stores the collaborators, builds fresh render settings and then loads the project at once,
     * so a project failure surfaces as an exception from construction. openedDataSets names the
     * datasets to show; null lets the viewer's Visible settings decide.
     */
    public MoMaDataType(DataSetLocation datasetLocation, Properties properties, ToolApplication application,
                        I_Service extensionServer, String extensionId, MappingManager.Context mappingContext,
                        PanoramaViewer panoramaViewer, ArrayList<String> openedDataSets) throws Exception {
        // The base class keeps the location; loadProject later derives the project file path from
        // it.
        super(datasetLocation);
        this.properties = properties;
        this.application = (Application)application;
        this.extensionServer = extensionServer;
        this.extensionId = extensionId;
        this.mappingContext = mappingContext;
        this. panoramaViewer = panoramaViewer;
        this.panoramaRenderParameters = new LayerPanorama.RenderParameters();
        this.photoMarkerRenderParameters = new LayerPhotoMarker.RenderParameters();
        if (this.panoramaViewer != null){
            this.photoMarkerRenderParameters.setConfiguration(this.panoramaViewer);
        }
        // One viewer flag drives both panorama and planar marker visibility.
        boolean markersVisible = panoramaViewer.openImageViaPhotoPosition();
        this.photoMarkerRenderParameters.setPanoramaVisible(markersVisible);
        this.photoMarkerRenderParameters.setPlanarVisible(markersVisible);
        this.trajectoryRenderParameters = new LayerTrajectory.RenderParameters();
        this.dataSetItems = new ArrayList();
        // The fields above must be set before loadProject, because loadProject and loadDataSets
        // use dataSetItems, resourceMapper and the viewer.
        this.resourceMapper = new ResourceMapper();

        loadProject(false, openedDataSets);
    }
    
    /**
     * This method and the ones that follow pass viewer or mapping-context settings straight
     * through and hold no state of their own.
     */
    public final ParameterOverlay.RenderParameters getParameterOverlayParameters() {
        return panoramaViewer.getParameterOverlayParameters();
    }

    public final boolean canNavigateClosestPlanarOptions() {
        return panoramaViewer.canNavigateClosestPlanarOptions();
    }

    public final boolean canNavigateNearbyPlanarOptions() {
        return panoramaViewer.canNavigateNearbyPlanarOptions();
    }

    public final boolean canRotatePlanarImageNorthUp() {
        return panoramaViewer.canRotatePlanarImageNorthUp();
    }

    /**
     * The request and options are handed to the viewer unchanged, and its returned string is
     * passed back as is.
     */
    public final String focusToPosition(CRSCoordinate crsCoordinate, Map<String, Object> focusOptions) {
        return panoramaViewer.focusToPosition(crsCoordinate, focusOptions);
    }

    public final boolean busyWithSynchronizeMaps() {
        return panoramaViewer.canSyncMaps();
    }

    public final ObjectWrapper getDisplayHotspot() {
        return panoramaViewer.getDisplayHotspot();
    }

    public final boolean isMouseViewComponent(Component c) {
        return this.panoramaViewer.isMouseViewComponent(c);
    }

    /**
     * Reports false when the viewer has no consolidation manager, so images count as kept unless a
     * manager says otherwise.
     */
    public final boolean isImageDeletedAtConsolidation(String mappingResource, String imageName) {
        ManageImagesAtConsolidation imageConsolidation = panoramaViewer.getManageImagesAtConsolidation();
        if (imageConsolidation == null){
            return false;
        }
        return imageConsolidation.isImageDeleted(mappingResource, imageName);
    }

    /**
     * The mapping kind flags come from the mapping context, not from the viewer.
     */
    public final boolean isUASMapping() {
        return mappingContext.isUASMapping();
    }

    public final boolean isObliqueMapping() {
        return mappingContext.isObliqueMapping();
    }

    public final boolean isTerrestrialMapping() {
        return mappingContext.isTerrestrialMapping();
    }

    public final double getMaximumSearchDistanceOpenImage() {
        return panoramaViewer.getMaximumSearchDistanceOpenImage();
    }

    public final double getMaximumSearchDistancePhotoPositions() {
            return panoramaViewer.getMaximumSearchDistancePhotoPositions();
    }

    public final double getMaximumDifferenceOrientation() {
        return panoramaViewer.getMaximumDifferenceOrientation();
    }

    public final boolean showSegmentations() {
        return this.panoramaViewer.showSegmentations();
    }

    public final Color getSegmentationColor() {
        return this.panoramaViewer.getSegmentationColor();
    }

    public final double getSegmentationTransparency() {
        return this.panoramaViewer.getSegmentationTransparency();
    }

    public final String getMappingLanguage(String language, String pcType) {
        return mappingContext.getMappingLanguage(language, pcType);
    }

    public final Application getApplication() {
        return this.application;
    }

    /**
     * Opens the orbit client, derives the extension directories and builds a new ProjectManager
     * and Project. It can rebuild the simplified trajectory, lists the datasets, reads the DTM and
     * opens the oblique manager. Each call creates a new client and project; resetResources runs
     * closeResources first so the previous ones are closed.
     */
    private void loadProject(boolean reloadTrajectories, ArrayList<String> openedDataSets) throws Exception {
		//Open the orbit client
		orbitClient = OrbitClientFactory.create();
		// Opened before the Project is created, because the project opens its datasets through
		// addDataSet, which uses this client.
		orbitClient.open();
		
		//Add the resetting of the canvas when a dataset's is not valid anymore.
		UIFDesktop desktop = this.application != null ? this.application.getDesktop() : null;
		// Without an application or desktop no canvas listener is registered, but the project is
		// still opened.
		if (desktop != null) {
			this.orbitClient.addDataSetListener(new MapCanvasUpdater(desktop.getViewportComponent()));
		}
		
		//Derive the project paths from the location
		String pathToProjectFile = Files.trimExtension(this.getLocation().getLocation());
		// For a location of <dir>/site.moma, pathToProjectFile is <dir>/site and runDir is <dir>,
		// the directory later searched for the DTM.
		Message.print("MoMaDataType", "Opening datatype '" + pathToProjectFile + "'");
        String runDir = FileSystem.getParentFile(pathToProjectFile);
        Message.print("MoMaDataType", "Extension name is '" + extensionId + "'");

        File projectsDirectory;
        // A null extension id falls back to the name panorama for all three paths. For an id such
        // as roads, the projects directory becomes <SYSTEMPATH>/services/ext_roads/projects, with
        // <SYSTEMPATH> expanded by Settings.replaceMetaMappings.
        if (extensionId == null){
            projectsDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_panorama/projects"));
        }else{
            projectsDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_" + extensionId + "/projects"));
        }
        File runsDirectory;
        if (extensionId == null){
            runsDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_panorama/runs"));
        }else{
            runsDirectory = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_" + extensionId + "/runs"));
        }
        String extensionHome;
        if (extensionId == null){
            extensionHome = Settings.replaceMetaMappings("<SYSTEMPATH>/ext/panorama/");
        }else{
            extensionHome = Settings.replaceMetaMappings("<SYSTEMPATH>/ext/" + extensionId + "/");
        }
        // The manager receives this object as its context, together with the extension home, the
        // desktop and the two service directories chosen above.
        ProjectManager projectManager = new ProjectManager(1, this, extensionHome, desktop, null, projectsDirectory, runsDirectory);

		String projectDirectory = Files.trimPath(new File(pathToProjectFile).getParent());
		ProjectDeclaration projectDeclaration;
		// The declaration starts with empty properties; only its project file is set before the
		// Project is built from it.
		projectDeclaration = new ProjectDeclaration(projectDirectory, new Properties());
		projectDeclaration.setProjectFile(pathToProjectFile);

		//Save a reference to this mission
		project = new Project(projectManager, projectDeclaration, this.resourceMapper);
		// The new project is registered with the manager that was passed into its constructor.
		projectManager.setProject(project);

        Message.print("MoMaDataType", "Reprocess Simplified Trajectory = " + reloadTrajectories);
        // When true, the simplified trajectory is rebuilt before the datasets are listed, so the
        // list shows the new result; resetResources is the only caller here that can pass true.
        if (reloadTrajectories) {
            SimplifiedTrajectory.createSimplifiedTrajectory(this.project, null);
        }

		//Set the userName to the same as the projectDeclaration.
		this.getLocation().setUserName(projectDeclaration.getName());

		//Show data in the dataset list
        loadDataSets(openedDataSets);

        //Open the DTM from the run directory
        dtmDataType = DemUtils.readDtmFromRunDirectory(runDir);

        //Open oblique manager
        if (this.panoramaViewer.getObliqueManager() != null){
            // Opened last, after the datasets and DTM, and given the newly built project.
            this.panoramaViewer.getObliqueManager().open(project);
        }
	}

    /**
     * Looks up each known dataset type in a fixed order and, for each one present, wraps it in a
     * DataSetItem and adds it through updateDataSetItem. Because items are inserted at index 0,
     * later types end up above earlier ones: Annotation, loaded last, sits at the top and Mesh at
     * the bottom. Nothing is listed without a dataset list, but the point cloud datatype is still
     * created.
     */
    private void loadDataSets(ArrayList<String> openedDataSets)throws Exception{
        // Loading dataSet list
        DataSetList dataSetList = this.application != null ? this.application.getDataSetList() : null;

        // Loading all the meshed geometries
        I_DataSet meshDataSet = project.getType().getDataSet("Mesh");
        if (meshDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, meshDataSet, null);
                // The mesh item also carries a GL dataset for the mesh file under the project
                // directory, given by its absolute path.
                File meshFileWithProjectDirectory = MeshMappingUtils.getMeshFileWithProjectDirectory(project.getProjectDirectory());
                item.addDataSetGL(new DataSetGL(meshFileWithProjectDirectory.getAbsolutePath()));
                updateDataSetItem(true, dataSetList, item, openedDataSets);
                // With a non-null list, an item is shown when the list holds its type key, such as
                // Mesh, or its dataset name (checked in updateDataSetItem). With null, the
                // viewer's matching Visible setting decides. For example, an empty list keeps the
                // mesh hidden even when VisibleMesh is on.
                if (openedDataSets != null) {
                    if (openedDataSets.contains("Mesh")) {
                        item.setVisible(true);
                    }
                }else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleMesh")){
                        item.setVisible(true);
                    }
                }
            }
        }
        // Loading the ortho images in 2D
        I_DataSet orthoDataSet = project.getType().getDataSet("Ortho");
        if (orthoDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, orthoDataSet, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null) {
                    if (openedDataSets.contains("Ortho")) {
                        item.setVisible(true);
                    }
                }else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleOrtho")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading all the dtm geometries regarding a mapping
        I_DataSet dtmDataSet = project.getType().getDataSet("Dtm");
        if (dtmDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, dtmDataSet, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null) {
                    if (openedDataSets.contains("Dtm")) {
                        item.setVisible(true);
                    }
                }else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleDtm")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading the point cloud ortho images in 2D
        I_DataSet pointCloudOrthoRGB = project.getType().getDataSet("PointCloudOrthoRGB");
        // The point cloud ortho items and PanoramasOrtho get no type-key check and consult no
        // viewer setting; they are shown only when updateDataSetItem finds their dataset name in a
        // non-null list.
        if (pointCloudOrthoRGB != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, pointCloudOrthoRGB, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
            }
        }
        I_DataSet pointCloudOrthoIntensity = project.getType().getDataSet("PointCloudOrthoIntensity");
        if (pointCloudOrthoIntensity != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, pointCloudOrthoIntensity, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
            }
        }
        I_DataSet pointCloudOrthoHeight = project.getType().getDataSet("PointCloudOrthoHeight");
        if (pointCloudOrthoHeight != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, pointCloudOrthoHeight, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
            }
        }
		I_DataSet pointCloudOrthoFixed = project.getType().getDataSet("PointCloudOrthoFixed");
		if (pointCloudOrthoFixed != null){
			if (dataSetList != null){
				DataSetItem item = new DataSetItem(dataSetList, pointCloudOrthoFixed, null);
				updateDataSetItem(true, dataSetList, item, openedDataSets);
			}
		}

        // Loading all the simplified trajectory
        I_DataSet trajectorySimplified = project.getType().getDataSet("TrajectorySimplified");
        if (trajectorySimplified != null){
            if (dataSetList!=null) {
                DataSetItem item = new DataSetItem(dataSetList, trajectorySimplified, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null){
                    if (openedDataSets.contains("TrajectorySimplified")){
                        item.setVisible(true);
                    }
                }else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleTrajectorySimplified")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading all the trajectory
        I_DataSet trajectory = project.getType().getDataSet("Trajectory");
        if (trajectory != null){
            if (dataSetList!=null) {
                DataSetItem item = new DataSetItem(dataSetList, trajectory, null);
                updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null){
                    if (openedDataSets.contains("Trajectory")){
                        item.setVisible(true);
                    }
                }else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleTrajectory")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading the ortho panoramas
		I_DataSet panoramasOrtho = project.getType().getDataSet("PanoramasOrtho");
		if (panoramasOrtho != null){
			if (dataSetList != null){
				DataSetItem item = new DataSetItem(dataSetList, panoramasOrtho, null);
				updateDataSetItem(true, dataSetList, item, openedDataSets);
			}
		}

        // Loading all the metadata geometries
        I_DataSet envelopeDataSet = project.getType().getDataSet("Envelope");
        if (envelopeDataSet != null){
            if (dataSetList != null){
            	DataSetItem item = new DataSetItem(dataSetList, envelopeDataSet, null);
				updateDataSetItem(true, dataSetList, item, openedDataSets);
				if (openedDataSets != null) {
					if (openedDataSets.contains("Envelope")) {
						item.setVisible(true);
					}
				}else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleEnvelope")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading all the point cloud in 3D
        I_DataSet pointCloudDataSet = project.getType().getDataSet("PointCloud");
        if (pointCloudDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, pointCloudDataSet, null);
				updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null) {
					if (openedDataSets.contains("PointCloud")) {
						item.setVisible(true);
					}
				}else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisiblePointCloud")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading all the pictures in 2D
        I_DataSet planarDataSet = project.getType().getDataSet("Planar");
        if (planarDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, planarDataSet, null);
                // Planar and Panorama items get one GL dataset for each merged dataset name that
                // ResourceUtils.addMergedDataSets collects; with no merged names the item gets no
                // extra GL dataset.
                ArrayList<String> mergedList = new ArrayList<>();
                ResourceUtils.addMergedDataSets(mergedList, planarDataSet);
                for (int i=0;i<mergedList.size(); i++){
                    String name = mergedList.get(i);
                    item.addDataSetGL(new DataSetGL(name));
                }
				updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null) {
					if (openedDataSets.contains("Planar")) {
						item.setVisible(true);
					}
				}else if (openedDataSets == null ){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisiblePlanar")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading all the pictures in 3D
        I_DataSet panoramaDataSet = project.getType().getDataSet("Panorama");
        if (panoramaDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, panoramaDataSet, null);
				ArrayList<String> mergedList = new ArrayList<>();
				ResourceUtils.addMergedDataSets(mergedList, panoramaDataSet);
				for (int i=0;i<mergedList.size(); i++){
					String name = mergedList.get(i);
					item.addDataSetGL(new DataSetGL(name));
				}
                updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null) {
					if (openedDataSets.contains("Panorama")) {
						item.setVisible(true);
					}
				}else if (openedDataSets == null){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisiblePanorama")){
                        item.setVisible(true);
                    }
                }
            }
        }

        // Loading the annotations
        I_DataSet annotationsDataSet = project.getType().getDataSet("Annotation");
        if (annotationsDataSet != null){
            if (dataSetList != null){
                DataSetItem item = new DataSetItem(dataSetList, annotationsDataSet, null);
				updateDataSetItem(true, dataSetList, item, openedDataSets);
                if (openedDataSets != null) {
					if (openedDataSets.contains("Annotation")) {
						item.setVisible(true);
					}
				}else if (openedDataSets == null){
                    if (this.panoramaViewer.isVisibleAtOpenMappingResource("VisibleAnnotation")){
                        item.setVisible(true);
                    }
                }
            }
        }
        
        // Created whenever a PointCloud dataset exists, even without a dataset list, using a
        // pointcloud location with empty paths and this datatype's properties.
        if (pointCloudDataSet != null){
            Message.print("MoMaDataType", "Opening pointcloud datatype");
            pointCloudDataType = new PointCloudDataType(new DataSetLocation("pointcloud", "", ""), pointCloudDataSet, this.properties);
        }
    }

    /**
     * Collects the merged dataset names and checks the symbol (osl) file next to each one where
     * both ResourceUtils and SymbolLibraryManager allow it. With no merged names it checks the
     * dataset itself, passing null as the name. Any exception is logged and swallowed, so adding
     * the item goes on.
     */
    private static void checkOslFiles(DataSetItem dataSetItem) {
        try {
            I_DataSet dataSet = dataSetItem.getDataSet();
            ArrayList<String> namesList = new ArrayList<>();
            ResourceUtils.addMergedDataSets(namesList, dataSet);
            if (namesList.size() > 0) {
                for (int i=0; i<namesList.size(); i++) {
                    String name = namesList.get(i);
                    if (ResourceUtils.checkOslFile(dataSet, name)) {
                        if (SymbolLibraryManager.canHaveOslNextToIt(name)){
                            SymbolLibraryManager.checkOslFile(dataSet, name);
                        }
                    }
                }
            }else{
                if (ResourceUtils.checkOslFile(dataSet, null)){
                    if (SymbolLibraryManager.canHaveOslNextToIt(dataSet.getDataSetName())) {
                        SymbolLibraryManager.checkOslFile(dataSet, null);
                    }
                }
            }
        } catch (Exception e){
            Message.printError("MoMaDataType", e, "Check osl file.");
        }
    }

    /**
     * When add is true, it checks symbol files, groups the item under the viewer's mapping type,
     * inserts it at the top of the list, shows it if openedDataSets holds its dataset name,
     * informs the container and records it in dataSetItems. When add is false, it records a
     * visible item's name and removes the item, but leaves dataSetItems alone. Callers loop over
     * that list and clear it afterwards, since removing from it during their loop would break the
     * iteration.
     */
    private void updateDataSetItem(boolean add, DataSetList dataSetList, DataSetItem item, ArrayList<String> openedDataSets){
        DataSetListContainer dataSetListContainer = this.application.getDesktop().getDataSetListContainer();
        if (add){
            checkOslFiles(item);
            item.setGroupName(panoramaViewer.getMappingType());
            // Index 0 puts the newest item at the top of the list.
            dataSetList.add(0, item);
            if (openedDataSets != null){
                if (openedDataSets.contains(item.getDataSetName())){
                    item.setVisible(true);
                }
            }
            dataSetListContainer.refreshDataSetToOtherStates(add, item.getDataSet());
            // Recorded only on add, so closeResources, refreshDataSets and closeGroup can later
            // find every item they must remove.
            this.dataSetItems.add(item);
        }else{
            if (openedDataSets != null){
                if (item.isVisible()){
                    // For example, if the Trajectory item is visible when refreshDataSets runs,
                    // its dataset name is added here, and the following loadDataSets shows the new
                    // item with that name again.
                    openedDataSets.add(item.getDataSetName());
                }
            }
            dataSetList.remove(item);
            // The container is told about both additions and removals, with add telling it which
            // one happened.
            dataSetListContainer.refreshDataSetToOtherStates(add, item.getDataSet());
        }
    }
	
	/**
	 * Loads the project with null openedDataSets, so visibility falls back to the viewer's Visible
	 * settings, then re-renders the viewport so the new datasets are drawn.
	 */
	public final void addDataSetItems() throws Exception {
		//Open the project again
		this.loadProject(false, null);
		//Refresh
		this.application.getDesktop().getViewportComponent().render(true);
	}

    /**
     * Removes every listed item, recording visible names into openedDataSets when it is given. It
     * then closes the point cloud, project, orbit client and DTM, in that order. Each close
     * failure is logged and the next step still runs, and every field is nulled whether or not its
     * close worked, so a following loadProject starts from empty state.
     */
    private void closeResources(ArrayList<String> openedDataSets){
        DataSetList dataSetList = this.application != null ? this.application.getDataSetList() : null;
        if (dataSetList != null){
            for (DataSetItem item: this.dataSetItems){
                updateDataSetItem(false, dataSetList, item, openedDataSets);
            }
        }
        // Cleared only after the loop, because updateDataSetItem does not remove entries itself.
        this.dataSetItems.clear();
        if (pointCloudDataType != null){
            try {
                pointCloudDataType.closeGroup();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing pointcloud");
            }
        }
        pointCloudDataType = null;
        if (project != null){
            try {
                project.close();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing project");
            }
        }
        project = null;
        if (orbitClient != null){
            try {
                orbitClient.close();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing orbit client");
            }
        }
        orbitClient = null;
        if (dtmDataType != null){
            try {
                dtmDataType.closeGroup();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing dtm");
            }
        }
        dtmDataType = null;
    }

    /**
     * Rebuilds only the list items and the point cloud datatype, keeping the project, orbit client
     * and DTM. Visible names are collected while items are removed and passed to loadDataSets.
     * Because that list is never null here, the viewer's Visible settings are not consulted, so
     * only items that were shown before come back shown.
     */
    public final void refreshDataSets()throws Exception{
        Message.print("MoMaDataType", "Refresh datasets in datasetlist");
        ArrayList<String> openedDataSets = new ArrayList<>();
        DataSetList dataSetList = this.application != null ? this.application.getDataSetList() : null;
        if (dataSetList != null){
            for (DataSetItem item: this.dataSetItems){
                updateDataSetItem(false, dataSetList, item, openedDataSets);
            }
        }
        this.dataSetItems.clear();
        if (pointCloudDataType != null){
            try {
                pointCloudDataType.closeGroup();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing pointcloud");
            }
        }
        pointCloudDataType = null;
        ProjectType projectType = project.getType();
        // Runs before loadDataSets, which looks every dataset up again through this same project
        // type.
        projectType.resetResources();
        loadDataSets(openedDataSets);
        Message.print("MoMaDataType", "Refreshing is done");
    }

    /**
     * Maps each shown item to the project's datatype name for its dataset and skips items the
     * project has no name for. Returns an empty list when no project is loaded.
     */
    public final ArrayList<String> getVisibleDataSets(){
        ArrayList<String> visibleDataSets = new ArrayList<>();
        if (project != null){
            for (DataSetItem item: this.dataSetItems){
                if (item.isVisible()){
                    String datatype = project.getDataType(item.getDataSet());
                    if (datatype != null){
                        visibleDataSets.add(datatype);
                    }
                }
            }
        }
        return visibleDataSets;
    }

    /**
     * Closes all viewers, then all resources without recording visibility, and re-renders.
     * Project, orbit client and point cloud stay null until loadProject runs again through
     * addDataSetItems or resetResources.
     */
    public final void removeDataSetItems() {
        this.panoramaViewer.closeAllViewers();
        closeResources(null);
        //Refresh
        this.application.getDesktop().getViewportComponent().render(true);
    }

    public final void resetResources() throws Exception{
        resetResources(false);
    }

    /**
     * Full reload: closes the viewers, closes everything while recording visible dataset names,
     * then runs loadProject with those names. A new orbit client and project are built and the
     * same items reappear shown; reprocessTrajectory is passed through to rebuild the simplified
     * trajectory.
     */
    public final void resetResources(boolean reprocessTrajectory) throws Exception{
        Message.print("MoMaDataType", "Resetting all resources");
        this.panoramaViewer.closeAllViewers();
        ArrayList<String> openedDataSets = new ArrayList<>();
        closeResources(openedDataSets);
        loadProject(reprocessTrajectory, openedDataSets);
    }

    /**
     * Replaces only the Annotation dataset of a local project. It removes the list item while
     * remembering whether it was shown, closes the dataset, writes a new annotations file and
     * reopens the dataset. The fresh item is shown again through its recorded name. It returns
     * quietly when no project is loaded or the type is not a LocalProject, and every exception is
     * logged, not rethrown.
     */
    public final void refreshAnnotationsDataSet(boolean areEmptyAtProjectType, ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects,
                                                ProgressMonitor progressMonitor){
        try {
            if (project == null){
                return;
            }
            ProjectType projectType = project.getType();
            if (projectType instanceof LocalProject == false){
                return;
            }
            LocalProject localProject = (LocalProject) projectType;

            Message.print("MoMaDataType", "Refresh annotations dataset");
            ArrayList<String> openedDataSets = new ArrayList<>();
            DataSetList dataSetList = this.application != null ? this.application.getDataSetList() : null;
            I_DataSet annotationsDataSet = localProject.getDataSet("Annotation");
            if (annotationsDataSet != null){
                if (dataSetList != null){
                    // An index loop lets the matching entry be removed from dataSetItems by
                    // position; the break right after removal stops at the first match, before the
                    // shifted indices are read.
                    for (int i=0; i<dataSetItems.size(); i++){
                        DataSetItem item = dataSetItems.get(i);
                        String datasetName = item.getDataSetName();
                        if (datasetName.equals(annotationsDataSet.getDataSetName())){
                            boolean open = item.isVisible();
                            if (open){
                                openedDataSets.add(datasetName);
                            }

                            // Remove the annotation dataset
                            dataSetList.remove(item);
                            DataSetListContainer dataSetListContainer = this.application.getDesktop().getDataSetListContainer();
                            dataSetListContainer.refreshDataSetToOtherStates(false, item.getDataSet());
                            this.dataSetItems.remove(i);
                            break;
                        }
                    }
                }
            }

            // Close the annotation datasets in the project type
            localProject.closeDataSet("Annotation");

            // Create a new annotation file in the project folder
            AnnotationUtil.writeAnnotationsFile(project.getProjectDirectory(), areEmptyAtProjectType, annotatedDataSetObjects,
                    this.panoramaViewer.getContext().getExtensionHome(),
                    progressMonitor);

            // Looked up again after the file is written, so the new item wraps the reopened
            // dataset; if none is found, no item is added.
            annotationsDataSet = localProject.getDataSet("Annotation");
            if (annotationsDataSet != null){
                if (dataSetList != null){
                    DataSetItem item = new DataSetItem(dataSetList, annotationsDataSet, null);
                    updateDataSetItem(true, dataSetList, item, openedDataSets);
                }
            }

            Message.print("MoMaDataType", "Refreshing annotations dataset done");
        } catch (Exception exception){
            Message.printError("MoMaDataType", exception, "Error while refresh annotations dataset.");
        }
    }

    public final ResourceMapper getResourceMapper(){
        return this.resourceMapper;
    }
	
	//Get the parameters to render the panorama layer
	public final LayerPanorama.RenderParameters getPanoramaRenderParameters() {
		return this.panoramaRenderParameters;
	}
	//Get the parameters to render the photo marker layer
	public final LayerPhotoMarker.RenderParameters getPhotoMarkerRenderParameters() {
		return this.photoMarkerRenderParameters;
	}
	
    //Get the parameters to render the point cloud layer
    public final PointCloudLayer.RenderParameters getPointCloudRenderParameters() {
        // With no point cloud, a new default object is returned on each call, so changes made to
        // it are not kept.
        if (this.pointCloudDataType != null) {
            return this.pointCloudDataType.getRenderParameters();
        }else {
            return new PointCloudLayer.RenderParameters();
        }
    }

    //Get the parameters to render the trajectory layer
	public final LayerTrajectory.RenderParameters getTrajectoryRenderParameters() {
		return this.trajectoryRenderParameters;
	}

    //Get the control panel of the trajectory layer
    public final LayerTrajectoryControlPanel getTrajectoryParameterControlPanel(Component sourceComponent) {
        //Retrieve the control panel
        if (this.trajectoryControlPanel == null){
            // Built only on the first call; later calls return the same panel and ignore the new
            // source component.
            JFrame frame = Components.getParentJFrame(sourceComponent);
            this.trajectoryControlPanel = new LayerTrajectoryControlPanel(frame, this, null, trajectoryRenderParameters);

            //Place the dialog next to the source component
            if (sourceComponent.isShowing()){
                // Positioning happens only at creation and only when the source is showing, since
                // getLocationOnScreen requires a component on screen. Example: a button at (100,
                // 500), 40 pixels high, with a 300 pixel dialog gives x = 105 and y = 500 + 40 -
                // 300 - 30 = 210, so the dialog's bottom sits 30 pixels above the button's bottom.
                Point buttonPoint = sourceComponent.getLocationOnScreen();
                final JDialog dialog = this.trajectoryControlPanel.getDialog();
                int y = buttonPoint.y + sourceComponent.getHeight() - dialog.getHeight() - 30;
                dialog.setLocation(buttonPoint.x + 5, y);
            }
        }
        return this.trajectoryControlPanel;
    }

    /**
     * Returns an empty array, never null, when there is no project or project type or when the
     * lookup throws; the exception is only logged.
     */
    public final Trajectory[] getTrajectories(){
        Trajectory[] trajectories = new Trajectory[0];
        try {
            if (this.project == null || this.project.getType() == null){
                return trajectories;
            }
            trajectories = this.project.getType().getTrajectories();
        } catch (Exception exception){
            Message.printError("MoMaDataType", exception, "Error while getting trajectories");
        }
        return trajectories;
    }
	
	/**
	 * Get the current project.
	 *
	 * @return The project.
	 */
	public final Project getProject(){
		return this.project;
	}

    /**
     * Get the point cloud datatype.
     *
     * @return The point cloud datatype (may be null).
     */
    public final PointCloudDataType getPointCloudDataType(){
        return this.pointCloudDataType;
    }


    /**
     * Get the DTM datatype.
     *
     * @return The DTM datatype (may be null).
     */
    public final DEMDataType getDtmDataType(){
        return this.dtmDataType;
    }

    public final I_DataSet getPointCloudDataSet() throws Exception {
        // Asks the project type on every call, so the result follows the currently loaded project.
        return project.getType().getDataSet("PointCloud");
    }
    
	//Get a viewer bounds box
    public final CRSSpatialBounds getDataBounds() throws Exception {
        if (project == null){
            return null;
        }
        // Types are tried in this order and the first dataset with a CRS name and valid bounds
        // wins; bounds are never merged across types. Example: if Envelope is missing and Panorama
        // has a CRS but invalid bounds, Planar is tried next. Mesh, Dtm, annotations and
        // trajectories are not consulted.
        String[] datatypes = new String[]{
                "Envelope",
                "Panorama",
                "Planar",
                "PointCloud",
                "PointCloudOrthoRGB",
                "PointCloudOrthoIntensity",
                "PointCloudOrthoHeight",
				"PointCloudOrthoFixed",
                "PanoramasOrtho",
        };
        for (String type : datatypes) {
            I_DataSet dataSet = project.getType().getDataSet(type);
            if (dataSet != null) {
                String crsName = dataSet.getDataSetDescription().getCRS();
                CRSSpatialBounds bounds = null;
                if (crsName != null) {
                    SpatialBounds objectSpatialBounds = dataSet.getBounds();
                    if (objectSpatialBounds != null) {
                        if (objectSpatialBounds.isValid()) {
                            bounds = new CRSSpatialBounds(crsName, objectSpatialBounds);
                        }
                    }
                }
                if (bounds != null) {
                    return bounds;
                }
            }
        }
        return null;
    }

    /**
     * Computes a viewer start point at the first photo position. The position is moved into a
     * local plane around its own WGS84 location and given a height from the dataset. The result is
     * in the dataset CRS when that CRS is projected, and in the local CRS otherwise. Returns null
     * when the dataset is null or no height can be found.
     */
    public static CRSCoordinate getViewerStartPosition(I_DataSet dataSet, CRSCoordinate firstPhotoPosition)
            throws Exception {
        if (dataSet == null){
            return null;
        }
        // Stays false when the dataset has no CRS name, so the result then stays in the local CRS.
        boolean isProjected = false;
        String crsName = dataSet.getDataSetDescription().getCRS();
        if (crsName != null){
            CRS crs = CRS.getCRS(crsName);
            isProjected = crs.isProjected();
        }

        // EPSG code 4326 is WGS84 geographic, the base the local plane is defined against.
        CRS wgs84 = CRSFactory.getCRS("4326");
        CRSCoordinate viewerStartCoordinate = firstPhotoPosition.transformTo("4326");
        double[] ll = {viewerStartCoordinate.getCoordinate().getX(), viewerStartCoordinate.getCoordinate().getY()};

        // Create a local coordinate system around the start position
        String viewerCRSName = "LocalCRS:" + ll[0] + ";" + ll[1];
        Message.print("MoMaDataType", "Creating local viewer CRS '" + viewerCRSName + "'");
        // The degree values are turned into radians for the plane origin; for example, 4.5 degrees
        // becomes 4.5 × π / 180 ≈ 0.0785.
        CRS avCrs = LocalGeoGraphicPlane.createLocalCRS(viewerCRSName, wgs84, ll[0] * (Math.PI / 180.0), ll[1] * (Math.PI / 180.0), true);

        viewerStartCoordinate = firstPhotoPosition.transformTo(avCrs.getCode()+"");
        double[] projectedPositionCoordinate = new double[]{viewerStartCoordinate.getCoordinate().getX(), viewerStartCoordinate.getCoordinate().getY()};
        double z = 0.0;
        boolean zAssigned = false;
        // Ground height is sampled at the local x and y, with 1.0 as the last argument; a null
        // result means no ground value was found there.
        Double value = GroundHeight.calculateGroundHeight(dataSet, viewerStartCoordinate.getCRS(), projectedPositionCoordinate[0], projectedPositionCoordinate[1], 1.0);
        if (value != null) {
            // The start point is placed 3.0 above the ground, so a ground height of 12.5 gives z =
            // 15.5.
            z = value + 3.0;
            zAssigned = true;
        }else{
            // Fallback: the centre height of the dataset bounds, used without the 3.0 offset and
            // only when the bounds are valid.
            SpatialBounds bounds = dataSet.getBounds();
            if (bounds != null){
                if (bounds.isValid()){
                    z = bounds.getCenterZ();
                    zAssigned = true;
                }
            }
        }
        if (zAssigned){
            viewerStartCoordinate = new CRSCoordinate(viewerStartCoordinate.getCRS(), new Coord3dDouble(projectedPositionCoordinate[0], projectedPositionCoordinate[1], z));
            if (isProjected) {
                // Geographic or missing dataset CRSs keep the local plane coordinate instead.
                viewerStartCoordinate = viewerStartCoordinate.transformTo(crsName);
            }
            return viewerStartCoordinate;
        }
        return null;
    }

    /**
     * Get the datatype identifier this DataType currently represents.
     *
     * @return The datatype identifier.
     */
    public final String getDataTypeIdentifier() {
        return TYPE;
    }

    /**
     * Gets the CRS name of the panorama, planar or point cloud dataset.
     *
     * @return The CRS name of the models.
     * @throws Exception On error.
     */
    public final String getCRS() throws Exception {
        // Checks Panorama, then Planar, then PointCloud and returns the CRS of the first one
        // present, even when that CRS is null. Returns null when none of the three exists.
        I_DataSet panoramaDataSet = project.getType().getDataSet("Panorama");
        if (panoramaDataSet != null) {
            return panoramaDataSet.getDataSetDescription().getCRS();
        }
        I_DataSet planarDataSet = project.getType().getDataSet("Planar");
        if (planarDataSet != null) {
            return planarDataSet.getDataSetDescription().getCRS();
        }
        I_DataSet pointCloudDataSet = project.getType().getDataSet("PointCloud");
        if (pointCloudDataSet != null) {
            return pointCloudDataSet.getDataSetDescription().getCRS();
        }
        return null;
    }

    /**
     * Gets the bounding box of all models.
     *
     * @return The bounding box of all models.
     * @throws Exception On error.
     */
    public final SpatialBounds getSpatialBounds() throws Exception {
        // The envelope bounds are transformed into the CRS chosen by getCRS, so they share a CRS
        // with the panorama, planar or point cloud data.
        SpatialBounds spatialBounds = this.project.getEnvelopeBounds().transformTo(getCRS()).getBounds();
        return spatialBounds;
    }

	//Get the embedded datatypes
	public final DataType[] getEmbeddedDataTypes() {
		// The point cloud datatype is the only embedded datatype; without it the array is empty.
		if (this.pointCloudDataType != null) {
			return new DataType[]{this.pointCloudDataType};
		}else {
			return new DataType[0];
		}
	}
	
	//View - Create the layers
    public final Layer[] createLayers(Object object) {
		//Check the object
		if (!(object instanceof Viewer)) {
			// A target that is not a viewer gets no layers and leaves the thumbnail monitor
			// untouched.
			return new Layer[0];
		}
		Viewer viewer = (Viewer) object;

        // Created for the first viewer; each later viewer is handed to the existing monitor
        // through setViewer instead of creating a new one.
        if (this.thumbnailLoadMonitor == null){
            this.thumbnailLoadMonitor = new ThumbnailLoadMonitor(viewer);
        }else {
            this.thumbnailLoadMonitor.setViewer(viewer);
        }

		//Prepare the result
		ArrayList<Layer> layers = new ArrayList<>();

		//Add the construct panorama layers
		LayerPanorama layerPanorama = new LayerPanorama(this.application, viewer, this, getLocation(), this.panoramaRenderParameters);
		layers.add(layerPanorama);

		//Add the Photo Marker layer
		LayerPhotoMarker layerPhotoMarker = new LayerPhotoMarker(viewer, this, getLocation(), this.photoMarkerRenderParameters, this.panoramaRenderParameters);
        layers.add(layerPhotoMarker);

        //Add the point cloud layers
        if (this.pointCloudDataType != null) {
            // Point cloud layers come from the embedded datatype and sit between the marker layer
            // and the trajectory layer in the returned order.
            Layer[] pointCloudLayers = this.pointCloudDataType.createLayers(object);
            for (Layer layer : pointCloudLayers) {
                layers.add(layer);
            }
        }

        //Add the traject layer
        LayerTrajectory layerTrajectory = new LayerTrajectory(viewer, this, getLocation(), trajectoryRenderParameters, layerPanorama);
        layers.add(layerTrajectory);

		//Return the result
		return layers.toArray(new Layer[0]);
	}
	
	//Map Tool View - Does the datatypes already have this layer?
    public final boolean hasCreatedLayer(Layer layer) {
        //Is it a point cloud layer
        if (this.pointCloudDataType != null){
            // Layers from the embedded point cloud datatype count as ours, and are checked before
            // the datatype-layer and location tests below.
            if (this.pointCloudDataType.hasCreatedLayer(layer)){
                return true;
            }
        }

        //Is it a datatype layer
        if (layer.isDataTypeLayer() == false) {
            return false;
        }

        //Check we were the creator
        if (layer.getDataTypeLocation().same(this.getLocation()) == false) {
            // A layer of one of these classes created by another MoMaDataType has a different
            // location and is rejected here.
            return false;
        }

        //We created this layer?
        if (layer instanceof LayerPanorama) return true;
        // Any other layer class with the same location is not counted as created here.
        if (layer instanceof LayerPhotoMarker) return true;
        if (layer instanceof LayerTrajectory) return true;
        return false;
    }

    //View - Edit the layers parameters
    public final void editLayerParameters(Layer layer, java.awt.Component sourceComponent, LayerUseContext layerUseContext) {
        //Is it one of our layers?
        if (this.pointCloudDataType != null){
            // Point cloud layers are edited only by the embedded datatype; nothing else runs for
            // them.
            if (this.pointCloudDataType.hasCreatedLayer(layer)){
                this.pointCloudDataType.editLayerParameters(layer, sourceComponent, layerUseContext);
                return;
            }
        }

        //Is this a datatype layer
        if (layer.isDataTypeLayer() == false) {
            return;
        }

        //Check we were the creator
        if (layer.getDataTypeLocation().same(this.getLocation()) == false) {
            return;
        }

        //Panorama layer
        if (layer instanceof LayerPanorama) {
            //Show the layer parameter control panel
            LayerPanorama layerPanorama = (LayerPanorama) layer;
            // The panorama and marker panels get the parent frame cast to JFrame, while the
            // trajectory panel below takes the source component directly.
            JFrame frame = (JFrame) Components.getParentFrame(sourceComponent);
            LayerPanoramaControlPanel layerPanoramaControlPanel = layerPanorama.getParameterControlPanel(frame);
            //Show the parameters
            layerPanoramaControlPanel.setLayer(layer, layerUseContext);
            layerPanoramaControlPanel.setDialogVisible(true);
        }

        //Photo Marker
        if (layer instanceof LayerPhotoMarker) {
            //Show the layer parameter control panel
            LayerPhotoMarker layerPhotoMarker = (LayerPhotoMarker) layer;
            JFrame frame = (JFrame) Components.getParentFrame(sourceComponent);
            LayerPhotoMarkerControlPanel layerPhotoMarkerControlPanel = layerPhotoMarker.getParameterControlPanel(frame);
            //Show the parameters
            layerPhotoMarkerControlPanel.setLayer(layer, layerUseContext);
            layerPhotoMarkerControlPanel.setDialogVisible(true);
        }
        //Trajectory
        if (layer instanceof LayerTrajectory) {
            //Show the layer parameter control panel
            LayerTrajectory layerTrajectory = (LayerTrajectory) layer;
            LayerTrajectoryControlPanel layerPointControlPanel = layerTrajectory.getParameterControlPanel(sourceComponent);
            //Show the parameters
            layerPointControlPanel.setLayerUseContext(layerUseContext);
            layerPointControlPanel.setVisible(true);
        }
    }

    /**
     * Get MoMaDataType Layer mouse gestures.
     *
     * @return The MoMaDataTypes layer mouse gestures.
     */
    public final MouseGesture[] getLayerMouseGestures(Layer layer) {
        //Is it a point cloud layer
        if (this.pointCloudDataType != null){
            // Point cloud layers are delegated first. For the rest, hasCreatedLayer repeats the
            // point cloud test and then applies the datatype-layer and location checks.
            if (this.pointCloudDataType.hasCreatedLayer(layer)){
                return this.pointCloudDataType.getLayerMouseGestures(layer);
            }
        }

        //Make sure the layer was created by us
        if (!hasCreatedLayer(layer)) {
            return new MouseGesture[0];
        }

        //Return the layer mouse gestures
        if (layer instanceof LayerPanorama) {
            // Gestures are static per layer class, so every panorama layer shares the same set.
            return LayerPanorama.getMouseGestures();
        }
        if (layer instanceof LayerPhotoMarker) {
            return LayerPhotoMarker.getMouseGestures();
        }
        if (layer instanceof LayerTrajectory) {
            return LayerTrajectory.getMouseGestures();
        }
        return new MouseGesture[0];
    }

    /**
     * Get MoMaDataType Layer ViewOverlays.
     *
     * @return The MoMaDataTypes layer overlays.
     */
    public final ViewOverlay[] getLayerOverlays(Layer layer) {
        //Is it a point cloud layer
        if (this.pointCloudDataType != null){
            if (this.pointCloudDataType.hasCreatedLayer(layer)){
                return this.pointCloudDataType.getLayerOverlays(layer);
            }
        }

        //Make sure the layer was created by us
        if (!hasCreatedLayer(layer)) {
            return new ViewOverlay[0];
        }

        //Return the layer overlays
        if (layer instanceof LayerPanorama) {
            // Panorama layers supply their own overlays, and the photo marker layer is itself the
            // overlay. Trajectory overlays come from a static list shared by all trajectory
            // layers.
            return ((LayerPanorama) layer).getViewOverlays();
        }
        if (layer instanceof LayerPhotoMarker) {
            LayerPhotoMarker layerPhotoMarker = (LayerPhotoMarker) layer;
            return new ViewOverlay[]{layerPhotoMarker};
        }
        if (layer instanceof LayerTrajectory) {
            return LayerTrajectory.getViewOverlays();
        }
        return new ViewOverlay[0];
    }

    /**
     * Add actions to perform on layers for this group.
     *
     * @param layer Layer to find actions for.
     */
    public final void addLayerActions(Layer layer, JPopupMenu menu) {
        //Make sure the layer was created by us
        if (!hasCreatedLayer(layer)) {
            // Only panorama layers add menu entries; point cloud layers pass hasCreatedLayer but
            // add nothing, because this method does not delegate to the embedded datatype.
            return;
        }
        //Return the layer actions
        if (layer instanceof LayerPanorama){
            LayerPanorama layerPanorama = (LayerPanorama)layer;
            layerPanorama.populateContextMenu(menu);
        }
    }
	
	/**
	 * Close this datatype.
	 *
	 * @throws Exception On close error.
	 */
	@Override
	public final void closeGroup() throws Exception {
		// Does the same teardown as closeResources without recording visibility. It also hides the
		// trajectory panel, closes the thumbnail monitor and finally runs the base close. Failures
		// in the sub-closes are logged, so super.closeGroup still runs.
		Message.print("MoMaDataType", "Closing project '" + Files.trimExtension(this.getLocation().getLocation()) + "'");
        //Close the resources

        //Remove from datasetlist
        DataSetList dataSetList = this.application != null ? this.application.getDataSetList() : null;
        if (dataSetList != null){
            for (DataSetItem item: this.dataSetItems){
                updateDataSetItem(false, dataSetList, item, null);
            }
        }
        this.dataSetItems.clear();
        if (this.trajectoryControlPanel != null) {
            // Only hidden; the field keeps the panel, so a later
            // getTrajectoryParameterControlPanel returns the same one.
            this.trajectoryControlPanel.setVisible(false);
        }
        if (this.thumbnailLoadMonitor != null) {
            // Closed and dropped, so the next createLayers builds a new monitor.
            this.thumbnailLoadMonitor.close();
            this.thumbnailLoadMonitor = null;
        }
        if (pointCloudDataType != null){
            try{
                pointCloudDataType.closeGroup();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing pointcloud");
            }
        }
        pointCloudDataType = null;
        if (project != null){
            try {
                project.close();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing project");
            }
        }
        project = null;
        if (orbitClient != null){
            try {
                orbitClient.close();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing orbit client");
            }
        }
        orbitClient = null;
        if (dtmDataType != null){
            try {
                dtmDataType.closeGroup();
            } catch (Exception e){
                Message.printError("MoMaDataType", e, "Error while closing dtm");
            }
        }
        dtmDataType = null;

        //Close the datatype
		super.closeGroup();
	}

    /**
     * Get the orbit client.
     *
     * @return The orbit client this datatype is using.
     */
    @Override
    public final I_OrbitClient getOrbitClient() {
        return this.orbitClient;
    }

    /**
     * Open a DataSet without editing permissions.
     *
     * @param mission A Project object instance.
     * @param purpose Name of the DataSet to open.
     * @param location Not used.
     * @return The opened DataSet.
     * @throws Exception On open error.
     */
    @Override
    public final I_DataSet addDataSet(Project mission, String purpose, String location) throws Exception {
        // Ignores mission and location and opens the named dataset without editing rights through
        // the client from loadProject, so it works only while that client is open.
        return orbitClient.openDataSetWithPermissions(purpose, DataSetPermissions.NO_EDITING);
    }

    /**
     * Get the ServerLogin the user has logged into.
     *
     * @return The ServerLogin (may be null).
     */
    @Override
    public final ServerLogin getServerLogin() {
        // Returns null when there is no application.
        return this.application == null ? null : this.application.getServerLogin();
    }

    /**
     * Get the extension server used.
     *
     * @return The extension server used.
     */
    @Override
    public final I_Service getExtensionServer() {
        return this.extensionServer;
    }

    /**
     * Get this MoMaDataType.
     *
     * @return This MoMaDataType.
     */
    @Override
    public final MoMaDataType getMoMaDataType() {
        // Lets the project reach its owning datatype through the context interface.
        return this;
    }

    /**
     * Set the extension server.
     *
     * @param extensionServer The extension server.
     */
    public final void setExtensionServer(I_Service extensionServer) {
        this.extensionServer = extensionServer;
    }

	/**
	 * Is the dataset opened by the project or by the point cloud datatype?
     *
	 * @param dataSetName Dataset name.
	 * @return True if it is.
	 */
    public final boolean hasOpenedDataSet(String dataSetName) {
        // The project is checked first. Only then are the point cloud datasets compared by name
        // ignoring case, so PointCloud and pointcloud match in that second check.
        if (this.project.hasOpenedDataSet(dataSetName)){
            return true;
        }
        if (this.pointCloudDataType == null){
            return false;
        }
        for (DataSet dataSet: this.pointCloudDataType.getPointCloudDataSets()){
            if (dataSet.getDataSetName().equalsIgnoreCase(dataSetName)){
                return true;
            }
        }
        return false;
    }
    
    /** 
     * Set the calibration listener.
     * @param listener
     */
    public final void addCalibrationListener(ICalibrationListener listener){
    	this.calibrationListener = listener;
    }
    
    /** 
     * Remove the calibration listener.
     * @param listener
     */
    public final void removeCalibrationListener(ICalibrationListener listener){
    	this.calibrationListener = null;
    }    
    
    /** 
     * Inform the calibration listener
     * @param photo
     * @param viewer
     */
    public final void informCalibrationListener(PhotoImage photo, Viewer viewer){
    	// Returns without building a PhotoDebugger when there is no photo or no listener.
    	if (photo == null){
    		return;
    	}
    	if (this.calibrationListener == null){
    		return;
    	}
    	PhotoDebugger photoDebugger = new PhotoDebugger(photo, viewer);
    	// The debugger goes to the single stored listener set by addCalibrationListener.
    	this.calibrationListener.addPhotoDebugger(photoDebugger);
    }
    
    /** 
     * Open a project into a MoMaData type.
     * @param pathProject
     * @param application
     * @param extensionServer
     * @param extensionId
     * @param mappingContext
     * @param panoramaViewer
     * @param openedDataSets
	 * @throws Exception
	 * @return
	 */
	public static MoMaDataType openProject(String pathProject, Application application, 
			I_Service extensionServer, String extensionId, MappingManager.Context mappingContext, 
            PanoramaViewer panoramaViewer, ArrayList<String> openedDataSets) throws Exception {
		//If the file does not exists, create a new one
		if (FileSystem.fileExists(pathProject + ".moma") == false) {
			(new java.io.File(pathProject + ".moma")).createNewFile();
		}
		// The path is given without extension, and .moma is appended for both location arguments,
		// so project becomes project.moma. An empty file is created first when missing. The
		// constructor then loads the project, so any load failure reaches the caller.
		MoMaDataType momaDataType = new MoMaDataType(new DataSetLocation(MoMaDataType.TYPE, pathProject + ".moma", pathProject + ".moma")
                    , new Properties(), application, extensionServer, extensionId, mappingContext, panoramaViewer, openedDataSets);
		
		return momaDataType;
	}
	
	/* Method for Panorama tool */
	
	public static double getHeightAdjustment(IPanoramaViewer panoramaViewer, double zfactor){
		// Each missing link (viewer, datatype, project) returns zfactor unchanged; otherwise the
		// project properties decide the adjustment.
		if (panoramaViewer == null){
			return zfactor;
		}
		MoMaDataType moMaDataType = panoramaViewer.getProjectDataType();
		if (moMaDataType == null){
			return zfactor;
		}
		Project project = moMaDataType.getProject();
		if (project == null){
			return zfactor;
		}
		Properties projectProperties = project.getProjectProperties();
		return Project.getHeightAdjustment(projectProperties, zfactor);
	}
	
    public static Trajectory[] getTrajectories(IPanoramaViewer panoramaViewer){
        // Returns null for a missing viewer or datatype. The instance getTrajectories instead
        // returns an empty array when the project is missing, so callers must handle both.
        if (panoramaViewer == null){
            return null;
        }
        try{
            MoMaDataType moMaDataType = panoramaViewer.getProjectDataType();
            if (moMaDataType == null){
                return null;
            }
            return moMaDataType.getTrajectories();
        }catch (Exception exception){
            Message.printError("MoMaDataType", exception, "Error while get the trajectories");
        }
        return null;
    }
	
	public static boolean hasTrajectories(IPanoramaViewer panoramaViewer){
		try{
			Trajectory[] trajectories = getTrajectories(panoramaViewer);
			// Null and empty both count as no trajectories, so the result is false whenever
			// getTrajectories cannot reach a project.
			if (trajectories == null || trajectories.length == 0){
				return false;
			}
			return true;
		}catch (Exception exception){
			Message.printError("MoMaDataType", exception, "Error while check the trajectories");
			return false;
		}
	}
	
	public static String getProjectName(IPanoramaViewer panoramaViewer){
		if (panoramaViewer == null){
			// Returns the string error when the viewer, its datatype or the project is missing.
			return "error";
		}
		MoMaDataType moMaDataType = panoramaViewer.getProjectDataType();
		if (moMaDataType == null){
			return "error";
		}
		Project project = moMaDataType.getProject();
		if (project == null){
			return "error";
		}
		return project.getName();
	}
}
