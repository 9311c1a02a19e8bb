package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.client.RearrangeView;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.publics.ICatalogMappingListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.spatial.ZRangeProvider;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPosition;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * Panorama viewer
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext, ITaskListener, ViewerGroup,
        ViewerPreferences, PlacePointFunction3DListener, ViewGroundPositionProvider, ViewPointFunctionListener,
        ViewportFunctionManager.FunctionListener, PlacePointFunctionListener, ToolAction.ConsumerListener,
        CursorManager.I_CursorSetter, ActionListener, ChangeListener {

    private Context context;

    private Properties properties;
    private Element configElement;

    private UIFDesktop desktop;
    private MappingManager.Context mappingContext;

    private ToolAction activateOpenViewAction;
    private ToolAction toolAction;
    private ToolAction openPreviousPhotoAction;
    private ToolAction switchPointCloudVisibilityAction;
    private ToolAction removeAction;
    private ICatalogMappingListener catalogMappingListener;

    private ArrayList<PhotoViewer> photoViewers;

    /**
     * The PanoramaViewer context
     */
    public interface Context {

        /**
         * Gets the TorviBex application
         *
         * @return TorviBex application
         */
        Application getApplication();

        /**
         * Gets the properties of extension
         *
         * @return properties of extension
         */
        DataKey getExtensionProperties();

        /**
         * Gets the server
         *
         * @return server
         */
        I_Service getExtensionServer();

        /**
         * Gets the extension home
         *
         * @return extension home
         */
        File getExtensionHome();

        /**
         * Gets the desktop
         *
         * @return desktop
         */
        UIFDesktop getDesktop();

        /**
         * Gets the mapping sidebar
         *
         * @return mapping sidebar
         */
        MappingSidebar getMappingSidebar();

        /**
         * Shows the object inspector
         *
         * @param mapViewer map viewer
         */
        void showObjectInspector(PanoramaViewer mapViewer);

        /**
         * Gets the main viewport component
         *
         * @param mapViewer map viewer
         * @return main viewport component
         */
        I_ViewportComponent getMainViewportComponent(PanoramaViewer mapViewer);

        /**
         * Gets the data set editor
         *
         * @param mapViewer map viewer
         * @return data set editor
         */
        DataSetEditor getDataSetEditor(PanoramaViewer mapViewer);

        /**
         * Gets the selected data sets
         *
         * @param mapViewer map viewer
         * @return selected data sets
         */
        I_DataSet[] getSelectionDataSets(PanoramaViewer mapViewer);

        /**
         * Customize the new object
         *
         * @param mapViewer     map viewer
         * @param dataSet       data set
         * @param modelDefinition  model definition of object
         * @param object           object
         * @param measurement measurement
         * @return true if object is customized, otherwise false
         */
        boolean customizeNewObject(PanoramaViewer mapViewer, I_DataSet dataSet,
                                   ModelDefinition modelDefinition, SpatialInformationObject object,
                                   PointMeasurement measurement);

        /**
         * Create a snapshot
         *
         * @param mapViewer     map viewer
         * @param viewportComponent viewport component
         * @return true if sanpshot is created, otherwise false
         */
        boolean requestSnapshot(PanoramaViewer mapViewer, Viewer viewportComponent);

        /**
         * Measure the mapping elements
         *
         * @param mapViewer map viewer
         * @return true if mapping elements are measure, otherwise false
         */
        boolean measure(PanoramaViewer mapViewer);

        /**
         * Gets measure state of context
         *
         * @param mapViewer map viewer
         * @return true if context is measuring
         */
        boolean isMeasuring(PanoramaViewer mapViewer);

        /**
         * Gets the root directory of production
         *
         * @return root directory of production
         */
        File getProductionRootDirectory();

        /**
         * Opens the mapping data type
         *
         * @param projectName   project name
         * @param client        orbit client
         * @param errorMessages error messages
         * @return opened mapping data type
         */
        MoMaDataType openProjectDataType(String projectName, I_OrbitClient client,
                                         ArrayList<String> errorMessages) throws Exception;

        /**
         * Closes the mapping data type
         */
        void closeProjectDataType();

        /**
         * Gets the mapping data type
         *
         * @return mapping data type
         */
        MoMaDataType getProjectDataType();

        /**
         * Gets the project manager
         *
         * @return project manager
         */
        ProjectManager getProjectManager();

        /**
         * Gets the current project
         *
         * @return current project
         */
        Project getProject();

        /**
         * Add data set to mapping data type
         *
         * @param dataSetPath data set path
         * @param typeId      typeId
         */
        void addDataSet(String dataSetPath, String typeId) throws Exception;

        /**
         * Add data set to mapping data type
         *
         * @param dataSetName data set name
         * @param typeId      data set type
         * @param location    data set location
         * @param coordinate  coordinate
         * @param user        user
         * @param password    password
         */
        void addDataSet(String dataSetName, String typeId, DataSetLocation location, String coordinate, String user,
                        String password) throws Exception;

        /**
         * Set the project name
         *
         * @param projectName project name
         */
        void setProjectName(String projectName);

        /**
         * Gets the Panorama tab
         *
         * @return Panorama Tab
         */
        PluginPanel getPanoramaTab();

        /**
         * Show the tab Panorama Preferences
         */
        void showPanoramaPreferencesPanel();

        /**
         * Defines if the map scale value can follow the zoom viewpoint action (view synchronization)
         *
         * @return true if the map scale value can follow the zoom viewpoint action
         */
        boolean canFollowZoom();

        /**
         * Defines if the map scale must force the zoom values of all views with the 'Force equal zoom' option
         *
         * @return true if the map scale must force the zoom values of all views
         */
        boolean canForceEqualZoom();

        /**
         * Defines if the views can be displayed in the tab or in an other window
         *
         * @return the display preference of the views
         */
        String showViewsInTab();

        /**
         * Defines if the view synchronization is available
         *
         * @return true if the view synchronization is available
         */
        boolean canSyncViews();

        /**
         * Defines if the map synchronization is available
         *
         * @return true if the map synchronization is available
         */
        boolean canSyncMaps();

        /**
         * Defines if the viewing directions can be displayed in 3D viewers
         *
         * @return true if the viewing directions can be displayed in 3D viewers
         */
        boolean canDisplayViewingDirection();

        /**
         * Defines if the views can be rearranged in the Panorama tab
         *
         * @return true if the views can be rearranged in the Panorama tab, otherwise false
         */
        boolean canRearrangeViews();

        /**
         * Sets the rearrange views
         *
         * @param rearrangeViews rearrange views
         */
        void setRearrangeViews(ArrayList<RearrangeView> rearrangeViews);

        /**
         * Sets the view to maximun or restore it
         *
         * @param view the view
         */
        void setMaximizeOrRestoreView(Component view);

        /**
         * Gets the state of rearrange views maximized
         *
         * @return state of rearrange views maximized
         */
        boolean isRearrangeViewsMaximized();

        /**
         * Gets the reattach button
         *
         * @return the reattach button
         */
        JButton getReattachButton();

        /**
         * Returns if the pixels of an image can be displayed
         *
         * @return true if the pixels of an image can be displayed
         */
        boolean showImagePixels();

        /**
         * Returns if the pixel tags of an image can be displayed
         *
         * @return true if the pixel tags of an image can be displayed
         */
        boolean showTagsImagePixels();

        /**
         * Returns the image pixel color
         *
         * @return the image pixel color
         */
        Color getImagePixelColor();

        /**
         * Returns if the segmentations of an image can be displayed
         *
         * @return true if the segmentations of an image can be displayed
         */
        boolean showSegmentations();

        /**
         * Returns the segmentation color
         *
         * @return the segmentation color
         */
        Color getSegmentationColor();

        /**
         * Returns the transparency value of the segmentation color
         *
         * @return the transparency value of the segmentation color
         */
        double getSegmentationTransparency();

        /**
         * Defines if the opening of the blur and erase extension is available
         *
         * @return true if the opening of the blur and erase extension is available
         */
        boolean isBlurAndEraseExtensionAvailable();

        /**
         * Defines if a resource is visible when a view of Panorama is opened
         *
         * @param resource resource
         * @return true if the resource is visible
         */
        boolean isVisibleAtOpenMappingResource(String resource);

        /**
         * Open a wizard
         *
         * @param resource resource ID
         * @param runDir   Directory of the run
         */
        void openWizard(String resource, String runDir);
    }

    /**
     * Does nothing when no catalog listener is registered.
     */
    public final void informCatalogListenerWhenRemovingRuns(ProjectDeclaration[] runs) {
        if (catalogMappingListener == null) return;
        catalogMappingListener.removeRuns(this, runs);
    }

    /**
     * Gets the user data directory of extension
     *
     * @return user data directory of extension
     */
    private File getUserDataDirectory() {
        // Both the user data path and the extension subdirectory are created on demand. The
        // subdirectory is named after the extension home folder. mkdir creates a single level
        // only.
        String userDataPath = Settings.replaceMetaMappings("<USERDATAPATH>");
        File file = new File(userDataPath);
        if (!file.exists()) {
            file.mkdir();
        }
        // Requires a context whose extension home is set.
        String extensionName = getContext().getExtensionHome().getName();
        file = new File(file, extensionName);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Gets the user template directory of extension
     *
     * @return user template directory of extension
     */
    private File getUserTemplateDirectory() {
        File file = getUserDataDirectory();
        file = new File(file, "template");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Gets the user project directory of extension
     *
     * @return user project directory of extension
     */
    public final File getProjectsUserDirectory() {
        File file = getUserDataDirectory();
        file = new File(file, "projects");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Gets the user point cloud legend file name
     *
     * @return user point cloud legend file name
     */
    public final String getUserPointCloudLegendFileName() {
        File file = getUserDataDirectory();
        file = new File(file, "legend");
        if (!file.exists()) {
            file.mkdir();
        }
        // Only the path is built here. The legend file itself is not created, but its parent
        // directory is.
        file = new File(file, "point_cloud.olg");
        return file.getAbsolutePath();
    }

    /**
     * The name is resolved inside the user template directory. The returned file may not exist.
     */
    @Override
    public final File getProjectTemplate(String name) {
        File file = getUserTemplateDirectory();
        return new File(file, name);
    }

    /**
     * Per File.listFiles, the result is null when the directory cannot be listed.
     */
    @Override
    public final File[] getProjectTemplates() {
        File file = getUserTemplateDirectory();
        return file.listFiles();
    }

    /**
     * Gets the program templates
     *
     * @return program templates
     */
    private File[] getProgramTemplateFiles() {
        // Program templates live under <extension home>/project/template. The result is null when
        // that directory is missing or cannot be listed.
        File file = new File(getContext().getExtensionHome(), "project");
        file = new File(file, "template");
        return file.listFiles();
    }

    /**
     * Checks for an exact, case-sensitive name match against the program templates. Returns false
     * when the program template directory cannot be listed.
     */
    public final boolean isTemplateInProgramDirectory(String s) {
        File[] programFiles = getProgramTemplateFiles();
        if (programFiles == null) return false;
        for (int i = 0; i < programFiles.length; i++) {
            File programTemplateFile = programFiles[i];
            if (programTemplateFile.getName().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy the missing templates in the user template directory
     */
    private void copyMissingTemplates() {
        // Copies each program template that has no entry of the same name in the user template
        // directory. Existing user templates are never overwritten, even when their content
        // differs. Errors are logged, not thrown.
        try {
            File userTemplateDirectory = getUserTemplateDirectory();
            File[] programFiles = getProgramTemplateFiles();
            if (programFiles != null) {
                Message.print("PanoramaViewer", "Check " + programFiles.length + " template(s) in the program directory");
                for (int i = 0; i < programFiles.length; i++) {
                    File templateFile = programFiles[i];
                    String templateFileName = templateFile.getName();
                    // Check if the template is in the templates directory
                    boolean found = false;
                    // The user directory is listed again for each program template, so entries
                    // copied earlier in this loop are also taken into account.
                    File[] userFiles = userTemplateDirectory.listFiles();
                    for (int j = 0; j < userFiles.length; j++) {
                        File userFile = userFiles[j];
                        String userFileName = userFile.getName();
                        if (templateFileName.equals(userFileName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        File newFile = new File(userTemplateDirectory, templateFileName);
                        Message.print("PanoramaViewer", "Copy directory '" + templateFile + "' to new location '" + newFile + "'");
                        // Each template entry is copied as a directory, under its own name.
                        Files.copyDirectory(templateFile, newFile, true, null);
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while check the templates");
        }
    }

    /**
     * Focuses the photo viewers on a position. Recognised option keys are "fov" (a Double),
     * "getTilt" (a String parsed as a boolean, false by default) and "viewerId" (a String). A
     * value of any other type is ignored, as if absent. Returns null on success and a user-facing
     * message otherwise.
     */
    public final String focusToPosition(CRSCoordinate position, Map<String, Object> optionValues) {
        try {
            Double fov = null;
            Boolean tilt = null;
            String viewerId = null;
            if (optionValues != null) {
                Object fovObject = optionValues.get("fov");
                if (fovObject != null && (fovObject instanceof Double)) {
                    fov = (Double) fovObject;
                }
                Object tiltObject = optionValues.get("getTilt");
                if (tiltObject != null && (tiltObject instanceof String)) {
                    tilt = Numbers.getBoolean((String) tiltObject, false);
                }
                Object viewerObject = optionValues.get("viewerId");
                if (viewerObject != null && (viewerObject instanceof String)) {
                    viewerId = (String) viewerObject;
                }
            }
            // An absent tilt option is passed as false.
            if (tilt == null) {
                addPhotoAtViewerIndex(position, false, fov, viewerId);
            } else {
                addPhotoAtViewerIndex(position, tilt, fov, viewerId);
            }
            // Checked after the add, so the message reports that no viewer exists even after the
            // attempt to show the photo.
            if (getViewerCount() == 0) {
                return "No viewer opened";
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while focus to position.");
            return "Error while focus to position";
        }
    }

    /**
     * This viewer always reports itself as a first-class provider.
     */
    public final boolean isFirstClassProvider() {
        return true;
    }

    /**
     * Finds a ground point below a Map2D position: the project point cloud is tried first, then
     * the DEM. precedenceFiles is shared between callers and each source file is added before it
     * is queried, so a file already in the list is skipped and a file that yields no intersection
     * still stays in it. Returns null when no project data type is open, when neither source gives
     * an intersection, or on any exception.
     */
    public final ViewGroundPosition createGroundPositionWithMap2DCoordinate(String appendText, CRSCoordinate map2DPosition,
                                                                            boolean withPointCloud, boolean withDem,
                                                                            ArrayList<String> precedenceFiles) {
        try {
            MoMaDataType mappingDataType = getProjectDataType();
            if (mappingDataType == null) return null;
            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get ground position with Map2D coordinate");
            if (withPointCloud) {
                Project project = mappingDataType.getProject();
                if (project != null) {
                    if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get Point Cloud intersection");
                    ProjectType type = project.getType();
                    I_DataSet dataSet = type.getDataSet("PointCloud");
                    if (dataSet != null) {
                        String pointCloudFileName = new File(dataSet.getDataSetName()).getAbsolutePath();
                        // Paths are compared in absolute form, so the same file reached through
                        // different relative paths still counts as one entry in precedenceFiles.
                        if (!precedenceFiles.contains(pointCloudFileName)) {
                            precedenceFiles.add(pointCloudFileName);

                            // The point cloud tools are loaded by class name, so this class has no
                            // compile-time dependency on them. Any failure to load or instantiate
                            // them goes to the outer catch, which returns null for the whole
                            // lookup.
                            ZRangeProvider orbitXPointCloud = (ZRangeProvider) Class.forName("com.torvibex.orbitx.pointcloud.util.SpatialTools").newInstance();
                            if (orbitXPointCloud != null) {
                                Coordinate map2DCoordinate = map2DPosition.getCoordinate();
                                // The range is queried in the CRS of the given position, using its
                                // X and Y.
                                Range range = orbitXPointCloud.getBoxZRangeXYDesktop(pointCloudFileName,
                                        map2DPosition.getCRS(), map2DCoordinate.getX(), map2DCoordinate.getY(), 1.0d);
                                // Only a valid range is used. The lowest Z it reports becomes the
                                // ground height, while X, Y and CRS are kept from the input
                                // position.
                                if (range != null && range.isValid()) {
                                    if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found Point Cloud intersection");
                                    CRSCoordinate sceneCoordinate = new CRSCoordinate(map2DPosition.getCRS(), new Coord3dDouble(map2DCoordinate.getX(), map2DCoordinate.getY(), range.getMin()));
                                    return new ViewGroundPosition("Point Cloud intersection in " + getMappingDescription(), pointCloudFileName, sceneCoordinate);
                                }
                            }
                        }
                    }
                }
            }
            // The DEM is tried only when the point cloud step did not already return a position.
            if (withDem) {
                if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get DEM intersection");
                DEMDataType demDataType = mappingDataType.getDtmDataType();
                if (demDataType != null) {
                    String demFileName = new File(demDataType.getFileName()).getAbsolutePath();
                    if (!precedenceFiles.contains(demFileName)) {
                        precedenceFiles.add(demFileName);
                        CRSCoordinate sceneCoordinate = DemUtils.getDemIntersection(demDataType, map2DPosition);
                        if (sceneCoordinate != null) {
                            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found DEM intersection");
                            return new ViewGroundPosition("DEM intersection in " + getMappingDescription(), demFileName, sceneCoordinate);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating ground position with Map2D coordinate.");
            return null;
        }
    }

    /**
     * Resolves a pixel of a 3D viewer against the project DEM. It follows the same precedenceFiles
     * rule as the Map2D variant and returns null when no project data type is open, when there is
     * no DEM or intersection, or on error.
     */
    public final ViewGroundPosition createGroundPositionWithView3DPixelCoordinate(String appendText,
                                                                                  MapViewer viewer, int x, int y,
                                                                                  boolean withPointCloud, boolean withDem,
                                                                                  ArrayList<String> precedenceFiles) {
        try {
            MoMaDataType mappingDataType = getProjectDataType();
            if (mappingDataType == null) return null;
            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get ground position with pixel coordinate");
            if (withDem) {
                if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get DEM intersection");
                DEMDataType demDataType = mappingDataType.getDtmDataType();
                if (demDataType != null) {
                    String demFileName = new File(demDataType.getFileName()).getAbsolutePath();
                    if (!precedenceFiles.contains(demFileName)) {
                        precedenceFiles.add(demFileName);
                        CRSCoordinate sceneCoordinate = DemUtils.getDemIntersection(demDataType, viewer, x, y);
                        if (sceneCoordinate != null) {
                            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found DEM intersection");
                            return new ViewGroundPosition("DEM intersection in " + getMappingDescription(), demFileName, sceneCoordinate);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating ground position with pixel coordinate.");
            return null;
        }
    }

    /**
     * Returns a ground Z only for a viewer that belongs to this group. Viewers are matched by
     * reference, not by equality, and any other viewer gives null. Both lookups run only when
     * withDem is true: the DEM intersection first, then the project reference Z.
     */
    public final Double calculateGroundHeight(String appendText, MapViewer viewer, int xPixel,
                                              int yPixel, boolean withPointCloud, boolean withDem,
                                              ArrayList<String> precedenceFiles) {
        try {
            MoMaDataType mappingDataType = getProjectDataType();
            if (mappingDataType == null) return null;
            Viewer[] viewers = getViewers();
            for (int i = 0; i < viewers.length; i++) {
                if (viewers[i] == viewer) {
                    if (withDem) {
                        if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get DEM intersection");
                        DEMDataType demDataType = mappingDataType.getDtmDataType();
                        if (demDataType != null) {
                            String demFileName = new File(demDataType.getFileName()).getAbsolutePath();
                            if (!precedenceFiles.contains(demFileName)) {
                                precedenceFiles.add(demFileName);
                                CRSCoordinate sceneCoordinate = DemUtils.getDemIntersection(demDataType, viewer, xPixel, yPixel);
                                if (sceneCoordinate != null) {
                                    if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found DEM intersection");
                                    return sceneCoordinate.getCoordinate().getZ();
                                }
                            }
                        }
                        // Reached when there is no DEM, when the DEM file is already in
                        // precedenceFiles, or when the pixel has no DEM intersection.
                        if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get reference Z");
                        Project project = mappingDataType.getProject();
                        if (project != null) {
                            String valueZ = project.hasPropertyReferenceZ();
                            if (valueZ != null) {
                                if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found reference Z");
                                // The reference Z is kept as a string on the project. 0.0 is
                                // passed as the fallback value for the conversion.
                                return Numbers.getDouble(valueZ, 0.0d);
                            }
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while calculate ground height.");
            return null;
        }
    }

    /**
     * This overload always returns null.
     */
    public final Double calculateGroundHeight(String appendText, I_ViewportComponent viewportComponent,
                                              CRSCoordinate map2DCoordinate, boolean withPointCloud, boolean withDem,
                                              ArrayList<String> precedenceFiles) {
        return null;
    }

    public final void activatedFunction(ViewportFunctionManager sender) throws Exception {

    }

    public final void deactivatingFunction(ViewportFunctionManager sender) throws Exception {

    }

    /**
     * Forwards a triggered select or pan function to every open photo viewer. The 2D manager is
     * matched against the 2D function classes, and the 3D and GL managers against the 3D classes.
     * Both map to the same PhotoViewer callbacks. Other managers and other function types are
     * ignored.
     */
    public final void triggeringFunction(ViewportFunctionManager sender) throws Exception {
        // No photo viewer is open, so there is nothing to notify.
        if (this.photoViewers.size() == 0) return;
        if (this.desktop.getViewportFunctionManager2D() == sender) {
            ViewportFunction function = sender.getActiveFunction();
            if (function instanceof SelectFunction) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.onSelectFunctionTriggered();
                }
            } else if (function instanceof PanFunction) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.onPanFunctionTriggered();
                }
            }
        } else if (this.desktop.getViewportFunctionManager3D() == sender || this.desktop.getViewportFunctionManagerGL() == sender) {
            ViewportFunction function = sender.getActiveFunction();
            if (function instanceof SelectFunction3D) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.onSelectFunctionTriggered();
                }
            } else if (function instanceof PanFunction3D) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.onPanFunctionTriggered();
                }
            }
        }
    }
}
