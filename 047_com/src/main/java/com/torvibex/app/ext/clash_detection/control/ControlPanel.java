package com.torvibex.app.ext.clash_detection.control;

import com.torvibex.app.ext.clash_detection.ClashDetectionExtension;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.model.SettingsItem;
import com.torvibex.app.ext.clash_detection.overlay.ExecuteMapcanvas3DOverlay;
import com.torvibex.app.ext.clash_detection.overlay.Mapcanvas3DOverlay;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.shape.IShapeParametersListener;
import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.SPathFile;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.spatial.parallel.Parallel;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class ControlPanel implements IProjectListener, IViewerListener,
        IShapeParametersListener, IManageProject, WorkspaceElementListener {

    /**
     * Resolved once when the class loads, from the language settings, with the English text as
     * default.
     */
    public static final String CLASH_DETECTION_DIALOG_TITLE = Settings.getLanguage("clearance_clash.dialog.title", "Clash Detection");
    public static final String CLASH_DETECTION_LABEL = Settings.getLanguage("clearance_clash.label", "Clashes");
    public static final String CLASH_DETECTION_NAME = Settings.getLanguage("clearance_clash.name", "Clash Detections");

    private ClashDetectionExtension extension;
    private TrajectManager trajectManager;
    private IPanoramaViewer panoramaViewer;

    private JPanel mainPanel;
    private JPanel contentPanel;
    private ManageProjectPanel manageProjectPanel;
    private PreparePanel preparePanel;
    private ExecutePanel executePanel;

    private ClashDetectionDataType clashDetectionDataType;

    private boolean opening;
    private boolean closing;
    private boolean deleting;
    private boolean changingProject;

    private SPath selectedShapeHit;
    private SPath selectedShapeNearHit;
    private SPath selectedShapeWatchList;

    /**
     * Create the control panel
     */
    public ControlPanel(ClashDetectionExtension extension) {
        this.extension = extension;
        trajectManager = new TrajectManager();

        // ---------------------
        // Manage project panel
        // ---------------------
        manageProjectPanel = new ManageProjectPanel(getDesktop(), this, "ext_clash_detection", null, null);

        // -----------------
        // Prepare panel
        // ----------------
        preparePanel = new PreparePanel(this);

        // -----------------
        // Execute panel
        // ----------------
        executePanel = new ExecutePanel(this);

        // Initialize the prepare panel and the execute panel
        preparePanel.init();
        executePanel.init();

        JPanel pathPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // getPathComponent reads from the prepare panel, so this must come after that panel is
        // created and initialised.
        pathPanel.add(getPathComponent().getComponent());

        JPanel sideBarPanel = OrbitLookAndFeel.createSideBarPanel();
        sideBarPanel.setLayout(new com.torvibex.tool.layout.VerticalLayout());
        sideBarPanel.add(pathPanel, VerticalLayout.place(0, true, true));
        sideBarPanel.add(preparePanel.getLengthPanel(), VerticalLayout.place(0));

        // -----------------------
        // Create the content panel
        // -----------------------
        enabledComponents();
        contentPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        contentPanel.add(manageProjectPanel.getComponent(), VerticalLayout.place(0, true));
        contentPanel.add(ManageProjectUtils.getPanelPath(sideBarPanel), VerticalLayout.place(2, true));
        contentPanel.add(preparePanel.getShapePanel(), VerticalLayout.place(2, true));
        contentPanel.add(executePanel.getAnalyzePanel(), VerticalLayout.place(2, true));
        contentPanel.add(executePanel.getResultsPanel(), VerticalLayout.place(2, true));
        contentPanel.add(executePanel.getViewSettingsPanel(), VerticalLayout.place(2, true));

        // -------------------
        // Create main panel
        // -------------------
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        mainPanel.add(contentPanel, VerticalLayout.place(0, true));

        // Create the two mapcanvas overlays
        new Mapcanvas3DOverlay(this);
        new ExecuteMapcanvas3DOverlay(this);

        // -------------------
        // Update table of recent projects
        // -------------------
        updateOpenListManager();

        // Update menu options file
        enabledFileOptionsMenuSideBar(true);

        // Nothing in this class removes the workspace or shape listeners.
        getWorkspace().addElementListener(this);

        // Add the listener to each draw of the shape module
        ShapeParameters.addShapeListener(this);
    }


     public final void addPanoramaListeners(){
        // The local variable shadows the field but is filled through getPanoramaViewer, so the
        // field is cached as well.
        IPanoramaViewer panoramaViewer = getPanoramaViewer();
        if(panoramaViewer != null) {
            // Add the listeners to the viewers panorama
            panoramaViewer.addViewerListener(this);
            panoramaViewer.addProjectListener(this);
        }else{
            // Without a panorama viewer no listeners are added; only the path component is
            // refreshed.
            preparePanel.refreshPathComponent();
        }
    }

    public final JComponent getComponent() {
        return mainPanel;
    }


    /**
     * Update manageProjectPanel project name
     */
    private void updateProjectName() {
        if (clashDetectionDataType == null) {
            manageProjectPanel.setTextFieldNameProject("");
        } else {
            manageProjectPanel.setTextFieldNameProject(clashDetectionDataType.getNameProject());
        }
    }

    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if (clashDetectionDataType == null) {
            manageProjectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    /**
     * Enabled the file options menu of the manageProjectPanel panel
     */
    public final void enabledFileOptionsMenuSideBar(boolean enabled) {
        // While a run is executing the menu items always receive true. Otherwise the flag is
        // passed inverted: enabled true sends false to enabledMenuItems, and enabled false sends
        // true.
        if (executePanel.isExecuting()) {
            manageProjectPanel.enabledMenuItems(true);

        } else {
            // Enabled the file options menu
            if (!enabled) {
                manageProjectPanel.enabledMenuItems(true);
            } else {
                manageProjectPanel.enabledMenuItems(false);
            }
        }
    }

    /**
     * Update the list of recent projects
     */
    public final void updateOpenListManager() {
        manageProjectPanel.updateOpenListManager();
    }

    public final void addProjectToRecentManager(String nameProject) {
        manageProjectPanel.addProjectToRecentManager(nameProject);
    }

    public final void removeProjectFromRecentManager(String nameProject) {
        manageProjectPanel.removeProjectFromRecentManager(nameProject);
    }

    /**
     * Get the extension
     */
    public final ClashDetectionExtension getExtension() {
        return extension;
    }

    /**
     * Get the application
     */
    public final Application getApplication() {
        return extension.getApplication();
    }

    /**
     * Get the global orbit client
     */
    public final I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /**
     * Get the desktop
     */
    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    /**
     * Get the dataset list (or layer manager)
     */
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Get the 2D - Map Canvas component
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /**
     * Get the 3D - Map Canvas component
     */
    public final ViewerComponent getViewportComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * Return true if the 3D - Map Canvas component is selected
     */
    public final boolean isView3D() {
        return getDesktop().isView3D();
    }

    /**
     * Get the workspace
     */
    public final Workspace getWorkspace() {
        return extension.getWorkspace();
    }

    /**
     * Get the prepare panel
     */
    public final PreparePanel getPreparePanel() {
        return preparePanel;
    }

    /**
     * Get the execute panel
     */
    public final ExecutePanel getExecutePanel() {
        return executePanel;
    }

    /**
     * Get clearance objects
     */
    public final ClearanceObject[] getOverlayClearanceObjects() {
        return executePanel.getOverlayClearanceObjects();
    }

    /**
     * Return true if the hits are shown
     */
    public final boolean showHits() {
        return executePanel.showHits();
    }

    /**
     * Return true if the near hits are shown
     */
    public final boolean showNearHits() {
        return executePanel.showNearHits();
    }

    /**
     * Return true if the watch list is shown
     */
    public final boolean showWatchList() {
        return executePanel.showWatchList();
    }

    /**
     * Return true if the labels are shown
     */
    public final boolean showLabels() {
        return executePanel.showLabels();
    }

    /**
     * Return true if highlight selection is selected
     */
    public final boolean highlightSelection() {
        return executePanel.highlightSelection();
    }

    /**
     * Get selected clearance objects in table 'clearance objects list'
     */
    public final ArrayList<String> getSelectedClearanceObjectsInTable() {
        return executePanel.getSelectedClearanceObjectsInTable();
    }

    public final boolean isSequenceSelected(String sequence) {
        ArrayList<String> clearanceObjects = getSelectedClearanceObjectsInTable();
        // An empty selection never matches. Entries are compared with equals, so a null sequence
        // never matches.
        if (clearanceObjects.size() == 0) {
            return false;
        }

        for (int i = 0; i < clearanceObjects.size(); i++) {
            if (clearanceObjects.get(i).equals(sequence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if in the execute panel, the cut to bottom checkbox is selected
     */
    public final boolean cutBottomExecute() {
        return executePanel.cutBottomExecute();
    }

    /**
     * Get margin near hits in execute panel
     */
    public final double getMarginNearHitsExecute() {
        return executePanel.getMarginNearHitsExecute();
    }

    /**
     * Get margin watch list in execute panel
     */
    public final double getMarginWatchListExecute() {
        return executePanel.getMarginWatchListExecute();
    }

    /**
     * Get point path in execute panel
     */
    public final OPoint3D getMetricPointPathExecute() {
        return executePanel.getMetricPointPathExecute();
    }

    /**
     * Set a new metric point path on the path in the execute panel
     */
    public final void setNewPointOnPath(CRSCoordinate crsCoordinate) {
        // A null coordinate, or one with no projection onto the path, leaves the execute panel's
        // point unchanged. Errors are logged, not thrown.
        if (crsCoordinate == null) {
            return;
        }
        try {
            // Get the new point path on the path
            OPoint3D metricPointPath = getTrajectManager().getMetricProjectionPoint(crsCoordinate);
            if (metricPointPath == null) {
                return;
            }
            executePanel.setNewMetricPointPath(metricPointPath);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while set new point on path.");
        }
    }

    /**
     * Get the path component in the prepare panel
     */
    public final PathComponent getPathComponent() {
        return preparePanel.getPathComponent();
    }

    /**
     * Get the traject manager
     */
    public final TrajectManager getTrajectManager() {
        return trajectManager;
    }

    /**
     * Get the clash detection datatype
     */
    public final ClashDetectionDataType getClashDetectionDataType() {
        return clashDetectionDataType;
    }

    public final String getPointcloudCRS() {
        // Null when no project is open.
        if (clashDetectionDataType == null) {
            return null;
        } else {
            return clashDetectionDataType.getPointCloudCRS();
        }
    }

    /**
     * Repaint 2D map component
     */
    public final void repaint2DMap(boolean render) {
        if (render) {
            getViewportComponent2D().render(true);
        } else {
            getViewportComponent2D().render();
        }
    }

    /**
     * Repaint 3D map component
     */
    public final void repaint3DMap(boolean render) {
        if (render) {
            getViewportComponent3D().render(true);
        } else {
            getViewportComponent3D().render();
        }
    }

    /**
     * Save settings
     */
    public final void saveSettings(String pick,
                                   String zoom,
                                   String translation,
                                   String time_influence,
                                   String sell_size,
                                   String maximum_number_results,
                                   String advanced_settings,
                                   String ogs_geom_detail_function,
                                   String batch_processing,
                                   String save_button,
                                   String search_polygons,
                                   String search_polygons_distance,
                                   String cancel_calculations,
                                   String label) {
        // Settings are only stored with an open project; without one the call does nothing.
        if (clashDetectionDataType == null) {
            return;
        }

        clashDetectionDataType.setSettingsManager(pick, zoom, translation, time_influence, sell_size, maximum_number_results,
                advanced_settings, ogs_geom_detail_function, batch_processing, save_button, search_polygons, search_polygons_distance,
                cancel_calculations, label);
    }

    /**
     * Save status
     */
    public final void saveStatus(String sequence,
                                 String frameNumber,
                                 String status) {
        // Without an open project the status is not stored.
        if (clashDetectionDataType == null) {
            return;
        }
        clashDetectionDataType.saveStatus(sequence, frameNumber, status);
    }

    /**
     * Save classification between two sequences
     */
    public final void saveClassification(String sequence1,
                                         String sequence2,
                                         String typeClassification) {
        // Without an open project the classification is not stored.
        if (clashDetectionDataType == null) {
            return;
        }
        clashDetectionDataType.saveClassification(sequence1, sequence2, typeClassification);
    }

    /**
     * Delete the OPS files
     */
    public final void deleteOPSFiles() {
        if (clashDetectionDataType == null) {
            return;
        }
        clashDetectionDataType.deleteOPSFiles();
    }

    /**
     * Enabled components
     */
    public final void enabledComponents() {
        try {
            // Enabled 'File Options Menu' in manageProjectPanel panel
            enabledFileOptionsMenuSideBar(true);

            // Enabled components in the prepare panel
            preparePanel.enabledComponents();

            // Enabled components in the execute panel
            executePanel.enabledComponents();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while enabled components");
        }
    }

    /**
     * Apply settings item (_occ)
     */
    private void applySettingsItem(SettingsItem settingsItem) {
        // Enable components
        enabledFileOptionsMenuSideBar(true);

        // Apply settings
        preparePanel.setProject(settingsItem);

        // Apply settings and set the first point path
        executePanel.setProject(settingsItem);
        executePanel.setFirstPointPath();

        // Pass the panorama viewer to the clash detection execution
        executePanel.getExecuteClashDetection().setPanoViewers(getPanoramaViewer(), 1);
    }

    /**
     * Update the traject manager
     */
    public final void updateTrajectManager() {
        Message.print("ControlPanel", "UPDATE TRAJECT MANAGER");
        trajectManager.createNewList(getPathComponent().getPathDataSet());
    }

    /**
     * Set directories and point cloud file
     */
    private void setClearancePath(){
        try{
            Message.print("ControlPanel", "Set Clearance Path");
            // Set directories and point cloud file
            getPreparePanel().setDirectoyPathAndPointCloudFile(clashDetectionDataType);

            // Update the traject manager
            updateTrajectManager();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while set path directory and point cloud file");
        }
    }


    /**
     * Set the panels after opening a project
     */
    public final void setPanelsAfterOpening() {
        SettingsItem settingsItem = null;
        // Without a project the settings item stays null, and applySettingsItem then sets up the
        // panels with null.
        if(clashDetectionDataType != null) settingsItem = clashDetectionDataType.getSettingsItem();

        // Set Path
        setClearancePath();

        // Update project name in mangeProjectPanel
        updateProjectName();

        // Update open list recents projects manager
        updateOpenListManager();

        //Apply settings
        applySettingsItem(settingsItem);

        // Enabled the components in the sidebar and the tables
        enabledComponents();
    }

    /**
     * Set the panels after closing the current project (_occ)
     */
    public final void setPanelsAfterClosing() {
        // Set Path
        setClearancePath();

        // Update project name in mangeProjectPanel
        updateProjectName();

        // Apply settings item
        applySettingsItem(null);

        // Enabled the components in the sidebar and the tables
        enabledComponents();
    }

    public final void setPanels() {
        // Update open list recents projects manager
        updateOpenListManager();

        // Enabled the components in the sidebar and the tables
        enabledComponents();
    }

    public final void setPanelsShape() {
        preparePanel.refreshComboBoxShapes();
        preparePanel.enabledComponents();
    }

    /**
     * Save the clearance objects in the hits folder of the project directory
     */
    public final void saveItemsInTheHitsFolder(boolean saveHits, boolean saveNearHits, boolean saveWatchList) {
        // Without an open project nothing is saved.
        if (clashDetectionDataType == null) {
            return;
        }

        // Get the clearance objects
        ClearanceObject[] clearanceObjects = executePanel.getClearanceObjects();

        // Save the clearance objects in the hits folder
        clashDetectionDataType.saveItemsForHistManager(clearanceObjects, saveHits, saveNearHits, saveWatchList);
    }

    /**
     * Delete all shape dataSet in the hits folder
     */
    public final void deleteAllFilesInHitsDirectory(boolean hits) {
        // Without an open project nothing is deleted.
        if (clashDetectionDataType == null) {
            return;
        }
        clashDetectionDataType.deleteAllFilesInHitsDirectory(hits);
    }

    /**
     * Open a dataset with its name
     */
    public final I_DataSet openDataSet(String dataSetName) {
        I_DataSet dataSet = null;
        try {
            // With a project open, datasets go through the datatype; without one they go straight
            // to the orbit client. Errors are logged and give null.
            if (clashDetectionDataType == null) {
                dataSet = openOrbitDataSet(dataSetName);
            } else {
                dataSet = clashDetectionDataType.openDataSet(dataSetName);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while open dataset");
        }
        return dataSet;
    }

    /**
     * Open a dataset with its name
     */
    public final I_DataSet openOrbitDataSet(String dataSetName) {
        I_DataSet dataSet = null;
        try {
            dataSet = getOrbitClient().openDataSet(dataSetName);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while open orbit dataset");
        }
        return dataSet;
    }

    /**
     * Close a dataset
     */
    public final void closeDataSet(String dataSetName) {
        try {
            // With a project open the datatype closes the dataset; without one the orbit client
            // does. Errors are logged.
            if (clashDetectionDataType == null) {
                closeOrbitDataSet(dataSetName);
            } else {
                clashDetectionDataType.closeDataSet(dataSetName);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while close dataset");
        }
    }

    /**
     * Close a dataset
     */
    public final void closeOrbitDataSet(String dataSetName) {
        try {
            getOrbitClient().closeDataSet(dataSetName);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while close orbit dataset");
        }
    }

    /**
     * Find a dataset with its name
     */
    public final I_DataSet findOrbitDataSet(String dataSetName) {
        I_DataSet dataSet = null;
        try {
            dataSet = getOrbitClient().findDataSet(dataSetName);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while find orbit dataset");
        }
        return dataSet;
    }

    /**
     * Close current dataseries project (_occ)
     */
    private void closeCurrentProject() {
        if (clashDetectionDataType != null) {
            clashDetectionDataType.closeProject();
        }
        clearClashDetectionDataType();
    }

    /**
     * Clear clash detection datatype (occ + opc)
     */
    public final void clearClashDetectionDataType() {
        // This only drops the reference; the project is not closed here. closeCurrentProject
        // closes the project first and then calls this.
        clashDetectionDataType = null;
    }

    /**
     * Close the current OCC project
     */
    private void closeProjectAction() {
        try {
            closing = true;
            Message.print("ControlPanel", "Close the project");

            // Close current project of the application
            closeCurrentProject();

            // Update list recents projects manager
            updateOpenListManager();

            // Set the panels
            setPanelsAfterClosing();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while close the project");
        } finally {
            closing = false;
        }
    }

    /**
     * Create clash detection datatype
     */
    private void createClashDetectionDataType(){
        if (clashDetectionDataType != null) {
            // Any existing project is closed before the new datatype replaces it, so at most one
            // datatype is held at a time.
            closeCurrentProject();
        }

        clashDetectionDataType = new ClashDetectionDataType(this);
    }

    /**
     * Open clash detection datatype with occ or opc file
     */
    private void openProjectFile(String fileName, boolean opcFile) throws Exception {
        // Check if the opc/occ file exists
        File occFile = new File(fileName);
        // A missing file returns without touching the current project or the panels.
        if (!occFile.exists()) {
            return;
        }

        // Create our datatype for the given occ file
        createClashDetectionDataType();

        // Open it
        opening = true;
        // The opening flag is set only for the duration of openProject. openProjectWithDataSet
        // ignores calls made within that window.
        boolean open;
        try {
            open = clashDetectionDataType.openProject(occFile, opcFile);
        } finally {
            opening = false;
        }

        // A failed open closes and drops the new datatype. The panels are still updated
        // afterwards, then for the no-project state.
        if (!open) {
            closeCurrentProject();
        }else{
            // Add project to recent documents
            addProjectToRecentManager(clashDetectionDataType.getRecentFileName());
        }

        // Set panels
        setPanelsAfterOpening();

        // Set slice parameters
        setSliceParameters();
    }

    /**
     * Open clash datatype with occ file
     */
    public final void openClashDetectionDataType(File occFile) {

        // Check if the occ file exists
        if(occFile == null || !occFile.exists()) {
            // A null or missing file only shows the error, and the current project stays open.
            ManageProjectUtils.showErrorNoProjectFile(CLASH_DETECTION_DIALOG_TITLE);
            return;
        }

        Message.print("ControlPanel", "Open clash-detection datatype with occ-file '"+occFile+"'");


        // Close current project of the application
        closeCurrentProject();

        // Set the panels
        setPanelsAfterClosing();

        // Create our datatype for the given occ file
        createClashDetectionDataType();

        // Open it
        opening = true;
        // Here the opc file name is derived from the occ file, whereas openProjectFile passes a
        // flag for the kind of file it was given.
        String opcFileName = ClashDetectionDataType.getSourceFile(occFile);
        boolean open = clashDetectionDataType.openProject(occFile, opcFileName);
        opening = false;

        // A failed open closes and drops the new datatype; the panels are then set for the
        // no-project state.
        if (!open) {
            closeCurrentProject();
        }else {
            // Add project to recent documents
            addProjectToRecentManager(clashDetectionDataType.getRecentFileName());
        }

        // Set panels
        setPanelsAfterOpening();

        // Set slice parameters
        setSliceParameters();
    }

    public final boolean isModePositionShapeActivated(){
        return extension.isModePositionShapeActivated();
    }

    /**
     * Set the slice parameters
     */
    public final void setSliceParameters(){
        SPath[] metricSPath = getTrajectManager().getMetricSPaths();
        // With no metric paths, whether null or empty, the slice parameters are cleared by passing
        // null for both the paths and the CRS.
        if(metricSPath == null || metricSPath.length == 0) {
            extension.setSliceParameters(null, null);
        }else{
            String pathCRS = getTrajectManager().getMetricCRS();
            // Set the slice parameters
            extension.setSliceParameters(metricSPath, pathCRS);
        }
    }

    /**
     * Enab/disab slice component
     */
    public final void enabledSliceComponent(boolean activated){
        extension.enabledSliceComponent(activated);
    }

    public final JToggleButton getToggleButtonPositionShape(){
        return extension.getToggleButtonPositionShape();
    }

    public static Image getImagePoint(){
        return Resources.getImage("handler_point.png");
    }

    public static Image getImageOverlay(String type){
        // The type must not be null. Matching is exact and case-sensitive on Hit, Near and Watch;
        // any other type gives no image.
        if(type.equals("Hit")) return Resources.getImage("handler_hit.png");
        else if(type.equals("Near")) return Resources.getImage("handler_near_hit.png");
        else if(type.equals("Watch")) return Resources.getImage("handler_watch_list.png");
        else return null;
    }

    public static Image getImageFollowUp(){
        return Resources.getImage("status_follow_up.png");
    }

    public static Image getImageOk(){
        return Resources.getImage("status_ok.png");
    }

    public static Color getColorOverlay(String type){
        // Same three types as getImageOverlay; any other type falls back to white.
        if(type.equals("Hit")) return ExecutePanel.COLOR_HIT;
        else if(type.equals("Near"))  return ExecutePanel.COLOR_NEAR_HIT;
        else if(type.equals("Watch")) return ExecutePanel.COLOR_WATCH_LIST;
        else return Color.WHITE;
    }

    /**
     * Get the reference frame from a point and a line
     * @param metricLine Metric Line
     * @param metricOPoint3D Metric point on the line (position of the frame reference)
     */
    public final ReferenceFrame getReferenceFrame(OLine3D metricLine, OPoint3D metricOPoint3D){
        OPoint3D lineDirection = metricLine.getDirection();
        double heading = ReferenceFrame.getPanAngle(lineDirection);
        double tilt = ReferenceFrame.getTiltAngle(lineDirection);
        // Heading and tilt follow the line direction and roll is fixed at 0.0, so the frame sits
        // at metricOPoint3D looking along the line. The point is used as given and is not checked
        // to lie on the line.
        return new ReferenceFrame(metricOPoint3D, heading, tilt, 0.0);
    }

    /**
     * Get the world position from a reference frame and a frame position
     * @param referenceFrame Metric Reference frame
     * @param framePosition Metric frame position in the reference frame
     * @return Metric world position
     */
    public final OPoint3D getWorldPosition(ReferenceFrame referenceFrame, Coordinate framePosition){
        // The frame position is read with Y and Z swapped: frame X stays first, frame Z becomes
        // the second axis and frame Y the third, so a frame offset (1, 2, 3) enters the transform
        // as (1, 3, 2). The new point is then overwritten in place by frameToWorld, so
        // framePosition itself is only read.
        OPoint3D worldPosition = new OPoint3D(framePosition.getX(), framePosition.getZ(), framePosition.getY(), true);
        referenceFrame.frameToWorld(worldPosition, worldPosition);
        return worldPosition;
    }

    /**
     * Zoom to the entire path dataSet on the 2D and 3D map canvas
     */
    public final void zoomToPathDataSet(boolean forceRender) {
        try{
            I_DataSet dataSet = getPathComponent().getPathDataSet();
            if(dataSet != null) getPathComponent().zoomToDataSet(dataSet, forceRender);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while zoom to path dataset");
        }
    }

    /**
     * Zoom to point on 2D map canvas
     */
    public final void zoomToPoint2DMap(Coordinate pointCoordinate, String pointCRS) throws Exception{
        if (pointCoordinate == null || pointCRS == null) {
            return;
        }

        Message.print("ControlPanel", "Zoom to point on 2D-mapcanvas");
        // Get the 2D map canvas component and view definition
        I_ViewportComponent viewportComponent = getViewportComponent2D();
        ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();

        // Get the view crs
        String viewCRS = viewDefinition.getCRS();
        // Without a view CRS there is nothing to transform into, so the view is left unchanged.
        if(viewCRS == null) return;

        // Transform the coordinate
        Coordinate crsCoordinate = new CRSCoordinate(pointCRS, pointCoordinate).transformTo(viewCRS).getCoordinate();

        // Set the new view coordinate
        viewDefinition.setOrigin(crsCoordinate.getX(), crsCoordinate.getY());
        // Only X and Y of the transformed point set the origin, and its Z is ignored. The changed
        // view definition is written back to the viewport before rendering.
        viewportComponent.getViewport().setViewDefinition(viewDefinition);

        viewportComponent.render(true);
        viewportComponent.getComponent().repaint();
    }

    /**
     * Zoom to point on 3D map canvas
     */
    public final void zoomToPoint3DMap(Coordinate pointCoordinate, String pointCRS, Coordinate marginRectHits, double pan, double tilt) throws Exception{
        if (pointCoordinate == null || pointCRS == null) {
            return;
        }

        Message.print("ControlPanel", "Zoom to point on 3D-mapcanvas");
        // Get the 3D map canvas component
        ViewerComponent viewportComponent = getViewportComponent3D();

        // Get the orbit viewer
        Viewer viewer = viewportComponent.getViewer();

        // Get the view crs
        String viewCRS = viewer.getViewCRS();

        // Transform the coordinate
        if(marginRectHits == null){
            // Without a margin rectangle the point itself becomes the camera position, with the
            // given pan and tilt.
            Coordinate newCoord = new CRSCoordinate(pointCRS, pointCoordinate).transformTo(viewCRS).getCoordinate();
            OPoint3D pointViewCRS = OPoint3D.fromCoordinate(newCoord, false);
            Message.print("ControlPanel", "-Set view position : " + pointViewCRS);
            viewer.setViewPosition(viewCRS, pointViewCRS, pan, tilt);
            viewer.getViewComponent().render(true);
        }
        else{
            // Get the view position
            OPoint3D viewPos = viewer.getViewPosition();

            // Transform the coordinate
            Coordinate newCoord = new CRSCoordinate(pointCRS, pointCoordinate).transformTo(viewCRS).getCoordinate();
            // Transform the coordinate
            Coordinate marginRectHitsNewCoord = new CRSCoordinate(pointCRS, marginRectHits).transformTo(viewCRS).getCoordinate();

            // Get the position of the camera relative to the hit
            OPoint3D opPointViewRelative = OPoint3D.create();
            // The camera keeps its offset to marginRectHits and moves with it onto the new point.
            // With the view at (100, 200, 50), marginRectHits at (90, 190, 40) and the point at
            // (300, 400, 60), the offset is (10, 10, 10) and the camera goes to (310, 410, 70).
            // Both inputs are first transformed from pointCRS into the view CRS, so the
            // subtraction and addition happen in one CRS.
            opPointViewRelative.setXYZ(viewPos.getX()-marginRectHitsNewCoord.getX(), viewPos.getY()-marginRectHitsNewCoord.getY(), viewPos.getZ()-marginRectHitsNewCoord.getZ());
            // Get the new position of the camera
            OPoint3D pointViewCRS = OPoint3D.create();
            pointViewCRS.setXYZ(opPointViewRelative.getX()+newCoord.getX(), opPointViewRelative.getY()+newCoord.getY(), opPointViewRelative.getZ()+newCoord.getZ());
            Message.print("ControlPanel", "-Set view position : " + pointViewCRS);
            // No pan or tilt is passed here, so the pan and tilt arguments only take effect when
            // marginRectHits is null.
            viewer.setViewPosition(viewCRS, pointViewCRS);
            viewer.getViewComponent().render(true);
        }
    }


    /**
     * Get setting item
     */
    public final SettingsItem getSettingsItem(){
        // Null when no project is open.
        if(clashDetectionDataType == null) return null;
        return clashDetectionDataType.getSettingsItem();
    }

    /**
     * Get selected shape hit
     */
    public final SPath getSelectedShapeHit(){
        return selectedShapeHit;
    }

    /**
     * Get selected shape near hit
     */
    public final SPath getSelectedShapeNearHit(){
        return selectedShapeNearHit;
    }

    /**
     * Get selected shape watch list
     */
    public final SPath getSelectedShapeWatchList(){
        return selectedShapeWatchList;
    }

    /**
     * Refresh the metric selected shape (Parallel Near Hits and Parallel Watch List)
     */
    public final void refreshSelectedShape(String selectionName){
        ShapeDataSet selectedShapeDataSet = getSelectedShapeDataSet();
        // The position on the path is updated before the shapes are rebuilt from it. A null
        // dataset clears all three shapes.
        if(selectedShapeDataSet != null) selectedShapeDataSet.setPositionOnPath(selectionName);
        setSelectedShapes(selectedShapeDataSet);
    }

    /**
     * Get selected shape data set
     */
    public final ShapeDataSet getSelectedShapeDataSet(){
        return getPreparePanel().getSelectedShapeDataSet();
    }

    public final void setSelectedShapes(ShapeDataSet selectedShapeDataSet){
        try{
            // All three shapes are cleared first, so a null dataset, an empty shape file or an
            // exception part way leaves them null instead of keeping the previous selection.
            selectedShapeHit = null;
            selectedShapeNearHit = null;
            selectedShapeWatchList = null;

            if(selectedShapeDataSet == null) return;

            // Load metric/crs selected shape (first one)
            List<SPath> shapes = new ArrayList<SPath>();
            SPathFile.load(shapes, true, selectedShapeDataSet.getDataSetName());
            if(shapes.size() == 0) return;

            // Only the first shape in the file is used; any others are ignored.
            SPath metricSPath = shapes.get(0);

            // Set selection metric position to the selected shapes
            CoordinateIterator coordinateIterator = metricSPath.getCoordinateIterator();

            // Set the selection metric position to each point of the selected shape
            Coord2dDouble pointPosition = selectedShapeDataSet.getPositionOnPath();

            // The shape is shifted in place by the position on the path, X and Y only, with Z left
            // as loaded. A point (1, 2) with position (5, -3) becomes (6, -1). The shift happens
            // once, before the copy and the two parallels are built, so all three share the same
            // offset.
            while (coordinateIterator.hasNext()) {
                Coordinate metricPointSelectedShape = coordinateIterator.next();
                metricPointSelectedShape.setX(metricPointSelectedShape.getX() + pointPosition.getX());
                metricPointSelectedShape.setY(metricPointSelectedShape.getY() + pointPosition.getY());
            }

            // Create the metric hit
            selectedShapeHit = metricSPath.copy(true);

            // Create the metric near hit
            selectedShapeNearHit = Parallel.create(metricSPath, true, getMarginNearHitsExecute(), 2);

            // Create the metric watch list
            selectedShapeWatchList = Parallel.create(metricSPath, true, getMarginWatchListExecute(), 2);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while set selected shapes");
        }
    }


    /**
     * Get the directory of hits
     */
    public final String getHitsDirectory(){
        if(clashDetectionDataType == null) return null;
        File directory = clashDetectionDataType.getHitsDirectory();
        // A directory that no longer exists on disk is reported as null, the same as having no
        // project.
        if(directory == null || !directory.exists()) return null;
        else return directory.getPath();
    }

    /**
     * Get the directory of near hits
     */
    public final String getNearHitsDirectory(){
        if(clashDetectionDataType == null) return null;
        File directory = clashDetectionDataType.getNearHitsDirectory();
        // Null without a project or when the directory is missing on disk.
        if(directory == null || !directory.exists()) return null;
        else return directory.getPath();
    }

    /**
     * Get the directory of watch list
     */
    public final String getWatchListDirectory(){
        if(clashDetectionDataType == null) return null;
        File directory = clashDetectionDataType.getWatchListDirectory();
        // Null without a project or when the directory is missing on disk.
        if(directory == null || !directory.exists()) return null;
        else return directory.getPath();
    }

    /**
     * Get the panorama viewer
     */
    public final IPanoramaViewer getPanoramaViewer(){
        // The viewer is looked up on first use and then cached. While the lookup returns null, it
        // is repeated on each call. changedViewers passes its viewer to the execution but does not
        // replace this cached one.
        if(panoramaViewer == null){
            panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(extension.getApplication(), "mobile");
        }
        return panoramaViewer;
    }

    /**
     * Get the height of the sensor adjustments
     * @param heightInitial Initial height
     * @return Adjusted height
     */
    public final double getHeightAdjustment(double heightInitial){
        return MoMaDataType.getHeightAdjustment(getPanoramaViewer(), heightInitial);
    }

    /**
     * Get the distance to the point according to the metric size of the shape
     */
    public final double getDistanceToPoint() throws Exception {
        SPath spath = getSelectedShapeHit();

        // Default distance
        if(spath == null) return 10;

        Rectangle2D boundingBox = spath.getBounds2D();
        if(boundingBox == null) return 10;
        // size shape * 3
        return boundingBox.getHeight()*3;
    }

    /**
     * Viewers changed
     */
    @Override
    public final void changedViewers(IPanoramaViewer viewer) {
        // Viewer changes are ignored without an open project.
        if (clashDetectionDataType == null) {
            return;
        }

        // Pass the new panorama viewer to the clash detection execution
        executePanel.getExecuteClashDetection().setPanoViewers(viewer, 1);

        // Enabled components
        preparePanel.enabledComponents();
    }

    /**
     * Viewer mode changed
     */
    @Override
    public final void changedViewerMode(IPanoramaViewer iPanoramaViewer, IPhotoViewer iPhotoViewer) {

    }

    /**
     * Panorama project changed
     */
    @Override
    public final void changedProject(IPanoramaViewer iPanoramaViewer) {
        // Panorama project changes are ignored unless a project with a settings item is open.
        if (clashDetectionDataType == null) {
            return;
        }
        SettingsItem settingsItem = clashDetectionDataType.getSettingsItem();
        if(settingsItem == null) return;

        // While this flag is set, openProjectWithDataSet ignores calls made during the path reset
        // below.
        changingProject = true;

        // Enabled components
        preparePanel.enabledComponents();

        // Set Path
        setClearancePath();
        changingProject = false;
    }

    @Override
    public final void changedWorkspaceElement(ToolWorkspace toolWorkspace, String action, String elementName) {
        // Only the setElementVisible event refreshes the slice parameters; action must not be null.
        if(action.equals("setElementVisible")){
            try {
                // Set slice parameters for the slice component
                setSliceParameters();
            } catch (Exception e) {
                Message.printError("ControlPanel", e, "Error while set slice parameters");
            }
        }
    }

    /**
     -------------------------------------------------------------------------------------------------------------------------
     * IManageProject interface
     * -------------------------------------------------------------------------------------------------------------------------
     */

    /**
     * Get project file (*_occ)
     */
    public final File getProjectFile(){
        if(clashDetectionDataType == null) return null;
        return clashDetectionDataType.getPathOcc();
    }

    /**
     * Get occ file
     */
    public final File checkProjectFile(String directoryName){
        return ClashDetectionDataType.getPathOccFile(directoryName);
    }

    /**
     * Get project files
     */
    public final ArrayList<OpenProject> getProjectFiles(String projectName){
        return ClashDetectionDataType.getOccFiles(projectName);
    }

    /**
     * Return true if this extension is an opened project
     */
    public final boolean hasProject(){
        if(clashDetectionDataType == null) return false;
        return true;
    }

    /**
     * Return true if the file is already opened in this project
     */
    public final boolean isProjectFileOpen(File file){
        // False when no project is open.
        if(clashDetectionDataType != null) return clashDetectionDataType.sameOccFile(file);
        return false;
    }

    /**
     * Create a new project
     */
    public final void newMenuAction(){
        try {
            if(clashDetectionDataType != null){
                // With a project open, New reopens a project on the same opc file name. With none,
                // it uses the dataset selected in the manage project panel and does nothing if
                // none is selected. Both paths pass false as the file flag.
                openProjectFile(clashDetectionDataType.getOpcFileName(), false);
            }else{
                I_DataSet dataSet = manageProjectPanel.getSelectedDataSet();
                if(dataSet==null) return;
                openProjectFile(dataSet.getDataSetName(), false);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while create a new project");
        }
    }

    /**
     * Delete the current project
     */
    public final void deleteMenuAction(){
        try {
            Message.print("ControlPanel", "Delete the project");
            // The confirmation dialog is only shown when a project is open; with none, this action
            // does nothing.
            if(clashDetectionDataType != null && ManageProjectUtils.showQuestionDeleteProject(mainPanel, CLASH_DETECTION_DIALOG_TITLE)){
                // The project directory and the recent-file name are both read from the datatype
                // before clearClashDetectionDataType drops it. The directory itself is removed
                // only after the panels have been reset to the no-project state.
                deleting = true;

                // Get occ file (*_occ)
                File occFile = clashDetectionDataType.getPathOcc();

                // Get project directory
                File projectDirectory = occFile.getParentFile();

                // Delete the occ file
                clashDetectionDataType.deleteProject();

                // Remove from recents projects
                removeProjectFromRecentManager(clashDetectionDataType.getRecentFileName());

                // Clear clash detection data type
                clearClashDetectionDataType();

                // Set the panels
                setPanelsAfterClosing();

                // Delete the project directory
                DetectionUtils.deleteProjectDirectory(projectDirectory);

                // Update list recents projects manager
                updateOpenListManager();

                // Enable the File options menu
                enabledFileOptionsMenuSideBar(true);

            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while delete the project");
        } finally {
            deleting = false;
        }
    }

    /**
     * Close the current project
     */
    public final void closeMenuAction(){
        // Close project
        closeProjectAction();
    }

    /**
     * Open a project
     */
    public final void openProject(File occFile){
        openClashDetectionDataType(occFile);
        // The zoom runs even when the file was missing or the open failed.
        zoomToPathDataSet(true);
    }

    /**
     * Open a project with a point cloud file
     */
    public final void openProjectWithDataSet(I_DataSet dataSet) {
        try{
            // If selection position on shape select is activated  -> no opening
            if(isModePositionShapeActivated()) return;

            // The opening and changingProject flags make calls that arrive while a project is
            // opening, or while changedProject resets the path, return here without doing
            // anything.
            if(opening) return;

            if(changingProject) return;

            // A null dataset closes the current project and skips the zoom below.
            if(dataSet == null){
                closeProjectAction();
                return;
            }else{
                String name = dataSet.getDataSetName();
                // -------------------------------------------------------------------------------------------------
                // - check if the file exists and it's (*.opc)
                // -------------------------------------------------------------------------------------------------
                try{
                    // Nothing is opened while a close or delete is in progress, so a dataset
                    // selected during those actions does not reopen a project.
                    if (name != null && !closing && !deleting) {
                        // Only names accepted by checkOpc start a project. Other datasets fall
                        // through to the zoom.
                        if (ClashDetectionDataType.checkOpc(name)){
                            boolean createProject=true;
                            if (clashDetectionDataType != null) {
                                // --------------------------
                                // - check if the same file
                                // --------------------------
                                String opcFileName = clashDetectionDataType.getOpcFileName();
                                // Selecting the dataset of the project that is already open does
                                // not reopen it.
                                if (opcFileName != null && opcFileName.equals(name)) {
                                    createProject = false;
                                }
                            }
                            if (createProject) {
                                Message.print("ControlPanel", "* Point Cloud file : "+name);
                                openProjectFile(name, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    Message.printError("ControlPanel", e, "Create clash-detection datatype");
                }
            }
            // Reached for every non-null dataset, whether or not a project was opened.
            zoomToPathDataSet(true);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while opening project with point cloud dataset");
        }
    }

    /**
     * Get the name of the selected orbit dataset
     */
    public final String getSelectedDataSetName(){
        if(clashDetectionDataType == null) return null;
        else return clashDetectionDataType.getOpcFileName();
    }

    /**
     * Get label project
     */
    public final String getLabelProject(){
        if(clashDetectionDataType == null) return null;
        else return ManageProjectUtils.getLabelProject(clashDetectionDataType.getProjectFile());
    }

    /**
     * Write label project
     */
    public final void writeLabelProject(String label){
        if(clashDetectionDataType != null) {
            ManageProjectUtils.writeLabelProject(clashDetectionDataType.getProjectFile(), label, "Northwind Clash Detection");
        }
    }

    public final ArrayList<String> getBlackListDataSets(){
        // Returns null rather than an empty list.
        return null;
    }

    public final void changeShape(File file){
        if(file == null) return;
        // Get shape directory
        File shapeDirectory = getExtension().getShapesDirectory();
        if(shapeDirectory == null) return;
        // Refresh only when the changed file is the shape directory
        if(shapeDirectory.getAbsolutePath().equals(file.getAbsolutePath())){
            Message.print("ControlPanel", "Refresh panel after changing a shape");
            setPanelsShape();
        }
    }
}
